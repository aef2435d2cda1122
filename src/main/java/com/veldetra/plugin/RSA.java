/*
 * Keeps one RSA-2048 key pair per alias in the Android Keystore and builds PKCS#1 v1.5 ciphers on
 * it: the certificate's public key for encryption, the private key for decryption. Every call
 * reloads the keystore, so nothing is held between calls; createKeyPair must have run for an alias
 * before createCipher, encrypt or decrypt can use it.
 */
package com.veldetra.plugin;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;

import javax.crypto.Cipher;

/**
 * RSA key pair kept under an alias in the device's "AndroidKeyStore"; it wraps the AES keys of
 * the secure storage.
 */
public class RSA {

    private static final String KEYSTORE_PROVIDER = "AndroidKeyStore";
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    public static boolean isEntryAvailable(String alias) {
        try {
            return loadKeyStore().containsAlias(alias);
        } catch (Exception e) {
            // Any keystore failure counts as absent, so callers cannot tell a missing alias from a
            // keystore that failed to load.
            return false;
        }
    }

    public static void createKeyPair(Context context, String alias) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE_PROVIDER);
        // The allowed paddings must include the one in CIPHER_ALGORITHM, or the keystore refuses
        // to initialise a cipher with this key.
        generator.initialize(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                .build());
        generator.generateKeyPair();
    }

    /**
     * Encryption uses the public key, decryption the private key.
     */
    public static Cipher createCipher(int mode, String alias) throws Exception {
        KeyStore keyStore = loadKeyStore();
        // Any mode other than ENCRYPT_MODE takes the private key; for an unknown alias
        // getCertificate returns null, so encryption fails with a NullPointerException.
        Key key = mode == Cipher.ENCRYPT_MODE
                ? keyStore.getCertificate(alias).getPublicKey()
                : keyStore.getKey(alias, null);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(mode, key);
        return cipher;
    }

    public static byte[] encrypt(byte[] data, String alias) throws Exception {
        // With a 2048-bit key and PKCS#1 padding, one call takes at most 245 bytes of data, ample
        // for a 32-byte AES key.
        return createCipher(Cipher.ENCRYPT_MODE, alias).doFinal(data);
    }

    public static byte[] decrypt(byte[] data, String alias) throws Exception {
        return createCipher(Cipher.DECRYPT_MODE, alias).doFinal(data);
    }

    private static KeyStore loadKeyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER);
        // The Android Keystore takes no stream or password; load(null) only makes its entries
        // readable.
        keyStore.load(null);
        return keyStore;
    }
}
