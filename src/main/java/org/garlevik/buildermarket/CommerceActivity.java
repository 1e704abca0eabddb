/*
 * Runs an in-app checkout for either buying a listed product ("sale") or donating to a builder
 * ("donation"). `open` routes site links here, and `onCreate` loads the listing or profile
 * together with the checkout config. It then shows the entry form, a saved unfinished request, or
 * the status of an existing order. Confirmed request bodies are persisted as a per-user draft
 * before submission, so a retry resends the same body and nonce. After submission the provider
 * page opens in an embedded WebView until a return link or the status button switches to polling.
 * Background callbacks compare the inherited `generation` counter so results for a screen that has
 * since been replaced are dropped.
 */
package org.garlevik.buildermarket;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CommerceActivity extends NativeActivity {
    /**
     * Holds the listing JSON for a sale or the builder profile JSON for a donation, chosen by
     * `type` when the data arrives.
     */
    private JSONObject product;
    /**
     * Checkout config from `api.commerce(type, null)`; the form reads `ready`, `sandbox` and the
     * `csrf` token copied into the request body.
     */
    private JSONObject config;
    /**
     * Either "sale" or "donation"; `onCreate` switches to donation when no product extra is
     * present, and a history card may overwrite it from a saved entry.
     */
    private String type = "sale";
    /**
     * Product id for a sale, builder id for a donation; zero or negative means nothing to check
     * out.
     */
    private int target;
    /**
     * User id captured at creation; `startPayment` refuses to resume a draft when the signed-in
     * user has changed since then.
     */
    private int owner;
    /**
     * Store keys scoped by user; for user 3 buying product 5 the draft key is
     * "commerce_draft_3_sale_5". In history mode `draftKey` is never set.
     */
    private String historyKey, draftKey;
    /**
     * Reference, key, title and draft key of a submitted checkout; `status` and `isReturn` read
     * it, so it must be set before either runs.
     */
    private JSONObject order;
    /**
     * Non-null from the moment the user confirms, which blocks a second confirmation from creating
     * another request.
     */
    private JSONObject draft;
    private boolean submitting = false;
    /**
     * Counts automatic status refreshes since the last `status()` call, bounding the polling loop.
     */
    private int polls;
    /**
     * Embedded payment page, or null when none is shown; `goBack` uses this to decide between
     * closing the page and finishing.
     */
    private WebView checkout;

    /**
     * Returns true only when it has started a screen; false tells the caller to handle the link
     * itself. Relative paths get the site origin prefixed, and any parse failure also yields
     * false. For example, "/b/12/support" splits into ["", "b", "12", "support"], so index 2 gives
     * builder 12 and a donation checkout.
     */
    static boolean open(NativeActivity activity, String raw) {
        try {
            Uri uri = Uri.parse(raw.startsWith("/") ? "https://buildermarket.example" + raw : raw);
            if (!UrlPolicy.isInternal(uri.toString())) return false;
            String path = uri.getPath();
            Intent i = new Intent(activity, CommerceActivity.class);
            // A missing `id` gives `parseInt(null)`, which throws and lands in the catch,
            // returning false.
            if ("/builder/product.php".equals(path)) i.putExtra("product", Integer.parseInt(uri.getQueryParameter("id")));
            else if (path != null && path.matches("/b/[1-9][0-9]*/support/?")) i.putExtra("builder", Integer.parseInt(path.split("/")[2]));
            else if (path != null && path.matches("/b/[1-9][0-9]*(/shop)?/?")) {
                // Profile and shop links go to MainActivity instead of this screen; "/b/12/shop/"
                // opens builder 12 with section "shop", and "/b/12" opens section "work".
                activity.startActivity(new Intent(activity, MainActivity.class)
                        .putExtra("builder", Integer.parseInt(path.split("/")[2]))
                        .putExtra("section", path.contains("/shop") ? "shop" : "work"));
                return true;
            } else if ("/builder/orders.php".equals(path)) i.putExtra("history", true);
            else return false;
            // Only product, support and order-history links reach this point; all other paths have
            // already returned.
            activity.startActivity(i); return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Registers the back handler before any branch so back always goes through `goBack`, including
     * in history mode, which returns before any target is read.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        owner = api.userId(); historyKey = "commerce_history_" + owner;
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { goBack(); }
        });
        if (getIntent().getBooleanExtra("history", false)) { history(); return; }
        target = getIntent().getIntExtra("product", 0);
        // With no product extra, the builder extra is used and the screen becomes a donation; with
        // neither, target stays 0.
        if (target == 0) { target = getIntent().getIntExtra("builder", 0); type = "donation"; }
        // Built before the target check so it also covers the donation type just chosen.
        draftKey = "commerce_draft_" + owner + "_" + type + "_" + target;
        if (target <= 0) { finish(); return; }
        reset(type.equals("sale") ? "View listing" : "Donate money"); loading();
        // A single background call fetches the listing or profile and also the checkout config,
        // stored under "checkout" so both arrive together.
        request(() -> { JSONObject data = type.equals("sale")
                ? api.get("commerce_product", ApiClient.params("id", String.valueOf(target)))
                : api.get("profile", ApiClient.params("id", String.valueOf(target)));
            data.put("checkout", api.commerce(type, null)); return data; }, data -> {
            config = data.getJSONObject("checkout");
            product = data.getJSONObject(type.equals("sale") ? "product" : "profile");
            // A stored draft decides the screen: one with an order shows status, one without an
            // order means submission never completed, and none shows the form. An empty string,
            // which `showStatus` writes after a settled payment, counts as no draft.
            String saved = api.store.get(draftKey, "");
            if (!saved.isEmpty()) {
                draft = new JSONObject(saved);
                if (draft.has("order")) { order = draft.getJSONObject("order"); status(); }
                else savedRequest();
            } else form();
        });
    }

    /**
     * Converts minor units to a two-decimal amount with grouping, e.g. 1234567 becomes "MWK
     * 12,345.67"; the UK locale fixes the separators whatever the device locale.
     */
    private String money(long minor) { return "MWK " + String.format(Locale.UK, "%,.2f", minor / 100.0); }

    /**
     * The null check makes repeated calls harmless; clearing the field tells `goBack` and
     * `onDestroy` that no payment page remains.
     */
    private void stopCheckout() {
        if (checkout != null) {
            checkout.stopLoading();
            checkout.loadUrl("about:blank");
            checkout.destroy();
            checkout = null;
        }
    }

    /**
     * While the payment page is open, back closes it and shows the order status instead of leaving
     * the screen.
     */
    @Override protected void goBack() {
        if (checkout != null) { stopCheckout(); status(); } else finish();
    }

    @Override protected void onDestroy() { stopCheckout(); super.onDestroy(); }

    /**
     * Appends a label, an input and a gap to `content` in that order; an `input` of 0 keeps the
     * input type given by `NativeUi.input`.
     */
    private TextInputEditText field(String label, String value, boolean big, int input) {
        content.addView(NativeUi.text(this, label, 14, 0xFFF4F4F6, true));
        TextInputEditText edit = NativeUi.input(this, label, big); edit.setText(value);
        if (input != 0) edit.setInputType(input); content.addView(edit); NativeUi.gap(content, 12);
        return edit;
    }

    /**
     * Builds the entry screen; every input is checked again in the review handler, because the
     * live total only guides the user.
     */
    private void form() {
        reset(type.equals("sale") ? "View listing" : "Donate money");
        if (type.equals("sale")) {
            String image = product.optString("image_url");
            if (!image.isEmpty()) {
                ImageView photo = new ImageView(this); photo.setScaleType(ImageView.ScaleType.FIT_CENTER);
                photo.setContentDescription(product.optString("title"));
                content.addView(photo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(this, 220)));
                loadImage(photo, image);
            }
            content.addView(NativeUi.builderName(this, product, "name", 16, 0xFFF4F4F6));
            content.addView(NativeUi.text(this, product.optString("title"), 26, 0xFFF4F4F6, true));
            NativeUi.gap(content, 10);
            content.addView(NativeUi.text(this, product.optString("description"), 16, 0xFFBDB5C5, false));
            NativeUi.gap(content, 16);
            content.addView(NativeUi.text(this, money(product.optLong("price_minor")), 25, NativeUi.RED, true));
            content.addView(NativeUi.text(this, "How you receive it · " + product.optString("fulfilment_method").replace('_', ' '), 15, 0xFFF4F4F6, true));
            content.addView(NativeUi.text(this, product.optString("delivery_details"), 15, 0xFFBDB5C5, false));
            content.addView(NativeUi.text(this, "Delivery / fulfilment fee: " +
                    money(product.optLong("delivery_minor")), 14, 0xFFBDB5C5, false));
        } else {
            content.addView(NativeUi.builderName(this, product, "name", 26, 0xFFF4F4F6));
            content.addView(NativeUi.text(this, "Send financial support directly to this builder through the Foundation.", 16, 0xFFBDB5C5, false));
        }
        NativeUi.gap(content, 20);
        // Without a ready config the screen stops after the description, so no inputs or review
        // button appear.
        if (!config.optBoolean("ready")) {
            empty("Payments are unavailable", "Please try again later."); return;
        }
        if (config.optBoolean("sandbox"))
            content.addView(NativeUi.text(this, "TEST CHECKOUT · no live payment", 15, NativeUi.RED, true));
        String amountLabel = type.equals("sale") ? "Quantity (1–20)" : "Amount in MWK (100–1,000,000)";
        String defaultAmount = type.equals("sale") ? "1" : "";
        // Decimal entry is allowed only for donation amounts; a sale quantity is a whole number.
        int numberType = InputType.TYPE_CLASS_NUMBER | (type.equals("donation") ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0);
        TextInputEditText amount = field(amountLabel, defaultAmount, false, numberType);
        // The initial sale total assumes the default quantity of 1; donations start blank and are
        // never updated live.
        TextView total = NativeUi.text(this, type.equals("sale") ? "Total: " + money(product.optLong("price_minor") + product.optLong("delivery_minor")) : "", 20, NativeUi.RED, true);
        content.addView(total);
        amount.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                // Example: price 250000, delivery 50000, quantity 3 gives 800000, shown as "MWK
                // 8,000.00"; delivery is charged once, not per item. Empty or non-numeric text
                // falls to the catch.
                try { if (type.equals("sale")) { int q = Integer.parseInt(s.toString());
                    total.setText(q < 1 || q > 20 ? "Choose 1–20"
                    : "Total: " + money(product.optLong("price_minor") * q + product.optLong("delivery_minor"))); } }
                catch (Exception e) { total.setText("Choose a quantity"); }
            }
            public void afterTextChanged(Editable s) {}
        });
        // Prefills the name only for a signed-in user.
        TextInputEditText name = field("Full name", api.userId() > 0 ? api.userName() : "", false, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The checkbox is created for both types but added only for donations; the three sale
        // fields stay null for donations.
        CheckBox showName = new CheckBox(this); showName.setText("Show my name with this donation"); TextInputEditText email = null, phone = null, address = null;
        if (type.equals("sale")) {
            email = field("Email", "", false, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            phone = field("Phone number", "", false, InputType.TYPE_CLASS_PHONE);
            address = field(product.optString("listing_type").equals("service") ? "Service requirements / location" : "Delivery address / collection arrangements", "", true, 0);
        } else content.addView(showName);
        // Effectively final copies for the lambda; they are dereferenced only in the sale branch,
        // where they are non-null.
        TextInputEditText finalEmail = email, finalPhone = phone, finalAddress = address;
        // Each validation failure throws an Exception whose message becomes the toast, so the
        // first failing rule is the one reported.
        content.addView(NativeUi.button(this, "Review " + (type.equals("sale") ? "order" : "donation"), () -> {
            try {
                JSONObject body = new JSONObject(); body.put("action", type.equals("sale") ? "buy" : "donate");
                body.put("name", name.getText().toString().trim());
                // Requires a trimmed name of 1 to 150 characters.
                if (body.getString("name").isEmpty() || body.getString("name").length() > 150)
                    throw new Exception("Enter your name.");
                // Both branches produce the total in minor units, then share one bound of 10000 to
                // 100000000, i.e. MWK 100 to 1,000,000, for sales as well as donations.
                long totalMinor;
                if (type.equals("sale")) {
                    int q = Integer.parseInt(amount.getText().toString());
                    if (q < 1 || q > 20) throw new Exception("Choose a quantity from 1 to 20.");
                    String mail = finalEmail.getText().toString().trim(), tel = finalPhone.getText().toString().trim(), where = finalAddress.getText().toString().trim();
                    // The phone must be 7 to 30 characters of digits, spaces, "+", "(", ")" or
                    // "-"; the address only needs to be non-blank.
                    if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches() || !tel.matches("[+0-9 ()-]{7,30}") || where.isEmpty())
                        throw new Exception("Complete your email, phone and fulfilment details.");
                    body.put("product_id", target).put("quantity", q).put("email", mail).put("phone", tel).put("address", where);
                    // Computed locally and sent as `expected_total_minor`, so the request states
                    // the total the user reviewed.
                    totalMinor = product.optLong("price_minor") * q + product.optLong("delivery_minor");
                } else {
                    String value = amount.getText().toString().trim();
                    if (!value.matches("[0-9]{1,8}(\\.[0-9]{1,2})?"))
                        throw new Exception("Enter an amount with up to two decimal places.");
                    // The regex allows at most 8 integer digits, so `longValueExact` cannot
                    // overflow; "12.5" becomes 1250 minor units.
                    totalMinor = new BigDecimal(value).movePointRight(2).longValueExact();
                    body.put("builder_id", target).put("amount", value).put("show_name", showName.isChecked());
                }
                if (totalMinor < 10000 || totalMinor > 100000000)
                    throw new Exception("Total must be between MWK 100 and MWK 1,000,000.");
                body.put("expected_total_minor", totalMinor);
                new MaterialAlertDialogBuilder(this).setTitle(type.equals("sale") ? "Review order" : "Review donation")
                        .setMessage((type.equals("sale") ? product.optString("title") : product.optString("name")) + "\n\nTotal: " + money(totalMinor) +
                                (type.equals("sale") ? "\nIncludes delivery / fulfilment: " + money(product.optLong("delivery_minor")) + "\n\n" + body.optString("address") : "") +
                                "\n\nPayment will open securely inside BM.")
                        .setNegativeButton("Edit", null).setPositiveButton("Continue to payment", (d, w) -> {
                            // A second tap, or a dialog left open from an earlier review, does
                            // nothing once a draft exists or a submission is running.
                            if (submitting || draft != null) return;
                            try {
                                // The nonce and csrf are added only at confirmation and stored
                                // inside the draft, so every resume resends exactly this body.
                                body.put("nonce", ApiClient.nonce()).put("csrf", config.getString("csrf"));
                                draft = new JSONObject().put("type", type).put("body", body)
                                        .put("title", type.equals("sale") ? product.optString("title") : "Donation to " + product.optString("name"))
                                        .put("total_minor", totalMinor);
                                // The draft is written before any network call; if the app dies
                                // mid-request, the next open finds a draft without an order and
                                // offers `savedRequest`.
                                api.store.put(draftKey, draft.toString()); startPayment();
                            } catch (Exception e) { error("Could not save the checkout. Please retry."); }
                        }).show();
            } catch (Exception e) { toast(e.getMessage() == null ? "Check your details." : e.getMessage()); }
        }, true));
    }

    /**
     * Shown for a draft that has no order yet; its only action resends the stored body through
     * `startPayment`.
     */
    private void savedRequest() {
        reset("Saved checkout");
        content.addView(NativeUi.text(this, draft.optString("title"), 24, 0xFFF4F4F6, true));
        content.addView(NativeUi.text(this, "Your request is saved. Retry this same checkout to avoid a duplicate order.", 16, 0xFFBDB5C5, false));
        content.addView(NativeUi.button(this, "Resume saved checkout", this::startPayment, true));
    }

    /**
     * Requires `draft` to be set; the `submitting` flag and the captured generation keep
     * overlapping attempts and stale results out.
     */
    private void startPayment() {
        if (submitting) return;
        if (owner != api.userId()) { error("Sign in to the same account to resume this checkout."); return; }
        submitting = true; reset("Starting secure payment"); loading(); final int generation = this.generation;
        io.execute(() -> {
            try {
                // A fresh config is fetched first; if its csrf differs from the one saved in the
                // body, the stored request cannot be resent and the attempt stops.
                JSONObject body = draft.getJSONObject("body"), prepared = api.commerce(type, null);
                if (!prepared.optString("csrf").equals(body.optString("csrf")))
                    throw new Exception("This checkout session expired. Contact the Foundation to review the saved request before starting another payment.");
                JSONObject response = api.commerce(type, body);
                // `return_url` is resolved relative to "/builder/" so its `ref` and `key` query
                // parameters can be read.
                Uri uri = Uri.parse("https://buildermarket.example/builder/" + response.getString("return_url"));
                String reference = uri.getQueryParameter("ref"), key = uri.getQueryParameter("key");
                // The reference must be 10 to 25 uppercase letters or digits and the key 64
                // lowercase hex characters; anything else keeps the draft for a retry.
                if (reference == null || key == null || !reference.matches("[A-Z0-9]{10,25}") || !key.matches("[a-f0-9]{64}"))
                    throw new Exception("Payment response needs review. Retry this saved request.");
                JSONObject saved = new JSONObject().put("type", type).put("reference", reference).put("key", key)
                        .put("title", draft.optString("title")).put("checkout_url", response.optString("checkout_url", ""))
                        .put("draft_key", draftKey);
                // The order is persisted in the draft and in history on the background thread,
                // before the UI switches, so it survives even if the screen is gone.
                draft.put("order", saved); api.store.put(draftKey, draft.toString()); saveHistory(saved);
                // `submitting` is cleared before the staleness check, so a replaced screen does
                // not leave later attempts blocked.
                handler.post(() -> { submitting = false; if (generation != this.generation || isDestroyed()) return;
                    order = saved;
                    // With no checkout URL the payment page is skipped and status is shown
                    // directly.
                    if (!saved.optString("checkout_url").isEmpty()) payment(saved.optString("checkout_url"));
                    else status(); });
            } catch (Exception e) { handler.post(() -> { submitting = false; if (generation != this.generation
                || isDestroyed()) return; savedRequest(); error(e.getMessage()); }); }
        });
    }

    /**
     * Puts the new entry first, drops older entries with the same reference and keeps at most 100;
     * old [A, B] plus a new A' gives [A', B].
     */
    private void saveHistory(JSONObject entry) throws Exception {
        JSONArray old = new JSONArray(api.store.get(historyKey, "[]")), next = new JSONArray();
        next.put(entry);
        for (int i = 0; i < old.length() && next.length() < 100; i++)
            if (!old.getJSONObject(i).optString("reference").equals(entry.optString("reference")))
                next.put(old.getJSONObject(i));
        api.store.put(historyKey, next.toString());
    }

    /**
     * Delegates to `UrlPolicy`; being static, it is also usable outside an instance.
     */
    static boolean providerUrl(String value) { return UrlPolicy.paymentProviderUrl(value); }

    /**
     * Matches only an https link to the site's sale-order or donation page whose `ref` equals the
     * current order's reference; a return for another order is not treated as this one.
     */
    private boolean isReturn(String value) {
        Uri uri = Uri.parse(value);
        return "https".equals(uri.getScheme()) && "buildermarket.example".equals(uri.getHost()) &&
                ("/builder/sale-order.php".equals(uri.getPath()) || "/builder/donation.php".equals(uri.getPath())) &&
                order.optString("reference").equals(uri.getQueryParameter("ref"));
    }

    private void payment(String url) {
        // A URL rejected by the provider check never reaches the WebView; the user gets the status
        // screen instead.
        if (!providerUrl(url)) { status(); toast("Payment link is unavailable."); return; }
        // The scroll view is removed so the note, the WebView (weight 1, filling the remaining
        // height) and the status button fill `host` directly.
        stopCheckout(); reset("Secure payment"); host.removeView(scroll);
        TextView note = NativeUi.text(this, "OneKhusa · secure payment", 13, 0xFFBDB5C5, false);
        note.setPadding(NativeUi.dp(this, 16), NativeUi.dp(this, 8), NativeUi.dp(this, 16), NativeUi.dp(this, 8));
        host.addView(note);
        checkout = new WebView(this); WebSettings settings = checkout.getSettings();
        // JavaScript and DOM storage are enabled for the provider page, while file and content
        // access stay off.
        settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false); settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); settings.setSupportMultipleWindows(false);
        // Third-party cookies are refused for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(checkout, false);
        checkout.setWebViewClient(new WebViewClient() {
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) toast("Payment page could not load. Use Check payment status below.");
            }
            // Every TLS error cancels the load; there is no path that proceeds.
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); toast("Secure payment connection could not be verified.");
            }
            // Only top-level navigations are checked; subframe loads are always allowed.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false; String raw = request.getUrl().toString();
                // The teardown is posted rather than run inside this callback, so the WebView is
                // not destroyed while it is still delivering the event.
                if (isReturn(raw)) { handler.post(() -> { stopCheckout(); status(); }); return true; }
                // Navigation to any other destination is blocked, but the page and the saved order
                // stay in place.
                if (!providerUrl(raw)) { toast("This payment destination is not supported. Your order remains saved."); return true; }
                return false;
            }
        });
        // A height of 0 with weight 1 lets the WebView take whatever space the note and button
        // leave.
        host.addView(checkout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        host.addView(NativeUi.button(this, "Check payment status", () -> { stopCheckout(); status(); }, false));
        checkout.loadUrl(url);
    }

    /**
     * Entry point for a fresh status view; resetting `polls` restarts the automatic refresh
     * budget.
     */
    private void status() { polls = 0; showStatus(); }
    private void showStatus() {
        reset(type.equals("sale") ? "Order status" : "Donation status"); loading();
        // Two calls in sequence: one fetches a current csrf token, then the status query sends it
        // with the order reference and key.
        request(() -> { JSONObject prepared = api.commerce(type, null); return api.commerce(type,
                new JSONObject().put("action", "status").put("csrf", prepared.getString("csrf"))
                        .put("reference", order.getString("reference")).put("key", order.getString("key"))); }, status -> {
            loaded(); String value = status.optString("status");
            content.addView(NativeUi.label(this, status.optBoolean("sandbox") ? "TEST PAYMENT" : "PAYMENT"));
            // "paid" and "pending" get friendly headlines; any other status is shown as-is with
            // underscores turned into spaces.
            content.addView(NativeUi.text(this, value.equals("paid") ? "Payment confirmed" :
                    value.equals("pending") ? "Waiting for payment confirmation" : value.replace('_', ' '), 26, value.equals("paid") ? 0xFF24754B : 0xFFF4F4F6, true));
            content.addView(NativeUi.text(this, order.optString("title"), 20, 0xFFF4F4F6, true));
            content.addView(NativeUi.text(this, money(status.optLong("total_minor")), 26, NativeUi.RED, true));
            content.addView(NativeUi.text(this, "Reference: " + order.optString("reference"), 13, 0xFFBDB5C5, false));
            if (type.equals("sale")) {
                NativeUi.gap(content, 20);
                content.addView(NativeUi.text(this, "Fulfilment: " + status.optString("fulfilment").replace('_', ' '), 18, 0xFFF4F4F6, true));
                content.addView(NativeUi.text(this, status.optString("delivery_details"), 15, 0xFFBDB5C5, false));
                content.addView(NativeUi.text(this, status.optString("tracking_note"), 15, 0xFFF4F4F6, false));
                JSONArray events = status.optJSONArray("events");
                if (events != null) for (int i = 0; i < events.length(); i++) { JSONObject e = events.getJSONObject(i); NativeUi.gap(content, 8); content.addView(NativeUi.text(this, e.optString("status") + " · " + e.optString("created_at") + "\n" + e.optString("note"), 14, 0xFFBDB5C5, false)); }
            }
            String checkoutUrl = status.optString("checkout_url", "");
            // Only a pending payment offers resume and automatic refresh; any other state counts
            // as settled.
            if (value.equals("pending")) {
                content.addView(NativeUi.text(this, "Do not pay again if money has already left your account. Confirmation may take a moment.", 14, 0xFFBDB5C5, false));
                if (providerUrl(checkoutUrl))
                    content.addView(NativeUi.button(this, "Resume secure payment", () -> payment(checkoutUrl), true));
                final int pollGeneration = generation;
                // Schedules up to 12 refreshes, one every 5 seconds after `status()`. A refresh is
                // skipped if the screen changed, the window lost focus or the activity is
                // finishing, which ends the chain until the user taps refresh.
                if (polls++ < 12) handler.postDelayed(() -> { if (pollGeneration == generation && hasWindowFocus() && !isFinishing()) showStatus(); }, 5000);
            } else { String saved = order.optString("draft_key"); if (!saved.isEmpty()) api.store.put(saved, ""); }
            content.addView(NativeUi.button(this, "Refresh status", this::status, false));
            content.addView(NativeUi.button(this, "My orders & donations", this::history, false));
        });
    }

    /**
     * Lists only checkouts recorded by `saveHistory` for the current user on this device, newest
     * first.
     */
    private void history() {
        reset("Orders & donations"); content.addView(NativeUi.text(this, "Checkouts started on this device", 14, 0xFFBDB5C5, false));
        try {
            JSONArray list = new JSONArray(api.store.get(historyKey, "[]"));
            // With an empty list the loop below runs zero times, so only the empty state appears.
            if (list.length() == 0) empty("No checkouts yet", "Your orders and donations will appear here.");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i); LinearLayout card = NativeUi.card(this);
                card.addView(NativeUi.text(this, item.optString("title"), 19, 0xFFF4F4F6, true));
                card.addView(NativeUi.text(this, item.optString("reference"), 13, 0xFFBDB5C5, false));
                // Each card swaps in its saved order and type before `status()`, because status
                // calls are built from these fields.
                card.addView(NativeUi.button(this, "View status", () -> { order = item; type = item.optString("type"); status(); }, false));
                content.addView(card);
            }
        } catch (Exception e) { error("Could not load saved orders."); }
    }
}
