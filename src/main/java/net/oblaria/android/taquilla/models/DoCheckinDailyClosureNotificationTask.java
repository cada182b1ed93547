/*
 * Builds the end-of-day closure checkin from the totals kept in preferences and stores it in the
 * local Checkin table; this method posts nothing itself. The arguments are positional: a Context,
 * then three strings for extra incidences, the cash difference and the card difference. It first
 * picks the uuid for the record, then formats the totals as DatosEvento items and adds a Checkin
 * holding ten of them. If building or storing throws, it stores a three-item incidence checkin
 * instead. Progress and error text builds up in the public msg field, which callers read after the
 * run.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.dto.Evento;
import net.oblaria.android.taquilla.dto.EventoProperty;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class DoCheckinDailyClosureNotificationTask extends AsyncTask<Object, Void, Boolean> {

    private static final String TAG = "docheckin";
    /**
     * Collects status lines and exception messages in the order the steps below run; it starts
     * empty and is only ever appended to.
     */
    public String msg="";

    @Override
    protected Boolean doInBackground(Object... objects) {

        Boolean bReturn;
        // Stays false unless the full ten-item record is stored.
        bReturn = false;

        Context context= (Context) objects[0];
        String sAdditionalIncidences = (String) objects[1];
        String sCashDiference = (String) objects[2];
        String sCCardDiference = (String) objects[3];

        PreferencesModel preferences = new PreferencesModel(context);
        DBAccessModel dbAccessModel = DBAccessModel.getInstance(Checkin.class);
        String baseUrl;

        // developer mode?
        if (preferences.getModoDeveloper())
            baseUrl = AppVars.devdocheckinresturl;
        else
            baseUrl = AppVars.docheckinresturl;

        // Only a default: every branch below replaces it, either with a configured value or with
        // "Cierre" followed by this device's uuid.
        String uuid = preferences.getUuid();
        Evento eventoConf=preferences.getEventoConf();

        // user data
        DatosEvento devUser;
        devUser = new DatosEvento();
        // The user and date items are built outside the try so that the failure path below can
        // reuse them.
        devUser.setIdDispositivo(preferences.getUser());
        devUser.setTipo("user");
        devUser.setValor(preferences.getUser());


        // event date
        DatosEvento devFecha;
        devFecha = new DatosEvento();
        devFecha.setIdDispositivo(preferences.getUser());
        devFecha.setTipo("fecha");
        // The value is the date text, then " a las ", then the time, both in the default locale;
        // the two parts read the clock separately.
        devFecha.setValor(Util.getFechaCadena(new Date().getTime(), Locale.getDefault()) + " a las " + Util.getHoraMinSegNumeros(new Date().getTime(), Locale.getDefault()));

        try {
            // pick the uuid for the closure checkin
            if (eventoConf.getProperties() != null) {

                boolean bNewUuidAdded = false;

                for (EventoProperty ep : eventoConf.getProperties()) {
                    if (ep != null) {
                        // if there is a closure notification setting to specify the uuid to use
                        if ("dailyclosurenotificationuuid".equals(ep.getTipo())) {
                            uuid = ep.getValor();
                            bNewUuidAdded = true;
                        }
                    }
                }

                // no closure uuid configured, derive one from the device uuid
                if (!bNewUuidAdded) {
                    // Example: a device uuid of abc123 gives Cierreabc123.
                    uuid = "Cierre" + preferences.getUuid();
                }

                msg = msg + ".\nUUID: " + uuid;

            } else {

                msg = msg + ".\nNo hemos encontrado propiedades del evento";
                uuid = "Cierre" + preferences.getUuid();
            }

        } catch (Exception ex) {
            // A null exception message is appended as the text "null".
            msg=msg+ex.getMessage();
            uuid = "Cierre" + preferences.getUuid();
        }

        try {
            DatosEvento[] ade;

            // real money (stored as cents so divide by 100)
            DecimalFormatSymbols symbols = new DecimalFormatSymbols( Locale.getDefault());
            // Forcing '.' keeps the decimal point the same in every locale. The "#.##" pattern
            // rounds to two places and drops trailing zeros, so 1250 cents prints as 12.5, 1200 as
            // 12 and 1234 as 12.34.
            symbols.setDecimalSeparator('.');
            DecimalFormat formateador = new DecimalFormat("#.##", symbols);

            // set the cash event
            DatosEvento devCash;
            devCash = new DatosEvento();
            devCash.setIdDispositivo(preferences.getUser());
            devCash.setTipo("cash");
            // The division by 100 always ends, so BigDecimal gives an exact value before
            // formatting, for example 1250 becomes 12.50 and prints as "12.5".
            devCash.setValor(formateador.format(  BigDecimal.valueOf(preferences.getCashTotal()).divide(BigDecimal.valueOf(100.0)))  );

            // set the ccard event
            DatosEvento devCCard;
            devCCard = new DatosEvento();
            devCCard.setIdDispositivo(preferences.getUser());
            devCCard.setTipo("ccard");
            devCCard.setValor(formateador.format(  BigDecimal.valueOf(preferences.getCCardTotal()).divide(BigDecimal.valueOf(100.0))) );

            // set the btrans event
            DatosEvento devBTrans;
            devBTrans = new DatosEvento();
            devBTrans.setIdDispositivo(preferences.getUser());
            devBTrans.setTipo("btrans");
            devBTrans.setValor(formateador.format(  BigDecimal.valueOf(preferences.getBankTransferTotal()).divide(BigDecimal.valueOf(100.0))) );

            // set the totalops event
            DatosEvento devTotalops;
            devTotalops = new DatosEvento();
            devTotalops.setIdDispositivo(preferences.getUser());
            devTotalops.setTipo("totalops");
            // The sales count is sent as plain text and is not divided by 100.
            devTotalops.setValor(""+preferences.getVentasTotal());

            // incidences event
            DatosEvento devInc;
            devInc = new DatosEvento();
            devInc.setIdDispositivo(preferences.getUser());
            devInc.setTipo("incidences");
            // The three caller strings are stored exactly as they were passed in.
            devInc.setValor(sAdditionalIncidences);

            // cash difference event
            DatosEvento devCDif;
            devCDif = new DatosEvento();
            devCDif.setIdDispositivo(preferences.getUser());
            devCDif.setTipo("cashdiference");
            devCDif.setValor(sCashDiference);

            // credit card difference event
            DatosEvento devCCDif;
            devCCDif = new DatosEvento();
            devCCDif.setIdDispositivo(preferences.getUser());
            devCCDif.setTipo("ccarddiference");
            devCCDif.setValor(sCCardDiference);

            // set the total event
            DatosEvento devTotal;
            devTotal = new DatosEvento();
            devTotal.setIdDispositivo(preferences.getUser());
            devTotal.setTipo("total");

            // final import
            BigDecimal bTotal;
            // The total is cash plus card plus bank transfer. For example, 1250, 800 and 0 cents
            // give 12.5 + 8.0 + 0 = 20.5, which prints as "20.5".
            bTotal = BigDecimal.valueOf(preferences.getCashTotal()).divide(BigDecimal.valueOf(100.0));
            bTotal = bTotal.add(BigDecimal.valueOf(preferences.getCCardTotal()).divide(BigDecimal.valueOf(100.0)));
            bTotal = bTotal.add(BigDecimal.valueOf(preferences.getBankTransferTotal()).divide(BigDecimal.valueOf(100.0)));
            devTotal.setValor(formateador.format(bTotal));

            // finally, transaction is prepared to be stored
            ade = new DatosEvento[10];
            ade[0] = devUser;
            ade[1] = devCash;
            ade[2] = devCCard;
            ade[3] = devBTrans;
            ade[4] = devTotalops;
            ade[5] = devInc;
            ade[6] = devCDif;
            ade[7] = devCCDif;
            ade[8] = devFecha;
            ade[9] = devTotal;

            msg = msg + ".\nSe han generado los datos correctamente";

            // store the checkin
            Checkin c = new Checkin();
            // The current millisecond time fills fecha, which the @DB annotation on Checkin names
            // as its key.
            c.setFecha(new Date().getTime());
            c.setIdDispositivo(ade[0].getIdDispositivo());
            c.setUuid(uuid);
            c.setAdev(ade);

            // When add returns false, bReturn stays false and msg records the failure.
            if (!dbAccessModel.add(c)) {
                msg = msg + ".\n No se han podido almacenar los datos en BBDD";
            } else {
                bReturn = true;
            }

        } catch (Exception e) {

            Log.w(TAG, "Excepción realizando checkin", e);

            msg=msg+e.getMessage();

            DatosEvento devInc;
            devInc = new DatosEvento();
            devInc.setIdDispositivo(preferences.getUser());
            devInc.setTipo("incidences");
            // The incidence item carries the msg text so far, followed by the caller's incidences
            // text.
            devInc.setValor(msg + ". " + sAdditionalIncidences);

            // store an incidence checkin
            Checkin c = new Checkin();
            c.setFecha(new Date().getTime());
            c.setIdDispositivo(preferences.getUser());
            c.setUuid(uuid);
            // Only the user, incidence and date items are kept here, so the amounts are dropped.
            c.setAdev(new DatosEvento[]{devUser, devInc, devFecha});

            // The result stays false either way; this add only decides whether the fallback record
            // is stored.
            if (!dbAccessModel.add(c)) {
                bReturn=false;
            }
        }

        return bReturn;
    }

}
