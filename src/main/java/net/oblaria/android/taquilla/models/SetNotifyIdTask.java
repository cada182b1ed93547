/*
 * Registers the device's notification id with the server when it has changed since the last
 * successful registration, or when forced, and reports the outcome as one of three result codes.
 * The stored notify id is compared with the current notify id. Only a reply without error updates
 * the current id, so a failed attempt is retried on the next run.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;

import net.oblaria.android.taquilla.dto.Respuesta;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.Util;

public class SetNotifyIdTask extends AsyncTask<Object, Void, Integer> {

  private PreferencesModel oPrefModel;
  /**
   * Result codes: OK also means nothing needed sending; NO_OK covers error replies, null replies
   * and exceptions; CONNECTION_ERROR means there is no network.
   */
  public static final int OK=1;
  public static final int NO_OK=2;
  public static final int CONNECTION_ERROR=20;
  
  private static final String LogTAG = "SetNotifyIdTask";

  @Override
  protected Integer doInBackground(Object... params) {

    // params[0] is the Context; an optional params[1] Boolean forces registration even when the
    // ids match.
    Context ctx = (Context) params[0];
    Boolean forced = false;
    if (params.length>1)
      forced=(Boolean)params[1];
    
    this.oPrefModel = new PreferencesModel(ctx);
    
    
    if (this.oPrefModel.getNotifyId()==null || !this.oPrefModel.getNotifyId().equals(this.oPrefModel.getCurrentNotifyId()) || forced)
    {
    
      if (Util.hasConnection(ctx)) {
        try
        {
          
          String ipurl;
          
          if (this.oPrefModel.getModoDeveloper())
            ipurl=AppVars.devsetnotifyid;
          else
            ipurl=AppVars.setnotifyid;
          
          Gson gson = new Gson();
          
          // User and password are URL-encoded; the uuid and notify id go in as they are.
          String oQ
              ="id="+this.oPrefModel.getUuid()
              +"&notifid="+this.oPrefModel.getNotifyId()
              +"&user="+URLEncoder.encode(this.oPrefModel.getUser(), "UTF-8")
              +"&pass="+URLEncoder.encode(this.oPrefModel.getPass(), "UTF-8")
              +"&tipo=net.oblaria.android.taquilla";
          
          Log.w(LogTAG, "a ver cuanto tarda "+ipurl);
          
          String customresult=Util.getRequestData(ipurl, oQ);
          if (customresult != null)
          {
            Log.w(LogTAG, "Resultado "+customresult);
            
            Respuesta respuesta = gson.fromJson(customresult, Respuesta.class);
            
            if (!respuesta.getError())
            {
              // Recording the sent id as current makes later runs skip the request until the
              // notify id changes.
              this.oPrefModel.setCurrentNotifyId(this.oPrefModel.getNotifyId());
              return OK;
            }
          }
        }
        catch (Exception e)
        {
          Log.w(LogTAG, "Excepción actualizando notifyid "+e.getMessage());
        }catch (Throwable t)
        {
          Log.w(LogTAG, "Excepción actualizando notifyid "+t.getMessage());
        }
        
      }
      // no hay conectividad
      else
      {
        return CONNECTION_ERROR;
      }
      
      return NO_OK;
    }
    return OK;
  }
  
  

}
