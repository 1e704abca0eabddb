/*
 * Provides the shared frame for the app's native screens: a dark top bar with a back button and
 * title, an offline banner, and a host area that each reset rebuilds with a progress bar and a
 * scrolling content column. Background work runs on a three-thread pool, and results return
 * through the main-thread handler. The generation counter is bumped by reset and onDestroy, and
 * every callback compares it with the value it captured, so results meant for replaced content are
 * dropped. Subclasses must call reset before using content, notice or the status helpers, because
 * those views are created there.
 */
package org.garlevik.buildermarket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntConsumer;

import org.json.JSONObject;

abstract class NativeActivity extends AppCompatActivity {
    /**
     * Runs on a pool thread and may throw; request treats any exception as a load failure.
     */
    interface Request { JSONObject run() throws Exception; }
    /**
     * Runs on the main thread only while the generation it was requested under is still current;
     * an exception here shows a generic display error.
     */
    interface Response { void accept(JSONObject response) throws Exception; }
    /**
     * Receives the text typed into the reason dialog, which may be empty.
     */
    interface TextAction { void run(String value); }

    /**
     * Shut down with shutdownNow in onDestroy, after which new tasks are rejected.
     */
    protected final ExecutorService io = Executors.newFixedThreadPool(3);
    protected final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Set once an offline notice has been shown, so that only the first connected check afterwards
     * shows the back-online message.
     */
    private boolean sawOffline;
    private TextView networkNotice;
    /**
     * Removed whenever the connection drops, so a pending hide cannot clear a newer offline
     * notice, while a repeated connected update leaves it to run.
     */
    private final Runnable hideNetwork = () -> { if (networkNotice != null) networkNotice.setVisibility(View.GONE); };

    /**
     * Runs both checks every time the screen comes back to the foreground, not just on first
     * creation.
     */
    @Override protected void onResume() {
        super.onResume();
        AppUpdates.check(this);
        InstallStats.check(this);
    }
    protected ApiClient api;
    /**
     * Budget is 8 MiB measured in bitmap allocation bytes; a 400x400 ARGB_8888 bitmap costs
     * 640,000 bytes, so about thirteen of those fit before older entries are evicted.
     */
    private final LruCache<String, Bitmap> imageCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getAllocationByteCount(); }
    };
    protected LinearLayout root, top, host, content;
    protected View backButton;
    private ProgressBar progress;
    protected ScrollView scroll;
    /**
     * Bumped by reset and onDestroy; async callbacks capture it and do nothing once it has moved
     * on.
     */
    protected int generation = 0;
    protected TextView heading, notice;
    private View retry;
    /**
     * Positions in this array are the audience indexes used by audienceIndex, audienceChoices and
     * compactAudience, so the order must stay fixed and at most three choices are supported.
     */
    protected static final int[] AUDIENCE_IDS = new int[] {
            R.id.audience_first, R.id.audience_second, R.id.audience_third
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state); EdgeToEdge.enable(this); api = ApiClient.get(this);
        root = NativeUi.column(this); root.setBackgroundColor(0xFF121116); setContentView(root);
        new WindowInsetsControllerCompat(getWindow(), root).setAppearanceLightStatusBars(false);
        // Pads the root by the larger of the system-bar and keyboard bottom insets so content sits
        // above an open keyboard; returning CONSUMED keeps children from applying the same insets
        // again.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, all) -> {
            Insets bars = all.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            Insets keyboard = all.getInsets(WindowInsetsCompat.Type.ime());
            v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
            return WindowInsetsCompat.CONSUMED;
        });
        top = NativeUi.row(this); top.setPadding(NativeUi.dp(this, 12), 0, NativeUi.dp(this, 12), 0); top.setBackgroundColor(0xFF121116);
        // goBack is a method reference, so subclasses that override goBack change what this button
        // does.
        backButton = NativeUi.icon(this, R.drawable.ic_back, "Back", this::goBack); top.addView(backButton, new LinearLayout.LayoutParams(NativeUi.dp(this, 48), NativeUi.dp(this, 56)));
        heading = NativeUi.text(this, "Builder Market", 19, 0xFFF4F4F6, true); heading.setSingleLine(true); heading.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take the spare width, so buttons added later by
        // extra sit at the right edge.
        top.addView(heading, new LinearLayout.LayoutParams(0, NativeUi.dp(this, 56), 1)); heading.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(top);
        networkNotice = NativeUi.text(this, "", 13, 0xFFF4F4F6, false);
        networkNotice.setPadding(NativeUi.dp(this, 16), NativeUi.dp(this, 9), NativeUi.dp(this, 16), NativeUi.dp(this, 9));
        networkNotice.setBackgroundColor(0xFF42232E);
        // A polite live region makes screen readers announce the offline and back-online text when
        // it changes.
        networkNotice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        networkNotice.setVisibility(View.GONE);
        root.addView(networkNotice);
        // Zero height with weight 1 gives the host all space left below the top bar and the
        // banner.
        host = NativeUi.column(this); root.addView(host, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Counts as connected when no ConnectivityManager has been fetched yet; otherwise both
     * INTERNET and VALIDATED are required, so a network that is up but whose internet access is
     * not validated is treated as offline.
     */
    private boolean connected() {
        if (connectivity == null) return true;
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : connectivity.getNetworkCapabilities(network);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    /**
     * Only ever called on the main thread, either directly from onStart or through handler posts.
     * Example: going offline sets sawOffline and shows the notice; the next connected update
     * clears the flag, shows the back-online text and hides it after three seconds; later
     * connected updates change nothing.
     */
    private void updateConnection() {
        if (isDestroyed() || networkNotice == null) return;
        if (!connected()) {
            handler.removeCallbacks(hideNetwork);
            sawOffline = true;
            networkNotice.setText("You’re offline. Reconnect to load or send.");
            networkNotice.setVisibility(View.VISIBLE);
        } else if (sawOffline) {
            sawOffline = false;
            networkNotice.setText("Back online");
            networkNotice.setVisibility(View.VISIBLE);
            handler.postDelayed(hideNetwork, 3000L);
        }
    }

    @Override protected void onStart() {
        super.onStart();
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // Network callbacks arrive off the main thread, so each one only posts updateConnection to
        // the handler.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { handler.post(NativeActivity.this::updateConnection); }
            @Override public void onLost(Network network) { handler.post(NativeActivity.this::updateConnection); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                handler.post(NativeActivity.this::updateConnection);
            }
        };
        // A failed registration is ignored; the direct check below still sets the banner once for
        // the current state.
        try { connectivity.registerDefaultNetworkCallback(networkCallback); } catch (RuntimeException ignored) {}
        // A back-online notice whose hide onStop cancelled gets its three seconds again.
        if (!sawOffline && networkNotice != null && networkNotice.getVisibility() == View.VISIBLE) handler.postDelayed(hideNetwork, 3000L);
        updateConnection();
    }

    @Override protected void onStop() {
        if (connectivity != null && networkCallback != null) {
            try { connectivity.unregisterNetworkCallback(networkCallback); } catch (RuntimeException ignored) {}
        }
        // Clearing the field makes a repeated onStop skip the unregister call.
        networkCallback = null;
        handler.removeCallbacks(hideNetwork);
        super.onStop();
    }

    /**
     * Only URLs that UrlPolicy.isInternal accepts are fetched; for any other URL the image is left
     * unchanged and its tag is not updated.
     */
    protected void loadImage(ImageView image, String url) {
        if (!UrlPolicy.isInternal(url)) return;
        // The tag records the URL this view currently wants, so when the view is reused for
        // another URL, the older download is discarded instead of shown.
        image.setTag(url); final int gen = generation; final String cookie = api.cookieHeader();
        // Decode limit is twice the larger layout dimension, clamped to 128..1600. Example: width
        // 300 and WRAP_CONTENT height (-2) gives 600; width 40 gives 80, raised to 128;
        // MATCH_PARENT (-1) and WRAP_CONTENT give a non-positive value, and missing layout params
        // also fall back to 1600.
        int target = image.getLayoutParams() == null ? 1600 : Math.max(image.getLayoutParams().width, image.getLayoutParams().height); target = target > 0 ? Math.max(128, Math.min(1600, target * 2)) : 1600;
        final int maximum = target;
        // Including the user id and the size limit keeps separate cache entries per account and
        // per size for the same URL.
        final String cacheKey = api.userId() + ":" + maximum + ":" + url; Bitmap cached = imageCache.get(cacheKey);
        if (cached != null) { image.setImageBitmap(cached); return; }
        io.execute(() -> {
            try {
                // Redirects are not followed, so a redirect response fails the status check below;
                // the session cookie is captured on the main thread before this task runs.
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setInstanceFollowRedirects(false); c.setRequestProperty("Cookie", cookie);
                try {
                    // Any status other than 200 goes to the outer catch and leaves the image
                    // unchanged.
                    if (c.getResponseCode() != 200) throw new java.io.IOException();
                    java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                    try (java.io.InputStream in = c.getInputStream()) {
                        byte[] buffer = new byte[8192]; int read;
                        // Stops with an error once the body passes 20 MiB, so an oversized
                        // download is never decoded.
                        while ((read = in.read(buffer)) != -1) { out.write(buffer, 0, read); if (out.size() > 20 * 1024 * 1024) throw new java.io.IOException(); }
                    }
                    byte[] body = out.toByteArray();
                    // Read the dimensions first, then decode at the smallest power-of-two sample that fits the target size.
                    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(body, 0, body.length, bounds);
                    // Doubles the sample size until the larger side fits. Example: 4000x3000 with
                    // a 600 limit tries 1, 2, 4 and stops at 8, decoding about 500x375. If the
                    // bounds pass fails, the sizes are negative and the sample stays 1.
                    BitmapFactory.Options o = new BitmapFactory.Options(); o.inSampleSize = 1; int largest = Math.max(bounds.outWidth, bounds.outHeight); while (largest / o.inSampleSize > maximum) o.inSampleSize *= 2;
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length, o);
                    // Back on the main thread, the bitmap is cached and shown only if the
                    // generation is unchanged, the activity is alive and the view still wants this
                    // URL; otherwise it is recycled, so only displayed bitmaps enter the cache.
                    handler.post(() -> { if (gen == generation && !isDestroyed() && url.equals(image.getTag()) && bitmap != null) { imageCache.put(cacheKey, bitmap); image.setImageBitmap(bitmap); } else if (bitmap != null) bitmap.recycle(); });
                } finally { c.disconnect(); }
            } catch (Exception ignored) {}
        });
    }

    // Reports a view once the target has stayed sufficiently visible for a second, polling every half second.
    protected void trackImpression(View target, String kind, int id, IntConsumer counted) {
        // A fresh token in the view's tag means a later call on the same view stops this poll, and
        // the ticket stops it after reset or destroy.
        Object token = new Object(); target.setTag(token); final int ticket = generation;
        handler.postDelayed(new Runnable() {
            // Zero means the view is not currently being timed; it resets whenever the view drops
            // off screen, so the second must be continuous.
            long visibleSince;
            @Override public void run() {
                if (ticket != generation || target.getTag() != token || isDestroyed() || isFinishing()) return;
                Rect visible = new Rect();
                // Needs window focus and a visible height of at least the lesser of half the
                // view's height and dp(120). Example: a 300px tall view needs 150px showing unless
                // dp(120) comes to less.
                boolean onScreen = hasWindowFocus() && target.isShown() && target.getGlobalVisibleRect(visible)
                        && visible.height() >= Math.min(target.getHeight() / 2, NativeUi.dp(NativeActivity.this, 120));
                if (!onScreen) { visibleSince = 0; handler.postDelayed(this, 500); return; }
                if (visibleSince == 0) visibleSince = SystemClock.elapsedRealtime();
                // Usually reports on the third visible poll: the first sets the start time, the
                // second is 500ms in, the third reaches 1000ms. After reporting, the runnable is
                // not reposted, so each call sends at most one view.
                if (SystemClock.elapsedRealtime() - visibleSince < 1000) { handler.postDelayed(this, 500); return; }
                io.execute(() -> {
                    try {
                        JSONObject response = api.post("media_view", ApiClient.params("kind", kind, "id", String.valueOf(id)));
                        // The server's views count goes to the caller only if the view still
                        // carries this token; a missing count arrives as 0.
                        handler.post(() -> { if (ticket == generation && target.getTag() == token && !isDestroyed()) counted.accept(response.optInt("views")); });
                    } catch (Exception ignored) {}
                });
            }
        }, 500);
    }

    protected void goBack() { finish(); }

    protected void reset(String title) {
        // Bumping generation first makes every pending request, image and impression callback from
        // the old content a no-op; the old retry button is gone with the removed views, so its
        // reference is cleared.
        generation++; heading.setText(title); heading.setTextColor(0xFFF4F4F6); host.removeAllViews(); progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progress.setIndeterminate(true); progress.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(NativeUi.RED)); progress.setVisibility(View.INVISIBLE); host.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(this, 3))); retry = null;
        scroll = new RefreshScrollView(this); scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        content = NativeUi.column(this); content.setPadding(NativeUi.dp(this, 16), NativeUi.dp(this, 8), NativeUi.dp(this, 16), NativeUi.dp(this, 12)); scroll.addView(content); host.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The notice is always the first child of content, which is why request inserts its retry
        // button at index 1.
        notice = NativeUi.text(this, "", 14, 0xFFBDB5C5, false); notice.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); notice.setVisibility(View.GONE); content.addView(notice);
    }

    /**
     * Must be called after reset, since scroll is only set there.
     */
    protected void enableRefresh(Runnable refresh) {
        ((RefreshScrollView) scroll).onRefresh(refresh, ignored -> {});
    }

    protected void appPermissionSettings() {
        try {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
        } catch (Exception ignored) {
            // Fallback when no activity can open the app-details settings screen.
            toast("Open Settings > Apps > Builder Market > Permissions.");
        }
    }

    protected void request(Request request, Response success) {
        // The ticket is taken on the caller's thread, so calling reset while the request runs
        // discards its result and its error.
        final int ticket = generation; io.execute(() -> {
            try {
                JSONObject result = request.run();
                handler.post(() -> {
                    if (isFinishing() || isDestroyed() || ticket != generation) return;
                    try { success.accept(result); } catch (Exception e) { error("Unable to display this response."); }
                });
            } catch (Exception e) {
                handler.post(() -> {
                    if (ticket != generation || isFinishing() || isDestroyed()) return;
                    // ApiClient.Failure messages are shown as they are; any other exception gets a
                    // generic connection message.
                    String message = e instanceof ApiClient.Failure ? e.getMessage() : "Could not connect. Check your connection and try again.";
                    error(message);
                    // Only one retry button exists at a time; a second failure replaces the
                    // earlier one.
                    if (retry != null) content.removeView(retry);
                    retry = NativeUi.button(this, "Try again", () -> {
                        if (retry != null) content.removeView(retry);
                        // A retry runs the same request and callback again, capturing the
                        // generation current at the time of the click.
                        loading(); request(request, success);
                    }, false);
                    // Index 1 places the button just below the notice; min guards the case where
                    // content has no children.
                    content.addView(retry, Math.min(1, content.getChildCount()));
                });
            }
        });
    }

    /**
     * Same failure, retry and stale-result handling as request, with a POST to the named endpoint.
     */
    protected void submit(String endpoint, Map<String, String> params, Response success) { request(() -> api.post(endpoint, params), success); }

    /**
     * Shows the message in the notice styled as an error, scrolls back to the top and also toasts
     * it; notice must exist, so reset has to have run.
     */
    protected void error(String message) {
        if (progress != null) progress.setVisibility(View.INVISIBLE);
        notice.setVisibility(View.VISIBLE); notice.setText(message); notice.setTextColor(0xFFFFC4CF); notice.setPadding(NativeUi.dp(this, 14), NativeUi.dp(this, 12), NativeUi.dp(this, 14), NativeUi.dp(this, 12)); notice.setBackground(NativeUi.background(0xFF42232E, 14, this));
        if (scroll != null) scroll.smoothScrollTo(0, 0); toast(message);
    }

    protected void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }
    protected void loading() { notice.setVisibility(View.GONE); if (progress != null) progress.setVisibility(View.VISIBLE); }
    /**
     * Also drops any retry button, so a screen that loads successfully after a retry does not keep
     * it.
     */
    protected void loaded() { notice.setVisibility(View.GONE); if (progress != null) progress.setVisibility(View.INVISIBLE); if (retry != null) { content.removeView(retry); retry = null; } }

    protected void empty(String title, String detail) {
        LinearLayout card = NativeUi.card(this); card.setGravity(Gravity.CENTER); card.setPadding(NativeUi.dp(this, 24), NativeUi.dp(this, 32), NativeUi.dp(this, 24), NativeUi.dp(this, 32));
        // Titles containing "connect" or "conversation", in any case, get the chat icon; all
        // others get the overview icon.
        ImageView icon = new ImageView(this); boolean disconnected = title.toLowerCase(Locale.ROOT).contains("connect") || title.toLowerCase(Locale.ROOT).contains("conversation"); icon.setImageResource(disconnected ? R.drawable.ic_chat : R.drawable.ic_overview); icon.setImageTintList(android.content.res.ColorStateList.valueOf(0xFFFFA4B6)); icon.setPadding(NativeUi.dp(this, 14), NativeUi.dp(this, 14), NativeUi.dp(this, 14), NativeUi.dp(this, 14));
        icon.setBackground(NativeUi.background(0xFF3C2332, 20, this)); card.addView(icon, new LinearLayout.LayoutParams(NativeUi.dp(this, 60), NativeUi.dp(this, 60))); NativeUi.gap(card, 18);
        TextView titleText = NativeUi.text(this, title, 21, 0xFFF4F4F6, true); titleText.setGravity(Gravity.CENTER); card.addView(titleText); NativeUi.gap(card, 8);
        TextView body = NativeUi.text(this, detail, 14, 0xFFBDB5C5, false); body.setGravity(Gravity.CENTER); card.addView(body); content.addView(card);
    }

    protected void more(int next, Runnable load) {
        // A non-positive next means there is no further page and no button is added; the button
        // removes itself before calling load, so one tap starts one load.
        if (next <= 0) return; View button = NativeUi.button(this, "Load more", () -> {}, false); button.setOnClickListener(ignored -> { content.removeView(button); load.run(); }); content.addView(button); }

    protected void share(String path) {
        String url = UrlPolicy.publicShareUrl(path);
        // Nothing happens when UrlPolicy.publicShareUrl returns null.
        if (url != null) startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), "Share with"));
    }

    protected void browser(String path) {
        // CommerceActivity.open gets the first chance to handle the path; only when it returns
        // false is an external browser tried.
        if (CommerceActivity.open(this, path)) return;
        String url = path.startsWith("https://") ? path : "https://buildermarket.example" + path;
        try {
            if ("https".equals(Uri.parse(url).getScheme())) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e) { toast("No browser is available."); }
    }

    /**
     * Returns 0 when nothing is checked or the checked id is not in AUDIENCE_IDS, so the first
     * audience is the default.
     */
    protected int audienceIndex(RadioGroup audience) {
        for (int index = 0; index < AUDIENCE_IDS.length; index++) {
            if (audience.getCheckedRadioButtonId() == AUDIENCE_IDS[index]) return index;
        }
        return 0;
    }

    protected View compactAudience(RadioGroup audience, String[] labels, String[] descriptions) {
        // The radio group stays in the layout but hidden, so audienceIndex and the caller still
        // read the selection from it while the button and dialog act as its visible form.
        LinearLayout wrapper = NativeUi.column(this); audience.setVisibility(View.GONE); wrapper.addView(audience);
        MaterialButton choice = NativeUi.button(this, "", () -> {}, false); choice.setTextSize(13);
        choice.setCornerRadius(NativeUi.dp(this, 22)); choice.setMinHeight(NativeUi.dp(this, 44));
        Runnable update = () -> choice.setText("Audience · " + labels[Math.max(0, audienceIndex(audience))] + "  ⌄");
        update.run(); choice.setContentDescription("Choose who can see this post");
        choice.setOnClickListener(ignored -> {
            String[] options = new String[labels.length];
            // labels and descriptions are matched by index, so descriptions must be at least as
            // long as labels.
            for (int index = 0; index < labels.length; index++) options[index] = labels[index] + "\n" + descriptions[index];
            new MaterialAlertDialogBuilder(this).setTitle("Who can see this?")
                    .setSingleChoiceItems(options, audienceIndex(audience), (dialog, which) -> {
                        // The dialog's row index maps straight to AUDIENCE_IDS, so checking the
                        // group and refreshing the button text keep both views in step.
                        audience.check(AUDIENCE_IDS[which]); update.run(); dialog.dismiss();
                    }).setNegativeButton("Cancel", null).show();
        });
        wrapper.addView(choice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, NativeUi.dp(this, 48))); NativeUi.gap(wrapper, 8);
        return wrapper;
    }

    protected RadioGroup audienceChoices(String[] labels, int selected) {
        RadioGroup group = new RadioGroup(this); group.setOrientation(RadioGroup.VERTICAL);
        for (int index = 0; index < labels.length; index++) {
            // Each button's id comes from AUDIENCE_IDS by position, so labels may have at most
            // three entries.
            RadioButton choice = new RadioButton(this); choice.setId(AUDIENCE_IDS[index]); choice.setText(labels[index]);
            choice.setTextColor(0xFFF4F4F6); choice.setTextSize(14); choice.setButtonTintList(android.content.res.ColorStateList.valueOf(0xFFFF8CA6));
            choice.setPadding(NativeUi.dp(this, 12), NativeUi.dp(this, 10), NativeUi.dp(this, 12), NativeUi.dp(this, 10));
            choice.setBackground(NativeUi.background(0xFF201E26, 14, this));
            RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = NativeUi.dp(this, 8);
            group.addView(choice, params);
        }
        // selected must be an index below labels.length, so that the id it checks belongs to a
        // button in this group.
        group.check(AUDIENCE_IDS[selected]); return group;
    }

    protected void privateMessage(int target, String targetName) {
        // A user id of 0 is treated as signed out.
        if (api.userId() == 0) { toast("Sign in to send a private message."); return; }
        // Targets that are zero, negative or the current user are ignored without any message.
        if (target > 0 && target != api.userId()) {
            startActivity(new Intent(this, ChatActivity.class).putExtra("target", target).putExtra("name", targetName));
        }
    }

    protected void extra(String label, Runnable action) {
        // The label "Alerts" becomes a notification icon button; any other label is drawn as large
        // red text. Both are appended to the top bar after the title.
        if (label.equals("Alerts")) {
            ImageButton alert = new ImageButton(this);
            alert.setImageResource(R.drawable.ic_notifications);
            alert.setImageTintList(android.content.res.ColorStateList.valueOf(NativeUi.RED));
            alert.setBackgroundColor(Color.TRANSPARENT);
            alert.setContentDescription("Notifications");
            alert.setPadding(NativeUi.dp(this, 12), NativeUi.dp(this, 12), NativeUi.dp(this, 12), NativeUi.dp(this, 12));
            top.addView(alert, new LinearLayout.LayoutParams(NativeUi.dp(this, 48), NativeUi.dp(this, 54)));
            alert.setOnClickListener(ignored -> action.run());
            return;
        }
        TextView right = NativeUi.text(this, label, 22, NativeUi.RED, true); right.setGravity(Gravity.CENTER); right.setContentDescription(label); top.addView(right, new LinearLayout.LayoutParams(NativeUi.dp(this, 48), NativeUi.dp(this, 54))); right.setOnClickListener(ignored -> action.run()); }

    /**
     * Bumping generation makes in-flight callbacks fail their checks, queued handler work is
     * dropped, and shutdownNow interrupts running pool tasks.
     */
    @Override protected void onDestroy() { generation++; imageCache.evictAll(); handler.removeCallbacksAndMessages(null); io.shutdownNow(); super.onDestroy(); }

    protected void reason(String title, TextAction action) {
        // Continue passes the text as typed, even if empty; Cancel closes without calling the
        // action.
        TextInputEditText input = NativeUi.input(this, title, true); LinearLayout wrapper = NativeUi.column(this); wrapper.setPadding(NativeUi.dp(this, 22), 0, NativeUi.dp(this, 22), 0); wrapper.addView(input); new MaterialAlertDialogBuilder(this).setTitle(title).setView(wrapper).setNegativeButton("Cancel", null).setPositiveButton("Continue", (dialog, which) -> action.run(input.getText().toString())).show(); }

    protected void reportContent(String kind, int id) {
        if (api.userId() == 0) { toast("Sign in to report content."); return; }
        // values and labels are parallel arrays, so the tapped row index picks both the shown
        // label and the code that is sent.
        String[] values = { "nudity", "violence", "scam", "harassment", "rights", "irrelevant", "other" };
        String[] labels = {
                "Nudity or sexual content", "Violence or threats", "Scam or misleading offer",
                "Harassment or hate", "Ownership or privacy", "Unrelated or spam", "Other concern"
        };
        // Picking a reason opens the optional-details dialog, and Continue submits the report;
        // failures go through request's error display, so the screen must have called reset.
        new MaterialAlertDialogBuilder(this).setTitle("Report content")
                .setItems(labels, (dialog, which) -> reason("Add context (optional)", details ->
                        submit("report_content", ApiClient.params("kind", kind, "id", String.valueOf(id), "reason", values[which], "details", details), ignored ->
                                toast("Report received. Your identity is not shown to the builder."))))
                .setNegativeButton("Cancel", null).show();
    }
}
