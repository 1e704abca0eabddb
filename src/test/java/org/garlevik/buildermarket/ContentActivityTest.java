/*
 * Tests the screen listing the user's own posts: paged loading, a search with no results, and the
 * per-post manage menu. That menu edits, hides, publishes, tags, boosts and deletes a post. open
 * signs in, starts the screen and waits for the first card, so every test begins with page one
 * shown. Changes are checked both on screen and in the server's posts map, keyed by post id.
 */
package org.garlevik.buildermarket;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContentActivityTest extends AppTest {
    private ContentActivity open() throws Exception {
        signIn(); ContentActivity activity = start(ContentActivity.class, null); waitForText(activity, "My brick oven"); return activity;
    }

    @Test public void threePagesLoadOneAtATimeWithNoCardTwice() throws Exception {
        ContentActivity activity = open();
        assertEquals(1, count(activity, "Load more"));
        click(activity, "Load more");
        waitForText(activity, "Open for orders");
        assertEquals(1, count(activity, "Load more"));
        click(activity, "Load more");
        waitForText(activity, "Clay pots");
        assertEquals(0, count(activity, "Load more"));
        // Each title is counted exactly once after three pages, so no card repeats across pages.
        for (String title : new String[]{"My brick oven", "Garden bench", "Tiled step", "Open for orders", "Clay pots"}) assertEquals(title, 1, count(activity, title));
        // Three pages mean exactly three my_content requests, with no extra fetch.
        assertEquals(3, server.received("my_content").size());
    }

    @Test public void aSearchWithNoResultsOffersToClearIt() throws Exception {
        ContentActivity activity = open();
        input(activity, "Search your posts").setText("marble");
        click(activity, "Search posts");
        waitForText(activity, "Nothing found just yet.");
        // The query travels in field q; clearing sends an empty q and brings the full list back.
        assertEquals("marble", last("my_content").optString("q"));
        click(activity, "Clear search");
        waitForText(activity, "My brick oven");
        assertEquals("", last("my_content").optString("q"));
    }

    @Test public void theManageMenuChangesThePostAndReloadsTheServersState() throws Exception {
        ContentActivity activity = open();
        // Manage post taps the first such button, which here acts on post 12, as the hide and
        // publish checks show.
        click(activity, "Manage post"); choose("Edit caption");
        first(dialogView(), EditText.class).setText("Brick oven, fired");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForText(activity, "Brick oven, fired");
        click(activity, "Manage post"); choose("Hide post");
        until("hidden", () -> !server.posts.get(12).optBoolean("public"));
        waitForText(activity, "Private");
        click(activity, "Manage post"); choose("Publish");
        until("published", () -> server.posts.get(12).optBoolean("public"));
        // The first tag button belongs to post 23, whose tag on the server becomes shop.
        click(activity, "Tag a product or shop"); choose("My shop");
        waitForText(activity, "My shop");
        assertEquals("shop", server.posts.get(23).optString("tag"));
        click(activity, "Manage post"); choose("Boost post");
        // Boost post starts another screen with kind community and id 12, the same extras the
        // boost request test passes.
        Intent boost = shadowOf(activity).getNextStartedActivity();
        assertEquals("community", boost.getStringExtra("kind"));
        assertEquals(12, boost.getIntExtra("id", 0));
        click(activity, "Manage post"); choose("Delete post");
        press(DialogInterface.BUTTON_POSITIVE);
        until("deleted", () -> !screen(activity).contains("Brick oven, fired"));
        // The delete form carries confirm_delete 1 after the dialog, post 12 leaves the server,
        // and the other cards stay.
        assertEquals("1", last("my_content_action").optString("confirm_delete"));
        assertFalse(server.posts.containsKey(12));
        assertTrue(screen(activity).contains("Garden bench"));
    }
}
