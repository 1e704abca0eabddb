/*
 * Checks the link Share hands to the system chooser and the report flow for feed posts. Share
 * results are read from the chooser's EXTRA_INTENT, whose EXTRA_TEXT carries the normalised public
 * link. Reports are read from the report_content requests the server receives.
 */
package org.garlevik.buildermarket;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class ShareAndReportTest extends AppTest {
    @Test public void shareOffersTheFeedItemsPublicLink() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        waitForText(activity, "New carved stools");
        click(activity, "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://buildermarket.example/community/post/11", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test public void shareAcceptsOnlyThePublicFormsOfTheSite() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        String[][] accepted = {{"https://buildermarket.example/builder/product.php?id=5", "/builder/product.php?id=5"}, {"https://buildermarket.example/b/3", "/b/3"}, {"https://buildermarket.example/b/3/shop", "/b/3/shop"},
                {"https://www.buildermarket.example/b/3/support/", "/b/3/support/"}, {"https://buildermarket.example:443/watch/22", "/watch/22"}, {"https://buildermarket.example/watch/pitch/7", "/watch/pitch/7"},
                {"https://buildermarket.example/community/post/11", "/community/post/11"}, {"https://buildermarket.example/community/project/2", "/community/project/2"}};
        for (String[] form : accepted) {
            activity.share(form[0]);
            Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("https://buildermarket.example" + form[1], send.getStringExtra(Intent.EXTRA_TEXT));
        }
        // The refused cases cover plain http, another host, another port, user info, a zero id, a
        // zero-padded id, an extra query parameter, a non-numeric id and text that is not a URL.
        String[] refused = {"http://buildermarket.example/b/3", "https://evil.example/b/3", "https://buildermarket.example:8443/b/3", "https://user@buildermarket.example/b/3",
                "https://buildermarket.example/b/0", "https://buildermarket.example/builder/product.php?id=05", "https://buildermarket.example/builder/product.php?id=5&x=1", "https://buildermarket.example/watch/abc", "not a url"};
        // Passing url as the assertion message names whichever case wrongly started a chooser.
        for (String url : refused) { activity.share(url); assertNull(url, shadowOf(activity).getNextStartedActivity()); }
    }

    @Test public void aReportSendsTheChosenReasonWithDetails() throws Exception {
        signIn();
        MainActivity activity = start(MainActivity.class, null);
        waitForText(activity, "New carved stools");
        click(activity, "Post options"); choose("Report post");
        choose("Scam or misleading offer");
        input(dialogView(), "Add context (optional)").setText("Asked for payment outside the app");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        until("report", () -> server.received("report_content").size() == 1);
        // The chosen reason label is sent as its short code. Id 11 is the same feed post whose
        // share link ends in /post/11.
        assertEquals("scam", last("report_content").optString("reason"));
        assertEquals("11", last("report_content").optString("id"));
        assertEquals("Asked for payment outside the app", last("report_content").optString("details"));
    }

    @Test public void signedOutReportingAsksToSignIn() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        // Called directly, without the post menu, to check the signed-out guard on its own.
        activity.reportContent("community", 11);
        assertEquals("Sign in to report content.", ShadowToast.getTextOfLatestToast());
    }
}
