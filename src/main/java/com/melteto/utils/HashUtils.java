/*
 * Hashes a string with SHA-1 and returns the 20-byte digest as Base64 text.
 */
package com.melteto.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HashUtils {

    public static Logger logger = Logger.getLogger(HashUtils.class.toString());

    public static int NO_OPTIONS = 0;

    /**
     * Flags 0 is Base64.DEFAULT, so the text ends with a newline; a 20-byte digest becomes 28
     * characters plus that newline.
     */
    private static String convertToHex(byte[] data) {
        return new StringBuffer().append(Base64.encodeToString(data, 0, data.length, NO_OPTIONS)).toString();
    }

    public static String computeSHAHash(String password) {
        MessageDigest mdSha1 = null;
        try {
            mdSha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e1) {
            logger.log(Level.SEVERE, "Error initializing SHA1 message digest", e1);
        }
        // US_ASCII turns every non-ASCII character into '?' before hashing, so 'é' and 'ü' hash
        // alike.
        mdSha1.update(password.getBytes(StandardCharsets.US_ASCII));
        byte[] data = mdSha1.digest();
        String hash = null;
        try {
            hash = convertToHex(data);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Error converting to hex", ex);
            // An encoding failure returns an empty string rather than null.
            return "";
        }
        return hash;
    }

}
