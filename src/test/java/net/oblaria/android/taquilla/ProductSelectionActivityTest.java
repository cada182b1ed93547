/*
 * Drives ProductSelectionActivity under Robolectric with products and a configuration stored in
 * the preferences first. Each test taps product cards or numpad keys, pays in cash through the
 * payment dialog, and reads back the result intent. Some tests instead rebind a card's view holder
 * directly. start stores the data and builds the activity; acceptInCash finishes the purchase; the
 * tests then decode the "result" extra, a JSON array of ProductData.
 */
package net.oblaria.android.taquilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;


import com.google.gson.Gson;

import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.dto.SecurityConf;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.viewResources.ProductDataAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ProductSelectionActivityTest extends BackendTest {

    /**
     * Uses a configuration with sign key "k" and an empty acffs list, and a user parsed from an
     * empty JSON object.
     */
    private ProductSelectionActivity start(String products) {
        return start(products, "{\"signKey\":\"k\",\"acffs\":[]}", "{}");
    }

    private ProductSelectionActivity start(String products, String configuration, String user) {
        // Configuration and products go into the preferences before the activity is built, so they
        // are already stored when setup() runs its creation.
        PreferencesModel prefs = prefs();
        prefs.setAppConfiguration(new Gson().fromJson(configuration, SecurityConf.class));
        prefs.setProducts(new Gson().fromJson(products, ProductData[].class));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductSelectionActivity.class);
        intent.putExtra("user", new Gson().fromJson(user, UserData.class));
        // setup() takes the activity through create, start and resume; idling the main looper then
        // runs what those steps posted, so the grid's child views exist when the tests click them.
        ActivityController<ProductSelectionActivity> controller = Robolectric.buildActivity(ProductSelectionActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Accepts the selection and pays it in cash. */
    private static void acceptInCash(ProductSelectionActivity activity) {
        activity.findViewById(R.id.botonAceptar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The payment dialog is taken as the first fragment in the list; the idle above lets its
        // transaction complete before the lookup.
        DialogFragment payment = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        payment.getDialog().findViewById(R.id.boton_cash).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void twoProductsPaidCashAreReturned() {
        ProductSelectionActivity activity = start("[{\"name\":\"Entrada\",\"price\":500,\"charge\":500,\"order\":0,\"amount\":0},"
                + "{\"name\":\"Bono\",\"price\":1000,\"charge\":1200,\"order\":1,\"amount\":0}]");

        RecyclerView grid = activity.findViewById(R.id.gridview);
        // One tap on the first card and two on the second give amounts 1 and 2, which the asserts
        // below expect in that order.
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        grid.getChildAt(1).performClick();
        acceptInCash(activity);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        ProductData[] sold = new Gson().fromJson(result.getStringExtra("result"), ProductData[].class);
        assertEquals(2, sold.length);
        assertEquals("Entrada", sold[0].name);
        assertEquals(1, (int) sold[0].amount);
        assertEquals(2, (int) sold[1].amount);
        // A cash payment comes back as 0 in cashPayment; the default of -1 would only appear if
        // the extra were absent.
        assertEquals(0, result.getIntExtra("cashPayment", -1));
        assertFalse(result.getBooleanExtra("continuePurchase", true));
    }

    @Test
    public void aReusedProductCardShowsOnlyItsOwnProduct() {
        // A member with two price families sees the products' price tags.
        ProductSelectionActivity activity = start("[{\"name\":\"Entrada\",\"price\":500,\"charge\":500,\"order\":0,\"amount\":0,"
                + "\"tag\":\"Socio\",\"image\":\"file:///entrada.png\"},{\"name\":\"Bono\",\"price\":1000,\"charge\":1200,\"order\":1,\"amount\":0,"
                + "\"tag\":\"General\"}]", "{\"signKey\":\"k\",\"acffs\":[{\"idFormField\":106,\"tipo\":\"pricetag\",\"descripcion\":\"[\\\"General\\\",\\\"Socio\\\"]\"}]}",
                "{\"userDataFields\":[{\"idFormField\":106,\"valor\":\"[\\\"0\\\",\\\"1\\\"]\"}]}");
        RecyclerView grid = activity.findViewById(R.id.gridview);
        grid.getChildAt(0).performClick();
        // The tap and the image set below leave state on the first card's holder; rebinding that
        // same holder to position 1 must reset it for the second product.
        ProductDataAdapter.ViewHolder card = (ProductDataAdapter.ViewHolder) grid.getChildViewHolder(grid.getChildAt(0));
        card.image.setImageResource(R.drawable.ic_launcher);

        ((ProductDataAdapter) grid.getAdapter()).onBindViewHolder(card, 1);
        // The second product has no image and was not selected, so its status icon is hidden and
        // the drawable cleared, while its tag is shown with no background.
        assertEquals(View.GONE, card.statusicon.getVisibility());
        assertNull(card.image.getDrawable());
        assertEquals(View.VISIBLE, card.tag.getVisibility());
        assertNull(card.tag.getBackground());
    }

    @Test
    public void theNumpadAcceptsAnExpressionWithAnEmptyOperand() {
        // The numpad flag is written to the default shared preferences before the activity is
        // built.
        android.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("useNumPad", true).commit();
        ProductSelectionActivity activity = start("[]");
        // The keys spell 5++2; the empty operand between the two plus signs adds nothing, so the
        // sum is 7 and the sold line carries a charge of 700.
        for (int key : new int[]{R.id.np5, R.id.npplus, R.id.npplus, R.id.np2}) {
            activity.findViewById(key).performClick();
        }
        acceptInCash(activity);

        ProductData[] sold = new Gson().fromJson(shadowOf(activity).getResultIntent().getStringExtra("result"), ProductData[].class);
        assertEquals(700, (int) sold[0].charge);
    }
}
