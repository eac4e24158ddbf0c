/*
 * Content provider that keeps notes in memory, keyed by id, and loses them when the process ends.
 * Insert assigns ids from a counter. Update, delete and openFile take the id from the URI's last
 * path segment. Query filters by substring, call reports the note count, and openFile serves one
 * note through a temporary file. Every method that touches the map is synchronized on the
 * provider, so they never interleave.
 */
package org.calvebex.example;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

/** Notes kept in memory: id -> text. */
public class NotesProvider extends ContentProvider {
    /**
     * A TreeMap, so query returns rows in ascending id order.
     */
    private final Map<Long, String> notes = new TreeMap<>();
    /**
     * The counter only grows, so ids of deleted notes are never handed out again.
     */
    private long next = 1;

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor c = new MatrixCursor(new String[] {"_id", "text"});
        for (Map.Entry<Long, String> e : notes.entrySet())
            if (selection == null || e.getValue().contains(args[0])) c.addRow(new Object[] {e.getKey(), e.getValue()});
        return c;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = next++;
        notes.put(id, values.getAsString("text"));
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        long id = Long.parseLong(uri.getLastPathSegment());
        // An unknown id changes nothing and reports 0 rows.
        if (!notes.containsKey(id)) return 0;
        notes.put(id, values.getAsString("text"));
        return 1;
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        // One row is reported only when an entry with that id existed.
        return notes.remove(Long.parseLong(uri.getLastPathSegment())) != null ? 1 : 0;
    }

    @Override public String getType(Uri uri) { return "vnd.android.cursor.dir/vnd.calvebex.note"; }

    @Override public synchronized Bundle call(String method, String arg, Bundle extras) {
        Bundle b = new Bundle();
        // The method and arg are ignored; every call returns the current count.
        b.putInt("count", notes.size());
        return b;
    }

    @Override public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            File f = File.createTempFile("note", ".txt");
            // A missing id makes notes.get return null, which String.valueOf writes as the text
            // "null".
            Files.writeString(f.toPath(), String.valueOf(notes.get(Long.parseLong(uri.getLastPathSegment()))));
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            // The descriptor already opened keeps the file's data readable after the path is
            // deleted.
            f.delete();
            return pfd;
        } catch (IOException e) {
            // IOException is wrapped because openFile may only throw FileNotFoundException.
            throw new FileNotFoundException(e.toString());
        }
    }
}
