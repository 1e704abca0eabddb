/*
 * Tests the boost screen through the shared AppTest helpers against the in-process server. The
 * cases cover the closed state, sending a boost request, the payment web page and its return, and
 * pausing a boost. Each test signs in, starts the activity and acts through visible labels. It
 * then checks either the form the server received or the text the screen shows.
 */
package org.garlevik.buildermarket;

import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class BoostActivityTest extends AppTest {
    @Test public void whileDisabledBoostingIsNotOpenYet() throws Exception {
        // The flag is cleared before the activity starts, so the screen's first load already sees
        // boosting closed and never shows the request button.
        signIn(); server.boostsEnabled = false;
        BoostActivity activity = start(BoostActivity.class, null);
        waitForText(activity, "Boosting is not open yet");
        assertEquals(0, count(activity, "Request boost review"));
    }

    @Test public void aRequestSendsThePickedPostDaysAndNonce() throws Exception {
        signIn();
        BoostActivity activity = start(BoostActivity.class, new Intent().putExtra("kind", "community").putExtra("id", 25));
        waitForText(activity, "Request boost review");
        java.util.List<Spinner> spinners = all(activity.getWindow().getDecorView(), Spinner.class);
        // The second spinner is moved to its second entry, and the request below carries days "7",
        // so that entry stands for seven days.
        spinners.get(1).setSelection(1);
        click(activity, "Request boost review");
        press(DialogInterface.BUTTON_POSITIVE);
        // The fields are read only once exactly one boost_request has arrived, so each check below
        // looks at that single request.
        until("request", () -> server.received("boost_request").size() == 1);
        assertEquals("community", last("boost_request").optString("kind"));
        assertEquals("25", last("boost_request").optString("id"));
        assertEquals("7", last("boost_request").optString("days"));
        // Only the nonce's length, 48 characters, is fixed here, not its content.
        assertEquals(48, last("boost_request").optString("nonce").length());
        waitForText(activity, "pending_review");
    }

    @Test public void payingOpensTheProviderPageAndItsReturnReloadsTheList() throws Exception {
        signIn();
        BoostActivity activity = start(BoostActivity.class, null);
        click(activity, "Pay securely · MWK 3,500.00");
        until("checkout", () -> first(activity.getWindow().getDecorView(), WebView.class) != null);
        assertEquals("Test boost payment", activity.heading.getText().toString());
        WebView page = first(activity.getWindow().getDecorView(), WebView.class);
        assertEquals("https://pay.onekhusa.com/boost/1", shadowOf(page).getLastLoadedUrl());
        // A link to an unrelated host is handed to the page's client, and the screen answers with
        // a toast instead of following it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://elsewhere.example/");
        assertEquals("This link is outside the secure checkout.", ShadowToast.getTextOfLatestToast());
        // A return address under boost-payment.php on the app's own site ends checkout: the list
        // reloads and the WebView is removed, as the null check below confirms.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://buildermarket.example/builder/community2/boost-payment.php?id=1");
        waitForText(activity, "Your boosts");
        assertEquals(null, first(activity.getWindow().getDecorView(), WebView.class));
    }

    @Test public void anActiveBoostCanBePaused() throws Exception {
        signIn();
        BoostActivity activity = start(BoostActivity.class, null);
        click(activity, "Pause boost");
        press(DialogInterface.BUTTON_POSITIVE);
        // The list entry for id 2 now reads paused, and the pause form named that same id.
        waitForText(activity, "Boost #2 · paused");
        assertEquals("2", last("boost_pause").optString("id"));
    }
}
