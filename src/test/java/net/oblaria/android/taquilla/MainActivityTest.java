/*
 * Drives MainActivity under Robolectric against the backend stub set up by BackendTest: sign-in
 * through the auth dialog or signIn(), member searches, NFC reads built by nfcRead, pushed
 * invalidations, the daily closure, screen rebuilds and logout. Each test acts through menus,
 * dialogs and intents. It then uses await to idle the main looper until the app's tasks have
 * answered, and checks preferences, the stub's recorded requests and check-ins, and the dialogs
 * found by shown. The stub keeps its data for every test in the class loader, so a test that
 * changes a member's state restores it in finally.
 */
package net.oblaria.android.taquilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;

import net.oblaria.android.taquilla.dto.SecurityConf;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;
import net.oblaria.android.taquilla.viewResources.ActiveUserItemsDialog;
import net.oblaria.android.taquilla.viewResources.ConfirmLogoutDialog;
import net.oblaria.android.taquilla.viewResources.DailyMoneyStatusDialog;
import net.oblaria.android.taquilla.viewResources.InvalidItemErrorDialog;
import net.oblaria.android.taquilla.viewResources.ItemInformationDialog;
import net.oblaria.android.taquilla.viewResources.RequestEmailDialog;
import net.oblaria.android.taquilla.viewResources.RequestUserAuthDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends BackendTest {

    /**
     * nfcRead encrypts ANA_ITEM onto a tag with this seven-byte id under SIGN_KEY plus the
     * lowercase hex id. Its name and "15" show up as "Ana Pérez 15 €" in the information dialog.
     */
    static final byte[] ANA_TAG = {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    static final String[] ANA_ITEM = {"socio-ana", "Ana Pérez", "ana@example.org", "15", "1", "0", "[\"0\",\"1\"]", "1"};

    private MainActivity startMain() {
        // setup() runs create, start and resume; idling the main looper then runs posted work, so
        // dialogs opened at startup are attached before shown() looks for them.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /**
     * The dialog is returned so that callers can check its field errors after the asynchronous
     * check answers.
     */
    private Dialog signInDialog(MainActivity main, String pass) {
        Dialog dialog = shown(main, RequestUserAuthDialog.class).getDialog();
        ((EditText) dialog.findViewById(R.id.auth_username)).setText(USER);
        ((EditText) dialog.findViewById(R.id.auth_pass)).setText(pass);
        ((EditText) dialog.findViewById(R.id.auth_uuid)).setText(DEVICE);
        // Clicking only starts the check; callers must await its result.
        dialog.findViewById(R.id.buttonCheckConfiguration).performClick();
        return dialog;
    }

    @Test
    public void signInStoresConfigurationAndProductsAndShowsTheEvent() {
        final MainActivity main = startMain();
        signInDialog(main, PASS);
        // The activity title changing to the event name is the signal that configuration and
        // products have arrived.
        await(() -> "Festival de prueba".contentEquals(main.getTitle()));

        assertNull(shown(main, RequestUserAuthDialog.class));
        SecurityConf conf = prefs().getAppConfiguration();
        // These counts and values match the stub's data file; "cierre-festival" is the event
        // property that the closure test later finds as a check-in uuid.
        assertEquals(SIGN_KEY, conf.signKey);
        assertEquals(6, conf.acffs.length);
        assertEquals(1, conf.tickets.length);
        assertEquals(3, prefs().getProducts().length);
        assertEquals(1200, (int) prefs().getProducts()[1].charge);
        assertEquals("cierre-festival", prefs().getEventoConf().getProperties()[0].getValor());
    }

    @Test
    public void wrongPasswordLeavesCredentialsBlankAndMarksTheFields() {
        MainActivity main = startMain();
        // A password with "&" and "+" checks encoding: unencoded, "&" would split the form and "+"
        // would arrive as a space. The check that follows requires the stub to receive it
        // unchanged.
        final Dialog dialog = signInDialog(main, "otra&clave+1");
        await(() -> ((EditText) dialog.findViewById(R.id.auth_pass)).getError() != null);
        assertTrue(BACKEND.requests().stream().anyMatch(r -> "otra&clave+1".equals(r.get("pass"))));

        assertNotNull(((EditText) dialog.findViewById(R.id.auth_username)).getError());
        // A failed sign-in must store neither credentials nor configuration, and the auth dialog
        // stays open.
        assertEquals("", prefs().getUser());
        assertEquals("", prefs().getPass());
        assertNull(prefs().getAppConfiguration());
        assertNotNull(shown(main, RequestUserAuthDialog.class));
    }

    /**
     * The menu click only posts the dialog, so the looper is idled before shown() can find it.
     */
    private void search(MainActivity main, String email) {
        shadowOf(main).clickMenuItem(R.id.menu_search);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = shown(main, RequestEmailDialog.class).getDialog();
        ((EditText) dialog.findViewById(R.id.email_socio)).setText(email);
        dialog.findViewById(R.id.buttonCreate).performClick();
    }

    @Test
    public void searchByEmailPrefixListsBothMembers() throws Exception {
        signIn();
        final MainActivity main = startMain();
        search(main, "an");
        await(() -> shown(main, ActiveUserItemsDialog.class) != null);

        ListView list = shown(main, ActiveUserItemsDialog.class).getDialog().findViewById(R.id.resultlist);
        // Two stub members match the prefix "an", one row each.
        assertEquals(2, list.getAdapter().getCount());
        // The typed prefix reaches the stub with a trailing "%".
        assertTrue(BACKEND.requests().stream().anyMatch(r -> "an%".equals(r.get("email"))));
    }

    @Test
    public void theNextPageOfASearchStartsAfterTheLastMemberAsSent() throws Exception {
        signIn();
        // The posted udata entry creates a member whose email holds a "+". The await passes only
        // once a request carries it as a quoted JSON string in "lasti", proving the plus survived
        // encoding.
        postCheckin("socio-mas", "[{\"tipo\":\"udata\",\"valor\":\"{\\\"uuid\\\":\\\"socio-mas\\\",\\\"nombre\\\":\\\"Mas Uno\\\","
                + "\\\"email\\\":\\\"mas+1@example.org\\\"}\"}]");
        MainActivity main = startMain();
        search(main, "mas");
        await(() -> BACKEND.requests().stream().anyMatch(r -> r.get("lasti") != null && r.get("lasti").contains("\"mas+1@example.org\"")));
    }

    @Test
    public void aSearchRowReusedForAnotherMemberShowsThatMember() throws Exception {
        signIn();
        // The stub keeps this state change for later tests, so finally posts state "1" back even
        // when an assertion fails.
        postCheckin("socio-andres", "[{\"tipo\":\"newstate\",\"valor\":\"0\"}]");
        try {
            final MainActivity main = startMain();
            search(main, "an");
            await(() -> shown(main, ActiveUserItemsDialog.class) != null);
            ListView list = shown(main, ActiveUserItemsDialog.class).getDialog().findViewById(R.id.resultlist);
            // Row 1 is built first and handed in as convertView for row 0. A recycled row must
            // show Ana's name and actions, whatever row 1 had set.
            View ana = list.getAdapter().getView(0, list.getAdapter().getView(1, null, list), list);
            assertEquals("Ana Pérez", ((TextView) ana.findViewById(R.id.name)).getText().toString());
            assertEquals(View.VISIBLE, ana.findViewById(R.id.botonActionsWrapper).getVisibility());

            // A fresh row 1 is used, so its click acts on that member alone.
            list.getAdapter().getView(1, null, list).findViewById(R.id.botonTarjetaDiaria).performClick();
            UserData card = (UserData) shadowOf(main).getNextStartedActivityForResult().intent.getSerializableExtra("user");
            // The activity started for the daily card gets a UserData whose second field is
            // ITEM_TARJETA.
            assertEquals(AppVars.ITEM_TARJETA, card.getUserDataFields()[1].valor);
        } finally {
            postCheckin("socio-andres", "[{\"tipo\":\"newstate\",\"valor\":\"1\"}]");
        }
    }

    @Test
    public void searchFindingNobodySaysSo() throws Exception {
        signIn();
        final MainActivity main = startMain();
        search(main, "nadie");
        // With no match only a toast appears, and no results dialog is shown.
        await(() -> "No se han encontrado socios".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shown(main, ActiveUserItemsDialog.class));

        shadowOf(main).clickMenuItem(R.id.menu_search);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog byName = shown(main, RequestEmailDialog.class).getDialog();
        ((EditText) byName.findViewById(R.id.nombre_socio)).setText("Nadie");
        byName.findViewById(R.id.buttonCreate).performClick();
        await(() -> BACKEND.requests().stream().anyMatch(r -> "Nadie%".equals(r.get("nombre"))));
        shadowOf(main).clickMenuItem(R.id.menu_search);
        shadowOf(Looper.getMainLooper()).idle();
        EditText again = shown(main, RequestEmailDialog.class).getDialog().findViewById(R.id.nombre_socio);
        assertEquals("Nadie", again.getText().toString());
    }

    @Test
    public void readingAWrittenItemShowsItsMemberAndHistory() throws Exception {
        signIn();
        // The check-in has three entries, a type, one product of charge 20.0 and an amount of
        // 2000. The history row is expected to read "Recarga: +20€".
        String datos = "[{\"idDispositivo\":\"socio-ana\",\"tipo\":\"type\",\"valor\":\"RECARGA SOCIO\"},"
                + "{\"tipo\":\"items\",\"valor\":\"[{\\\"name\\\":\\\"Recarga 20\\\",\\\"charge\\\":20.0,\\\"price\\\":20.0,\\\"amount\\\":1}]\"},"
                + "{\"tipo\":\"amount\",\"valor\":\"2000\"}]";
        postCheckin("socio-ana", datos);
        // The NFC read is then delivered as a new intent to the running activity, as the system
        // does for a tag discovered in the foreground.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();

        controller.newIntent(nfcRead(ANA_TAG, ANA_ITEM, true));
        // The history loads after the dialog opens, so the wait also requires the list's adapter.
        await(() -> shown(main, ItemInformationDialog.class) != null
                && ((ListView) shown(main, ItemInformationDialog.class).getDialog().findViewById(R.id.usercheckins)).getAdapter() != null);

        Dialog info = shown(main, ItemInformationDialog.class).getDialog();
        assertEquals("Ana Pérez 15 €", ((TextView) info.findViewById(R.id.name)).getText().toString());
        ListView history = info.findViewById(R.id.usercheckins);
        TextView line = history.getAdapter().getView(0, null, history).findViewById(R.id.placeinfo);
        assertEquals("Recarga: +20€", line.getText().toString());
    }

    @Test
    public void anItemWrittenOnAnEnglishDeviceIsRead() throws Exception {
        // The default locale is English here, overriding the Spanish one from @Before for this
        // test only; the read must still show the member's name.
        java.util.Locale.setDefault(java.util.Locale.ENGLISH);
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        controller.newIntent(nfcRead(ANA_TAG, ANA_ITEM, true));
        await(() -> shown(main, ItemInformationDialog.class) != null && ((TextView) shown(main, ItemInformationDialog.class)
                .getDialog().findViewById(R.id.name)).getText().toString().startsWith("Ana Pérez"));
    }

    @Test
    public void aDayArrowTappedWhileTheNextItemsHistoryLoadsWaitsForIt() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        controller.newIntent(nfcRead(ANA_TAG, ANA_ITEM, true));
        // A GONE progress bar means the first history load has finished; its day label is kept for
        // the final comparison.
        await(() -> shown(main, ItemInformationDialog.class) != null
                && shown(main, ItemInformationDialog.class).getDialog().findViewById(R.id.pbar).getVisibility() == View.GONE);
        Dialog info = shown(main, ItemInformationDialog.class).getDialog();
        CharSequence day = ((TextView) info.findViewById(R.id.dateselect)).getText();

        // The app's tasks run one by one, until the second read waits for its history.
        Field date = ItemInformationDialog.class.getDeclaredField("currentSelectedDate");
        date.setAccessible(true);
        // Replacing the AsyncTask executor means tasks run only when runNext or runAll is called.
        PausedExecutorService tasks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        try {
            controller.newIntent(nfcRead(ANA_TAG, ANA_ITEM, true));
            // Tasks are stepped until the second read clears currentSelectedDate, capped at 50
            // steps so a stuck read cannot loop forever.
            for (int i = 0; i < 50 && date.get(shown(main, ItemInformationDialog.class)) != null; i++) {
                tasks.runNext();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // The day arrow is tapped in that window, then every remaining task runs, and the
            // shown day must equal the one before.
            info.findViewById(R.id.goback_one_day).performClick();
            while (tasks.runAll() > 0) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Resetting in finally stops the paused executor from leaking into later tests.
            ShadowPausedAsyncTask.reset();
        }
        assertEquals(day, ((TextView) info.findViewById(R.id.dateselect)).getText());
    }

    @Test
    public void aBlankItemReadAfterAMemberSellsANewItem() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        controller.newIntent(nfcRead(ANA_TAG, ANA_ITEM, true));
        await(() -> shown(main, ItemInformationDialog.class) != null && shown(main, ItemInformationDialog.class).getDialog()
                .findViewById(R.id.botonCerrar).getVisibility() == View.VISIBLE);
        // The first dialog is closed before the blank tag is read.
        shown(main, ItemInformationDialog.class).getDialog().findViewById(R.id.botonCerrar).performClick();

        // Null fields build a tag with no NDEF message, so the app reports an item without data.
        controller.newIntent(nfcRead(new byte[]{0x04, 0x7A, 0x7B, 0x7C, 0x7D, 0x7E, 0x7F}, null, true));
        await(() -> "Ítem sin datos".equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.botonVender).performClick();
        UserData buyer = (UserData) shadowOf(main).getNextStartedActivityForResult().intent.getSerializableExtra("user");
        // The sale after the blank read must be for an anonymous buyer with a new uuid, not for
        // the member read before.
        assertEquals(AppVars.ANONYMOUS_NAME, buyer.getNombre());
        assertNotEquals("socio-ana", buyer.getUuid());
    }

    @Test
    public void aPushedInvalidationBlocksTheItemUntilItIsEnabledAgain() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity main = controller.get();
        FirebaseMessagingServiceImpl push = Robolectric.setupService(FirebaseMessagingServiceImpl.class);
        // Pushed messages name the tag by its lowercase hex id, the same form nfcRead uses as part
        // of its key.
        String tagid = Util.bytesToHex(ANA_TAG).toLowerCase();

        // Action "0" marks the tag invalid, so the next read shows InvalidItemErrorDialog; action
        // "1" below enables it again.
        push.onMessageReceived(new RemoteMessage.Builder("taquilla").addData("idDispositivo", tagid).addData("action", "0").build());
        controller.newIntent(nfcRead(ANA_TAG, ANA_ITEM, true));
        await(() -> shown(main, InvalidItemErrorDialog.class) != null);
        shown(main, InvalidItemErrorDialog.class).getDialog().findViewById(R.id.botonCerrar).performClick();

        push.onMessageReceived(new RemoteMessage.Builder("taquilla").addData("idDispositivo", tagid).addData("action", "1").build());
        controller.newIntent(nfcRead(ANA_TAG, ANA_ITEM, true));
        await(() -> shown(main, ItemInformationDialog.class) != null);
        assertNull(shown(main, InvalidItemErrorDialog.class));
    }

    @Test
    public void dailyClosureIsStoredUploadedAndStartsNewTotals() throws Exception {
        signIn();
        // Totals are stored in cents: 1050 + 2000 = 3050, shown as 30.5 €. The comma replace makes
        // the check work under either decimal separator.
        prefs().setCashTotal(1050);
        prefs().setCCardTotal(2000);
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.menu_closure);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = shown(main, DailyMoneyStatusDialog.class).getDialog();
        assertEquals("30,5 €", ((TextView) dialog.findViewById(R.id.total_amount)).getText().toString().replace('.', ','));
        ((EditText) dialog.findViewById(R.id.incidence)).setText("Sin cambio");
        dialog.findViewById(R.id.buttonCloseOps).performClick();

        // The closure is uploaded as a check-in under the event's "cierre-festival" uuid, carrying
        // the incidence text, the cashier as idDispositivo and a total of "30.5".
        await(() -> BACKEND.checkins().stream().anyMatch(c -> c.get("uuid").getAsString().equals("cierre-festival")
                && c.get("cdata").toString().contains("Sin cambio")));
        JsonObject closure = BACKEND.checkins().stream().filter(c -> c.get("cdata").toString().contains("Sin cambio")).findFirst().get();
        assertEquals(USER, closure.get("idDispositivo").getAsString());
        assertTrue(closure.get("cdata").toString().contains("\"type\":\"total\",\"value\":\"30.5\""));
        // After the closure the cash total starts again at 0, and the locally stored check-ins are
        // removed once uploaded.
        assertEquals(0, prefs().getCashTotal());
        await(() -> DBAccessModel.getInstance(Checkin.class).findAll().isEmpty());
    }

    @Test
    public void theSearchAndLogoutDialogsKeepWorkingWhenTheScreenIsRebuilt() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        search(controller.get(), "an");
        await(() -> shown(controller.get(), ActiveUserItemsDialog.class) != null);
        // recreate() destroys and rebuilds the activity; the results dialog must come back with
        // its message and both rows.
        MainActivity main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog results = shown(main, ActiveUserItemsDialog.class).getDialog();
        assertTrue(((TextView) results.findViewById(R.id.mensaje)).getText().toString().endsWith("'an%'"));
        assertEquals(2, ((ListView) results.findViewById(R.id.resultlist)).getAdapter().getCount());
        results.findViewById(R.id.botonCerrar).performClick();

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        shadowOf(Looper.getMainLooper()).idle();
        // The logout confirmation is rebuilt too, and accepting the restored dialog must still
        // clear the user.
        main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        shown(main, ConfirmLogoutDialog.class).getDialog().findViewById(R.id.botonAceptar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", prefs().getUser());
    }

    @Test
    public void logoutClearsTheCredentialsAndAsksForThemAgain() throws Exception {
        signIn();
        MainActivity main = startMain();
        // Credentials stored before start mean no auth dialog is shown.
        assertNull(shown(main, RequestUserAuthDialog.class));
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        shadowOf(Looper.getMainLooper()).idle();
        shown(main, ConfirmLogoutDialog.class).getDialog().findViewById(R.id.botonAceptar).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After logout the user is blank and the auth dialog asks for credentials again.
        assertEquals("", prefs().getUser());
        assertNotNull(shown(main, RequestUserAuthDialog.class));
    }
}
