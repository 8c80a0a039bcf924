/*
 * Encrypts and decrypts strings with single DES, using the UTF-8 bytes of a text key and Base64
 * text for the ciphertext. Both methods return null on null input or on any failure, which is only
 * logged, so a caller cannot tell a bad key from bad data.
 */
package com.melteto.services;

import android.util.Base64;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DESHelper {

    private static String algorithm = "DES";

    private static String charsetName = "UTF8";

    private final static Logger logger = Logger.getLogger("DESHelper");

    private static final String TAG = "DESHelper";

    private static int base64Mode = Base64.DEFAULT;

    public static String encrypt(String encryptionKey, String format) {
        if (encryptionKey == null || format == null)
            return null;
        Cipher cipher;
        try {
            // DESKeySpec takes the first 8 bytes of the key and throws when there are fewer, which
            // lands in the catch and yields null.
            DESKeySpec keySpec = new DESKeySpec(encryptionKey.getBytes(charsetName));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            byte[] formatBytes = format.getBytes(charsetName);
            cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Base64.DEFAULT wraps long output with line breaks and ends it with a newline;
            // decrypt accepts this because it decodes with the same mode.
            String encryptedStr = Base64.encodeToString(cipher.doFinal(formatBytes),
                    base64Mode);
            return encryptedStr;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error encrypting des", e);
        }
        return null;
    }

    public static String decrypt(String encryptionKey, String encrypted) {
        if (encryptionKey == null || encrypted == null)
            return null;
        try {
            byte[] encryptedWithoutB64 = Base64.decode(encrypted, base64Mode);
            DESKeySpec keySpec = new DESKeySpec(encryptionKey.getBytes(charsetName));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] plainTextPwdBytes = cipher.doFinal(encryptedWithoutB64);
            // Builds the text with the platform default charset, not charsetName.
            return new String(plainTextPwdBytes);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error decrypting des", e);
        }
        return null;
    }

}
