/*
 * Tests the main screen in five cases: loading the feed, signing in with a wrong then a right
 * password, following from a feed item, posting an update, and notifications. Each test reads
 * screen text and the forms the server received. Some follow a started intent into another
 * activity.
 */
package org.garlevik.buildermarket;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {
    @Test public void startShowsTheFeedFromTheServer() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        waitForText(activity, "New carved stools");
        // The first feed request asks for page 1.
        assertEquals("1", server.received("market_feed").get(0).optString("page"));
    }

    @Test public void signInShowsTheServersRefusalThenTheAccount() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        click(activity, "Account");
        input(activity, "Email").setText(StandInServer.EMAIL); input(activity, "Password").setText("wrong");
        click(activity, "Sign in");
        // The wrong password shows the server's refusal message, and the form stays for another
        // try.
        waitForText(activity, "That email and password do not match.");
        input(activity, "Password").setText(StandInServer.PASSWORD);
        click(activity, "Sign in");
        waitForText(activity, "Maya Phiri");
        assertTrue(screen(activity).contains("Sign out"));
        click(activity, "Sign out");
        waitForText(activity, "Sign in");
        // A userId of 0 after sign-out means no account is held.
        assertEquals(0, api().userId());
    }

    @Test public void profileFromAFeedItemFollowsTheBuilder() throws Exception {
        // The second account follows builder 3, and the server's follow set for that user then
        // holds it.
        signIn(StandInServer.SECOND_EMAIL, StandInServer.SECOND_PASSWORD);
        MainActivity activity = start(MainActivity.class, null);
        click(activity, "Chifundo Crafts");
        waitForText(activity, "Follow builder");
        click(activity, "Follow builder");
        waitForText(activity, "Following. Tap to unfollow");
        assertEquals("1", last("follow").optString("active"));
        assertEquals("3", last("follow").optString("target"));
        assertTrue(server.follows.get(StandInServer.TOMAS).contains(StandInServer.CHIFUNDO));
    }

    @Test public void aPostedUpdateShowsAmongMyContent() throws Exception {
        signIn();
        MainActivity activity = start(MainActivity.class, new Intent().putExtra("compose", true));
        // Tapping Post with an empty box sends nothing.
        click(activity, "Post");
        assertEquals(0, server.received("community_post").size());
        input(activity, "What are you building?").setText("Kiln test firing");
        click(activity, "Audience · Everyone  ⌄"); choose("Only me");
        click(activity, "Post");
        until("post", () -> server.received("community_post").size() == 1);
        // The Only me choice is sent as audience 2.
        assertEquals("2", last("community_post").optString("audience"));
        ContentActivity content = start(ContentActivity.class, null);
        // A lowercase search finds the new post in the content screen.
        input(content, "Search your posts").setText("kiln");
        click(content, "Search posts");
        waitForText(content, "Kiln test firing");
    }

    @Test public void notificationsPageOnAndOpenTheChat() throws Exception {
        signIn();
        MainActivity activity = start(MainActivity.class, new Intent().putExtra("notifications", true));
        waitForText(activity, "Chifundo Crafts sent you a message");
        // Load more brings in an older notification.
        click(activity, "Load more");
        waitForText(activity, "Lilongwe Timber started following you");
        click(activity, "Chifundo Crafts sent you a message");
        // Robolectric only records the started intent, so the test starts the chat screen with it
        // by hand to check it opens conversation 1.
        Intent chat = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(1, chat.getIntExtra("conversation", 0));
        ChatActivity screen = start(ChatActivity.class, chat);
        waitForText(screen, "Friday works.");
        // A comment notification opens a comments sheet over the main screen rather than starting
        // another activity.
        click(activity, "Tomas Banda commented on your post");
        until("comments sheet", () -> texts(dialogView()).contains("Comments"));
    }
}
