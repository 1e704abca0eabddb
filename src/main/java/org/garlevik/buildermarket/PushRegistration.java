/*
 * Sends the push token that BuilderMessagingService stored under "fcm_token" to the server for the
 * signed-in user, one request at a time on its own thread. A successful reply is remembered as
 * "user:token", so an unforced sync skips a token already registered for this user; a failure
 * remembers nothing and the next sync tries again.
 */
package org.garlevik.buildermarket;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class PushRegistration {
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    static void sync(Context context, boolean force) {
        ApiClient api = ApiClient.get(context);
        worker.execute(() -> {
            String token = api.store.get("fcm_token", "");
            int user = api.userId();
            if (token.isEmpty() || user == 0) return;
            String registered = user + ":" + token;
            if (!force && registered.equals(api.store.get("push_registered", ""))) return;
            try {
                api.post("push_register", ApiClient.params("token", token, "platform", "android"));
                api.store.put("push_registered", registered);
            } catch (Exception ignored) {
                // Left unregistered, so the next sync sends the token again.
            }
        });
    }
}
