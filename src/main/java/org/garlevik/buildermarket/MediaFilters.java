/*
 * Applies one of eight numbered colour filters to a photo or video given by URI and saves the
 * result under the app's files directory. Filter numbers map to Media3 effects for encoded video
 * and to an Android ColorMatrix for still photos, following the same per-filter choices. A photo
 * without background music is decoded at reduced size, oriented from its EXIF data, redrawn
 * through the matrix and written as JPEG. Anything else is built into a Media3 Composition and
 * encoded to MP4 by a Transformer on its own handler thread while the caller blocks. Output goes
 * to a partial file that is renamed only on success, and a non-empty finished file with the same
 * cache key is returned without redoing the work.
 */
package org.garlevik.buildermarket;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.Effect;
import androidx.media3.common.MediaItem;
import androidx.media3.effect.Contrast;
import androidx.media3.effect.Presentation;
import androidx.media3.effect.RgbAdjustment;
import androidx.media3.effect.RgbFilter;
import androidx.media3.effect.ScaleAndRotateTransformation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MediaFilters {

    /**
     * Polled by export about every 300 ms while a video encodes and once more before the final
     * rename; returning true aborts with InterruptedException.
     */
    interface Stop { boolean stopped(); }

    /**
     * Array indexes are the filter numbers taken by effects, matrix and tones; index 0, and any
     * number outside 1 to 7, adds no colour change.
     */
    static final String[] NAMES = {"Original", "Vivid", "Warm", "Mono", "Cool", "Rose", "Golden", "Fade"};

    /**
     * Returns a new mutable list because composition appends rotation and aspect-ratio effects to
     * it; filter 0 or an unknown number gives an empty list.
     */
    static List<Effect> effects(int filter) {
        List<Effect> effects = new ArrayList<>();
        if (filter == 1) effects.add(new Contrast(0.12f));
        if (filter == 2) effects.add(new RgbAdjustment.Builder().setRedScale(1.12f).setGreenScale(1.02f).setBlueScale(0.90f).build());
        if (filter == 3) effects.add(RgbFilter.createGrayscaleFilter());
        // Filters 4 to 7 share one path: a per-channel scale taken from tones.
        if (filter >= 4 && filter <= 7) {
            float[] tone = tones(filter);
            effects.add(new RgbAdjustment.Builder().setRedScale(tone[0]).setGreenScale(tone[1]).setBlueScale(tone[2]).build());
        }
        return effects;
    }

    /**
     * Still-photo counterpart of effects, returning an identity matrix for 0 or unknown numbers.
     * Filter 1 scales each colour channel by 1.12 and subtracts 15, so a channel value of 200
     * becomes 209 and 50 becomes 41.
     */
    static android.graphics.ColorMatrix matrix(int filter) {
        android.graphics.ColorMatrix matrix = new android.graphics.ColorMatrix();
        if (filter == 1) matrix.set(new float[] {1.12f,0,0,0,-15, 0,1.12f,0,0,-15, 0,0,1.12f,0,-15, 0,0,0,1,0});
        if (filter == 2) matrix.setScale(1.12f, 1.02f, 0.90f, 1f);
        // Zero saturation collapses each pixel to grey.
        if (filter == 3) matrix.setSaturation(0f);
        if (filter >= 4 && filter <= 7) { float[] tone = tones(filter); matrix.setScale(tone[0], tone[1], tone[2], 1f); }
        return matrix;
    }

    /**
     * Returns red, green and blue scale factors; every number other than 4, 5 and 6 falls through
     * to the filter 7 values, so callers guard the range themselves.
     */
    static float[] tones(int filter) {
        if (filter == 4) return new float[] {0.92f, 1.02f, 1.12f};
        if (filter == 5) return new float[] {1.10f, 0.94f, 1.04f};
        if (filter == 6) return new float[] {1.16f, 1.06f, 0.82f};
        return new float[] {0.88f, 0.92f, 0.96f};
    }

    /**
     * Opens the URI three times: once for bounds only, once for a sampled decode, once for EXIF.
     * The sample size doubles until the longest side fits the edge: a 4000 by 3000 photo with edge
     * 2048 stops at sample 2, decoding about 2000 by 1500.
     */
    static Bitmap bitmap(Context context, Uri uri, int edge) throws Exception {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(input, null, bounds); }
        // A stream that cannot be decoded leaves the bounds unset, which this check turns into an
        // error.
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("This photo could not be opened.");
        int sample = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sample > edge) sample *= 2;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) { source = BitmapFactory.decodeStream(input, null, options); }
        if (source == null) throw new IOException("Photo unavailable.");
        Bitmap oriented;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            ExifInterface exif = new ExifInterface(input);
            Matrix matrix = new Matrix();
            // The mirror is applied before the rotation because both are post-concatenated in this
            // order.
            if (exif.isFlipped()) matrix.postScale(-1f, 1f);
            matrix.postRotate(exif.getRotationDegrees());
            oriented = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
            // createBitmap can hand back the same object when no transform is needed, so the
            // source is recycled only when a new bitmap was made.
            if (oriented != source) source.recycle();
        }
        return oriented;
    }

    /**
     * Converts the metadata duration from milliseconds to microseconds, so 12,345 ms becomes
     * 12,345,000. A missing duration makes parseLong throw; the retriever is released either way.
     */
    static long duration(Context context, Uri uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            long millis = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            if (millis <= 0) throw new IOException("This media has no usable duration.");
            return millis * 1000L;
        } finally { retriever.release(); }
    }

    /**
     * Defaults to no trim, no rotation and the source aspect ratio.
     */
    static Composition composition(Context context, Uri uri, boolean image, int filter, String backgroundMusic, boolean muteVoice) throws Exception {
        return composition(context, uri, image, filter, backgroundMusic, muteVoice, 0L, 0L, 0);
    }

    /**
     * Defaults the ratio to 0, leaving the aspect ratio unchanged.
     */
    static Composition composition(Context context, Uri uri, boolean image, int filter, String backgroundMusic, boolean muteVoice,
                                   long trimStartMillis, long trimEndMillis, int rotation) throws Exception {
        return composition(context, uri, image, filter, backgroundMusic, muteVoice, trimStartMillis, trimEndMillis, rotation, 0);
    }

    static Composition composition(Context context, Uri uri, boolean image, int filter, String backgroundMusic, boolean muteVoice,
                                   long trimStartMillis, long trimEndMillis, int rotation, int ratio) throws Exception {
        // Full source length in microseconds, untrimmed; images always last 10 seconds.
        long itemDuration = image ? 10_000_000L : duration(context, uri);
        MediaItem media = image
                ? new MediaItem.Builder().setUri(uri).setImageDurationMs(10_000).build()
                : new MediaItem.Builder().setUri(uri).setClippingConfiguration(new MediaItem.ClippingConfiguration.Builder()
                .setStartPositionMs(trimStartMillis).setEndPositionMs(trimEndMillis > 0 ? trimEndMillis : Long.MIN_VALUE).build()).build();
        // Trim values are milliseconds and are compared against microseconds after scaling. For a
        // 60-second video, start 5,000 with end 70,000 is rejected because 70,000,000 exceeds
        // 60,000,000, and any end at or before the start is rejected; an end of 0 means play to
        // the end.
        if (!image && (trimStartMillis < 0 || trimStartMillis * 1000L >= itemDuration
                || (trimEndMillis > 0 && (trimEndMillis <= trimStartMillis || trimEndMillis * 1000L > itemDuration)))) {
            throw new IOException("Choose a valid trim range.");
        }
        List<Effect> effects = effects(filter);
        // Effects run in list order, so rotation and cropping act on already colour-filtered
        // frames.
        if (rotation != 0) effects.add(new ScaleAndRotateTransformation.Builder().setRotationDegrees(rotation).build());
        if (ratio > 0) {
            // Ratio 1 gives portrait 9:16, 2 gives square, and any other positive value gives
            // landscape 16:9.
            float aspect = ratio == 1 ? 9f / 16f : ratio == 2 ? 1f : 16f / 9f;
            effects.add(Presentation.createForAspectRatio(aspect, 1));
        }
        // Original audio is removed when muted or when background music replaces it.
        EditedMediaItem.Builder mediaEdit = new EditedMediaItem.Builder(media)
                .setDurationUs(itemDuration).setFrameRate(30)
                .setRemoveAudio(muteVoice || !backgroundMusic.isEmpty())
                .setEffects(new Effects(Collections.emptyList(), effects));
        // Only a video keeping its own sound carries an audio track in the main sequence; images
        // have none to carry.
        EditedMediaItemSequence timeline = !muteVoice && backgroundMusic.isEmpty() && !image
                ? EditedMediaItemSequence.withAudioAndVideoFrom(Collections.singletonList(mediaEdit.build()))
                : EditedMediaItemSequence.withVideoFrom(Collections.singletonList(mediaEdit.build()));
        // An empty music string means no second sequence.
        if (backgroundMusic.isEmpty()) return new Composition.Builder(timeline).build();

        // The music string is parsed as a URI, and its measured duration is set so the looping
        // sequence can repeat it under the video.
        Uri musicUri = Uri.parse(backgroundMusic);
        EditedMediaItemSequence music = EditedMediaItemSequence.withAudioFrom(Collections.singletonList(
                new EditedMediaItem.Builder(MediaItem.fromUri(musicUri)).setDurationUs(duration(context, musicUri)).build()))
                .buildUpon().setIsLooping(true).build();
        return new Composition.Builder(timeline, music).build();
    }

    /**
     * Same export with ratio 0, keeping the source aspect ratio.
     */
    static File export(Context context, Uri uri, boolean image, int filter, String cacheKey,
                       String backgroundMusic, boolean muteVoice, long trimStartMillis,
                       long trimEndMillis, int rotation, Stop stop) throws Exception {
        return export(context, uri, image, filter, cacheKey, backgroundMusic, muteVoice,
                trimStartMillis, trimEndMillis, rotation, 0, stop);
    }

    static File export(Context context, Uri uri, boolean image, int filter, String cacheKey,
                       String backgroundMusic, boolean muteVoice, long trimStartMillis,
                       long trimEndMillis, int rotation, int ratio, Stop stop) throws Exception {
        File directory = new File(context.getFilesDir(), "media_drafts");
        if (!directory.exists() && !directory.mkdirs()) throw new IOException("Storage unavailable.");
        // A photo with music must become a video, so only a photo without music stays a JPEG.
        boolean keepBitmap = image && backgroundMusic.isEmpty();
        File output = new File(directory, cacheKey + (keepBitmap ? ".jpg" : ".mp4"));
        // Reuse depends on the cache key alone, so the key must differ whenever filter, trim,
        // rotation, ratio or audio options differ.
        if (output.isFile() && output.length() > 0) return output;

        File partial = new File(directory, cacheKey + ".partial" + (keepBitmap ? ".jpg" : ".mp4"));
        // Clears leftovers from an earlier stopped or failed attempt before writing again.
        if (partial.exists() && !partial.delete()) throw new IOException("Cannot replace unfinished edit.");
        if (keepBitmap) {
            Bitmap source = bitmap(context, uri, 2048);
            Bitmap edited = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(edited);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix(filter)));
            // JPEG has no alpha, so transparent pixels are drawn over white rather than left
            // undefined.
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(source, 0, 0, paint);
            try (OutputStream stream = new java.io.FileOutputStream(partial)) {
                if (!edited.compress(Bitmap.CompressFormat.JPEG, 92, stream))
                    throw new IOException("Photo export failed.");
            } finally { source.recycle(); edited.recycle(); }
        } else {
            // The Transformer is built and started on this thread, so its listener callbacks also
            // arrive here while the calling thread waits on the latch.
            HandlerThread worker = new HandlerThread("BuilderMediaExport");
            worker.start();
            Handler handler = new Handler(worker.getLooper());
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            // Holds either an exception thrown while building or starting, or the ExportException
            // reported by onError.
            java.util.concurrent.atomic.AtomicReference<Exception> failed = new java.util.concurrent.atomic.AtomicReference<>();
            // Kept so the cleanup step can reach the Transformer and cancel it.
            java.util.concurrent.atomic.AtomicReference<androidx.media3.transformer.Transformer> active = new java.util.concurrent.atomic.AtomicReference<>();
            handler.post(() -> {
                try {
                    androidx.media3.transformer.Transformer transformer = new androidx.media3.transformer.Transformer.Builder(context)
                            .setVideoMimeType(androidx.media3.common.MimeTypes.VIDEO_H264)
                            .setAudioMimeType(androidx.media3.common.MimeTypes.AUDIO_AAC)
                            .addListener(new androidx.media3.transformer.Transformer.Listener() {
                                @Override public void onCompleted(Composition composition,
                                                                  androidx.media3.transformer.ExportResult exportResult) { done.countDown(); }
                                @Override public void onError(Composition composition,
                                                              androidx.media3.transformer.ExportResult exportResult,
                                                              androidx.media3.transformer.ExportException exception) {
                                    failed.set(exception); done.countDown();
                                }
                            }).build();
                    active.set(transformer);
                    transformer.start(composition(context, uri, image, filter, backgroundMusic, muteVoice,
                            trimStartMillis, trimEndMillis, rotation, ratio), partial.getAbsolutePath());
                } catch (Exception exception) { failed.set(exception); done.countDown(); }
            });
            try {
                // Waits in 300 ms slices so a stop request or thread interrupt is noticed during a
                // long encode.
                while (!done.await(300, java.util.concurrent.TimeUnit.MILLISECONDS)) {
                    if (stop.stopped() || Thread.currentThread().isInterrupted()) throw new InterruptedException("Editing paused.");
                }
                // The export error is kept as the cause beneath the user-facing message.
                if (failed.get() != null) throw new IOException("This phone could not export this filter. Try Original.", failed.get());
            } finally {
                // Cleanup is posted to the worker thread so the cancel runs on the Transformer's
                // own thread. quitSafely then ends the thread after that pending message has run.
                handler.post(() -> { if (active.get() != null) active.get().cancel(); worker.quitSafely(); });
            }
        }
        // A stop that arrives after encoding still prevents the rename, leaving only the partial
        // file.
        if (stop.stopped()) throw new InterruptedException("Editing paused.");
        // The finished name appears only after the file is complete, so the reuse check never
        // returns a half-written export.
        if (!partial.renameTo(output)) throw new IOException("Could not save the edited media.");
        return output;
    }
}
