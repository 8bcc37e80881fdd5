/*
 * Decrypts Base64 text whose first 16 bytes are the CBC initialization vector and whose remaining
 * bytes are AES ciphertext with PKCS5 padding, using the UTF-8 bytes of KEY, and returns the
 * plaintext as UTF-8.
 */
package com.selvenex.crosscursor.Helper;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESHelper {
    private static final String KEY = "12345678901234567890123456789032";

    public static String decrypt(String encryptedBase64) throws Exception {
        byte[] combined = Base64.decode(encryptedBase64, Base64.DEFAULT);
        byte[] iv = new byte[16];
        // Input shorter than 16 bytes makes this length negative, so the allocation throws; that
        // and any padding failure from doFinal reach the caller as exceptions.
        byte[] cipherText = new byte[combined.length - 16];
        System.arraycopy(combined, 0, iv, 0, 16);
        System.arraycopy(combined, 16, cipherText, 0, cipherText.length);

        SecretKeySpec keySpec = new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5PADDING");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

        byte[] decrypted = cipher.doFinal(cipherText);
        return new String(decrypted, StandardCharsets.UTF_8);
    }
}
