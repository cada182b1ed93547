package net.oblaria.android.taquilla;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.BooleanSupplier;

import backendstub.BackendStub;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.models.GetConfigurationTask;
import net.oblaria.android.taquilla.models.GetProductDataTask;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AESHelper;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.OblariaTagActions;
import net.oblaria.android.taquilla.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests: one backend stand-in for the test class loader, with AppVars pointed at it
 * before it is first read, and helpers to sign in, wait for the app's tasks and build NFC reads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected static final String USER = "taquilla1";
    protected static final String PASS = "clave-taquilla";
    protected static final String DEVICE = "tq-01";
    protected static final String SIGN_KEY = "festival-2026-";
    protected static final BackendStub BACKEND;

    static {
        try {
            BACKEND = new BackendStub("stubs/backend/backend-data.json");
            System.setProperty("taquilla.backend", BACKEND.start(0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app writes and reads item texts under the Spanish language code. */
    @Before
    public void spanishDevice() {
        Locale.setDefault(new Locale("es", "ES"));
    }

    protected PreferencesModel prefs() {
        return new PreferencesModel(RuntimeEnvironment.getApplication());
    }

    /** Stores the credentials and loads configuration and products through the app's tasks. */
    protected void signIn() throws Exception {
        PreferencesModel prefs = prefs();
        prefs.setUser(USER);
        prefs.setPass(PASS);
        prefs.setUuid(DEVICE);
        new GetConfigurationTask().execute(RuntimeEnvironment.getApplication()).get();
        ProductData[] products = new GetProductDataTask().execute(RuntimeEnvironment.getApplication()).get();
        prefs.setProducts(products);
    }

    /** Posts a check-in of this member's item to the backend, as another cash desk would. */
    protected static void postCheckin(String iddsp, String datos) throws Exception {
        Util.getRequestData(AppVars.docheckinresturl, "iddispositivo=" + iddsp + "&uuid=" + DEVICE + "&time="
                + System.currentTimeMillis() + "&datos=" + URLEncoder.encode(datos, "UTF-8") + "&eid=77");
    }

    /** Runs the main looper until the condition holds, while the tasks' threads work. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("condition not met in time");
    }

    @SuppressWarnings("unchecked")
    protected static <T extends DialogFragment> T shown(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (T) fragment;
            }
        }
        return null;
    }

    /** An NFC intent for a tag with this id holding the fields encrypted as the app writes them. */
    protected static Intent nfcRead(byte[] id, String[] fields, boolean writable) {
        NdefMessage message = null;
        if (fields != null) {
            String tagid = Util.bytesToHex(id).toLowerCase();
            String encrypted = new AESHelper(SIGN_KEY + tagid).encrypt(new Gson().toJson(fields));
            message = new OblariaTagActions().createTextRecord(new String[]{encrypted});
        }
        Bundle ndef = new Bundle();
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 868);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        Tag tag = Tag.createMockTag(id, new int[]{6}, new Bundle[]{ndef}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, id);
        if (message != null) {
            intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{message});
        }
        return intent;
    }

    /** The app keeps its database helpers in static fields; each test gets new ones. */
    @After
    public void closeDatabases() throws Exception {
        MyApplication.terminate();
        Field instances = DBAccessModel.class.getDeclaredField("mInstance");
        instances.setAccessible(true);
        instances.set(null, new DBAccessModel[3]);
        Field created = DBAccessModel.class.getDeclaredField("created");
        created.setAccessible(true);
        created.set(null, new AtomicReferenceArray<Class>(3));
    }
}
