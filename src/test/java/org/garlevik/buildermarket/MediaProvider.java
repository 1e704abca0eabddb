/*
 * A content provider that serves bytes registered by tests with their MIME types and answers
 * queries with a song list. put and song write the bytes to temp files and key them by URI path.
 * openFile and getType look those keys up, and query returns the songs as rows. The maps are
 * static, so every registered instance shares them.
 */
package org.garlevik.buildermarket;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Plays the phone's media storage: serves bytes a test puts in, with their MIME type, and lists songs. */
public class MediaProvider extends ContentProvider {
    static final String AUTHORITY = "test.media";
    /**
     * Keyed by URI path with a leading slash, such as /photo.jpg or /external/audio/media/7. A
     * repeated name replaces the earlier file.
     */
    private static final Map<String, File> files = new HashMap<>();
    private static final Map<String, String> types = new HashMap<>();
    private static final java.util.List<Object[]> songs = new java.util.ArrayList<>();

    /** A song in the audio library, as content://media/external/audio/media/<id>. */
    static Uri song(long id, String name, long duration, byte[] data) throws Exception {
        songs.add(new Object[]{id, name, duration});
        // No type is recorded for songs, so getType returns null for their URIs.
        File file = File.createTempFile("song", name); Files.write(file.toPath(), data); files.put("/external/audio/media/" + id, file);
        return Uri.parse("content://media/external/audio/media/" + id);
    }

    static Uri put(String name, String type, byte[] data) throws Exception {
        File file = File.createTempFile("media", name); Files.write(file.toPath(), data);
        files.put("/" + name, file); types.put("/" + name, type);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    /**
     * Every registration runs onCreate and empties the song list, so songs must be added after
     * setup. Files and types are kept.
     */
    @Override public boolean onCreate() { songs.clear(); return true; }
    @Override public String getType(Uri uri) { return types.get(uri.getPath()); }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri.getPath()); if (file == null) throw new FileNotFoundException(uri.toString());
        // The mode argument is ignored; files always open read-only.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Each row holds id, name and duration, and MatrixCursor rejects a row whose length
        // differs from the projection, so callers must ask for exactly three columns. Selection
        // and order are ignored.
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(projection);
        for (Object[] song : songs) cursor.addRow(song);
        return cursor;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
