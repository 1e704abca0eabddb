/*
 * The launcher. A bottom navigation switches between the home feed (a HomeFeedView with a "for
 * you" and a "following" view), the videos feed and the account, where the user signs in or out
 * and reaches the creator screens. Intent extras, on create and on a new intent, open a builder's
 * profile, the compose screen for a text update, the notifications or a media item. Every screen
 * goes through reset, so the inherited generation check drops results meant for an older one; the
 * one live feed is paused, resumed and closed with the activity.
 */
package org.garlevik.buildermarket;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one live HomeFeedView at a time: every path that replaces the screen passes
 * through screen(), which closes the old feed, so the lifecycle overrides at the end only ever
 * touch the feed now shown.
 */
public class MainActivity extends NativeActivity {
    /**
     * The feed now attached to host, or null while a non-feed screen shows; goBack pairs it with
     * the heading text, because both the home screen and the post opened from a notification set a
     * feed.
     */
    private HomeFeedView feed;
    /**
     * The chosen home view key, "for_you" or "following"; it lives on the activity, so home()
     * rebuilds with the same choice after a tab tap or a back press, and the option whose key
     * equals it is drawn as the primary button.
     */
    private String feedView = "for_you";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        extra("Alerts", this::notifications);
        BottomNavigationView navigation = new BottomNavigationView(this);
        navigation.setBackgroundColor(0xFF121116);
        navigation.getMenu().add(Menu.NONE, R.id.nav_home, 0, "Home").setIcon(R.drawable.ic_home);
        navigation.getMenu().add(Menu.NONE, R.id.nav_explore, 1, "Explore").setIcon(R.drawable.ic_discover);
        navigation.getMenu().add(Menu.NONE, R.id.nav_account, 2, "Account").setIcon(R.drawable.ic_person);
        navigation.setItemTextAppearanceActive(R.style.BmNavigationLabel); navigation.setItemTextAppearanceInactive(R.style.BmNavigationLabel);
        // Both tints come from single-colour lists, so a selected item looks the same as an
        // unselected one in icon and label colour.
        navigation.setItemTextColor(android.content.res.ColorStateList.valueOf(0xFFF4F4F6)); navigation.setItemIconTintList(android.content.res.ColorStateList.valueOf(NativeUi.RED));
        // Explore opens its own screen, so its item is never left selected.
        navigation.setOnItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_explore) { startActivity(new Intent(this, VideoActivity.class)); return false; }
            // Any other id, that is nav_home, rebuilds the home screen even when home already
            // shows.
            if (item.getItemId() == R.id.nav_account) account(); else home();
            return true;
        });
        root.addView(navigation);
        // Built after the navigation so a screen always appears on launch; with no usable extras
        // route falls through to home().
        route(getIntent());
        // Unforced, so a token already registered for the signed-in user is not sent again.
        PushRegistration.sync(this, false);
    }

    /**
     * setIntent makes later getIntent calls see the newest extras; routing again replaces whatever
     * screen was showing.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); route(intent); }

    private void route(Intent intent) {
        // A missing extra reads as 0 and only ids above zero count, so a zero or negative id is
        // ignored.
        int builder = intent.getIntExtra("builder", 0), media = intent.getIntExtra("media_id", 0);
        // The checks run in order, so an intent carrying builder 7 and compose true opens only
        // profile 7; any section other than "shop", null included, opens the work tab.
        if (builder > 0) profile(builder, "shop".equals(intent.getStringExtra("section")) ? "shop" : "work");
        else if (intent.getBooleanExtra("compose", false)) compose();
        else if (intent.getBooleanExtra("notifications", false)) notifications();
        else {
            // Home is built before the media screen starts, so leaving VideoActivity lands on the
            // feed.
            home();
            if (media > 0) {
                // A community post plays as a single photo post; other kinds open on that item.
                String kind = intent.getStringExtra("media_kind");
                // "community".equals tolerates a missing kind; for other kinds a null kind is
                // passed on as it is.
                startActivity("community".equals(kind) ? new Intent(this, VideoActivity.class).putExtra("photo_post", media)
                        : new Intent(this, VideoActivity.class).putExtra("media_id", media).putExtra("media_kind", kind));
            }
        }
    }

    /** Replaces the screen, closing a live feed first so its player and timers stop. */
    private void screen(String title) {
        // Clearing the reference keeps the lifecycle overrides and goBack from reaching a closed
        // view.
        if (feed != null) { feed.close(); feed = null; }
        reset(title);
    }

    private void showFeed(HomeFeedView view) {
        // The feed replaces the scroll container and takes height 0 with weight 1, so it fills
        // whatever height host has left; callers run screen() first, so any earlier feed is
        // already closed.
        host.removeView(scroll); feed = view; host.addView(feed, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    private void home() {
        screen("Builder Market");
        LinearLayout choices = NativeUi.row(this); choices.setPadding(NativeUi.dp(this, 12), 0, NativeUi.dp(this, 12), NativeUi.dp(this, 6));
        String[][] views = {{"for_you", "For you"}, {"following", "Following"}};
        for (String[] option : views) {
            // Each lambda captures its own option; tapping sets the key and rebuilds the whole
            // screen, so the old feed is closed and a new one made even when the tapped view was
            // already chosen.
            choices.addView(NativeUi.button(this, option[1], () -> { feedView = option[0]; home(); }, option[0].equals(feedView)), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Index 1 puts the choices right after host's first child, ahead of the feed that showFeed
        // appends at the end.
        host.addView(choices, 1);
        // Tapping a builder inside the feed opens that builder's work tab.
        showFeed(new HomeFeedView(this, feedView, id -> profile(id, "work"), null, false));
    }

    private void account() {
        screen("Account");
        // A user id of 0 means nobody is signed in, so only the sign-in form is built.
        if (api.userId() == 0) {
            content.addView(NativeUi.text(this, "Sign in", 26, 0xFFF4F4F6, true)); NativeUi.gap(content, 12);
            TextInputEditText email = NativeUi.input(this, "Email", false), password = NativeUi.input(this, "Password", false);
            // These calls replace the plain text type that input() set, so the password field
            // masks its characters.
            email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            content.addView(email); content.addView(password); NativeUi.gap(content, 12);
            // The email is trimmed but the password is sent exactly as typed; on success the push
            // token is synced for the new user and the account screen rebuilds in its signed-in
            // form.
            content.addView(NativeUi.button(this, "Sign in", () -> { loading(); submit("login", ApiClient.params("email", email.getText().toString().trim(), "password", password.getText().toString()), response -> { PushRegistration.sync(this, false); account(); }); }, true));
            return;
        }
        content.addView(NativeUi.builderName(this, api.userIdentity(), "name", 24, 0xFFF4F4F6)); NativeUi.gap(content, 16);
        content.addView(NativeUi.action(this, "New post", R.drawable.ic_plus, () -> startActivity(new Intent(this, UploadActivity.class))));
        content.addView(NativeUi.action(this, "My content", R.drawable.ic_overview, () -> startActivity(new Intent(this, ContentActivity.class))));
        content.addView(NativeUi.action(this, "Boost your work", R.drawable.ic_discover, () -> startActivity(new Intent(this, BoostActivity.class))));
        content.addView(NativeUi.action(this, "Orders & donations", R.drawable.ic_money, () -> browser("/builder/orders.php")));
        // Unlike sign in, no loading() is shown first; the reply simply rebuilds the account
        // screen.
        content.addView(NativeUi.action(this, "Sign out", R.drawable.ic_back, () -> submit("logout", ApiClient.params(), response -> account())));
    }

    private void profile(int id, String section) {
        screen("Builder"); loading();
        request(() -> api.get("profile", ApiClient.params("id", String.valueOf(id))), data -> {
            // The heading shows the builder's plain name, while the title below adds the verified
            // mark when the profile carries one.
            loaded(); JSONObject profile = data.getJSONObject("profile"); String name = profile.optString("name");
            heading.setText(name);
            TextView title = NativeUi.text(this, "", 26, 0xFFF4F4F6, true); NativeUi.applyIdentity(title, name, profile); content.addView(title);
            LinearLayout actions = NativeUi.row(this);
            // No follow control on one's own profile; a profile without a "follow" object gets an
            // empty one instead of null.
            if (id != api.userId()) actions.addView(SocialUi.followIcon(this, id, profile.optJSONObject("follow") == null ? new JSONObject() : profile.getJSONObject("follow")));
            actions.addView(NativeUi.button(this, "Message", () -> privateMessage(id, name), false));
            actions.addView(NativeUi.button(this, "Support", () -> browser("/b/" + id + "/support"), true));
            content.addView(actions); NativeUi.gap(content, 12);
            LinearLayout tabs = NativeUi.row(this), body = NativeUi.column(this);
            content.addView(tabs); content.addView(body);
            // tabs and body are captured by the tab lambdas, so switching tabs redraws only these
            // two layouts and never refetches the profile.
            section(tabs, body, id, profile, section);
        });
    }

    /** Rebuilds the work or shop part of a loaded profile; the tabs switch between the two. */
    private void section(LinearLayout tabs, LinearLayout body, int id, JSONObject profile, String section) {
        // Clearing both layouts first stops repeated tab taps from stacking buttons or cards.
        tabs.removeAllViews(); body.removeAllViews();
        tabs.addView(NativeUi.button(this, "Work", () -> section(tabs, body, id, profile, "work"), section.equals("work")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        tabs.addView(NativeUi.button(this, "Shop", () -> section(tabs, body, id, profile, "shop"), section.equals("shop")), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (section.equals("work")) { body.addView(NativeUi.button(this, "Watch their work", () -> startActivity(new Intent(this, VideoActivity.class).putExtra("builder", id)), false)); return; }
        JSONArray products = profile.optJSONArray("products");
        // The empty message and the loop share the null guard, so a missing or empty array shows
        // only the message.
        if (products == null || products.length() == 0) body.addView(NativeUi.text(this, "No products listed yet.", 15, 0xFFBDB5C5, false));
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i); LinearLayout card = NativeUi.card(this);
            card.addView(NativeUi.text(this, product.optString("title"), 18, 0xFFF4F4F6, true));
            // price_minor holds hundredths, so 1234567 shows as "MWK 12,345.67"; the UK locale
            // fixes comma grouping and a dot decimal on any device, and a missing price shows "MWK
            // 0.00".
            card.addView(NativeUi.text(this, String.format(java.util.Locale.UK, "MWK %,.2f", product.optLong("price_minor") / 100.0), 15, NativeUi.RED, true));
            card.setOnClickListener(ignored -> browser("/builder/product.php?id=" + product.optInt("id")));
            body.addView(card);
        }
    }

    private void compose() {
        screen("New update");
        // One nonce for this compose screen, so a retried post is not stored twice.
        String nonce = ApiClient.nonce();
        TextInputEditText body = NativeUi.input(this, "What are you building?", true); body.setMinLines(3); content.addView(body); NativeUi.gap(content, 12);
        String[] labels = {"Everyone", "Followers", "Only me"};
        // Starts on index 0, "Everyone"; the three descriptions below follow the label order.
        RadioGroup audience = audienceChoices(labels, 0);
        content.addView(compactAudience(audience, labels, new String[]{"Anyone on BM can see this", "People who follow you", "Only you"}));
        content.addView(NativeUi.button(this, "Post", () -> {
            String text = body.getText().toString().trim();
            // An update that is empty after trimming is rejected before loading() or any request.
            if (text.isEmpty()) { error("Write your update first."); return; }
            // The audience is sent as its index, "0" to "2", with the nonce made when the screen
            // opened; success shows a toast and returns home.
            loading(); submit("community_post", ApiClient.params("body", text, "audience", String.valueOf(audienceIndex(audience)), "nonce", nonce), response -> { toast("Update posted"); home(); });
        }, true));
    }

    private void notifications() {
        // Starts at page 1; later pages append to the same content, because notificationsPage
        // never calls screen().
        screen("Notifications"); notificationsPage(1);
    }

    private void notificationsPage(int page) {
        loading();
        request(() -> api.get("notifications", ApiClient.params("page", String.valueOf(page))), data -> {
            loaded(); JSONArray items = data.getJSONArray("items");
            // Only an empty first page shows the empty message; an empty later page adds nothing.
            if (items.length() == 0 && page == 1) empty("No notifications yet", "Follows, comments and messages will show up here.");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i); LinearLayout card = NativeUi.card(this);
                card.addView(NativeUi.text(this, item.optString("text"), 16, 0xFFF4F4F6, false));
                card.addView(NativeUi.text(this, item.optString("created_at"), 12, 0xFFBDB5C5, false));
                card.setOnClickListener(ignored -> {
                    // A conversation id wins over an attached post, and a notification with
                    // neither does nothing on tap.
                    if (item.optInt("conversation_id") > 0) startActivity(new Intent(this, ChatActivity.class).putExtra("conversation", item.optInt("conversation_id")));
                    else if (item.optJSONObject("post") != null) { screen("Post"); showFeed(new HomeFeedView(this, "for_you", id -> profile(id, "work"), item.optJSONObject("post"), "comment".equals(item.optString("type")))); }
                });
                content.addView(card);
            }
            // The next page number comes from the reply and is fetched only when the more control
            // is used.
            more(data.optInt("next"), () -> notificationsPage(data.optInt("next")));
        });
    }

    /** Back from any other screen returns to the home feed; from home it leaves. */
    @Override protected void goBack() { if (feed != null && heading.getText().toString().equals("Builder Market")) super.goBack(); else home(); }

    @Override protected void onResume() { super.onResume(); if (feed != null) feed.resume(); }
    /**
     * The feed pauses before the base class does, mirroring onResume, where it resumes after.
     */
    @Override protected void onPause() { if (feed != null) feed.pause(); super.onPause(); }
    /**
     * Closes the feed before the base teardown; the reference stays set because the activity is
     * ending.
     */
    @Override protected void onDestroy() { if (feed != null) feed.close(); super.onDestroy(); }
}
