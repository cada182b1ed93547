/*
 * Handles Firebase Cloud Messaging callbacks. A new registration token is saved to preferences.
 * When notifications are enabled, a data message either records a device id in the ReadedId table
 * as invalidated, with the current time, or removes that id.
 */
package net.oblaria.android.taquilla;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

import net.oblaria.android.taquilla.dto.db.ReadedId;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.models.db.DBAccessModel;

public class FirebaseMessagingServiceImpl extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingServ";

    @Override
    public void onNewToken(String token) {
        Log.w(TAG, "Refreshed token");
        new PreferencesModel(getApplication()).setNotifyId(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Messages with no data payload, such as notification-only ones, do nothing beyond the log
        // line.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            if (new PreferencesModel(getApplication()).getUseNotification()) {
                ReadedId readedId = new ReadedId();
                readedId.setIdDispositivo(remoteMessage.getData().get("idDispositivo"));
                DBAccessModel instance = DBAccessModel.getInstance(ReadedId.class);
                // Putting the literal first avoids a null error when the action key is missing,
                // and any action other than "0" or "1" leaves the table unchanged.
                if ("0".equals(remoteMessage.getData().get("action"))) {
                    Log.w(TAG, "Invalidamos entrada " + readedId.getIdDispositivo());
                    readedId.setFecha(new Date().getTime());
                    instance.add(readedId);
                } else if ("1".equals(remoteMessage.getData().get("action"))) {
                    Log.w(TAG, "Activamos entrada " + readedId.getIdDispositivo());
                    instance.delete(readedId);
                }
            }
        }
    }
}
