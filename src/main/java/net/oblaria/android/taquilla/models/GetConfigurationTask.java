/*
 * Fetches the app's security configuration, then its custom form fields and ticket categories,
 * saves the result in preferences and finally loads the event data. The environment, developer or
 * production, comes from preferences. When the configuration request returns nothing, the other
 * environment is tried. When the form-field request returns nothing, the other environment is also
 * tried, and if it answers, the developer flag is switched so that later requests follow it. The
 * outcome is reported through the static flags and through publishProgress, which receives null on
 * failure and the configuration on success.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.Locale;

import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.Evento;
import net.oblaria.android.taquilla.dto.SecurityConf;
import net.oblaria.android.taquilla.dto.TicketCategoriaEvento;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class GetConfigurationTask extends AsyncTask<Object, SecurityConf, SecurityConf> {
	/**
	 * Shared result flags that callers read after the task runs; every instance writes the same
	 * fields.
	 */
	public static Boolean CORRECTO = true;
	public static Boolean ERROR_USER = false;
	public static Boolean ERROR_CONNECTION = false;
	public static String TAG = "getconfiguracion";
	@Override
	protected SecurityConf doInBackground(Object... params) {
		Context cntx = (Context)params[0];
		PreferencesModel oPrefModel = new PreferencesModel(cntx);

		if (Util.hasConnection(cntx)) {
			SecurityConf oSc = null;
			try {
				String url = AppVars.devcheckconfiguration;
				if (oPrefModel.getModoDeveloper()) {
					url = AppVars.devcheckconfiguration;
				}else{
					url = AppVars.checkconfiguration;
				}

				// User and password are URL-encoded as UTF-8; the uuid and language code are
				// appended as they are.
				String query = "uid=" + URLEncoder.encode(oPrefModel.getUser(), "UTF-8") + 
						"&pass=" + URLEncoder.encode(oPrefModel.getPass(), "UTF-8") + 
						"&nid=" + oPrefModel.getUuid() + 
						"&lang=" + Locale.getDefault().getLanguage();

				String sResult = Util.getRequestData(url, query);
				Log.w(TAG, "config: -" + sResult + "- URL " + url);
				
				// Sin respuesta: se prueba con el otro entorno
				if (sResult == null || "".equals(sResult)) {
					// Only the URL changes; the retry reuses the same query.
					if (oPrefModel.getModoDeveloper()) {
						url = AppVars.checkconfiguration;
					}else{
						url = AppVars.devcheckconfiguration;
					}
					sResult = Util.getRequestData(url, query);
				}
				Log.w(TAG, "config: -" + sResult + "- URL " + url);
				// Still no reply means both environments failed. This is reported as a user error,
				// and the task ends before the form fields or the event are fetched.
				if (sResult == null || "".equals(sResult)) {
					publishProgress((SecurityConf)null);
					CORRECTO = false;
					ERROR_USER = true;
					return null;
				}else{
					Gson gson = new Gson();
					oSc = gson.fromJson(sResult, SecurityConf.class);


					// Form fields and tickets are fetched only when the configuration parsed to an
					// object.
					if (oSc != null) {
			        	String urlCffs = AppVars.devgetCffs;
			        	if (oPrefModel.getModoDeveloper()) {
			        		urlCffs = AppVars.devgetCffs;
			        	}else{
			        		urlCffs = AppVars.getCffs;
			        	}
			            		
			        	String queryCffs = "uid=" + URLEncoder.encode(oPrefModel.getUser(), "UTF-8") + 
								"&pwd=" + URLEncoder.encode(oPrefModel.getPass(), "UTF-8") + 
								"&langid=" + Locale.getDefault().getLanguage();

			        	try {
			        		Log.w(TAG, "cffs: " + urlCffs);
							String sResultCffs = Util.getRequestData(urlCffs, queryCffs);
							Log.w(TAG, "cffs: " + sResultCffs);
							// A null or empty reply triggers the fallback. A reply from the other
							// environment flips the developer flag, so the ticket and event
							// requests below also go to that environment.
							if (sResultCffs == null || "".equals(sResultCffs.trim())) {
								if (!oPrefModel.getModoDeveloper()) {
									sResultCffs = Util.getRequestData(AppVars.devgetCffs, queryCffs);
									if (sResultCffs == null || "".equals(sResultCffs.trim())) {
									}else{
										oPrefModel.setModoDeveloper(true);
										CustomFormField[] a = gson.fromJson(sResultCffs, CustomFormField[].class);
										if (a != null) {
											oSc.acffs = a;
										}
									}
								}else{
									if (oPrefModel.getModoDeveloper()) {
										sResultCffs = Util.getRequestData(AppVars.getCffs, queryCffs);
										if (sResultCffs == null || "".equals(sResultCffs.trim())) {
										}else{
											oPrefModel.setModoDeveloper(false);
											CustomFormField[] a = gson.fromJson(sResultCffs, CustomFormField[].class);
											if (a != null) {
												oSc.acffs = a;
											}
										}
									}
								}
							}else{
									// A reply that parses to null leaves unchanged any form fields
									// the configuration already has.
									CustomFormField[] a = gson.fromJson(sResultCffs, CustomFormField[].class);
									if (a != null) {
										oSc.acffs = a;
									}
							}
		            	} catch (Exception e) {
		            		// Form-field failures are only logged; the configuration is still
		            		// saved without them.
		            		Log.e(TAG, "Excepción obteniendo cffs ", e);
		            	}

			        	// comenzamos a obtener los TicketCategoriaEvento
			        	if (oPrefModel.getModoDeveloper()) {
		            		// The flag read here may have just been flipped by the form-field
		            		// fallback.
		            		urlCffs = AppVars.devgetTickets;
		            	}else{
		            		urlCffs = AppVars.getTickets;
		            	}
		            		
			        	queryCffs = "uid=" + URLEncoder.encode(oPrefModel.getUser(), "UTF-8") + 
								"&pwd=" + URLEncoder.encode(oPrefModel.getPass(), "UTF-8") + 
								"&langid=" + Locale.getDefault().getLanguage();

			        	try {
			        		Log.w(TAG, "TicketCategoriaEvento: " + urlCffs);
							String sResultCffs = Util.getRequestData(urlCffs, queryCffs);
							Log.w(TAG, "TicketCategoriaEvento: " + sResultCffs);
							if (sResultCffs == null || "".equals(sResultCffs.trim())) {
							}else{
									TicketCategoriaEvento[] a = gson.fromJson(sResultCffs, TicketCategoriaEvento[].class);
									if (a != null) {
										oSc.tickets = a;
									}
							}
		            	} catch (Exception e) {
		            		Log.e(TAG, "Excepción obteniendo cffs ", e);
		            	}

						
					}
					
					// The configuration is saved before publishing, so a listener reacting to the
					// progress can read it from preferences.
					oPrefModel.setAppConfiguration(oSc);
		            CORRECTO = true;
		            ERROR_USER = false;
					publishProgress(oSc);
				}
			} catch (Exception e) {
				Log.e(TAG,"Excepción obteniendo configuración ", e);
				publishProgress((SecurityConf)null);
				CORRECTO = false;
				ERROR_USER = true;
				return null;
			}

			try {
				Evento evento = null;
				String urlEvento = AppVars.devgetnodeeventurl;
				if (oPrefModel.getModoDeveloper()) {
					urlEvento = AppVars.devgetnodeeventurl;
				}else{
					urlEvento = AppVars.getnodeeventurl;
				}
				// Unlike the configuration query, lang here is the lowercased country code, for
				// example "es" for Spain.
				String queryEvento = "user=" + URLEncoder.encode(oPrefModel.getUser(), "UTF-8") + 
						"&pwd=" + URLEncoder.encode(oPrefModel.getPass(), "UTF-8") + 
						"&lang=" + Locale.getDefault().getCountry().toLowerCase() + 
						"&includeData=1";
	        	String sResultEvento = Util.getRequestData(urlEvento, queryEvento);
	        	Log.w(TAG, "eventdata: " + urlEvento);
	        	Log.w(TAG, " result" + sResultEvento);
	        	evento = new Gson().fromJson(sResultEvento, Evento.class);
	        	if (evento != null) {
	        		oPrefModel.setEventoConf(evento);
	        	}
			} catch (Exception e) {
				// A failed event fetch is only logged and changes neither the returned
				// configuration nor the flags.
				Log.w(TAG,"Excepción obteniendo evento " + e.getMessage());
			}

			return oSc;
        }else{        	
    		// Without a connection, no request is made and only the connection-error flag is set.
    		CORRECTO = false;
            ERROR_CONNECTION = true;
			publishProgress((SecurityConf)null);
			return null;
        }		
	}
}
