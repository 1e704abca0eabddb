/*
 * Encrypts string values with an AES-GCM key kept in the Android Keystore under one alias, and
 * saves them in private SharedPreferences as Base64 IV and ciphertext joined by a colon. get
 * reverses this. Any entry that fails to read is deleted, and the caller's fallback is returned.
 * Both methods are synchronized on the instance, so reads and writes through one store do not
 * interleave.
 */
package org.garlevik.buildermarket;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class SecureStore {
    private final SharedPreferences prefs;

    SecureStore(Context context) {
        prefs = context.getSharedPreferences("native_secure", Context.MODE_PRIVATE);
    }

    private SecretKey key() throws Exception {
        var store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is created on first use and reused from the keystore on later calls.
        if (!store.containsAlias("builder_session")) {
            var generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder("builder_session", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return generator.generateKey();
        }
        return ((KeyStore.SecretKeyEntry) store.getEntry("builder_session", null)).getSecretKey();
    }

    synchronized void put(String key, String value) {
        try {
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher makes a new one for each encryption, and it is stored
            // in front of the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            prefs.edit().putString(key, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                    + ":" + Base64.encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP)).apply();
        } catch (Exception e) {
            // A write failure is thrown as an unchecked exception, unlike reads, which fall back
            // quietly.
            throw new IllegalStateException("Secure storage unavailable", e);
        }
    }

    synchronized String get(String key, String fallback) {
        try {
            var raw = prefs.getString(key, null);
            if (raw == null) {
                return fallback;
            }
            // The limit of 2 splits only at the first colon, and the Base64 alphabet has no colon,
            // so the IV and ciphertext separate cleanly.
            var parts = raw.split(":", 2);
            var cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag is checked, so changed or truncated data makes doFinal throw and leads
            // to the removal below.
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // The unreadable entry is dropped, so later reads go straight to the fallback.
            prefs.edit().remove(key).apply();
            return fallback;
        }
    }
}
