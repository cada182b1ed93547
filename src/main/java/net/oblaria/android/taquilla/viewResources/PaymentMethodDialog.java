/*
 * Offers cash, card, bank transfer and continue-purchase choices plus a cancel button. The dialog
 * cannot be dismissed by back or an outside touch, so it closes through one of its five buttons.
 * Each button dismisses the dialog, clears the fragment back stack and then calls its own method
 * on the listener set by newInstance. Unlike the duplicate-type dialog, cancel also notifies the
 * listener.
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

public class PaymentMethodDialog extends DialogFragment {

    public interface NoticeDialogListener {
        public void onCancelarClick();

        public void onCashClick();

        public void onCCardClick();

        public void onBankTransferClick();

        public void onContinuePurchaseClick();
    }

    // Use this instance of the interface to deliver action events
    private static NoticeDialogListener mListener;

    public static PaymentMethodDialog newInstance(NoticeDialogListener listener) {
        PaymentMethodDialog dialog = new PaymentMethodDialog();
        mListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View vw = inflater.inflate(R.layout.dialogo_tipo_pago, null);
        // Blocks back-press and outside-touch dismissal, which would close the dialog without any
        // listener method being called.
        this.setCancelable(false);
        builder.setView(vw);

        Button btnCerrar = (Button) vw.findViewById(R.id.botonCerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaymentMethodDialog.this.getDialog().dismiss();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every back stack entry, and this
                // happens before the listener runs.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null) {
                    // Cancel is reported like any other choice, so the listener is told the dialog
                    // was left without a payment method.
                    mListener.onCancelarClick();
                }
            }
        });

        Button buttonCash = (Button) vw.findViewById(R.id.boton_cash);
        buttonCash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaymentMethodDialog.this.getDialog().dismiss();
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null) {
                    // The dialog is already dismissed and the back stack cleared when this runs,
                    // so the listener builds whatever screen follows from scratch.
                    mListener.onCashClick();
                }
            }
        });

        Button buttonCC = (Button) vw.findViewById(R.id.boton_ccard);
        buttonCC.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaymentMethodDialog.this.getDialog().dismiss();
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null) {
                    mListener.onCCardClick();
                }
            }
        });

        Button buttonBT = (Button) vw.findViewById(R.id.boton_transf);
        buttonBT.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaymentMethodDialog.this.getDialog().dismiss();
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null) {
                    // Each payment button maps to exactly one listener method; adding a method
                    // means adding a button wired the same way.
                    mListener.onBankTransferClick();
                }
            }
        });

        Button buttonCP = (Button) vw.findViewById(R.id.boton_continue_purchase);
        buttonCP.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PaymentMethodDialog.this.getDialog().dismiss();
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                if (mListener != null) {
                    // Continuing the purchase is handled like the payment buttons; what it leads
                    // to is decided only by the listener.
                    mListener.onContinuePurchaseClick();
                }
            }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
