/*
 * Tests media handling below the screens. MediaDrafts.keep copies a chosen item into a private
 * folder under a size limit, MediaFilters.export reuses a photo export by its cache key, and
 * MediaFilters.composition refuses trims outside a video. Sources come from MediaProvider,
 * registered before each test, whose put returns a URI for given bytes.
 */
package org.garlevik.buildermarket;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MediaDraftsAndFiltersTest extends AppTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The provider is registered before each test so URIs from MediaProvider.put resolve.
     */
    @Before public void provider() { Robolectric.setupContentProvider(MediaProvider.class, MediaProvider.AUTHORITY); }

    /**
     * keep must throw IOException, and its message is returned; fail() in the try block stops the
     * test if keep succeeds instead.
     */
    private String refusal(Uri source, long limit) { try { MediaDrafts.keep(context, source, limit, ".jpg"); fail(); return null; } catch (IOException e) { return e.getMessage(); } }

    @Test public void draftStorageRefusesOversizedAndEmptyMediaAndKeepsAPrivateFile() throws Exception {
        // 70000 bytes exceed the 65536 limit and zero bytes are refused as empty; neither leaves a
        // file in selected_media.
        assertEquals("Selected media is too large", refusal(MediaProvider.put("big.jpg", "image/jpeg", new byte[70000]), 65536));
        assertEquals("Selected media is empty", refusal(MediaProvider.put("empty.jpg", "image/jpeg", new byte[0]), 65536));
        assertEquals(0, new File(context.getFilesDir(), "selected_media").listFiles().length);
        Uri kept = MediaDrafts.keep(context, MediaProvider.put("ok.jpg", "image/jpeg", new byte[]{1, 2, 3}), 65536, ".jpg");
        // Keeping a URI that was already kept returns it unchanged and adds no copy, so one file
        // remains.
        assertEquals(kept, MediaDrafts.keep(context, kept, 65536, ".jpg"));
        assertEquals(1, new File(context.getFilesDir(), "selected_media").listFiles().length);
    }

    @Test public void aPhotoExportIsReusedByItsCacheKey() throws Exception {
        Uri photo = MediaProvider.put("export.jpg", "image/jpeg", UploadActivityTest.photo());
        File first = MediaFilters.export(context, photo, true, 3, "key-1", "", false, 0, 0, 0, () -> false);
        byte[] bytes = Files.readAllBytes(first.toPath());
        // A different source and a different third argument (5, not 3) with the same key-1 return
        // the same file with the same bytes, so the key alone picks the cached result.
        File again = MediaFilters.export(context, MediaProvider.put("other.jpg", "image/jpeg", UploadActivityTest.photo()), true, 5, "key-1", "", false, 0, 0, 0, () -> false);
        assertEquals(first, again);
        assertTrue(java.util.Arrays.equals(bytes, Files.readAllBytes(again.toPath())));
    }

    @Test public void aTrimOutsideTheVideoIsRefused() throws Exception {
        Uri clip = MediaProvider.put("clip.mp4", "video/mp4", new byte[]{1, 2, 3});
        // The shadow is told the clip lasts 60000 ms, the only duration this test supplies.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(context, clip), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        // Each pair is refused: an end of 70000 past the duration, a start of 60000 with an end of
        // 0, and equal start and end at 9000.
        for (long[] trim : new long[][]{{5000, 70000}, {60000, 0}, {9000, 9000}}) {
            try { MediaFilters.composition(context, clip, false, 0, "", false, trim[0], trim[1], 0); fail(trim[0] + "-" + trim[1]); }
            catch (IOException refused) { assertEquals("Choose a valid trim range.", refused.getMessage()); }
        }
        // 5000 to 60000 is accepted, so an end equal to the duration is allowed.
        MediaFilters.composition(context, clip, false, 0, "", false, 5000, 60000, 0);
    }
}
