/*
 * Checks the settings screen and two background parts against the test backend. The parts are the
 * check-in upload task and the lock/unlock service. Settings tests open CargarPreferencias, take
 * its Opciones fragment, and act on rows through their click listeners or through the list view.
 * Editors open as dialog fragments, which edit and editor locate. Upload tests fill the local
 * check-in store with walletCheckin rows, run UploadCheckinsTask to completion, and compare the
 * store and the member's counter on the backend.
 */
package net.oblaria.android.taquilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.UploadCheckinsTask;
import net.oblaria.android.taquilla.models.db.DBAccessModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsAndServicesTest extends BackendTest {

    /**
     * Opciones sits at android.R.id.content and is reached through the framework fragment manager,
     * not the support one.
     */
    private Opciones openSettings() {
        CargarPreferencias activity = Robolectric.buildActivity(CargarPreferencias.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (Opciones) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void checkConfigurationReloadsConfigurationAndProducts() {
        // Credentials and device id come from BackendTest constants so the configuration request
        // can be answered by the backend.
        prefs().setUser(USER);
        prefs().setPass(PASS);
        prefs().setUuid(DEVICE);
        Opciones settings = openSettings();
        final Preference check = settings.findPreference("checkconf");

        // Calls the listener directly instead of tapping the row; the summary changes at once,
        // before any answer arrives.
        check.getOnPreferenceClickListener().onPreferenceClick(check);
        assertEquals("Consultando configuración…", check.getSummary());
        // Waits for both the summary and the stored products, so the asserts below do not run
        // before either is in place.
        await(() -> "Configuración correcta".equals(check.getSummary()) && prefs().getProducts() != null);

        assertEquals(SIGN_KEY, prefs().getAppConfiguration().signKey);
        assertEquals("Entrada general", prefs().getProducts()[0].name);
    }

    /** Taps the row as the list shows it, and gives the editor that it opens. */
    private static DialogFragment edit(Opciones settings, Preference row) {
        ListView list = settings.getView().findViewById(android.R.id.list);
        // Rows are matched by identity with the Preference object; if none matches nothing is
        // clicked, and editor() then fails on an empty Optional.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == row) {
                // The row view is built fresh by the adapter and passed to performItemClick with
                // the row's position and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return editor(settings);
    }

    private static DialogFragment editor(Opciones settings) {
        // Runs committed but pending fragment transactions so a dialog fragment just shown is
        // listed by getFragments.
        settings.getFragmentManager().executePendingTransactions();
        // Takes the first DialogFragment found; get() throws NoSuchElementException if none is
        // showing.
        return (DialogFragment) settings.getFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().get();
    }

    @Test
    public void tappingTheCurrencyRowOpensOneEditorThatStoresTheCurrency() {
        Opciones settings = openSettings();
        EditTextPreference row = (EditTextPreference) settings.findPreference("currency");
        DialogFragment editor = edit(settings, row);
        // A null dialog on the preference shows that the framework's own EditTextPreference dialog
        // did not open next to the fragment editor.
        assertNull(row.getDialog());
        ((EditText) editor.getDialog().findViewById(R.id.uuid)).setText("USD");
        // The currency editor's text field also has id uuid, and botonCerrar stores what was
        // typed.
        editor.getDialog().findViewById(R.id.botonCerrar).performClick();

        assertEquals("USD", prefs().getCurrency());
        // Changing the currency leaves the charge unit at "€".
        assertEquals("€", prefs().getChargeUnit());
        assertEquals("USD", row.getSummary());
    }

    @Test
    public void theSettingsRowsHideThePasswordAndKeepTheStoredProfileOnAccept() throws Exception {
        signIn();
        prefs().setDefaultProfile(1);
        Opciones settings = openSettings();
        Preference profile = settings.findPreference("defaultprofiletype");
        profile.getOnPreferenceClickListener().onPreferenceClick(profile);
        // Accepts the profile dialog without picking another entry, so the stored profile must
        // stay 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs().getDefaultProfile());
        // The password row's summary is a fixed run of fourteen asterisks.
        assertEquals("**************", settings.findPreference("pass").getSummary());
    }

    /** A stored check-in that adds 3,50 to Berta's wallet. */
    private static Checkin walletCheckin(long fecha) {
        DatosEvento wallet = new DatosEvento();
        wallet.setIdDispositivo("socio-berta");
        wallet.setTipo("monedero_101");
        wallet.setValor("350");
        Checkin checkin = new Checkin();
        checkin.setFecha(fecha);
        checkin.setIdDispositivo("socio-berta");
        checkin.setUuid(DEVICE);
        checkin.setAdev(new DatosEvento[]{wallet});
        return checkin;
    }

    @Test
    public void anEditorRestoredWithTheSettingsScreenSavesIntoTheNewScreen() {
        ActivityController<CargarPreferencias> controller = Robolectric.buildActivity(CargarPreferencias.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // This first screen opens the uuid editor; after recreate() it is gone, and the restored
        // editor must save into the new Opciones fetched below.
        Opciones before = (Opciones) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        edit(before, before.findPreference("uuid"));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Opciones settings = (Opciones) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        DialogFragment editor = editor(settings);
        ((EditText) editor.getDialog().findViewById(R.id.uuid)).setText("tq-02");
        editor.getDialog().findViewById(R.id.botonCerrar).performClick();

        assertEquals("tq-02", prefs().getUuid());
        assertEquals("tq-02", settings.findPreference("uuid").getSummary());
    }

    @Test
    public void uploadPostsTheStoredCheckinsAndDeletesThem() throws Exception {
        signIn();
        // The counter is read before the upload so the assertion checks the change rather than an
        // absolute balance.
        int before = BACKEND.member("socio-berta").getAsJsonArray("userCounters").get(0).getAsJsonObject().get("valor").getAsInt();
        DBAccessModel store = DBAccessModel.getInstance(Checkin.class);
        for (int i = 0; i < 2; i++) {
            // Each date is offset by i milliseconds, so the two rows carry different dates.
            store.add(walletCheckin(new Date().getTime() + i));
        }

        // get() blocks until the task has finished.
        new UploadCheckinsTask().execute(RuntimeEnvironment.getApplication()).get();

        assertTrue(store.findAll().isEmpty());
        JsonObject berta = BACKEND.member("socio-berta");
        // Two check-ins of 350 each add 700 to the counter, and both rows leave the local store.
        assertEquals(before + 700, berta.getAsJsonArray("userCounters").get(0).getAsJsonObject().get("valor").getAsInt());
    }

    @Test
    public void anUploadThatCannotBeMadeKeepsTheCheckinAndEnds() throws Exception {
        DBAccessModel store = DBAccessModel.getInstance(Checkin.class);
        store.add(walletCheckin(new Date().getTime()));
        // Runs before signIn; the check-in must still be stored afterwards, and the 20-second
        // limit keeps a stuck task from stalling the test.
        new UploadCheckinsTask().execute(RuntimeEnvironment.getApplication()).get(20, TimeUnit.SECONDS);
        assertEquals(1, store.findAll().size());

        signIn();
        // The backend's port comes from the taquilla.backend system property so the server can be
        // started again on it.
        int port = new URL(System.getProperty("taquilla.backend")).getPort();
        BACKEND.stop();
        try {
            new UploadCheckinsTask().execute(RuntimeEnvironment.getApplication()).get(20, TimeUnit.SECONDS);
        } finally {
            // Restarting in finally brings the backend back even when get() throws or times out,
            // so later tests still reach it.
            BACKEND.start(port);
        }
        assertEquals(1, store.findAll().size());
    }

    @Test
    public void lockUnlockServiceStartedByAnIntentShowsItsToast() {
        // Started once through the service controller with an intent, and once by calling
        // onStartCommand with a null intent and the retry flag; both starts must show the same
        // toast.
        Robolectric.buildService(LockUnlockService.class, new Intent()).create().startCommand(0, 1);
        assertEquals("MyAlarmService.onStart()", ShadowToast.getTextOfLatestToast());
        // Clearing the recorded toasts means the next assertion can only pass on a toast shown by
        // the second start.
        ShadowToast.reset();
        Robolectric.buildService(LockUnlockService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 2);
        assertEquals("MyAlarmService.onStart()", ShadowToast.getTextOfLatestToast());
    }
}
