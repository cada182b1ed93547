/*
 * Shows one user's form fields as name/value list rows. The constructor walks the app
 * configuration's acffs list, skips three field types, records each kept field's nombreCampo by id
 * and keeps the user fields whose idFormField matches. As a result, rows follow configuration
 * order, and user fields with no kept configuration entry never appear. getView turns each stored
 * valor into display text using the matching entry's descripcion JSON, and hands item-status value
 * views to the listener.
 */
package net.oblaria.android.taquilla.viewResources;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.oblaria.android.taquilla.MyApplication;
import net.oblaria.android.taquilla.R;
import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.UserDataField;
import net.oblaria.android.taquilla.dto.Zona;
import net.oblaria.android.taquilla.models.PreferencesModel;
import net.oblaria.android.taquilla.util.AppVars;

public class UserFieldsAdapter extends BaseAdapter{

	public static interface ItemStateButtonListener
	{
		/**
		 * Fires from getView each time an item-status row is bound, so a recycled row can report
		 * again; the last argument is the row's raw valor.
		 */
		public void onViewCreated(TextView v, int userPos, long idFormField, String fechaCaducidad);
	}

	LayoutInflater layoutinflater;
	private List<UserDataField> userPropertiesList;
	private HashMap<Long, String> fieldNameMap = new HashMap<>();
	private Context context;
	ItemStateButtonListener listener  =  null;
	private Integer userPosition = null;
	private PreferencesModel mpm;

	public UserFieldsAdapter(int userPos, List<UserDataField> userFields,
	                         ItemStateButtonListener listener) {
		userPosition = userPos;
		context = MyApplication.context;
		layoutinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		userPropertiesList = new ArrayList<UserDataField>();
		this.listener = listener;

		mpm =  new PreferencesModel(context);

		for(CustomFormField field : mpm.getAppConfiguration().acffs){
			if (!field.tipo.equals(AppVars.CAMPO_NOTIFYID) &&
					!field.tipo.equals(AppVars.CAMPO_MONEDERO) &&
					!field.tipo.equals(AppVars.CAMPO_NUMERODEENTRADAS)) {
				fieldNameMap.put(field.idFormField, field.nombreCampo);
				// A user field matching two configuration entries, or two user fields sharing an
				// id, each produce their own row.
				for(UserDataField userField : userFields){
					if(userField.idFormField.equals(field.idFormField)){
						userPropertiesList.add(userField);
					}
				}
			}
		}
	}



	@Override
	public int getCount() {
		return userPropertiesList.size();
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position itself, not the field, the same number getItemId gives.
		return pos;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if (view == null) {
			holder = new ViewHolder();
			view = layoutinflater.inflate(R.layout.list_item_userfield, parent,false);
			holder.name = view.findViewById(R.id.name);
			holder.value = view.findViewById(R.id.value);
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}

		String value = userPropertiesList.get(position).getValor();
		for(CustomFormField field : mpm.getAppConfiguration().acffs){
			if (userPropertiesList.get(position).idFormField.equals(field.idFormField) &&
				(AppVars.CAMPO_ITEMSTATUS.equals(field.tipo) || AppVars.CAMPO_SELECT.equals(field.tipo) ||
						AppVars.CAMPO_ASIENTO.equals(field.tipo) || AppVars.CAMPO_TIPOITEM.equals(field.tipo)||
							AppVars.CAMPO_TIPO_DE_PERFIL.equals(field.tipo))) {
				Gson gsonObj = new Gson();
				String[] vArray = gsonObj.fromJson(field.descripcion, String[].class);
				try {
					// Example: descripcion ["A","B","C"] with valor "1" shows B; a valor that is
					// not a number or is out of range falls back to A.
					value = vArray[Integer.parseInt(userPropertiesList.get(position).valor)];
				} catch (Exception e) {
					value = vArray[0];
				}
				if (listener != null)
				{
					if(AppVars.CAMPO_ITEMSTATUS.equals(field.tipo)) {
						listener.onViewCreated(holder.value, userPosition, field.idFormField, userPropertiesList.get(position).valor);
					}
				}
			} else if (userPropertiesList.get(position).idFormField.equals(field.idFormField) &&
					(AppVars.CAMPO_ZONAS.equals(field.tipo))) {
				Gson gsonObj = new Gson();
				Zona zona = gsonObj.fromJson(field.descripcion, Zona.class);
				try {
					// Set first so this text stays when valor does not parse, is out of range or
					// the Zona has no valores.
					value = "Incorrecto";
					value = (zona.valores[Integer.parseInt(userPropertiesList.get(position).valor)]).nombre;
				} catch (Exception e) {
				}
			}else if (userPropertiesList.get(position).idFormField.equals(field.idFormField) &&
					(AppVars.CAMPO_FAMILIAPRECIOS.equals(field.tipo))) {
				Gson gsonObj = new Gson();
				String[] vArray = gsonObj.fromJson(field.descripcion, String[].class);
				try {
					// valor is a JSON array of indices: ["0","2"] against ["A","B","C"] gives 'A'
					// 'C' plus a trailing space. Indices that fail are skipped, and a valor that
					// does not parse to an array shows A.
					String[] indices = gsonObj.fromJson(userPropertiesList.get(position).valor, String[].class);
					value = "";
					for (int i =0;i<indices.length;i++){
						try {
							value += "'" + vArray[Integer.parseInt(indices[i])] + "' ";
						}catch (Exception e){

						}
					}
				} catch (Exception e) {
					value = vArray[0];
				}
			}
		}
		holder.name.setText(fieldNameMap.get(userPropertiesList.get(position).idFormField));
		holder.value.setText(value);

		return view;
	}

	static class ViewHolder{
		TextView name;
		TextView value;
	}

}
