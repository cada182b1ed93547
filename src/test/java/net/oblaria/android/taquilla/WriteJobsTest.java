/*
 * Runs the item-writing flows of MainActivity end to end against the test backend. The flows are
 * sale, recharge, refund, recovery, QR validation, activation, duplicate and temporary-card jobs,
 * plus the new-member form and balance synchronisation. Each test signs in and builds the activity
 * with startMain and answers ProductSelectionActivity through chooseProducts. It taps dialogs with
 * click once await sees them, and presents the item with presentCard or keyboardRead. Outcomes are
 * checked in three places: the item decrypted by readCard, the last check-in on the backend found
 * by lastCheckin, and member wallets and cash totals.
 */
package net.oblaria.android.taquilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.acs.smartcard.Reader;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.List;

import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AESHelper;
import net.oblaria.android.taquilla.util.ControlLectorExterno;
import net.oblaria.android.taquilla.viewResources.ActiveUserItemsDialog;
import net.oblaria.android.taquilla.viewResources.ConfirmFamilyTypeDocumentationDialog;
import net.oblaria.android.taquilla.viewResources.ConfirmItemPriceAmountDialog;
import net.oblaria.android.taquilla.viewResources.ConfirmRefundAmountDialog;
import net.oblaria.android.taquilla.viewResources.ItemDuplicateTypeDialog;
import net.oblaria.android.taquilla.viewResources.ItemInformationDialog;
import net.oblaria.android.taquilla.viewResources.RequestEmailDialog;
import net.oblaria.android.taquilla.viewResources.RequestNewUserDataDialog;
import net.oblaria.android.taquilla.viewResources.RequestTagDialog;
import net.oblaria.android.taquilla.viewResources.WriteItemDialog;
import net.oblaria.android.taquilla.viewResources.WriteItemFinishedDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The jobs that write items, started from the main screen; items are written on the USB reader's
 * stand-in card and read back from it.
 */
public class WriteJobsTest extends BackendTest {

    /**
     * A single product line with charge 2000 and amount 1; the sales below expect it to put 2000
     * in the wallet, shown on the item as "20".
     */
    static final String RECARGA_20 = "[{\"name\":\"Recarga 20\",\"price\":2000,\"charge\":2000,\"order\":2,\"amount\":1}]";

    /**
     * Both are set by startMain; main is reassigned after controller.recreate() so the helpers
     * keep using the live activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void startMain() throws Exception {
        signIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ControlLectorExterno card() throws Exception {
        // The activity keeps its reader in a private field, read by reflection so the test works
        // on the same reader the activity uses.
        Field field = MainActivity.class.getDeclaredField("reader");
        field.setAccessible(true);
        // Each call wraps the reader in a new ControlLectorExterno; nothing is kept between calls.
        return new ControlLectorExterno(RuntimeEnvironment.getApplication(), (Reader) field.get(main));
    }

    /** The item lying on the USB reader, as the reader reports it when it is attached. */
    private void presentCard() {
        // Delivers the USB attach intent through onNewIntent of the running activity, which starts
        // the pending read or write in these tests.
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** Waits for the item information dialog to offer its refund button under this label. */
    private void awaitInfoButton(String label) {
        // Besides waiting for the dialog, matches the label of botonDevolver, which the tests see
        // as "Recuperar" or "Devolver" depending on the item.
        await(() -> shown(main, ItemInformationDialog.class) != null && label.equals(((TextView) shown(main, ItemInformationDialog.class)
                .getDialog().findViewById(R.id.botonDevolver)).getText().toString()));
    }

    private void putOnCard(String[] fields) throws Exception {
        ControlLectorExterno card = card();
        // The array is turned into JSON and encrypted with a key made of SIGN_KEY followed by the
        // card's uuid. It is then written as the tag's only record. In these tests index 0 is the
        // member id, 1 the name, 2 the email and 3 the balance in whole units.
        card.writeTag(new String[]{new AESHelper(SIGN_KEY + card.getUuid()).encrypt(new Gson().toJson(fields))});
    }

    private String[] readCard() throws Exception {
        ControlLectorExterno card = card();
        // Decrypting with the same SIGN_KEY plus uuid key gives back the field array; a balance of
        // 950 cents reads as "9.5".
        return new Gson().fromJson(new AESHelper(SIGN_KEY + card.getUuid()).decrypt(card.readTag()), String[].class);
    }

    private void click(Class<? extends androidx.fragment.app.DialogFragment> dialog, int button) {
        // Waits until the dialog exists and the button is visible before clicking; the idle
        // afterwards runs the work the click posts.
        await(() -> shown(main, dialog) != null && shown(main, dialog).getDialog().findViewById(button).getVisibility() == View.VISIBLE);
        shown(main, dialog).getDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** ProductSelectionActivity, started by the main screen, returns these products. */
    private void chooseProducts(String products, int payment) {
        // Takes the start request the main screen made, which must be for
        // ProductSelectionActivity.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ProductSelectionActivity.class.getName(), started.getComponent().getClassName());
        // Payment 0 goes to the cash total and 1 to the card total with paymentMethod CCARD;
        // continuePurchase is false so the flow moves on to the write.
        Intent result = new Intent().putExtra("result", products).putExtra("cashPayment", payment).putExtra("continuePurchase", false);
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog writeFinished() {
        await(() -> shown(main, WriteItemFinishedDialog.class) != null);
        return shown(main, WriteItemFinishedDialog.class).getDialog();
    }

    /** The last check-in on the server, once the app has uploaded what the write stored. */
    private static JsonObject lastCheckin() {
        // An empty local store means the upload has run, so the backend's list ends with the
        // check-in of this write; an empty list would make get(-1) throw.
        await(() -> DBAccessModel.getInstance(Checkin.class).findAll().isEmpty());
        List<JsonObject> uploaded = BACKEND.checkins();
        return uploaded.get(uploaded.size() - 1);
    }

    private static String entry(JsonObject checkin, String tipo) {
        for (JsonElement dato : checkin.getAsJsonArray("cdata")) {
            // Returns the value of the first cdata entry whose type matches, or null when none
            // does.
            if (tipo.equals(dato.getAsJsonObject().get("type").getAsString())) {
                return dato.getAsJsonObject().get("value").getAsString();
            }
        }
        return null;
    }

    private static int wallet(String member) {
        // Only the first counter is read; the tests treat it as the wallet in cents.
        return BACKEND.member(member).getAsJsonArray("userCounters").get(0).getAsJsonObject().get("valor").getAsInt();
    }

    /** Gives the member this balance, in cents, on the server. */
    private static void setWallet(String member, int cents) throws Exception {
        // Posts the difference as a monedero_101 check-in; for example, from 300 to a target of
        // 1500 it posts 1200. It relies on the backend adding the value to the counter.
        postCheckin(member, "[{\"tipo\":\"monedero_101\",\"valor\":\"" + (cents - wallet(member)) + "\"}]");
    }

    /** A tag id typed on the keyboard reader. */
    private void keyboardRead(String tagid) {
        prefs().keyboardReader(true);
        main.findViewById(R.id.botonLeer).performClick();
        // The tag id is typed into the dialog's input followed by a newline; the tests then expect
        // the information dialog for that tag.
        await(() -> shown(main, RequestTagDialog.class) != null);
        ((EditText) shown(main, RequestTagDialog.class).getDialog().findViewById(R.id.keyboardEmulationInputDialog)).setText(tagid + "\n");
    }

    @Test
    public void aSaleChargesTheItemPriceAndWritesANewItem() throws Exception {
        startMain();
        main.findViewById(R.id.botonVender).performClick();
        chooseProducts(RECARGA_20, 0);
        // The price confirmation is passed before the write dialog appears and waits for the item.
        click(ConfirmItemPriceAmountDialog.class, R.id.buttonConfirm);
        assertNotNull(shown(main, WriteItemDialog.class));
        presentCard();

        TextView message = writeFinished().findViewById(R.id.mensaje);
        assertEquals("Ítem grabado correctamente", message.getText().toString());
        String[] item = readCard();
        // An item sold without member data is named "anonymous" and holds the 2000 recharge as
        // "20".
        assertEquals("anonymous", item[1]);
        assertEquals("20", item[3]);
        JsonObject sale = lastCheckin();
        assertEquals(item[0], sale.get("idDispositivo").getAsString());
        assertEquals("NUEVA VENTA", entry(sale, "type"));
        // The sale amount is 2200, the 2000 put in the wallet plus 200 for the new item. The cash
        // total takes the same 2200 and the sales count becomes 1.
        assertEquals("2200", entry(sale, "amount"));
        assertEquals("2000", entry(sale, "monedero_101"));
        // codigoExternoNuevo ties the check-in to the uuid of the item just written.
        assertEquals(card().getUuid(), entry(sale, "codigoExternoNuevo"));
        assertEquals(2000, wallet(item[0]));
        assertEquals(2200, prefs().getCashTotal());
        assertEquals(1, prefs().getVentasTotal());
    }

    @Test
    public void aSaleForAReadLargeFamilyItemAsksForTheDocumentsAndRecharges() throws Exception {
        startMain();
        // Writes a member item with balance 5 and reads it; the information dialog is closed so
        // the sale starts from the main screen.
        putOnCard(new String[]{"socio-andres", "Andrés Gil", "andres@example.org", "5", "0", "1", "[\"0\"]", "0"});
        presentCard();
        click(ItemInformationDialog.class, R.id.botonCerrar);
        main.findViewById(R.id.botonVender).performClick();
        chooseProducts(RECARGA_20, 1);
        // For this item a documentation confirmation is shown where a new sale shows the price
        // confirmation.
        click(ConfirmFamilyTypeDocumentationDialog.class, R.id.buttonConfirm);
        presentCard();
        writeFinished();

        String[] item = readCard();
        assertEquals("socio-andres", item[0]);
        // 5 on the item plus the 20 recharge gives 25; the card total takes only the 2000
        // recharge.
        assertEquals("25", item[3]);
        JsonObject recharge = lastCheckin();
        assertEquals("RECARGA NO SOCIO", entry(recharge, "type"));
        assertEquals("CCARD", entry(recharge, "paymentMethod"));
        assertEquals(2000, prefs().getCCardTotal());
    }

    @Test
    public void aRefundGivesTheBalanceBackAndEmptiesTheItem() throws Exception {
        startMain();
        // The server wallet is set to 1500 to match the 15 written on the item.
        setWallet("socio-ana", 1500);
        putOnCard(new String[]{"socio-ana", "Ana Pérez", "ana@example.org", "15", "1", "0", "[\"0\",\"1\"]", "1"});
        presentCard();
        await(() -> shown(main, ItemInformationDialog.class) != null
                && shown(main, ItemInformationDialog.class).getDialog().findViewById(R.id.botonDevolver).getVisibility() == View.VISIBLE);
        click(ItemInformationDialog.class, R.id.botonDevolver);
        click(ConfirmRefundAmountDialog.class, R.id.buttonRefund);
        presentCard();
        writeFinished();

        assertNull(shown(main, ItemInformationDialog.class));
        assertEquals("0", readCard()[3]);
        JsonObject refund = lastCheckin();
        assertEquals("DEVOLUCION", entry(refund, "type"));
        // Refunding 1500 is recorded as -1500 and subtracted from the cash total; the item is
        // written back with balance 0 and the information dialog closes.
        assertEquals("-1500", entry(refund, "refundcharge"));
        assertEquals(-1500, prefs().getCashTotal());
    }

    @Test
    public void aRefundWithATypingSlipStaysOpenToBeCorrected() throws Exception {
        startMain();
        putOnCard(new String[]{"socio-ana", "Ana Pérez", "ana@example.org", "15", "1", "0", "[\"0\",\"1\"]", "1"});
        presentCard();
        click(ItemInformationDialog.class, R.id.botonDevolver);
        Dialog refund = shown(main, ConfirmRefundAmountDialog.class).getDialog();
        ((EditText) refund.findViewById(R.id.refund_amount)).setText("15x");
        refund.findViewById(R.id.buttonRefund).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(refund.isShowing());
        assertNotNull(((EditText) refund.findViewById(R.id.refund_amount)).getError());
    }

    @Test
    public void theSaleDialogsAreShownAgainWhenTheScreenIsRebuilt() throws Exception {
        startMain();
        // With filluserdataform on, selling starts with the new-member form.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("filluserdataform", true).commit();
        main.findViewById(R.id.botonVender).performClick();
        await(() -> shown(main, RequestNewUserDataDialog.class) != null);
        // recreate() returns the rebuilt activity; main is replaced so shown() searches the new
        // one.
        main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(main, RequestNewUserDataDialog.class));
        shown(main, RequestNewUserDataDialog.class).getDialog().findViewById(R.id.botonCerrar).performClick();

        // With the form off, the sale goes straight to product choice and price confirmation; the
        // write dialog must also come back after a rebuild.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("filluserdataform", false).commit();
        main.findViewById(R.id.botonVender).performClick();
        chooseProducts(RECARGA_20, 0);
        click(ConfirmItemPriceAmountDialog.class, R.id.buttonConfirm);
        await(() -> shown(main, WriteItemDialog.class) != null);
        main = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shown(main, WriteItemDialog.class));
    }

    @Test
    public void aScannedQrIsListedAndValidated() throws Exception {
        startMain();
        // 950 cents on the server shows as "9,5" in the QR list.
        setWallet("socio-berta", 950);
        keyboardRead("04C1B2C3D4E5F8");
        click(ItemInformationDialog.class, R.id.botonCerrar);

        ListView fields = main.findViewById(R.id.qrinfo);
        // The list holds 7 rows; row 0 is the name and row 2 the balance with a comma decimal.
        assertEquals(7, fields.getAdapter().getCount());
        TextView name = fields.getAdapter().getView(0, null, fields).findViewById(R.id.placeinfo);
        assertEquals("Berta Ruiz", name.getText().toString());
        TextView balance = fields.getAdapter().getView(2, null, fields).findViewById(R.id.placeinfo);
        assertEquals("9,5", balance.getText().toString());
        main.findViewById(R.id.botonValidarQR).performClick();
        // Validation is confirmed in the write dialog; no card is presented.
        click(WriteItemDialog.class, R.id.botonconfirmar);
        writeFinished();

        JsonObject validation = lastCheckin();
        assertEquals("REDENCION DE QR", entry(validation, "type"));
        // The redemption check-in carries newstate "2", a QR uuid and the tag id typed above.
        assertEquals("2", entry(validation, "newstate"));
        assertNotNull(entry(validation, "qruuid"));
        assertEquals("04C1B2C3D4E5F8", entry(validation, "uuid"));
    }

    private View searchResult(String email) {
        // Search opens from the options menu; the typed email is sent with buttonCreate.
        shadowOf(main).clickMenuItem(R.id.menu_search);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog search = shown(main, RequestEmailDialog.class).getDialog();
        ((EditText) search.findViewById(R.id.email_socio)).setText(email);
        search.findViewById(R.id.buttonCreate).performClick();
        await(() -> shown(main, ActiveUserItemsDialog.class) != null);
        ListView list = shown(main, ActiveUserItemsDialog.class).getDialog().findViewById(R.id.resultlist);
        // Returns the first result row as built by the adapter with no convertView; the tests
        // click the buttons on this row directly.
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void aMemberItemIsInvalidatedAndRevalidated() throws Exception {
        startMain();
        final Button state = searchResult("ana@example.org").findViewById(R.id.botonDesactivar);
        state.performClick();
        // The label turns to "Revalidar" after invalidation and back to "Desactivar" after
        // revalidation.
        await(() -> "Revalidar".contentEquals(state.getText()));
        // An empty local store shows the invalidation was uploaded before the server field is read
        // as "2".
        await(() -> DBAccessModel.getInstance(Checkin.class).findAll().isEmpty());
        assertEquals("2", BACKEND.member("socio-ana").getAsJsonArray("userDataFields").get(0).getAsJsonObject().get("valor").getAsString());

        state.performClick();
        await(() -> "Desactivar".contentEquals(state.getText()));
        await(() -> "1".equals(BACKEND.member("socio-ana").getAsJsonArray("userDataFields").get(0).getAsJsonObject().get("valor").getAsString()));
    }

    @Test
    public void aRequestedItemIsActivatedAndADuplicateWritten() throws Exception {
        startMain();
        setWallet("socio-dario", 700);
        View dario = searchResult("dario@example.net");
        // The activation button's wrapper is visible for this member's result row.
        assertEquals(View.VISIBLE, dario.findViewById(R.id.botonActivarWrapper).getVisibility());
        dario.findViewById(R.id.botonActivar).performClick();
        await(() -> shown(main, WriteItemDialog.class) != null);
        presentCard();
        writeFinished().findViewById(R.id.botonCerrar).performClick();
        // lastCheckin waits again on each call; both calls give the activation check-in, whose
        // newuuid is the card just written.
        assertEquals("ACTIVACION", entry(lastCheckin(), "type"));
        assertEquals(card().getUuid(), entry(lastCheckin(), "newuuid"));

        dario.findViewById(R.id.botonDuplicar).performClick();
        click(ItemDuplicateTypeDialog.class, R.id.boton_pulsera);
        presentCard();
        // The duplicate is awaited by type because the activation check-in is also on the server.
        await(() -> "DUPLICADO".equals(entry(lastCheckin(), "type")));
        String[] item = readCard();
        assertEquals("socio-dario", item[0]);
        // The 700 set in the server wallet reads back as "7".
        assertEquals("7", item[3]);
    }

    @Test
    public void aTemporaryCardForAMemberIsSoldAndRegistered() throws Exception {
        startMain();
        searchResult("berta@example.net").findViewById(R.id.botonTarjetaDiaria).performClick();
        chooseProducts(RECARGA_20, 2);
        // The price dialog is left with botonCerrar rather than buttonConfirm, and the write still
        // goes ahead.
        click(ConfirmItemPriceAmountDialog.class, R.id.botonCerrar);
        presentCard();
        writeFinished();

        String[] item = readCard();
        assertEquals("Berta Ruiz", item[1]);
        assertEquals("20", item[3]);
        JsonObject card = lastCheckin();
        assertEquals("NUEVA TARJETA TEMPORAL SOCIO", entry(card, "type"));
        // The check-in marks socio as "1", and the wallet under the written member id holds the
        // 2000.
        assertEquals("1", entry(card, "socio"));
        assertEquals(2000, wallet(item[0]));
    }

    @Test
    public void aNewMemberGivesTheirDataBeforeTheSale() throws Exception {
        startMain();
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("filluserdataform", true).commit();
        main.findViewById(R.id.botonVender).performClick();
        await(() -> shown(main, RequestNewUserDataDialog.class) != null);
        Dialog form = shown(main, RequestNewUserDataDialog.class).getDialog();
        ((EditText) form.findViewById(R.id.nombre_socio)).setText("Carla Nueva");
        ((EditText) form.findViewById(R.id.email_socio)).setText("carla@example.org");
        // buttonCreate sends the typed name and email and moves on to product selection.
        form.findViewById(R.id.buttonCreate).performClick();
        chooseProducts(RECARGA_20, 0);
        click(ConfirmItemPriceAmountDialog.class, R.id.buttonConfirm);
        presentCard();
        writeFinished();

        String[] item = readCard();
        assertEquals("Carla Nueva", item[1]);
        assertEquals("NUEVA TARJETA TEMPORAL NO SOCIO", entry(lastCheckin(), "type"));
        // The backend stores the typed email under the member id written on the item.
        assertEquals("carla@example.org", BACKEND.member(item[0]).get("email").getAsString());
    }

    @Test
    public void theNewMemberFormKeepsEachRowToItsFieldAndReopensAPicker() throws Exception {
        startMain();
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("filluserdataform", true).commit();
        main.findViewById(R.id.botonVender).performClick();
        await(() -> shown(main, RequestNewUserDataDialog.class) != null);
        ListView fields = shown(main, RequestNewUserDataDialog.class).getDialog().findViewById(R.id.fieldslist);
        // Row 0's view is passed as convertView for row 1; the reused view must show row 1's hint,
        // not row 0's.
        View reused = fields.getAdapter().getView(1, fields.getAdapter().getView(0, null, fields), fields);
        assertEquals("Tipo de ítem", ((TextView) reused.findViewById(R.id.textfield)).getHint().toString());

        View itemType = fields.getChildAt(1);
        // Focusing the attached item-type row opens a picker; after entry 1 is chosen, a click on
        // the row must open a new picker that is showing.
        itemType.requestFocus();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(picker).clickOnItem(1);
        itemType.performClick();
        assertNotSame(picker, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aReadItemWithAnotherBalanceThanTheServerIsSynchronised() throws Exception {
        startMain();
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("syncamount", true).commit();
        final int server = wallet("socio-berta");
        // The item balance is written as onItem / 100.0, so with 1000 on the server the item holds
        // "15.0"; the read must raise the server wallet by the 500 difference.
        int onItem = server + 500;
        putOnCard(new String[]{"socio-berta", "Berta Ruiz", "berta@example.net", String.valueOf(onItem / 100.0), "1", "0", "[\"1\"]", "1"});
        presentCard();
        await(() -> wallet("socio-berta") == server + 500);
    }

    @Test
    public void aSynchronisationWithoutFormFieldsIsStoredToBeSentLater() throws Exception {
        startMain();
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("syncamount", true).commit();
        net.oblaria.android.taquilla.dto.SecurityConf conf = prefs().getAppConfiguration();
        // With acffs replaced by an empty array, reading an item 5 above the server balance must
        // leave a check-in in the local store.
        conf.acffs = new net.oblaria.android.taquilla.dto.CustomFormField[0];
        prefs().setAppConfiguration(conf);
        putOnCard(new String[]{"socio-berta", "Berta Ruiz", "berta@example.net", String.valueOf(wallet("socio-berta") / 100.0 + 5), "1", "0", "[\"1\"]", "1"});
        presentCard();
        await(() -> !DBAccessModel.getInstance(Checkin.class).findAll().isEmpty());
    }

    @Test
    public void anOnlineKeyboardSaleAddsToTheServerWalletWithoutWriting() throws Exception {
        startMain();
        final int before = wallet("socio-andres");
        keyboardRead("04B1B2C3D4E5F7");
        click(ItemInformationDialog.class, R.id.botonCerrar);
        main.findViewById(R.id.botonVender).performClick();
        chooseProducts(RECARGA_20, 0);
        click(ConfirmFamilyTypeDocumentationDialog.class, R.id.buttonConfirm);
        // No card is presented; the write dialog is confirmed directly, the 2000 reaches the
        // server wallet, and nothing stays in the local store.
        click(WriteItemDialog.class, R.id.botonconfirmar);
        writeFinished();

        assertEquals(before + 2000, wallet("socio-andres"));
        assertTrue(DBAccessModel.getInstance(Checkin.class).findAll().isEmpty());
        // The cash total counts only the 2000, with no item price, and the sales count becomes 1.
        assertEquals(2000, prefs().getCashTotal());
        assertEquals(1, prefs().getVentasTotal());
    }

    @Test
    public void anOnlineKeyboardRefundPostsTheBalanceBack() throws Exception {
        startMain();
        setWallet("socio-ana", 950);
        keyboardRead("04A1B2C3D4E5F6");
        click(ItemInformationDialog.class, R.id.botonDevolver);
        click(ConfirmRefundAmountDialog.class, R.id.buttonRefund);
        click(WriteItemDialog.class, R.id.botonconfirmar);

        assertEquals("Ítem grabado correctamente", ((TextView) writeFinished().findViewById(R.id.mensaje)).getText().toString());
        // The 950 set on the server is refunded as -950, leaving the wallet at 0 and the cash
        // total at -950.
        assertEquals("-950", entry(lastCheckin(), "refundcharge"));
        assertEquals(0, wallet("socio-ana"));
        assertEquals(-950, prefs().getCashTotal());
    }

    @Test
    public void aBlankItemKnownToTheServerIsRecoveredWithoutMovingMoney() throws Exception {
        startMain();
        setWallet("socio-dario", 950);
        // A codigoExternoNuevo check-in ties the card's uuid to the member on the server before
        // the card is read.
        postCheckin("socio-dario", "[{\"tipo\":\"codigoExternoNuevo\",\"valor\":\"" + card().getUuid() + "\"}]");
        presentCard();
        awaitInfoButton("Recuperar");
        TextView name = shown(main, ItemInformationDialog.class).getDialog().findViewById(R.id.name);
        // The name line must show the member's name followed by the balance "9,5 €".
        await(() -> "Darío Sanz 9,5 €".equals(name.getText().toString()));
        // The recovery writes the member id and balance "9.5" back to the item. Its check-in type
        // is DEVOLUCION, yet the wallet stays 950 and the cash total 0.
        click(ItemInformationDialog.class, R.id.botonDevolver);
        presentCard();
        writeFinished();

        String[] item = readCard();
        assertEquals("socio-dario", item[0]);
        assertEquals("9.5", item[3]);
        assertEquals("DEVOLUCION", entry(lastCheckin(), "type"));
        assertEquals(950, wallet("socio-dario"));
        assertEquals(0, prefs().getCashTotal());
    }

    @Test
    public void anEmptyItemWithOneByteBeforeTheTerminatorIsRecovered() throws Exception {
        startMain();
        postCheckin("socio-dario", "[{\"tipo\":\"codigoExternoNuevo\",\"valor\":\"" + card().getUuid() + "\"}]");
        Field field = MainActivity.class.getDeclaredField("reader");
        field.setAccessible(true);
        // Sends a 21-byte buffer through the activity's own reader, seven leading bytes set and
        // the rest zero; the read that follows must still offer recovery.
        byte[] emptyTlv = new byte[21];
        System.arraycopy(new byte[]{(byte) 0xFF, (byte) 0xD6, 0x00, 0x04, 0x10, 0x00, (byte) 0xFE}, 0, emptyTlv, 0, 7);
        ((Reader) field.get(main)).transmit(0, emptyTlv, emptyTlv.length, new byte[2], 2);
        presentCard();
        awaitInfoButton("Recuperar");
    }

    @Test
    public void aReadAfterAnUnusedRecoveryOffersTheRefund() throws Exception {
        startMain();
        postCheckin("socio-dario", "[{\"tipo\":\"codigoExternoNuevo\",\"valor\":\"" + card().getUuid() + "\"}]");
        presentCard();
        awaitInfoButton("Recuperar");
        // After a recovery was offered and not used, member data is written and the card read
        // again; the button must then read "Devolver".
        putOnCard(new String[]{"socio-ana", "Ana Pérez", "ana@example.org", "15", "1", "0", "[\"0\",\"1\"]", "1"});
        presentCard();
        awaitInfoButton("Devolver");
    }

    @Test
    public void aWriteOnAReadOnlyTagEndsInTheErrorMessage() throws Exception {
        startMain();
        main.findViewById(R.id.botonVender).performClick();
        chooseProducts(RECARGA_20, 0);
        click(ConfirmItemPriceAmountDialog.class, R.id.buttonConfirm);
        // The write is answered by an NFC intent built by nfcRead from a seven-byte id, null and
        // false, and the test expects the write to fail.
        controller.newIntent(nfcRead(new byte[]{0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06}, null, false));

        TextView message = writeFinished().findViewById(R.id.mensaje);
        assertEquals("No se ha podido grabar el ítem", message.getText().toString());
        // A failed write stores no check-in, leaves the cash total at 0 and shows the error icon
        // beside the failure message.
        assertTrue(DBAccessModel.getInstance(Checkin.class).findAll().isEmpty());
        assertEquals(0, prefs().getCashTotal());
        assertEquals(View.VISIBLE, shown(main, WriteItemFinishedDialog.class).getDialog().findViewById(R.id.icon_record_error).getVisibility());
    }
}
