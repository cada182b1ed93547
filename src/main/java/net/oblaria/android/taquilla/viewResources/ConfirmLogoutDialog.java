package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.oblaria.android.taquilla.R;

/**
 * Dialogo de confirmación de desconexion.
 */

public class ConfirmLogoutDialog extends DialogFragment {
    /**
     * Interfaz para el listener.
     */
    public interface NoticeDialogListener {
        /**
         * Callback por la confirmacion al desconectarse.
         */
        public void onLogoutConfirm();
    }

    /**
     * Listener
     */
    private NoticeDialogListener olistener;

    /**
     * Construccion de la instancia
     * @param listener Callback
     * @return La instancia del dialogo
     */
    public static ConfirmLogoutDialog newInstance(NoticeDialogListener listener) {
        ConfirmLogoutDialog dialog = new ConfirmLogoutDialog();
        // Held in an instance field and called without a null check; a recreated dialog takes
        // the host activity as its listener.
        dialog.olistener = listener;

        return dialog;
    }

    /**
     * Inicializacion de componentes
     * @param savedInstanceState Bundle con informacion
     * @return La instancia del dialogo
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (olistener == null) olistener = (NoticeDialogListener) getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View thisView = inflater.inflate(R.layout.dialogo_confirmar_logout, null);

        // Boton aceptar
        Button aceptarbtn = (Button) thisView.findViewById(R.id.botonAceptar);
        aceptarbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmLogoutDialog.this.getDialog().dismiss();
                // Both buttons pop the whole back stack (null name with INCLUSIVE). Only accept
                // notifies the listener, and it does so after the pop.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                olistener.onLogoutConfirm();
            }
        });

        // Boton cerrar
        Button cerrarButton = (Button) thisView.findViewById(R.id.botonCerrar);
        cerrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmLogoutDialog.this.getDialog().dismiss();
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        builder.setView(thisView);
        return builder.create();
    }
}
