/*
 * Checks how the push messaging service turns data messages into notifications, and how push
 * tokens reach the server. posted counts notifications through Robolectric's shadow
 * NotificationManager. receive hands the service a data-only RemoteMessage directly. The first
 * test varies sign-in, recipient and type; the second drives onNewToken and PushRegistration.sync
 * and counts push_register requests.
 */
package org.garlevik.buildermarket;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class MessagingTest extends AppTest {
    private int posted() { return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().size(); }

    private void receive(BuilderMessagingService service, Map<String, String> data) { service.onMessageReceived(new RemoteMessage.Builder("to@builder").setData(data).build()); }

    @Test public void aMessageForTheSignedInUserIsPostedAndOthersAreDropped() throws Exception {
        // The permission is granted up front, so the first message is dropped for being signed
        // out, not for lacking permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        BuilderMessagingService service = Robolectric.setupService(BuilderMessagingService.class);
        receive(service, Map.of("recipient_id", "1", "type", "message", "event_id", "7", "conversation_id", "1"));
        assertEquals(0, posted());
        signIn();
        // With user 1 signed in, another recipient, a poke type and an app_update notice all post
        // nothing.
        receive(service, Map.of("recipient_id", "2", "type", "message", "event_id", "7"));
        receive(service, Map.of("recipient_id", "1", "type", "poke", "event_id", "8"));
        receive(service, Map.of("recipient_id", "1", "type", "app_update", "event_id", "9", "version_code", "13"));
        assertEquals(0, posted());
        // Event 7 was dropped earlier while signed out yet posts now, so a dropped message is not
        // remembered as seen.
        receive(service, Map.of("recipient_id", "1", "type", "message", "event_id", "7", "conversation_id", "1"));
        assertEquals(1, posted());
        PendingIntent tap = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent;
        assertEquals(ChatActivity.class.getName(), shadowOf(tap).getSavedIntent().getComponent().getClassName());
        // The conversation_id of 1 from the message data arrives as the int extra conversation.
        assertEquals(1, shadowOf(tap).getSavedIntent().getIntExtra("conversation", 0));
    }

    @Test public void aNewTokenIsRegisteredOnceAndAgainForAnotherUser() throws Exception {
        signIn();
        Robolectric.setupService(BuilderMessagingService.class).onNewToken("token-1");
        until("registered", () -> server.received("push_register").size() == 1);
        assertEquals("token-1", last("push_register").optString("token"));
        assertEquals("android", last("push_register").optString("platform"));
        PushRegistration.sync(RuntimeEnvironment.getApplication(), false);
        // The pause lets any background request land before the test asserts that a sync for the
        // same user and token sent nothing new.
        sleep(300);
        assertEquals(1, server.received("push_register").size());
        signIn(StandInServer.SECOND_EMAIL, StandInServer.SECOND_PASSWORD);
        PushRegistration.sync(RuntimeEnvironment.getApplication(), false);
        until("registered again", () -> server.received("push_register").size() == 2);
        // The stored token is still token-1, so the second registration reused the existing token.
        assertEquals("token-1", server.pushTokens.get(StandInServer.TOMAS));
    }
}
