/*
 * Turns one item read into a ReadResponse off the main thread. The raw read comes from an NFC
 * intent or an external reader. Its first message is decrypted and parsed into the item's data
 * array. In online use that array is then rebuilt from the user found on the server or passed in.
 * userMessages builds that array from a UserData and the signing configuration, and
 * removeUTFCharacters turns literal backslash-u escapes in the decrypted text into characters
 * before JSON parsing. Any throwable during the read yields an empty response rather than an
 * error.
 */
package net.oblaria.android.taquilla.models;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.oblaria.android.taquilla.dto.ContadorUsuario;
import net.oblaria.android.taquilla.dto.CustomFormField;
import net.oblaria.android.taquilla.dto.SecurityConf;
import net.oblaria.android.taquilla.dto.SignData;
import net.oblaria.android.taquilla.dto.UserData;
import net.oblaria.android.taquilla.dto.UserDataField;
import net.oblaria.android.taquilla.util.AESHelper;
import net.oblaria.android.taquilla.util.AppVars;
import net.oblaria.android.taquilla.util.ControlLectorExterno;
import net.oblaria.android.taquilla.util.OblariaTagActions;

public class ReadTagTask   extends AsyncTask<Object,Void,OblariaTagActions.ReadResponse> {
	private static String TAG="readtagtask";
	/**
	 * Built up across doInBackground: first the raw read, then the decrypted array, then possibly
	 * the array rebuilt from the user; it is what the task returns.
	 */
	private OblariaTagActions.ReadResponse readedContent=null;
	/**
	 * User found on the server or passed in as params[5]; stays null when online use is off or no
	 * user was found.
	 */
	protected UserData udata=null;
	/**
	 * params must hold, in order: Context, ControlLectorExterno, Intent, tag id String, Boolean
	 * doContact and UserData. The Intent wins over the reader when both are given, and both may be
	 * null when only the tag id is supplied.
	 */
	@Override
	protected OblariaTagActions.ReadResponse doInBackground(Object... params) {
		Context context=(Context) params[0];

		 
		
		ControlLectorExterno lector=(ControlLectorExterno) params[1];
		Intent nfcIntent=(Intent)params[2];
		String tagid=(String)params[3];
		Boolean doContact=(Boolean)params[4];
		UserData localData=(UserData) params[5];
	
		
		OblariaTagActions  tagActions = new OblariaTagActions();
		
		PreferencesModel oPrefs = new PreferencesModel(context);
		
		SecurityConf sc=oPrefs.getAppConfiguration();
		
		try {
			if (nfcIntent != null)
			{
				
				this.readedContent = tagActions.readTag(nfcIntent);
				
			}
			else if (lector != null)
			{
				
				this.readedContent = tagActions.readLectorExterno(lector);
				
			}
			Gson gson = new Gson();
			
			//limpiamos descifrado
			
			Log.w("weke","readtagtask 2: "+tagid);
			if (this.readedContent != null && this.readedContent.messages != null)
			{
			    // The key joins the configured signKey with the lower-cased tag id read from the
			    // item, so each tag's key differs by its id.
			    AESHelper aes=new AESHelper(sc.signKey + this.readedContent.tagid.toLowerCase());

				if (this.readedContent.messages != null && this.readedContent.messages.length > 0)
				{
					String json = removeUTFCharacters(aes.decrypt(this.readedContent.messages[0]));
					Log.w(TAG, "Leemos " + this.readedContent.messages[0]);
					try {
					this.readedContent.messages=gson.fromJson(json, String[].class);
						// Pads a short array with null slots so every index up to signData.length
						// exists: with 3 signed fields, a 2-element array becomes 4 elements, the
						// last two null.
						if (this.readedContent.messages!=null && this.readedContent.messages.length<(sc.signData.length+1))
						{
							this.readedContent.messages=Arrays.copyOfRange(this.readedContent.messages, 0, sc.signData.length+1);
						}
					} catch (Exception e2) {
						// Not an item's data array: read as an item with no data
						this.readedContent.messages = null;
					}
				}
			}
			Log.w("weke","readtagtask: "+this.readedContent+" "+tagid);
			// A tag id passed in with nothing read still yields a response carrying that id and no
			// messages.
			if (this.readedContent==null && tagid != null)
			{
				this.readedContent=tagActions.getEmptyResponse();
				this.readedContent.tagid=tagid;
			}
			else if (this.readedContent!=null && tagid!=null && oPrefs.keyboardReader())
			{
				// With a keyboard reader, the given tag id replaces the read one and the item's
				// data is dropped, so the user is looked up by tag id below.
				this.readedContent.tagid=tagid;
				this.readedContent.messages=null;
				
			}
			
			


			if (oPrefs.onlineUse())
			{

				Log.w("query","onlineuser query "+doContact+" reaedeContent.tagid "+this.readedContent.tagid);
				if (doContact)
				{
					//hacemos una consulta a ver el usuario
					// llamamos getUsersByid
					
					if (oPrefs.keyboardReader() || this.readedContent.messages==null)
					{
						// Without item data, or with a keyboard reader, the lookup key is the tag
						// id; otherwise it is messages[0], the uuid the item holds.
						Log.w("qyery","consultamos por tagid");
						this.udata=GetUsersByIdTask.queryUser(this.readedContent.tagid, null, oPrefs);
					}
					else
					{
						this.udata=GetUsersByIdTask.queryUser(this.readedContent.messages[0], null, oPrefs);
					}
					
				}
				else
					this.udata=localData;
				
				
				// When a user is known, its data overrides whatever the item held.
				if (this.udata!=null)
				{
					Log.w("readtagtask","readtagtask 3: "+this.udata.uuid);
				// reescribimos this.readedContent.messages
					
				this.readedContent.messages=userMessages(this.udata, sc);
				}
				// si hemuos conseguido el usuario
			} // if onlineuser
		
			if(this.readedContent==null)
			{
				this.readedContent=tagActions.getEmptyResponse();
			}
			
		} catch (Throwable e) {

			//error
			Log.w(TAG, "Excepción timasso", e);
			// The partial response is discarded and a fresh empty one is returned instead.
			OblariaTagActions.ReadResponse emptyResult = tagActions.getEmptyResponse();
			return emptyResult;
		}
		return this.readedContent;
	}

    /**
     * The item data array of a user, as an item holds it: the uuid first, then each signed field
     * at its order, with wallets in the text form WriteTagTask writes and no null slot.
     */
    public static String[] userMessages(UserData udata, SecurityConf sc) {
				// Each signed field's order must be below signData.length+1, or the write into
				// this array throws.
				String[] messages=new String[sc.signData.length+1];
				messages[0]=udata.uuid;
				for (SignData oSignData:sc.signData)
				{
					// A field with an id takes, in turn, a form-field value, then a wallet
					// counter, then a default from the field's type; a field without an id takes
					// the user's name or email by type.
					if (oSignData.id!=null)
					{
					    boolean asignado=false;
					    if (udata.userDataFields!=null) {
                            for (UserDataField oUDF : udata.userDataFields) {
                                if (oUDF.idFormField.equals(oSignData.id)) {
                                    messages[oSignData.order] = oUDF.valor;
                                    asignado = true;
                                    break;
                                }
                            }
                        }
						if (udata.userCounters!=null && asignado==false)
						{
							for (ContadorUsuario oCU:udata.userCounters)
							{
								if (oCU.idMonedero.equals(oSignData.id))
								{
									// Counter values are stored in hundredths and shown in units
									// with their cents, as items hold them: 250 becomes "2.5".
									messages[oSignData.order]=BigDecimal.valueOf(oCU.valor).movePointLeft(2).stripTrailingZeros().toPlainString();
									asignado=true;
									break;
								}
							}
						}
						
						// Neither a value nor a counter matched: a wallet field defaults to "0"
						// and any other known form field to an empty string. An id not in acffs
						// leaves the slot null until the final pass.
						if (asignado==false)
						{
							//commprobamos si es de tipo monedero, en cuyo caso le asignamos un 0
							
							for (CustomFormField oCF:sc.acffs)
							{
								if (oCF.idFormField.equals(oSignData.id))
								{
									if (oCF.tipo.equals(AppVars.CAMPO_MONEDERO))
										messages[oSignData.order]="0";
									else
										messages[oSignData.order]="";
									
									break;
								}
							}
							
							
						}

					}
					else
					{
						if (oSignData.type.equals(AppVars.CAMPO_NOMBRE))
						{
							messages[oSignData.order]=udata.nombre;
						}
						else if (oSignData.type.equals(AppVars.CAMPO_EMAIL))
						{
							messages[oSignData.order]=udata.email;
						}
					}
				}
				// checkeo nulls
				for (int i=0;i<messages.length;i++)
					if (messages[i]==null)
						messages[i]="";
		return messages;
    }

    /**
     * Replaces each literal backslash-u escape of four hex digits with the character it encodes,
     * so the six characters backslash, u, 0, 0, 4, 1 become A; null input returns null.
     */
    public static String removeUTFCharacters(String data) {
        if (data == null) return null;
        Pattern p = Pattern.compile("\\\\u(\\p{XDigit}{4})");
        Matcher m = p.matcher(data);
        StringBuffer buf = new StringBuffer(data.length());
        while (m.find()) {
            String ch =  String.valueOf((char) Integer.parseInt(m.group(1), 16));
            // quoteReplacement keeps a decoded dollar sign or backslash from being read by
            // appendReplacement as a group reference or escape.
            m.appendReplacement(buf, Matcher.quoteReplacement(ch));
        }
        m.appendTail(buf);
        return buf.toString();
    }
}
