/*
 * Runs one media upload as a foreground WorkManager job that can be resumed. It checks that the
 * signed-in user matches the owner and copies the picked media, and any chosen sound, into durable
 * storage. It renders the edit when one is requested, then opens or reuses a server upload session
 * and streams 2 MiB chunks from the offset the server reports. Everything it needs to resume is
 * keyed by user id and nonce in api.store, so a retried run reuses the copy and the session.
 * Server rejections become final failures, while other errors retry up to eight runs.
 */
package org.garlevik.buildermarket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.json.JSONObject;

public class UploadWorker extends Worker {
    /**
     * The same id is used to create the channel and to build the notification, so both must stay
     * in step.
     */
    static final String CHANNEL = "builder_uploads";
    private final ApiClient api;

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
        api = ApiClient.get(context);
    }

    /**
     * Creates the channel on each call, which the platform treats as a no-op once it exists. It
     * builds the ongoing progress notification with a tap target opening UploadActivity and a
     * Pause action that cancels this work by id.
     */
    private ForegroundInfo foreground(int progress) {
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Media uploads", NotificationManager.IMPORTANCE_LOW));
        }
        Intent content = new Intent(context, UploadActivity.class);
        PendingIntent tap = PendingIntent.getActivity(context, 42, content,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.builder_icon)
            .setContentTitle("Sharing your media")
            .setContentText(progress + "% · You can keep using your phone")
            .setContentIntent(tap)
            .setOngoing(true)
            .setProgress(100, progress, false)
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Pause",
                WorkManager.getInstance(context).createCancelPendingIntent(getId()))
            .build();
        // On API 29 and later the foreground service is declared as data sync. The id 4201 is
        // reused so each progress update replaces the same notification.
        return Build.VERSION.SDK_INT >= 29
            ? new ForegroundInfo(4201, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            : new ForegroundInfo(4201, notification);
    }

    private Result fail(String message) {
        return Result.failure(new Data.Builder().putString("error", message).build());
    }

    @NonNull @Override public Result doWork() {
        Data input = getInputData();
        int userId = input.getInt("owner", 0);
        // Owner 0 means the input carried no owner. A run for a different signed-in account stops
        // with a failure instead of uploading under the wrong user.
        if (userId == 0 || api.userId() != userId) {
            return fail("Sign in to the same account to resume.");
        }
        String nonce = input.getString("nonce");
        String sourceText = input.getString("uri");
        long bytes = input.getLong("bytes", 0);
        if (nonce == null || sourceText == null || bytes <= 0) return fail("Choose the media again.");
        try {
            // Waits for foreground promotion before any long work, so the process is kept alive
            // before the copy, render and upload begin.
            setForegroundAsync(foreground(0)).get();
            int filter = input.getInt("filter", 0);
            boolean image = input.getBoolean("image", false);
            String soundText = input.getString("audio") == null ? "" : input.getString("audio");
            // The 200L*1024L*1024L product is 209,715,200 bytes, the size cap handed to
            // MediaDrafts.keep for the main media.
            long sourceMaxBytes = 200L * 1024L * 1024L;
            try {
                // On the first run the stored key is absent and the input URI is used. After keep
                // succeeds the copy's URI is saved, so a retry reads from the durable copy.
                String durableUri = api.store.get("upload_source_" + userId + "_" + nonce, sourceText);
                Uri durableCopy = MediaDrafts.keep(getApplicationContext(), Uri.parse(durableUri),
                    sourceMaxBytes, image ? ".jpg" : ".mp4");
                sourceText = durableCopy.toString();
                api.store.put("upload_source_" + userId + "_" + nonce, sourceText);
            } catch (SecurityException | FileNotFoundException unreadable) {
                return fail("The original media is no longer accessible. Your caption and edits are saved; choose the media again.");
            }
            if (!soundText.isEmpty()) {
                try {
                    String durableSound = api.store.get("upload_sound_" + userId + "_" + nonce, soundText);
                    Uri soundCopy = MediaDrafts.keep(getApplicationContext(), Uri.parse(durableSound),
                        50L * 1024L * 1024L, ".audio");
                    soundText = soundCopy.toString();
                    api.store.put("upload_sound_" + userId + "_" + nonce, soundText);
                } catch (SecurityException | FileNotFoundException unreadable) {
                    return fail("The selected sound is no longer accessible. Choose the sound again or use Original audio.");
                }
            }
            boolean muteOriginal = input.getBoolean("mute", false);
            long trimStart = input.getLong("trim_start", 0);
            long trimEnd = input.getLong("trim_end", 0);
            int rotation = input.getInt("rotation", 0);
            int cropMode = input.getInt("crop", 0);
            // Rendering happens for every image and for any non-default edit. An untouched video
            // skips this block and keeps its original byte count from the input.
            if (image || filter != 0 || !soundText.isEmpty() || muteOriginal
                    || trimStart > 0 || trimEnd > 0 || rotation != 0 || cropMode != 0) {
                setProgressAsync(new Data.Builder().putString("stage", "Preparing your edit…").build());
                // The key string joins user, nonce and every edit setting, with the sound reduced
                // to its hashCode in hex, so different edits give different keys. this::isStopped
                // lets the export check for cancellation.
                File rendered = MediaFilters.export(getApplicationContext(), Uri.parse(sourceText), image,
                    filter, userId + "_" + nonce + "_" + filter + "_" + Integer.toHexString(soundText.hashCode())
                        + "_" + muteOriginal + "_" + trimStart + "_" + trimEnd + "_" + rotation + "_" + cropMode,
                    soundText, muteOriginal, trimStart, trimEnd, rotation, cropMode, this::isStopped);
                sourceText = Uri.fromFile(rendered).toString();
                // After rendering, the upload length is the rendered file's size and no longer the
                // input's bytes value, and the same 200 MB cap is checked again.
                bytes = rendered.length();
                if (bytes > 200L * 1024L * 1024L) {
                    return fail("The edited video is over 200 MB. Try Original or a shorter video.");
                }
            }
            // A saved session id means an earlier run already called upload_init, so a retry
            // continues that session rather than starting a second one.
            String uploadId = api.store.get("upload_" + userId + "_" + nonce, "");
            if (uploadId.isEmpty()) {
                JSONObject created = api.postForUser(userId, "upload_init", ApiClient.params(
                    "title", input.getString("title"), "bytes", String.valueOf(bytes),
                    "published", input.getBoolean("published", false) ? "1" : "0",
                    "nonce", nonce,
                    "link_kind", input.getString("link_kind") != null ? input.getString("link_kind") : "",
                    "link_id", String.valueOf(input.getInt("link_id", 0))));
                uploadId = created.getString("upload");
                api.store.put("upload_" + userId + "_" + nonce, uploadId);
            }
            JSONObject statusData = api.postForUser(userId, "upload_status", ApiClient.params("upload", uploadId));
            // A session the server already finished returns success without reading the file.
            // Media kind is community only for an image with no added sound.
            if ("complete".equals(statusData.optString("status"))) {
                return Result.success(new Data.Builder()
                    .putInt("video_id", statusData.optInt("video_id"))
                    .putString("media_kind", image && soundText.isEmpty() ? "community" : "post")
                    .putBoolean("viewable", input.getBoolean("published", false)
                        && ("approved".equals(statusData.optString("safety_status"))
                            || "legacy".equals(statusData.optString("safety_status"))))
                    .build());
            }
            // Any status other than complete or uploading is treated as a final failure.
            if (!"uploading".equals(statusData.optString("status"))) {
                return fail("This upload was cancelled. Start a new upload.");
            }
            long offset = statusData.getLong("offset");
            try (InputStream stream = getApplicationContext().getContentResolver().openInputStream(Uri.parse(sourceText))) {
                if (stream == null) return fail("Choose the media again.");
                // Resume from the offset the server already holds.
                long skipped = 0;
                // skip may return 0 before the end of the stream. Reading one byte tells a stall
                // (count it and go on) from end of stream (the file is shorter than the server's
                // offset).
                while (skipped < offset) {
                    long step = stream.skip(offset - skipped);
                    if (step == 0) {
                        if (stream.read() < 0) throw new IOException("Video is incomplete.");
                        step = 1;
                    }
                    skipped += step;
                }
                byte[] buffer = new byte[2 * 1024 * 1024];
                while (offset < bytes) {
                    if (isStopped()) return Result.retry();
                    if (api.userId() != userId) return fail("Sign in to the same account to resume.");
                    // Asks for at most one buffer. For example, with 700,000 bytes left the loop
                    // fills exactly 700,000 bytes, and a short final chunk is then copied so no
                    // stale buffer tail is sent.
                    int wanted = (int) Math.min(buffer.length, bytes - offset);
                    int read = 0;
                    while (read < wanted) {
                        int count = stream.read(buffer, read, wanted - read);
                        // Running out of data before bytes is reached throws an IOException. The
                        // generic handler below turns that into a retry.
                        if (count < 0) throw new IOException("The selected video changed. Choose it again.");
                        read += count;
                    }
                    byte[] chunk = read == buffer.length ? buffer : Arrays.copyOf(buffer, read);
                    JSONObject response = api.chunkForUser(userId, uploadId, offset, chunk);
                    // The next offset comes from the server's reply, not from offset plus read, so
                    // the server decides where the next chunk starts.
                    offset = response.getLong("offset");
                    // Progress is a whole percent. For example, 52,428,800 of 209,715,200 bytes
                    // gives 25.
                    int progress = (int) (offset * 100 / bytes);
                    setProgressAsync(new Data.Builder().putInt("progress", progress).build());
                    setForegroundAsync(foreground(progress));
                }
            }
            if (isStopped()) return Result.retry();
            JSONObject complete = api.postForUser(userId, "upload_finish", ApiClient.params("upload", uploadId));
            return Result.success(new Data.Builder()
                .putInt("video_id", complete.getInt("video_id"))
                .putString("media_kind", complete.optString("media_type").equals("photo") ? "community" : "post")
                .putBoolean("viewable", input.getBoolean("published", false)
                    && ("published".equals(complete.optString("status"))
                        || "approved".equals(complete.optString("status"))))
                .build());
        } catch (ApiClient.Failure failure) {
            // Auth, missing and validation errors fail at once with the server's message. Any
            // other API status retries while getRunAttemptCount is below 8, which is attempts 0 to
            // 7.
            if (failure.status == 401 || failure.status == 403
                    || failure.status == 422 || failure.status == 404) {
                return fail(failure.getMessage());
            }
            return getRunAttemptCount() < 8 ? Result.retry() : fail("Connection interrupted. Tap Resume to continue.");
        } catch (SecurityException permission) {
            return fail("Android blocked the background upload. Reopen BM and tap Resume; your draft is kept.");
        } catch (Exception interrupted) {
            return getRunAttemptCount() < 8 ? Result.retry() : fail("Upload paused. Tap Resume to continue.");
        }
    }
}
