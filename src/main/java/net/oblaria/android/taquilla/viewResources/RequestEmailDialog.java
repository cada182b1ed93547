package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.util.Util;

/**
 * Clase que representa la ventana de dialog que se mostrara al usuario para
 * que introduzca cual va a ser la direccion de correo del socio que
 * se quiere buscar.
 */
public class RequestEmailDialog extends DialogFragment {

	/**
	 * Interfaz que implementaran los clientes que requieran esta ventana
	 * 
	 * Esta interfaz nos permitira obtener el evento de clicado en el
	 * boton de buscar y obtener de esa manera la informacion que haya
	 * sido introducida en el que sera el filtro para buscar el socio
	 * en la base de datos.
	 */
    public interface NoticeDialogListener {
    	public void findByEmail(String userid);
    	public void findByName(String lastns);
    	public void onCancelarClick();
    }
    
    /**
     * The two strings prefill the name and email boxes with the previous search.
     */
    public static RequestEmailDialog newInstance( String lastns, String lasts) {
    	RequestEmailDialog databaseDialog = new RequestEmailDialog();
    	databaseDialog.lastns = lastns;
    	databaseDialog.lasts = lasts;
      return databaseDialog;
    }//end_method
    
    /**
     * The listener may stay null, and every call to it is guarded.
     */
    public void setListener (NoticeDialogListener mListener){
    	this.mListener = mListener;
    }//end_method
    
    private NoticeDialogListener mListener = null;

    private String lastns = null;
    private String lasts = null;
    private EditText nameInput = null;
    private EditText emailInput = null;
    private Button searchButton = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View vista = inflater.inflate(R.layout.dialogo_introducir_email, null);
        builder.setView(vista);

    	nameInput =  (EditText) vista.findViewById(R.id.nombre_socio);
    	if(lastns != null) nameInput.setText(lastns);
    	nameInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
    	/**
    	 * Cuando el usuario coloca el foco en esta caja de texto la otra caja queda vacia de contenido porque es como si
    	 * volviera a empezar una nueva busqueda
    	 */
    	nameInput.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// emailInput is assigned further down. This callback only runs after the dialog is
				// shown, when the field is already set.
				if(hasFocus) emailInput.setText("");
			}//end_onFocusChange
		});
    	
    	emailInput =  (EditText) vista.findViewById(R.id.email_socio);
    	if(lasts != null) emailInput.setText(lasts);
    	emailInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
    	
    	searchButton = (Button) vista.findViewById(R.id.buttonCreate);
    	
    	/**
    	 * Cuando el usuario coloca el foco en esta caja de texto la otra caja queda vacia de contenido porque es como si
    	 * volviera a empezar una nueva busqueda
    	 */
    	emailInput.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) nameInput.setText("");
			}//end_onFocusChange
		});
    	
    	Button botonCancelar = (Button) vista.findViewById(R.id.botonCerrar);
    	botonCancelar.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				RequestEmailDialog.this.getDialog().dismiss();
				if(mListener != null) mListener.onCancelarClick();
			}//end_onclick
    	});
    	
    	searchButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The dialog closes before the input is checked, so invalid input also closes it
				// and only a toast remains.
				RequestEmailDialog.this.getDialog().dismiss();
				// The order sets the priority. A valid email is searched exactly. Otherwise,
				// non-empty email text becomes a prefix search with a trailing "%". Only then is
				// the name used the same way. Text already containing "%" is never sent.
				if(Util.validarEmail(emailInput.getText().toString())){
					if(mListener != null) mListener.findByEmail(emailInput.getText().toString());
				}else if(!emailInput.getText().toString().contains("%") && emailInput.getText().toString().length() > 0){
					if(mListener != null) mListener.findByEmail(emailInput.getText().toString()+"%");
				}else if(!nameInput.getText().toString().contains("%") && nameInput.getText().toString().length() > 0){
					if(mListener != null) mListener.findByName(nameInput.getText().toString()+"%");
					Toast.makeText(getActivity(), getString(R.string.recuerda_mayusculas), Toast.LENGTH_LONG).show();
				}else{
					// Reached when both boxes are empty or contain "%".
					Toast.makeText(getActivity(), getString(R.string.introduce_un_email_valido), Toast.LENGTH_LONG).show();
				}//end_if
			}//end_onclick
    	});
    	
        // Create the AlertDialog object and return it
        return builder.create();
    }//end_ondialog
}//end_class
