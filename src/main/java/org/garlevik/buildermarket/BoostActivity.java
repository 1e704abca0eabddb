/*
 * Builds a screen where a user picks one of their posts and a duration to request a sponsored
 * boost, then lists their existing boost campaigns with results and payment or pause actions. load
 * fetches the "boosts" payload and render rebuilds the content from it; every successful action
 * calls load again, so the screen always reflects the server's latest state. For an approved but
 * unpaid campaign, a checkout URL is requested and shown in an embedded WebView that takes the
 * place of the scroll area. The checkout field is the shared state that closeCheckout, goBack and
 * onDestroy use to tear that page down.
 */
package org.garlevik.buildermarket;

import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoostActivity extends NativeActivity {
    /**
     * Non-null only while openCheckout's payment page is on screen; closeCheckout sets it back to
     * null.
     */
    private WebView checkout;
    @Override protected void onCreate(Bundle saved) { super.onCreate(saved); load(); }
    /**
     * Amounts arrive in minor units, so 150000 becomes "MWK 1,500.00"; Locale.UK fixes comma
     * grouping and a dot decimal whatever the device locale.
     */
    private String money(long minor) { return String.format(Locale.UK, "MWK %,.2f", minor / 100.0); }
    private void load() {
        // Closing any open checkout first lets load double as the way back from the payment page,
        // used by goBack, the return button and the provider's return page.
        closeCheckout();
        reset("Boost your work"); enableRefresh(this::load); loading();
        request(() -> api.get("boosts", ApiClient.params()), data -> { loaded(); render(data); });
    }
    private void render(JSONObject data) throws Exception {
        // A missing "enabled" key reads as false through optBoolean, so the heading falls back to
        // the coming-soon wording.
        StudioUi.heading(content, data.optBoolean("enabled") ? "GROW YOUR BUSINESS" : "COMING SOON",
                "Turn work into connections.", "Reach more people in the BM community with a clearly labelled sponsored post.");
        LinearLayout previewCard = NativeUi.card(this);
        previewCard.addView(NativeUi.text(this, "PREVIEW · NOT A LIVE AD", 11, 0xFFBDB5C5, true));
        previewCard.addView(NativeUi.text(this, "Sponsored · Your builder profile", 13, 0xFFFFBDCF, true));
        // Kept in a variable because the post picker's listener replaces this text with the chosen
        // post's title.
        TextView preview = NativeUi.text(this, "Your work. A wider audience.", 24, 0xFFF4F4F6, true);
        previewCard.addView(preview);
        previewCard.addView(NativeUi.text(this, "View business →", 15, 0xFFF4F4F6, true));
        content.addView(previewCard);
        content.addView(NativeUi.text(this, "1. Choose a post   2. Review & payment   3. Track results", 12, 0xFFBDB5C5, false));
        // getJSONArray throws when a key is missing, so the payload must carry both arrays even
        // when boosting is disabled and they go unused.
        JSONArray items = data.getJSONArray("items"), durations = data.getJSONArray("durations");
        if (!data.optBoolean("enabled")) {
            LinearLayout card = NativeUi.card(this);
            card.addView(NativeUi.text(this, "Boosting is not open yet", 20, 0xFFF4F4F6, true));
            card.addView(NativeUi.text(this, "Admin will enable pricing and requests when ready. Keep posting and building your following.", 15, 0xFFBDB5C5, false));
            content.addView(card);
        } else if (items.length() == 0) {
            content.addView(NativeUi.text(this, "Publish a public photo, video or update to request a boost.", 16, 0xFFBDB5C5, false));
        } else {
            LinearLayout card = NativeUi.card(this);
            card.addView(NativeUi.text(this, "Set up your boost", 22, 0xFFF4F4F6, true));
            Spinner itemPicker = new Spinner(this);
            // The first post is preselected by default; the loop moves the selection to the post
            // whose kind and id match the launching intent's extras.
            String[] itemLabels = new String[items.length()]; int selectedItem = 0;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i); itemLabels[i] = item.optString("title");
                // A missing kind extra is null and never equals a string, and a missing id extra
                // reads as 0, so with no extras the default selection stays.
                if (item.optString("kind").equals(getIntent().getStringExtra("kind"))
                        && item.optInt("id") == getIntent().getIntExtra("id", 0)) selectedItem = i;
            }
            itemPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, itemLabels));
            card.addView(NativeUi.text(this, "Choose your post", 13, 0xFFBDB5C5, true));
            card.addView(itemPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(this, 56)));
            itemPicker.setSelection(selectedItem);
            itemPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { preview.setText(itemLabels[position]); }
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            Spinner durationPicker = new Spinner(this);
            String[] durationLabels = new String[durations.length()];
            // Each total is days times the daily rate, done in long arithmetic; with a daily_minor
            // of 50000, a 7-day option reads "7 days · MWK 3,500.00".
            for (int i = 0; i < durations.length(); i++) durationLabels[i] = durations.getInt(i) + " days · " + money(durations.getInt(i) * data.optLong("daily_minor"));
            durationPicker.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, durationLabels));
            card.addView(NativeUi.text(this, "Duration & total", 13, 0xFFBDB5C5, true));
            card.addView(durationPicker, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(this, 56)));
            card.addView(NativeUi.text(this, data.optString("payment_note"), 14, 0xFFBDB5C5, false));
            // Created once per render, so a retry after a failed request sends the same nonce;
            // only a fresh load produces a new one.
            final String nonce = ApiClient.nonce();
            // Created with an empty action and given its real listener afterwards, because that
            // listener needs this button reference to disable it.
            final MaterialButton button = NativeUi.button(this, "Request boost review", () -> {}, true);
            card.addView(button);
            button.setOnClickListener(v -> {
                // Positions are read at tap time and index straight into the arrays from the same
                // payload, so the picker labels and the values sent stay aligned.
                JSONObject selected = items.optJSONObject(itemPicker.getSelectedItemPosition());
                int days = durations.optInt(durationPicker.getSelectedItemPosition());
                new MaterialAlertDialogBuilder(this).setTitle("Review your boost")
                        .setMessage(selected.optString("title") + "\n" + days + " days · " + money(days * data.optLong("daily_minor"))
                                + "\n\nNo payment is taken now. After approval, pay securely online. Verified payment starts your boost automatically.")
                        .setNegativeButton("Back", null).setPositiveButton("Request review", (dialog, which) -> {
                            // Disabled while the request runs to block repeat submissions; it is
                            // re-enabled only on failure, since success rebuilds the whole screen.
                            button.setEnabled(false);
                            io.execute(() -> { try {
                                // The blocking post runs on the io executor, and every view change
                                // is posted back through handler to the UI thread.
                                api.post("boost_request", ApiClient.params("kind", selected.optString("kind"), "id", selected.optString("id"), "days", String.valueOf(days), "nonce", nonce));
                                handler.post(() -> { toast("Boost requested. No payment has been taken."); load(); });
                            } catch (Exception e) { handler.post(() -> { button.setEnabled(true); toast(e.getMessage()); }); } });
                        }).show();
            });
            content.addView(card);
        }
        NativeUi.gap(content, 20);
        content.addView(NativeUi.text(this, "Your boosts", 22, 0xFFF4F4F6, true));
        // Campaigns are listed whether or not boosting is enabled, so existing results stay
        // visible.
        JSONArray campaigns = data.getJSONArray("campaigns");
        if (campaigns.length() == 0) content.addView(NativeUi.text(this, "Your campaign results will appear here.", 15, 0xFFBDB5C5, false));
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.getJSONObject(i);
            LinearLayout card = NativeUi.card(this);
            card.addView(NativeUi.text(this, "Boost #" + campaign.optInt("id") + " · " + campaign.optString("status"), 19, 0xFFF4F4F6, true));
            card.addView(NativeUi.text(this, campaign.optInt("days") + " days · " + money(campaign.optLong("quoted_minor"))
                    + "\nPayment: " + campaign.optString("payment_status"), 14, 0xFFBDB5C5, false));
            NativeUi.gap(card, 12);
            card.addView(NativeUi.text(this, campaign.optInt("reach") + " people reached\n" + campaign.optInt("impressions")
                    + " impressions\n" + campaign.optInt("clicks") + " business link clicks", 16, 0xFFF4F4F6, true));
            // isNull is true for a missing key or a JSON null, so the end line appears only when a
            // date is actually set.
            if (!campaign.isNull("ends_at")) card.addView(NativeUi.text(this, "Ends " + campaign.optString("ends_at") + " UTC", 12, 0xFFBDB5C5, false));
            // Only approved campaigns still awaiting payment get a pay button; approved and paid
            // ones get a waiting note, and active ones get a pause action.
            if (campaign.optString("status").equals("approved") && campaign.optString("payment_status").equals("pending")) {
                final MaterialButton pay = NativeUi.button(this,
                        "Pay securely · " + money(campaign.optLong("quoted_minor")), () -> {}, true);
                pay.setOnClickListener(v -> {
                    pay.setEnabled(false);
                    io.execute(() -> { try {
                        // This local response shadows the checkout WebView field inside the
                        // lambda.
                        JSONObject checkout = api.post("boost_checkout", ApiClient.params("id", campaign.optString("id")));
                        // The activity may finish while the request runs, so the result is dropped
                        // instead of touching destroyed views.
                        handler.post(() -> { if (!isFinishing() && !isDestroyed()) {
                            pay.setEnabled(true); String url = checkout.optString("checkout_url");
                            // An empty checkout_url leaves nothing to open, so the screen reloads
                            // to show the server's current payment state.
                            if (url.isEmpty()) load(); else openCheckout(url, checkout.optBoolean("sandbox"));
                        } });
                    } catch (Exception e) { handler.post(() -> { pay.setEnabled(true); toast(e.getMessage()); }); } });
                });
                card.addView(pay);
                card.addView(NativeUi.text(this, "Payment is confirmed automatically. You can safely return to this saved checkout.", 13, 0xFFBDB5C5, false));
            }
            if (campaign.optString("status").equals("approved") && campaign.optString("payment_status").equals("paid"))
                card.addView(NativeUi.text(this, "Payment received. Waiting for platform or content approval before delivery.", 14, 0xFFBDB5C5, false));
            if (campaign.optString("status").equals("active")) {
                card.addView(NativeUi.button(this, "Pause boost", () -> new MaterialAlertDialogBuilder(this)
                        .setTitle("Pause this boost?").setMessage("Delivery stops. The end date stays the same.")
                        .setNegativeButton("Keep running", null).setPositiveButton("Pause", (dialog, which) ->
                                submit("boost_pause", ApiClient.params("id", campaign.optString("id")), ignored -> load())).show(), false));
            }
            content.addView(card);
        }
        content.addView(NativeUi.text(this, "Reach counts distinct accounts or browsers that saw the sponsored placement. It is not a guaranteed number of customers.", 12, 0xFFBDB5C5, false));
    }

    private void closeCheckout() {
        // Returning early when nothing is open lets load and onDestroy call this unconditionally.
        if (checkout == null) return;
        // The view is stopped, detached from host and destroyed in that order, and the field is
        // cleared so goBack falls back to normal behaviour.
        checkout.stopLoading(); host.removeView(checkout); checkout.destroy(); checkout = null;
    }

    private void openCheckout(String rawUrl, boolean sandbox) {
        // The URL is checked before the screen changes, so a rejected link leaves the boosts list
        // in place.
        if (!UrlPolicy.paymentProviderUrl(rawUrl)) { toast("The payment link could not be verified."); return; }
        reset(sandbox ? "Test boost payment" : "Secure boost payment");
        // Removing the scroll view lets the WebView, with weight 1, take all the height below the
        // note and the return button.
        host.removeView(scroll);
        TextView note = NativeUi.text(this, "Complete payment with OneKhusa. Your boost starts only after the provider confirms payment.", 14, 0xFFBDB5C5, false);
        note.setPadding(NativeUi.dp(this, 16), NativeUi.dp(this, 12), NativeUi.dp(this, 16), NativeUi.dp(this, 12));
        host.addView(note);
        host.addView(NativeUi.button(this, "Return to boosts / check payment", this::load, false));
        checkout = new WebView(this); WebSettings settings = checkout.getSettings();
        // JavaScript and DOM storage are on for the payment page, while file and content access,
        // mixed content, extra windows and third-party cookies are all refused.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false); CookieManager.getInstance().setAcceptThirdPartyCookies(checkout, false);
        checkout.setWebViewClient(new WebViewClient() {
            // The provider's return page reloads the boosts; only payment provider pages may load in the checkout.
            private boolean navigate(String url) {
                Uri uri = Uri.parse(url);
                // The app's own return page is never loaded here; reaching it reloads the boosts
                // list, which also closes the checkout.
                if (UrlPolicy.isInternal(url) && "/builder/community2/boost-payment.php".equals(uri.getPath())) { load(); return true; }
                // Returning false lets the WebView load provider pages itself; any other URL is
                // blocked and the user is told why.
                if (UrlPolicy.paymentProviderUrl(url)) return false;
                toast("This link is outside the secure checkout."); return true;
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return navigate(request.getUrl().toString()); }
            // Older Android versions call only this String overload, so both overloads go through
            // navigate.
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return navigate(url); }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // cancel aborts the load instead of proceeding on a failed certificate check.
                handler.cancel(); toast("Secure connection failed. Return to boosts and retry your saved payment.");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures raise a toast; failed sub-resources such as images stay
                // silent.
                if (request.isForMainFrame()) toast("Could not load payment. Check your connection and retry your saved boost.");
            }
        });
        // A height of 0 with weight 1 makes the WebView fill whatever vertical space remains.
        host.addView(checkout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        checkout.loadUrl(rawUrl);
    }

    /**
     * Back while a checkout is open returns to the boosts list instead of leaving the activity.
     */
    @Override protected void goBack() { if (checkout != null) load(); else super.goBack(); }
    /**
     * The WebView is torn down before the activity's own teardown runs.
     */
    @Override protected void onDestroy() { closeCheckout(); super.onDestroy(); }
}
