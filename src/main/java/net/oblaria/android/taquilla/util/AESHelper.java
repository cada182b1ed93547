/*
 * Encrypts and decrypts strings with AES under a key made from a passphrase, and carries the
 * ciphertext as hex text through Util.bytesToHex and Util.hexToBytes, so decrypt takes exactly
 * what encrypt returns. Both methods log any exception and return null.
 */
package net.oblaria.android.taquilla.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {
 
    private byte[] key;
    private static final String LogTAG = AppVars.logTag;
 
    public AESHelper(String keyEnc) {
    	try {
			// Arrays.copyOf cuts the UTF-8 bytes to 32 or fills them with zeros up to 32, so the
			// key is always 256 bits; a 10-byte passphrase gives its 10 bytes plus 22 zeros.
			key = Arrays.copyOf(keyEnc.getBytes("UTF-8"), 32);
		} catch (UnsupportedEncodingException e) {
			Log.e(AppVars.logTag,"Error",e);
		}
    }
    
    public String encrypt(String value)
    {
       try {
           SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
           Cipher cipher = Cipher.getInstance("AES");
           cipher.init(Cipher.ENCRYPT_MODE, aesKey);
           byte[] encrypted = cipher.doFinal(value.getBytes("UTF-8"));
           return Util.bytesToHex(encrypted);	
       } catch(Exception ex) {
    	   Log.e(LogTAG, "mier", ex);
       }
       return null;
    }
    
    public String decrypt(String value)
    {
       try {
           SecretKeySpec aesKey = new SecretKeySpec(key, "AES");
           Cipher cipher = Cipher.getInstance("AES");
           cipher.init(Cipher.DECRYPT_MODE, aesKey);
           byte[] encrypted = cipher.doFinal(Util.hexToBytes(value));
           String decryptedValue = new String(encrypted,"UTF-8");
           return decryptedValue;
       } catch(Exception ex) {
    	   Log.e(LogTAG, "mier", ex);
       }
       return null;
    }
}
