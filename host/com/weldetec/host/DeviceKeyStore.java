/*
 * Device stand-in, written for this project: Robolectric has no AndroidKeyStore, so this JCA
 * provider of that name keeps the app's keystore keys in memory for the life of the process. Its
 * KeyGenerator makes an AES key of the size and alias that the KeyGenParameterSpec asks for.
 */
package com.weldetec.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps secret keys in a static in-memory map keyed by alias and offers it as a JCA provider named
 * "AndroidKeyStore". Store reads, lists and deletes entries in that map, and Generator is the only
 * way entries are added: it stores each key it makes under the alias in its KeyGenParameterSpec.
 * Because the map is static, every provider instance, KeyStore object and generator in the process
 * shares the same keys, and they stay until deleted or the process ends. install must run before
 * code asks for the provider by name.
 */
public final class DeviceKeyStore extends Provider {
    /**
     * A second key generated for an alias replaces the first; the concurrent map lets keystore
     * reads and key generation run on different threads.
     */
    private static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

    private DeviceKeyStore() {
        super("AndroidKeyStore", "1.0", "keystore of the Robolectric device stand-in");
        // Services are registered by class name, and the JCA creates the named class through its
        // public no-argument constructor, which is why Store and Generator are public static
        // nested classes.
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    /** Puts the provider in place, once per process. */
    public static void install() {
        // The name check makes repeated calls, one per Host for example, add the provider only
        // once.
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new DeviceKeyStore());
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter p) {
            SecretKey key = KEYS.get(alias);
            // The map holds only secret keys, so entries come back only as SecretKeyEntry, and
            // passwords and protection parameters are ignored.
            return key == null ? null : new KeyStore.SecretKeyEntry(key);
        }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] pw, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException("keys are made by the KeyGenerator");
        }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException("no certificates");
        }
        /**
         * Load and store do nothing, so KeyStore.load(null) succeeds and the map alone holds the
         * state.
         */
        @Override public void engineStore(OutputStream out, char[] password) {}
        @Override public void engineLoad(InputStream in, char[] password) {}
    }

    public static final class Generator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom r) {
            // The cast throws ClassCastException for any other spec type; a spec is needed because
            // engineGenerateKey reads its key size and alias.
            spec = (KeyGenParameterSpec) params;
            if (r != null) random = r;
        }
        @Override protected void engineInit(SecureRandom r) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }
        @Override protected void engineInit(int keySize, SecureRandom r) {
            throw new IllegalStateException("needs a KeyGenParameterSpec");
        }
        @Override protected SecretKey engineGenerateKey() {
            // The spec's key size is in bits, so a 256-bit spec gives a 32-byte key.
            byte[] bytes = new byte[spec.getKeySize() / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }
}
