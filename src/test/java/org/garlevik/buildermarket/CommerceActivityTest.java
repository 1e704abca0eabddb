/*
 * Tests checkout in four areas. Home-screen links route into the commerce screen or back to a
 * shop. A product sale runs from form checks through the provider payment page to confirmation and
 * history. Donation amounts follow decimal and range rules, and a saved request is resumed after a
 * failed submit. Payment pages are driven by handing URLs to the WebView's client, and state is
 * checked in the server's forms and in the commerce draft kept in the API store. Totals are
 * compared in minor units, hundredths of MWK.
 */
package org.garlevik.buildermarket;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CommerceActivityTest extends AppTest {
    /**
     * Builds a minimal main-frame GET request with a gesture and no headers, because this
     * shouldOverrideUrlLoading overload takes a WebResourceRequest rather than a string.
     */
    private static WebResourceRequest navigation(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private boolean navigate(CommerceActivity activity, String url) {
        WebView page = first(activity.getWindow().getDecorView(), WebView.class);
        // A true result means the client kept the page from loading the URL itself; settle runs
        // afterwards so toasts and screen changes from the link are visible to the caller.
        boolean handled = shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, navigation(url)); settle(); return handled;
    }

    /**
     * Used for validation failures that stop at a toast before any confirmation dialog opens.
     */
    private void review(CommerceActivity activity, String label, String expectedToast) {
        click(activity, label);
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    @Test public void relativeSiteLinksOpenTheCheckoutHistoryAndShop() throws Exception {
        MainActivity home = start(MainActivity.class, null);
        waitForText(home, "New carved stools");
        click(home, "Donate money to this builder");
        Intent donation = shadowOf(home).getNextStartedActivity();
        assertEquals(CommerceActivity.class.getName(), donation.getComponent().getClassName());
        assertEquals(StandInServer.CHIFUNDO, donation.getIntExtra("builder", 0));
        // browser maps site paths to screens: a product path sets the product extra, orders sets
        // history, and /b/3/shop returns to the main screen's shop section for builder 3.
        home.browser("/builder/product.php?id=5");
        assertEquals(5, shadowOf(home).getNextStartedActivity().getIntExtra("product", 0));
        home.browser("/builder/orders.php");
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("history", false));
        home.browser("/b/3/shop");
        Intent shop = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("shop", shop.getStringExtra("section"));
        assertEquals(3, shop.getIntExtra("builder", 0));
    }

    @Test public void aSaleIsReviewedPaidThroughTheProviderAndConfirmed() throws Exception {
        signIn();
        CommerceActivity activity = start(CommerceActivity.class, new Intent().putExtra("product", 5));
        waitForText(activity, "Total: MWK 28,000.00");
        input(activity, "Quantity (1–20)").setText("3");
        // The total follows the quantity field: 3 shows 78,000.00, which is sent below as 7800000
        // minor units.
        waitForText(activity, "Total: MWK 78,000.00");
        input(activity, "Email").setText("maya@builders");
        input(activity, "Phone number").setText("+265 999 123 456");
        input(activity, "Delivery address / collection arrangements").setText("Area 10, Lilongwe");
        // In each of these three rounds one field is unacceptable (the first email, a phone
        // containing letters, then a blank address), and each gets the same toast.
        review(activity, "Review order", "Complete your email, phone and fulfilment details.");
        input(activity, "Email").setText(StandInServer.EMAIL);
        input(activity, "Phone number").setText("12ab");
        review(activity, "Review order", "Complete your email, phone and fulfilment details.");
        input(activity, "Phone number").setText("+265 999 123 456");
        input(activity, "Delivery address / collection arrangements").setText(" ");
        review(activity, "Review order", "Complete your email, phone and fulfilment details.");
        input(activity, "Delivery address / collection arrangements").setText("Area 10, Lilongwe");
        // 21 is just above the 1–20 range and gets its own message.
        input(activity, "Quantity (1–20)").setText("21");
        review(activity, "Review order", "Choose a quantity from 1 to 20.");
        input(activity, "Quantity (1–20)").setText("3");
        click(activity, "Review order");
        press(DialogInterface.BUTTON_POSITIVE);
        until("payment page", () -> first(activity.getWindow().getDecorView(), WebView.class) != null);
        JSONObject sent = last("sale");
        // 78,000.00 MWK times 100 gives 7800000, matching the screen total.
        assertEquals(7800000L, sent.getLong("expected_total_minor"));
        // The saved draft keeps the sent body, including its nonce, plus the order reference and
        // key that a return link must match.
        JSONObject draft = new JSONObject(api().store.get("commerce_draft_1_sale_5", "{}"));
        assertEquals(sent.getString("nonce"), draft.getJSONObject("body").getString("nonce"));
        String reference = draft.getJSONObject("order").getString("reference"), key = draft.getJSONObject("order").getString("key");
        // A return link with the right key but another reference is still consumed (true) and is
        // refused with a toast, leaving the order saved.
        assertTrue(navigate(activity, "https://buildermarket.example/builder/sale-order.php?ref=OTHERREF1234&key=" + key));
        assertEquals("This payment destination is not supported. Your order remains saved.", ShadowToast.getTextOfLatestToast());
        // Only the matching reference and key move the screen on to waiting for confirmation.
        assertTrue(navigate(activity, "https://buildermarket.example/builder/sale-order.php?ref=" + reference + "&key=" + key));
        waitForText(activity, "Waiting for payment confirmation");
        focus(activity);
        // The count of status checks is taken before the clock moves, so five seconds after focus
        // must add exactly one.
        long checks = server.received("sale").stream().filter(f -> "status".equals(f.optString("action"))).count();
        advance(5000);
        until("a refresh", () -> server.received("sale").stream().filter(f -> "status".equals(f.optString("action"))).count() == checks + 1);
        waitForText(activity, "Refresh status");
        // Payment marked on the server shows only after the manual refresh.
        server.markPaid(reference);
        click(activity, "Refresh status");
        waitForText(activity, "Payment confirmed");
        // A confirmed payment leaves the draft as the empty string rather than the "x" default.
        assertEquals("", api().store.get("commerce_draft_1_sale_5", "x"));
        // A fresh history screen lists the order by its reference and can show its status.
        CommerceActivity history = start(CommerceActivity.class, new Intent().putExtra("history", true));
        waitForText(history, reference);
        click(history, "View status");
        waitForText(history, "Payment confirmed");
    }

    @Test public void aDonationAcceptsAtMostTwoDecimalsWithinTheLimits() throws Exception {
        signIn();
        CommerceActivity activity = start(CommerceActivity.class, new Intent().putExtra("builder", StandInServer.CHIFUNDO));
        waitForText(activity, "Amount in MWK (100–1,000,000)");
        // 150.505 has three decimals and is refused for that before any range check; 99.99 has two
        // decimals but is under 100.
        input(activity, "Amount in MWK (100–1,000,000)").setText("150.505");
        review(activity, "Review donation", "Enter an amount with up to two decimal places.");
        input(activity, "Amount in MWK (100–1,000,000)").setText("99.99");
        review(activity, "Review donation", "Total must be between MWK 100 and MWK 1,000,000.");
        input(activity, "Amount in MWK (100–1,000,000)").setText("150.50");
        click(activity, "Review donation");
        press(DialogInterface.BUTTON_POSITIVE);
        until("payment page", () -> first(activity.getWindow().getDecorView(), WebView.class) != null);
        // 150.50 MWK becomes 15050 minor units.
        assertEquals(15050L, last("donation").getLong("expected_total_minor"));
        // The donation's order reference in the server's map starts with BMD.
        assertTrue(server.orders.keySet().iterator().next().startsWith("BMD"));
    }

    @Test public void aSavedRequestWithoutAnOrderIsOfferedAgainOnlyToItsOwner() throws Exception {
        signIn();
        CommerceActivity activity = start(CommerceActivity.class, new Intent().putExtra("builder", StandInServer.CHIFUNDO));
        waitForText(activity, "Amount in MWK (100–1,000,000)");
        input(activity, "Amount in MWK (100–1,000,000)").setText("200");
        // With the CSRF token expired the submit fails before any order exists, so only the
        // request is saved.
        server.expireCsrf();
        click(activity, "Review donation");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForText(activity, "Resume saved checkout");
        assertTrue(server.orders.isEmpty());
        // A new screen for the same builder offers to resume again, so the saved request outlives
        // the screen that made it.
        CommerceActivity again = start(CommerceActivity.class, new Intent().putExtra("builder", StandInServer.CHIFUNDO));
        waitForText(again, "Resume saved checkout");
        // After switching to the second account, resuming is refused, since the saved request
        // belongs to the first user.
        signIn(StandInServer.SECOND_EMAIL, StandInServer.SECOND_PASSWORD);
        click(again, "Resume saved checkout");
        waitForText(again, "Sign in to the same account to resume this checkout.");
    }
}
