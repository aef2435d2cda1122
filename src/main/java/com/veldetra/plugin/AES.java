/*
 * Encrypts one item with AES-GCM under a newly generated 256-bit key, then wraps that key with the
 * caller's RSA cipher so only the wrapped key leaves the method. Decryption takes back the raw key
 * bytes, IV and associated data; the caller must unwrap the key first, since decrypt never touches
 * RSA.
 */
package com.veldetra.plugin;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * AES-GCM with associated data, under a fresh key for every item; the key is kept wrapped by the
 * RSA cipher.
 */
public class AES {

    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
    private static final int KEY_SIZE = 256;
    /**
     * 12 bytes is the standard GCM nonce length; a new random IV is drawn each call, and with a
     * new key each call too, no key and IV pair repeats.
     */
    private static final int IV_SIZE = 12;
    /**
     * Tag length in bits: doFinal appends a 16-byte tag to ct, so 5 plaintext bytes give 21
     * ciphertext bytes.
     */
    private static final int TAG_SIZE = 128;

    /**
     * Returns {"key": wrapped AES key, "value": {"ct", "iv", "adata"}}, each Base64-encoded.
     */
    public static JSONObject encrypt(Cipher rsaCipher, byte[] plainText, byte[] adata) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(KEY_SIZE);
        SecretKey key = keyGenerator.generateKey();

        byte[] iv = new byte[IV_SIZE];
        new SecureRandom().nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_SIZE, iv));
        // The associated data is authenticated but not encrypted; decrypt must be given the same
        // bytes, or its doFinal throws instead of returning plaintext.
        cipher.updateAAD(adata);
        byte[] cipherText = cipher.doFinal(plainText);

        JSONObject value = new JSONObject();
        value.put("ct", Base64.encodeToString(cipherText, Base64.DEFAULT));
        value.put("iv", Base64.encodeToString(iv, Base64.DEFAULT));
        value.put("adata", Base64.encodeToString(adata, Base64.DEFAULT));

        JSONObject result = new JSONObject();
        // rsaCipher must already be initialised for encryption; it wraps the 32 raw key bytes.
        result.put("key", Base64.encodeToString(rsaCipher.doFinal(key.getEncoded()), Base64.DEFAULT));
        result.put("value", value);
        return result;
    }

    public static byte[] decrypt(byte[] cipherText, byte[] key, byte[] iv, byte[] adata) throws Exception {
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_SIZE, iv));
        cipher.updateAAD(adata);
        // The tag is checked here, so a changed ct, iv, adata or key makes this throw rather than
        // return bytes.
        return cipher.doFinal(cipherText);
    }
}
