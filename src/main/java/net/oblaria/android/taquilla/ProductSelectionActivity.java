/*
 * Builds the product-picking screen, lets the user fill a purchase, and returns it to the calling
 * activity as JSON in the result intent. onCreate chooses one of three modes from
 * PreferencesModel. In recharge mode it returns a single zero-priced amount entry at once. In
 * numpad mode a typed arithmetic expression becomes the amount. Otherwise it shows a product grid,
 * filtered by the user's price families, whose clicks update selectedProducts and the running
 * totals. Accepting opens PaymentMethodDialog, and the chosen payment callback finishes with
 * RESULT_OK plus the "result", "cashPayment" and "continuePurchase" extras.
 */
package net.oblaria.android.taquilla;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.UserDataField;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;
import net.oblaria.android.taquilla.viewResources.PaymentMethodDialog;
import net.oblaria.android.taquilla.viewResources.ProductDataAdapter;

public class ProductSelectionActivity extends AppCompatActivity {


    /**
     * Current purchase, shared by the grid click handler, the accept handler and every payment
     * callback. In grid mode it holds each product at most once (by equals). In numpad and
     * recharge modes it holds exactly one synthetic "Cantidad a recargar" entry.
     */
    private ArrayList<ProductData> selectedProducts = new ArrayList<>();

    /**
     * Whether the grid was last seen scrolled to its end. It lets the scroll listener start the
     * info-block slide animation only when this state flips, not on every scroll event.
     */
    private boolean endOfList = false;


    /**
     * Everything is wired here: the layout, the column count, the three modes and the result
     * handling. The caller must pass a UserData under the "user" extra, because opd is
     * dereferenced without a null check when the previous-balance card is set up at the end.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_selection);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setLogo(R.drawable.ic_launcher);


        // Setting toolbar as the ActionBar with setSupportActionBar() call
        setSupportActionBar(toolbar);


        Intent intent = getIntent();
        // The optional "message" extra is shown as a large centered toast via showToast before
        // anything else is set up.
        final UserData opd = (UserData) intent.getSerializableExtra("user");
        String message = intent.getStringExtra("message");
        if (message != null) {
            showToast(message);
        }

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);

        /**
         * Se definen handlers
         */

        Button cerrarButton = (Button) findViewById(R.id.botonCerrar);

        cerrarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closing returns RESULT_CANCELED with an empty intent, so the caller receives no
                // purchase extras.
                setResult(Activity.RESULT_CANCELED, new Intent());
                finish();
            }
        });


        final PreferencesModel mPrefModel = new PreferencesModel(getApplicationContext());

        final DrawerLayout layout = (DrawerLayout) findViewById(R.id.drawer_layout);

        // With the left-padding preference on, both the coordinator frame and the drawer are
        // shifted right by 40 pixels (raw pixels, not dp).
        if (mPrefModel.getPadLeft()) {
            CoordinatorLayout frame = (CoordinatorLayout) findViewById(R.id.frame);
            frame.setPadding(40, 0, 0, 0);
            layout.setPadding(40, 0, 0, 0);
        }

        final TextView totalAmount = (TextView) findViewById(R.id.total_amount);
        final TextView totalCharge = (TextView) findViewById(R.id.total_charge);
        final TextView totalArticles = (TextView) findViewById(R.id.total_articles);
        final TextView totalAmountOld = (TextView) findViewById(R.id.total_amount_old);
        final RecyclerView gridview = (RecyclerView) findViewById(R.id.gridview);


        // Grid columns come from screen size class and orientation. Landscape uses normal 3, large
        // 5, and xlarge 6 (density up to 2.0) or 7 (higher density). Portrait uses large 3 and
        // xlarge 4. Every other case uses 2. For example, a large tablet held in landscape gets a
        // 5-column grid.
        int size = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        int numColumns = 2;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                numColumns = 3;
            } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                numColumns = 5;
            } else if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                Log.w("density", "DENSITY " + getResources().getDisplayMetrics().density);

                if (getResources().getDisplayMetrics().density <= 2.0) {

                    numColumns = 6;
                } else {
                    numColumns = 7;
                }
            } else {
                numColumns = 2;
            }
        } else {
            if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                numColumns = 3;
            } else if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                numColumns = 4;
            } else {
                numColumns = 2;
            }

        }

        // Placeholder totals until a selection exists; the numpad branch and the grid click
        // handler overwrite these with formatted values.
        totalAmount.setText("0 " + mPrefModel.getCurrency());
        totalCharge.setText("0 " + mPrefModel.getChargeUnit());

        ProductData[] products = mPrefModel.getProducts();

        final TextView evalResult = (TextView) findViewById(R.id.evalresult);
        final TextView evalExpr = (TextView) findViewById(R.id.evalexpr);

        Button aceptarButton = (Button) findViewById(R.id.botonAceptar);

        // Accept builds the final selection, then either opens the payment dialog or, when nothing
        // is selected, returns RESULT_OK straight away with cash payment 0 and no "result" extra.
        aceptarButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // In numpad mode the expression replaces any previous selection. Grid clicks
                // cannot contribute here because the grid is hidden in this mode.
                if (mPrefModel.useNumpad() ) {

                    Log.w("putamadre", "wer " + mPrefModel.useNumpad());

                    String exp = evalExpr.getText().toString();

                    // An empty or non-positive expression is still accepted when the user's first
                    // counter already holds a positive value. In that case the selection becomes
                    // one entry with amount 0 and zero price, so the payment dialog still opens.
                    // With no counters, or a first counter at or below 0, the tap does nothing.
                    if (exp == null || exp.trim().length() <= 0 ||
                            Util.eval(exp).doubleValue() <= 0) {
                        if (opd.getUserCounters() == null || opd.getUserCounters()[0].valor <= 0) {
                            return;
                        } else {
                            try {
                                ProductData amountProduct = new ProductData();
                                amountProduct.amount = 0;
                                amountProduct.charge = 0;
                                amountProduct.price = 0;
                                amountProduct.name = "Cantidad a recargar";
                                amountProduct.order = 0;
                                selectedProducts.clear();
                                selectedProducts.add(amountProduct);
                            } catch (Exception e) {

                            }
                        }
                    } else {
                        try {
                            ProductData amountProduct = new ProductData();
                            amountProduct.amount = 1;
                            // The evaluated expression is turned into hundredths and truncated by
                            // intValue. For example, if Util.eval yields 5.5 both charge and price
                            // become 550, and 5.555 becomes 555. Amount is 1, so the caller's
                            // price times amount equals the typed value.
                            amountProduct.charge = Util.eval(exp).multiply(BigDecimal.valueOf(100)).intValue();
                            amountProduct.price = Util.eval(exp).multiply(BigDecimal.valueOf(100)).intValue();

                            amountProduct.name = "Cantidad a recargar";
                            amountProduct.order = 0;
                            selectedProducts.clear();
                            selectedProducts.add(amountProduct);
                        } catch (Exception e) {

                        }
                    }
                }

                // Re-checked after the numpad step because that step may have put the single
                // amount entry in place, or left the list empty.
                if (!selectedProducts.isEmpty()) {
                    PaymentMethodDialog d = PaymentMethodDialog.newInstance(new PaymentMethodDialog.NoticeDialogListener() {

                        @Override
                        public void onContinuePurchaseClick() {

                            Intent resultIntent = new Intent();

                            // Each callback serialises the same snapshot of selectedProducts to a
                            // ProductData[] JSON string. The callbacks differ only in the
                            // "cashPayment" code and the "continuePurchase" flag.
                            if (!selectedProducts.isEmpty()) {
                                ProductData[] purchase = new ProductData[selectedProducts.size()];
                                purchase = selectedProducts.toArray(purchase);
                                resultIntent.putExtra(
                                        "result", new Gson().toJson(purchase, ProductData[].class));
                            }

                            // Continuing the purchase sets continuePurchase to true and omits
                            // "cashPayment", so the caller must not rely on that extra in this
                            // path.
                            resultIntent.putExtra("continuePurchase", true);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }

                        @Override
                        public void onCashClick() {
                            Intent resultIntent = new Intent();

                            if (!selectedProducts.isEmpty()) {
                                ProductData[] purchase = new ProductData[selectedProducts.size()];
                                purchase = selectedProducts.toArray(purchase);
                                resultIntent.putExtra(
                                        "result", new Gson().toJson(purchase, ProductData[].class));
                            }

                            // Payment codes as sent by the callbacks: onCashClick sends 0,
                            // onCCardClick sends 1 and onBankTransferClick sends 2. All of them
                            // end the purchase with continuePurchase false.
                            resultIntent.putExtra("cashPayment", 0);
                            resultIntent.putExtra("continuePurchase", false);
                            setResult(RESULT_OK, resultIntent);
                            finish();
                        }

                        // Cancelling the dialog leaves the activity open with selectedProducts
                        // untouched, so the user can adjust and accept again.
                        @Override
                        public void onCancelarClick() {
                        }

                        @Override
                        public void onCCardClick() {
                            Intent resultIntent = new Intent();

                            if (!selectedProducts.isEmpty()) {
                                ProductData[] purchase = new ProductData[selectedProducts.size()];
                                purchase = selectedProducts.toArray(purchase);
                                resultIntent.putExtra(
                                        "result", new Gson().toJson(purchase, ProductData[].class));
                            }

                            resultIntent.putExtra("cashPayment", 1);
                            resultIntent.putExtra("continuePurchase", false);
                            setResult(RESULT_OK, resultIntent);
                            finish();

                        }

                        @Override
                        public void onBankTransferClick() {
                            Intent resultIntent = new Intent();

                            if (!selectedProducts.isEmpty()) {
                                ProductData[] purchase = new ProductData[selectedProducts.size()];
                                purchase = selectedProducts.toArray(purchase);
                                resultIntent.putExtra(
                                        "result", new Gson().toJson(purchase, ProductData[].class));
                            }

                            resultIntent.putExtra("cashPayment", 2);
                            resultIntent.putExtra("continuePurchase", false);
                            setResult(RESULT_OK, resultIntent);
                            finish();

                        }
                    });
                    d.show(getSupportFragmentManager(), null);
                } else {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("cashPayment", 0);
                    resultIntent.putExtra("continuePurchase", false);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        final View infoBlock = findViewById(R.id.card_view);

        // Recharge mode skips all user input and returns one entry with amount 1 and zero charge
        // and price, paid with code 0.
        if (mPrefModel.modoRecarga()) {

            try {
                ProductData amountProduct = new ProductData();
                amountProduct.amount = 1;
                amountProduct.charge = 0;
                amountProduct.price = 0;
                amountProduct.name = "Cantidad a recargar";
                amountProduct.order = 0;
                selectedProducts.clear();
                selectedProducts.add(amountProduct);
            } catch (Exception e) {

            }

            Intent resultIntent = new Intent();
            ProductData[] purchase = new ProductData[selectedProducts.size()];
            purchase = selectedProducts.toArray(purchase);
            resultIntent.putExtra(
                    "result", new Gson().toJson(purchase, ProductData[].class));
            resultIntent.putExtra("cashPayment", 0);
            resultIntent.putExtra("continuePurchase", false);
            setResult(RESULT_OK, resultIntent);
            // finish() only schedules the activity's end, so onCreate keeps running. The
            // previous-balance block at the bottom is still executed in this mode.
            finish();

        } else if (mPrefModel.useNumpad()) {

            //numpad
            final DecimalFormat df = new DecimalFormat("#.##");

            TextView readedCounter = (TextView) findViewById(R.id.readed_items);

            // Only the first user counter is read. Its value is shown beside the keypad as the
            // balance the new amount will be added to.
            if (opd.getUserCounters() != null) {
                readedCounter.setText("+ " +
                        df.format(BigDecimal.valueOf(opd.getUserCounters()[0].valor).divide(BigDecimal.valueOf(100))) + " " + mPrefModel.getChargeUnit()
                        + " " + getString(R.string.en_item_antiguo));
            } else {
                readedCounter.setText("+ 0 " + mPrefModel.getChargeUnit()
                        + " " + getString(R.string.en_item_antiguo));
            }

            // The keypad replaces the grid and the info card, and the article count is hidden
            // because the numpad always yields a single amount.
            infoBlock.setVisibility(View.GONE);

            gridview.setVisibility(View.GONE);
            findViewById(R.id.keypad).setVisibility(View.VISIBLE);
            totalAmount.setText(df.format(BigDecimal.valueOf(0).divide(BigDecimal.valueOf(100))) + " " + mPrefModel.getCurrency());
            totalCharge.setText(df.format(BigDecimal.valueOf(0).divide(BigDecimal.valueOf(100))) + " " + mPrefModel.getChargeUnit());
            totalArticles.setVisibility(View.GONE);

            evalExpr.setText("");
            evalResult.setText("");

            Button button0 = (Button) findViewById(R.id.np0);
            Button button1 = (Button) findViewById(R.id.np1);
            Button button2 = (Button) findViewById(R.id.np2);
            Button button3 = (Button) findViewById(R.id.np3);
            Button button4 = (Button) findViewById(R.id.np4);
            Button button5 = (Button) findViewById(R.id.np5);
            Button button6 = (Button) findViewById(R.id.np6);
            Button button7 = (Button) findViewById(R.id.np7);
            Button button8 = (Button) findViewById(R.id.np8);
            Button button9 = (Button) findViewById(R.id.np9);

            Button[] buttons = {button0, button1, button2, button3, button4,
                    button5, button6, button7, button8, button9};

            // Each digit button appends its own label to the expression and re-evaluates it at
            // once, so the result line tracks typing. Evaluation errors leave the previous result
            // on screen.
            for (Button button : buttons) {

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String newExpr = evalExpr.getText().toString() +
                                ((TextView) v).getText().toString();
                        evalExpr.setText(newExpr);
                        try {
                            evalResult.setText("" + Util.eval(newExpr));
                        } catch (Exception e) {

                        }
                    }
                });
            }

            ImageButton npdelete = (ImageButton) findViewById(R.id.npdel);

            // Delete drops the last character and re-evaluates what remains. If the expression is
            // already empty, only the result line is cleared.
            npdelete.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String oldExpr = evalExpr.getText().toString();
                    if (oldExpr != null && oldExpr.length() > 0) {
                        oldExpr = oldExpr.substring(0, oldExpr.length() - 1);
                        evalExpr.setText(oldExpr);
                        try {
                            evalResult.setText("" + Util.eval(oldExpr));
                        } catch (Exception e) {

                        }
                    } else {
                        evalResult.setText("");
                    }
                }
            });

            Button npplus = (Button) findViewById(R.id.npplus);

            // Operators and the decimal point are appended without evaluating, because expressions
            // such as "3+" or "3." are incomplete until the next digit.
            npplus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String newExpr = evalExpr.getText().toString() +
                            ((TextView) v).getText().toString();
                    evalExpr.setText(newExpr);
                }
            });

            Button npmultiply = (Button) findViewById(R.id.npmultiply);

            npmultiply.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String newExpr = evalExpr.getText().toString() +
                            ((TextView) v).getText().toString();
                    evalExpr.setText(newExpr);
                }
            });

            Button npdot = (Button) findViewById(R.id.npdot);

            npdot.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String newExpr = evalExpr.getText().toString() +
                            ((TextView) v).getText().toString();
                    evalExpr.setText(newExpr);
                }
            });

            // Clear resets both the expression and its shown result; the selection itself is only
            // built when accept is tapped.
            ImageButton npclear = (ImageButton) findViewById(R.id.npclear);

            npclear.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    evalExpr.setText("");
                    evalResult.setText("");
                }
            });

        } else {

            // With no configured products there is nothing to choose, so the activity returns
            // RESULT_OK as an empty cash purchase. As in recharge mode, onCreate keeps running
            // after finish().
            if (products == null) {

                Intent resultIntent = new Intent();
                resultIntent.putExtra("cashPayment", 0);
                resultIntent.putExtra("continuePurchase", false);
                setResult(RESULT_OK, resultIntent);
                finish();

            } else {

                boolean tag = false;
                // Price-family filtering works per configured form field of the family type whose
                // idFormField matches one of the user's data fields. The field description is a
                // JSON array of tag names. The user's value is a JSON array of indices as strings.
                // A later matching field filters the list already narrowed by an earlier one,
                // because products is reassigned.
                for (CustomFormField acff : mPrefModel.getAppConfiguration().acffs) {
                    if (AppVars.CAMPO_FAMILIAPRECIOS.equals(acff.tipo)) {
                        for (UserDataField udf : opd.getUserDataFields()) {
                            if (udf.getIdFormField().longValue() == acff.idFormField.longValue()) {
                                Gson gson = new Gson();
                                String[] tags = null;
                                String[] fprices;
                                ArrayList<ProductData> ps = new ArrayList<>();
                                ArrayList<String> aprices = new ArrayList<>();

                                try {
                                    // A parse failure or a null array lands in the empty catch,
                                    // leaving ps empty, so the unfiltered list is kept.
                                    tags = gson.fromJson(acff.descripcion, String[].class);
                                    fprices = gson.fromJson(udf.getValor(), String[].class);
                                    aprices.addAll(Arrays.asList(fprices));
                                    // tag becomes true as soon as any matched user field lists
                                    // more than one family index, and then product tags are kept
                                    // for display.
                                    if (aprices.size() > 1) tag = true;
                                    for (ProductData pd : products) {
                                        for (int i = 0; i < tags.length; i++) {
                                            // A product is kept when its tag sits at index i of
                                            // the tag list and the user's list contains i as a
                                            // string. For example, tags ["A","B","C"] with user
                                            // value ["0","2"] keep the products tagged A or C. The
                                            // contains check stops a product being added twice
                                            // when a tag name repeats.
                                            if (pd.tag.equals(tags[i]) &&
                                                    aprices.contains(i + "") && !ps.contains(pd)) {
                                                ps.add(pd);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                }

                                // An empty filter result never empties the grid; the previous list
                                // stays. A non-empty result is renumbered so order runs 0 to n-1
                                // in filtered order.
                                if (!ps.isEmpty()) {
                                    products = ps.toArray(new ProductData[ps.size()]);
                                    for (int i = 0; i < products.length; i++) {
                                        products[i].order = i;
                                    }

                                }

                            }
                        }

                    }
                }

                // With one or no family index, tags are cleared on every product shown, including
                // when no family field matched at all.
                if (!tag) {
                    // Se limpian los tags
                    for (int i = 0, l = products.length; i < l; i++) {
                        products[i].tag = null;
                    }
                }

                // Uses the column count chosen from the screen size above.
                final GridLayoutManager mLayoutManager = new GridLayoutManager(this, numColumns);

                gridview.setLayoutManager(mLayoutManager);
                gridview.setItemAnimator(new DefaultItemAnimator());

                gridview.addOnScrollListener(new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                        super.onScrolled(recyclerView, dx, dy);
                        int visibleItemCount = mLayoutManager.getChildCount();
                        int totalItemCount = mLayoutManager.getItemCount();
                        int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                        // The end of the list counts as reached when the last item is visible and
                        // the list is not at its top. This keeps a short list that fits on screen
                        // (first visible position 0) from triggering the slide.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition > 0) {
                            // When reaching the end, the info card slides out and is then
                            // re-anchored to the top-right corner. Scrolling back slides it in and
                            // returns it to the bottom-right, so the card does not cover the last
                            // row.
                            if (!endOfList) {
                                Animation slideUp = AnimationUtils.loadAnimation(ProductSelectionActivity.this, R.anim.push_up_out);
                                slideUp.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Gravity is changed only once the animation ends, so the
                                        // card finishes its slide before jumping to its new
                                        // corner.
                                        FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) infoBlock.getLayoutParams();
                                        parms.gravity = Gravity.TOP | Gravity.END;
                                        infoBlock.setLayoutParams(parms);

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });

                                infoBlock.startAnimation(slideUp);
                            }
                            endOfList = true;
                        } else {
                            if (endOfList) {
                                Animation slideDown = AnimationUtils.loadAnimation(ProductSelectionActivity.this, R.anim.push_up_in);
                                slideDown.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        FrameLayout.LayoutParams parms = (FrameLayout.LayoutParams) infoBlock.getLayoutParams();
                                        parms.gravity = Gravity.BOTTOM | Gravity.END;
                                        infoBlock.setLayoutParams(parms);

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                infoBlock.startAnimation(slideDown);
                            }
                            endOfList = false;
                        }
                    }
                });
                // The adapter reports a product after it has changed that product's amount. Clicks
                // are the only way selectedProducts changes in grid mode.
                gridview.setAdapter(new ProductDataAdapter(new ProductDataAdapter.NoticeDialogListener() {

                    @Override
                    public void onItemClick(ProductData pd) {

                        // Remove followed by a conditional add keeps at most one entry per
                        // product. An entry whose amount drops to 0 disappears from the purchase.
                        selectedProducts.remove(pd);

                        if (pd.amount > 0) {
                            selectedProducts.add(pd);
                        }

                        final DecimalFormat df = new DecimalFormat("#.##");

                        // Totals are reset first and then fully recomputed from selectedProducts,
                        // so they stay correct whatever the click order.
                        totalAmount.setText(df.format(BigDecimal.valueOf(0).divide(BigDecimal.valueOf(100))) + " " + mPrefModel.getCurrency());
                        totalCharge.setText(df.format(BigDecimal.valueOf(0).divide(BigDecimal.valueOf(100))) + " " + mPrefModel.getChargeUnit());
                        totalArticles.setText(0 + " productos");


                        if (!selectedProducts.isEmpty()) {

                            int amount = 0;
                            int charge = 0;
                            int totalProducts = 0;

                            // Sums are in hundredths. For example, price 150 with amount 2 plus
                            // price 300 with amount 1 gives amount 600, shown as 6, and 3
                            // products. Charge is summed the same way from each product's charge.
                            for (ProductData pdata : selectedProducts) {

                                if (pdata.amount > 0) {
                                    amount += pdata.price * pdata.amount;
                                    charge += pdata.charge * pdata.amount;
                                    totalProducts += pdata.amount;
                                }
                            }

                            totalAmount.setText(df.format(BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(100))) + " " + mPrefModel.getCurrency());
                            totalCharge.setText(df.format(BigDecimal.valueOf(charge).divide(BigDecimal.valueOf(100))) + " " + mPrefModel.getChargeUnit());
                            totalArticles.setText(totalProducts + " productos");

                        }

                    }
                }, this, R.layout.list_item_productos, products));
            }
        }

        // The previous-balance card shows the first counter in charge units, for example 2550 as
        // 25.5. It is hidden when the user has no counters, and this runs in every mode.
        if (opd.getUserCounters() != null) {

            final DecimalFormat df = new DecimalFormat("#.##");

            totalAmountOld.setText(df.format(BigDecimal.valueOf(opd.getUserCounters()[0].valor).divide(BigDecimal.valueOf(100))) + " " + mPrefModel.getChargeUnit()
                    + " " + getString(R.string.en_item_antiguo));

        } else {

            findViewById(R.id.old_card_view).setVisibility(View.GONE);

        }

    }

    /**
     * Shows a long centered toast with enlarged text. The toast's view is read as a ViewGroup
     * whose first child is the message TextView.
     */
    private void showToast(String msg) {

        Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
        ViewGroup group = (ViewGroup) toast.getView();
        TextView messageTextView = (TextView) group.getChildAt(0);
        messageTextView.setTextSize(22.0f);

        int size = getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;

        // Only landscape changes the size, stepping through 22, 28, 32 and 42 sp from small to
        // xlarge screens. Portrait keeps the 22 sp set above.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (size == Configuration.SCREENLAYOUT_SIZE_SMALL) {
                messageTextView.setTextSize(22.0f);
            }
            if (size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
                messageTextView.setTextSize(28.0f);
            }
            if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
                messageTextView.setTextSize(32.0f);
            }
            if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                messageTextView.setTextSize(42.0f);
            }
        }

        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    /**
     * Each visible period of this screen is bracketed by MyApplication.start() in onStart and
     * MyApplication.terminate() here.
     */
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
