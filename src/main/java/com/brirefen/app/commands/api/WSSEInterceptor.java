/*
 * Adds WSSE-style authentication headers to every outgoing OkHttp request. If a Facebook access
 * token exists, the X-WSSE header carries the stored email and that token. Otherwise, if a stored
 * email and an encoded password are both non-empty, it carries a password digest built from a
 * fresh nonce and a UTC timestamp. With neither, the request proceeds unchanged.
 */
package com.brirefen.app.commands.api;

import android.util.Base64;

import com.facebook.AccessToken;
import com.brirefen.app.models.PreferencesManager;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class WSSEInterceptor implements Interceptor {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    private static final String TAG = "WSSEInterceptor";
    /**
     * These fields are set for each password-based request and then read by generateDigest, so
     * generateNonce and generateTimestamp must run before it.
     */
    protected String nonce;
    protected String timestamp;
    protected String digest;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request r = chain.request();
        boolean hasHeader = true;

        String wsseHeader = null;

        if (AccessToken.getCurrentAccessToken() != null) {
            wsseHeader = "UsernameToken Username=\"" + PreferencesManager.getInstance().getEmail() + "\", " +
                    "AccessToken=\"" + AccessToken.getCurrentAccessToken().getToken() + "\"";

        } else if (!PreferencesManager.getInstance().getEmail().isEmpty() && !PreferencesManager.getInstance().getEncodedPassword().isEmpty()) {
            nonce = generateNonce();
            timestamp = generateTimestamp();
            digest = generateDigest();

            // The Nonce field is Base64 of the hex nonce string's bytes, the same text that was
            // hashed into the digest.
            wsseHeader = "UsernameToken Username=\"" + PreferencesManager.getInstance().getEmail() + "\", " +
                    "PasswordDigest=\"" + digest + "\", " +
                    "Nonce=\"" + Base64.encodeToString(nonce.getBytes(), Base64.NO_WRAP) + "\", " +
                    "Created=\"" + timestamp + "\"";
        } else {
            hasHeader = false;
        }

        Response response;

        if (hasHeader) {
            Request request = r.newBuilder()
                    .addHeader("Authorization", "WSSE profile=\"UsernameToken\"")
                    .addHeader("X-WSSE", wsseHeader)
                    .build();

            response = chain.proceed(request);
        } else {
            response = chain.proceed(r);
        }

        return response;
    }

    private String generateDigest() {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // The digest is Base64 of SHA-1 over the nonce, timestamp and encoded password joined
            // in that order. getBytes uses the platform default charset.
            digest = Base64.encodeToString(md.digest((nonce + timestamp + PreferencesManager.getInstance().getEncodedPassword()).getBytes()), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;
    }

    private String generateTimestamp() {
        // Created is formatted in UTC, with Z added as a literal suffix.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    private String generateNonce() {
        // generateSeed(10) returns 10 random bytes, which become a 20-character hex string.
        byte[] seed = new SecureRandom().generateSeed(10);
        return bytesToHex(seed);
    }

    private String bytesToHex(byte[] bytes) {
        final char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a signed byte into 0 to 255. For example, byte -1 becomes
            // 255, whose high and low nibbles are both 15, giving "FF".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
