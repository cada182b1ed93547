/*
 * A started service whose only work on each start request is a log line and a long toast; onBind
 * returns null, so clients cannot bind to it.
 */
package net.oblaria.android.taquilla;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

public class LockUnlockService extends Service {
    @Override
    public void onCreate() {
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.w("", "onStart");
        Toast.makeText(this, "MyAlarmService.onStart()", Toast.LENGTH_LONG).show();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
