/*
 * Collects a username, password and optional device uuid in a dialog that cannot be cancelled,
 * then checks them through a chain of background tasks. Stored credentials are reset to empty
 * strings each time the dialog is built. On the button, valid input is written to the preferences
 * and GetConfigurationTask runs; a non-null result starts GetProductDataTask, whose products are
 * stored before SetNotifyIdTask runs, and only that last task dismisses the dialog and reports
 * true to the listener. A null result clears the stored credentials again and marks both fields
 * with an error. The listener is held statically and set by newInstance.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.dto.SecurityConf;
import net.oblaria.android.taquilla.models.GetConfigurationTask;
import net.oblaria.android.taquilla.models.GetProductDataTask;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.models.SetNotifyIdTask;

public class RequestUserAuthDialog extends DialogFragment {

    public interface NoticeDialogListener {
        public void onCredentialsFilled(Boolean ok);
    }

    /**
     * Static and shared by all instances; newInstance overwrites it.
     */
    static NoticeDialogListener mListener;

    private EditText authUsername = null;
    private EditText authPassword = null;
    private EditText authUuid = null;
    private Button searchButton = null;

    public static RequestUserAuthDialog newInstance(NoticeDialogListener mListener) {
        RequestUserAuthDialog.mListener = mListener;
        return new RequestUserAuthDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View viewInflated = inflater.inflate(R.layout.dialogo_introducir_user_auth, null);

        builder.setView(viewInflated);

        // Back press and outside taps do not close the dialog; the only dismiss here is at the end
        // of the successful task chain.
        setCancelable(false);

        final PreferencesModel mPrefModel = new PreferencesModel(getContext());

        // Resets stored credentials to empty strings every time the dialog is created, before any
        // input is read.
        mPrefModel.setUser("");
        mPrefModel.setPass("");
        mPrefModel.setUuid("");

        authUsername = viewInflated.findViewById(R.id.auth_username);
        authUsername.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        authPassword = viewInflated.findViewById(R.id.auth_pass);
        authPassword.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        authUuid = viewInflated.findViewById(R.id.auth_uuid);
        authUuid.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);

        searchButton = viewInflated.findViewById(R.id.buttonCheckConfiguration);

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Clears earlier error marks so each press shows only the errors of the current
                // input.
                authUsername.setError(null);
                authPassword.setError(null);

                // A uuid error is shown only when no uuid is stored and the field is empty; it
                // does not stop the username and password check below, and any non-empty uuid
                // field always overwrites the stored one.
                if (mPrefModel.getUuid() == null && authUuid.getText().toString().length() == 0) {
                    authUuid.setError(getString(R.string.error_uuid));
                } else if (authUuid.getText().toString().length() > 0) {
                    mPrefModel.setUuid(authUuid.getText().toString());
                }

                // Both fields must be non-empty to store them and start the network chain.
                if (authUsername.getText().toString().length() > 0 && authPassword.getText().toString().length() > 0) {
                    // Usuario y contraseña introducidos
                    mPrefModel.setUser(authUsername.getText().toString());
                    mPrefModel.setPass(authPassword.getText().toString());

                    if (mPrefModel.getUuid() == null && authUuid.getText().toString().length() > 0) {
                        mPrefModel.setUuid(authUuid.getText().toString());
                    }

                    Toast.makeText(getActivity(), getString(R.string.cargandoConfiguracion), Toast.LENGTH_LONG).show();

                    (new GetConfigurationTask() {
                        @Override
                        public void onProgressUpdate(SecurityConf... params) {
                            if (params != null && params.length > 0 && params[0] != null) {

                                (new GetProductDataTask() {
                                    @Override
                                    public void onPostExecute(final ProductData[] pd) {
                                        Log.w("Opciones", "Vuelta de busqueda de productos");
                                        // Products are saved before the notify task starts, so
                                        // they are stored even if that task's result is not used.
                                        mPrefModel.setProducts(pd);

                                        (new SetNotifyIdTask() {
                                            @Override
                                            protected void onPostExecute(Integer integer) {
                                                // Dismissal and the true callback happen only after
                                                // all three tasks have run in order.
                                                RequestUserAuthDialog.this.getDialog().dismiss();
                                                if (mListener != null) {
                                                    mListener.onCredentialsFilled(true);
                                                }
                                            }
                                        }).execute(getActivity(), true);

                                    }
                                }).execute(getActivity());

                            } else {
                                // A missing configuration clears the just-stored credentials and
                                // flags both fields and a toast with the same message.
                                mPrefModel.setUser("");
                                mPrefModel.setPass("");
                                mPrefModel.setUuid("");
                                authUsername.setError(getString(R.string.preference2error));
                                authPassword.setError(getString(R.string.preference2error));
                                Toast.makeText(getActivity(), getString(R.string.preference2error), Toast.LENGTH_LONG).show();
                            }
                        }
                    }).execute(getActivity());

                } else if (authUsername.getText().toString().length() == 0) {
                    authUsername.setError(getString(R.string.preference2error));
                } else if (authPassword.getText().toString().length() == 0) {
                    authPassword.setError(getString(R.string.preference2error));
                } else {
                    authUsername.setError(getString(R.string.preference2error));
                    authPassword.setError(getString(R.string.preference2error));
                    Toast.makeText(getActivity(), getString(R.string.preference2error), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }
}
