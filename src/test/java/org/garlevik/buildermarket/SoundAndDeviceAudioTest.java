/*
 * Checks three things: choosing a sound from the server library, refusing a sound that fails its
 * download checks, and choosing audio from the device. MediaProvider serves the picked photo and
 * the device songs. The picker screens are started by hand with the intents the editor would
 * launch. Their results are fed back through Robolectric's shadow activity.
 */
package org.garlevik.buildermarket;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SoundAndDeviceAudioTest extends AppTest {
    @Before public void providers() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    @Test public void aLibrarySoundIsFilteredDownloadedCheckedAndKeptByTheEditor() throws Exception {
        signIn();
        UploadActivity editor = start(UploadActivity.class, null);
        click(editor, "Add photos or a video from your device");
        // A photo must be picked first to reach the photo editor, where the sound button is tapped
        // next.
        Intent picker = shadowOf(editor).getNextStartedActivityForResult().intent;
        shadowOf(editor).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(MediaProvider.put("photo.jpg", "image/jpeg", UploadActivityTest.photo())));
        waitForText(editor, "Edit photo");
        click(editor, "♫  Original sound");
        tap(dialogView(), "Music library");
        Intent library = shadowOf(editor).getNextStartedActivityForResult().intent;
        // Robolectric does not launch started activities, so the picker is started here with a
        // copy of the editor's request.
        SoundPickerActivity sounds = start(SoundPickerActivity.class, new Intent(library));
        waitForText(sounds, "Workshop Morning");
        // Upper-case GROOVE still finds Hammer Groove, so the search ignores case.
        input(sounds, "Search sounds").setText("GROOVE"); settle();
        assertTrue(!screen(sounds).contains("Workshop Morning") && screen(sounds).contains("Hammer Groove"));
        click(sounds, "Use");
        until("result", sounds::isFinishing);
        ShadowActivity result = shadowOf(sounds);
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("Hammer Groove", result.getResultIntent().getStringExtra("title"));
        shadowOf(editor).receiveResult(library, Activity.RESULT_OK, result.getResultIntent());
        waitForText(editor, "♫  Hammer Groove");
        // The audio extra must name an existing file, which shows the sound was downloaded before
        // the picker returned.
        assertTrue(new File(Uri.parse(result.getResultIntent().getStringExtra("audio")).getPath()).isFile());
    }

    private void refused(String key, Object value, String message) throws Exception {
        // Re-seeding restores every sound, so each call breaks only one field of the first sound.
        server.seed(); server.sounds.get(0).put(key, value);
        SoundPickerActivity sounds = start(SoundPickerActivity.class, null);
        waitForText(sounds, "Workshop Morning");
        click(sounds, "Use");
        waitForText(sounds, message);
        File folder = new File(sounds.getFilesDir(), "sounds");
        // Nothing may be left in the sounds folder, and a missing folder counts as empty. Passing
        // key as the message names the failing case.
        assertEquals(key, 0, folder.isDirectory() ? folder.listFiles().length : 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sounds).getResultCode());
    }

    @Test public void aSoundWhoseHashSizeOrAddressIsWrongIsRefused() throws Exception {
        // A hash of other bytes and a wrong size both fail as a download, while an off-site URL is
        // refused as unavailable.
        refused("sha256", StandInServer.sha256(new byte[]{1}), "Sound could not be downloaded. Please try again.");
        refused("bytes", 12, "Sound could not be downloaded. Please try again.");
        refused("url", "https://elsewhere.example/media/sound/1.mp3", "Sound unavailable.");
    }

    @Test public void deviceAudioIsListedWithDurationsAndOnlyAPlayableOneReturns() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        Uri good = MediaProvider.song(7, "harbour.mp3", 185000, new byte[]{1, 2, 3}), silent = MediaProvider.song(8, "broken.mp3", 0, new byte[]{4});
        // Only the good song gets a duration from the metadata retriever, so the other reads as
        // unplayable. 185000 ms is 185 s, shown as 3:05.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), good), MediaMetadataRetriever.METADATA_KEY_DURATION, "185000");
        DeviceAudioActivity activity = start(DeviceAudioActivity.class, null);
        waitForText(activity, "harbour.mp3  ·  3:05");
        click(activity, "broken.mp3  ·  0:00");
        waitForText(activity, "This file cannot be played. Choose a downloaded MP3, M4A or WAV file.");
        click(activity, "harbour.mp3  ·  3:05");
        until("result", activity::isFinishing);
        assertEquals(good.toString(), shadowOf(activity).getResultIntent().getStringExtra("audio"));
        assertTrue(silent != null);
    }

    @Test public void deniedAccessPointsToBrowseFiles() throws Exception {
        DeviceAudioActivity activity = start(DeviceAudioActivity.class, null);
        click(activity, "Show device music");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_AUDIO, asked.requestedPermissions[0]);
        // The denial is delivered by hand, reusing the request code from the recorded permission
        // request.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        waitForText(activity, "Music access is off. Use Browse files to choose one audio file, or allow access in phone settings.");
    }
}
