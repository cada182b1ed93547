/*
 * Runs Util.hasConnection on a background thread for the first Context passed to execute. The
 * result is null, not false, when no context is given or when the check throws, so callers must
 * handle three outcomes.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import net.oblaria.android.taquilla.util.Util;

public class CheckConnectionTask extends AsyncTask<Context, Void, Boolean> {

    private static final String LogTAG="checkconnection";

    // do the task at background
    @Override
    protected Boolean doInBackground(Context... context) {

        if(context == null)
            return null;

        if(context.length == 0)
            return null;

        try {
            return Util.hasConnection(context[0]);
        } catch ( Exception e) {
            Log.w(LogTAG, "Excepción ", e);
            return null;
        }
    }

}
