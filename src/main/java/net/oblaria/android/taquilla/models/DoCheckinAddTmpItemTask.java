/*
 * Posts one checkin request per user counter, carrying how much that counter changed, and copies
 * the new value into the counter once the server accepts the post. The arguments are positional: a
 * Context, the UserData and the array of new ContadorUsuario values, which is also kept in a
 * field. The target URL depends on developer mode in preferences. The result is true only when
 * every post gets a response other than null or "0". A failed post makes the result false, but the
 * loop still posts the remaining counters.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;

import net.oblaria.android.taquilla.dto.ContadorUsuario;
import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class DoCheckinAddTmpItemTask extends AsyncTask<Object, Void, Boolean> {

    private static final String TAG="docheckin";
    private ContadorUsuario[] aContadoresNuevos = null;

    @Override
    protected Boolean doInBackground(Object... objects) {

        Boolean bReturn = false;
        try {

            Context context= (Context) objects[0];
            UserData ud= (UserData) objects[1];
            aContadoresNuevos= (ContadorUsuario[]) objects[2];
            Gson gGson = new Gson();

            PreferencesModel preferences = new PreferencesModel(context);
            DBAccessModel.getInstance(Checkin.class);

            // base url var
            String baseUrl;

            // developer mode?
            if (preferences.getModoDeveloper()) {
                baseUrl = AppVars.devdocheckinresturl;

            } else {
                baseUrl=AppVars.docheckinresturl;
            }

            // Set before the loop so that any single failure below can clear it; with an empty
            // counter array the task returns true without posting anything.
            bReturn = true;

            // A null counter array throws here, and the catch turns that into a false result.
            for (ContadorUsuario c : ud.getUserCounters() ){
                // add the new checkin data
                DatosEvento[] ade = new DatosEvento[1];
                ade[0] = new DatosEvento();
                ade[0].setIdDispositivo(ud.getUuid());
                ade[0].setTipo("monedero_"+c.idMonedero);

                // difference with the new value of the same wallet
                for (ContadorUsuario cn : aContadoresNuevos ) {
                    // If no new counter has this wallet id, valor stays unset for this post and
                    // the counter keeps its old value.
                    if(c.idMonedero.longValue() == cn.idMonedero.longValue()) {
                        // Worked example: an old valor of 5 and a new value of 8 give (5-8)*-1 =
                        // 3, and a new value of 2 gives -3, so the amount sent is the new value
                        // minus the old one.
                        String sImporte=""+(c.valor - cn.valor)*-1;
                        ade[0].setValor(sImporte);
                    }
                }

                // generate the query
                String postdata= "iddispositivo="+ud.getUuid()+"" +
                        "&uuid="+preferences.getUuid()+
                        "&time="+new Date().getTime()+
                        "&datos="+gGson.toJson(ade, DatosEvento[].class)+
                        "&eid="+preferences.getAppConfiguration().acffs[0].idCategoriaEvento;

                Log.w(TAG, "URL "+ baseUrl);
                Log.w(TAG, "query "+ postdata);

                // post the data
                String sRespuesta = Util.getRequestData(baseUrl, postdata);

                // log the output
                Log.w(TAG, "REESULT " + sRespuesta);

                // a "0" response, or none, means the checkin failed
                if (sRespuesta == null || "0".equals(sRespuesta)) {
                    bReturn = false;
                } else {
                    // Only this wallet's counter takes its new value once its post is accepted.
                    for (ContadorUsuario cn : aContadoresNuevos) {
                        if (c.idMonedero.longValue() == cn.idMonedero.longValue()) c.valor = cn.valor;
                    }
                }
            }
        } catch(Exception e) {
            Log.w(TAG, "Excepción realizando checkin", e);
            bReturn=false;
        }

        return bReturn;
    }

}
