/*
 * Shows the settings screen. It applies the preferences theme, sets up the action bar and puts the
 * Opciones fragment in the content area. It reopens the shared databases in onStart and closes
 * them in onStop through MyApplication.
 */
package net.oblaria.android.taquilla;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class CargarPreferencias extends AppCompatActivity {
    @Override
    public void onCreate(Bundle bundle) {
        // The theme is set before super.onCreate so that the views and action bar built there use
        // it.
        setTheme(R.style.preferencias);
        super.onCreate(bundle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Ajustes");
        getSupportActionBar().setLogo(R.drawable.ic_launcher);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        // A rebuilt screen keeps the settings fragment it restores, with any editor open on it.
        if (bundle == null) getFragmentManager().beginTransaction().replace(android.R.id.content, new Opciones()).commit();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication.terminate();
    }

    @Override
    protected void onStart() {
        super.onStart();
        MyApplication.start();
    }
}
