package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.oblaria.android.taquilla.R;

/**
 * Handler para el popup de confirmacion de la documentacion de familia numerosa.
 */

public class ConfirmFamilyTypeDocumentationDialog extends DialogFragment {
    /**
     * Confirmation dialog for the large-family documentation. Confirming dismisses it first and
     * then notifies the listener.
     */
    private Button confirmButton=null;
    /**
     * Static, so each newInstance call replaces the listener for every instance of this dialog,
     * including one already on screen.
     */
    static NoticeDialogListener mListener;

    /**
     * Callback de la activity que gestiona el evento
     */
    public interface NoticeDialogListener {
        public void onConfirmDocumentationClick();
    }

    /**
     * Constructor por defecto (no hacemos nada)
     */
    public ConfirmFamilyTypeDocumentationDialog(){
        // Nada
    }

    /**
     * Construccion de la instancia
     * @param listener Callback de la activity
     * @return La instancia del fragment
     */
    public static ConfirmFamilyTypeDocumentationDialog newInstance(NoticeDialogListener listener) {
        mListener = listener;

        return new ConfirmFamilyTypeDocumentationDialog();
    }

    /**
     * Inicializacion del fragment
     * @param savedInstanceState Bundle con informacion a iniciar
     * @return la vista
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Any exception while inflating or wiring the layout is logged, and null is returned
        // instead of a dialog.
        try {
            // Get the layout inflater
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View thisView = inflater.inflate(R.layout.dialogo_confirmar_documentacion_familia_numerosa, null);

            builder.setView(thisView);

            confirmButton = (Button) thisView.findViewById(R.id.buttonConfirm);
            confirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmFamilyTypeDocumentationDialog.this.getDialog().dismiss();
                    // If no listener is set, the confirm button only closes the dialog.
                    if (mListener != null) {
                        mListener.onConfirmDocumentationClick();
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
