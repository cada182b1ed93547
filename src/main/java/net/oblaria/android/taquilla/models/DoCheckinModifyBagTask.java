/*
 * Records a member top-up of one wallet as a batch of check-in events and sends it in a single
 * request. doInBackground expects a Context, the UserData, the new ContadorUsuario and a uuid
 * string. It builds events for the authorized user, the uuid, the in-use state, the action, cash
 * payment and the wallet difference, plus a one-item product line worth that difference. When the
 * server answers null or "0", or when building or sending the query throws, the batch is stored in
 * the local Checkin table and the result is false.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import net.oblaria.android.taquilla.dto.ContadorUsuario;
import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.dto.ProductDataDecimal;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class DoCheckinModifyBagTask extends AsyncTask<Object, Void, Boolean> {
	private static final String TAG = "docheckin";
	private ContadorUsuario contadorNuevo = null;

	@Override
	protected Boolean doInBackground(Object... params) {
		Context cntx = (Context)params[0];
		UserData oUd = (UserData)params[1];
		this.contadorNuevo = (ContadorUsuario)params[2];
		String uuid = (String)params[3];
		Gson gson = new Gson();
		PreferencesModel oPrefModel = new PreferencesModel(cntx);
		DBAccessModel oDb = DBAccessModel.getInstance(Checkin.class);
		String url = AppVars.devdocheckinresturl;
		String query = null;
		// Stays true only when the request succeeds; both failure paths set it to false before
		// storing the batch.
		Boolean bCorrecto = true;
		ArrayList<DatosEvento> adatos = new ArrayList<DatosEvento>();
		ArrayList<Checkin> acheckin = new ArrayList<Checkin>();
		// Wallet difference in the counter's units. It stays 0 when no current counter has the new
		// counter's wallet id.
		int total = 0;
		
		if (oPrefModel.getModoDeveloper()) {
			url = AppVars.devdocheckinresturl;
		}else{
			url = AppVars.docheckinresturl;
		}
		
		DatosEvento oDeUser = new DatosEvento();
		oDeUser.setIdDispositivo(oUd.getUuid());
		oDeUser.setTipo(AppVars.DATO_EVENTO_AUTHORIZED_USER);
		oDeUser.setValor(oPrefModel.getUser());
        adatos.add(oDeUser);

		DatosEvento oDeUuid = new DatosEvento();
		oDeUuid.setIdDispositivo(oUd.getUuid());
		oDeUuid.setTipo(AppVars.DATO_EVENTO_UUID);
		oDeUuid.setValor(uuid);
        adatos.add(oDeUuid);		

		DatosEvento nuevoEstado = new DatosEvento();
		nuevoEstado.setIdDispositivo(oUd.getUuid());
		nuevoEstado.setTipo(AppVars.DATO_EVENTO_NUEVO_ESTADO);
		nuevoEstado.setValor(AppVars.ESTADO_EN_USO);
        adatos.add(nuevoEstado);

		DatosEvento accion = new DatosEvento();
		accion.setIdDispositivo(oUd.getUuid());
		accion.setTipo(AppVars.DATO_EVENTO_TIPO_ACCION);
		accion.setValor("RECARGA SOCIO");
        adatos.add(accion);

		DatosEvento tipoPago = new DatosEvento();
		tipoPago.setIdDispositivo(oUd.getUuid());
		tipoPago.setValor("CASH");
		tipoPago.setTipo(AppVars.DATO_EVENTO_TIPO_PAGO);
        adatos.add(tipoPago);
        
		for (ContadorUsuario contadorUsuario : oUd.getUserCounters()) {
            // Diferencia entre el saldo actual del monedero y el nuevo.
	        if (contadorUsuario.idMonedero.longValue() == contadorNuevo.idMonedero.longValue()) {
    	        DatosEvento oDeMonedero = new DatosEvento();
    	        oDeMonedero.setIdDispositivo(oUd.getUuid());
    	        oDeMonedero.setTipo("monedero_" + contadorUsuario.idMonedero);
		    	// New balance minus old: old 1000 and new 2500 give total 1500.
		    	total = (contadorUsuario.valor - contadorNuevo.valor) * -1;
            	oDeMonedero.setValor(""+total);
                adatos.add(oDeMonedero);
            }
		}
	        
		// Sincronización
		try {
	        // If building the product event throws, it is left out and the batch is sent without
	        // it.
	        DatosEvento oDeProductos = new DatosEvento();
	        oDeProductos.setIdDispositivo(oUd.getUuid());
	        ProductDataDecimal pddTmp = new ProductDataDecimal();
	        pddTmp.amount = 1;
	        // Dividing by 100 turns counter units into a decimal amount: total 1500 gives 15.0 for
	        // both charge and price.
	        pddTmp.charge = ((BigDecimal.valueOf(total)).divide(BigDecimal.valueOf(100.0))).doubleValue();
	        pddTmp.price = ((BigDecimal.valueOf(total)).divide(BigDecimal.valueOf(100.0))).doubleValue();
	        pddTmp.name = "Cantidad sincronizada";
	        pddTmp.order = 0;
	        oDeProductos.setValor(gson.toJson(new ProductDataDecimal[] {pddTmp}, ProductDataDecimal[].class));
	        oDeProductos.setTipo(AppVars.DATO_EVENTO_PRODUCTOS);
	        adatos.add(oDeProductos);
    	} catch (Exception e) {
		}

		// The same array is both sent and, on failure, stored, so a later resend carries identical
		// events.
		DatosEvento[] a = adatos.toArray(new DatosEvento[(adatos.size())]);
        try {
		// The event array is JSON-encoded and then URL-encoded into the datos parameter. eid comes
		// from the first custom form field of the stored configuration.
		query = "iddispositivo=" + oUd.getUuid() + 
        		"&uuid=" + oPrefModel.getUuid() + 
        		"&time=" + new Date().getTime() + 
        		"&datos=" + URLEncoder.encode(gson.toJson(a, DatosEvento[].class)) + 
        		"&eid=" + oPrefModel.getAppConfiguration().acffs[0].idCategoriaEvento;
		        
	        	Log.w(TAG, "URL " + url);
        		Log.w(TAG, "query " + query);
        		String result = Util.getRequestData(url, query);
        		Log.w(TAG, "REESULT " + result);
        		if (result == null || "0".equals(result)) {
        			bCorrecto = false;

    		        Checkin oCi = new Checkin(); 
    				oCi.setFecha(new Date().getTime()); 
    				oCi.setAdev(a);
                	oCi.setUuid(oPrefModel.getUuid());
    				oCi.setIdDispositivo(oUd.getUuid());
    				acheckin.add(oCi);
    				// Se guarda el checkin en local para reenviarlo más tarde
    				oDb.add(oCi);
        		}
        } catch (Exception e) {
        		Log.w(TAG,"Excepción realizando checkin", e);
        		bCorrecto = false;
        	
		        // Any exception in the block above leads here, including one from the request or
		        // from the first local save. Every checkin collected in acheckin is then stored,
		        // and errors while storing are ignored.
		        Checkin oCi = new Checkin(); 
				oCi.setFecha(new Date().getTime()); 
				oCi.setAdev(a);
            	oCi.setUuid(oPrefModel.getUuid());
				oCi.setIdDispositivo(oUd.getUuid());
				acheckin.add(oCi);

				// Se guarda el checkin en local para reenviarlo más tarde
				try {
					for (Checkin aCheckin2 : acheckin) {
	        			oDb.add(aCheckin2);
					}
				} catch (Exception exception) {
				}
        			
	    }
        		    
		return bCorrecto;

	}
}
