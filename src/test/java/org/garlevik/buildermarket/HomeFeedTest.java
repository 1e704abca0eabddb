/*
 * Tests the home feed pager: paging that skips repeats when the server list shifts, likes,
 * comments, reposts, sponsored-item view and click reports, admin ad actions, and the photo
 * auto-advance timer. open starts the main screen, waits for the first card and keeps the
 * ViewPager2 for page(), which jumps without animation and settles. The adapter's item count shows
 * how many feed items have been merged.
 */
package org.garlevik.buildermarket;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.viewpager2.widget.ViewPager2;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeFeedTest extends AppTest {
    private MainActivity activity;
    private ViewPager2 pager;

    private void open() {
        activity = start(MainActivity.class, null);
        waitForText(activity, "New carved stools");
        pager = first(activity.getWindow().getDecorView(), ViewPager2.class);
    }

    private void page(int index) { pager.setCurrentItem(index, false); settle(); }

    @Test public void pagesSkipAnItemThatAShiftedPageRepeats() throws Exception {
        open();
        // Six items in the adapter mean the second page has arrived.
        until("page 2", () -> pager.getAdapter().getItemCount() == 6);
        Map<Integer, JSONObject> old = new LinkedHashMap<>(server.posts);
        // Under the server's lock, post 90 goes to the front and the old posts follow in their
        // order (LinkedHashMap keeps insertion order), so every later page starts one item later.
        synchronized (server) { server.posts.clear(); server.posts.put(90, new JSONObject().put("kind", "community").put("id", 90).put("builder_id", 2).put("title", "Fresh").put("body", "").put("media_type", "text").put("public", true)); server.posts.putAll(old); }
        // Moving to item 5, the last one loaded, brings in page 3.
        page(5);
        until("page 3", () -> server.received("market_feed").size() >= 3);
        settle();
        // Page 3 of the shifted list starts with 22, which page 2 already held.
        assertEquals(8, pager.getAdapter().getItemCount());
    }

    @Test public void likesToggleOnCommunityPostsAndCountOnceOnOthers() throws Exception {
        signIn(); open();
        // On a community post a like sends active 1 and an unlike sends active 0.
        click(activity, "Like, 0 likes");
        waitForText(activity, "Unlike, 1 likes");
        assertEquals("1", last("action").optString("active"));
        click(activity, "Unlike, 1 likes");
        waitForText(activity, "Like, 0 likes");
        assertEquals("0", last("action").optString("active"));
        // The item at index 1 reads Liked after one tap, and a second tap adds no video_like form,
        // so it counts a like only once.
        page(1);
        click(activity, "Like, 0 likes");
        waitForText(activity, "Liked, 1 likes");
        click(activity, "Liked, 1 likes");
        assertEquals(1, server.received("video_like").size());
        page(5);
        // Item 6 becomes reachable once page 3 brings the count to 9; tapping its like adds no
        // video_like form.
        until("page 3", () -> pager.getAdapter().getItemCount() == 9);
        page(6);
        click(activity, "Like, 0 likes");
        assertEquals(1, server.received("video_like").size());
    }

    @Test public void commentsSheetSendsWithItsNonceAndReloads() throws Exception {
        signIn(); open();
        click(activity, "Comments, 2");
        // The test waits until an existing comment shows, so the sheet and its box are in place.
        until("comments", () -> texts(dialogView()).contains("Beautiful grain."));
        EditText box = input(dialogView(), "Add a comment"); box.setText("Lovely work");
        tap(dialogView(), "Send");
        until("reloaded sheet", () -> texts(dialogView()).contains("Lovely work"));
        // The comment goes to post 11 with a 48-character nonce.
        assertEquals(48, last("market_comment").optString("nonce").length());
        assertEquals("11", last("market_comment").optString("id"));
    }

    @Test public void repostThenUndoFromThePostOptions() throws Exception {
        signIn(); open();
        click(activity, "Post options"); choose("Repost");
        until("repost", () -> server.received("market_repost").size() == 1);
        settle();
        // After a repost the same menu offers Undo repost, which sends active 0.
        click(activity, "Post options"); choose("Undo repost");
        until("undo", () -> server.received("market_repost").size() == 2);
        assertEquals("0", last("market_repost").optString("active"));
    }

    @Test public void aSponsoredItemReportsOneViewAfterTwoSecondsAndEveryClick() throws Exception {
        open();
        // One second on the sponsored item reports nothing; the second second brings one view
        // report.
        page(1); advance(1000); settle();
        assertEquals(0, server.received("campaign_event").size());
        advance(1000);
        until("view", () -> server.received("campaign_event").size() == 1);
        // Leaving and coming back, then waiting two seconds, adds no second view report.
        page(0); page(1); advance(2000); settle();
        assertEquals(1, server.received("campaign_event").size());
        // Tapping the name on the sponsored item reports a click with placement cmp-21.
        click(activity, "Lilongwe Timber"); 
        until("click", () -> server.received("campaign_event").size() == 2);
        assertEquals("click", last("campaign_event").optString("event"));
        assertEquals("cmp-21", last("campaign_event").optString("placement"));
    }

    @Test public void anAdminAdsActionsOpenTheProfileAndAMessage() throws Exception {
        signIn(); open();
        // Item 3 is the admin ad. Message starts the chat screen aimed at that builder, and See
        // profile loads profile id 3, shown as already followed.
        page(3);
        waitForText(activity, "Sponsored · Builder Market");
        click(activity, "Message");
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(StandInServer.TIMBER, chat.getIntExtra("target", 0));
        click(activity, "See profile");
        waitForText(activity, "Following. Tap to unfollow");
        assertEquals("3", last("profile").optString("id"));
    }

    @Test public void aPhotoPageAdvancesAfterItsDwellAndAfterAPauseOnlyAfterTheRest() throws Exception {
        open();
        // One second short of the dwell the pager stays on item 0; 1.5 seconds more moves it to
        // item 1.
        advance(PhotoClock.DWELL - 1000);
        assertEquals(0, pager.getCurrentItem());
        advance(1500);
        assertEquals(1, pager.getCurrentItem());
        advance(2000);
        // While the options dialog is open the timer is held, so ten seconds pass without a move.
        click(activity, "Post options");
        advance(10000);
        assertEquals(1, pager.getCurrentItem());
        dialog().dismiss(); settle();
        // After the dialog closes the page stays after one second and moves by three.
        advance(1000);
        assertEquals(1, pager.getCurrentItem());
        advance(2000);
        assertEquals(2, pager.getCurrentItem());
    }
}
