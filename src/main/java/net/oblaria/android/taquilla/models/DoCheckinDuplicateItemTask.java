/*
 * Reports wallet balance changes to the check-in endpoint, sending one request for each counter
 * the user already holds. doInBackground expects a Context, the UserData and the array of new
 * counters. It picks the developer or production URL from preferences, then for each current
 * counter builds a single "monedero_" event whose value is the new balance minus the old one, and
 * sends it. The result is true only if every request got a reply other than null or "0"; any
 * exception gives false.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Date;

import net.oblaria.android.taquilla.dto.ContadorUsuario;
import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class DoCheckinDuplicateItemTask extends AsyncTask<Object, Void, Boolean> {
	private static final String TAG = "docheckin";
	/**
	 * Holds the new counters from params[2]. After each successful request they also replace the
	 * user's counters.
	 */
	private ContadorUsuario[] aContadoresNuevos = null;

	@Override
	protected Boolean doInBackground(Object... params) {
		try {
			Context cntx = (Context)params[0];
			UserData oUd = (UserData)params[1];
			this.aContadoresNuevos = (ContadorUsuario[])params[2];
			Gson gson = new Gson();
			PreferencesModel oPrefModel = new PreferencesModel(cntx);
			DBAccessModel.getInstance(Checkin.class);
			String url = AppVars.devdocheckinresturl;
			String query = null;
			Boolean bCorrecto = true;
			if (oPrefModel.getModoDeveloper()) {
				url = AppVars.devdocheckinresturl;
			}else{
				url = AppVars.docheckinresturl;
			}

			for (ContadorUsuario contadorUsuario : oUd.getUserCounters()) {
		        // Un evento por monedero con la diferencia respecto al nuevo saldo.
		        DatosEvento oDeMonedero = new DatosEvento();
		        oDeMonedero.setIdDispositivo(oUd.getUuid());
		        oDeMonedero.setTipo("monedero_" + contadorUsuario.idMonedero);
		        // Matches the new counter by wallet id. With no match, the event is sent without a
		        // value set.
		        for (ContadorUsuario monederoAux : aContadoresNuevos) {
		        	if (contadorUsuario.idMonedero.longValue() == monederoAux.idMonedero.longValue()) {
		        		// Example: old 500 and new 800 give (500 - 800) * -1 = 300, the amount
		        		// added.
		        		oDeMonedero.setValor(""+((contadorUsuario.valor - monederoAux.valor) * -1));
		        	}
				}

		        query = "iddispositivo=" + oUd.getUuid() + 
		        		"&uuid=" + oPrefModel.getUuid() + 
		        		"&time=" + new Date().getTime() + 
		        		"&datos=" + gson.toJson(new DatosEvento[] {oDeMonedero}, DatosEvento[].class) + 
		        		"&eid=" + oPrefModel.getAppConfiguration().acffs[0].idCategoriaEvento;
		        
		        Log.w(TAG, "URL " + url);
		        Log.w(TAG, "query " + query);
		        
		        String result = Util.getRequestData(url, query);
	        	Log.w(TAG, "REESULT " + result);
		    	// A failed request only clears the flag; the loop still sends the remaining
		    	// counters.
		    	if (result == null || "0".equals(result)) {
		    		bCorrecto = false;
		    	}else{
		    		oUd.userCounters = aContadoresNuevos;
		    	}
			}
		    
			return bCorrecto;
		} catch (Exception e) {
			Log.w(TAG,"Excepción realizando checkin", e);
			return false;
		}
	}
}
