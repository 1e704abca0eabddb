/*
 * Checks the video screen's feed switch, opening a single photo post, the empty collection state
 * and following builders. Each test starts VideoActivity with different extras. The server's
 * received requests confirm what was loaded or sent.
 */
package org.garlevik.buildermarket;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class VideoActivityTest extends AppTest {
    @Test public void videosLoadAndTheSwitchReloadsAsPhotos() throws Exception {
        VideoActivity activity = start(VideoActivity.class, null);
        waitForText(activity, "Workshop tour");
        assertEquals("Videos", activity.heading.getText().toString());
        click(activity, "Switch photos or videos");
        waitForText(activity, "New carved stools");
        assertEquals("Photos", activity.heading.getText().toString());
        // Exactly one photos request shows the switch loaded the photo feed a single time.
        assertEquals(1, server.received("photos").size());
    }

    @Test public void aPhotoPostOpensOnThatPostWithLikeAndComments() throws Exception {
        signIn();
        VideoActivity activity = start(VideoActivity.class, new Intent().putExtra("photo_post", 13));
        waitForText(activity, "Measured twice.");
        // The photo_post extra of 13 is sent as the id of the post request.
        assertEquals("13", server.received("post").get(0).optString("id"));
        click(activity, "Like");
        // The like count is shown as the heart, a line break and 1.
        waitForText(activity, "♥\n1");
        assertEquals("1", last("action").optString("active"));
        click(activity, "Comments");
        until("sheet", () -> texts(dialogView()).contains("Be the first to comment."));
    }

    @Test public void anEmptyCollectionOffersTheWayBack() throws Exception {
        // Builder 99 has no videos on the server, so the empty state and its back button show.
        VideoActivity activity = start(VideoActivity.class, new Intent().putExtra("builder", 99));
        waitForText(activity, "No videos in this collection yet.");
        click(activity, "Back to Discover");
        assertTrue(activity.isFinishing());
    }

    @Test public void followChangesEveryButtonForThatBuilderAndFlipsOnTheNextTap() throws Exception {
        signIn(StandInServer.SECOND_EMAIL, StandInServer.SECOND_PASSWORD);
        VideoActivity first = start(VideoActivity.class, null), second = start(VideoActivity.class, null);
        waitForText(first, "Workshop tour"); waitForText(second, "Workshop tour");
        click(first, "Follow");
        // The second screen changes too, so a follow reaches every open screen for that builder.
        waitForText(second, "Following");
        assertEquals("1", last("follow").optString("active"));
        // Tapping the Following button sends active 0, which flips the follow back.
        click(second, "Following");
        waitForText(first, "Follow");
        assertEquals("0", last("follow").optString("active"));
    }

    @Test public void signedOutFollowOnlyAsksToSignIn() throws Exception {
        VideoActivity activity = start(VideoActivity.class, null);
        waitForText(activity, "Workshop tour");
        click(activity, "Follow");
        assertEquals("Sign in to follow builders.", ShadowToast.getTextOfLatestToast());
        // No follow request is sent while signed out.
        assertEquals(0, server.received("follow").size());
    }
}
