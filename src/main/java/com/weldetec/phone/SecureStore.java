/*
 * Encrypts and decrypts short strings with AES-GCM under one 256-bit key held in the Android
 * Keystore under a fixed alias; the key is created on first use. encrypt returns Base64 of the IV
 * followed by the ciphertext and tag, and decrypt splits that same layout apart, so the two must
 * stay in step.
 */
package com.weldetec.phone;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts small secrets (the account login token) at rest, with an AES key held in
 * the Android Keystore. The app only stores ciphertext, which is useless without
 * that key.
 *
 * Crypto failures throw; callers treat that as "not logged in" (a clean re-login)
 * rather than leaving the user in an unrecoverable state.
 */
final class SecureStore {

    private static final String KEY_ALIAS   = "weldetec-login";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * These two values fix the blob layout, so changing either one leaves existing blobs
     * undecryptable.
     */
    private static final int IV_BYTES = 12;   // GCM standard
    private static final int TAG_BITS = 128;

    private SecureStore() {}

    /** Returns base64(iv || ciphertext). */
    static String encrypt(String plain) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed, so the cipher generates a fresh random IV for each encryption, which
        // getIV then returns.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV();
        byte[] ciphertext = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        // For a 20-byte token the blob is 12 IV bytes, 20 ciphertext bytes and a 16-byte tag, 48
        // bytes in all, which Base64 turns into 64 characters.
        System.arraycopy(ciphertext, 0, out, iv.length, ciphertext.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    static String decrypt(String blob) throws Exception {
        byte[] in = Base64.decode(blob, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // The IV is taken from the first 12 bytes. doFinal checks the tag over the rest and throws
        // if the data or the key does not match.
        cipher.init(Cipher.DECRYPT_MODE, key(),
                new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
        byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
        return new String(plain, StandardCharsets.UTF_8);
    }

    /** The keystore AES key, created on first use. Device-bound: the prefs file
     *  can't be decrypted off this device. */
    private static SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // load(null) is how the Android Keystore is opened; it takes no file or password.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            return ((KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }
}
