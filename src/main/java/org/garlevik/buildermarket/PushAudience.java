/*
 * Decides whether a push message belongs on this device: a user must be signed in, the message's
 * recipient must be that user, and its type must be one the messaging service handles.
 */
package org.garlevik.buildermarket;

import java.util.Set;

final class PushAudience {
    private static final Set<String> TYPES = Set.of("admin_message", "app_update", "message", "notification");

    static boolean accepts(int currentUser, String recipient, String type) {
        return currentUser > 0 && String.valueOf(currentUser).equals(recipient) && type != null && TYPES.contains(type);
    }
}
