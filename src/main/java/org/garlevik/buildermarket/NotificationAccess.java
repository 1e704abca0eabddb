/*
 * Tells whether the app may post a notification right now: notifications must be on for the app,
 * and from API 33 the POST_NOTIFICATIONS permission must be granted too.
 */
package org.garlevik.buildermarket;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

final class NotificationAccess {
    static boolean enabled(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }
}
