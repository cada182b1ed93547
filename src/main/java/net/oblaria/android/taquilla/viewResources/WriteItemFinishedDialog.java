/*
 * Shows the outcome of a write as a non-cancellable dialog whose close button dismisses it and
 * calls onCerrarClick. newInstance puts the result flag and the products in the arguments and the
 * listener in a field. onCreateDialog reads only the flag: it keeps the success layout when the
 * flag is true and swaps in the error message and icon when it is false.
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
import net.oblaria.android.taquilla.dto.ProductData;

public class WriteItemFinishedDialog extends DialogFragment {
	/**
	 * Held by this instance; a recreated dialog takes the host activity as its listener.
	 */
	private NoticeDialogListener mListener;
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// After recreation the listener comes from the host activity only if it implements the
		// interface; otherwise it stays null and closing only dismisses.
		if (mListener == null && getActivity() instanceof NoticeDialogListener) mListener = (NoticeDialogListener) getActivity();
		// Needs the arguments set by newInstance; getArguments() is null for an instance built any
		// other way.
		Boolean result = getArguments().getBoolean("data");
		

	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    LayoutInflater inflater = getActivity().getLayoutInflater();

	    View dialogoGrabarTarjetaView = inflater.inflate(R.layout.dialogo_confirmacion_grabar_tarjeta, null);
	    this.setCancelable(false);
	    builder.setView(dialogoGrabarTarjetaView);
	    
	    if (!result){
            TextView mensaje = dialogoGrabarTarjetaView.findViewById(R.id.mensaje);
            mensaje.setText(getActivity().getString(R.string.tarjeta_grabada_error));
            
            ImageView iconOk = (ImageView) dialogoGrabarTarjetaView.findViewById(R.id.icon_record_ok);
            iconOk.setVisibility(View.GONE);
            ImageView iconError = (ImageView) dialogoGrabarTarjetaView.findViewById(R.id.icon_record_error);
            iconError.setVisibility(View.VISIBLE);
	    }
	    // Add action buttons
		Button cerrar = dialogoGrabarTarjetaView.findViewById(R.id.botonCerrar);
		cerrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getDialog().dismiss();
                
                if (mListener != null)
            	    mListener.onCerrarClick();
            }
        });

	    return builder.create();
	  }
	
	public interface NoticeDialogListener {
        public void onCerrarClick();            
    }
	
	public static WriteItemFinishedDialog newInstance(NoticeDialogListener listener, Boolean b, ProductData[] p) {
		WriteItemFinishedDialog d = new WriteItemFinishedDialog();
	    d.mListener = listener;

	    Bundle args = new Bundle();
	    args.putBoolean("data", b);
	    args.putSerializable("products", p);
	    d.setArguments(args);

	    return d;
	}    

}
