/*
 * Searches users by email on a background thread, walking a paged endpoint until it returns an
 * empty or missing page. doQuery fetches one page, passing the last record of the previous page as
 * a JSON cursor; doInBackground merges the pages by uuid, publishes each page's new records as
 * progress, then publishes the full merged array. Arguments are the Context and the email; the
 * result is null when offline or when nothing was found.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class GetUsersByEmailTask extends AsyncTask<Object, UserData[], UserData[]> {

    public static String TAG = "getByEmail";


    @Override
    protected UserData[] doInBackground(Object... params) {

        if(params == null){
            return null;
        }

        Context context = (Context) params[0];
        String email = (String) params[1];

        PreferencesModel preferencesModel = new PreferencesModel(context);

        if(!Util.hasConnection(context)){
            return null;
        }

        List<UserData> users = new ArrayList<UserData>();
        UserData[] result = doQuery(email, null, preferencesModel);
        // The first page is published as received, so listeners may get null here when that first
        // query fails.
        publishProgress(result);
        if(result != null) {
            users.addAll(Arrays.asList(result));
        }

        while(result != null && result.length > 0){
            // The last element of the page just read becomes the cursor for the next request; for
            // example, pages [A,B], [B,C] and [] publish [A,B], then [C], then the loop ends and
            // [A,B,C] is published and returned.
            result = doQuery(email, result[result.length-1], preferencesModel);
            if(result != null && result.length > 0){
                List<UserData> tmpList = new ArrayList<UserData>();
                for(UserData ud:result){
                    boolean found = false;
                    for(UserData check:users){
                        // Matches by uuid against all records collected so far, so the merge grows
                        // quadratically with the total count.
                        if(ud.getUuid().equals(check.getUuid())){
                            found = true;
                        }
                    }
                    if(!found){
                        users.add(ud);
                        tmpList.add(ud);
                    }
                }
                publishProgress(tmpList.toArray(new UserData[tmpList.size()]));
            }
        }

        if(!users.isEmpty()){
            result = users.toArray(new UserData[users.size()]);
            publishProgress(result);
            return result;
        }
        return null;
    }

    private UserData[] doQuery(String email, UserData last, PreferencesModel preferencesModel){


        try{
            UserData[] result = null;

            String url = preferencesModel.getModoDeveloper()?AppVars.devgetuserdatasearchurl:AppVars.getuserdatasearchurl;

            String lastJson = null;
            if(last != null){

                Gson gson = new Gson();
                lastJson = gson.toJson(last, UserData.class);
            }

            // The lasti parameter is added only after the first page; it carries the whole
            // previous record as URL-encoded JSON.
            String json =
                    "uid="+URLEncoder.encode(preferencesModel.getUser(), "UTF-8")+"&pass="+URLEncoder.encode(preferencesModel.getPass(), "UTF-8")+"&email="
                            + URLEncoder.encode(email, "UTF-8")
                            + (last != null?"&lasti="+URLEncoder.encode(lastJson, "UTF-8"):"");

            json = Util.getRequestData(url, json);

            if(json != null && !"".equals(json.trim())){

                Gson gson = new Gson();

                result = gson.fromJson(json, UserData[].class);

                return result;

            }
        }catch (Exception ex){
            Log.w(TAG, "nope", ex);
        }

        return null;
    }

}
