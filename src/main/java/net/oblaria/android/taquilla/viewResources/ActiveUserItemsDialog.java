/*
 * Shows the adapter's rows in a dialog whose title quotes a search term, and relays each row
 * action to a NoticeDialogListener. Invalidate and revalidate requests are wrapped in this class's
 * own ItemTaskFinishedListener, whose methods forward to the adapter's callback, so the row
 * updates when the host reports the outcome. The close button reports cancellation to the
 * listener, then dismisses the dialog and pops the back stack.
 */
package net.oblaria.android.taquilla.viewResources;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.UserData;

public class ActiveUserItemsDialog extends DialogFragment {
	public static String TAG = "dialogoconf";
	private NoticeDialogListener mListener;
	private String sTerm;
	private UserData[] data = null;
	private ActiveUserItemsDataAdapter oadpt = null;
	private ListView resultList = null;
	private TextView title = null;
	
	/**
	 * Wraps the adapter's callback so the host deals only with the dialog's type; the subclasses
	 * built in onCreateDialog forward both methods straight to lstner.
	 */
	public abstract class ItemTaskFinishedListener {
		protected ActiveUserItemsDataAdapter.ItemTaskFinishedListener lstner;
		public ItemTaskFinishedListener(ActiveUserItemsDataAdapter.ItemTaskFinishedListener listener){
			this.lstner=listener;
		}
		public abstract void onItemInvalidated();
		public abstract void onItemRevalidated();
	}
	/**
	 * Implemented by the host. onItemTemporalClick receives the day-card copy the adapter builds,
	 * not the user shown in the row.
	 */
	public interface NoticeDialogListener {
		public void onItemInvalidate(UserData ud, ItemTaskFinishedListener callBack);
		public void onItemRevalidate(UserData ud, ItemTaskFinishedListener callBack);
		public void onItemDuplicateClick(UserData ud);
		public void onItemTemporalClick(UserData ud);
		public void onItemActivate(UserData ud);
		public void onCancelProcess();
	}

	/**
	 * Items and term are kept in the arguments, so a recreated dialog still has them, and its
	 * listener is then the host activity. The term appears in quotes in the dialog title.
	 */
	public static ActiveUserItemsDialog newInstance(
			NoticeDialogListener listener, UserData[] ud, String stTerm) {
		ActiveUserItemsDialog frg = new ActiveUserItemsDialog();
		frg.mListener = listener;
		Bundle args = new Bundle();
		args.putSerializable("data", ud);
		args.putString("term", stTerm);
		frg.setArguments(args);
		return frg;
	}

	@Override
	public Dialog onCreateDialog(Bundle svdInstance) {
		// After recreation only the arguments survive, so the listener falls back to the host
		// activity, which must implement NoticeDialogListener or the cast fails.
		if (mListener == null) mListener = (NoticeDialogListener) getActivity();
		data = (UserData[]) getArguments().getSerializable("data");
		sTerm = getArguments().getString("term");

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();

		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		View v = inflater.inflate(R.layout.dialogo_resultado_busqueda_activos,
				null);
		builder.setView(v);
		title = ((TextView) v.findViewById(R.id.mensaje));
		title.setText(getString(R.string.pulseras_solicitadas)+" '"+sTerm+"'");
		resultList=(ListView) v.findViewById(R.id.resultlist);
		// With no data no adapter is set and the list stays empty; the title and the close button
		// still work.
		if(data!=null){
			oadpt=new ActiveUserItemsDataAdapter(getActivity(), data, new ActiveUserItemsDataAdapter.AdapterListener(){
				@Override
				public void onActivateClick(UserData ud){
					mListener.onItemActivate(ud);
				}
				@Override
				public void onInvalidateClick(UserData ud, ActiveUserItemsDataAdapter.ItemTaskFinishedListener callBack){
					// The wrapper keeps the adapter's callback in lstner and passes both outcomes
					// on unchanged.
					mListener.onItemInvalidate(ud, new ItemTaskFinishedListener(callBack){
						public void onItemInvalidated(){
							lstner.onItemInvalidated();
						}
						public void onItemRevalidated(){
							lstner.onItemRevalidated();
						}
					});
				}
				@Override
				public void onRevalidateClick(UserData ud, ActiveUserItemsDataAdapter.ItemTaskFinishedListener callBack){
					mListener.onItemRevalidate(ud, new ItemTaskFinishedListener(callBack){
						public void onItemInvalidated(){
							lstner.onItemInvalidated();
						}
						public void onItemRevalidated(){
							lstner.onItemRevalidated();
						}
					});
				}
				@Override
				public void onDuplicateClick(UserData ud){
					mListener.onItemDuplicateClick(ud);
				}
				@Override
				public void onDayCardClick(UserData ud){
					mListener.onItemTemporalClick(ud);
				}
			});
			resultList.setAdapter(oadpt);
			oadpt.notifyDataSetChanged();
		}
		
		// The listener hears of the cancellation before the dialog is dismissed and the back stack
		// is popped.
		v.findViewById(R.id.botonCerrar).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				mListener.onCancelProcess();
				ActiveUserItemsDialog.this.getDialog() .dismiss();
				ActiveUserItemsDialog.this.getFragmentManager().popBackStack(null, 
			            FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		});
		return builder.create();
	}

}
