package belnolor.belnolor.utils;

import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts request bodies that carry card data. The AES-256 key is the SHA-256 of the given key
 * text (the user's uid, which the back end also knows); the body is sealed with AES/GCM (128-bit
 * tag) under a fresh random 12-byte IV. The result is Base64 (no line breaks) of IV followed by
 * the ciphertext and tag.
 */
public class EncryptionUtils {

    private static final String TAG = "EncryptionUtils";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;

    /**
     * The encrypted text, or null when it cannot be made (no key, or no AES/GCM on the device).
     */
    public static String encrypt(String plainText, String key) {
        if (plainText == null || key == null) return null;
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);

            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return Base64.encodeToString(out, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            Log.e(TAG, "encrypt failed", e);
            return null;
        }
    }
}
