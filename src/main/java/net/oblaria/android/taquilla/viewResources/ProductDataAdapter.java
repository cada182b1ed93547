package net.oblaria.android.taquilla.viewResources;

import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import net.oblaria.android.taquilla.ProductSelectionActivity;
import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.util.Util;

/**
 * Adaptador que sera el que permita pintar la lista de productos que aparece cuando
 * se seleccionan las entradas a vender y el personal de taquilla solicita seleccionar a travez
 * de este componente cuales son las entradas que se van a hacer.
 */
public class ProductDataAdapter extends RecyclerView.Adapter<ProductDataAdapter.ViewHolder> {

	/**
	 * Used only as a log tag.
	 */
	public static String TAG = "userdadapter";
	
	/**
	 * One flag per entry of ldata, at the same index. It stays null when ldata is null, which is
	 * fine because the item count is then zero.
	 */
	private boolean[] selected = null;
	private Handler handler = null;
	private NoticeDialogListener mlistener;
	private PreferencesModel mPrefModel;
	/**
	 * Datos de producto que se le pasan al adapter para pintar
	 */
	private ProductData[] ldata = null;
	private int resource = 0;

	private ProductSelectionActivity context = null;

	public interface NoticeDialogListener {
		public void onItemClick(ProductData udata);
	}

	/**
	 * Constructor de la clase
	 * 
	 * @param mlistener Objeto que escuchara cuando una opcion es seleccionada en la interfaz
	 * @param con contexto de la aplicacion
	 * @param resource Id del recurso sobre el que se volcaran los datos
	 * @param ldata ProductData[] Datos que seran pintados en la interfaz
	 */
	public ProductDataAdapter(NoticeDialogListener mlistener,
			ProductSelectionActivity con, int resource, ProductData[] ldata) {

		this.ldata = ldata;
		if (this.ldata != null) {
			this.selected = new boolean[ldata.length];
			for (int i = 0; i < this.ldata.length; i++) {
				this.selected[i] = false;
			}
		}// end_if
		// This Handler is bound to the looper of the thread that builds the adapter. The show and
		// hide runnables posted to it run on that thread.
		this.handler = new Handler();
		this.context = con;
		this.resource = resource;
		this.mlistener = mlistener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		CardView v = (CardView) LayoutInflater.from(parent.getContext())
				.inflate(R.layout.list_item_productos, parent, false);
		// Set the width and height programmatically
		try {

			// The width fills the parent and the height comes from grid_item_size. If this fails,
			// the error is only logged and the card keeps the params it was inflated with.
			AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT,
					context.getResources().getDimensionPixelSize(
							R.dimen.grid_item_size));
			v.setLayoutParams(layoutParams);
		} catch (Exception e) {
			android.util.Log.e("oncreateviewholder", "error", e);
		}

		// Return a new holder instance
		ViewHolder vh = new ViewHolder(v);
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder vh, int pos) {
		// Holders are recycled, so the position and product are stored on each bind. The click
		// listeners read them back through the view tag and act on the row that is bound now.
		vh.position = pos;
		vh.pdata = ldata[pos];
		vh.handler = this.handler;
		vh.nombre.setText(this.ldata[pos].name);

		if (this.ldata[pos].tag == null) {
			vh.tag.setVisibility(View.GONE);
		} else {
			vh.tag.setVisibility(View.VISIBLE);
			vh.tag.setText(context.getString(R.string.tarifa) + " "
					+ this.ldata[pos].tag);
			// Tariffs whose tag contains "socio", ignoring case and surrounding spaces, get the
			// socio background; the others none.
			if (this.ldata[pos].tag.toLowerCase().trim().contains("socio")) {
				vh.tag.setBackgroundResource(R.drawable.tarifa_background_socio);
			} else {
				vh.tag.setBackgroundResource(0);
			}
		}// end_if_else

		DecimalFormat df = new DecimalFormat("#.##");

		// Created on the first bind and reused for later rows.
		if (mPrefModel == null) {
			mPrefModel = new PreferencesModel(context);
		}

		// The price is in hundredths and is cut to an int before dividing. For example, 1250 shows
		// as "12.5" and 1200 as "12" with the "#.##" pattern, followed by the currency.
		if (this.ldata[pos] != null && this.ldata[pos].price != null) {
			vh.cantidad.setText(df.format(BigDecimal
					.valueOf(this.ldata[pos].price.intValue()).divide(
							BigDecimal.valueOf(100.00))) + " " + mPrefModel.getCurrency());
		}

		if (this.ldata[pos].image != null
				&& this.ldata[pos].image.trim().length() > 0) {
			try {
				// The image is scaled to 300x300. Any load error is swallowed and the image view
				// is left unchanged.
				Picasso.with(context).load(this.ldata[pos].image).resize(300, 300)
						.into(vh.image);
			} catch (Exception ex) {
			}
		} else {
			// No image: nothing of the product bound before stays or arrives late.
			Picasso.with(context).cancelRequest(vh.image);
			vh.image.setImageDrawable(null);
		}// end_if

		/**
		 * Relleno la informacion que todavia no esta seleccionada
		 */
		vh.statusnum.setText(" " + this.ldata[pos].amount + " ");

		/**
		 * Si el producto esta seleccionado muestro tambien la informacion de la cantidad seleccionada
		 */
		if (selected[pos]) {
			vh.statusicon.setVisibility(View.VISIBLE);
			vh.statusnum.setVisibility(View.VISIBLE);
		} else {
			vh.statusicon.setVisibility(View.GONE);
			vh.statusnum.setVisibility(View.GONE);
		}

		vh.cardView.setTag(vh);
		vh.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ViewHolder holder = ((ViewHolder) view.getTag());
				// A delay of 0 still runs the show animation on a later turn of the handler, after
				// this click returns.
				ProductDataAdapter.this.handler
						.postDelayed(new CustomRunnableShow(
								((ViewHolder) view.getTag()).actions_wrapper,
								((ViewHolder) view.getTag()).decreases), 0);
				holder.startTimer();
				// This is the amount before the increment, so 0 means the unit being added is the
				// first one.
				int pos = holder.pdata.amount;
				addOneToChart(holder);
				if (pos == 0) {
					// entra si es la primera unidad seleccionada
					Util.substituteView(true,
							((ViewHolder) view.getTag()).actions_wrapper, null,
							context);
					Util.substituteView(false,
							((ViewHolder) view.getTag()).decreases, null,
							context);
				}// end_if
			}// end_onclick
		});
		vh.decreases.setTag(vh);
		vh.decreases.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((ViewHolder) view.getTag()).resetTimer();
				// Clears the whole amount of this product, not one unit.
				subtractOneToChart(((ViewHolder) view.getTag()));
			}// end_onclick
		});
	}

	/**
	 * Synchronized on the adapter. The listener receives the same ProductData instance that was
	 * just changed.
	 */
	private synchronized void subtractOneToChart(ViewHolder item) {
		/**
		 * Al quitar se deja la cantidad del producto a cero
		 */
		if (item.pdata.amount.intValue() > 0) {
			item.pdata.amount = 0;
		}// end_if

		/**
		 * EL usuario ha pulsado en QUITAR UN PRODUCTO
		 */
		if (item.pdata.amount.intValue() <= 0) {
			selected[item.position] = false;
			item.statusicon.setVisibility(View.GONE);
			item.statusnum.setText(" 0 ");
		} else {
			selected[item.position] = true;
			item.statusicon.setVisibility(View.VISIBLE);
			item.statusnum.setText(" " + item.pdata.amount + " ");
		}// end_if_else

		if (mlistener != null) {
			mlistener.onItemClick(item.pdata);
		}

	}// end_method

	/**
	 * Adds one unit. amount must not be null, because it is unboxed here.
	 */
	private synchronized void addOneToChart(ViewHolder item) {

		/**
		 * El usuario ha pulsado en AÑADIR UN PRODUCTO
		 */
		Integer pos = item.pdata.amount;
		item.pdata.amount = item.pdata.amount.intValue() + 1;
		selected[item.position] = true;
		item.statusicon.setVisibility(View.VISIBLE);
		item.statusnum.setVisibility(View.VISIBLE);
		item.statusnum.setText(" " + item.pdata.amount + " ");

		if (mlistener != null) {
			mlistener.onItemClick(item.pdata);
		}

	}// end_method

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public Integer position = null;
		public CustomRunnableHide hidetimer = null;

		public Handler handler = null;
		public ProductData pdata = null;
		public CardView cardView;
		public LinearLayout actions_wrapper;
		public ImageView statusicon;
		public TextView statusnum;
		public ImageView decreases;
		public TextView nombre;
		public TextView cantidad;
		public TextView tag;
		public ImageView image;

		/**
		 * Cancels any pending hide and schedules a new one 3000 ms from now, so each press of the
		 * decrease button extends the time the controls stay visible.
		 */
		public void resetTimer() {
			handler.removeCallbacks(hidetimer);
			handler.postDelayed(hidetimer, 3000);
		}// end_method

		public void startTimer() {
			// This does not cancel a pending hide, so every call queues one more run of hidetimer
			// 3000 ms later.
			handler.postDelayed(hidetimer, 3000);
		}// end_method

		/**
		 * Hides the decrease button first. When that animation ends, it hides the actions wrapper
		 * only if the currently bound product has no units left.
		 */
		class CustomRunnableHide implements Runnable {
			private int pos = 0;
			private View actionsWrapper;
			private View decreases;

			public CustomRunnableHide(int pos) {
				this.pos = pos;
			}

			public CustomRunnableHide(View decreases, View actionsWrapper) {
				this.decreases = decreases;
				this.actionsWrapper = actionsWrapper;
			}

			@Override
			public void run() {
				Util.substituteView(false, decreases, null,
						cardView.getContext(),
						new Util.AnimationEndListener() {
							@Override
							public void onAnimationEnd() {
								if (pdata.amount.intValue() == 0) {
									Util.substituteView(false, actionsWrapper,
											null, cardView.getContext());
								}// end_if
							}// end_onanimationend
						});
			}// end_method
		}// end_class

		public ViewHolder(CardView v) {
			super(v);
			this.cardView = v;
			this.nombre = (TextView) v.findViewById(R.id.productName);
			this.cantidad = (TextView) v.findViewById(R.id.productPrice);
			this.tag = (TextView) v.findViewById(R.id.tag_text);
			this.image = (ImageView) v.findViewById(R.id.picon);
			this.actions_wrapper = (LinearLayout) v
					.findViewById(R.id.product_info);

			this.statusicon = (ImageView) v.findViewById(R.id.status_icon);
			this.statusnum = (TextView) v
					.findViewById(R.id.product_amount_info);
			this.decreases = (ImageView) v
					.findViewById(R.id.product_amount_decrease);

			// One runnable per holder, kept in a field so removeCallbacks can find and cancel the
			// same instance.
			this.hidetimer = new CustomRunnableHide(decreases, actions_wrapper);

			// The lookups by R.id above must happen before this point, since every child gets a
			// newly generated id. Each card then has distinct child ids.
			nombre.setId(Util.generateViewId());
			cantidad.setId(Util.generateViewId());
			tag.setId(Util.generateViewId());
			image.setId(Util.generateViewId());
			actions_wrapper.setId(Util.generateViewId());
			statusicon.setId(Util.generateViewId());
			statusnum.setId(Util.generateViewId());
			decreases.setId(Util.generateViewId());
		}// end_constics
	}// end_viewholder

	@Override
	public int getItemCount() {
		// Null data gives an empty list.
		return (this.ldata == null) ? 0 : this.ldata.length;
	}// end_method

	/**
	 * Shows the actions wrapper first, then the decrease button once that animation ends.
	 */
	class CustomRunnableShow implements Runnable {
		private View actionsWrapper;
		private View decreases;

		public CustomRunnableShow(View actionsWrapper, View decreases) {
			this.actionsWrapper = actionsWrapper;
			this.decreases = decreases;
		}// constr

		@Override
		public void run() {
			Util.substituteView(true, actionsWrapper, null, context,
					new Util.AnimationEndListener() {
						@Override
						public void onAnimationEnd() {
							Util.substituteView(true, decreases, null, context,
									new Util.AnimationEndListener() {
										@Override
										public void onAnimationEnd() {
										}
									});
						}// end_onanimation
					});
		}// end_run
	}// end_class

}// end_class
