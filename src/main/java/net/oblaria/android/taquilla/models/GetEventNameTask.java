/*
 * Fetches the event data for the configured user from the developer or production event URL chosen
 * by preferences. doInBackground expects a Context and a name that is only logged. It returns the
 * parsed Evento, or null when there is no connection, when the reply parses to null or when
 * anything throws.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.Locale;

import net.oblaria.android.taquilla.dto.Evento;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class GetEventNameTask extends AsyncTask<Object, Void, Evento> {
    private PreferencesModel oPrefModel;
    private static final String LogTAG = AppVars.logTag;
    /**
     * Set to the parse result, including null, whenever the request completes.
     */
    public Evento evento;
    @Override
    protected Evento doInBackground(Object... params) {
		Context cntx = (Context)params[0];
		oPrefModel = new PreferencesModel(cntx);
		String sNombre = (String)params[1];
		boolean hayConexion = Util.hasConnection(cntx);

		Log.w(LogTAG, "Obteniendo evento: " + sNombre);
		
		if (hayConexion) {
	        try {
	        	String url = AppVars.devgetnodeeventurl;
	        	if (oPrefModel.getModoDeveloper()) {
	        		url = AppVars.devgetnodeeventurl;
	        	}else{
	        		url = AppVars.getnodeeventurl;
	        	}
	
	        	// lang is the full default locale string, such as "es_ES", not just a language
	        	// code.
	        	String query = "user=" + URLEncoder.encode(oPrefModel.getUser(), "UTF-8") + "&pwd=" + URLEncoder.encode(oPrefModel.getPass(), "UTF-8") 
						+ "&lang=" + Locale.getDefault() 
						+ "&includeData=1";
	        	Gson gson = new Gson();
	        	Evento evento = gson.fromJson(Util.getRequestData(url, query), Evento.class);
	        	this.evento = evento;
	        	if (evento != null) {
	        		return evento;
	        	}
			} catch (Exception e) {
				Log.w(LogTAG, "Excepción obteniendo evento " + e.getMessage());
			}
        }
		return null;
    }
}
