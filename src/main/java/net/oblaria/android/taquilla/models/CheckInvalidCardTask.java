/*
 * Looks up a stored ReadedId by device id on a background thread and returns the first match, or
 * null. The arguments are positional: a Context, then the id string. The Context is cast but not
 * used afterwards. It searches with the exact case first and, only if that finds nothing, repeats
 * the search with the id in lower case.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import net.oblaria.android.taquilla.dto.db.ReadedId;
import net.oblaria.android.taquilla.models.db.DBAccessModel;

public class CheckInvalidCardTask extends AsyncTask<Object, String, ReadedId> {

    public static String TAG="getinvalid";

    // do the task at background
    @Override
    protected ReadedId doInBackground(Object... objects) {

        // context should be the first element
        if(objects==null)
            return null;

        // objects[0] is read before the try, so an empty array or a first argument that is not a
        // Context throws here instead of returning null.
        Context context = (Context)objects[0];
        String idDispositivo = null;

        if ( objects.length > 1) {
            idDispositivo=(String)objects[1];
        }

        Log.w(TAG,"wekeeeee "+idDispositivo);

        if(idDispositivo==null)
            return null;

        try {
            // get the dao instance
            DBAccessModel dbAccessModel = DBAccessModel.getInstance(ReadedId.class);

            // generate the search criteria
            ReadedId riCriteria = new ReadedId();
            riCriteria.setIdDispositivo(idDispositivo);

            // find the items
            List<ReadedId> lsriOut = dbAccessModel.find(riCriteria);

            // nothing found, retry with the id in lower case
            if(lsriOut.isEmpty()) {
                // Example: a row stored as "ab12" is found from the input "AB12" on this second
                // search, but a row stored with upper-case letters is found only by the exact
                // first search.
                riCriteria.setIdDispositivo(idDispositivo.toLowerCase());
                lsriOut = dbAccessModel.find(riCriteria);
            }

            // found something?
            if( !lsriOut.isEmpty() ) {
                Log.w(TAG,"devolvemos algo "+lsriOut.get(0).getIdDispositivo());
                // When there are several matches, only the first element is returned; the list
                // order comes from find.
                return lsriOut.get(0);
            }

        } catch ( Exception e) {
            // Any exception from the lookup falls through to the null return below.
            Log.w(TAG, "nope",e);
        }

        Log.w("checkinvalid","devolvemos null ");
        return null;
    }

}
