/*
 * Holds the application context and the database accessors for Checkin and ReadedId. start opens
 * both for reading and writing, and terminate closes them. start runs when the process is created
 * and again each time the settings screen starts.
 */
package net.oblaria.android.taquilla;

import android.app.Application;
import android.content.Context;

import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.dto.db.ReadedId;
import net.oblaria.android.taquilla.models.db.DBAccessModel;

public class MyApplication extends Application {
    public static Context context;
    private static DBAccessModel databaseCheckin;
    private static DBAccessModel databaseReadedId;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        start();
    }

    public static void start() {
        databaseCheckin = DBAccessModel.getInstance(Checkin.class);
        databaseCheckin.openReadableDatabase();
        databaseCheckin.openWritableDatabase();
        databaseReadedId = DBAccessModel.getInstance(ReadedId.class);
        databaseReadedId.openReadableDatabase();
        databaseReadedId.openWritableDatabase();
    }

    public static void terminate() {
        // The null checks cover a call to terminate before start has ever assigned the accessors.
        if (databaseCheckin != null) {
            databaseCheckin.closeDatabase();
        }
        if (databaseReadedId != null) {
            databaseReadedId.closeDatabase();
        }
    }
}
