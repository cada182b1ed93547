/*
 * Drives an external ACS smart card reader through its Reader object. control() sends fixed device
 * commands, LED bits and LCD text, while transmit() returns a card identifier as hex and reads or
 * writes NDEF text on a tag in 16-byte steps from page 4 on. Every reader call targets the one
 * slot chosen at construction, 0 by default. The LCD, LED, buzzer and identifier methods replace
 * the shared response field with a fresh 300-byte buffer, while tag reads and writes use local
 * buffers. setLCDText calls clearLCD itself before writing, and each tag transfer powers the slot
 * and sets its protocol right before it transmits.
 */
package net.oblaria.android.taquilla.util;

import android.content.Context;
import android.nfc.NdefMessage;
import android.util.Log;

import com.acs.smartcard.Reader;

import java.util.ArrayList;

public class ControlLectorExterno {
	
	private Util oUtil;
	
	private Context context;
	private Reader mReader; // Lector Externo...
	
	private  byte[] response;

    /**
     * Passed to every reader call; the two-argument constructor leaves it at 0.
     */
    private int slotNum = 0;
    
	public ControlLectorExterno(Context context, Reader oXReader){
		mReader = oXReader;
		this.context = context;
		oUtil = new Util();
	}
	
	public ControlLectorExterno(Context context, Reader oXReader, int xSlot){
		mReader = oXReader;
		this.context = context;
		slotNum = xSlot;
		oUtil = new Util();
	}
	
	/**
	 * Sends one fixed 5-byte command and catches any exception, so the caller gets no result
	 * either way; setLCDText calls this before it writes text.
	 */
	public void clearLCD(){
		response = new byte[300];
		byte[] pLibXCommand = {(byte) 0xFF,(byte) 0x00,(byte) 0x60,(byte) 0x00,(byte) 0x00};
	    int CMD_LENGTH = pLibXCommand.length;
        try {
            mReader.control(slotNum, 3500, pLibXCommand, CMD_LENGTH, response, response.length);
		} catch (Exception ex){
        }
	}
	
	
	public void encenderPantalla(){
		response = new byte[300];
		byte[] pLibXCommand2 = {(byte) 0xFF,(byte) 0x00,(byte) 0x64,(byte) 0xFF,(byte) 0x00};
	    int CMD_LENGTH2 = pLibXCommand2.length;
	    
       try {
			mReader.control(slotNum, 3500, pLibXCommand2, CMD_LENGTH2, response, response.length);
		} catch (Exception ex) {
        }
	}
	
	/**
	 * Builds one 5-byte command whose byte 3 is a bit mask of all four LEDs, so each call sets
	 * every LED at once rather than changing just one.
	 */
	public void controlLed(boolean Led1, boolean Led2, boolean Led3, boolean Led4){
		
		response = new byte[300];
		byte[] pLibXCommand2 = new byte[5];
	    
	    // Each LED sets its own bit when on and leaves it clear when off
	    byte iLed1State = (byte) (Led1 ? 0x01 : 0x00);
	    byte iLed2State = (byte) (Led2 ? 0x02 : 0x00);
	    byte iLed3State = (byte) (Led3 ? 0x04 : 0x00);
	    byte iLed4State = (byte) (Led4 ? 0x08 : 0x00);
	    
	    pLibXCommand2[0] = (byte) 0xFF;
	    pLibXCommand2[1] = (byte) 0x00;
	    pLibXCommand2[2] = (byte) 0x44;
	    // Example: Led1 and Led3 on with the others off gives 0x01 | 0x04 = 0x05; all four off
	    // sends 0x00.
	    pLibXCommand2[3] = (byte) (iLed1State | iLed2State | iLed3State | iLed4State);
	    pLibXCommand2[4] = (byte) 0x00;
	    
	    int CMD_LENGTH2 = pLibXCommand2.length;
	    
       try {
			mReader.control(slotNum, 3500, pLibXCommand2, CMD_LENGTH2, response, response.length);
		} catch (Exception ex) {
        }
	}
	
	public void silenciarBuzzer(){
		response = new byte[300];
        byte[] pLibXCommand2 = {(byte) 0xE0,(byte) 0x00,(byte) 0x00,(byte) 0x21,(byte) 0x01,(byte) 0x85};
	    int	CMD_LENGTH2 = pLibXCommand2.length;
       
       try {
			mReader.control(slotNum, 3500, pLibXCommand2, CMD_LENGTH2, response, response.length);
		} catch (Exception ex) {
        }
	}
	
	/**
	 * Shows text on two 16-character lines: the text is trimmed and cut to 32 characters, then
	 * sent as one command when it is 16 characters or fewer and as two otherwise. Null or empty
	 * text sends nothing.
	 */
	public void setLCDText(String xMessage){
		
		if (xMessage != null && !xMessage.isEmpty()) {
			xMessage = xMessage.trim();
		}
		
		int xSplitter = 16;
		
		// The display holds two lines of 16 characters
		if (xMessage != null && !xMessage.isEmpty()) {
			if (xMessage.length() > 32) {
				// xSplitter is still 16 here, so this keeps 32 characters; a 40-character message
				// keeps its first 32.
				xMessage = xMessage.substring(0, xSplitter + 16);
			}
		}
		
		// Text that fits one line is sent as a 5-byte header, whose byte 4 holds the text length
		// from Util.decToHex, followed by the text bytes.
		if (xMessage != null && !xMessage.isEmpty() && xMessage.length() <= 16) {
			byte[] IDAText = oUtil.stringToByteArrayExterno(xMessage);
			byte iFixedRow = (byte) oUtil.decToHex(IDAText.length);
			response = new byte[300];
			int lengthne = IDAText.length + 5;
			byte[] pLibXCommand3 = new byte[lengthne];
			pLibXCommand3[0] = (byte) 0xFF;
			pLibXCommand3[1] = (byte) 0x04;
			pLibXCommand3[2] = (byte) 0x68;
			pLibXCommand3[3] = (byte) 0x00;
			pLibXCommand3[4] = iFixedRow;
			
	        for (int k = 5;k < pLibXCommand3.length;k++) {
	    	    pLibXCommand3[k] = IDAText[k - 5];	
	        }
	        try {
	        	// clearLCD runs first and catches its own exceptions, so a failed clear does not
	        	// stop the text from being sent.
	        	clearLCD();
				mReader.control(slotNum, 3500, pLibXCommand3, pLibXCommand3.length, response, response.length);
			} catch (Exception ex) {
	        }
			return;
		}
		if (xMessage != null && !xMessage.isEmpty() && xMessage.length() <= 32) {
			
			// Look backwards from position 16 for a space to split the two lines at
			String x1 = xMessage.substring(0, xSplitter);
			int i = xSplitter;
			while (true) {
				if (xMessage.charAt(i) == ' ' || xMessage.charAt(i - 1) == ' ') {
					xSplitter = i;
					break;
				}
				i--;
				// The second line would not fit: split hard at 16
				if (xMessage.length() > i + 16 || i <= 0) {
					x1 = xMessage.substring(0, 16);
					break;
				}
				x1 = xMessage.substring(0, i);
			}
			
			byte[][] xText = new byte[2][];
			byte[][] pLibXCommand2 = new byte[2][];
			String xLine1 = x1;
			
			String xLine2 = xMessage.substring(xSplitter);
			xText[0] = oUtil.stringToByteArrayExterno(xLine1);
			xText[1] = oUtil.stringToByteArrayExterno(xLine2);
			byte[] iFixedRow = new byte[2];
			
				iFixedRow[0] = (byte) oUtil.decToHex(xText[0].length);
				iFixedRow[1] = (byte) oUtil.decToHex(xText[1].length);
			
			response = new byte[300];
			
			pLibXCommand2[0] =  new byte[xText[0].length + 5];
			pLibXCommand2[0][0] = (byte) 0xFF;
			pLibXCommand2[0][1] = (byte) 0x04;
			pLibXCommand2[0][2] = (byte) 0x68;
			pLibXCommand2[0][3] = (byte) 0x00;
			pLibXCommand2[0][4] = iFixedRow[0];
			
		    for (int k = 5;k < pLibXCommand2[0].length;k++) {
		        pLibXCommand2[0][k] = xText[0][k - 5];	
			}
		    
		    pLibXCommand2[1] = new byte[xText[1].length + 5];
		    pLibXCommand2[1][0] = (byte) 0xFF;
		    pLibXCommand2[1][1] = (byte) 0x04;
		    pLibXCommand2[1][2] = (byte) 0x68;
		    // The two line commands differ only in byte 3: 0x00 for the first line and 0x40 for
		    // the second.
		    pLibXCommand2[1][3] = (byte) 0x40;
		    pLibXCommand2[1][4] = iFixedRow[1];
		    
		    for (int k = 5;k < pLibXCommand2[1].length;k++) {
		        pLibXCommand2[1][k] = xText[1][k - 5];	
			}
		    
		try {
				clearLCD();
				mReader.control(slotNum, 3500, pLibXCommand2[0], pLibXCommand2[0].length, response, response.length);
				mReader.control(slotNum, 3500, pLibXCommand2[1], pLibXCommand2[1].length, response, response.length);
			} catch (Exception ex) {
			}
    	} else {
    		return;
    	}
	}
	
    /**
     * Returns each reply byte except the last two as two lowercase hex digits; a 4-byte reply 04
     * A1 90 00 gives "04a1". An exception, or a reply shorter than three bytes, gives an empty
     * string.
     */
    public String getUuid() {
        
        this.response = new byte[300];
  
        int iResponseLen = 0;

        byte[] pLibXCommand3 = {
                (byte) 0xFF,
                (byte) 0xCA,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00
            };
        String uuid = "";
        try {
        	mReader.power(slotNum, 2);
        	mReader.setProtocol(slotNum, 3);
        	iResponseLen = mReader.transmit(slotNum, pLibXCommand3, pLibXCommand3.length, this.response, response.length);
        	
        } catch (Exception e) {
        	 response = null;  
        }
        if (response != null) {
	        // The last two bytes are the status word
	        for (int i = 0; i < iResponseLen - 2; i++) {
	        	String xString = Integer.toHexString(response[i] & 0xFF);
	        	// Integer.toHexString drops leading zeros, so without this step 0x04 would become
	        	// "4" and shift every digit after it.
	        	if (xString.length() == 1){
	        		xString = "0" + xString;
	        		}
	        	uuid += xString;
	        }
         }
        
        return uuid;
        
    }
	
	/**
	 * Collects tag bytes until the terminator, drops two header bytes, decodes them as UTF-8 and
	 * cuts out the text. Returns null when two or fewer bytes were collected.
	 */
	public String readTag() {

		ArrayList<Byte> xRead = new ArrayList<Byte>();
		byte actual = 0;
		boolean alcanzo = true;
        int i = 0;
		
		// Read 16 bytes at a time from page 4 on, until the 0xFE terminator
		do {
			try{
		        // Byte 3 is the start page: 4, 8, 12 for i = 0, 1, 2, so consecutive 16-byte reads
		        // follow each other without overlap. The loop ends after i = 50, so there are at
		        // most 51 reads.
		        byte[] LIB_USER_COMMAND = {(byte) 0xFF,(byte) 0xB0,(byte) 0x00,(byte) (4 * (i + 1)),(byte) 0x10};
		        int size = 28;
		        byte[] page = new byte[size];
		        int retVal_receive = 0;
		        
				mReader.power(slotNum, 2);
				mReader.setProtocol(slotNum, 3);						
				retVal_receive = mReader.transmit(slotNum, LIB_USER_COMMAND, LIB_USER_COMMAND.length, page, page.length);
				// As in getUuid, the last two reply bytes are skipped. An exception from transmit
				// ends reading and keeps whatever was already collected.
				for (int j = 0 ; j < (retVal_receive - 2); j++){
						actual = page[j];
						if (actual != (byte)0xFE) {
							xRead.add(actual);
						} else {
							alcanzo = false;
							break;
						}
				}
				i++;
			} catch (Exception e) {
				Log.w("controlle", "ERROR", e);
				break;
			}
		} while (i <= 50 && alcanzo);
		
		// Drop the two leading header bytes
		if (xRead.size() > 1) {
			xRead.remove(0);
		} else {
			return null;
		}
		
		xRead.remove(0);
		if (xRead.isEmpty()) {
			return null;
		}
		
		// Convertir de Arraylist<Byte> a byte[]
		
		Byte[] xArray = xRead.toArray(new Byte[xRead.size()]);

		byte[] rArray = new byte[xArray.length];
		
		for (i = 0; i < xArray.length; i++) {
			rArray[i] = xArray[i];
		}
		
		try {
			String xMessyString = new String (rArray, "UTF-8");
			// The text starts after the "es" language code and ends before a 0x0F byte, if any
			int xInit = xMessyString.indexOf("es") + 2;
			int xEnd = xMessyString.indexOf(15);
			String xCleanedMessyString = "";
			if (xEnd > xInit) {
				xCleanedMessyString = xMessyString.substring(xInit, xEnd);
			} else {
				xCleanedMessyString = xMessyString.substring(xInit);
			}
			// If decoding or substring throws, rArray keeps the uncut bytes, and those are what
			// get returned below.
			rArray = xCleanedMessyString.getBytes("UTF-8");
		} catch (Exception e) {
			Log.w("CLE", "Excepci\u00f3n " + e.getMessage(), e);
		}
		
		String data = null;
		
		try {
			data = new String (rArray, "UTF-8");
		} catch (Exception e) {
			Log.w("CLE", "Excepci\u00f3n " + e.getMessage(), e);
		}
		
		return data;
	}
	
	/**
	 * Wraps the message from OblariaTagActions.createTextRecord in the TLV framing, writes it in
	 * 16-byte blocks, and returns true only when every block's reply reads as success.
	 */
	public boolean writeTag(String[] keeperRecParam){
		
		NdefMessage xOXrequiredMessage;
		
		xOXrequiredMessage = new OblariaTagActions().createTextRecord(keeperRecParam);
		
		// NDEF TLV framing: 03 : [NDEF Message Length] : [DATA] : FE : 00, the length in one byte
		// up to 254 and as FF plus two bytes above that
		
		int ndefLength = xOXrequiredMessage.toByteArray().length;
		int lengthBytes = ndefLength > 254 ? 3 : 1;
		// The 3 extra bytes are the 03 tag, FE and 00. A 20-byte message gives 1 + 20 + 1 + 3 = 24
		// bytes. A 300-byte message is framed as 03 FF 01 2C, with the data from index 4, and 306
		// bytes in all.
		int finalLength = ndefLength + lengthBytes + 3;
		
		byte[] messTagBytes = new byte[finalLength];
		
		messTagBytes[0] = 0x03; // NDEF Byte
		messTagBytes[1] = (byte) (ndefLength > 254 ? 0xFF : ndefLength);
		if (ndefLength > 254) {
			messTagBytes[2] = (byte) (ndefLength >> 8);
			messTagBytes[3] = (byte) ndefLength;
		}
		System.arraycopy(xOXrequiredMessage.toByteArray(), 0, messTagBytes, 1 + lengthBytes, ndefLength); // The [DATA]
		messTagBytes[messTagBytes.length - 2] = (byte) 0xFE;
		messTagBytes[messTagBytes.length - 1] = (byte) 0x00;
				
		ArrayList<byte[]> xMessage = new ArrayList<byte[]>();
		
		try {
			
			int caca;
			caca = finalLength / 16;
			// Rounds up, so 24 bytes need 2 blocks and 306 bytes need 20.
			if (finalLength % 16 > 0) {
				caca++;
			}
			
			// Split into 16-byte write commands, starting at page 4
			for (int i = 0; i < caca; i++) {
				byte[] wUFNCmd = {(byte) 0xFF,(byte) 0xD6,(byte) 0x00,(byte) ((i + 1) * 4),(byte) 0x10,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00,(byte) 0x00};
				if (finalLength >= (i * 16)) {
				    // The last block copies only the bytes that are left and keeps zeros after
				    // them; for 24 bytes the second block carries 8 data bytes and 8 zeros.
				    for (int k = 0; k + (i * 16) < finalLength && k < 16; k++) {
				    	wUFNCmd[k + 5] = (byte) messTagBytes[k + (i * 16)];
				    }
				}
				xMessage.add(wUFNCmd);
			}

			String transmitString = "";
			String xTransmitString = ""; // Response to the current block
			boolean status = false;
			
			if (!xMessage.isEmpty()) {
				for (byte[] xBlock : xMessage) {
					     byte[] response = new byte[300];
				
					     int retVal_receive = 0;
					     
					     mReader.power(slotNum, 2);
					     mReader.setProtocol(slotNum, 3);
					     retVal_receive = mReader.transmit(slotNum, xBlock, xBlock.length, response, response.length);
					     String outputBuffer = "";
	
					     xTransmitString = "";
					     
					     // toHexString omits leading zeros, so the reply bytes 90 00 join as "90"
					     // + "0", which is why the check below compares against "900".
					     for (int i = 0 ; i < (retVal_receive); i++) {
								outputBuffer = Integer.toHexString((int)(response[i] & 0xff));
								transmitString += outputBuffer.toUpperCase();
								xTransmitString += outputBuffer.toUpperCase();
						}
					     // A successful write answers 90 00, which reads "900" here
					     if (xTransmitString.equals("900")) {
					    	 status = true;
					     } else {
					    	 // The first block whose reply differs ends the loop; no later block
					    	 // is sent and false is returned.
					    	 status = false;
					    	 break;
					     }
				}
				} else { status = false; return false; }
			return status;
		} catch (Exception e) {
			Log.e("write", "cagada",e);
			return false;
		}
	}
}
