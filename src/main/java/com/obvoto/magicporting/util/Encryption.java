/*
 * Encrypts and decrypts strings with AES under a key derived from a passphrase: md5 turns the
 * passphrase into lowercase hex, generateKey wraps that text's bytes as the key, and encrypt or
 * decrypt run the cipher and Base64-encode or decode the bytes. Exceptions are logged and make the
 * public methods return null rather than throw.
 */
package com.obvoto.magicporting.util;

import android.util.Base64;

import com.obvoto.magicporting.manager.Jug;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Encryption {
	private static final String ALGO = "AES";
	private static String TAG = "Encryption";
	
    public static String encrypt(String keyValue, String Data){
    	String encryptedValue=null;
        try{
            // A 16-byte MD5 digest becomes 32 hex characters, hence 32 UTF-8 bytes, a 256-bit AES
            // key; the same keyValue always yields the same key, which decrypt relies on.
            Key key = generateKey(md5(keyValue));
            Cipher c = Cipher.getInstance(ALGO);
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] encordedValue = c.doFinal(Data.getBytes());
            encryptedValue = Base64.encodeToString(encordedValue,Base64.DEFAULT);
        }catch(Exception e){
        	Jug.Log(TAG,"decrypt() Exception" + e.toString());
        }
        return encryptedValue;
    }

    public static String decrypt(String keyValue, String encryptedData){
    	String decryptedValue=null;
        try{
            Key key = generateKey(md5(keyValue));
            Cipher c = Cipher.getInstance(ALGO);
            c.init(Cipher.DECRYPT_MODE, key);
            byte[] decordedValue = Base64.decode(encryptedData,Base64.DEFAULT);
            byte[] decValue = c.doFinal(decordedValue);
            decryptedValue = new String(decValue);
        }catch(Exception e){
        	Jug.Log(TAG,"decrypt() Exception" + e.toString());
        }
        return decryptedValue;
    }

    private static Key generateKey(String keyValue){
    	Key key = null;
        try{
            key = new SecretKeySpec(keyValue.getBytes("UTF-8"), ALGO);
        }catch(UnsupportedEncodingException e){
        	Jug.Log(TAG,"generateKey() UnsupportedEncodingException" + e.toString());
        }
        return key;
    }

    private static String md5(String original){
    	String result=null;
    	try{
    		MessageDigest md = MessageDigest.getInstance("MD5");
    		md.update(original.getBytes());
    		byte[] digest = md.digest();
    		StringBuffer sb = new StringBuffer();
    		for (byte b : digest) {
    			// b & 0xff lifts the signed byte to 0..255 and %02x pads it to two digits, so byte
    			// -1 becomes ff and byte 10 becomes 0a.
    			sb.append(String.format("%02x", b & 0xff));
    		}
    		result = sb.toString();
    	}catch (NoSuchAlgorithmException e) {
    		Jug.Log(TAG,"md5() NoSuchAlgorithmException" + e.toString());
    	}
    	return result;
    } 
}
