/*
 * Shows the user's posts page by page from the my_content endpoint, drawing each item as a card
 * with media, visibility, counts and a tag action, and sends changes through my_content_action.
 * load either builds page 1 from scratch or appends a later page, and render turns one JSON item
 * into a card. manage, pickTag and act turn the user's choices into one request each. After every
 * successful change act reloads page 1, so the list shows the server's new state. The search text,
 * the tag labels from the latest response and the list of created video players are shared between
 * these steps.
 */
package org.garlevik.buildermarket;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lists the user's own posts with their stats and management actions. */
public class ContentActivity extends NativeActivity {
    /**
     * Every VideoView made by render, kept so playback can be paused in onStop, stopped in
     * onDestroy and stopped before page 1 is rebuilt.
     */
    private final List<VideoView> players = new ArrayList<>();
    /**
     * Current search text sent as q; an empty value means no filter, and load treats it as not
     * searching.
     */
    private String search = "";
    /**
     * Maps tag keys to their labels and is replaced by each response; render reads it for the tag
     * button and pickTag lists it.
     */
    private JSONObject tags = new JSONObject();

    @Override protected void onStop() {
        // Pauses rather than stops, so the players keep their state while the activity is not
        // visible.
        for (VideoView video : players) video.pause();
        super.onStop();
    }

    @Override protected void onDestroy() {
        for (VideoView video : players) video.stopPlayback();
        super.onDestroy();
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Always starts at page 1, which also builds the header and search row.
        load(1);
    }

    private void newPost() {
        startActivity(new Intent(this, UploadActivity.class));
    }

    /**
     * Page 1 rebuilds the screen; any other page number appends its cards below the ones already
     * shown, using the page number the server returned as next.
     */
    private void load(int page) {
        if (page == 1) {
            while (top.getChildCount() > 2) top.removeViewAt(2);
            // Players from the old cards are stopped before their views go away, and the list is
            // emptied so onStop and onDestroy only touch current ones.
            for (VideoView video : players) video.stopPlayback();
            players.clear();
            reset("My content");
            enableRefresh(() -> load(1));
            StudioUi.heading(content, "CREATOR STUDIO", "My content", "Manage your posts and see how they perform.");
        }
        loading();
        request(() -> api.get("my_content", ApiClient.params("page", String.valueOf(page), "q", search)),
            data -> {
                loaded();
                // A response without tags falls back to an empty map, so later optString lookups
                // and key iteration still work.
                tags = data.optJSONObject("tags");
                if (tags == null) tags = new JSONObject();
                JSONArray items = data.getJSONArray("items");
                // The search row appears on page 1 when there are posts, or when a search is
                // active even with no results, so the user can still change or clear the query.
                if (page == 1 && (items.length() > 0 || !search.isEmpty())) {
                    LinearLayout searchRow = NativeUi.row(this);
                    EditText finder = NativeUi.input(this, "Search your posts", false);
                    finder.setText(search);
                    searchRow.addView(finder, new LinearLayout.LayoutParams(0, NativeUi.dp(this, 48), 1));
                    searchRow.addView(NativeUi.icon(this, R.drawable.ic_search, "Search posts", () -> {
                        // Reads the box only when the icon is tapped, then rebuilds from page 1
                        // with the new query.
                        search = finder.getText().toString(); load(1);
                    }), new LinearLayout.LayoutParams(NativeUi.dp(this, 48), NativeUi.dp(this, 48)));
                    content.addView(searchRow);
                    top.addView(NativeUi.icon(this, R.drawable.ic_plus, "Create a post", this::newPost),
                        new LinearLayout.LayoutParams(NativeUi.dp(this, 48), NativeUi.dp(this, 48)));
                    NativeUi.gap(content, 14);
                }
                // With a search active the empty state's action clears the search and reloads;
                // without one it opens the upload screen.
                if (items.length() == 0) {
                    StudioUi.empty(content, !search.isEmpty(), () -> {
                        if (search.isEmpty()) newPost();
                        else { search = ""; load(1); }
                    });
                }
                for (int i = 0; i < items.length(); i++) render(items.getJSONObject(i));
                // A missing or zero next marks the last page; for example next 3 adds a button
                // that removes itself and calls load(3), whose cards are appended below.
                int next = data.optInt("next");
                more(next, () -> load(next));
            });
    }

    /**
     * Builds one card and appends it to content; missing numeric fields show as 0 through optInt.
     */
    private void render(JSONObject item) {
        LinearLayout card = StudioUi.surface(this);
        String media = item.optString("preview");
        // Only items of kind post that have a preview get an image; a post without a preview shows
        // no media at all.
        if (!media.isEmpty() && item.optString("kind").equals("post")) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            card.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(this, 180)));
            loadImage(image, "https://buildermarket.example" + media);
        } else if (item.optString("kind").equals("video")) {
            if (!media.isEmpty()) {
                VideoView video = new VideoView(this);
                // The cookie header from api is passed with the stream request, so the video is
                // fetched with the same cookies as the API calls.
                video.setVideoURI(Uri.parse("https://buildermarket.example" + media), Collections.singletonMap("Cookie", api.cookieHeader()));
                MediaController controls = new MediaController(this);
                controls.setAnchorView(video);
                video.setMediaController(controls);
                // Once prepared the player moves to 1 ms, so the view shows a frame before the
                // user presses play.
                video.setOnPreparedListener(p -> video.seekTo(1));
                card.addView(video, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, NativeUi.dp(this, 200)));
                // Registered so the lifecycle methods and the next page-1 load can pause or stop
                // it.
                players.add(video);
            } else {
                // Without a preview, a video card gets a button that opens the item's url through
                // browser.
                card.addView(NativeUi.button(this, "▶ View video", () -> browser(item.optString("url")), false));
            }
        }
        NativeUi.gap(card, 14);
        LinearLayout title = NativeUi.row(this);
        // The visibility pill is highlighted only when public equals 1.
        title.addView(NativeUi.pill(this, item.optString("visibility"), item.optInt("public") == 1));
        // A zero-width spacer with weight 1 pushes the manage icon to the right edge.
        title.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        title.addView(NativeUi.icon(this, R.drawable.ic_more, "Manage post", () -> manage(item)),
                new LinearLayout.LayoutParams(NativeUi.dp(this, 40), NativeUi.dp(this, 40)));
        card.addView(title);
        TextView text = NativeUi.text(this, item.optString("title"), 18, 0xFFF4F4F6, true);
        text.setMaxLines(3);
        text.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(text);
        NativeUi.gap(card, 8);
        card.addView(NativeUi.pill(this, item.optString("kind").equals("video") ? "Video" : "Post", false));
        NativeUi.gap(card, 14);
        LinearLayout stats = NativeUi.row(this);
        stats.setPadding(NativeUi.dp(this, 12), NativeUi.dp(this, 12), NativeUi.dp(this, 12), NativeUi.dp(this, 12));
        stats.setBackground(NativeUi.background(0xFF18151D, 12, this));
        // Each label is both the JSON key that is read and the caption that is shown, laid out in
        // three equal-width columns.
        for (String label : new String[]{"views", "likes", "comments"}) {
            LinearLayout column = NativeUi.column(this); column.setGravity(Gravity.CENTER);
            column.addView(NativeUi.text(this, String.valueOf(item.optInt(label)), 22, 0xFFF4F4F6, true));
            column.addView(NativeUi.text(this, label, 12, 0xFFBDB5C5, false));
            stats.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        card.addView(stats);
        NativeUi.gap(card, 12);
        // The tag action appears only when upload is present and non-null; its text is the label
        // of the item's current tag, or the prompt when that key is not in tags.
        if (!item.isNull("upload"))
            card.addView(NativeUi.action(this, tags.optString(item.optString("tag"), "Tag a product or shop"),
                    R.drawable.ic_shop, () -> pickTag(item)));
        content.addView(card);
    }

    /**
     * Options are built per item so the dialog only offers what applies: publish or hide by
     * current state, tag when an upload exists, boost when boost_eligible is true.
     */
    private void manage(JSONObject item) {
        List<String> choices = new ArrayList<>(Arrays.asList("View post", "Edit caption",
                item.optInt("public") == 1 ? "Hide post" : "Publish"));
        if (!item.isNull("upload")) choices.add("Product / shop tag");
        if (item.optBoolean("boost_eligible")) choices.add("Boost post");
        choices.add("Delete post");
        new MaterialAlertDialogBuilder(this).setTitle("Manage post")
            .setItems(choices.toArray(new String[0]), (dialog, which) -> {
                // Switching on the chosen text rather than the index keeps each case correct
                // however many optional entries were added.
                switch (choices.get(which)) {
                    case "View post": browser(item.optString("url")); break;
                    case "Edit caption":
                        EditText caption = new EditText(this); caption.setText(item.optString("title"));
                        caption.setMinLines(3);
                        new MaterialAlertDialogBuilder(this).setTitle("Edit caption").setView(caption)
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Save", (ignored, w) ->
                                act(item, "caption", "caption", caption.getText().toString())).show();
                        break;
                    case "Product / shop tag": pickTag(item); break;
                    case "Boost post":
                        startActivity(new Intent(this, BoostActivity.class)
                            .putExtra("kind", item.optString("kind").equals("video") ? "post" : "community")
                            .putExtra("id", item.optInt("id")));
                        break;
                    case "Publish": act(item, "publish", "", ""); break;
                    case "Hide post": act(item, "hide", "", ""); break;
                    // Delete is the only choice left at this point; it asks for confirmation first
                    // and then sends confirm_delete=1.
                    default:
                        new MaterialAlertDialogBuilder(this).setTitle("Delete this post?")
                            .setMessage("The post will be removed from BM. Hide it instead if you want to publish it again later.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Delete", (ignored, w) -> act(item, "delete", "confirm_delete", "1")).show();
                }
            }).setNegativeButton("Close", null).show();
    }

    /**
     * Shows No tag first, bound to an empty key, then every entry of tags; keys and labels are
     * filled in parallel so the tapped index picks the matching key.
     */
    private void pickTag(JSONObject item) {
        List<String> keys = new ArrayList<>(), labels = new ArrayList<>();
        keys.add(""); labels.add("No tag");
        Iterator<String> iterator = tags.keys();
        while (iterator.hasNext()) { String key = iterator.next(); keys.add(key); labels.add(tags.optString(key)); }
        new MaterialAlertDialogBuilder(this).setTitle("Tag product or shop")
            .setItems(labels.toArray(new String[0]),
                (dialog, which) -> act(item, "tag", "tag", keys.get(which)))
            .setNegativeButton("Cancel", null).show();
    }

    /**
     * Sends kind, id and the action name, plus one extra field only when field is non-empty;
     * publish and hide pass an empty field and send nothing else.
     */
    private void act(JSONObject item, String operation, String field, String value) {
        Map<String, String> values = ApiClient.params("kind", item.optString("kind"),
            "id", String.valueOf(item.optInt("id")), "action", operation);
        if (!field.isEmpty()) values.put(field, value);
        // On success the whole list reloads from page 1, so counts, visibility and tags show the
        // server's new state.
        submit("my_content_action", values, response -> { toast("Post updated"); load(1); });
    }
}
