/*
 * Receives push token changes and incoming push messages. A new token is stored and push
 * registration is re-synced. Each message is checked against the signed-in user and its type,
 * outdated update notices are dropped, and if notifications are allowed a single notification is
 * posted whose tap opens either a chat or the main screen, carrying all the message's data fields
 * as extras.
 */
package org.garlevik.buildermarket;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BuilderMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(String token) {
        ApiClient.get(this).store.put("fcm_token", token);
        PushRegistration.sync(this, true);
    }

    @Override public void onMessageReceived(RemoteMessage message) {
        ApiClient api = ApiClient.get(this);
        String targetUser = message.getData().get("recipient_id"), type = message.getData().get("type");
        // Messages not meant for the current user or of an unaccepted type are dropped before any
        // other work.
        if (!PushAudience.accepts(api.userId(), targetUser, type)) return;
        boolean adminMessage = "admin_message".equals(type), updateMessage = "app_update".equals(type);
        if (updateMessage) {
            try {
                // An update notice is shown only when its version is newer than this build; a
                // missing or non-numeric version_code throws and the message is dropped.
                if (Long.parseLong(message.getData().get("version_code")) <= BuildConfig.VERSION_CODE) return;
            } catch (Exception e) { return; }
        }
        if (!NotificationAccess.enabled(this)) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist only from Android 8; recreating an existing channel with the same id
        // changes nothing, so doing it on every message is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel("builder_updates", "Builder updates",
                    NotificationManager.IMPORTANCE_DEFAULT));
        // The "notifications" extra is true only for ordinary messages, not admin or update ones.
        Intent opened = new Intent(this, MainActivity.class).putExtra("notifications", !updateMessage && !adminMessage);
        if (!updateMessage && !adminMessage) {
            try {
                int conversation = Integer.parseInt(message.getData().get("conversation_id"));
                // Only a positive conversation id switches the target to the chat screen; a
                // missing or invalid id keeps the main screen.
                if (conversation > 0) opened = new Intent(this, ChatActivity.class).putExtra("conversation", conversation);
            } catch (Exception ignored) { }
        }
        // Data fields are copied after the fixed extras, so a data field with the same key
        // replaces the fixed value.
        for (Map.Entry<String, String> field : message.getData().entrySet()) opened.putExtra(field.getKey(), field.getValue());
        opened.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The same user and event always give the same id, so a repeated event replaces its
        // earlier notification and, through FLAG_UPDATE_CURRENT, its intent.
        int notificationId = (targetUser + ":" + message.getData().get("event_id")).hashCode();
        PendingIntent target = PendingIntent.getActivity(this, notificationId, opened,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(notificationId, new NotificationCompat.Builder(this, "builder_updates")
                .setSmallIcon(R.drawable.builder_icon)
                .setContentTitle(adminMessage ? message.getData().getOrDefault("title", "Builder Market") : "Builder Market")
                .setStyle(adminMessage ? new NotificationCompat.BigTextStyle().bigText(message.getData().getOrDefault("body", "")) : null)
                .setContentText(adminMessage ? message.getData().getOrDefault("body", "")
                        : updateMessage ? "A new BM version is available. Tap to review the update." : "You have a new update. Open Builder Market to view it.")
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setAutoCancel(true)
                .setContentIntent(target).build());
    }
}
