/*
 * Encrypts one configuration string with an AES-GCM key kept in the Android Keystore under a fixed
 * alias. The result is stored in private preferences as the Base64 IV, a colon, then the Base64
 * ciphertext. save and load both fetch the key through getOrCreateKey, so whichever runs first
 * creates it. load returns an empty string for a missing, malformed or undecryptable value instead
 * of throwing.
 */
package ru.velvirel.vpn;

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

final class SecureConfigStore {
    private static final String PREFS = "secure_vpn_config";
    private static final String PREF_CONFIG = "config";
    private static final String KEY_ALIAS = "three_xui_vpn_config_key";
    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int GCM_TAG_BITS = 128;

    private final SharedPreferences preferences;

    SecureConfigStore(Context context) {
        preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    String load() {
        String stored = preferences.getString(PREF_CONFIG, "");
        if (stored == null || stored.isEmpty()) return "";
        try {
            // Base64 output never contains a colon, so splitting at the first one cleanly
            // separates the IV from the ciphertext.
            String[] parts = stored.split(":", 2);
            if (parts.length != 2) return "";
            byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
            byte[] encrypted = Base64.decode(parts[1], Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
            // GCM checks the 128-bit tag here; altered data or a different key throws, and the
            // catch turns that into an empty result.
            byte[] plain = cipher.doFinal(encrypted);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            return "";
        }
    }

    void save(String value) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // No IV is passed because the key requires randomized encryption; the cipher makes a fresh
        // IV on each call, which getIV reads back so it can be stored beside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        String data = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + ":"
                + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        preferences.edit().putString(PREF_CONFIG, data).apply();
    }

    void clear() {
        // Removes the stored value but not the keystore key, which is reused by the next save.
        preferences.edit().clear().apply();
    }

    private SecretKey getOrCreateKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
        // The keystore must be loaded before its aliases can be queried; null means no load
        // parameters.
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) keyStore.getEntry(KEY_ALIAS, null);
            return entry.getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE);
        // GCM block mode and no padding must match TRANSFORMATION, or cipher init fails with this
        // key.
        generator.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build());
        return generator.generateKey();
    }
}
