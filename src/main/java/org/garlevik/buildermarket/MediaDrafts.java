/*
 * Turns a chosen media URI into a file inside the app's private files directory, limited in size
 * and never empty. keep accepts a file that is already there as is. Otherwise it streams the
 * source through copy into a temporary .partial file and renames it only after a full, synced
 * write, so an unfinished copy never takes the final name.
 */
package org.garlevik.buildermarket;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/** Keeps a private copy of selected media in app storage. */
final class MediaDrafts {
    /** Copies at most maxBytes into a private file, or returns an already private file as is. */
    static Uri keep(Context context, Uri source, long maxBytes, String extension)
        throws IOException {
        if (source == null) throw new IOException("No media selected");
        if ("file".equals(source.getScheme())) {
            // The canonical path resolves dot segments and links, and the root ends in a separator
            // so a sibling directory such as files2 does not match.
            File local = new File(source.getPath()).getCanonicalFile();
            String root = context.getFilesDir().getCanonicalPath() + File.separator;
            if (local.getPath().startsWith(root) && local.isFile() && local.length() > 0
                && local.length() <= maxBytes) return Uri.fromFile(local);
        }
        File dir = new File(context.getFilesDir(), "selected_media");
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Storage unavailable");
        // Only a dot plus 1 to 6 lowercase letters or digits is kept; for example .mp4 stays,
        // while mp4 or .MP4 becomes .media.
        String ext = extension.matches("\\.[a-z0-9]{1,6}") ? extension : ".media";
        File partial = File.createTempFile("draft_", ext + ".partial", dir);
        // Drops the 8 characters of .partial, so draft_123.mp4.partial becomes draft_123.mp4.
        File kept = new File(dir, partial.getName().substring(0, partial.getName().length() - 8));
        try {
            try (InputStream input = context.getContentResolver().openInputStream(source);
                 FileOutputStream output = new FileOutputStream(partial)) {
                if (input == null) throw new FileNotFoundException("Selected media unavailable");
                // sync flushes the data to disk before the rename gives it the final name.
                copy(input, output, maxBytes); output.getFD().sync();
            }
            if (!partial.renameTo(kept)) throw new IOException("Could not save media");
            return Uri.fromFile(kept);
        } finally {
            // Deletes the partial file when copy or rename failed; after a successful rename it no
            // longer exists.
            if (partial.exists()) partial.delete();
        }
    }

    static void copy(InputStream input, OutputStream output, long maxBytes) throws IOException {
        byte[] buffer = new byte[65536]; long total = 0; int read;
        while ((read = input.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted())
                throw new InterruptedIOException("Media preparation interrupted");
            total += read;
            // Checked before writing, so output never exceeds maxBytes; with a limit of 100000,
            // reads of 65536 and 40000 reach 105536 and fail before the second write.
            if (total > maxBytes) throw new IOException("Selected media is too large");
            output.write(buffer, 0, read);
        }
        // A source that yields zero bytes fails, so an empty file never becomes a draft.
        if (total == 0) throw new IOException("Selected media is empty");
    }
}
