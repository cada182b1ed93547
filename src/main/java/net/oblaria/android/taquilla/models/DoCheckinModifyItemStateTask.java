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
			
			DatosEvento oDe2 = new DatosEvento();
			oDe2.setIdDispositivo(oUd.getUuid());
			oDe2.setTipo(AppVars.DATO_EVENTO_AUTHORIZED_USER);
			oDe2.setValor(oPrefModel.getUser());

			DatosEvento oDe2uuid = new DatosEvento();
			oDe2uuid.setIdDispositivo(oUd.getUuid());
			oDe2uuid.setTipo(AppVars.DATO_EVENTO_NUEVO_ESTADO);
			oDe2uuid.setValor(estado);

			Checkin oCi = new Checkin(); 
			oCi.setUuid(oPrefModel.getUuid());
			oCi.setFecha(new Date().getTime()); 
			oCi.setIdDispositivo(oUd.getUuid());
			oCi.setAdev(new DatosEvento[] {oDe2,oDe2uuid});
			return oDb.add(oCi);
		} catch (Exception e) {
			Log.w(TAG,"Excepción realizando checkin", e);
			return false;
		}
	}
}
