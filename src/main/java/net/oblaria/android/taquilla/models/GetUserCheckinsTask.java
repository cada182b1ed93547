/*
 * Fetches the check-ins of one user on a background thread, optionally limited to a window that
 * starts at a given time. It posts the stored credentials and the user id as a form-encoded body,
 * then parses the JSON array reply into UserCheckin objects. Arguments are the Context, the user
 * id string and an optional Long start time; an offline device, a blank reply or an exception all
 * yield null.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;

import net.oblaria.android.taquilla.dto.UserCheckin;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class GetUserCheckinsTask extends AsyncTask<Object, Void, UserCheckin[]> {

	public static String TAG = "getByEmail";


	@Override
	protected UserCheckin[] doInBackground(Object... params) {

        UserCheckin[] result = null;

        if(params == null){
            return null;
        }

        Context context = (Context) params[0];
        String idusuario = (String) params[1];
        Long fromDate = null;
        // The third argument is optional, so a two-element call fetches check-ins with no time
        // window.
        if(params.length > 2){
            fromDate = (Long) params[2];
        }

        PreferencesModel preferencesModel = new PreferencesModel(context);

        boolean conexion = Util.hasConnection(context);
        Log.w("weke", "GetUserCheckins");
        if(conexion){
            Log.w("weke", "SI tenemos conexión");

            try {

                String url = preferencesModel.getModoDeveloper()?AppVars.devgetusercheckins:AppVars.getusercheckins;

                String request = "uid=" + URLEncoder.encode(preferencesModel.getUser(), "UTF-8") + "&pass=" + URLEncoder.encode(preferencesModel.getPass(), "UTF-8")
                        + "&iddsp=" + URLEncoder.encode(String.valueOf(idusuario), "UTF-8");

                if(fromDate != null){
                    // The window runs from the given value to Util.getFinDia of that same value,
                    // both sent as plain numbers.
                    request += "&from=" + fromDate +"&to=" + Util.getFinDia(fromDate);
                }

                // credentials are left out of the log
                Log.w("weke", "REQUEST iddsp="+idusuario);

                String json = Util.getRequestData(url, request);

                Log.w("weke", "Respuesta: "+json.length());

                if(json != null && !"".equals(json.trim())){

                    Gson gson = new Gson();

                    result = gson.fromJson(json, UserCheckin[].class);

                    Log.w("weke", "Respuesta: " + (result!=null?result.length:"vacio"));
                }else{
                    Log.w("weke", "RESULT Jodido");
                }

            }catch (Exception ex){
                // Errors are logged and swallowed; the caller gets result as it stood, which is
                // null unless parsing had completed.
                Log.w(TAG, "nope", ex);
            }
        }else{
            Log.w("weke", "No tenemos conexión");
        }

        return result;
	}

}
