/*
 * Uploads every stored check-in to the check-in endpoint and deletes each one the server accepts,
 * looping until no check-ins are left to try. Failures are counted per check-in time for this run
 * only. After three failures a check-in is no longer retried, and it is deleted if it is over 24
 * hours old when the list is next filtered. Without a connection the loop sleeps two minutes
 * between passes, so the task can run for a long time.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import net.oblaria.android.taquilla.dto.DatosEvento;
import net.oblaria.android.taquilla.dto.db.Checkin;
import net.oblaria.android.taquilla.models.db.DBAccessModel;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class UploadCheckinsTask extends AsyncTask<Object, Boolean, Boolean> {
	private static String TAG="uploadcheckinss";
	private PreferencesModel oPrefModel;
	private Context context;


	@Override
	protected Boolean doInBackground(Object... params) {
		context = (Context) params[0];

		oPrefModel = new PreferencesModel(context);
		String checkinUrl = oPrefModel.getModoDeveloper()?AppVars.devdocheckinresturl:AppVars.docheckinresturl;

		DBAccessModel oDBAccess = DBAccessModel.getInstance(Checkin.class);

		Gson gson = new Gson();
	      
		Log.w("TAG", "start loop");
		ArrayList<Checkin> oCheckins = oDBAccess.findAll();
		
		// Failure counts are keyed by check-in time. The time also serves as the delete key: a
		// Checkin with only fecha set.
		HashMap<Long,Integer> errores=new HashMap<Long,Integer>();
		
		while (!oCheckins.isEmpty())
		{
			Log.w("TAG", "subimos");
			if (Util.hasConnection(context)) {

				for (Checkin c : oCheckins) {
					String dat = null;
					try
					{
					 dat = URLEncoder.encode(gson.toJson(c.getAdev(),
							DatosEvento[].class), "UTF-8");
					}
					catch (UnsupportedEncodingException oE)
					{
						// If the UTF-8 charset is missing, this falls back to the platform-default
						// URLEncoder.encode.
						dat = URLEncoder.encode(gson.toJson(c.getAdev(),
								DatosEvento[].class));
					}

					try
					{
					String postData = "";
					postData += "iddispositivo=" + c.getIdDispositivo();
					postData += "&uuid=" + c.getUuid();
					postData += "&time=" + c.getFecha();
					postData += "&datos=" + dat;
					// Needs at least one entry in acffs; an exception here counts as a failure.
					postData += "&eid="+oPrefModel.getAppConfiguration().acffs[0].idCategoriaEvento;

					
						// subimos el checkin
						String customresult = Util.getRequestData(checkinUrl, postData);
						
						// Any reply other than "0" or null (a failed request) counts as uploaded
						// and the row is deleted.
						if (customresult != null && !"0".equals(customresult)) {
							// borramos el checkin
							Log.w(TAG, "Checkin subido " + c.getUuid()+" - "+customresult);
							Checkin ccb = new Checkin();
							ccb.setFecha(c.getFecha());
							// A failed delete throws, so the catch below counts it as a failure.
							if (!oDBAccess.delete(ccb)) throw new IllegalStateException("Checkin not deleted");
						}
						else
						{
							//error
							int cuantoslleva=0;
							if (errores.get(c.getFecha())!=null)
								cuantoslleva=errores.get(c.getFecha());
							
							cuantoslleva++;
							errores.put(c.getFecha(), cuantoslleva);
						}
					} catch (Exception e) {

						Log.e(TAG, "Errorr", e);
						errores.put(c.getFecha(), errores.get(c.getFecha()) == null ? 1 : errores.get(c.getFecha()) + 1);
					}
				}
			}
			
			oCheckins = oDBAccess.findAll();
			if (!oCheckins.isEmpty() && Util.hasConnection(context))
			{
				// los que llevan 3 o más intentos fallidos no se reintentan
				ArrayList<Checkin> tmpCheck = new ArrayList<Checkin>();
				// Example: a check-in with 3 failures made 25 hours ago is deleted. One made 1
				// hour ago stays stored but leaves this run's list. A check-in with fewer than 3
				// failures stays in the list.
				for (Checkin cCheck : oCheckins) {
					if (errores.get(cCheck.getFecha()) == null) {
						tmpCheck.add(cCheck);
					} else {
						if (errores
								.get(cCheck.getFecha()) < 3)
							tmpCheck.add(cCheck);
						else {
							if (((new Date()).getTime() - cCheck
									.getFecha()) > (60 * 60 * 24 * 1000)) {
								// si han pasado más de 24h, borramos.
								Checkin ccb = new Checkin();
								ccb.setFecha(cCheck.getFecha());
								boolean ok = oDBAccess.delete(ccb);
								Log.w(TAG, "Borrado? " + ok);
							}

						}
					}
				}
				// If every remaining check-in has reached 3 failures, the list is empty and the
				// loop ends.
				oCheckins = tmpCheck;
			}
			// Without a connection the full list is kept and retried after the sleep.
			if (!Util.hasConnection(context))
			{
				try {
					Log.w(TAG, "SLEEP");
					Thread.sleep(2 * 60 * 1000);
				} catch (Exception e) {
				}
			}
		} 
		Log.w("TAG", "end loop");

		return true;

	}

}
