/*
 * Fetches one user record for a tag code on a background thread: it posts the stored credentials
 * and the code as a form-encoded body to a lookup URL and parses the JSON reply into a UserData.
 * Arguments are the Context first and the code string second; the result is null when the device
 * is offline, the reply is blank, or any step throws.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;

import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class GetUserByTagidTask extends AsyncTask<Object, Void, UserData> {

    public static String TAG = "gettaginfo";


    @Override
    protected UserData doInBackground(Object... params) {

        UserData result = null;

        if(params == null){
            return null;
        }

        Context context = (Context) params[0];
        String itemid = (String) params[1];

        PreferencesModel preferencesModel = new PreferencesModel(context);

        if(!Util.hasConnection(context)){
            return null;
        }

        boolean developer = preferencesModel.getModoDeveloper();

        try{
            String url = developer?AppVars.devgetitemcheckins:AppVars.getitemcheckins;

            // Each value is URL-encoded as UTF-8; a null code goes out as the text null through
            // String.valueOf.
            String json = "uid=" + URLEncoder.encode(preferencesModel.getUser(), "UTF-8") + "&pass=" + URLEncoder.encode(preferencesModel.getPass(), "UTF-8")
                    + "&datatype=codigoExternoNuevo&value=" + URLEncoder.encode(String.valueOf(itemid), "UTF-8");

            json = Util.getRequestData(url, json);

            Log.w("weke", json);

            if(json != null && !"".equals(json.trim())){

                Gson gson = new Gson();

                result = gson.fromJson(json, UserData.class);
            }

        }catch (Exception ex){

            Log.w(TAG, "nope", ex);

        }


        return result;
    }
}
