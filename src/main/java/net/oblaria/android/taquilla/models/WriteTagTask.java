/*
 * Builds the record for one NFC tag or card, writes it, and on success logs a check-in event and
 * the sale. doInBackground takes positional arguments and copies the user data. It fills a string
 * array with slot 0 for the uuid and one slot per signData entry at its order. It encrypts that
 * array's JSON with AESHelper and writes it through the NFC intent or the external reader. After a
 * successful write it builds a list of DatosEvento entries, stores them in a Checkin via
 * DBAccessModel and adds the total to PreferencesModel. The wallet amounts and wallet id are kept
 * in fields because they are set during field mapping and read later when the events are built.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.oblaria.android.taquilla.dto.ContadorUsuario;
import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.dto.ProductDataDecimal;
import net.oblaria.android.taquilla.dto.SecurityConf;
import net.oblaria.android.taquilla.dto.SignData;
import net.oblaria.android.taquilla.dto.TicketUserData;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.UserDataField;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.dto.db.ReadedId;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AESHelper;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.ControlLectorExterno;
import net.oblaria.android.taquilla.util.OblariaTagActions;
import net.oblaria.android.taquilla.util.Util;

/**
 * Runs the write off the UI thread; progress values are Booleans and the result is true only when
 * the tag write and the check-in both complete.
 */
public class WriteTagTask extends AsyncTask<Object, Boolean, Boolean> {
    /**
     * Amount charged, as a sum of product price times quantity, or the value passed in argument 10
     * for refunds; it feeds the total-money event and addSale.
     */
    private Integer amountCobrada = 0;
    private static final String TAG = "writetagtask";
    /**
     * Amount added to the wallet counter; for a refund it is the server counter minus the value
     * read from the card.
     */
    private Integer amountAdded = 0;

    /**
     * Id of the last wallet counter matched during field mapping; it is appended to the wallet
     * event type.
     */
    private Long idmonedero = null;

    /**
     * Products from argument 2, kept after the call so the product event can be built from them.
     */
    protected ProductData[] currentProdsToWrite = null;

    /**
     * Returns true only after the write succeeds and the Checkin is stored; any exception is
     * logged and turned into false.
     */
    @Override
    protected Boolean doInBackground(Object... objects) {

    	
        // Every step sits in this try, so a wrong argument type, a null Integer being unboxed or
        // an index past the array end all end as a false result rather than a crash.
        try {
            /*
            Bundle params del execute
            0 - context
            1 - su userdata
            2 - su array de productos
            3 - tipo de pago: 0 efectivo, 1 tarjeta, 2 transferencia
            4 - tipo de accion
            5 - idtag, uid
            6 - lector NFC
            7 - intent NFC
            8 - array con todoslos datos originales de la tarjeta
            9 - cantidad acumulada por productos extra
            10 - cantidad cobrada, usada en las devoluciones
             */
        	
            Context context = (Context) objects[0];

            UserData userDataOriginal = (UserData) objects[1];
            currentProdsToWrite = (ProductData[])objects[2];

            Integer tipopago = (Integer)objects[3];

            Integer actionToWrite = (Integer)objects[4];
            String uid = (String)objects[5];

            ControlLectorExterno cie = (ControlLectorExterno)objects[6];
            Intent intent = (Intent) objects[7];
            String currentUserDataArray[] = (String[]) objects[8];
            // The lowercased uid is part of the AES key, so the same tag id read in either letter
            // case yields the same key.
            String currentKey = uid.toLowerCase();
            Integer extraamount = (Integer)objects[9];
            Integer cobrada = (Integer)objects[10];

            // Forcing '.' as the decimal separator keeps card values independent of the device
            // locale.
            DecimalFormatSymbols sim=new DecimalFormatSymbols(Locale.getDefault());
            sim.setDecimalSeparator('.');

            // "#.##" drops trailing zeros: 1250 cents divided by 100 formats as "12.5", and 1000
            // formats as "10".
            DecimalFormat df = new DecimalFormat("#.##",sim);

            PreferencesModel pm = new PreferencesModel(context);
            SecurityConf sc = pm.getAppConfiguration();

            // creamos el nuevo userdata
            Gson gson = new Gson();
            // The key is signKey followed by the lowercased uid, so each tag gets a different key.
            AESHelper aes = new AESHelper(sc.signKey + currentKey);

            // la idea es coger los valores de los campos de la tarjeta, que están en currentUserDataArray,
            // y modificarlos por los valores que vamos a escribir nosotros (uuid y eso), pero dejar intactos los que no se van a
            // sobreescribir (los de campos genéricos)
            if (currentUserDataArray!=null)
                if (currentUserDataArray!=null&&currentUserDataArray.length<sc.signData.length+1)
                    currentUserDataArray = Arrays.copyOf(currentUserDataArray, sc.signData.length+1);
            // When nothing was read from the card, a blank array is used; a shorter array read
            // from the card has already been padded with nulls. Either way it has signData.length
            // + 1 slots.
            if (currentUserDataArray==null)
                currentUserDataArray = new String[sc.signData.length+1];

            String[] newuserdata = new String[sc.signData.length+1];
            // Exactly signData.length + 1 entries are copied, so any extra slots read from the
            // card are dropped.
            System.arraycopy(currentUserDataArray, 0, newuserdata, 0, newuserdata.length);

            // Builds fresh user, field, counter and ticket objects instead of sharing the caller's
            // arrays, so the later counter increment and uuid swap act on this copy.
            UserData userDataAux = new UserData();
            userDataAux.uuid = userDataOriginal.uuid;
            userDataAux.nombre = userDataOriginal.nombre;
            userDataAux.email = userDataOriginal.email;
            userDataAux.avatar = userDataOriginal.avatar;
            userDataAux.extuid = userDataOriginal.extuid;
            userDataAux.fRegistro = userDataOriginal.fRegistro;
            if (userDataOriginal.userDataFields!=null) {
                userDataAux.userDataFields = new UserDataField[userDataOriginal.userDataFields.length];
                for (int l = 0; l < userDataOriginal.userDataFields.length; l++) {
                    userDataAux.userDataFields[l] = new UserDataField();
                    userDataAux.userDataFields[l].idFormField = userDataOriginal.userDataFields[l].idFormField;
                    userDataAux.userDataFields[l].valor = userDataOriginal.userDataFields[l].valor;
                }
            }
            if (userDataOriginal.userCounters!=null) {
                userDataAux.userCounters = new ContadorUsuario[userDataOriginal.userCounters.length];
                for (int l = 0; l < userDataOriginal.userCounters.length; l++) {
                    userDataAux.userCounters[l] = new ContadorUsuario();
                    userDataAux.userCounters[l].idMonedero = userDataOriginal.userCounters[l].idMonedero;
                    userDataAux.userCounters[l].valor = userDataOriginal.userCounters[l].valor;
                }
            }

            if (userDataOriginal.getTickets()!=null) {
                TicketUserData[] tuds = new TicketUserData[userDataOriginal.getTickets().length];

                for (int i = 0; i < userDataOriginal.getTickets().length; i++) {
                    tuds[i] = new TicketUserData();
                    tuds[i].setTicketid(userDataOriginal.getTickets()[i].getTicketid());
                    tuds[i].setPrice(userDataOriginal.getTickets()[i].getPrice());
                    tuds[i].setName(userDataOriginal.getTickets()[i].getName());
                    tuds[i].setAmount(userDataOriginal.getTickets()[i].getAmount());
                }
                userDataAux.setTickets(tuds);
            }

            // Slot 0 always carries the user uuid; QR validation may replace it further down.
            newuserdata[0] = userDataAux.getUuid();

            // Stays "0" unless a profile-type field is mapped; the member flag event reads it at
            // the end.
            String esSocio = "0";

            // por un lado traslado los datos del usuario a los campos que le toquen
            for (SignData data:sc.signData) {
                // comprobamos si es un campo estándar
                Boolean encontrado = false;
                // Each entry writes to its order index; an order outside 0..signData.length throws
                // and the task returns false.
                if (AppVars.CAMPO_EMAIL.equals(data.type)) {
                    encontrado = true;
                    newuserdata[data.order] = userDataAux.email;
                }
                else if (AppVars.CAMPO_NOMBRE.equals(data.type)) {
                    encontrado = true;
                    newuserdata[data.order] = userDataAux.nombre;
                }
                else if (AppVars.CAMPO_TICKET.equals(data.type)) {
                    encontrado = true;
                    Log.w("wtt", "name " + newuserdata[data.order]);

                    // A ticket slot becomes "1" when any ticket whose id equals the field name has
                    // an amount above zero, and "0" otherwise. For example, a ticket with that id
                    // and amount 2 gives "1".
                    newuserdata[data.order] = "0";
                    if (userDataAux.getTickets()!=null) {
                        for (TicketUserData t : userDataAux.getTickets()) {
                            Log.w("wtt", "name " + t.getTicketid()+" - "+data.name+ " - " + newuserdata[data.order]);
                            if (t.getTicketid().equals(data.name)) {
                                if (t.getAmount()>0)
                                    newuserdata[data.order] = "1";
                            }
                        }
                    }

                }
                else {
                    // Fields that are not standard are matched to custom form fields by id, then
                    // handled as a wallet or as a plain value.
                    for (CustomFormField f:sc.acffs) {
                        if (data.id!=null&&data.id.longValue()==f.idFormField.longValue()) {
                            if (AppVars.CAMPO_MONEDERO.equals(f.tipo)) {
                                Log.w(TAG, "Monedero");
                                for (ContadorUsuario cu:userDataAux.getUserCounters()) {
                                    if (cu.idMonedero.longValue()==data.id.longValue()) {
                                        // Both amounts are reset for each matching counter, so
                                        // with several wallets only the last one processed is
                                        // reported.
                                        amountAdded = 0;
                                        amountCobrada = 0;

                                        // si la acción es devolución devolvemos el valor del contador menos lo que han consumido
                                        if (actionToWrite==AppVars.ACTION_DEVOLUCION) {
                                    		Log.w(TAG, "order " + data.order + " value "+newuserdata[data.order] );

                                            // The card holds a decimal string such as "12.5",
                                            // which becomes 1250 cents. With a server counter of
                                            // 2000, amountAdded is 750 and the card is rewritten
                                            // as "20".
                                            int valorEnTarjeta = BigDecimal.valueOf(Double.parseDouble(newuserdata[data.order])).multiply( new BigDecimal(100)).intValue(); // lo paso a céntimos
                                    		
                                            amountAdded = cu.valor-valorEnTarjeta;
                                            // For refunds the charged amount comes from argument
                                            // 10 rather than from product prices.
                                            amountCobrada = cobrada;
                                            newuserdata[data.order] = df.format(BigDecimal.valueOf(cu.valor).divide(BigDecimal.valueOf(100.0)));
                                            Log.w(TAG, "Metemos valor "+cu.valor+" tipo "+f.tipo);


                                        } else {
                                            Log.w(TAG, "no tenemos devolución "+amountAdded+" - "+cu.valor);

                                            // hay una u otra manera de crear la tarjeta
                                            if (currentProdsToWrite != null) {
                                                for (ProductData p : currentProdsToWrite) {
                                                    Log.w(TAG, "Producto " + p.name + " - " + p.amount);
                                                    // Each product adds quantity times charge to the
                                                    // wallet and quantity times price to the amount
                                                    // charged. For example, 2 units with charge 500 and
                                                    // price 450 give 1000 added and 900 charged.
                                                    amountAdded += p.amount * p.charge;
                                                    amountCobrada += p.amount * p.price;
                                                }
                                            }

                                            // calculamos cuanto dinero tenemos en la tarjeta, que es el total sumado al que tenía
                                            newuserdata[data.order] = df.format(
                                                    BigDecimal.valueOf(amountAdded + cu.valor).divide(BigDecimal.valueOf(100.0)));
                                            // With a previous balance of 300 and 1000 added, the
                                            // card gets "13". The counter copy is raised to 1300
                                            // so the user data stored with the event has the new
                                            // balance.
                                            cu.valor += amountAdded;
                                            Log.w(TAG, "Metemos valor " + newuserdata[data.order] + " tipo " + f.tipo);
                                        }
                                        // Recorded for the wallet event built after the write.
                                        idmonedero = cu.idMonedero;
                                        encontrado = true;

                                    }
                                }
                            } else {
                                // Plain fields take the value the server sent for the same form
                                // field id.
                                for (UserDataField field : userDataAux.getUserDataFields()) {
                                    if (field.getIdFormField() == data.id.longValue()) {
                                        encontrado = true;

                                        newuserdata[data.order] = field.getValor();
                                        Log.w(TAG, "Metemos valor " + field.getValor() + " tipo " + f.tipo);
                                    }
                                }
                                // Defaults from saved preferences fill family type, profile and
                                // price family only when creating a temporary non-member card.
                                if (!encontrado)   // si no nos lo ha dado el servidor lo tomamos de la configuración salvada
                                {
                                    if (AppVars.CAMPO_FAMILYTYPE.equals(f.tipo) && actionToWrite==AppVars.ACTION_NUEVA_TARJETA_TEMPORAL_NO_SOCIO) {
                                        encontrado = true;
                                        newuserdata[data.order] = AppVars.TIPO_FAMILIA_NO_SOCIO;
                                    }
                                    if (AppVars.CAMPO_TIPO_DE_PERFIL.equals(f.tipo) && actionToWrite==AppVars.ACTION_NUEVA_TARJETA_TEMPORAL_NO_SOCIO) {
                                        encontrado = true;
                                        newuserdata[data.order] = String.valueOf(pm.getDefaultProfile());
                                    }
                                    if (AppVars.CAMPO_FAMILIAPRECIOS.equals(f.tipo) && actionToWrite==AppVars.ACTION_NUEVA_TARJETA_TEMPORAL_NO_SOCIO) {
                                        encontrado = true;
                                        newuserdata[data.order] = pm.getDefaultPricetag();
                                    }
                                }
                            }
                        }
                    }
                    // si es un perfil hay que guardarlo porque lo necesito para después
                    if (AppVars.CAMPO_TIPO_DE_PERFIL.equals(data.type)) {
                        // The profile value is kept for the member flag event; it is read after
                        // the mapping, so a default profile set above is included.
                        esSocio = newuserdata[data.order];
                    }
                }
                // Any entry left unmatched is written as an empty string, so the card value read
                // for that slot is not kept.
                if (!encontrado)
                    newuserdata[data.order] = "";

            }
            Log.w("writetagtask", "FINALMENTE " + gson.toJson(newuserdata));

            String currentStatus = null;
            // ahora pillamos el estado del ítem
            for (CustomFormField f:sc.acffs) {
                if (AppVars.CAMPO_ITEMSTATUS.equals(f.tipo)) {
                    for (UserDataField field : userDataAux.getUserDataFields()) {
                        if (field.getIdFormField() == f.idFormField.longValue()) {
                            if (field.getValor()!=null) {
                                Log.w("status", "Currentstatus " + currentStatus);
                                currentStatus = field.getValor();
                                break;
                            }
                        }
                    }
                }
            }

            List<DatosEvento> datoseventos = new ArrayList<>();

            // generamos el uuid nuevo
            if (actionToWrite== AppVars.ACTION_QR_VALIDATION) {
            	// QR validation rotates the uuid only when the preference asks for invalidation.
            	// It logs the invalidated state, the new QR uuid and the user data under that
            	// uuid.
            	if (pm.invalidateQRs()) {
		            Log.w("QRWRITING", "");
		            DatosEvento data = new DatosEvento();
		            data.setTipo(AppVars.DATO_EVENTO_NUEVO_ESTADO);
		            data.setValor(AppVars.ESTADO_INVALIDADA);
		            datoseventos.add(data);
		
		            Date d = new Date();
		            // The new key is derived from the current time in milliseconds, and slot 0 is
		            // replaced so the card carries the new uuid.
		            String nuevaClave = Util.crearClave("" + d.getTime());
		            newuserdata[0] = nuevaClave;
		            data = new DatosEvento();
		            data.setTipo(AppVars.DATO_EVENTO_QRUUID);
		            data.setValor(newuserdata[0]);
		            datoseventos.add(data);
		
		
		            data = new DatosEvento();
		            data.setTipo(AppVars.DATO_EVENTO_USER_DATA);
		            // guardamos el userdata con el uuid nuevo y después restauramos el antiguo
		            String uuidAux = userDataAux.uuid;
		            // The uuid is swapped only while serialising, so the check-in below is still
		            // filed under the old uuid.
		            userDataAux.setUuid(newuserdata[0]);
		            data.setValor(gson.toJson(userDataAux, UserData.class));
		            userDataAux.setUuid(uuidAux);
		            datoseventos.add(data);
		            // Removes the old uuid from the read history; any database error here is
		            // ignored.
		            try {
		                // borramos del historial de uuis leidas el uuid para que vuelva a ser libre
		                ReadedId r = new ReadedId();
		                r.setIdDispositivo(userDataAux.uuid);
		                DBAccessModel.getInstance(ReadedId.class).delete(r);
		            }
		            catch (Exception e)
		            {
		
		            }
	            }
            }

            // The whole slot array becomes one JSON string, which is encrypted and written as a
            // single text record.
            String uuidEncriptado = aes.encrypt(gson.toJson(newuserdata, String[].class));



            // Defaults to success so that in keyboard-reader mode nothing is written, yet the
            // check-in is still recorded.
            boolean result = true;

            // si estamos en modo lector empresarial no tenemos que escribir
            if (!pm.keyboardReader()) {
                // With no NFC intent, the external reader writes the tag. Otherwise an NDEF text
                // record goes through the intent, and only status 1 counts as success.
                if (intent == null) {
                    result = cie.writeTag(new String[]{uuidEncriptado});

                } else {
                    OblariaTagActions ntagActions = new OblariaTagActions();

                    if (ntagActions.writeTag(ntagActions.createTextRecord(new String[]{uuidEncriptado}), intent).getStatus()!=1) // ERROR
                        result = false;
                    else
                        result = true;
                }
            }

            // Nothing is stored or counted unless the write succeeded.
            if (result) {
                // Lets the UI react, through AsyncTask's progress callback, before the database
                // work starts.
                this.publishProgress(true);
                Date d = new Date();
                // The current time in milliseconds is used as the check-in date.
                long id = d.getTime();
                // guardamos el original
                Checkin checkin = new Checkin();

                // The check-in is keyed by the user uuid, while its own uuid field takes the app
                // uuid from preferences.
                checkin.setIdDispositivo(userDataAux.uuid);
                checkin.setUuid(pm.getUuid());
                checkin.setFecha(id);
                DatosEvento data;

                data = new DatosEvento();
                data.setTipo(AppVars.DATO_EVENTO_AUTHORIZED_USER);
                data.setValor(pm.getUser());
                datoseventos.add(data);

                data = new DatosEvento();
                data.setTipo(AppVars.DATO_EVENTO_UUID);
                data.setValor(uid);
                datoseventos.add(data);

                // Frees the tag id in the read history so the same tag can be read again; a
                // failure is ignored.
                try {
                    // borramos del historial de uuis leidas el uuid para que vuelva a ser libre
                    ReadedId r = new ReadedId();
                    r.setIdDispositivo(uid);
                    DBAccessModel.getInstance(ReadedId.class).delete(r);
                }
                catch (Exception e)
                {

                }

                // si es una nueva tarjeta añadimos el id y el userdata
                if (actionToWrite==AppVars.ACTION_NUEVA_TARJETA_TEMPORAL_NO_SOCIO||actionToWrite==AppVars.ACTION_NUEVA_TARJETA_TEMPORAL_SOCIO) {
                    // New temporary cards also carry the tag id and the full user data, including
                    // updated counters.
                    data = new DatosEvento();
                    data.setTipo(AppVars.DATO_EVENTO_ID_NUEVO);
                    data.setValor(uid);
                    datoseventos.add(data);
                    Log.w("WriteTagTask", "id " + id);
                    data = new DatosEvento();
                    data.setTipo(AppVars.DATO_EVENTO_USER_DATA);
                    data.setValor(gson.toJson(userDataAux, UserData.class));
                    datoseventos.add(data);

                }

                // si es un duplicado marcamos el estado en uso y añadimos el nuevo uuid
                if (actionToWrite==AppVars.ACTION_DUPLICADO) {
                    // A duplicate marks the card as in use and links the tag id as its new uuid.
                    data = new DatosEvento();
                    data.setTipo(AppVars.DATO_EVENTO_NUEVO_ESTADO);
                    data.setValor(AppVars.ESTADO_EN_USO);
                    datoseventos.add(data);
                    data = new DatosEvento();
                    data.setTipo(AppVars.DATO_EVENTO_NUEVO_UUID);
                    data.setValor(uid);
                    datoseventos.add(data);
                }

                // en una activación también marcamos el estado en uso y el nuevo uuid
                if (actionToWrite==AppVars.ACTION_ACTIVACION) {
                    // Activation records the same state and uuid events as a duplicate and clears
                    // the tag id from the read history again.
                    data = new DatosEvento();
                    data.setTipo(AppVars.DATO_EVENTO_NUEVO_ESTADO);
                    data.setValor(AppVars.ESTADO_EN_USO);
                    datoseventos.add(data);
                    data = new DatosEvento();
                    data.setTipo(AppVars.DATO_EVENTO_NUEVO_UUID);
                    data.setValor(uid);
                    datoseventos.add(data);
                    try {
                        // borramos del historial de uuis leidas el uuid para que vuelva a ser libre
                        ReadedId r = new ReadedId();
                        r.setIdDispositivo(uid);
                        DBAccessModel.getInstance(ReadedId.class).delete(r);
                    }
                    catch (Exception e)
                    {

                    }
                }

                // si tiene monederos guardamos la cantidad añadida
                if (userDataAux.userCounters != null) {
                    // Added whenever the user has a counters array, even if no wallet field was
                    // matched. The type is the wallet prefix followed by the wallet id.
                    data = new DatosEvento();
                    data.setValor(amountAdded+"");
                    data.setTipo(AppVars.DATO_EVENTO_MONEDERO + idmonedero);
                    datoseventos.add(data);
                }


                Log.w("WriteTagTask", "id " + id + " tagid " + uid);
                // This entry becomes the action-type event; its type is set after the branch below
                // picks the label.
                data = new DatosEvento();

                // Recharges, refunds and the default sale also add a new-id event with the tag id.
                // Activation, duplicate, new card and QR validation add none here.
                if (actionToWrite==AppVars.ACTION_RECARGA_NO_SOCIO) {
                    data.setValor("RECARGA NO SOCIO");
                    DatosEvento de = new DatosEvento();
                    de.setTipo(AppVars.DATO_EVENTO_ID_NUEVO);
                    de.setValor(uid);
                    datoseventos.add(de);

                }
                else if (actionToWrite==AppVars.ACTION_RECARGA_SOCIO) {
                    data.setValor("RECARGA SOCIO");
                    DatosEvento de = new DatosEvento();
                    de.setTipo(AppVars.DATO_EVENTO_ID_NUEVO);
                    de.setValor(uid);
                    datoseventos.add(de);
                }
                else if (actionToWrite== AppVars.ACTION_ACTIVACION) {
                    data.setValor("ACTIVACION");
                }
                else if (actionToWrite== AppVars.ACTION_DUPLICADO) {
                    data.setValor("DUPLICADO");
                }
                else if (actionToWrite== AppVars.ACTION_NUEVA_TARJETA_TEMPORAL_SOCIO) {
                    data.setValor("NUEVA TARJETA TEMPORAL SOCIO");
                }
                else if (actionToWrite== AppVars.ACTION_NUEVA_TARJETA_TEMPORAL_NO_SOCIO) {
                    data.setValor("NUEVA TARJETA TEMPORAL NO SOCIO");
                }
                else if (actionToWrite== AppVars.ACTION_DEVOLUCION) {
                    data.setValor("DEVOLUCION");
                    // si es una devolución guardo cuanto se ha devuelto
                    DatosEvento devuelto = new DatosEvento();
                    // The returned amount is the wallet difference computed in the refund branch.
                    devuelto.setValor(amountAdded+"");
                    devuelto.setTipo(AppVars.DATO_EVENTO_RETURNED_AMOUNT);
                    datoseventos.add(devuelto);
                    DatosEvento de = new DatosEvento();
                    de.setTipo(AppVars.DATO_EVENTO_ID_NUEVO);
                    de.setValor(uid);
                    datoseventos.add(de);
                }
                else if (actionToWrite== AppVars.ACTION_QR_VALIDATION) {
                    data.setValor("REDENCION DE QR");
                }
                else {  // por defecto es una nueva venta
                    data.setValor("NUEVA VENTA");
                    DatosEvento de = new DatosEvento();
                    de.setTipo(AppVars.DATO_EVENTO_ID_NUEVO);
                    de.setValor(uid);
                    datoseventos.add(de);
                }

                data.setTipo(AppVars.DATO_EVENTO_TIPO_ACCION);
                datoseventos.add(data);

                // guardo el modo de pago
                data = new DatosEvento();
                // Payment codes 0, 1 and 2 map to labels; any other code leaves the value unset.
                if (tipopago == 0) data.setValor("CASH");
                else if (tipopago == 1) data.setValor("CCARD");
                else if (tipopago == 2) data.setValor("BANKTRANSFER");


                data.setTipo(AppVars.DATO_EVENTO_TIPO_PAGO);
                datoseventos.add(data);

                // cantidad total (calculada a partir de los precios)
                data = new DatosEvento();
                // The total adds the extra amount: 900 charged plus 200 extra is stored as "1100".
                data.setValor((amountCobrada + extraamount)+"");
                data.setTipo(AppVars.DATO_EVENTO_TOTAL_MONEY);
                datoseventos.add(data);

                // guardo también los productos que se han vendido
                if (currentProdsToWrite != null) {
                    data = new DatosEvento();

                    // en la db vamos a guardar con formato 14.67 y no como están en la tarjeta en céntimos
                    ProductDataDecimal[] pdd = new ProductDataDecimal[currentProdsToWrite.length];
                    for (int i = 0; i < currentProdsToWrite.length; i++) {
                        pdd[i] = new ProductDataDecimal();
                        pdd[i].name = currentProdsToWrite[i].name;
                        pdd[i].order = currentProdsToWrite[i].order;
                        pdd[i].image = currentProdsToWrite[i].image;
                        pdd[i].tag = currentProdsToWrite[i].tag;
                        pdd[i].amount = currentProdsToWrite[i].amount;

                        pdd[i].charge = BigDecimal.valueOf(currentProdsToWrite[i].charge).divide(BigDecimal.valueOf(100)).doubleValue();
                        pdd[i].price = BigDecimal.valueOf(currentProdsToWrite[i].price).divide(BigDecimal.valueOf(100)).doubleValue();
                    }

                    data.setValor(gson.toJson(pdd, ProductDataDecimal[].class));
                    data.setTipo(AppVars.DATO_EVENTO_PRODUCTOS);
                    datoseventos.add(data);
                }

                // es socio?
                data = new DatosEvento();

                // These actions always count as a member. Otherwise the flag is "1" unless the
                // profile value is exactly "0", so a null or empty profile also gives "1".
                if (actionToWrite==AppVars.ACTION_NUEVA_TARJETA_TEMPORAL_SOCIO
                        ||actionToWrite==AppVars.ACTION_ACTIVACION
                        ||actionToWrite==AppVars.ACTION_DUPLICADO
                        ||actionToWrite==AppVars.ACTION_RECARGA_SOCIO) {
                    data.setValor("1");
                }
                else {
                    if (!"0".equals(esSocio)) {
                        data.setValor("1");
                    } else {
                        data.setValor("0");
                    }
                }
                data.setTipo(AppVars.DATO_EVENTO_SOCIO);
                datoseventos.add(data);


                // All events gathered so far, including any from the QR step, are attached to the
                // check-in in the order they were added.
                checkin.setAdev(datoseventos.toArray(new DatosEvento[datoseventos.size()]));

                DBAccessModel.getInstance(Checkin.class).add(checkin);


                // The running sale total for this payment type grows by the same amount logged as
                // total money.
                pm.addSale(tipopago, amountCobrada + extraamount);

                return result;
            } else
                return false;
        }
        catch (Exception e)
        {
            // Any failure, including one after the tag was already written, is logged and reported
            // as false.
            Log.e(TAG, "Error", e);
            return false;
        }

    }



}
