/*
 * Builds a list row for each scanned ticket field, choosing how to show the value by the field's
 * type: index lookups in lists stored as JSON in the app configuration, yes/no flags with colors,
 * cent amounts shown as units, zone names, ticket labels, or the raw text. The configuration is
 * read once in the constructor and shared by every row. Each getView call inflates a new row and
 * fills its two text views.
 */
package net.oblaria.android.taquilla.viewResources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.QRInfoItem;
import net.oblaria.android.taquilla.dto.SecurityConf;
import net.oblaria.android.taquilla.dto.TicketCategoriaEvento;
import net.oblaria.android.taquilla.dto.Zona;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.util.AppVars;

/**
 * Adaptador que muestra toda la informacion de la entrada
 */
public class QRInfoAdapter extends ArrayAdapter<QRInfoItem> {
	private Context context;
	private QRInfoItem[] data = null;
	SecurityConf config = null;

	public QRInfoAdapter(Context context, QRInfoItem[] data) {
		super(context, R.layout.checkin_item, data);
		this.context = context;
		this.data = data;
		// Loaded once here; the select, zone and ticket branches of getView read its acffs and
		// tickets arrays without a null check.
		config = new PreferencesModel(context).getAppConfiguration();
	}// end_method

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// A fresh row is inflated on every call, so convertView is never reused.
		View rowView = inflater.inflate(R.layout.qrinfo_item, parent, false);

		TextView placename = (TextView) rowView.findViewById(R.id.placename);
		TextView placeinfo = (TextView) rowView.findViewById(R.id.placeinfo);
		
		if(data[position].type.type.equals(AppVars.CAMPO_TIPO_DE_PERFIL) 
				|| data[position].type.type.equals(AppVars.CAMPO_SELECT)
				|| data[position].type.type.equals(AppVars.CAMPO_ASIENTO)
				|| data[position].type.type.equals(AppVars.CAMPO_GENDER)
				|| data[position].type.type.equals(AppVars.CAMPO_TURNO)){
			
			placename.setText(data[position].type.name.toUpperCase());
			CustomFormField[] cffl = config.acffs;
			for(int i=0;i<cffl.length;i++){
				CustomFormField item = cffl[i];
				// Matches the configured form field by id; the value is an index into its JSON
				// string array, e.g. descripcion ["A","B"] with value "1" shows "B".
				if(item.idFormField.equals(data[position].type.id)){
					String[] tipos = new Gson().fromJson(item.descripcion, String[].class);
					try{
						placeinfo.setText(tipos[Integer.parseInt(data[position].value)]);						
						}catch(Exception ex){
							// A value that is not numeric or is out of range is shown as is.
							placeinfo.setText(data[position].value);
						}
				}//end_if
			}//end_for
		
		}else if(data[position].type.type.equals(AppVars.CAMPO_NUMERODEENTRADAS) ||
				data[position].type.type.equals(AppVars.CAMPO_BOOL)){
		
			placename.setText(data[position].type.name.toUpperCase());
			// Only the exact text "0" counts as no; any other value, such as "2", shows "Si" in
			// the correct color.
			if(data[position].value.equals("0")){
				
				placeinfo.setText("NO");
				placeinfo.setTextColor(context.getResources().getColor(R.color.colorError));
				
			}else{
				placeinfo.setText("Si");
				placeinfo.setTextColor(context.getResources().getColor(R.color.colorCorrect));
			}//end_if
			
		}else if(data[position].type.type.equals(AppVars.CAMPO_MONEDERO)){
			
			placename.setText(data[position].type.name.toUpperCase());
			
			DecimalFormat df = new DecimalFormat("#.##");
			// The value holds cents: "1250" becomes 12.5, shown with at most two decimals.
			placeinfo.setText(df.format(BigDecimal.valueOf(Double.parseDouble(data[position].value))
					.divide(BigDecimal.valueOf(100.00))));
			
		}else if(data[position].type.type.equals(AppVars.CAMPO_ZONAS)){
			
			placename.setText(data[position].type.name.toUpperCase());
			CustomFormField[] cffl = config.acffs;
			for(int i=0;i<cffl.length;i++){
				CustomFormField item = cffl[i];
				if(item.idFormField.equals(data[position].type.id)){
					
					Zona zone = new Gson().fromJson(item.descripcion, Zona.class);
					
					// As in the select branch, a value that is not numeric or is out of range is
					// shown as is.
					try{
						placeinfo.setText(zone.valores[Integer.parseInt(data[position].value)].nombre);
					}catch(Exception ex){
						placeinfo.setText(data[position].value);
					}
					
				}//end_if
			}//end_for
			
		}else if(data[position].type.type.equals(AppVars.CAMPO_TICKET)){
			
			TicketCategoriaEvento[] ticks = config.tickets;
			for(int i=0;i<ticks.length;i++){
				
				TicketCategoriaEvento item = ticks[i];
				// Only the name of the row's field is checked, so when no ticket's name or label
				// matches, placename keeps the layout's text.
				if(data[position].type.name != null && 
						(data[position].type.name.equals(item.getNombre()) || 
							data[position].type.name.equals(item.getEtiqueta()))){
					placename.setText(item.getEtiqueta().toUpperCase());
				}//end_if
				
			}//end_for
			
			// Comparing from the literal side keeps a null value out of the equals call; null
			// shows as "SI".
			if("0".equals(data[position].value)){
				placeinfo.setText("NO");
				placeinfo.setTextColor(context.getResources().getColor(R.color.colorError));
			}else{
				placeinfo.setText("SI");
				placeinfo.setTextColor(context.getResources().getColor(R.color.colorCorrect));
			}//end_if
			
		}else{
			
			placename.setText(data[position].type.name.toUpperCase());
			placeinfo.setText(data[position].value);
			
		}//end_if_else

		return rowView;

	}// end_getView
}// end_class
