/*
 * Shows a refund confirmation with two amount fields and a payment method spinner, then reports
 * the confirmed values to a listener. newInstance stores the listener in a static field shared by
 * all instances and turns a cent amount into the text both fields start with. onCreateDialog
 * builds the view, adapts titles and labels to the recharge mode read from PreferencesModel, and
 * wires the buttons. On confirm, both texts are parsed back into cents, negated outside recharge
 * mode, and passed on with the chosen spinner position. Any field that fails to parse gets an
 * error and the dialog stays open.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.models.PreferencesModel;

/**
 * Handler para el popup del dialogo de confirmacion de cantidades a devolver.
 */

public class ConfirmRefundAmountDialog extends DialogFragment {
    private Spinner paymentMethodSpinner;
    /**
     * Position of the selected entry of paymentMethod_arrays; it stays 0, the first entry, until
     * the spinner reports a selection.
     */
    private Integer paymentMethod=0;
    /**
     * Text form of the initial amount set by newInstance, or null when no amount was given, in
     * which case both fields start empty.
     */
    private String lasts=null;
    private TextInputEditText refundAmount=null;
    private TextInputEditText refundMoney=null;
    private Button confirmRefundButton=null;
    static NoticeDialogListener mListener;

    /**
     * Constructor.
     * @param listener Callback
     * @param amount Importe a devolver
     * @return La instancia del fragment
     */
    public static ConfirmRefundAmountDialog newInstance(NoticeDialogListener listener, Integer amount) {
        // Static, so each newInstance call replaces the listener that every instance of this
        // dialog calls.
        mListener = listener;

        ConfirmRefundAmountDialog instance = new ConfirmRefundAmountDialog();

        if(amount!=null) {
            DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.getDefault());
            symbol.setDecimalSeparator('.');

            DecimalFormat decimalFormat = new DecimalFormat("#.##", symbol);

            // Converts cents to units with at most two decimals and a forced '.' separator: 1250
            // gives "12.5", 1200 gives "12", and -305 gives "-3.05".
            instance.lasts = decimalFormat.format(BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(100.0)));
        }

        return instance;
    }

    /**
     * Crea el dialogo.
     * @param savedInstanceState Bundle con datos
     * @return La instancia del popup
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View thisView = inflater.inflate(R.layout.dialogo_confirmar_devolucion, null);

        // No permitir que se cierre si no es pulsando el boton
        setCancelable(false);

        builder.setView(thisView);

        // comprobar en preferencias si estamos modo recarga
        PreferencesModel mPrefModel = new PreferencesModel(this.getActivity());
        // In recharge mode the title and message switch to the settlement texts; otherwise the
        // layout's own texts are kept.
        if (mPrefModel.modoRecarga()){
            // cariamos titulos y textos
            TextView tituloText=(TextView) thisView.findViewById(R.id.titulo);
            tituloText.setText(getString(R.string.confirmacion_de_liquidacion));
            TextView msgText=(TextView) thisView.findViewById(R.id.mensaje);
            msgText.setText(getString(R.string.confirme_la_liquidacion));
        }
        refundAmount = (TextInputEditText) thisView.findViewById(R.id.refund_amount);
        refundMoney = (TextInputEditText) thisView.findViewById(R.id.refund_money);
        TextInputLayout textInputLayout = thisView.findViewById(R.id.refund_money_wrapper);
        confirmRefundButton = (Button) thisView.findViewById(R.id.buttonRefund);
        // Both fields start with the same amount. The button label and the money field hint change
        // only when an amount was given, so with no amount the layout defaults stay.
        if(lasts!=null) {
            refundAmount.setText(lasts);
            refundMoney.setText(lasts);

            if (mPrefModel.modoRecarga()){
                confirmRefundButton.setText(getString(R.string.liquidar));
                textInputLayout.setHint(getString(R.string.total_liquidado));

            }else {
                textInputLayout.setHint(getString(R.string.prompt_money_to_refund));
            }
        }
        // The keyboard shows a Done action, and NO_EXTRACT_UI keeps it from replacing the dialog
        // with a full-screen editor.
        refundAmount.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        refundMoney.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        // Boton cerrar
        Button cerrarButton = (Button) thisView.findViewById(R.id.botonCerrar);
        // Closing reports a cancel and passes no amounts.
        cerrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmRefundAmountDialog.this.getDialog().dismiss();
                if (mListener != null) {
                    mListener.onCancelarClick();
                }

            }
        });

        confirmRefundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parsing is tried only with a listener and two non-empty fields; otherwise the
                // else branch marks the empty or unparseable fields.
                if (mListener != null && refundAmount.getText()!=null && refundAmount.getText().toString().length()>0 && refundMoney.getText()!=null && refundMoney.getText().toString().length()>0 ) {
                    // The dialog closes once both fields are read, and stays open to show an error.
                    try {
                        // Commas become periods, then the value is multiplied by 100 and truncated
                        // by intValue: "12,345" gives 1234.5 and so 1234 cents.
                        Integer amount = BigDecimal.valueOf(Double.parseDouble(refundAmount.getText().toString().replaceAll(",","."))).multiply(BigDecimal.valueOf(100.0)).intValue();
                        Log.w("REFUND", "REFUNDEAMOSSSSSSSSSSSS " + amount + " a partir de " + refundAmount.getText().toString() + " : ");

                        // Outside recharge mode a positive amount is sent negative, so 1234
                        // becomes -1234. A value typed as negative or zero keeps its sign, and in
                        // recharge mode all signs are left as typed.
                        if(amount>0 && !mPrefModel.modoRecarga()) {
                            amount *= -1;
                        }

                        Integer moneyOut = BigDecimal.valueOf(Double.parseDouble(refundMoney.getText().toString().replaceAll(",","."))).multiply(BigDecimal.valueOf(100.0)).intValue();
                        Log.w("REFUND", "REFUNDEAMOSSSSSSSSSSSS " + moneyOut + " a partir de " + refundMoney.getText().toString() + " : ");

                        if(moneyOut>0 && !mPrefModel.modoRecarga()) {
                            moneyOut *= -1;
                        }

                        // Dismissed only after both parses succeed, so a parse error leaves the
                        // dialog open with the field errors shown.
                        ConfirmRefundAmountDialog.this.getDialog().dismiss();
                        mListener.onDoRefundClick(amount, moneyOut, paymentMethod);
                    } catch (Exception e) {
                        // Si no es numerico pintamos error en el campo
                        try {
                            // Each field is parsed again on its own so that only a field that
                            // fails gets the error; both can be marked.
                            Double.parseDouble(refundAmount.getText().toString().replaceAll(",",".")); // Si revienta significa que hay un error
                        } catch(Exception ex) {
                            refundAmount.setError(getString(R.string.debe_ser_correcto));
                        }

                        try {
                            Double.parseDouble(refundMoney.getText().toString().replaceAll(",",".")); // Si revienta significa que hay un error
                        } catch(Exception ex) {
                            refundMoney.setError(getString(R.string.debe_ser_correcto));
                        }

                    }

                } else {

                    // Sacamos mensaje de error si no pasa por el primer try porque no lo puede parsear
                    try {
                        // An empty field throws NumberFormatException here and gets the "must
                        // indicate" message; a field that parses gets no error.
                        BigDecimal.valueOf(Double.parseDouble(refundAmount.getText().toString().replaceAll(",",".")));
                    } catch(Exception ex) {
                        refundAmount.setError(getString(R.string.debe_indicar_cantidad));
                    }


                    try {
                        BigDecimal.valueOf(Double.parseDouble(refundMoney.getText().toString().replaceAll(",",".")));
                    } catch(Exception ex) {
                        // The money field's message includes the currency from preferences.
                        refundMoney.setError(getString(R.string.debe_indicar_dinero_devuelto) + " " + mPrefModel.getCurrency() + " "+ getString(R.string.salen_de_caja));
                    }

                }

            }
        });

        // set listener payment method spinner
        this.paymentMethodSpinner = (Spinner)  thisView.findViewById(R.id.spinner);
        // Both the closed spinner and its drop-down use spiner_item, filled from the
        // paymentMethod_arrays resource.
        ArrayAdapter<String> paymentMethodAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spiner_item, getResources().getStringArray(R.array.paymentMethod_arrays));
        paymentMethodAdapter.setDropDownViewResource(R.layout.spiner_item);
        this.paymentMethodSpinner.setAdapter(paymentMethodAdapter);
        paymentMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int pos, long id) {
                // Guardamos la posicion del metodo de pago seleccionado
                paymentMethod = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return builder.create();
    }

    /**
     * Interfaz callback.
     */
    public interface NoticeDialogListener {
        /**
         * amount and moneyOut are in cents and are negative outside recharge mode when positive
         * values were typed; paymentMethod is the spinner position.
         */
        public void onDoRefundClick(Integer amount, Integer moneyOut, Integer paymentMethod);
        /**
         * Called only by the close button.
         */
        public void onCancelarClick();
    }
}
