/*
 * Shows a non-cancellable summary of amounts for a sale, refund or QR validation, then reports one
 * of three outcomes to a NoticeDialogListener: confirm, cancel, or text typed by a
 * keyboard-emulating reader. newInstance fills fields directly instead of arguments, so
 * onSaveInstanceState copies them into the Bundle and onCreateDialog copies them back on
 * recreation; the listener is not saved and is then taken from the host activity. Money values are
 * integers in hundredths, divided by 100 and printed with pattern #.##, so 1250 shows as 12.5 and
 * 1200 as 12. Every exit dismisses the dialog and pops the whole fragment back stack before
 * notifying the listener.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.models.PreferencesModel;

public class WriteItemDialog extends DialogFragment {
    /**
     * Held by this instance; a recreated dialog takes the host activity as its listener.
     */
    private NoticeDialogListener mListener;
    private ProductData[] productsToWrite = null;
    private UserData userData = null;
    private Integer extra = 0;
    /**
     * tAmount and tExtra are in hundredths; a negative tAmount prints as positive in the refund
     * text because it is divided by -100 there.
     */
    private Integer tAmount = 0;
    private Integer tExtra = 0;
    private Boolean isRefund = false;
    private Boolean isQRValidation = false;

    private int totalNumOfCards = 1;
    private int currentCardNum = 1;
    private PreferencesModel mPrefModel = null;

    EditText keyboardEmulationInputDialog = null;

    public interface NoticeDialogListener {
        public void onConfirmClick();

        public void onCancelarClick();

        public void onKeyboardRead(String extuid);
    }

    /**
     * Leaves isQRValidation false; the overload below sets it too. Fields are assigned directly,
     * so they survive recreation only through onSaveInstanceState.
     */
    public static WriteItemDialog newInstance(NoticeDialogListener listener, ProductData[] p, int totalNumOfCards, int currentCardNum, Integer extra, Integer tAmount, Integer tExtra, UserData usrd, Boolean isRefund) {
        WriteItemDialog d = new WriteItemDialog();
        d.mListener = listener;
        d.extra = extra;
        d.productsToWrite = p;
        d.totalNumOfCards = totalNumOfCards;
        d.currentCardNum = currentCardNum;
        d.tAmount = tAmount;
        d.tExtra = tExtra;
        d.userData = usrd;
        d.isRefund = isRefund;
        return d;
    }

    public static WriteItemDialog newInstance(NoticeDialogListener listener, ProductData[] p, int totalNumOfCards, int currentCardNum, Integer extra, Integer tAmount, Integer tExtra, UserData usrd, Boolean isRefund, Boolean isQRValidation) {
        WriteItemDialog d = new WriteItemDialog();
        d.mListener = listener;
        d.extra = extra;
        d.productsToWrite = p;
        d.totalNumOfCards = totalNumOfCards;
        d.currentCardNum = currentCardNum;
        d.tAmount = tAmount;
        d.tExtra = tExtra;
        d.userData = usrd;
        d.isRefund = isRefund;
        d.isQRValidation = isQRValidation;
        return d;
    }

    /**
     * Keeps what the dialog shows, so that a recreated dialog shows it again.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("products", productsToWrite);
        outState.putSerializable("user", userData);
        outState.putSerializable("extra", extra);
        outState.putSerializable("tAmount", tAmount);
        outState.putSerializable("tExtra", tExtra);
        outState.putSerializable("isRefund", isRefund);
        outState.putSerializable("isQRValidation", isQRValidation);
        outState.putInt("totalNumOfCards", totalNumOfCards);
        outState.putInt("currentCardNum", currentCardNum);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation mListener is null and the host activity is cast to the listener, so
        // that activity must implement NoticeDialogListener or this throws ClassCastException.
        if (mListener == null) mListener = (NoticeDialogListener) getActivity();
        // Saved values are read only when the Bundle holds the user key; on first creation the
        // values from newInstance stay.
        if (savedInstanceState != null && savedInstanceState.containsKey("user")) {
            productsToWrite = (ProductData[]) savedInstanceState.getSerializable("products");
            userData = (UserData) savedInstanceState.getSerializable("user");
            extra = (Integer) savedInstanceState.getSerializable("extra");
            tAmount = (Integer) savedInstanceState.getSerializable("tAmount");
            tExtra = (Integer) savedInstanceState.getSerializable("tExtra");
            isRefund = (Boolean) savedInstanceState.getSerializable("isRefund");
            isQRValidation = (Boolean) savedInstanceState.getSerializable("isQRValidation");
            totalNumOfCards = savedInstanceState.getInt("totalNumOfCards");
            currentCardNum = savedInstanceState.getInt("currentCardNum");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View dialogoGrabarTarjetaView = inflater.inflate(R.layout.dialogo_grabar_tarjeta, null);
        // Back press and outside taps do not close the dialog; only the buttons or a completed
        // reader input do.
        this.setCancelable(false);

        TextView message = dialogoGrabarTarjetaView.findViewById(R.id.total_item_amount_dialog);
        TextView message2 = dialogoGrabarTarjetaView.findViewById(R.id.total_amount);

        if (mPrefModel == null)
            mPrefModel = new PreferencesModel(this.getContext());

        TextView bonus = dialogoGrabarTarjetaView.findViewById(R.id.previous_item_amount);
        TextView items = dialogoGrabarTarjetaView.findViewById(R.id.bonus_item_amount);
        TextView extras = dialogoGrabarTarjetaView.findViewById(R.id.total_extra_amount);

        DecimalFormat df = new DecimalFormat("#.##");

        Integer precioTotalScanner = 0;
        Integer precioTotalTicket = 0;

        // Example: one product with charge 500, price 400 and amount 2 gives totals 1000 and 800,
        // so bonification is 200, shown as 2. A null or empty array leaves both totals at zero.
        if (null != productsToWrite && productsToWrite.length > 0) {
            for (ProductData p : productsToWrite) {
                precioTotalScanner += p.charge * p.amount;
                precioTotalTicket += p.price * p.amount;
            }
        }

        Integer bonification = precioTotalScanner - precioTotalTicket;

        // Refund takes precedence over QR validation, which takes precedence over the normal
        // summary; the latter two show amounts only when the user has counters.
        if (isRefund) {
            message.setVisibility(View.GONE);
            int textToShow = mPrefModel.modoRecarga() ? R.string.instructions_liquidar : R.string.instructions_devolver;
            // Example: tAmount -1250 divided by -100 prints 12.5.
            message2.setText(getString(textToShow, df.format(BigDecimal.valueOf(tAmount).divide(BigDecimal.valueOf(100.0).multiply(BigDecimal.valueOf(-1)))), mPrefModel.getCurrency()));
        } else if (isQRValidation) {
            message.setVisibility(View.GONE);
            if (userData.getUserCounters() != null) {
                message2.setText(getString(R.string.importe_en_qr, df.format(
                        BigDecimal.valueOf(tAmount).divide(BigDecimal.valueOf(100.0))),
                        mPrefModel.getChargeUnit()));
            } else {
                message2.setVisibility(View.GONE);
            }
        } else {
            if (userData.getUserCounters() != null) {
                String textToShow = getString(R.string.end_taquilla_msg,
                        df.format(BigDecimal.valueOf(precioTotalScanner).divide(BigDecimal.valueOf(100.0))),
                        mPrefModel.getChargeUnit());
                message.setText(Html.fromHtml(textToShow));
                message2.setText(getString(R.string.end_taquilla_instructions, df.format(BigDecimal.valueOf(tAmount).divide(BigDecimal.valueOf(100.0))), mPrefModel.getCurrency()));
            } else {
                message.setVisibility(View.GONE);
                message2.setVisibility(View.GONE);
            }
        }

        // Only a positive difference between charge and price is shown as a bonus.
        if (bonification <= 0) {
            bonus.setVisibility(View.GONE);
        } else {
            bonus.setText(getString(R.string.bonus_amount_taquilla_msg, df.format(BigDecimal.valueOf(bonification).divide(BigDecimal.valueOf(100.0))), mPrefModel.getChargeUnit()));
        }

        // userData is read here on every path, refund included, so it must not be null. Only the
        // first counter is used, and a zero value hides the line.
        if (userData.getUserCounters() != null) {
            if (userData.getUserCounters()[0].valor == 0)
                items.setVisibility(View.GONE);
            else {
                // With a negative tAmount the counter is shown alone; otherwise the scanner total
                // is added, so a counter of 300 plus a scanner total of 1000 shows 13.
                if (tAmount < 0) {
                    items.setText(getString(R.string.item_amount_taquilla_msg, df.format(BigDecimal.valueOf(userData.getUserCounters()[0].valor).divide(BigDecimal.valueOf(100.0))), mPrefModel.getChargeUnit()));
                } else {
                    items.setText(getString(R.string.item_amount_taquilla_msg, df.format(BigDecimal.valueOf(precioTotalScanner + userData.getUserCounters()[0].valor).divide(BigDecimal.valueOf(100.0))), mPrefModel.getChargeUnit()));
                }
            }
        } else
            items.setVisibility(View.GONE);

        // The extra line appears only for a non-zero tExtra.
        if (tExtra == 0)
            extras.setVisibility(View.GONE);
        else
            extras.setText(getString(R.string.end_taquilla_instructions_extra, df.format(BigDecimal.valueOf(tExtra).divide(BigDecimal.valueOf(100.0))), mPrefModel.getCurrency()));

        builder.setView(dialogoGrabarTarjetaView);

        // Add action buttons
        Button cancelar = dialogoGrabarTarjetaView.findViewById(R.id.botonCerrar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();

                final FragmentManager fm = getFragmentManager();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, not just
                // this dialog's.
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null)
                    mListener.onCancelarClick();
            }
        });

        Log.w("weke", "amossss " + mPrefModel.keyboardReader());
        // With a keyboard reader and a user that already has an extuid, no read is needed. The
        // cancel button and message are hidden, and separate confirm and close buttons are shown
        // instead.
        if (mPrefModel.keyboardReader() && (userData.getExtuid() != null)) {
            Log.w("weke", "Nos saltamos la lectura");
            Button confirmar = dialogoGrabarTarjetaView.findViewById(R.id.botonconfirmar);
            Button cerrar = dialogoGrabarTarjetaView.findViewById(R.id.botoncerrarconfirmar);
            TextView mensaje = dialogoGrabarTarjetaView.findViewById(R.id.mensaje);
            cancelar.setVisibility(View.GONE);
            mensaje.setVisibility(View.GONE);

            confirmar.setVisibility(View.VISIBLE);
            cerrar.setVisibility(View.VISIBLE);
            cerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                    final FragmentManager fm = getFragmentManager();
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (mListener != null)
                        mListener.onCancelarClick();
                }
            });

            confirmar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getDialog().dismiss();
                    final FragmentManager fm = getFragmentManager();
                    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    if (mListener != null)
                        mListener.onConfirmClick();
                }
            });
        } else if (mPrefModel.keyboardReader()) {
            Log.w("weke", "Entramos a configurar");
            keyboardEmulationInputDialog = dialogoGrabarTarjetaView.findViewById(R.id.keyboardEmulationInputDialog);
            keyboardEmulationInputDialog.setVisibility(View.VISIBLE);
            keyboardEmulationInputDialog.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View view, boolean activado) {
                    // Hides the soft keyboard on each focus change; failures such as there being
                    // no focused view are swallowed.
                    try {
                        //This cancel the system keyboard
                        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {

                    }
                }
            });
            keyboardEmulationInputDialog.requestFocus();
            keyboardEmulationInputDialog.addTextChangedListener(watcher);
        }

        return builder.create();
    }

    // A newline from the keyboard-emulating reader ends the read
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence cs, int start, int before, int after) {
            // Example: the field receiving ABC123 followed by a newline reports ABC123 to
            // onKeyboardRead; text without a newline is left to accumulate.
            if (-1 != cs.toString().indexOf("\n")) {
                WriteItemDialog.this.getDialog().dismiss();
                final FragmentManager fm = WriteItemDialog.this.getFragmentManager();
                fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null)
                    mListener.onKeyboardRead(cs.toString().trim().replace("\n", ""));
                // Clearing the field triggers onTextChanged again, but the empty text has no
                // newline, so nothing is reported twice.
                keyboardEmulationInputDialog.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }
    };
}
