/*
 * Binds an array of user records to list rows showing name, email, avatar, tickets, wallet
 * balances and a grid of configured fields, with buttons to invalidate or revalidate, activate,
 * duplicate or make a day card. getView fills each row from the user and from the app
 * configuration read through PreferencesModel, and every button hands the bound user to the
 * AdapterListener. Invalidate and revalidate also pass an ItemTaskFinishedListener; the listener
 * calls it when its task ends, which flips the button's alpha and text and the status text.
 * Holders are kept per position in userItemHolders so the fields grid callback can reach the right
 * user and status view.
 */
package net.oblaria.android.taquilla.viewResources;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.ContadorUsuario;
import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.TicketUserData;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.UserDataField;
import net.oblaria.android.taquilla.dto.Zona;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class ActiveUserItemsDataAdapter extends ArrayAdapter<UserData> {

    public static String TAG = "userdadapter";
    /**
     * Receives every button action; each click handler checks it for null, so a null listener
     * makes the buttons do nothing.
     */
    private AdapterListener mListener;
    private UserData[] ldata;
    /**
     * Status labels parsed from the JSON array in an item-status field's description during
     * getView, indexed by numeric status code. There is one array for the whole adapter: each row
     * that binds such a field replaces it, and the button callbacks read it.
     */
    private String[] istatuses = null;
    private Context context;
    private PreferencesModel opm;
    /**
     * Static, yet reassigned by every constructor call; parses the zone and status descriptions
     * from the configuration.
     */
    private static Gson ojson;
    /**
     * One slot per item, filled with null in the constructor so that getView can set(idx, holder)
     * by position. A recycled holder is stored again at its new position, so the same object can
     * sit in more than one slot.
     */
    private ArrayList<UserItemHolder> userItemHolders = null;

    public ActiveUserItemsDataAdapter(Context c,
                                      UserData[] ldt, AdapterListener lstnr) {
        // The layout given to super is not what draws the rows, because getView inflates and
        // returns its own row view.
        super(c, R.layout.list_item_activos, ldt);
        this.ldata = ldt;
        if (ldt != null) {
            Log.w("size", "TAMAÑO " + this.ldata.length);
        }
        this.context = c;
        this.mListener = lstnr;
        opm = new PreferencesModel(context);
        ojson = new Gson();
        userItemHolders = new ArrayList<>(ldt.length);
        for (UserData ldt1 : ldt) {
            userItemHolders.add(null);
        }
    }

    /**
     * Returns null when there is no data or the item at idx is null. Otherwise it binds the user
     * to the row and resets the ticket, balance and button state that a recycled row may carry
     * from another user.
     */
    @Override
    public View getView(final int idx, View convertView, ViewGroup parent) {

        if (this.ldata == null) {
            return null;
        }
        if (this.ldata[idx] == null) {
            return null;
        }

        UserItemHolder holder;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new holder is built only when there is no recycled view. A recycled row reuses the
        // holder stored in its tag, bound to this position's user.
        if (convertView == null) {
            holder = new UserItemHolder();
            holder.viewWrapper = inflater.inflate(R.layout.list_item_activos,
                    parent, false);
            holder.viewWrapper.setTag(holder);
        } else {
            holder = (UserItemHolder) convertView.getTag();
        }
        // The holder now points to this position's user. The button listeners below read the user
        // from the holder at click time, so a recycled row acts on the user it currently shows.
        holder.userData = this.ldata[idx];
        try {
            // Records the holder at idx for the fields grid callback; an out-of-range idx is only
            // logged, and the row is still returned.
            userItemHolders.set(idx, holder);
        } catch (Exception e) {
            Log.w("error", "error", e);
        }
        Log.w("t", "id -" + this.ldata[idx].uuid + "- "
                        + this.ldata[idx].extuid);
        final TextView name = (TextView) holder.viewWrapper
                .findViewById(R.id.name);
        final TextView correo = (TextView) holder.viewWrapper
                .findViewById(R.id.email);
        final TextView tickets = (TextView) holder.viewWrapper
                .findViewById(R.id.tickets);
        final TextView cantidad = (TextView) holder.viewWrapper
                .findViewById(R.id.cantidad);
        ImageView icons = (ImageView) holder.viewWrapper
                .findViewById(R.id.icon);
        // Cleared first because the loops below test for empty text to choose between setText for
        // the first entry and append for the rest.
        tickets.setText("");
        tickets.setVisibility(View.VISIBLE);
        cantidad.setText("");
        cantidad.setVisibility(View.VISIBLE);
        name.setText(holder.userData.nombre);
        correo.setText(Html.fromHtml("<b>" + context.getString(R.string.email)
                + "</b> : " + holder.userData.email));
        // The avatar is loaded only when it is non-blank after trimming, and it is resized to 200
        // by 200 pixels.
        if (holder.userData.avatar != null
                && holder.userData.avatar.trim().length() > 0) {
            Picasso.with(context)
                    .load(holder.userData.avatar.trim()).resize(200, 200)
                    .into(icons);
        }
        // Each ticket name goes on its own line through the <br />. A null ticket array hides the
        // view, while an empty one leaves it visible with no text.
        if (holder.userData.getTickets() != null) {
            for (TicketUserData tkt : holder.userData.getTickets()) {
                if (tickets.getText().toString().length() == 0) {
                    tickets.setText(Html.fromHtml("<b>"
                            + context.getString(R.string.ticket) + "</b> "
                            + tkt.getName()));
                } else {
                    tickets.append(Html
                            .fromHtml("\n<br /><b>"
                                    + context.getString(R.string.ticket)
                                    + "</b> " + tkt.getName()));
                }
            }
        } else {
            tickets.setVisibility(View.GONE);
        }
        // Only counters whose wallet id matches a configured form field are shown, one line per
        // match, so a counter repeats for each field with the same id. The stored value is in
        // hundredths: valor 1250 is divided by 100 to 12.5, formatted with #.## as "12.5", and
        // followed by the charge unit.
        if (holder.userData.getUserCounters() != null) {
            for (ContadorUsuario cnt : holder.userData.getUserCounters()) {
                CustomFormField[] afrms = opm.getAppConfiguration().acffs;
                for (CustomFormField acf : afrms)
                    if (acf.idFormField.longValue() == cnt.idMonedero.longValue()) {
                        DecimalFormat df = new DecimalFormat("#.##");
                        if (cantidad.getText().toString().length() == 0) {
                            cantidad.setText(Html.fromHtml("<b>"
                                    + context.getString(R.string.saldo)
                                    + "</b> "
                                    + df.format(BigDecimal.valueOf(
                                    cnt.valor.intValue()).divide(BigDecimal.valueOf(100d)))
                                    + " " + opm.getChargeUnit()));
                        } else {
                            cantidad.append(Html.fromHtml("\n<br /><b>"
                                    + context.getString(R.string.saldo)
                                    + "</b> "
                                    + df.format(BigDecimal.valueOf(cnt.valor.intValue())
                                    .divide(BigDecimal.valueOf(100d)))
                                    + " " + opm.getChargeUnit()));
                        }
                    }
            }
        } else {
            cantidad.setVisibility(View.GONE);
        }
        // The tag carries the holder, so the click reads the user bound at that moment rather than
        // the one bound when the listener was set.
        final Button invalidarButton = (Button) holder.viewWrapper.findViewById(
                R.id.botonDesactivar);
        invalidarButton.setTag(holder);
        invalidarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // Alpha doubles as the item's state: 1.0 means active, so a click asks to
                    // invalidate, and any other alpha asks to revalidate.
                    if (invalidarButton.getAlpha() == 1.0f)
                        mListener.onInvalidateClick(((UserItemHolder) view
                                        .getTag()).userData,
                                new ItemTaskFinishedListener((Button) view) {
                                    // Both callbacks handle both outcomes, whatever was asked.
                                    // Invalidated dims the button to 0.5 with the revalidate
                                    // label; revalidated restores 1.0 with the deactivate label.
                                    // Once the grid has captured the status view, it shows the
                                    // istatuses entry at the status code.
                                    @Override
                                    public void onItemInvalidated() {
                                        bt.setAlpha(0.5f);
                                        invalidarButton.setText(ActiveUserItemsDataAdapter.this.getContext().getString(R.string.revalidar));
                                        // Needs istatuses already filled by a bound item-status
                                        // field, and the status constant must parse to an index
                                        // inside that array.
                                        if (((UserItemHolder) view.getTag()).itemstatus != null) {
                                            ((UserItemHolder) view.getTag()).itemstatus.setText(istatuses[Integer.parseInt(AppVars.ESTADO_INVALIDADA)]);
                                        }
                                    }

                                    @Override
                                    public void onItemRevalidated() {
                                        bt.setAlpha(1.0f);
                                        invalidarButton.setText(ActiveUserItemsDataAdapter.this.getContext().getString(R.string.desactivar));
                                        if (((UserItemHolder) view.getTag()).itemstatus != null) {
                                            ((UserItemHolder) view.getTag()).itemstatus.setText(istatuses[Integer.parseInt(AppVars.ESTADO_EN_USO)]);
                                        }
                                    }
                                });
                    else
                        mListener.onRevalidateClick(((UserItemHolder) view
                                        .getTag()).userData,
                                new ItemTaskFinishedListener((Button) view) {
                                    // Handled the same way as the invalidate request's callback,
                                    // so the row follows whichever state the task reports.
                                    @Override
                                    public void onItemInvalidated() {
                                        bt.setAlpha(0.5f);
                                        invalidarButton.setText(ActiveUserItemsDataAdapter.this.getContext().getString(R.string.revalidar));
                                        if (((UserItemHolder) view.getTag()).itemstatus != null) {
                                            ((UserItemHolder) view.getTag()).itemstatus.setText(istatuses[Integer.parseInt(AppVars.ESTADO_INVALIDADA)]);
                                        }
                                    }

                                    @Override
                                    public void onItemRevalidated() {
                                        bt.setAlpha(1.0f);
                                        invalidarButton.setText(ActiveUserItemsDataAdapter.this.getContext().getString(R.string.desactivar));
                                        if (((UserItemHolder) view.getTag()).itemstatus != null) {
                                            ((UserItemHolder) view.getTag()).itemstatus.setText(istatuses[Integer.parseInt(AppVars.ESTADO_EN_USO)]);
                                        }
                                    }
                                });
                }
            }
        });
        // Activate and duplicate pass the holder's user to the listener unchanged, with no
        // completion callback.
        final Button activarButton = (Button) holder.viewWrapper.findViewById(
                R.id.botonActivar);
        activarButton.setTag(holder);
        activarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onActivateClick(((UserItemHolder) view.getTag()).userData);
                }
            }
        });
        final Button duplicateButton = (Button) holder.viewWrapper.findViewById(
                R.id.botonDuplicar);
        duplicateButton.setTag(holder);
        duplicateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onDuplicateClick(((UserItemHolder) view.getTag()).userData);
                }
            }
        });
        // Builds a new user from the bound one instead of passing it on. It keeps the same email,
        // name, avatar and extuid, sets the registration time to now in milliseconds, and takes
        // its uuid from Util.crearClave applied to that time as a string. The source user is only
        // read.
        final Button dayButton = (Button) holder.viewWrapper.findViewById(
                R.id.botonTarjetaDiaria);
        dayButton.setTag(holder);
        dayButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    final UserData ud = ((UserItemHolder) view.getTag())
                            .userData;
                    UserData udd = new UserData();
                    udd.setEmail(ud.email);
                    udd.setFRegistro(new Date().getTime());
                    udd.setNombre(ud.nombre);
                    udd.setAvatar(ud.avatar);
                    udd.setExtuid(ud.extuid);
                    udd.setUuid(Util.crearClave(udd.getFRegistro() + ""));
                    // Counters keep their wallet ids but start at zero; an absent or empty counter
                    // array leaves the copy's counters unset.
                    if (ud.getUserCounters() != null && ud.getUserCounters().length > 0) {
                        ContadorUsuario[] contadores = new ContadorUsuario[ud.getUserCounters().length];
                        int cnt = 0;
                        for (ContadorUsuario cn : ud.getUserCounters()) {
                            contadores[cnt] = new ContadorUsuario();
                            contadores[cnt].idMonedero = cn.idMonedero;
                            contadores[cnt].valor = 0;
                            cnt++;
                        }
                        udd.setUserCounters(contadores);
                    }
                    // Fields are copied in the same order and by the same index as the source. A
                    // field whose configured type is item type is forced to ITEM_TARJETA. The
                    // other listed types keep the source value. Each field follows only its own
                    // configuration entry.
                    if (ud.getUserDataFields() != null) {
                        UserDataField[] udfs = new UserDataField[ud.getUserDataFields().length];
                        int cnt = 0;
                        // Example: source fields [A typed as item type = "x", B typed as status =
                        // "2"] become [A = ITEM_TARJETA, B = "2"]. A field with no matching
                        // configuration entry keeps the value copied by setValor.
                        for (UserDataField udf : ud.getUserDataFields()) {
                            udfs[cnt] = new UserDataField();
                            udfs[cnt].setIdFormField(udf.idFormField);
                            udfs[cnt].setValor(udf.valor);
                            for (CustomFormField cf : opm.getAppConfiguration().acffs) {
                                if (cf.idFormField.longValue() != udf.idFormField.longValue()) continue;
                                if (AppVars.CAMPO_TIPOITEM.equals(cf.tipo) && cf.idFormField.longValue() == udf.idFormField
                                        .longValue()) {
                                    udfs[cnt].valor = AppVars.ITEM_TARJETA;
                                } else if (AppVars.CAMPO_ITEMSTATUS.equals(cf.tipo)) {
                                    udfs[cnt].valor = ud.getUserDataFields()[cnt].valor;
                                } else if (AppVars.CAMPO_FAMILYTYPE.equals(cf.tipo)) {
                                    udfs[cnt].valor = ud.getUserDataFields()[cnt].valor;
                                } else if (AppVars.CAMPO_FAMILIAPRECIOS.equals(cf.tipo)) {
                                    udfs[cnt].valor = ud.getUserDataFields()[cnt].valor;
                                } else if (AppVars.CAMPO_TIPO_DE_PERFIL.equals(cf.tipo)) {
                                    udfs[cnt].valor = ud.getUserDataFields()[cnt].valor;
                                } else if (AppVars.CAMPO_FECHA.equals(cf.tipo)) {
                                    udfs[cnt].valor = ud.getUserDataFields()[cnt].valor;
                                }
                            }
                            cnt++;
                        }
                        udd.setUserDataFields(udfs);
                    }
                    // Only the copy reaches the listener.
                    mListener.onDayCardClick(udd);
                }
            }
        });
        GridView fg = (GridView) holder.viewWrapper.findViewById(R.id.fields_grid);
        // An active item: the row's buttons start from their layout state.
        invalidarButton.setAlpha(1.0f);
        invalidarButton.setText(getContext().getString(R.string.desactivar));
        // Default layout is actions shown and activate hidden; the status scan below swaps them
        // for a requested item.
        holder.viewWrapper.findViewById(R.id.botonActivarWrapper).setVisibility(View.GONE);
        holder.viewWrapper.findViewById(R.id.botonActionsWrapper).setVisibility(View.VISIBLE);

        /* Mostrar atributos concretos en el panel */
        if (holder.userData.userDataFields != null) {
            // A field is shown only if some configuration entry has its id. Zone fields need a
            // parsed Zona with more than one value, and they end the search. Notify-id, file,
            // payment-id and number-of-entries fields are hidden. Any other matching type is added
            // once per matching entry, because the search continues after a match.
            List<UserDataField> filtereds = new ArrayList<UserDataField>();
            for (final UserDataField udf : holder.userData.userDataFields) {
                for (final CustomFormField cf : opm.getAppConfiguration().acffs) {
                    if (cf.idFormField.equals(udf.idFormField) && AppVars.CAMPO_ZONAS.equals(cf.tipo)) {
                        Zona zna = ojson.fromJson(cf.descripcion, Zona.class);
                        if (zna != null && zna.valores != null && zna.valores.length > 1) {
                            filtereds.add(udf);
                        }
                        break;
                    } else if (cf.idFormField.equals(udf.idFormField)
                            && !AppVars.CAMPO_NOTIFYID.equals(cf.tipo)
                            && !AppVars.CAMPO_FILE.equals(cf.tipo)
                            && !AppVars.CAMPO_PAYMENTID.equals(cf.tipo)
                            && !AppVars.CAMPO_NUMERODEENTRADAS.equals(cf.tipo)) {
                        filtereds.add(udf);
                        if (AppVars.CAMPO_ITEMSTATUS.equals(cf.tipo)) {
                            // Each item-status field replaces the adapter-wide status labels with
                            // its description's JSON array.
                            istatuses = ojson.fromJson(cf.descripcion, String[].class);
                            // A requested status leaves only the activate button. An invalidated
                            // status dims and relabels the invalidate button, matching the state
                            // its click handler reads from alpha. The value is trimmed, so it must
                            // be non-null.
                            if (AppVars.ESTADO_SOLICITADO.equals(udf.getValor().trim())) {
                                holder.viewWrapper.findViewById(R.id.botonActivarWrapper).setVisibility(View.VISIBLE);
                                holder.viewWrapper.findViewById(R.id.botonActionsWrapper).setVisibility(View.GONE);
                            } else if (AppVars.ESTADO_INVALIDADA.equals(udf.getValor().trim())) {
                                invalidarButton.setAlpha(0.5f);
                                invalidarButton.setText(getContext().getString(R.string.revalidar));
                            }
                        }
                    }
                }
            }
            // The callback runs for each status view the grid creates. It stores that text view in
            // the holder at pos so the button callbacks can update it, and writes elvalor into
            // every field of that user whose id equals radioseleccionado.
            UserFieldsAdapter fieldadapdt = new UserFieldsAdapter(idx, filtereds, new UserFieldsAdapter.ItemStateButtonListener() {
                @Override
                public void onViewCreated(final TextView itemstatus, final int pos, final long radioseleccionado, 
						final String elvalor) {
					userItemHolders.get(pos).itemstatus = itemstatus;
					for (UserDataField udf : userItemHolders.get(pos).userData.userDataFields) {
						if (udf.idFormField.equals(radioseleccionado)) {
							udf.valor = elvalor;
						}
					}
                }
            });
            fg.setAdapter(fieldadapdt);
            fieldadapdt.notifyDataSetChanged();
        }

        return (holder.viewWrapper);
    }

    /**
     * Per-row state kept in the row's tag and the buttons' tags: the inflated row, the status text
     * view captured by the fields grid (null until then), and the user currently bound.
     */
    public static class UserItemHolder {
        View viewWrapper;
        TextView itemstatus;
        UserData userData;
    }

    /**
     * Callback handed to the AdapterListener with invalidate and revalidate requests; the receiver
     * calls one method when its task ends. bt is the clicked button. The class is non-static so
     * the anonymous subclasses in getView can reach the adapter's context.
     */
    public abstract class ItemTaskFinishedListener {
        protected Button bt;

        public ItemTaskFinishedListener(Button b) {
            bt = b;
        }

        public abstract void onItemInvalidated();

        public abstract void onItemRevalidated();
    }

    /**
     * Receives the bound user for each button. Only invalidate and revalidate also get a
     * completion callback, and the day-card call gets a fresh copy instead of the bound user.
     */
    public interface AdapterListener {
        public void onInvalidateClick(final UserData myItem,
                                      ItemTaskFinishedListener callBack);

        public void onDayCardClick(final UserData myItem);

        public void onRevalidateClick(final UserData myItem,
                                      ItemTaskFinishedListener callBack);

        public void onDuplicateClick(final UserData myItem);

        public void onActivateClick(final UserData myItem);
    }
}
