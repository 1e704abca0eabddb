/*
 * Keeps one random installation id in private preferences and reports it with the app's version
 * code and name in a single POST, no more than once per six hours for the same version. check
 * starts at most one sending thread at a time, guarded by busy under the class lock. It records
 * the send time only on a 204 reply, so any other outcome is retried on the next call.
 */
package org.garlevik.buildermarket;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

/** Sends one anonymous, opaque Android installation identifier to BM's server. */
final class InstallStats {
    private static final String PREFS = "bm_installation";
    /**
     * True while a report thread runs; read and written only while holding the class lock.
     */
    private static boolean busy;

    static synchronized String installationId(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, 0);
        String id = prefs.getString("id", null);
        if (id == null) {
            // A random UUID without dashes, 32 hex characters, created once and reused afterwards.
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("id", id).apply();
        }
        return id;
    }

    static synchronized void check(Context context) {
        if (busy) return;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, 0);
        // Report the same version again at most every six hours.
        boolean sameVersion = prefs.getInt("version", 0) == BuildConfig.VERSION_CODE;
        // A stored version other than this build's skips the wait entirely; otherwise 21,600,000 ms
        // is 6 × 3,600,000 ms.
        if (sameVersion && System.currentTimeMillis() - prefs.getLong("sent", 0) < 21_600_000L)
            return;
        String id = installationId(context);
        // Set before the thread starts so concurrent calls return at once.
        busy = true;
        new Thread(() -> {
            try {
                byte[] body = new JSONObject()
                    .put("installation_id", id)
                    .put("version_code", BuildConfig.VERSION_CODE)
                    .put("version_name", BuildConfig.VERSION_NAME)
                    .toString().getBytes(StandardCharsets.UTF_8);
                HttpURLConnection c = (HttpURLConnection) new URL(
                    "https://buildermarket.example/builder/android-install.php").openConnection();
                try {
                    c.setConnectTimeout(10_000);
                    c.setReadTimeout(10_000);
                    // Redirects are not followed, so a redirect status is not 204 and the send is
                    // not recorded.
                    c.setInstanceFollowRedirects(false);
                    c.setRequestMethod("POST");
                    c.setRequestProperty("Content-Type", "application/json");
                    c.setDoOutput(true);
                    c.setFixedLengthStreamingMode(body.length);
                    try (OutputStream out = c.getOutputStream()) { out.write(body); }
                    if (c.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT)
                        prefs.edit().putInt("version", BuildConfig.VERSION_CODE)
                            .putLong("sent", System.currentTimeMillis()).apply();
                } finally { c.disconnect(); }
            } catch (Exception ignore) {
                // Failures are ignored.
            } finally {
                // Cleared in finally so that a failed send still allows a later retry.
                synchronized (InstallStats.class) { busy = false; }
            }
        }, "bm-install-stats").start();
    }
}
