/*
 * Shows a dialog that asks for a tag and, when the keyboard-reader preference is on, reads it from
 * a hidden text field that a keyboard-emulating reader types into. The close button dismisses the
 * dialog and clears the fragment back stack. Text typed into the field is buffered until a newline
 * arrives, then handed to the listener and the field is emptied for the next read. The listener is
 * kept in a static field set by newInstance, so the most recent newInstance call decides who
 * receives reads.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.models.PreferencesModel;

public class RequestTagDialog extends DialogFragment {

    public interface RequestTagDialogListener {
        public void onKeyboardRead(String read);
    }

    /**
     * Static, so it is shared by every instance; each newInstance call replaces the listener for
     * all of them.
     */
    private static RequestTagDialogListener mListener;

    private EditText keyboardEmulationInputDialog = null;

    /**
     * The listener is only set here; an instance built with the plain constructor uses whatever
     * listener an earlier newInstance call stored.
     */
    public static RequestTagDialog newInstance(RequestTagDialogListener mListener) {
        RequestTagDialog dialog = new RequestTagDialog();
        RequestTagDialog.mListener = mListener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View viewInflated = inflater.inflate(R.layout.dialogo_solicitar_tarjeta, null);

        Button close = viewInflated.findViewById(R.id.botonCerrar);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RequestTagDialog.this.getDialog().dismiss();
                // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack,
                // not only this dialog.
                getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        });

        builder.setView(viewInflated);

        PreferencesModel preferencesModel = new PreferencesModel(getContext());
        // Only when the preference is on is the field shown and the watcher attached; otherwise
        // the field stays null and no read is ever reported.
        if (preferencesModel.keyboardReader()){
            Log.w("weke", "Entramos a configurar");
            keyboardEmulationInputDialog = viewInflated.findViewById(R.id.keyboardEmulationInputDialog);
            keyboardEmulationInputDialog.setVisibility(View.VISIBLE);

            keyboardEmulationInputDialog.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View view, boolean b) {
                    try {
                        // Hides the soft keyboard for whichever view holds focus; any exception
                        // here, such as when no view has focus, is ignored.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
            });
            // Focus is requested so the reader's keystrokes land in this field without a tap.
            keyboardEmulationInputDialog.requestFocus();
            keyboardEmulationInputDialog.addTextChangedListener(watcher);
        }
        // Create the AlertDialog object and return it
        return builder.create();
    }


    /**
     * Created per instance as a field initializer, so it exists before onCreateDialog attaches it.
     */
    private TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence inputString, int i, int i1, int i2) {
            // Example: the reader sends "AB12\n", the listener gets "AB12" and the field is
            // cleared; clearing fires this method again with empty text, which has no newline, so
            // nothing is reported twice.
            if (-1 != inputString.toString().indexOf("\n")) {
                if (mListener != null)
                    mListener.onKeyboardRead(inputString.toString().trim().replace("\n", ""));
                keyboardEmulationInputDialog.setText("");
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
}
