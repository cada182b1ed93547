/*
 * Backs a list of editable form rows built from the field configuration saved in preferences. Each
 * row edits the valor of one UserDataField in place. The constructor keeps the configured fields
 * except three excluded types, and collects the caller's matching user values in the same field
 * order. getView inflates a row per position and records its UserDataField in vhList. It then
 * picks an editor by field type: a single-choice picker that stores the chosen index, a zone
 * picker, a multi-choice price-family picker that stores a JSON array of indices, a hidden
 * item-status field fixed to in-use, or plain text. The owner reads the edited values back through
 * vhList.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.UserDataField;
import net.oblaria.android.taquilla.dto.Valores;
import net.oblaria.android.taquilla.dto.Zona;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.util.AppVars;

public class NewUserDataAdapter extends BaseAdapter {
    /**
     * The configured fields kept for display, one per row; getCount returns its size.
     */
    private ArrayList<CustomFormField> fl = new ArrayList<CustomFormField>();

    /**
     * Maps each row position to its UserDataField as rows are created. Pickers and text watchers
     * write valor through it. Its entries are the same objects taken from pUserFields, so edits
     * also appear in the caller's list.
     */
    public HashMap<Integer, UserDataField> vhList = new HashMap<Integer, UserDataField>();
    /**
     * Meant to line up with fl index by index; getView reads it with the row position.
     */
    private List<UserDataField> userFields;

    private Context context;
    private LayoutInflater layoutinflater;
    private PreferencesModel mpm;

    public NewUserDataAdapter(Context context, List<UserDataField> pUserFields) {
        this.context = context;
        layoutinflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        userFields = new ArrayList<UserDataField>();

        // If there is no configuration or no field list, fl stays empty and the list shows zero
        // rows.
        mpm = new PreferencesModel(this.context);

        if (mpm.getAppConfiguration() != null
                && mpm.getAppConfiguration().acffs != null) {
            // Obtenemos todos los campos a mostrar, excepto los de tipo
            // notifyId, monedero y numero de entradas
            for (CustomFormField ff : mpm.getAppConfiguration().acffs) {
                // For each kept field, every user field with the same idFormField is appended.
                // Exactly one match per field keeps the two lists aligned. A field with no match
                // or with two matches shifts the pairing of every later row.
                if (!ff.tipo.equals(AppVars.CAMPO_NOTIFYID) && !ff.tipo.equals(AppVars.CAMPO_MONEDERO) && !ff.tipo.equals(AppVars.CAMPO_NUMERODEENTRADAS)) {
                    fl.add(ff);
                    for (UserDataField udf : pUserFields) {
                        if (udf.idFormField.equals(ff.idFormField)) {
                            userFields.add(udf);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return fl.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than a field object.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View vi = view;
        final NewUserViewHolder listViewHolder;
        // Only a freshly inflated row is bound. A view passed in for reuse is returned as it is
        // when it already edits this position; for another position a new row is made.
        if (view == null || ((NewUserViewHolder) view.getTag()).position != position) {
            vi = layoutinflater.inflate(R.layout.list_item_edittext, viewGroup, false);
            listViewHolder = new NewUserViewHolder();

            listViewHolder.position = position;

            listViewHolder.text = (TextView) vi.findViewById(R.id.textfield);
            // Requires userFields to have at least getCount entries. For example, with three kept
            // fields but only two matched values, binding row 2 throws IndexOutOfBoundsException.
            vhList.put(position, userFields.get(position));
            // Holds the valor stored at bind time; only the plain-text branch puts it into the
            // view.
            listViewHolder.value = userFields.get(position).valor;

            // Scans fl for the field whose idFormField matches this row and stops at the first
            // match. The hint is set for each field passed on the way, so it ends as the matched
            // field's name. If nothing matches, it ends as the last field's name and no editor
            // listener is attached.
            for (CustomFormField ff : fl) {

                Log.w("nuda", "field " + ff.nombreCampo + ", tipo " + ff.tipo + " position " + position+ " id " + ff.idFormField  +", vhlist " +  vhList.get(position).idFormField);

                (listViewHolder.text).setHint(ff.nombreCampo);
                if (((vhList.get(position).idFormField).equals(ff.idFormField))) {
                    listViewHolder.text.setHint(ff.nombreCampo);
                    // List-type rows show the field name until a choice is made; the choice then
                    // replaces the text with the chosen index.
                    listViewHolder.text.setText(ff.nombreCampo);
                    // Si es de tipo lista de elementos, pulsando en el se muestra una lista de posibles opciones

                    if ((AppVars.CAMPO_SELECT.equals(ff.tipo)) || (AppVars.CAMPO_ASIENTO.equals(ff.tipo)) || (AppVars.CAMPO_TIPOITEM.equals(ff.tipo)) || (AppVars.CAMPO_TIPO_DE_PERFIL.equals(ff.tipo))) {
                        Log.w("weke", "Spinner " + ff.descripcion + " " + ff.tipo);
                        Gson gson = new Gson();
                        // descripcion is read as a JSON array of option labels, such as
                        // ["A","B","C"].
                        final String[] options = gson.fromJson(ff.descripcion, String[].class);
                        listViewHolder.text.setTag(position);
                        // TYPE_NULL stops keyboard typing, so the value only changes through the
                        // picker opened on focus.
                        listViewHolder.text.setInputType(InputType.TYPE_NULL);
                        listViewHolder.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(final View view, boolean b) {
                                if (b) {

                                    //hide keyboard if it's being shown
                                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if(imm != null){
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                                    int choiceValue = -1;
                                    try {
                                        // The stored valor is parsed as the preselected index. An
                                        // empty or non-numeric valor leaves -1, which checks no
                                        // item.
                                        choiceValue = Integer.parseInt(vhList.get(position).valor);
                                    } catch (Exception e) {
                                    }
                                    builder.setSingleChoiceItems(options, choiceValue, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Stores the index as a string. Picking "B" from
                                            // ["A","B","C"] stores "1", and the field then shows
                                            // "1" rather than the label.
                                            vhList.get(position).valor = "" + which;
                                            listViewHolder.text.setText(vhList.get(position).valor);
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.show();
                                }
                            }
                        });
                    } else if (AppVars.CAMPO_ZONAS.equals(ff.tipo)) {
                        Log.w("weke", "Spinner " + ff.descripcion + " " + ff.tipo);
                        Gson gson = new Gson();
                        // The zone JSON holds a valores list; names are collected in that order,
                        // so the stored index refers to a position in z.valores.
                        Zona z = gson.fromJson(ff.descripcion, Zona.class);

                        List<String> lstzn = new ArrayList<String>();
                        for (Valores v : z.valores) {
                            lstzn.add(v.nombre);
                        }
                        final String[] znames = lstzn.toArray(new String[lstzn.size()]);

                        listViewHolder.text.setTag(position);
                        listViewHolder.text.setInputType(InputType.TYPE_NULL);
                        listViewHolder.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(final View view, boolean b) {
                                if (b) {
                                    //hide keyboard if it's being shown
                                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if(imm != null){
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                                    int choiceValue = -1;
                                    try {
                                        choiceValue = Integer.parseInt(vhList.get(position).valor);
                                    } catch (Exception e) {
                                    }
                                    builder.setSingleChoiceItems(znames, choiceValue, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // As with the single-choice fields, the index in
                                            // znames is what is stored and shown.
                                            vhList.get(position).valor = "" + which;
                                            listViewHolder.text.setText(vhList.get(position).valor);
                                            dialog.dismiss();
                                        }
                                    });

                                    builder.show();
                                }
                            }
                        });
                    } else if (AppVars.CAMPO_FAMILIAPRECIOS.equals(ff.tipo)) {
                        Log.w("weke", "Spinner " + ff.descripcion + " " + ff.tipo);
                        Gson gson = new Gson();
                        final String[] options = gson.fromJson(ff.descripcion, String[].class);
                        listViewHolder.text.setTag(position);
                        listViewHolder.text.setInputType(InputType.TYPE_NULL);
                        listViewHolder.text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(final View view, boolean b) {
                                if (b) {
                                    //hide keyboard if it's being shown
                                    InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    if(imm != null){
                                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                    }

                                    AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                                    final Gson gson = new Gson();
                                    // Rebuilt on every focus, so checkbox changes from an earlier
                                    // opening that was cancelled are not carried over.
                                    final boolean[] selected = new boolean[options.length];
                                    for (int i = 0; i < selected.length; i++) {
                                        selected[i] = false;
                                    }
                                    try {
                                        // valor is read as a JSON array of index strings;
                                        // ["0","2"] checks the first and third options. A parse
                                        // failure or an out-of-range index ends the loop, leaving
                                        // any marks already set.
                                        String[] defaultSelected = gson.fromJson(vhList.get(position).valor, String[].class);
                                        for (int i = 0; i < defaultSelected.length; i++) {
                                            selected[Integer.parseInt(defaultSelected[i])] = true;
                                        }
                                    } catch (Exception e) {
                                    }

                                    builder.setMultiChoiceItems(options, selected, new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            // Checkbox changes live only in selected until
                                            // Aceptar; Cancelar closes the dialog without touching
                                            // valor.
                                            selected[which] = isChecked;
                                        }
                                    });

                                    builder.setNegativeButton(R.string.cancelar, null);
                                    builder.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Log.w("settings", " - " + which);
                                            List<String> selectedIndices = new ArrayList<String>();
                                            String descr = "";
                                            for (int i = 0; i < selected.length; i++) {
                                                if (selected[i]) {
                                                    selectedIndices.add("" + i);
                                                    // Joins the chosen labels for display; choosing
                                                    // indices 0 and 2 of ["A","B","C"] gives "A, C".
                                                    descr += (descr.isEmpty() ? "" : ", ") + options[i];
                                                }
                                            }

                                            if (!selectedIndices.isEmpty()) {
                                                String[] respuesta = selectedIndices.toArray(new String[selectedIndices.size()]);
                                                // Saves the chosen indices as a JSON string array,
                                                // such as ["0","2"], the same form read back when
                                                // the picker next opens.
                                                vhList.get(position).valor = gson.toJson(respuesta, String[].class);
                                            } else {
                                                Gson gs = new Gson();
                                                // With nothing checked, valor becomes ["0"] while
                                                // the text shown is empty, so the next opening
                                                // pre-checks the first option.
                                                vhList.get(position).valor = gs.toJson(new String[]{"0"}, String[].class);
                                            }

                                            listViewHolder.text.setText(descr);
                                        }

                                    });
                                    builder.setTitle(R.string.pricetagdesc);

                                    builder.show();
                                }
                            }
                        });
                    } else if (AppVars.CAMPO_ITEMSTATUS.equals(ff.tipo)) {
                        // Set on every fresh bind of this row, so the value is reset to in-use
                        // even if it held something else; the row itself is hidden.
                        vhList.get(position).valor = AppVars.ESTADO_EN_USO;
                        listViewHolder.text.setVisibility(View.GONE);
                    } else {
                        Log.w("weke", "Campo " + ff.nombreCampo + " " + ff.tipo);
                        // Plain-text rows start from the stored value, and the watcher below
                        // copies every edit back into valor.
                        listViewHolder.text.setText(listViewHolder.value);
                        (listViewHolder.text).addTextChangedListener(new TextWatcher() {

                            @Override
                            public void afterTextChanged(Editable editable) {
                                // Skips the write when no entry exists for this position.
                                if (vhList.get(position) != null) {
                                    vhList.get(position).valor = editable.toString();
                                    Log.w("text", "valor " + editable.toString());
                                }
                            }

                            @Override
                            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                            }

                            @Override
                            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

                            }
                        });
                    }
                    // Only the first matching field configures the row.
                    break;
                }
            }
            // A list field that already has the focus opens its picker again when tapped.
            listViewHolder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The focus listener fires only when focus changes, so a tap on a field that
                    // already has focus would otherwise not reopen its picker. Plain-text rows
                    // have no focus listener, so the tap does nothing for them.
                    if (v.hasFocus() && v.getOnFocusChangeListener() != null) v.getOnFocusChangeListener().onFocusChange(v, true);
                }
            });
            // The tag holds the holder whose position the reuse check in getView compares.
            vi.setTag(listViewHolder);
        }
        // Runs for both freshly inflated rows and rows returned unchanged.
        vi.requestLayout();
        return vi;
    }

    /**
     * position is what getView compares to decide whether a passed-in view can be returned as it
     * is.
     */
    static class NewUserViewHolder {
        TextView text;
        String value;

        Integer position;
    }
}
