/*
 * Lets the user pick one playable audio track, either from the device's media library or through
 * the system file picker, and returns it to the caller as a result. onCreate lists the library at
 * once if read access is already granted. Otherwise it offers a button that runs askAudio, which
 * explains the request and then launches the permission prompt or sends the user to settings.
 * Library rows and picked files both end in choose, which checks that the file opens and has a
 * positive duration before finishing with the URI and title. Slow work is handed to io and UI
 * updates come back through handler.
 */
package org.garlevik.buildermarket;

import android.Manifest;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Lists audio saved on the phone and lets the user pick one track. */
public class DeviceAudioActivity extends NativeActivity {
    /**
     * Column that holds one row per library track; it is cleared on every successful load.
     */
    private LinearLayout songs;
    /**
     * Status line reused for loading, counts and every error message.
     */
    private TextView state;
    /**
     * Set just before app settings open, so onResume can tell a return from settings apart and
     * check the permission again.
     */
    private boolean settingsOpened;

    private final ActivityResultLauncher<String> permission =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            // A denial leaves the list empty and points the user to Browse files instead.
            if (granted) loadSongs();
            else state.setText("Music access is off. Use Browse files to choose one audio file, or allow access in phone settings.");
        });

    private final ActivityResultLauncher<String[]> files =
        registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            // A null URI means the picker was dismissed without a choice.
            if (uri == null) return;
            // Keeping read access across restarts is attempted but optional; a failure here is
            // ignored and choose still runs.
            try { getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); }
            catch (Exception ignored) {}
            choose(uri, "Selected audio");
        });

    private String audioPermission() {
        // From API 33 on, audio needs READ_MEDIA_AUDIO; older versions use the general external
        // storage permission.
        return Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO
            : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    private void askAudio() {
        String audio = audioPermission();
        if (ContextCompat.checkSelfPermission(this, audio) == PackageManager.PERMISSION_GRANTED) {
            loadSongs();
            return;
        }
        // Treated as permanently denied when a request was made before and the system no longer
        // asks for a rationale, since the prompt would then not appear again.
        boolean permanentlyDenied = getPreferences(MODE_PRIVATE).getBoolean("audio_asked", false)
            && !shouldShowRequestPermissionRationale(audio);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        if (permanentlyDenied) {
            dialog.setTitle("Choose how to add music")
                .setMessage("Allow music access in Settings to browse your library, or use Browse files to choose just one file.")
                .setPositiveButton("Open settings", (ignored, which) -> {
                    settingsOpened = true; appPermissionSettings();
                })
                .setNegativeButton("Browse files", (ignored, which) -> browse());
        } else {
            dialog.setTitle("Your music library")
                .setMessage("Allow BM to list audio saved on this phone. You can also choose a single file without library access.")
                .setPositiveButton("Continue", (ignored, which) -> {
                    // The flag is stored before the prompt, so a later denial can be told apart
                    // from never having asked.
                    getPreferences(MODE_PRIVATE).edit().putBoolean("audio_asked", true).apply();
                    permission.launch(audio);
                })
                .setNegativeButton("Browse files", (ignored, which) -> browse());
        }
        dialog.show();
    }

    private void browse() {
        // OpenDocument is filtered to audio types; launching throws when no app can handle it,
        // which shows the hint below.
        try { files.launch(new String[]{"audio/*"}); }
        catch (Exception e) { state.setText("Enable the Files app in your phone settings, then try again."); }
    }

    @Override protected void onResume() {
        super.onResume();
        // Only a return from the settings path rechecks; the flag is cleared first so later
        // resumes do nothing.
        if (settingsOpened) {
            settingsOpened = false;
            if (ContextCompat.checkSelfPermission(this, audioPermission()) == PackageManager.PERMISSION_GRANTED)
                loadSongs();
            else state.setText("Music access is still off. Browse files to choose one track.");
        }
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        reset("Music on your phone");
        content.addView(NativeUi.text(this, "Your audio", 25, 0xFFF4F4F6, true));
        content.addView(NativeUi.text(this, "Choose a song, recording or downloaded audio file.", 13, 0xFFBDB5C5, false));
        content.addView(NativeUi.button(this, "Browse files", this::browse, false));
        state = NativeUi.text(this, "Allow music access to see audio saved on this phone.", 13, 0xFFBDB5C5, false);
        content.addView(state); songs = NativeUi.column(this); content.addView(songs);
        if (ContextCompat.checkSelfPermission(this, audioPermission()) == PackageManager.PERMISSION_GRANTED) loadSongs();
        else content.addView(NativeUi.button(this, "Show device music", this::askAudio, true));
    }

    private void loadSongs() {
        state.setText("Loading your audio…");
        io.execute(() -> {
            final List<String[]> rows = new ArrayList<>();
            try (Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION}, null, null, MediaStore.Audio.Media.DISPLAY_NAME + " ASC")) {
                // Rows are copied out of the cursor as strings, so the UI step below never needs
                // the cursor, which try-with-resources closes.
                while (cursor != null && cursor.moveToNext())
                    rows.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2)});
                handler.post(() -> {
                    // Skips the update if the activity was destroyed while the query ran.
                    if (isDestroyed()) return;
                    songs.removeAllViews();
                    state.setText(rows.isEmpty() ? "No audio files found. Download music to your phone, or choose Browse files."
                        : rows.size() + " audio files");
                    for (String[] row : rows) {
                        // DURATION is in milliseconds and a missing or bad value stays 0; for
                        // example 185000 gives 185 seconds, shown as 3:05.
                        long seconds = 0; try { seconds = Long.parseLong(row[2]) / 1000; } catch (Exception ignored) {}
                        String duration = String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
                        songs.addView(NativeUi.action(this, row[1] + "  ·  " + duration, R.drawable.ic_music,
                            () -> choose(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                Long.parseLong(row[0])), row[1])));
                    }
                });
            } catch (Exception e) {
                // Any failure during the query only changes the status text.
                handler.post(() -> state.setText("Device music could not load. Use Browse files to select an audio file."));
            }
        });
    }

    private void choose(Uri uri, String title) {
        state.setText("Checking audio…");
        io.execute(() -> {
            // Opening the descriptor proves the URI is readable before metadata is read; a null
            // result is treated as unreadable.
            try (ParcelFileDescriptor test = getContentResolver().openFileDescriptor(uri, "r")) {
                if (test == null) throw new IOException();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(DeviceAudioActivity.this, uri);
                    String duration = retriever.extractMetadata(
                        MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // A missing, non-numeric or zero duration counts as unplayable; a parse error
                    // lands in the same catch.
                    if (duration == null || Long.parseLong(duration) <= 0) throw new IOException();
                } finally { retriever.release(); }
                handler.post(() -> {
                    // The caller receives the URI as a string under audio and the display title
                    // under title.
                    setResult(RESULT_OK, new Intent().putExtra("audio", uri.toString()).putExtra("title", title)); finish();
                });
            } catch (Exception e) {
                handler.post(() -> state.setText("This file cannot be played. Choose a downloaded MP3, M4A or WAV file."));
            }
        });
    }
}
