/*
 * Asks the user to pick one of two actions in a custom layout that also has a close button. Every
 * button dismisses the dialog and clears the fragment back stack. The two choice buttons then call
 * onItemDuplicateClick or onItemTransferenceClick on the listener set by newInstance. The close
 * button notifies nobody.
 */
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

public class ItemDuplicateTypeDialog extends DialogFragment {

    public interface NoticeDialogListener {
        public void onItemDuplicateClick();

        public void onItemTransferenceClick();
    }

    // Use this instance of the interface to deliver action events
    private static NoticeDialogListener mListener;

    /**
     * No arguments or per-instance state are set; the only thing configured is the shared
     * listener.
     */
    public static ItemDuplicateTypeDialog newInstance(NoticeDialogListener listener) {
        ItemDuplicateTypeDialog dialog = new ItemDuplicateTypeDialog();
        mListener = listener;
        return dialog;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View vw = inflater.inflate(R.layout.dialogo_tipo_duplicado, null);
        builder.setView(vw);

        Button btnCerrar = (Button) vw.findViewById(R.id.botonCerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ItemDuplicateTypeDialog.this.getDialog().dismiss();
                // Passing a null name together with POP_BACK_STACK_INCLUSIVE pops every entry on
                // the back stack, not just the top one.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        Button buttonPulsera = (Button) vw.findViewById(R.id.boton_pulsera);
        buttonPulsera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ItemDuplicateTypeDialog.this.getDialog().dismiss();
                // The back stack is cleared before the callback runs, so the listener starts from
                // an empty back stack.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null) {
                    mListener.onItemDuplicateClick();
                }
            }
        });

        Button buttonTarjeta = (Button) vw.findViewById(R.id.boton_tarjeta);
        buttonTarjeta.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ItemDuplicateTypeDialog.this.getDialog().dismiss();
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null) {
                    mListener.onItemTransferenceClick();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
