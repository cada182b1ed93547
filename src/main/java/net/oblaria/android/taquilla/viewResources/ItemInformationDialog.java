/*
 * Shows the details and day-by-day check-in history of an item whose tag was just read, and can
 * start a refund for it. The host creates the dialog with newInstance and shows it; onCreateDialog
 * builds the view with most parts hidden, and the host then calls addReadedTagInfo. That call
 * looks up the check-ins, then the user, and fills the name, email, avatar and a list of check-ins
 * grouped by time, newest first. The date picker and the two arrow buttons query the history again
 * for another day. The refund button turns the tag values into a UserData and hands it to the
 * listener's onDevolver. When the keyboard-reader preference is on, a hidden text field collects
 * typed reads and passes each one to onKeyboardRead.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.util.ArrayUtils;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.ContadorUsuario;
import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.SignData;
import net.oblaria.android.taquilla.dto.TicketCategoriaEvento;
import net.oblaria.android.taquilla.dto.TicketUserData;
import net.oblaria.android.taquilla.dto.UserCheckin;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.UserDataField;
import net.oblaria.android.taquilla.models.GetUserCheckinsTask;
import net.oblaria.android.taquilla.models.GetUsersByIdTask;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

/**
 * All views are looked up in onCreateDialog, so addReadedTagInfo, showActionButtons,
 * hideActionButtons and setRecoveringMsg need the dialog to have been created first, or their view
 * fields are still null.
 */
public class ItemInformationDialog extends DialogFragment {

    /**
     * Values read from the tag, indexed by each SignData's order; element 0 is used as the user id
     * for every lookup and as the uuid of the refund data.
     */
    private String[] data;
    private TextView email;
    private TextView name;
    private CircleImageView avatar;
    private Button cerrar,devolver;
    private ListView infoList;
    private Button dateselect;
    private ImageView goback_one_day,goforward_one_day;
    private PreferencesModel mPrefModel;
    private LinearLayout nocontent,pbar,userinfo,tapItemMessage;

    private TextView pbarlegend;
    /**
     * Id of the read tag, passed on unchanged as the extuid of the refund data and as the last
     * argument of onDevolver.
     */
    protected String tagid;

    /**
     * Held by this instance; a recreated dialog takes the host activity as its listener.
     */
    private NoticeDialogListener mListener;
    /**
     * Set by addReadedTagInfo; when true, the refund button appears and the name line shows the
     * remaining balance.
     */
    private boolean bagfound;
    private String initText="";
    private EditText keyboardEmulationInputDialog = null;

    public interface NoticeDialogListener {
        void onCancelarClick();
        void onDevolver(UserData cudata,Integer amount, Integer discount,Integer surcharge, String tagid);
        void onKeyboardRead(String token);
    }

    /**
     * Used only in keyboard-reader mode, where it is attached to keyboardEmulationInputDialog
     * after that field has been found, so the field is set whenever this runs.
     */
    private TextWatcher watcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {}

        public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

        public void onTextChanged(CharSequence s, int start, int before,int count) {
            // A reader ends each read with a newline, so nothing is sent while the text is still
            // being typed. For example, "ABC123\n" is sent as "ABC123", because the text is
            // trimmed and any remaining newlines are removed.
            if(-1 != s.toString().indexOf("\n")) {
                if (mListener != null) {
                    mListener.onKeyboardRead(s.toString().trim().replace("\n", ""));
                }
                // Clearing the field readies it for the next read. The change this causes runs
                // onTextChanged again with empty text, which holds no newline, so nothing more is
                // sent.
                keyboardEmulationInputDialog.setText("");
            }
        }
    };

    /**
     * Set only by setRecoveringMsg, and nothing in this class sets it back. While true, the refund
     * button skips the amount confirmation and refunds zero.
     */
    private Boolean recovering=false;


    /**
     * Start of the day whose check-ins are listed, in epoch milliseconds. It stays null until the
     * first history lookup answers.
     */
    private Long currentSelectedDate;
    /**
     * User last loaded by addReadedTagInfo, kept so that the date handlers can redraw the user
     * line without fetching it again.
     */
    private UserData cudata;
    /**
     * Balance in hundredths of the charge unit: it is shown divided by 100 and is passed to the
     * refund confirmation dialog.
     */
    private Integer remain=0;

    /**
     * The listener is kept only in a field, so newInstance is the way to give the dialog a
     * listener other than its activity.
     */
    public static ItemInformationDialog newInstance(NoticeDialogListener listener, String initText) {
        ItemInformationDialog idd = new ItemInformationDialog();
        idd.mListener = listener;
        idd.initText=initText;
        return idd;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // When no listener was set, the host activity must implement NoticeDialogListener; if it
        // does not, this cast throws ClassCastException.
        if (mListener == null) mListener = (NoticeDialogListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View myview =inflater.inflate(R.layout.dialogo_info_tarjeta, null);

        // Back presses and taps outside do not close the dialog, so the close button is the only
        // way out and always reports onCancelarClick.
        this.setCancelable(false);
        builder.setView(myview);


        cerrar=(Button)myview.findViewById(R.id.botonCerrar);
        devolver=(Button)myview.findViewById(R.id.botonDevolver);
        // The refund button stays hidden until showActionButtons finds the item has a balance bag.
        devolver.setVisibility(View.GONE);
        cerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides dismissing, this pops every entry on the fragment back stack, including
                // the first one, before the listener is told.
                getDialog().dismiss();
                getFragmentManager().popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener !=null)
                    mListener.onCancelarClick();
            }
        });

        mPrefModel=new PreferencesModel(getContext());


        infoList=(ListView)myview.findViewById(R.id.usercheckins);
        tapItemMessage=(LinearLayout)myview.findViewById(R.id.ask_item_checkin);
        nocontent=(LinearLayout)myview.findViewById(R.id.nocontent);
        pbar=(LinearLayout)myview.findViewById(R.id.pbar);
        pbarlegend=(TextView)myview.findViewById(R.id.pbarlegend);
        userinfo=(LinearLayout)myview.findViewById(R.id.userinfo);
        name=(TextView)myview.findViewById(R.id.name);
        email=(TextView)myview.findViewById(R.id.email);
        avatar=(CircleImageView) myview.findViewById(R.id.avatar);
        goback_one_day=(ImageView) myview.findViewById(R.id.goback_one_day);
        goforward_one_day=(ImageView) myview.findViewById(R.id.goforward_one_day);
        dateselect=(Button) myview.findViewById(R.id.dateselect);

        userinfo.setVisibility(View.GONE);
        devolver.setVisibility(View.GONE);
        pbar.setVisibility(View.GONE);
        nocontent.setVisibility(View.GONE);

        devolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In recovering mode the refund goes through at once with zero amount, discount
                // and surcharge. Otherwise ConfirmRefundAmountDialog is shown with the current
                // balance, and only its confirm callback goes on to doRefund; cancelling does
                // nothing.
                if (recovering) {
                    doRefund(0, 0, 0);
                }else{
                    ConfirmRefundAmountDialog.newInstance(new ConfirmRefundAmountDialog.NoticeDialogListener() {

                        @Override
                        public void onDoRefundClick(Integer amount, Integer discount, Integer surcharge) {
                            doRefund(amount, discount, surcharge);
                        }

                        @Override
                        public void onCancelarClick() {

                        }
                    },remain).show(getFragmentManager(), null);
                }
            }

            // Rebuilds the user record from the tag values and the app configuration, then passes
            // it with the chosen amounts to onDevolver. The first loop collects values by sign
            // type; the second maps each configured form field to one of them.
            private void doRefund(Integer amount, Integer discount, Integer surcharge) {
                // Stays 0 when no sign is of the purse type, so the purse counter, if a form field
                // asks for one, is then sent as zero.
                Integer credit = 0;

                // Aqui se deben generar los valores para la acreditación en el caso
                // de que se haya configurado añadir el campo de saldo.
                // Se presupone que habrá uno.


                String profileId = String.valueOf(mPrefModel.getDefaultProfile());
                String pricetag = mPrefModel.getDefaultPricetag();
                String familyType = null;
                String email = null;
                String nombre = null;
                String tipoItem = null;
                String fecha = null;
                // A later sign of the same type overwrites the value taken from an earlier one.
                // Any exception while reading a sign, such as an order past the end of data or a
                // non-numeric purse value, skips only that sign.
                for (SignData sign : mPrefModel.getAppConfiguration().signData) {
                    try {
                        if (AppVars.CAMPO_MONEDERO.equals(sign.type)) {
                            // The purse value is in whole units, so it is converted to hundredths
                            // and truncated: "12.5" gives 1250, and "12.345" gives 1234.
                            credit = BigDecimal.valueOf(Double.parseDouble(data[sign.order]))
                                    .multiply(BigDecimal.valueOf(100.0))
                                    .intValue();
                            // With amount 300 and a purse of 1250, recharge mode leaves 950 while
                            // the other mode gives 1550.
                            if (mPrefModel.modoRecarga()) {
                                credit = credit - amount;
                            } else {
                                credit = credit + amount;
                            }
                        }

                        if (AppVars.CAMPO_TIPO_DE_PERFIL.equals(sign.type)) {
                            profileId = data[sign.order];
                        }
                        if (AppVars.CAMPO_FAMILYTYPE.equals(sign.type)) {
                            familyType = data[sign.order];
                        }
                        if (AppVars.CAMPO_FAMILIAPRECIOS.equals(sign.type)) {
                            pricetag = data[sign.order];
                        }
                        if (AppVars.CAMPO_EMAIL.equals(sign.type)) {
                            email = data[sign.order];
                        }
                        if (AppVars.CAMPO_NOMBRE.equals(sign.type)) {
                            nombre = data[sign.order];
                        }
                        if (AppVars.CAMPO_TIPOITEM.equals(sign.type)) {
                            tipoItem = data[sign.order];
                        }
                        if (AppVars.CAMPO_FECHA.equals(sign.type)) {
                            fecha = data[sign.order];
                        }

                    } catch (Exception e) {
                        continue;
                    }
                }
                UserData ud = new UserData();
                ud.setEmail(email);
                ud.setNombre(nombre);
                ud.setExtuid(tagid);
                // data[0] is read without a guard, so data must be set and not empty before a
                // refund; addReadedTagInfo stores it.
                ud.setUuid(data[0]);

                ArrayList<UserDataField> usdfarr = new ArrayList<>();
                ArrayList<ContadorUsuario> counters = new ArrayList<>();
                boolean ticketsAdded = false;
                // Each configured form field gets at most one value. The purse becomes a
                // ContadorUsuario counter, while the other handled types become UserDataField
                // entries holding the values from the first loop, which may still be null.
                for (CustomFormField acff : mPrefModel.getAppConfiguration().acffs) {

                    if (AppVars.CAMPO_FAMILIAPRECIOS.equals(acff.tipo)) {
                        UserDataField usdf = new UserDataField();
                        usdf.setIdFormField(acff.idFormField);
                        usdf.setValor(pricetag);
                        usdfarr.add(usdf);
                    } else if (AppVars.CAMPO_FAMILYTYPE.equals(acff.tipo)) {
                        UserDataField usdf = new UserDataField();
                        usdf.setIdFormField(acff.idFormField);
                        usdf.setValor(familyType);
                        usdfarr.add(usdf);
                    } else if (AppVars.CAMPO_TIPOITEM.equals(acff.tipo)) {
                        UserDataField usdf = new UserDataField();
                        usdf.setIdFormField(acff.idFormField);
                        usdf.setValor(tipoItem);
                        usdfarr.add(usdf);
                    } else if (AppVars.CAMPO_FECHA.equals(acff.tipo)) {
                        UserDataField usdf = new UserDataField();
                        usdf.setIdFormField(acff.idFormField);
                        usdf.setValor(fecha);
                        usdfarr.add(usdf);
                    } else if (AppVars.CAMPO_MONEDERO.equals(acff.tipo)) {
                        ContadorUsuario contadorMonedero = new ContadorUsuario();
                        contadorMonedero.idMonedero = acff.idFormField;
                        contadorMonedero.valor = credit;
                        counters.add(contadorMonedero);
                    } else if (AppVars.CAMPO_TIPO_DE_PERFIL.equals(acff.tipo)) {
                        UserDataField usdf = new UserDataField();
                        usdf.setIdFormField(acff.idFormField);
                        usdf.setValor(profileId);
                        usdfarr.add(usdf);
                    } else {
                        // Any form field whose type is not handled above is filled from the tag
                        // data. Ticket entries add a ticket to ud, once, and other entries are
                        // copied when their id equals the form field id.
                        for (SignData sign : mPrefModel.getAppConfiguration().signData) {
                            // Tickets are collected only while the first unhandled form field is
                            // processed. On later passes a ticket sign falls through to the id
                            // comparison below, like any other sign.
                            if (AppVars.CAMPO_TICKET.equals(sign.type) && !ticketsAdded) {
                                TicketUserData tud = new TicketUserData();
                                // When more than one configured ticket matches the sign's name or
                                // label, the last match wins. With no match, the ticket carries
                                // only its amount.
                                for (TicketCategoriaEvento ti : mPrefModel.getAppConfiguration().tickets) {
                                    if (sign.name != null && (sign.name.equals(ti.getNombre()) || sign.name.equals(ti.getEtiqueta()))) {
                                        tud.setTicketid(ti.getNombre());
                                        tud.setName(ti.getEtiqueta());
                                        tud.setPrice(sign.price);
                                    }
                                }
                                // A blank or non-numeric ticket amount leaves that ticket out.
                                try {
                                    tud.setAmount(Integer.parseInt(data[sign.order]));
                                } catch (Exception e) {
                                    continue;
                                }
                                if (ud.getTickets() == null) {
                                    ud.setTickets(new TicketUserData[]{tud});
                                } else {
                                    // Each new ticket is appended after the ones already on ud,
                                    // keeping sign order.
                                    ud.setTickets(ArrayUtils.concat(ud.getTickets(), new TicketUserData[]{tud}));
                                }
                            } else if (sign.id != null && sign.id.equals(acff.idFormField)) {
                                UserDataField usdf = new UserDataField();
                                usdf.setIdFormField(acff.idFormField);
                                usdf.setValor(data[sign.order]);
                                usdfarr.add(usdf);
                            }
                        }
                        // Set after the inner loop has finished, so every ticket sign seen in this
                        // first pass is added.
                        ticketsAdded = true;
                    }
                }

                // Counters and fields are always set, as empty arrays when nothing matched.
                ud.setUserCounters(counters.toArray(new ContadorUsuario[counters.size()]));
                ud.setUserDataFields(usdfarr.toArray(new UserDataField[usdfarr.size()]));

                mListener.onDevolver(ud,amount,discount,surcharge,tagid);

            }
        });


        dateselect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date, not on the day currently shown.
                Calendar calendar = Calendar.getInstance();
                int month = calendar.get(Calendar.MONTH);
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int years = calendar.get(Calendar.YEAR);

                // The "yy" pattern still parses a four-digit year as written, so the year from the
                // picker survives the round trip.
                final SimpleDateFormat sdf=new SimpleDateFormat("dd/MM/yy",Locale.getDefault());

                final DatePickerDialog dpd = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Progress shows and both list states hide until the lookup answers.
                        pbar.setVisibility(View.VISIBLE);
                        infoList.setVisibility(View.GONE);
                        nocontent.setVisibility(View.GONE);


                        try {
                            // The picker gives a zero-based month, hence the +1. Day 5 with month
                            // index 2 becomes "5/3/<year>", which parses to the fifth of March at
                            // local midnight.
                            Date tempdate=sdf.parse(String.valueOf(dayOfMonth + "/" + (month + 1) + "/" + year));
                            currentSelectedDate=tempdate.getTime();
                            dateselect.setText(Util.getFechaNumeros(currentSelectedDate,Locale.getDefault()));

                            // Its onPostExecute redraws the user line from cudata and rebuilds the
                            // list for the chosen day. The arrow buttons and addReadedTagInfo use
                            // the same steps.
                            GetUserCheckinsTask getUserCheckinsTask = new GetUserCheckinsTask() {
                                @Override
                                public void onPostExecute(final UserCheckin[] userCheckins) {
                                    pbar.setVisibility(View.GONE);
                                    
                                    

                                    // cudata is null when the user lookup found no one or has not
                                    // answered yet; the user line is then left as it was.
                                    if (cudata != null) {
                                        // This first text is replaced in every branch below, which
                                        // all use the nombre format string with the name, a
                                        // balance and the unit.
                                        name.setText(cudata.getNombre().replace("anonymous", "Ítem anónimo"));
                                        DecimalFormat df = new DecimalFormat("#.##");

                                        // The balance is shown in whole units: a remain of 1250
                                        // shows "12.5", and 1200 shows "12", because "#.##" drops
                                        // trailing zeros. Recharge mode shows it negated, as
                                        // "-12.5".
                                        if (bagfound) {
                                            if (mPrefModel.modoRecarga()) {
                                                name.setText(getString(R.string.nombre, cudata.getNombre().replace("anonymous", "Ítem anónimo"), df.format(BigDecimal.valueOf(remain).divide(BigDecimal.valueOf(100.0)).negate()), mPrefModel.getChargeUnit()));
                                            } else {
                                                name.setText(getString(R.string.nombre, cudata.getNombre().replace("anonymous", "Ítem anónimo"), df.format(BigDecimal.valueOf(remain).divide(BigDecimal.valueOf(100.0))), mPrefModel.getChargeUnit()));
                                            }
                                        } else {

                                            // Without a bag, the balance and unit arguments are
                                            // empty and the "anonymous" name is shown as stored.
                                            name.setText(getString(R.string.nombre, cudata.getNombre(), "", ""));

                                        }
                                        if (cudata.getEmail() != null) {
                                            // An email that is blank after trimming is shown as
                                            // "Sin email", the same as a missing one.
                                            email.setText(cudata.getEmail().trim().length() > 0 ? cudata.getEmail() : "Sin email");
                                        } else {
                                            email.setText("Sin email");
                                        }
                                        if (cudata.avatar != null && cudata.avatar.trim().length() > 0) {
                                            // The avatar loads asynchronously and is scaled to 100
                                            // by 100 pixels; with no URL, the image view keeps
                                            // what it had.
                                            Picasso.with(getContext()).load(cudata.avatar.trim()).resize(100, 100).into(avatar);
                                        }
                                    }


                                    // Only a null result shows the no-content view. An empty array
                                    // shows an empty list instead.
                                    if (userCheckins != null) {
                                        infoList.setVisibility(View.VISIBLE);
                                        nocontent.setVisibility(View.GONE);

                                    } else {
                                        infoList.setVisibility(View.GONE);
                                        nocontent.setVisibility(View.VISIBLE);

                                    }


                                    // Runs before the early return, so the buttons come back even
                                    // when there is no history.
                                    showActionButtons(bagfound);

                                    if (userCheckins == null) {
                                        return;
                                    }
                                    // Groups check-ins by their exact getFecha value, so entries
                                    // sharing a timestamp become one list row holding all of them.
                                    HashMap<Long, UserCheckin[]> hmap = new HashMap<>();

                                    for (UserCheckin uc : userCheckins) {
                                        if (uc.getCdata() == null || uc.getCdata().length == 0) {
                                            continue;//Don't show actions in list with no data after them
                                        }
                                        // Map keys are getFecha values from the check-ins, so a
                                        // key is never added without its array.
                                        if (hmap.containsKey(uc.getFecha())) {

                                            UserCheckin[] enventual = hmap.get(uc.getFecha());
                                            if (enventual != null) {
                                                hmap.put(uc.getFecha(), ArrayUtils.concat(enventual, new UserCheckin[]{uc}));
                                            } else {
                                                hmap.put(uc.getFecha(), new UserCheckin[]{uc});
                                            }
                                        } else {
                                            hmap.put(uc.getFecha(), new UserCheckin[]{uc});
                                        }
                                    }


                                    Set<Long> keys = hmap.keySet();
                                    Long[] values = keys.toArray(new Long[keys.size()]);


                                    // Newest first: keys 100, 300 and 200 are ordered 300, 200,
                                    // 100.
                                    java.util.Arrays.sort(values, new Comparator<Long>() {
                                        @Override
                                        public int compare(Long o1, Long o2) {

                                            return o2.compareTo(o1);
                                        }
                                    });

                                    // The adapter gets the ordered keys for row order and the map
                                    // for each row's check-ins.
                                    final UserCheckinsAdapter ucia = new UserCheckinsAdapter(getContext(), values, hmap);

                                    infoList.setAdapter(ucia);

                                    ucia.notifyDataSetChanged();
                                }
                            };

                            // Queries the chosen day for the user in data[0]; the result arrives
                            // in onPostExecute above.
                            getUserCheckinsTask.execute(getContext(), data[0], currentSelectedDate);
                        } catch (ParseException ex) {
                            // On a parse failure the progress view stays up and the shown day is
                            // unchanged.
                            ex.printStackTrace();
                        }
                    }
                },years,month,day);


                // An AlertDialog creates its buttons when shown, so the colours can only be set
                // after show.
                dpd.show();
                dpd.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
                dpd.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorPrimary));


            }
        });


        goback_one_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The day is set by the history lookup in addReadedTagInfo; until then the
                // arrows do nothing.
                if (currentSelectedDate == null) return;
                pbar.setVisibility(View.VISIBLE);
                infoList.setVisibility(View.GONE);
                nocontent.setVisibility(View.GONE);


                // Moves one calendar day back, then runs the same lookup and redraw as the date
                // picker.
                moveSelectedDate(-1);
                dateselect.setText(Util.getFechaNumeros(currentSelectedDate,Locale.getDefault()));

                // Renders like the date-picker handler: user line from cudata, buttons, then the
                // check-ins grouped and ordered newest first.
                GetUserCheckinsTask getUserCheckinsTask = new GetUserCheckinsTask() {
                    @Override
                    public void onPostExecute(final UserCheckin[] userCheckins) {
                        pbar.setVisibility(View.GONE);


                        

                        if(cudata!=null) {
                            name.setText(cudata.getNombre().replace("anonymous","Ítem anónimo"));
                            DecimalFormat df = new DecimalFormat("#.##");

                            if(bagfound){
                                if(mPrefModel.modoRecarga()){
                                    name.setText(getString(R.string.nombre, cudata.getNombre().replace("anonymous","Ítem anónimo"), df.format(BigDecimal.valueOf(remain).divide(BigDecimal.valueOf(100.0)).negate()), mPrefModel.getChargeUnit()));
                                }else {
                                    name.setText(getString(R.string.nombre,  cudata.getNombre().replace("anonymous","Ítem anónimo"), df.format(BigDecimal.valueOf(remain).divide(BigDecimal.valueOf(100.0))), mPrefModel.getChargeUnit()));
                                }
                            }else {

                                name.setText(getString(R.string.nombre,  cudata.getNombre(), "", ""));

                            }
                            if (cudata.getEmail() != null) {
                                email.setText(cudata.getEmail().trim().length() > 0 ? cudata.getEmail() : "Sin email");
                            } else {
                                email.setText("Sin email");
                            }
                            if (cudata.avatar != null && cudata.avatar.trim().length() > 0) {
                                Picasso.with(getContext()).load(cudata.avatar.trim()).resize(100, 100).into(avatar);
                            }
                        }


                        if(userCheckins!=null){
                            infoList.setVisibility(View.VISIBLE);
                            nocontent.setVisibility(View.GONE);

                        }else{
                            infoList.setVisibility(View.GONE);
                            nocontent.setVisibility(View.VISIBLE);

                        }





                        showActionButtons(bagfound);

                        // With no result, the no-content view set above stays and no adapter is
                        // set, so the list keeps whatever it had.
                        if (userCheckins == null) {return;}
                        HashMap<Long, UserCheckin[]> hmap = new HashMap<>();

                        for (UserCheckin uc : userCheckins) {
                            if(uc.getCdata()==null || uc.getCdata().length==0){
                                continue;//Don't show actions in list with no data after them
                            }
                            if (hmap.containsKey(uc.getFecha())) {

                                UserCheckin[] enventual = hmap.get(uc.getFecha());
                                if (enventual != null) {
                                    hmap.put(uc.getFecha(), ArrayUtils.concat(enventual, new UserCheckin[]{uc}));
                                } else {
                                    hmap.put(uc.getFecha(), new UserCheckin[]{uc});
                                }
                            } else {
                                hmap.put(uc.getFecha(), new UserCheckin[]{uc});
                            }
                        }


                        Set<Long> keys = hmap.keySet();
                        Long[] values = keys.toArray(new Long[keys.size()]);


                        java.util.Arrays.sort(values, new Comparator<Long>() {
                            @Override
                            public int compare(Long o1, Long o2) {

                                return o2.compareTo(o1);
                            }
                        });
                        final UserCheckinsAdapter ucia = new UserCheckinsAdapter(getContext(), values, hmap);

                        infoList.setAdapter(ucia);

                        ucia.notifyDataSetChanged();
                    }
                }
                        ;

                // Uses the day already moved by moveSelectedDate, so each press shifts one more
                // day.
                getUserCheckinsTask.execute(getContext(),data[0],currentSelectedDate);

            }

        });


        goforward_one_day.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Like the back button, nothing to do before the day is set.
                if (currentSelectedDate == null) return;
                pbar.setVisibility(View.VISIBLE);
                infoList.setVisibility(View.GONE);
                nocontent.setVisibility(View.GONE);


                // Moves one calendar day forward, then runs the same lookup and redraw as the back
                // button.
                moveSelectedDate(1);
                dateselect.setText(Util.getFechaNumeros(currentSelectedDate,Locale.getDefault()));

                // Rendering matches the back button; only the direction of the date move differs.
                GetUserCheckinsTask getUserCheckinsTask = new GetUserCheckinsTask() {
                    @Override
                    public void onPostExecute(final UserCheckin[] userCheckins) {
                        pbar.setVisibility(View.GONE);


                        

                        if(cudata!=null) {
                            name.setText(cudata.getNombre().replace("anonymous","Ítem anónimo"));
                            DecimalFormat df = new DecimalFormat("#.##");

                            if(bagfound){
                                if(mPrefModel.modoRecarga()){
                                    name.setText(getString(R.string.nombre, cudata.getNombre().replace("anonymous","Ítem anónimo"), df.format(BigDecimal.valueOf(remain).divide(BigDecimal.valueOf(100.0)).negate()), mPrefModel.getChargeUnit()));
                                }else {
                                    name.setText(getString(R.string.nombre,  cudata.getNombre().replace("anonymous","Ítem anónimo"), df.format(BigDecimal.valueOf(remain).divide(BigDecimal.valueOf(100.0))), mPrefModel.getChargeUnit()));
                                }
                            }else {

                                name.setText(getString(R.string.nombre,  cudata.getNombre(), "", ""));

                            }
                            if (cudata.getEmail() != null) {
                                email.setText(cudata.getEmail().trim().length() > 0 ? cudata.getEmail() : "Sin email");
                            } else {
                                email.setText("Sin email");
                            }
                            if (cudata.avatar != null && cudata.avatar.trim().length() > 0) {
                                Picasso.with(getContext()).load(cudata.avatar.trim()).resize(100, 100).into(avatar);
                            }
                        }


                        if(userCheckins!=null){
                            infoList.setVisibility(View.VISIBLE);
                            nocontent.setVisibility(View.GONE);

                        }else{
                            infoList.setVisibility(View.GONE);
                            nocontent.setVisibility(View.VISIBLE);

                        }



                        showActionButtons(bagfound);

                        // A null result leaves the previous adapter on the hidden list.
                        if (userCheckins == null) {return;}
                        HashMap<Long, UserCheckin[]> hmap = new HashMap<>();

                        for (UserCheckin uc : userCheckins) {
                            if(uc.getCdata()==null || uc.getCdata().length==0){
                                continue;//Don't show actions in list with no data after them
                            }
                            if (hmap.containsKey(uc.getFecha())) {

                                UserCheckin[] enventual = hmap.get(uc.getFecha());
                                if (enventual != null) {
                                    hmap.put(uc.getFecha(), ArrayUtils.concat(enventual, new UserCheckin[]{uc}));
                                } else {
                                    hmap.put(uc.getFecha(), new UserCheckin[]{uc});
                                }
                            } else {
                                hmap.put(uc.getFecha(), new UserCheckin[]{uc});
                            }
                        }


                        Set<Long> keys = hmap.keySet();
                        Long[] values = keys.toArray(new Long[keys.size()]);


                        java.util.Arrays.sort(values, new Comparator<Long>() {
                            @Override
                            public int compare(Long o1, Long o2) {

                                return o2.compareTo(o1);
                            }
                        });

                        final UserCheckinsAdapter ucia = new UserCheckinsAdapter(getContext(), values, hmap);

                        infoList.setAdapter(ucia);

                        ucia.notifyDataSetChanged();
                    }
                }
                        ;

                // Queries the new day for the same user in data[0].
                getUserCheckinsTask.execute(getContext(),data[0],currentSelectedDate);

            }

        });




        /*
         * Captures the input of keyboard-emulating readers.
         * keyboardEmulationInputDialog keeps the focus to receive the typed messages.
         * onFocusChange -> hides the soft keyboard
         * addTextChangedListener -> when the message is read to the end, a \n is sent and the full message delivered.
         * */
        Log.w("weke", "amossss " + mPrefModel.keyboardReader());
        // Only in keyboard-reader mode is the hidden field shown and wired; otherwise
        // keyboardEmulationInputDialog stays null and the watcher is never attached.
        if (mPrefModel.keyboardReader()) {
            Log.w("weke", "Entramos a configurar");
            keyboardEmulationInputDialog = (EditText) myview.findViewById(R.id.keyboardEmulationInputDialog);
            keyboardEmulationInputDialog.setVisibility(View.VISIBLE);
            
            keyboardEmulationInputDialog.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    //hasFocus=true (EditText has focus)
                    //hasFocus=false (EditText loses focus)
                    try {
                        
                        // Any failure here, such as no focused view, is caught and ignored, so a
                        // focus change never brings an error.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                        
                    } catch (Exception e) {
                        
                    }
                }
            });
            
            // Focus is taken before the watcher is added, so typed reads land in this field.
            keyboardEmulationInputDialog.requestFocus();
            keyboardEmulationInputDialog.addTextChangedListener(watcher);
            
        }

        return builder.create();
    }

    /**
     * Moves the shown day by this many calendar days, whatever their length.
     */
    private void moveSelectedDate(int days) {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(currentSelectedDate);
        // Calendar carries the change across month and year ends: one day after the 31st of a
        // 31-day month is the 1st of the next month.
        day.add(Calendar.DAY_OF_MONTH, days);
        currentSelectedDate = day.getTimeInMillis();
    }

    /**
     * Entry point after a tag read: stores the read values, hides the buttons, and starts a
     * history lookup whose answer starts the user lookup. Both answers are rendered together once
     * the second one arrives.
     */
    public void addReadedTagInfo(String[] data, String tagid,boolean bagfound,Integer amount) {
        tapItemMessage.setVisibility(View.GONE);
        pbar.setVisibility(View.VISIBLE);
        // amount is kept as the balance in hundredths, used both for display and for the refund
        // confirmation.
        this.remain=amount;
        this.data = data;
        this.tagid=tagid;
        this.bagfound=bagfound;
        // A fresh PreferencesModel is made on each call, so preferences changed since the dialog
        // was created are used.
        this.mPrefModel =new PreferencesModel(getContext());

        Log.w("weke","Item information dialog con cantidad "+this.remain);

        // The buttons stay hidden until the user lookup answers and showActionButtons runs.
        hideActionButtons();

        pbarlegend.setText(getString(R.string.consultando_historial));


        // Clearing the day makes the arrow buttons do nothing until the history answers; this
        // first lookup is sent with a null day.
        currentSelectedDate=null;
        GetUserCheckinsTask getUserCheckinsTask = new GetUserCheckinsTask() {
            @Override
            public void onPostExecute(final UserCheckin[] userCheckins) {


                if(userCheckins!=null){
                    // Sorting newest first puts the latest check-in at index 0, and its day
                    // becomes the shown day.
                    java.util.Arrays.sort(userCheckins, new Comparator<UserCheckin>() {
                        @Override
                        public int compare(final UserCheckin object1, final UserCheckin object2) {
                            return object2.getFecha().compareTo(object1.getFecha());//Descenso
                        }
                    });
                    currentSelectedDate = Util.getInicioDia(userCheckins[0].getFecha());
                }else{
                    // With no history, the shown day is today, through the same Util.getInicioDia
                    // call.
                    currentSelectedDate = Util.getInicioDia(new Date().getTime());
                }

                // The user lookup starts only inside the history callback, so its onPostExecute
                // can use both the sorted check-ins and the day just chosen.
                GetUsersByIdTask getUserById = new GetUsersByIdTask() {
                    @Override
                    public void onPostExecute(final UserData cudata) {
                        // Stored so that later date changes can redraw the user line without
                        // another lookup.
                        ItemInformationDialog.this.cudata=cudata;
                        pbar.setVisibility(View.GONE);
                        userinfo.setVisibility(View.VISIBLE);

                        dateselect.setText(Util.getFechaNumeros(currentSelectedDate,Locale.getDefault()));

                        if(cudata!=null) {

                            name.setText(cudata.getNombre().replace("anonymous","Ítem anónimo"));
                            DecimalFormat df = new DecimalFormat("#.##");

                            if(ItemInformationDialog.this.bagfound){
                                if(mPrefModel.modoRecarga()){
                                    name.setText(getString(R.string.nombre, cudata.getNombre().replace("anonymous","Ítem anónimo"), df.format(BigDecimal.valueOf(remain).divide(BigDecimal.valueOf(100.0)).negate()), mPrefModel.getChargeUnit()));
                                }else {
                                    name.setText(getString(R.string.nombre, cudata.getNombre().replace("anonymous","Ítem anónimo"), df.format(BigDecimal.valueOf(remain).divide(BigDecimal.valueOf(100.0))), mPrefModel.getChargeUnit()));
                                }
                            }else {

                                name.setText(getString(R.string.nombre,  cudata.getNombre(), "", ""));

                            }
                            if (cudata.getEmail() != null) {
                                email.setText(cudata.getEmail().trim().length() > 0 ? cudata.getEmail() : "Sin email");
                            } else {
                                email.setText("Sin email");
                            }

                            if (cudata.avatar != null && cudata.avatar.trim().length() > 0) {
                                Picasso.with(getContext()).load(cudata.avatar.trim()).resize(100, 100).into(avatar);
                            }
                        }

                        if(userCheckins!=null){
                            infoList.setVisibility(View.VISIBLE);
                            nocontent.setVisibility(View.GONE);

                        }else{
                            infoList.setVisibility(View.GONE);
                            nocontent.setVisibility(View.VISIBLE);

                        }

                        // Reads the field, which holds the bagfound value passed to this call.
                        showActionButtons(ItemInformationDialog.this.bagfound);

                        if (userCheckins == null) return;
                        HashMap<Long, UserCheckin[]> hmap = new HashMap<>();

                        for (UserCheckin uc : userCheckins) {
                            if(uc.getCdata()==null || uc.getCdata().length==0){
                                continue;//Don't show actions in list with no data after them
                            }
                            if (hmap.containsKey(uc.getFecha())) {

                                UserCheckin[] enventual = hmap.get(uc.getFecha());
                                if (enventual != null) {
                                    hmap.put(uc.getFecha(), ArrayUtils.concat(enventual, new UserCheckin[]{uc}));
                                } else {
                                    hmap.put(uc.getFecha(), new UserCheckin[]{uc});
                                }
                            } else {
                                hmap.put(uc.getFecha(), new UserCheckin[]{uc});
                            }
                        }


                        Set<Long> keys = hmap.keySet();
                        Long[] values = keys.toArray(new Long[keys.size()]);


                        java.util.Arrays.sort(values, new Comparator<Long>() {
                            @Override
                            public int compare(Long o1, Long o2) {

                                return o2.compareTo(o1);
                            }
                        });

                        final UserCheckinsAdapter ucia = new UserCheckinsAdapter(getContext(), values, hmap);

                        infoList.setAdapter(ucia);

                        ucia.notifyDataSetChanged();
                    }

                };
                // A null data array sends a null id to the user lookup instead of failing here.
                getUserById.execute(getContext(), ItemInformationDialog.this.data!=null?ItemInformationDialog.this.data[0]:null);

            }
        };
        getUserCheckinsTask.execute(getContext(),data!=null?data[0]:null,currentSelectedDate);

        // These labels are set at once, before either lookup answers.
        if(recovering){
            devolver.setText(getString(R.string.recuperar));
        }

        // Runs after the recovering check, so in recharge mode the liquidar label wins over
        // recuperar.
        if(mPrefModel.modoRecarga()){
            devolver.setText(getString(R.string.liquidar));
        }

    }
    

    /**
     * Only shows buttons and never hides the refund button when bagfound is false;
     * addReadedTagInfo hides both first so a previous item's button does not linger.
     */
    public void showActionButtons(boolean bagfound) {
        cerrar.setVisibility(View.VISIBLE);
        if (bagfound) {
            devolver.setVisibility(View.VISIBLE);
        }
    }

    public void hideActionButtons() {
        cerrar.setVisibility(View.GONE);

        devolver.setVisibility(View.GONE);
    }

    /**
     * Switches the dialog into recovering mode while a previous user is looked up, showing s in
     * the name line with a progress message. The flag stays set for later refunds.
     */
    public void setRecoveringMsg(String s) {
        tapItemMessage.setVisibility(View.GONE);
        name.setText(s);
        pbar.setVisibility(View.VISIBLE);
        pbarlegend.setText(getString(R.string.consultando_ultimo_usuario));
        recovering=true;
        hideActionButtons();
    }
}
