/*
 * Shows the day's cash, card and bank transfer totals, their sum and the operation count, all read
 * from PreferencesModel, and collects an incidence note and two difference texts for closing the
 * day. The totals are stored in cents and shown in units with the currency appended. The
 * close-operations button passes the three texts unparsed to onCloseOpsClick, and the close button
 * calls onCancelarClick; both dismiss first. The dialog can't be cancelled by back or an outside
 * touch, so only these buttons end it.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.models.PreferencesModel;

/**
 * Handler para el popup de resumen de la caja diaria.
 */

public class DailyMoneyStatusDialog extends DialogFragment {
    private TextView totalAmount=null;
    private TextView cashText=null;
    private TextView ccardText=null;
    private TextView btransText=null;
    private TextView totalopsInput=null;
    private EditText incidence=null;
    private EditText cashDiference =null;
    private EditText ccardDiference =null;
    private Button cerrarCaja=null;

    /**
     * Held by this instance; a recreated dialog takes the host activity as its listener.
     */
    NoticeDialogListener mListener;

    /**
     * Constructor.
     * @param listener Callback de la activity
     * @return Intancia del fragment
     */
    public static DailyMoneyStatusDialog newInstance(NoticeDialogListener listener) {
        DailyMoneyStatusDialog dialog = new DailyMoneyStatusDialog();
        dialog.mListener = listener;

        return dialog;
    }

    /**
     * Crea el dialogo.
     * @param savedInstanceState Bundle con informacion
     * @return La instancia del popup
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog restored without newInstance has no listener, so the host activity is cast to
        // one; the activity must implement NoticeDialogListener or the cast throws
        // ClassCastException.
        if (mListener == null) mListener = (NoticeDialogListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View thisView = inflater.inflate(R.layout.dialogo_caja_diaria, null);

        builder.setView(thisView);

        // No permitir que se cierre si no es pulsando el boton
        setCancelable(false);

        PreferencesModel mPrefModel = new PreferencesModel(getContext());

        totalAmount=(TextView)thisView.findViewById(R.id.total_amount);
        cashText=(TextView)thisView.findViewById(R.id.cash_amount);
        ccardText=(TextView)thisView.findViewById(R.id.ccard_amount);
        btransText=(TextView)thisView.findViewById(R.id.btrans_amount);
        totalopsInput=(TextView)thisView.findViewById(R.id.total_operations);

        incidence=(EditText)thisView.findViewById(R.id.incidence);
        // Done shows as the keyboard action and is handled by DoneOnEditorActionListener, which
        // hides the keyboard. NO_EXTRACT_UI keeps the keyboard from taking over the screen with a
        // full-screen editor.
        incidence.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        incidence.setOnEditorActionListener(new DoneOnEditorActionListener());

        cashDiference =(EditText)thisView.findViewById(R.id.cash_difference);
        cashDiference.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        cashDiference.setOnEditorActionListener(new DoneOnEditorActionListener());

        ccardDiference =(EditText)thisView.findViewById(R.id.ccard_difference);
        ccardDiference.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        ccardDiference.setOnEditorActionListener(new DoneOnEditorActionListener());

        // Uses the default locale's symbols, so the separator follows the device, and shows up to
        // two decimals: 1250 cents shows as 12.5.
        DecimalFormat df = new DecimalFormat("#.##");
        // Each stored cent total is divided by 100; a total in cents never has more than two
        // decimals after this, so the format never rounds it.
        BigDecimal bCap=BigDecimal.valueOf(mPrefModel.getCashTotal()).divide(BigDecimal.valueOf(100.0));
        BigDecimal bCC=BigDecimal.valueOf(mPrefModel.getCCardTotal()).divide(BigDecimal.valueOf(100.0));
        BigDecimal bTR=BigDecimal.valueOf(mPrefModel.getBankTransferTotal()).divide(BigDecimal.valueOf(100.0));

        // Sum of the three converted totals: 1000, 250 and 5 cents give 10 + 2.5 + 0.05 = 12.55.
        BigDecimal bTO=bCap.add(bCC).add(bTR);

        totalAmount.setText(df.format(bTO) + " " + mPrefModel.getCurrency());
        cashText.setText(df.format(bCap) + " " + mPrefModel.getCurrency());
        ccardText.setText(df.format(bCC) + " " + mPrefModel.getCurrency());
        btransText.setText(df.format(bTR) + " " + mPrefModel.getCurrency());
        // findViewById returns null when the inflated layout has no view with this id; the count
        // is then not shown.
        if (totalopsInput!=null)
            totalopsInput.setText(""+mPrefModel.getVentasTotal());

        // Boton cerrar
        Button cerrarButton = (Button) thisView.findViewById(R.id.botonCerrar);
        cerrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyMoneyStatusDialog.this.getDialog().dismiss();
                if (mListener != null) {
                    mListener.onCancelarClick();
                }

            }
        });

        cerrarCaja = (Button) thisView.findViewById(R.id.buttonCloseOps);
        cerrarCaja.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DailyMoneyStatusDialog.this.getDialog().dismiss();

                if (mListener != null) {
                    // The texts go as typed, possibly empty, and any parsing is left to the
                    // listener.
                    mListener.onCloseOpsClick(incidence.getText().toString(),cashDiference.getText().toString(),ccardDiference.getText().toString());
                }
            }
        });
        return builder.create();
    }

    /**
     * Callback para el dialogo.
     */
    public interface NoticeDialogListener {
        public void onCloseOpsClick(String inc, String cash, String ccard);
        public void onCancelarClick();
    }

    /**
     * Listener que oculta el teclado al pulsar la accion de terminar.
     */
    class DoneOnEditorActionListener implements TextView.OnEditorActionListener {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true consumes the Done action after hiding the keyboard; any other action
            // returns false and gets default handling.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        }
    }

}
