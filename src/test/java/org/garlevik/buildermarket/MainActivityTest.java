package org.garlevik.buildermarket;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTest {
    @Test public void startShowsTheFeedFromTheServer() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        waitForText(activity, "New carved stools");
        assertEquals("1", server.received("market_feed").get(0).optString("page"));
    }

    @Test public void signInShowsTheServersRefusalThenTheAccount() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        click(activity, "Account");
        input(activity, "Email").setText(StandInServer.EMAIL); input(activity, "Password").setText("wrong");
        click(activity, "Sign in");
        waitForText(activity, "That email and password do not match.");
        input(activity, "Password").setText(StandInServer.PASSWORD);
        click(activity, "Sign in");
        waitForText(activity, "Maya Phiri");
        assertTrue(screen(activity).contains("Sign out"));
        click(activity, "Sign out");
        waitForText(activity, "Sign in");
        assertEquals(0, api().userId());
    }

    @Test public void profileFromAFeedItemFollowsTheBuilder() throws Exception {
        signIn();
        MainActivity activity = start(MainActivity.class, null);
        click(activity, "Chifundo Crafts");
        waitForText(activity, "Following. Tap to unfollow");
        click(activity, "Following. Tap to unfollow");
        waitForText(activity, "Follow builder");
        assertEquals("0", last("follow").optString("active"));
        assertEquals("3", last("follow").optString("target"));
    }
}
