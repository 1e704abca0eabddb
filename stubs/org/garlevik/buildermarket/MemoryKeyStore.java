/*
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric lacks: a KeyStore and an
 * AES KeyGenerator under that name, keeping keys in memory for the life of the JVM, so SecureStore
 * runs its real AES-GCM code.
 */
package org.garlevik.buildermarket;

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

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Registers one provider per JVM, returning early once the name exists; Generator writes each new
 * key into the static keys map under its spec's alias and Store reads that same map, so KeyStore
 * finds keys KeyGenerator made.
 */
final class MemoryKeyStore {
    private static final Map<String, SecretKey> keys = new ConcurrentHashMap<>();

    static void install() {
        if (Security.getProvider("AndroidKeyStore") != null) return;
        Provider provider = new Provider("AndroidKeyStore", "1.0", "In-memory keystore") {
            {
                Provider self = this;
                putService(new Service(self, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
                    @Override public Object newInstance(Object parameter) { return new Store(); }
                });
                putService(new Service(self, "KeyGenerator", "AES", Generator.class.getName(), null, null) {
                    @Override public Object newInstance(Object parameter) { return new Generator(); }
                });
            }
        };
        Security.addProvider(provider);
    }

    static final class Generator extends KeyGeneratorSpi {
        private String alias;
        @Override protected void engineInit(SecureRandom random) { throw new IllegalStateException("Needs a KeyGenParameterSpec"); }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { alias = ((KeyGenParameterSpec) params).getKeystoreAlias(); }
        @Override protected void engineInit(int keySize, SecureRandom random) { throw new IllegalStateException("Needs a KeyGenParameterSpec"); }
        @Override protected SecretKey engineGenerateKey() {
            // Always a 256-bit SunJCE key: only the alias is read from the spec, so its key size
            // and purposes are ignored, and the key's bytes stay readable, unlike AndroidKeyStore
            // keys, whose material never leaves the keystore.
            try { KeyGenerator plain = KeyGenerator.getInstance("AES", "SunJCE"); plain.init(256); SecretKey key = plain.generateKey(); keys.put(alias, key); return key; }
            catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return keys.get(alias); }
        @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) { SecretKey key = keys.get(alias); return key == null ? null : new KeyStore.SecretKeyEntry(key); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return keys.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { keys.put(alias, (SecretKey) key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
        @Override public int engineSize() { return keys.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }
}
