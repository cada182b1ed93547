/*
 * Shows a settings popup whose title and message come from the fragment arguments, with the
 * integer codigo choosing its buttons. Code 2 adds a second button that only dismisses. Code 3
 * hides the message, shows an edit field prefilled with the message text, turns the second button
 * into cancel and the close button into save. Save sends the typed text and the stored
 * finCodigoSesion to onGuardarClick. Any other code shows just the close button. Built on the
 * platform DialogFragment, with a target fragment to recover the listener.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.oblaria.android.taquilla.R;

/**
 * Handler para el popup de edicion de ajustes de la app.
 */

public class EditSettingsDialog extends DialogFragment {
    /**
     * Held by this instance; a restored dialog takes its target fragment, the settings screen
     * that opened it, as its listener.
     */
    NoticeDialogListener mListener;

    /**
     * Callback al guardar el valor introducido.
     */
    public interface NoticeDialogListener {
        public void onGuardarClick(String uuid, int finCodigoSesion);
    }

    /**
     * Constructor.
     * @param listener Callback
     * @param title Titulo
     * @param msg Mensaje
     * @param codigo Tipo
     * @param finCodigoSesion Valor que se devuelve al guardar
     * @return Instancia del fragment
     */
    public static EditSettingsDialog newInstance(NoticeDialogListener listener, String title, String msg, int codigo, int finCodigoSesion) {
        EditSettingsDialog instance = new EditSettingsDialog();
        instance.mListener = listener;
        // Only a listener that is a platform Fragment is recorded as target, which onCreateDialog
        // reads back when mListener is null.
        if (listener instanceof Fragment) instance.setTargetFragment((Fragment) listener, 0);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("msg", msg);
        args.putInt("codigo", codigo);
        // finCodigoSesion is kept under the key "amount" and handed back unchanged on save.
        args.putInt("amount", finCodigoSesion);
        instance.setArguments(args);

        return instance;
    }

    /**
     * Crea el dialogo.
     * @param savedInstanceState Bundle
     * @return instancia del dialogo
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A restored instance has no listener in its field, so the target fragment is cast to the
        // listener.
        if (mListener == null) mListener = (NoticeDialogListener) getTargetFragment();
        String title = getArguments().getString("title");
        String msg = getArguments().getString("msg");
        int codigo = getArguments().getInt("codigo");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View thisView = inflater.inflate(R.layout.dialogo_editar_preferencias, null);

        builder.setView(thisView);

        TextView tituloText=(TextView) thisView.findViewById(R.id.titulo);
        tituloText.setText(title);

        TextView msgText=(TextView) thisView.findViewById(R.id.mensaje);
        msgText.setText(msg);

        // Boton cerrar
        Button cerrarButton = (Button) thisView.findViewById(R.id.botonCerrar);
        // Dismiss only; for code 3 this listener is replaced by the save action.
        cerrarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditSettingsDialog.this.getDialog().dismiss();
            }
        });

        // Boton Reintentar
        if (codigo==2){
            Button reintentarButton = (Button) thisView.findViewById(R.id.botonReintentar);
            reintentarButton.setVisibility(View.VISIBLE);
            reintentarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditSettingsDialog.this.getDialog().dismiss();
                }
            });
        }

        // Boton Introducir
        if (codigo==3){

            // Same view as msgText above; it is hidden so the edit field takes its place.
            TextView mensajeInputUsId= (TextView)thisView.findViewById(R.id.mensaje);
            mensajeInputUsId.setVisibility(View.GONE);
            final EditText inputUsIdText= (EditText)thisView.findViewById(R.id.uuid);
            inputUsIdText.setVisibility(View.VISIBLE);
            inputUsIdText.setText(msg);

            // Botones
            Button reintentarButton = (Button) thisView.findViewById(R.id.botonReintentar);
            reintentarButton.setVisibility(View.VISIBLE);
            reintentarButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditSettingsDialog.this.getDialog().dismiss();
                }
            });
            // Retry becomes cancel and close becomes save. The save listener set next replaces the
            // earlier dismiss-only one, since a view holds one click listener.
            reintentarButton.setText(R.string.cancelar_dialog);
            Button botonCerrar = (Button) thisView.findViewById(R.id.botonCerrar);
            botonCerrar.setText(R.string.guardar_dialog);
            botonCerrar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is called before the dialog closes, with the returned value
                    // read from the arguments.
                    mListener.onGuardarClick(inputUsIdText.getText().toString(), getArguments().getInt("amount"));
                    EditSettingsDialog.this.getDialog().dismiss();

                }
            });
        }
        return builder.create();
    }

}
