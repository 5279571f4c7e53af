/*
 * Derives a password hash from the raw password and a fixed salt by repeated SHA-512 hashing,
 * saves the Base64 text in preferences and returns it.
 */
package com.brirefen.app.utils;

import android.util.Base64;

import com.brirefen.app.models.Constants;
import com.brirefen.app.models.PreferencesManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecurityUtils {
	
	private static final String TAG = "SecurityUtils";
	
	public static String hashPassword(String rawPassword) {
		String hashedpw = "";
		
		try {
			String saltedpw = rawPassword + "{" + Constants.SALT + "}";
			MessageDigest md = MessageDigest.getInstance("SHA-512");
			
			// Initial salted hash.
			byte[] sha = md.digest(saltedpw.getBytes("UTF-8")); 
			byte[] c;

			// Each of the 49 rounds hashes the previous digest followed by the salted password
			// bytes, so there are 50 digests counting the first.
			for(int i = 1; i < 50; i++) { 
				// Digest hash.
				c = new byte[sha.length + saltedpw.getBytes().length]; 
				System.arraycopy(sha, 0, c, 0, sha.length); 
				System.arraycopy(saltedpw.getBytes("UTF-8"), 0, c, sha.length, saltedpw.getBytes("UTF-8").length);
				sha = md.digest(c);
			}
			
			// NO_WRAP keeps the encoded digest on one line.
			hashedpw = new String(Base64.encode(sha, Base64.NO_WRAP));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		PreferencesManager.getInstance().setEncodedPassword(hashedpw);
		return hashedpw;
	}

}
