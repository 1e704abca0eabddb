/*
 * Drives the upload screen from picking media through posting, checking the bytes and requests the
 * server receives. pick feeds a MediaProvider URI back as the picker result, and postStep takes a
 * video on to the post step. runQueuedUpload releases the queued WorkManager job, which waits on a
 * network constraint. The tests vary the filter, chunking, pausing, resuming, account changes and
 * discarding.
 */
package org.garlevik.buildermarket;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadActivityTest extends AppTest {
    @Before public void provider() { Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY); }

    /**
     * A 64 by 48 solid red JPEG at quality 95, so a grey pixel after upload can only come from the
     * filter.
     */
    static byte[] photo() {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888); bitmap.eraseColor(Color.rgb(200, 40, 40));
        ByteArrayOutputStream out = new ByteArrayOutputStream(); bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out); return out.toByteArray();
    }

    /** The network constraint is met, so the queued work runs. */
    private void runQueuedUpload(Activity activity) {
        // Reads the work id from the app store under upload_work_1, so it must be called only
        // after an upload has been queued.
        java.util.UUID work = java.util.UUID.fromString(api().store.get("upload_work_1", ""));
        androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(activity).setAllConstraintsMet(work);
    }

    private void pick(UploadActivity activity, Uri media) {
        click(activity, "Add photos or a video from your device");
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(media));
        settle();
    }

    @Test public void aFilteredPhotoIsPostedAndTheServerHoldsTheEditedBytes() throws Exception {
        signIn();
        UploadActivity activity = start(UploadActivity.class, null);
        pick(activity, MediaProvider.put("photo.jpg", "image/jpeg", photo()));
        waitForText(activity, "Edit photo");
        // Exactly one copy of the picked file is kept in selected_media.
        assertEquals(1, new File(activity.getFilesDir(), "selected_media").listFiles().length);
        click(activity, "Filters");
        tap(dialogView(), "Mono filter");
        dialog().dismiss(); settle();
        click(activity, "Next");
        waitForText(activity, "Ready to share");
        click(activity, "Audience · Only me  ⌄"); choose("Everyone");
        click(activity, "Tag a product or shop"); choose("Services · My services");
        input(activity, "Write a caption…").setText("Red tile");
        click(activity, "Post to everyone");
        runQueuedUpload(activity);
        waitForText(activity, "Upload complete");
        assertTrue(screen(activity).contains("View post"));
        assertTrue(texts(activity.getWindow().getDecorView()).containsAll(java.util.List.of("Red tile", "SAVED", "Your work is ready.")));
        byte[] sent = server.uploads.values().iterator().next().data.toByteArray();
        // The server's bytes match the saved draft file, so the edited draft is what gets sent,
        // not the original.
        assertArrayEquals(Files.readAllBytes(new File(activity.getFilesDir(), "media_drafts").listFiles()[0].toPath()), sent);
        int pixel = BitmapFactory.decodeByteArray(sent, 0, sent.length).getPixel(10, 10);
        // The source was rgb(200, 40, 40). Channels within 8 of each other at pixel (10, 10) show
        // the mono filter reached the sent image.
        assertTrue("grey: " + Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.green(pixel)) < 8 && Math.abs(Color.red(pixel) - Color.blue(pixel)) < 8);
        assertEquals("1", last("upload_init").optString("published"));
        // Choosing Everyone sends published 1, and the services tag is sent as link_kind work.
        assertEquals("work", last("upload_init").optString("link_kind"));
    }

    /**
     * The random bytes are seeded by size, so a given size always gives the same content.
     */
    private static byte[] video(int size) { byte[] bytes = new byte[size]; new java.util.Random(size).nextBytes(bytes); return bytes; }

    /** Picks the media and goes on to the post step. */
    private UploadActivity postStep(ActivityController<UploadActivity> controller, Uri media) {
        UploadActivity activity = controller.get(); settle();
        pick(activity, media);
        waitForText(activity, "Edit video");
        click(activity, "Next");
        waitForText(activity, "Ready to share");
        return activity;
    }

    @Test public void anUntouchedVideoIsSentAsItIsInChunksFromTheServersOffset() throws Exception {
        signIn();
        byte[] original = video(2_500_000);
        UploadActivity activity = postStep(Robolectric.buildActivity(UploadActivity.class).setup(), MediaProvider.put("clip.mp4", "video/mp4", original));
        input(activity, "Write a caption…").setText("Site walk");
        click(activity, "Save privately");
        runQueuedUpload(activity);
        waitForText(activity, "Upload complete");
        assertArrayEquals(original, server.uploads.values().iterator().next().data.toByteArray());
        // The 2,500,000 bytes arrive in two chunks, the second at offset 2,097,152. So the first
        // chunk covers 2 MiB and the second the remaining 402,848 bytes.
        assertEquals(2, server.received("upload_chunk").size());
        assertEquals("2097152", last("upload_chunk").optString("offset"));
    }

    @Test public void aPausedUploadResumesTheSameUploadAndRefusesAnother() throws Exception {
        signIn();
        byte[] original = video(3_000_000);
        UploadActivity activity = postStep(Robolectric.buildActivity(UploadActivity.class).setup(), MediaProvider.put("clip.mp4", "video/mp4", original));
        click(activity, "Save privately");
        // A save with no caption is refused with the title rule, and no upload_init is sent for
        // it.
        waitForText(activity, "Add a title up to 180 characters.");
        input(activity, "Write a caption…").setText("Timber yard");
        // The server drops one chunk, which leaves the upload waiting for a connection.
        server.dropChunks = 1;
        click(activity, "Save privately");
        runQueuedUpload(activity);
        until("dropped chunk", () -> server.received("upload_chunk").size() == 1);
        waitForText(activity, "Waiting for a connection. Your upload will resume automatically.");
        click(activity, "Pause");
        waitForText(activity, "Paused. Tap Resume to continue.");
        click(activity, "Save privately");
        // While an upload is paused, a new save is refused instead of starting a second upload.
        waitForText(activity, "Resume your existing upload before starting another.");
        click(activity, "Resume");
        runQueuedUpload(activity);
        waitForText(activity, "Upload complete");
        // A single upload and a single upload_init show that Resume continued the same upload.
        assertEquals(1, server.uploads.size());
        assertEquals(1, server.received("upload_init").size());
        assertArrayEquals(original, server.uploads.values().iterator().next().data.toByteArray());
    }

    @Test public void aPausedUploadRefusesAnotherAccountAndCanBeDiscardedAfterARecreate() throws Exception {
        signIn();
        ActivityController<UploadActivity> controller = Robolectric.buildActivity(UploadActivity.class).setup();
        UploadActivity activity = postStep(controller, MediaProvider.put("clip.mp4", "video/mp4", video(3_000_000)));
        input(activity, "Write a caption…").setText("Roof frame");
        server.dropChunks = 1;
        click(activity, "Save privately");
        runQueuedUpload(activity);
        waitForText(activity, "Waiting for a connection. Your upload will resume automatically.");
        click(activity, "Pause");
        waitForText(activity, "Paused. Tap Resume to continue.");
        // After the activity is recreated, the paused upload and its caption appear again.
        controller.recreate(); activity = controller.get(); settle();
        waitForText(activity, "Roof frame");
        signIn(StandInServer.SECOND_EMAIL, StandInServer.SECOND_PASSWORD);
        click(activity, "Resume");
        runQueuedUpload(activity);
        // Resuming under the second account is refused.
        waitForText(activity, "Sign in to the same account to resume.");
        signIn();
        click(activity, "Discard");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        waitForText(activity, "Upload discarded. You can choose another media.");
        // After signing back in, Discard marks the server's upload as cancelled.
        assertEquals("cancelled", server.uploads.values().iterator().next().status);
    }
}
