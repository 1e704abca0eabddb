/*
 * Lets the user pick a sound for a post. It loads the track list from the sounds endpoint and
 * filters it by search text. One track at a time can be previewed in an ExoPlayer, with a seek
 * bar. Using a track downloads it into app storage, checks its hash and size, and returns the file
 * URI and title as the activity result. preview, playingUrl and playingLabel together describe the
 * single current preview; progressTick polls its position, and onPause tears all of it down.
 */
package org.garlevik.buildermarket;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

public class SoundPickerActivity extends NativeActivity {
    private ExoPlayer preview;
    private TextView nowPlaying;
    private TextView playingLabel;
    private SeekBar timeline;
    private String playingUrl = "";

    /**
     * Reposts itself every 400ms until removed, and moves the seek bar only while a preview with a
     * known duration exists.
     */
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (preview != null && timeline != null && preview.getDuration() > 0) {
                // Scales position to 0–1000, multiplying first in long arithmetic: 30,000ms of
                // 120,000ms gives 250.
                timeline.setProgress((int) (preview.getCurrentPosition() * 1000 / preview.getDuration()));
            }
            handler.postDelayed(this, 400);
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        reset("Add sound");
        content.addView(NativeUi.text(this, "Find your sound", 26, 0xfff4f4f6, true));
        content.addView(NativeUi.text(this, "Music for your next post", 14, 0xffbdb5c5, false));

        var player = NativeUi.column(this);
        player.setPadding(NativeUi.dp(this, 16), NativeUi.dp(this, 12), NativeUi.dp(this, 16), NativeUi.dp(this, 12));
        player.setBackground(NativeUi.background(0xff201e26, 18, this));
        nowPlaying = NativeUi.text(this, "Tap a track to listen", 13, 0xfff4f4f6, true);
        player.addView(nowPlaying);
        timeline = new SeekBar(this);
        timeline.setMax(1000);
        timeline.setProgressTintList(ColorStateList.valueOf(NativeUi.RED));
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser skips changes made by progressTick, so the polled updates never seek
                // the player. For example, 500 on a 90,000ms track seeks to 45,000ms.
                if (fromUser && preview != null && preview.getDuration() > 0) {
                    preview.seekTo(progress * preview.getDuration() / 1000);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        player.addView(timeline);
        host.addView(player);

        var search = NativeUi.input(this, "Search sounds", false);
        content.addView(search);
        var tracks = NativeUi.column(this);
        NativeUi.gap(content, 12);
        content.addView(tracks);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Lowercased with the ROOT locale, the same way card tags are built, so matching
                // ignores case. An empty query shows every card.
                var query = text.toString().toLowerCase(Locale.ROOT);
                for (int i = 0; i < tracks.getChildCount(); i++) {
                    var child = tracks.getChildAt(i);
                    // A plain substring match against each card's tag, which holds its title,
                    // artist and mood.
                    child.setVisibility(child.getTag().toString().contains(query) ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable text) {
            }
        });

        loading();
        request(() -> api.get("sounds", ApiClient.params()), response -> {
            loaded();
            var items = response.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                var track = items.getJSONObject(i);
                var card = NativeUi.card(this);
                card.setPadding(NativeUi.dp(this, 12), NativeUi.dp(this, 10), NativeUi.dp(this, 12), NativeUi.dp(this, 8));
                card.setTag((track.optString("title") + " " + track.optString("artist")
                        + " " + track.optString("mood")).toLowerCase(Locale.ROOT));
                var row = NativeUi.row(this);
                var play = NativeUi.text(this, "\u25b6", 22, 0xfff4f4f6, true);
                play.setGravity(Gravity.CENTER);
                play.setContentDescription("Preview " + track.optString("title"));
                play.setBackground(NativeUi.background(0xff3c2332, 14, this));
                row.addView(play, new LinearLayout.LayoutParams(NativeUi.dp(this, 48), NativeUi.dp(this, 48)));
                play.setOnClickListener(view -> {
                    var url = track.optString("url");
                    // Checked before the release below, so tapping the playing track stops it
                    // instead of restarting it.
                    var wasSamePlaying = preview != null && url.equals(playingUrl);
                    // Any earlier preview is released and its button reset first, so at most one
                    // track plays.
                    if (preview != null) {
                        preview.release();
                        preview = null;
                    }
                    if (playingLabel != null) {
                        playingLabel.setText("\u25b6");
                    }
                    playingUrl = "";
                    if (wasSamePlaying) {
                        nowPlaying.setText("Preview paused");
                        timeline.setProgress(0);
                        return;
                    }
                    playingUrl = url;
                    playingLabel = play;
                    nowPlaying.setText(track.optString("title") + " \u00b7 " + track.optString("artist"));
                    // Removed before posting so that only one tick chain ever runs.
                    handler.removeCallbacks(progressTick);
                    handler.post(progressTick);
                    play.setText("\u2161");
                    // A new player for each preview; it is released on the next tap or in onPause.
                    preview = new ExoPlayer.Builder(this).build();
                    preview.addListener(new Player.Listener() {
                        @Override
                        public void onPlaybackStateChanged(int state) {
                            if (state == Player.STATE_ENDED) {
                                play.setText("\u25b6");
                                playingUrl = "";
                            }
                        }

                        @Override
                        public void onPlayerError(PlaybackException error) {
                            // On error the label resets and the track no longer counts as playing;
                            // the player stays assigned until the next tap or pause releases it.
                            play.setText("\u25b6");
                            playingUrl = "";
                            toast("This sound could not play. Try again.");
                        }
                    });
                    preview.setMediaItem(MediaItem.fromUri(url));
                    preview.prepare();
                    preview.play();
                });
                var details = NativeUi.column(this);
                details.setPadding(NativeUi.dp(this, 12), 0, NativeUi.dp(this, 8), 0);
                details.addView(NativeUi.text(this, track.optString("title"), 16, 0xfff4f4f6, true));
                details.addView(NativeUi.text(this,
                        track.optString("artist") + " \u00b7 " + track.optString("mood"),
                        12, 0xffbdb5c5, false));
                row.addView(details, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(NativeUi.button(this, "Use", () -> download(track), true),
                        new LinearLayout.LayoutParams(NativeUi.dp(this, 72), NativeUi.dp(this, 48)));
                card.addView(row);
                var source = NativeUi.text(this, "Track information  \u00b7  " + track.optString("license"), 11, 0xffbdb5c5, false);
                source.setMinHeight(NativeUi.dp(this, 44));
                source.setGravity(Gravity.CENTER_VERTICAL);
                source.setOnClickListener(view -> new MaterialAlertDialogBuilder(this)
                        .setTitle(track.optString("title"))
                        .setMessage(track.optString("artist") + "\n" + track.optString("license"))
                        .setPositiveButton("View source", (dialog, which) -> browser(track.optString("source")))
                        .setNegativeButton("Close", null)
                        .show());
                card.addView(source);
                tracks.addView(card);
            }
        });
    }

    private void download(JSONObject track) {
        var url = track.optString("url");
        var sha256 = track.optString("sha256");
        // Only URLs that UrlPolicy.isInternal accepts, with a hash of exactly 64 lowercase hex
        // digits, are fetched. The hash also names the file, so the file name is always hex.
        if (!UrlPolicy.isInternal(url) || !sha256.matches("[a-f0-9]{64}")) {
            error("Sound unavailable.");
            return;
        }
        loading();
        io.execute(() -> {
            try {
                var directory = new File(getFilesDir(), "sounds");
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IOException();
                }
                // Files are cached by hash, so a track already on disk skips the network. The
                // extension is .wav only when the URL ends with it, otherwise .mp3.
                var file = new File(directory, sha256 + (url.endsWith(".wav") ? ".wav" : ".mp3"));
                if (!file.isFile()) {
                    var connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(15_000);
                    connection.setReadTimeout(30_000);
                    // Redirects are not followed, and a redirect reply is not 200, so it fails
                    // below.
                    connection.setInstanceFollowRedirects(false);
                    // Data goes to a .part file first, so an unverified download never appears
                    // under the final name.
                    var partial = new File(directory, sha256 + ".part");
                    try {
                        if (connection.getResponseCode() != 200) {
                            throw new IOException();
                        }
                        var digest = MessageDigest.getInstance("SHA-256");
                        long written = 0;
                        try (var input = connection.getInputStream(); OutputStream output = new FileOutputStream(partial)) {
                            var buffer = new byte[16_384];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                written += read;
                                // The cap is 20 MiB (20,971,520 bytes); the download stops as soon
                                // as it is passed.
                                if (written > 20L * 1024 * 1024) {
                                    throw new IOException();
                                }
                                digest.update(buffer, 0, read);
                                output.write(buffer, 0, read);
                            }
                        }
                        var actual = new StringBuilder();
                        for (var value : digest.digest()) {
                            // Each byte becomes two lowercase hex digits, the same form the
                            // expected hash was checked against.
                            actual.append(String.format(Locale.ROOT, "%02x", value));
                        }
                        // Both the hash and the exact byte count must match. A missing bytes field
                        // reads as 0, so any non-empty download then fails.
                        if (!sha256.equals(actual.toString()) || written != track.optLong("bytes")) {
                            throw new IOException();
                        }
                        // The file is renamed only after verification, so the cache check above
                        // only ever sees complete, matching files.
                        if (!partial.renameTo(file)) {
                            throw new IOException();
                        }
                    } finally {
                        connection.disconnect();
                        // Runs on every path; after a successful rename the partial file no longer
                        // exists, so only failed attempts are cleaned up.
                        if (partial.exists()) {
                            partial.delete();
                        }
                    }
                }
                handler.post(() -> {
                    // The activity may be gone by the time the background work finishes.
                    if (isDestroyed()) {
                        return;
                    }
                    setResult(RESULT_OK, new Intent()
                            .putExtra("audio", Uri.fromFile(file).toString())
                            .putExtra("title", track.optString("title")));
                    finish();
                });
            } catch (Exception ignored) {
                handler.post(() -> {
                    if (!isDestroyed()) {
                        error("Sound could not be downloaded. Please try again.");
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        // Stops polling, releases the player and resets the playing button, so the screen shows
        // nothing playing when it returns.
        handler.removeCallbacks(progressTick);
        if (preview != null) {
            preview.release();
            preview = null;
        }
        playingUrl = "";
        if (playingLabel != null) {
            playingLabel.setText("\u25b6");
        }
        super.onPause();
    }
}
