/*
 * Stand-in for Android's media provider, which Robolectric lacks: a ContentProvider for the
 * `media` authority that serves the audio files of one folder on disk. Each subfolder is a
 * bucket; the rows carry the columns MusicLibrary reads, computed from the files (title from the
 * file name, album from the folder; artist and duration are left empty, as this stand-in reads no
 * tags), in an in-memory SQLite table that answers the query as given. openFile opens a row's file
 * for reading.
 */
package com.lanteno.shmp3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;

public class MediaProviderStub extends ContentProvider {
    private static final List<String> AUDIO = Arrays.asList(
            "mp3", "m4a", "aac", "ogg", "oga", "opus", "flac", "wav", "amr", "wma", "mid");
    private static File root;

    /** Serves the audio files under musicRoot as the device's media provider. */
    public static void install(File musicRoot) {
        root = musicRoot;
        ProviderInfo info = new ProviderInfo();
        info.authority = "media";
        Robolectric.buildContentProvider(MediaProviderStub.class).create(info);
    }

    @Override public boolean onCreate() { return true; }

    /** The audio files under root, sorted by path; a file's _id is its place in this list plus one. */
    private static List<File> files() {
        List<File> out = new ArrayList<>();
        walk(root, out);
        out.sort((a, b) -> a.getPath().compareTo(b.getPath()));
        return out;
    }

    private static void walk(File dir, List<File> out) {
        File[] list = dir == null ? null : dir.listFiles();
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) walk(f, out);
            else if (AUDIO.contains(extension(f.getName()))) out.add(f);
        }
    }

    private static String extension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, album TEXT,"
                + " _display_name TEXT, _data TEXT, bucket_id TEXT, bucket_display_name TEXT,"
                + " duration INTEGER, _size INTEGER, is_music INTEGER)");
        List<File> files = files();
        for (int i = 0; i < files.size(); i++) {
            File f = files.get(i);
            File dir = f.getParentFile();
            String name = f.getName();
            ContentValues v = new ContentValues();
            v.put("_id", i + 1);
            v.put("title", name.substring(0, name.length() - extension(name).length() - 1));
            v.put("album", dir.getName());
            v.put("_display_name", name);
            v.put("_data", f.getAbsolutePath());
            v.put("bucket_id", String.valueOf(dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
            v.put("bucket_display_name", dir.getName());
            v.put("duration", 0);
            v.put("_size", f.length());
            v.put("is_music", 1);
            db.insert("audio", null, v);
        }
        String id = uri.getLastPathSegment();
        if (id != null && id.matches("\\d+")) { // one row's uri
            selection = "_id = ?";
            args = new String[] { id };
        }
        return new CursorWrapper(db.query("audio", projection, selection, args, null, null, sort)) {
            @Override public void close() { super.close(); db.close(); } // the table lives as long as its cursor
        };
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<File> files = files();
        int id = Integer.parseInt(uri.getLastPathSegment());
        if (id < 1 || id > files.size()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(files.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
