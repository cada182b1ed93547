/*
 * Reads and writes NFC tags in three ways: NDEF text records, raw Mifare Classic and Ultralight
 * data, and an external reader through ControlLectorExterno. readTag is the main read path. It
 * uses the NDEF messages carried by the intent when there are any, and otherwise falls back to the
 * raw dump from readTagMifare. createTextRecord builds the "es"-tagged text records that writeTag
 * stores and that readTag strips again. The AES helper installed by addKey is shared by encriptar,
 * desencriptar and writeTagMifare, so addKey has to be called before any of them. Writes report
 * status 1 for success and 0 for failure.
 */
package net.oblaria.android.taquilla.util;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import net.oblaria.android.taquilla.dto.MifareData;

public class OblariaTagActions {
    
    private static Util oUtil = new Util();
    private static final String TAG = AppVars.logTag;
    public static String PKG_NAME = "intl";
            
    /**
     * Inner (non-static) result of a write, so it can only be created through an instance of the
     * outer class; status is 1 on success and 0 on any failure, with a readable message.
     */
    public class WriteResponse {
        int status;
        String message;
        
        WriteResponse(int status, String message) {
            this.status = status;
            this.message = message;
        }
        
        public int getStatus() {
            return status;
        }
        
        public String getMessage() {
            return message;
        }
    }
    
    /**
     * Inner result of a read; any field left unset stays null, for example messages when nothing
     * could be decoded.
     */
    public class ReadResponse {
        public String[] messages;
        public String tagid;
        public Tag tag;
    }
    
    /**
     * Null until addKey runs; encriptar and desencriptar dereference it directly.
     */
    private AESHelper helper;
    
    /**
     * Encrypts the tag's hex UID and writes the bytes into the first block of sector 1, using the
     * default key A; any exception is only printed, and the finally block closes the connection
     * again.
     */
    public void writeTagMifare(Intent oIntent) {
     
        Tag oTag = oIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        MifareClassic mfc  = MifareClassic.get(oTag);
        
        try  
        {   
            mfc.connect();
            // The authentication result is only logged, so the write below is attempted either
            // way.
            boolean auth = mfc.authenticateSectorWithKeyA(1, MifareClassic.KEY_DEFAULT);

            Log.d("WriteCardAKey: ", auth + " " );
            String texto = encriptar(Util.bytesToHex(oTag.getId()));
            
            byte[] data = texto.getBytes("UTF-8");
            Log.d("WriteCardAKey datos: -", data + "-" );
            
            // sectorToBlock(1) is the first block of sector 1; if addKey was not called, encriptar
            // throws first and nothing is written.
            mfc.writeBlock(mfc.sectorToBlock(1), data);
            
            mfc.close();
        }    
        catch (IOException e)  
        {   e.printStackTrace();  } catch (Exception ex) {   ex.printStackTrace();  }
        finally {  
            // Runs after the explicit close on success as well, so the tag may be closed twice.
            try  
            {    
               if (mfc != null) mfc.close();  
            }  
            catch (IOException e)  
            {   
                Log.e(TAG, "IOException while closing MifareClassic...", e);
            }  
        }   
    
    }
    
    
    /**
     * Builds a MifareData from the tag's tech list, setting a byte-reversed UID and the raw data
     * for Classic or Ultralight tags; other techs add nothing, and the UID slicing needs at least
     * 8 (Classic) or 14 (Ultralight) hex characters, outside any try.
     */
    public MifareData readTagMifare(Intent oIntent){
    	
    	Tag oTag = oIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
    	String[] techList = oTag.getTechList();
    	String tagid = Util.bytesToHex(oTag.getId());
    	
    	Log.w(TAG, "-" + tagid + "-");
    	
    	MifareData tagData = new MifareData();
    	
    	for (String tech : techList) {
    		
    		Log.w("androidcheckin", "weke " + tech);
    		if (MifareClassic.class.getName().equals(tech)){
	    	
		        MifareClassic mfc = MifareClassic.get(oTag);
		        if(mfc != null){
		            // Reverses the byte order of the first four UID bytes: "04A1B2C3" becomes
		            // "C3B2A104".
		            tagid = tagid.substring(6,8) + tagid.substring(4,6) + tagid.substring(2,4) + tagid.substring(0,2) ;
		        	tagData.setId(tagid.trim().replaceAll("\n", ""));
		            try{
		                mfc.connect();
		            	int numBlocks = 1;
		            	if (mfc != null){
		            		numBlocks = mfc.getSectorCount();
		            	}
		            	
		            	ArrayList<String> alBlocks =  new ArrayList<String>(); 
		            	
		            	// One pass per sector, but only the first block of each authenticated
		            	// sector is read, so the list is not indexed by sector number once a
		            	// sector fails.
		            	for(int i=0; i<numBlocks; i++){
		            		
		            		// Sectors that reject the default key A are skipped with only a log
		            		// line.
		            		if (mfc.authenticateSectorWithKeyA(i, MifareClassic.KEY_DEFAULT)){
		            			
		            			mfc.getBlockCountInSector(i);
		            			
		            				int indexBlock = mfc.sectorToBlock(i);
		            				byte[] data = mfc.readBlock(indexBlock);
		            				Log.w(TAG, "indice de bloque: " + indexBlock + " data: " + data);
				            			
		            				// A 16-byte block becomes 32 hex characters.
		            				String dato = Util.bytesToHex(data);
		            				
		            				// Bloques numéricos a cero se guardan como null, los numéricos no nulos se omiten
		            				try{
			            				// Integer.parseInt accepts the 32 characters only when
			            				// they are all decimal digits and their value fits in an
			            				// int: an all-zero block parses to 0 and adds null. Any
			            				// hex letter or oversized value throws and keeps the hex
			            				// text.
			            				if(Integer.parseInt(dato) == 0){
			            					try{
			            						alBlocks.add(null);
			            					}catch (Exception ex){}
			            				}
		            				}catch (Exception e){
		            					
		            					alBlocks.add(dato);	
		            					
		            				}
		            			
		            		} else { // Authentication failed - Handle it
		            			Log.w(TAG, "No autenticado con Mifare");
		            		}
		            	}                	
		            	
		            	// With no readable block, data is left unset on tagData.
		            	if (alBlocks.size() > 0){
		            		String[] blocks = alBlocks.toArray(new String[alBlocks.size()]);
		            		Log.w(TAG, "Se han leído datos: " + blocks);
		            		tagData.setData(blocks);
		            	}else{
		            		Log.w(TAG, "No se han leído datos");
		            	}
		            
		                mfc.close();
		            }
		            catch (Exception e) {
		                Log.e(TAG, "Excepción en lectura de tarjeta Mifare Classic", e);
		                try{
		                    mfc.close();
		                }catch (IOException ex){
		                    Log.e(TAG, "Excepción en lectura de tarjeta Mifare Classic", e);
		                }   
		            }           
		        	
		        }
    		} else if (MifareUltralight.class.getName().equals(tech)){
    			
    	        MifareUltralight ulc = MifareUltralight.get(oTag);
    	        // Reverses the first seven UID bytes, the Ultralight UID length: "04112233445566"
    	        // becomes "66554433221104".
    	        tagid = tagid.substring(12,14)+tagid.substring(10,12)+tagid.substring(8,10)+tagid.substring(6,8)+tagid.substring(4,6)+tagid.substring(2,4)+tagid.substring(0,2);
	        	tagData.setId(tagid.trim().replaceAll("\n", ""));
    	        
    	        if (ulc != null) {
    	            try {
    	                ulc.connect();
    	                String payload = "";
    	                byte[] data = null;
    	                
		            	// Dump the complete card
    	                for (int i=0; i<126; i++)
    	                {
    	                	
    	                	// Each readPages call returns four pages, so step i starts at page
    	                	// 4*i; the loop covers up to 126 such reads.
    	                	int j = i*4;
    	                	
    	                	try{
    		                	// Reading past the end of the tag ends the dump through the
    		                	// IndexOutOfBoundsException catch below; any other error skips
    		                	// just this chunk.
    		                	data = ulc.readPages(j);
    		                	
    		                	if (data != null){
	    		                	boolean empty = true;
	    		                	for(int k=0; k<data.length; k++){
	    		                		if (data[k] != 0X00){
	    		                			empty = false;    	                			
	    		                		}
	    		                	}
	    		                	
	    		                	if (!empty){
	    		                		// Only chunks with at least one non-zero byte are
	    		                		// appended, decoded with the platform default charset.
	    		                		payload += new String(data);    	                		
	    		                	}
    		                	}
    		                	
    	                	} catch (IndexOutOfBoundsException ioob){
    	                		// Stops the dump at the first out-of-range page instead of trying
    	                		// the rest.
    	                		break;
    	                	} catch (Exception ex){
    	                	}
    	                	
    	                }
    	                
    	                String returnPayload = payload;
    	                // Without "es" after position 0, the whole dump is returned unchanged.
    	                if (payload.indexOf("es") > 0){
	    	                // Starts three characters past the first character with code 2,
	    	                // skipping it and the two-letter language code that createTextRecord
	    	                // places right after the status byte.
	    	                int from = payload.indexOf(2) + 3;
	    	                // The end is the first character with code 15; when it is absent (-1)
	    	                // or lies before from, substring throws and the result becomes null.
	    	                int to = payload.indexOf(15);
	    	                Log.w(AppVars.logTag, "Hemos leido " + payload);
	    	                try {
	    	                	// A null result below leaves data unset on tagData.
	    	                	returnPayload = payload.substring(from, to);
	    	                } catch (Exception ex){
	    	                	returnPayload = null;
	    	                }
	    	                
    	                }
    	                
    	                if (returnPayload != null) {
	    	                String[] blocks = {returnPayload};
	    	                tagData.setData(blocks);
    	                }
    	                
    	                ulc.close();
    	            }
    	            catch (Exception e) {
    	            	
    	                Log.e(TAG, "Excepción en lectura de tarjeta Mifare Ultralight", e);
    	                try{
    	                    ulc.close();
    	                }catch (IOException ex){
    	                    Log.e(TAG, "Excepción en lectura de tarjeta Mifare Ultralight", e);
    	                }   
    	            }
    	        }
    		} 
    	}
    	
    	return tagData;
    }
    
    /**
     * Builds one NDEF well-known text record per string, in order, all tagged with language "es";
     * a null array yields null rather than a message.
     */
    public NdefMessage createTextRecord(String[] payload) {

    	if (payload == null){
    		return null;
    	}
    	
        // The readers look for the Spanish language code, whatever the device's language.
        byte[] langBytes = "es".getBytes(Charset.forName("US-ASCII"));
        Charset utfEncoding = Charset.forName("UTF-8");

        NdefRecord recordArr[] = new NdefRecord[payload.length];
        int i = 0;
        
        for (String pload : payload){

            byte[] textBytes = pload.getBytes(utfEncoding);
            // Bit 7 of the status byte selects the encoding; 0 here means UTF-8, matching
            // utfEncoding.
            int utfBit = 0;
            
            // The low bits hold the language-code length, so the status byte is 2.
            char status = (char) (utfBit + langBytes.length);
            
            byte[] data = new byte[1 + langBytes.length + textBytes.length];
            
            data[0] = (byte) status;
            
            System.arraycopy(langBytes, 0, data, 1, langBytes.length);
            System.arraycopy(textBytes, 0, data, 1 + langBytes.length, textBytes.length);
            
            // Example: "ABC" gives the payload bytes 0x02, 'e', 's', 'A', 'B', 'C'; the record ID
            // is empty.
            recordArr[i++] =  new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], data);
        }
        
        NdefMessage message = new NdefMessage(recordArr);
        
        return message;
    }

    /**
     * Delegates to the external reader and maps its boolean result onto status 1 "Correcto" or 0
     * "Error".
     */
    public WriteResponse writeLectorExterno(ControlLectorExterno oControlLectorExterno, String[] payload){
    	
    	if (oControlLectorExterno.writeTag(payload)){
    		return new WriteResponse(1, "Correcto");
    	} else {
    		return new WriteResponse(0, "Error");
    	}
    	
    }
    
            
    /**
     * Uses an already NDEF-formatted tag when possible and otherwise formats it with the message;
     * every outcome, including exceptions, becomes a WriteResponse instead of being thrown.
     */
    public WriteResponse writeTag(NdefMessage message, Intent intent) {
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        // Full serialized length, compared against the tag's capacity before writing.
        int size = message.toByteArray().length;
        
        try {

            Ndef ndef = Ndef.get(tag);
            if (ndef != null) {
                ndef.connect();

                if (!ndef.isWritable()) {
                	ndef.close();
                	return new WriteResponse(0, "Tag is read-only");
                }
                // A message larger than getMaxSize is refused without writing anything.
                if (ndef.getMaxSize() < size) {
                	String error_message = "Tag capacity is " + ndef.getMaxSize() + " bytes, message is " + size + " bytes.";
                	Log.w("ITA", error_message);
                	ndef.close();
                	return new WriteResponse(0, error_message);
                } else {
                    ndef.writeNdefMessage(message);
                    ndef.close();
                    Log.w("ITA", "Wrote message to pre-formatted tag.");

                    return new WriteResponse(1, "Wrote message to pre-formatted tag.");
                }
            } else {
                // Formatting writes the message in the same step; the finally block closes on both
                // success and failure.
                NdefFormatable format = NdefFormatable.get(tag);
                if (format != null) {
                    try {
                        format.connect();
                        format.format(message);

                        return new WriteResponse(1, "Formatted tag and wrote message");
                    } catch (IOException e) {
                        return new WriteResponse(0, "Failed to format tag.");
                    } finally {
                        format.close();
                    }
                } else {
                	return new WriteResponse(0, "Tag doesn't support NDEF.");
                }
            }
        } catch (Exception e) {
            Log.w("ITA", "Failed to write tag", e);
            return new WriteResponse(0, "Failed to write tag");
        }

        
    }
    
    /**
     * Create empty Oblaria Response
     */
    public ReadResponse getEmptyResponse(){
    	return new ReadResponse();
    }
    
    /**
     * True only when the list has all three: MifareUltralight, NfcA, and at least one of Ndef or
     * NdefFormatable.
     */
    public static boolean supportedTechs(String[] techs) {
        boolean ultralight = false;
        boolean nfcA = false;
        boolean ndef = false;
        for (String tech : techs) {
            if (tech.equals(MifareUltralight.class.getName())) {
                    ultralight = true;
            } else if (tech.equals(NfcA.class.getName())) {
                nfcA = true;
            } else if (tech.equals(Ndef.class.getName())
                    || tech.equals(NdefFormatable.class.getName())) {
                ndef = true;
            }
        }
        if (ultralight && nfcA && ndef) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * False when the tag has no Ndef tech, is read-only, or the check throws; the connection is
     * closed before either answer.
     */
    private boolean isWritableTag(Intent oTagIntent){
    
        Tag oTag = oTagIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        
        try {
            Ndef oNdef = Ndef.get(oTag);
            if(oNdef != null){
                oNdef.connect();
                if (!oNdef.isWritable()) {
                    oNdef.close();
                    return false;
                } else {
                    oNdef.close();
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e("android.checkin", "Error escribiendo", ex);
        }
        return false;
    }
    
    /**
     * Returns the tag, its hex UID and the decoded texts; messages stays null when nothing is
     * decoded.
     */
    public ReadResponse readTag(Intent intent) {
    
        //leer todo lo cargado en la etiqueta.
        Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        
        // The tag extra is dereferenced directly, so an intent without it fails here.
        Tag oTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String[] techList = oTag.getTechList();
        for (String tech : techList) {
        	Log.w("TAG", tech);
        }
        
        byte[] tagid = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
        
        ReadResponse oReadResponse = new ReadResponse();
        oReadResponse.tag = oTag;
        // EXTRA_ID is used only as a fallback if the tag's own UID converts to null.
        oReadResponse.tagid = Util.bytesToHex(oTag.getId());
        
        if (oReadResponse.tagid == null){
        	oReadResponse.tagid = Util.bytesToHex(tagid);
        }
        
        // Without NDEF messages in the intent, the raw Mifare dump supplies messages, possibly
        // null.
        if (rawMsgs == null) {
        	
        	MifareData tagData = readTagMifare(intent);
        	oReadResponse.messages = tagData.getData();
        	
        } else {
            ArrayList<String> list = new ArrayList<String>();
            
            for (int j=0; j < rawMsgs.length; j++){
                try{
                    NdefMessage message = (NdefMessage) rawMsgs[j];
                    
                    NdefRecord[] records = message.getRecords();
                    
                    // Only the first record of each message is decoded.
                    String payloadAsciiString = new String(records[0].getPayload() , "UTF-8");
                    
                    
                    String code = null;
                    int from = 0;
                    
                    if (payloadAsciiString.indexOf("es") > 0){
                        from = payloadAsciiString.indexOf("es") + 2;
                        code = payloadAsciiString.substring(from);
                    }
                    
                    if (code != null) {
                        list.add(code);
                    }
                    
                } catch(Exception ex){
                    Log.e(AppVars.logTag, "Error intelifytagactions ", ex);
                }
            }
            
            if (!list.isEmpty()){
                String[] blocks = list.toArray(new String[list.size()]);            
                oReadResponse.messages = blocks;
            }
        }
        
        Log.w(AppVars.logTag, "Hemos leido " + oReadResponse.messages);
        
        return oReadResponse;
    }
    
    /**
     * Wraps the external reader's UUID and single code; a null code leaves messages null.
     */
    public ReadResponse readLectorExterno(ControlLectorExterno oControlLectorExterno){
    	ReadResponse oReadResponse = new ReadResponse();
    	oReadResponse.tagid = oControlLectorExterno.getUuid();
    	
    	String code = oControlLectorExterno.readTag();
    	
    	if (code != null) {
            String[] blocks = {code};            
            oReadResponse.messages = blocks;
        }
    	
    	return oReadResponse;
    }
    
    /**
     * Replaces the shared AES helper; it must be called before encriptar, desencriptar or
     * writeTagMifare.
     */
    public void addKey(String llave) {
    	helper = new AESHelper(llave);
    }
    
    /**
     * Throws NullPointerException if addKey was never called.
     */
    public String encriptar(String texto) throws Exception {
    	return helper.encrypt(texto);
    }
    
    public String desencriptar(String texto) throws Exception {
    	return helper.decrypt(texto);
    }
    
}
