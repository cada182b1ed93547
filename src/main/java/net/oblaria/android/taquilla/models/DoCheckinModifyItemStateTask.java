/*
 * Records a state change for a user's item as a local check-in, without contacting the server.
 * doInBackground expects a Context, the UserData and the new state string. It builds an
 * authorized-user event and a new-state event and wraps them in one Checkin stamped with the
 * current time and the device uuid from preferences. It returns the result of storing that
 * Checkin, or false if anything throws.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Date;

import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AppVars;

public class DoCheckinModifyItemStateTask extends AsyncTask<Object, Void, Boolean> {
	private static final String TAG = "docheckin";

	@Override
	protected Boolean doInBackground(Object... params) {
		try {
			Context cntx = (Context)params[0];
			UserData oUd = (UserData)params[1];
			String estado = (String)params[2];
			PreferencesModel oPrefModel = new PreferencesModel(cntx);
			DBAccessModel oDb = DBAccessModel.getInstance(Checkin.class);
			
			DatosEvento oDeUser = new DatosEvento();
			oDeUser.setIdDispositivo(oUd.getUuid());
			oDeUser.setTipo(AppVars.DATO_EVENTO_AUTHORIZED_USER);
			oDeUser.setValor(oPrefModel.getUser());

			DatosEvento oDeEstado = new DatosEvento();
			oDeEstado.setIdDispositivo(oUd.getUuid());
			oDeEstado.setTipo(AppVars.DATO_EVENTO_NUEVO_ESTADO);
			oDeEstado.setValor(estado);

			Checkin oCi = new Checkin(); 
			oCi.setUuid(oPrefModel.getUuid());
			oCi.setFecha(new Date().getTime()); 
			oCi.setIdDispositivo(oUd.getUuid());
			oCi.setAdev(new DatosEvento[] {oDeUser,oDeEstado});
			return oDb.add(oCi);
		} catch (Exception e) {
			Log.w(TAG,"Excepción realizando checkin", e);
			return false;
		}
	}
}
