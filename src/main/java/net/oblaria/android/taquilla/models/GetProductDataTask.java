/*
 * Downloads box-office activity data and turns it into a flat list of products. Each activity
 * carries entries whose type is a two-letter prefix (pn, pi, pp, rp, tp) followed by a product
 * key. Entries are grouped by key, and each group fills one ProductData with name, image, price,
 * charge and tag. The result is null when there is no connection, when the reply is empty or
 * unparsable, when any activity has no data, or when anything throws.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

import net.oblaria.android.taquilla.dto.Activity;
import net.oblaria.android.taquilla.dto.ActivityData;
import net.oblaria.android.taquilla.dto.ProductData;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class GetProductDataTask extends AsyncTask<Object, Void, ProductData[]> {
	public static final String CORRECTO = "0";
	public static final String ERROR_USER = "2";	
	public static final String ERROR_CONNECTION = "1";

	public static String TAG = "getsyncdata";
	@Override
	protected ProductData[] doInBackground(Object... params) {
		Context cntx = (Context)params[0];
		PreferencesModel oPrefModel = new PreferencesModel(cntx);

		if (Util.hasConnection(cntx)) {
	        try {
	        	String url = AppVars.devgetActivityInfo;
	        	if (oPrefModel.getModoDeveloper()) {
	        		url = AppVars.devgetActivityInfo;
	        	}else{
	        		url = AppVars.getActivityInfo;
	        	}

	        	String query = "uid=" + URLEncoder.encode(oPrefModel.getUser(), "UTF-8") + 
	    						"&pass=" + URLEncoder.encode(oPrefModel.getPass(), "UTF-8") + 
	    						"&nid=" + oPrefModel.getUuid() + 
	    						"&lang=" + Locale.getDefault().getLanguage()+
	    						"&idte=" + AppVars.EVENT_TYPE_TAQUILLA;
 	        	
	        	Log.w(TAG,"Consultando: " + url);	        		
	        	String sResult = Util.getRequestData(url, query);
	        	Log.w(TAG,"Recibido: -" + sResult + "-");
	        	
	        	// A null reply passes this check, but Gson returns null for null input, so the
	        	// next check returns null.
	        	if ("".equals(sResult)) {
					return null;
				}else{
					Gson gson = new Gson();
					Activity[] aactivity = gson.fromJson(sResult, Activity[].class);
					if (aactivity == null) { return null; }
					ActivityData[] a = null;
					int siezeoffresult = 0;
					
					ArrayList<ProductData> lproductos = new ArrayList<ProductData>();
					
					for (Activity activity : aactivity) {
						a = activity.getData();
						// One activity without data discards the products already built from
						// earlier activities.
						if (a == null) { return null; }
						siezeoffresult = a.length/5; // cinco entradas por producto: pn, pi, pp, rp, tp
						// Collects distinct keys in first-appearance order, and product i takes
						// the i-th key. Example: entries pn1 through tp1 and pn2 through tp2 give
						// keys "1" and "2", which become orders 0 and 1.
						ArrayList<String> tipos = new ArrayList<String>();
						for (ActivityData oData : a) {
							if (!tipos.contains(oData.getTipo().substring(2))) {
								tipos.add((oData.getTipo().substring(2)));
							}
						}
						
						// If there are fewer keys than length/5, tipos.get throws and the whole
						// call returns null.
						for (int i = 0; i < siezeoffresult; i++) {
							ProductData oProductData = new ProductData();
							oProductData.order = i;
							// amount starts at 0. order is the product's index within its
							// activity, so it restarts at 0 for each activity.
							oProductData.amount = 0;
							for (ActivityData oData : a) {
								if (oData.getTipo().equals("pn"+tipos.get(i))) {
									oProductData.name = oData.getValor();
								}
								if (oData.getTipo().equals("pi"+tipos.get(i))) {
									oProductData.image = oData.getValor();
								}
								if (oData.getTipo().equals("pp"+tipos.get(i))) {
									// Decimal strings become integers scaled by 100: "12.5" gives
									// 1250, and intValue drops any fraction left after scaling.
									oProductData.price = (BigDecimal.valueOf(Double.parseDouble(oData.getValor()))).multiply(BigDecimal.valueOf(100.0)).intValue();
								}
								if (oData.getTipo().equals("rp"+tipos.get(i))) {
									oProductData.charge = (BigDecimal.valueOf(Double.parseDouble(oData.getValor()))).multiply(BigDecimal.valueOf(100.0)).intValue();
								}
								if (oData.getTipo().equals("tp"+tipos.get(i))) {
									oProductData.tag = oData.getValor();
								}
							}
							lproductos.add(oProductData);
						}
					}
					return lproductos.toArray(new ProductData[(lproductos.size())]);
				}
	        } catch (Exception e) {
				Log.e( "getProductData", "errorr!!", e);
			}
        }
		return null;
	}
}
