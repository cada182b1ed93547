package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.models.PreferencesModel;

/**
 * Handler para el popup de confirmacion del precio del item.
 */

public class ConfirmItemPriceAmountDialog extends DialogFragment {
    private String lasts=null;
    private PreferencesModel preferencesModel=null;
    private TextView itemPriceAmount=null;
    private Button confirmItemPriceButton=null;
    /**
     * Static, so the latest newInstance call sets the listener for every instance of this dialog.
     */
    private static NoticeDialogListener mListener;

    /**
     * Callback de la activity que gestiona el evento
     */
    public interface NoticeDialogListener {
        public void onConfirmPriceClick(Integer amount);
    }

    /**
     * Constructor por defecto (no hacemos nada)
     */
    public ConfirmItemPriceAmountDialog(){
        // Nada
    }

    /**
     * Construccion de la instancia
     * @param listener Callback de la activity
     * @return La instancia del fragment
     */
    public static ConfirmItemPriceAmountDialog newInstance(NoticeDialogListener listener, Integer amount) {
        mListener = listener;

        ConfirmItemPriceAmountDialog instance = new ConfirmItemPriceAmountDialog();

        // amount is in cents and becomes the text shown, which is later parsed back. For example,
        // 1250 gives "12.5" and 1234 gives "12.34". The separator is forced to '.' so
        // Double.parseDouble can read the text in any locale. "#.##" has no grouping, so 123456
        // gives "1234.56".
        if(amount!=null) {
            DecimalFormatSymbols symbol = new DecimalFormatSymbols(Locale.getDefault());
            symbol.setDecimalSeparator('.');

            DecimalFormat decimalFormat = new DecimalFormat("#.##", symbol);

            instance.lasts = decimalFormat.format(BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(100.0)));
        }
        // Kept in the arguments too, so a recreated dialog shows and charges the same amount.
        Bundle args = new Bundle();
        args.putString("lasts", instance.lasts);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Inicializacion del fragment
     * @param savedInstanceState Bundle con informacion a iniciar
     * @return la vista
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (lasts == null && getArguments() != null) lasts = getArguments().getString("lasts");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Read here only to get the currency shown next to the amount on the confirm button.
        preferencesModel = new PreferencesModel(getContext());

        try {
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View thisView = inflater.inflate(R.layout.dialogo_confirmar_precio_pulsera, null);

            builder.setView(thisView);

            confirmItemPriceButton = (Button) thisView.findViewById(R.id.buttonConfirm);
            confirmItemPriceButton.setText(getString(R.string.cobrar_item_devolucion, lasts, preferencesModel.getCurrency()));

            // Boton cerrar
            Button cerrarButton = (Button) thisView.findViewById(R.id.botonCerrar);
            cerrarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmItemPriceAmountDialog.this.getDialog().dismiss();
                    if (mListener != null) {
                        // Closing reports an amount of 0 instead of the shown price.
                        mListener.onConfirmPriceClick(0);
                    }
                }
            });
            confirmItemPriceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmItemPriceAmountDialog.this.getDialog().dismiss();
                    if (mListener != null) {
                        // Turns the text back into cents, so "12.5" gives 1250. intValue drops any
                        // fraction left after the multiplication. No amount charges 0.
                        mListener.onConfirmPriceClick(lasts == null ? 0 : BigDecimal.valueOf(Double.parseDouble(lasts)).multiply(BigDecimal.valueOf(100.0)).intValue());
                    }

                }
            });

            return builder.create();
        } catch (Exception ex) {
            Log.e("Error", "Cagada", ex);

            return null;
        }

    }

}
