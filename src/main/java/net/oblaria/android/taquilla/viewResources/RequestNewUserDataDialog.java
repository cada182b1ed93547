/*
 * Dialog that collects a new user's email, name and extra data fields and hands the filled
 * UserData to a listener. newInstance stores the listener in a static field shared by every
 * instance, so the last call sets it for all. It also keeps the UserData both in a field and in
 * the arguments bundle. onCreateDialog fills the inputs from that data and lists its fields
 * through NewUserDataAdapter. Create writes the edited values back into the same object before
 * calling onCreate.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Arrays;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.UserDataField;
import net.oblaria.android.taquilla.util.Util;

/**
 * Clase que muestra al usuario el diálogo para poder introducir los datos de nuevos usuarios.
 *
 */
public class RequestNewUserDataDialog extends DialogFragment {

    public interface NoticeDialogListener {
        public void onCreate(UserData user);
        public void onCancelarClick();
    }

    public static RequestNewUserDataDialog newInstance(NoticeDialogListener nl, UserData lasts) {
        // Static: a later newInstance call replaces the listener of any dialog already shown.
        mListener = nl;
        RequestNewUserDataDialog databaseDialog = new RequestNewUserDataDialog();
        // lasts must not be null. onCreateDialog reads lasts.userDataFields without a null check;
        // the arguments give it back to a recreated dialog.
        databaseDialog.lasts = lasts;
        Bundle args = new Bundle();
        args.putSerializable("lasts", lasts);
        databaseDialog.setArguments(args);
        return databaseDialog;
    }// end_method

    static NoticeDialogListener mListener = null;

    private UserData lasts = null;
    private EditText emailInput = null;
    private EditText nameInput = null;
    private Button buttonCreate = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After the framework recreates the fragment the field is null, so the object is taken
        // back from the arguments.
        if (lasts == null) lasts = (UserData) getArguments().getSerializable("lasts");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View vista = inflater.inflate(R.layout.dialogo_datos_nuevo_usuario, null);
        builder.setView(vista);
        // The dialog cannot be closed by back or an outside touch; only the two buttons dismiss
        // it.
        this.setCancelable(false);

        emailInput =  (EditText) vista.findViewById(R.id.email_socio);
        if(lasts != null) emailInput.setText(lasts.email);
        emailInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        nameInput =  (EditText) vista.findViewById(R.id.nombre_socio);
        if(lasts != null) nameInput.setText(lasts.nombre);
        nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        ListView userfields = (ListView) vista.findViewById(R.id.fieldslist);
        Log.w("ea","wekeeee: "+ (lasts.userDataFields != null ? lasts.userDataFields.length : 0));
        // With no fields the adapter gets a null list rather than an empty one.
        final NewUserDataAdapter uda = new NewUserDataAdapter(getActivity(), lasts.userDataFields != null? Arrays.asList(lasts.userDataFields) : null);
        userfields.setAdapter(uda);
        uda.notifyDataSetChanged();

        buttonCreate = (Button) vista.findViewById(R.id.buttonCreate);

        Button botonCancelar = (Button) vista.findViewById(R.id.botonCerrar);
        botonCancelar.setOnClickListener(new OnClickListener(){
            @Override public void onClick(View v) {
                // The dialog is dismissed before the listener is told.
                RequestNewUserDataDialog.this.getDialog().dismiss();
                if(mListener != null) {
                    mListener.onCancelarClick();
                }
            }//end_onclick
        });

        buttonCreate.setOnClickListener(new OnClickListener(){
            @Override public void onClick(View v) {
                // An invalid email only shows a toast and leaves the dialog open with its input.
                if(Util.validarEmail(emailInput.getText().toString())){
                    if(mListener != null) {

                        // The fields edited in the list come from the adapter's vhList map and
                        // replace lasts.userDataFields.
                        UserDataField[] udfs =  uda.vhList.values().toArray(new UserDataField[uda.vhList.values().size()]);

                        lasts.userDataFields = udfs;
                        lasts.nombre = nameInput.getText().toString();
                        lasts.email = emailInput.getText().toString();

                        // The caller receives the same UserData object it passed in, now changed.
                        mListener.onCreate(lasts);
                    }//end_if
                    // The dialog closes after a valid email even when no listener is set.
                    RequestNewUserDataDialog.this.getDialog().dismiss();
                }else{
                    Toast.makeText(getActivity(), getString(R.string.introduce_un_email_valido), Toast.LENGTH_SHORT).show();
                }//end_if

            }//end_onclick
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }//end_ondialog
}//end_class
