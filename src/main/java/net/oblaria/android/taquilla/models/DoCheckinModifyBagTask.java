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
	private ContadorUsuario aContadoresNuevos = null;

	@Override
	protected Boolean doInBackground(Object... params) {
		Context cntx = (Context)params[0];
		UserData oUd = (UserData)params[1];
		this.aContadoresNuevos = (ContadorUsuario)params[2];
		String uuid = (String)params[3];
		Gson gson = new Gson();
		PreferencesModel oPrefModel = new PreferencesModel(cntx);
		DBAccessModel oDb = DBAccessModel.getInstance(Checkin.class);
		String url = AppVars.devdocheckinresturl;
		String query = null;
		Boolean bCorrecto = true;
		ArrayList<DatosEvento> adatos = new ArrayList<DatosEvento>();
		ArrayList<Checkin> acheckin = new ArrayList<Checkin>();
		int total = 0;
		
		if (oPrefModel.getModoDeveloper()) {
			url = AppVars.devdocheckinresturl;
		}else{
			url = AppVars.docheckinresturl;
		}
		
		DatosEvento oDe2 = new DatosEvento();
		oDe2.setIdDispositivo(oUd.getUuid());
		oDe2.setTipo(AppVars.DATO_EVENTO_AUTHORIZED_USER);
		oDe2.setValor(oPrefModel.getUser());
        adatos.add(oDe2);

		DatosEvento oDe2uuid = new DatosEvento();
		oDe2uuid.setIdDispositivo(oUd.getUuid());
		oDe2uuid.setTipo(AppVars.DATO_EVENTO_UUID);
		oDe2uuid.setValor(uuid);
        adatos.add(oDe2uuid);		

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
	        if (contadorUsuario.idMonedero.longValue() == aContadoresNuevos.idMonedero.longValue()) {
    	        DatosEvento oDe5 = new DatosEvento();
    	        oDe5.setIdDispositivo(oUd.getUuid());
    	        oDe5.setTipo("monedero_" + contadorUsuario.idMonedero);
		    	total = (contadorUsuario.valor - aContadoresNuevos.valor) * -1;
            	oDe5.setValor(""+total);
                adatos.add(oDe5);
            }
		}
	        
		// Sincronización
		try {
	        DatosEvento oDe = new DatosEvento();
	        oDe.setIdDispositivo(oUd.getUuid());
	        ProductDataDecimal pddTmp = new ProductDataDecimal();
	        pddTmp.amount = 1;
	        pddTmp.charge = ((BigDecimal.valueOf(total)).divide(BigDecimal.valueOf(100.0))).doubleValue();
	        pddTmp.price = ((BigDecimal.valueOf(total)).divide(BigDecimal.valueOf(100.0))).doubleValue();
	        pddTmp.name = "Cantidad sincronizada";
	        pddTmp.order = 0;
	        oDe.setValor(gson.toJson(new ProductDataDecimal[] {pddTmp}, ProductDataDecimal[].class));
	        oDe.setTipo(AppVars.DATO_EVENTO_PRODUCTOS);
	        adatos.add(oDe);
    	} catch (Exception e) {
		}

		DatosEvento[] a = adatos.toArray(new DatosEvento[(adatos.size())]);
        try {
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
