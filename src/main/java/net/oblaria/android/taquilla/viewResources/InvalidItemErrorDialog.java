/*
 * Shows an error dialog with one close button. It uses a custom layout whose text shows either a
 * caller-supplied message or a fixed invalid-card string, with the error icon shown and the
 * success icon hidden. A caller builds it through one of the newInstance factories. Both set the
 * listener; the second also stores the message in the fragment arguments. onCreateDialog reads
 * those values back and wires the close button to dismiss the dialog and then notify the listener.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.oblaria.android.taquilla.R;

public class InvalidItemErrorDialog extends DialogFragment {

    /**
     * A null message means the default string resource is shown. Whenever arguments exist,
     * onCreateDialog overwrites this field from them.
     */
    private String message = null;

    /* Listener passed to newInstance that receives the dialog's button events. */
    public interface NoticeDialogListener {
        public void onCerrarClick();
    }

    // Use this instance of the interface to deliver action events
    private NoticeDialogListener mListener = null;

    /**
     * No arguments are set here, so a recreated instance shows the default text. It gets a
     * listener back only if the host activity implements the interface.
     */
    public static InvalidItemErrorDialog newInstance(NoticeDialogListener listener) {
        InvalidItemErrorDialog dialog = new InvalidItemErrorDialog();
        dialog.mListener = listener;
        return dialog;
    }

    public static InvalidItemErrorDialog newInstance(NoticeDialogListener listener, String message) {
        InvalidItemErrorDialog dialog = new InvalidItemErrorDialog();
        dialog.mListener = listener;
        dialog.message = message;
        Bundle args = new Bundle();
        args.putString("message", message);
        // Fields are lost when the fragment is recreated, but arguments are kept. That is why the
        // message is stored here as well as in the field.
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A recreated dialog gets its message back from the arguments and the host activity as
        // its listener.
        if (mListener == null && getActivity() instanceof NoticeDialogListener) mListener = (NoticeDialogListener) getActivity();
        if (getArguments() != null) message = getArguments().getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The layout holds both a success icon and an error icon; the two visibility calls below
        // pick the error one.
        View vw = inflater.inflate(R.layout.dialogo_confirmacion_grabar_tarjeta, null);
        builder.setView(vw);

        if (message == null) {
            ((TextView) vw.findViewById(R.id.mensaje)).setText(this.getActivity().getString(R.string.tarjeta_invalidada));
        } else {
            ((TextView) vw.findViewById(R.id.mensaje)).setText(message);
        }

        ((ImageView) vw.findViewById(R.id.icon_record_ok)).setVisibility(View.GONE);
        ((ImageView) vw.findViewById(R.id.icon_record_error)).setVisibility(View.VISIBLE);

        Button btnCerrar = (Button) vw.findViewById(R.id.botonCerrar);
        btnCerrar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener is null-checked because it stays null when no listener was passed
                // and the activity does not implement the interface.
                InvalidItemErrorDialog.this.getDialog().dismiss();
                if (mListener != null) {
                    mListener.onCerrarClick();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
