/*
 * Fetches a single user record by id on a background thread. doInBackground checks connectivity
 * and hands the stored preferences to queryUser, which posts the credentials and the id as a
 * form-encoded body and parses the JSON reply into a UserData, or yields null on a blank reply or
 * any exception.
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

public class GetUsersByIdTask extends AsyncTask<Object, UserData, UserData> {

	public static String TAG = "getByid";
	
	
	@Override
	protected UserData doInBackground(Object... params) {

        if(params == null){
            return null;
        }

        Context context = (Context) params[0];
        String iddsp = null;
        // The id is optional; without it, String.valueOf in queryUser sends the text null as the
        // id.
        if(params.length > 1){
            iddsp = (String) params[1];
        }


        PreferencesModel preferencesModel = new PreferencesModel(context);

        if(!Util.hasConnection(context)){
            return null;
        }

        return queryUser(iddsp, null, preferencesModel);
	}

    /**
     * Public and static, so it can run outside this task; it does no connectivity check of its own
     * and returns null on any failure.
     */
    public static UserData queryUser(String iddsp, UserData last, PreferencesModel preferencesModel){
        UserData result = null;
        try{

            String url = preferencesModel.getModoDeveloper()?AppVars.devgetuserdataurl:AppVars.getuserdataurl;

            String lastJson = null;
            if(last != null){

                Gson gson = new Gson();
                lastJson = gson.toJson(last, UserData.class);
            }

            String json =
                    "uid="+URLEncoder.encode(preferencesModel.getUser(), "UTF-8")+"&pass="+URLEncoder.encode(preferencesModel.getPass(), "UTF-8")+"&iddsp="+URLEncoder.encode(String.valueOf(iddsp), "UTF-8");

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
