/*
 * The device's audio library: the music rows of the media provider (MediaStore.Audio, external
 * content) become Tracks, grouped by folder in a stable order by name. Rows that RecordingFilter
 * takes for call or voice recordings are left out.
 */
package com.lanteno.shmp3;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio.Media;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MusicLibrary {
    private static final String[] COLS = { Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM,
            Media.DISPLAY_NAME, Media.DATA, Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME,
            Media.DURATION, Media.SIZE };

    private MusicLibrary() { }

    /** 폴더 id → 그 폴더의 곡들. 폴더는 이름, 곡은 파일 이름 순. 읽지 못하면 빈 목록. */
    public static Map<String, List<Track>> scan(ContentResolver cr) {
        Map<String, List<Track>> folders = new LinkedHashMap<>();
        Uri base = Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = cr.query(base, COLS, Media.IS_MUSIC + " != ?", new String[] { "0" },
                Media.BUCKET_DISPLAY_NAME + ", " + Media.BUCKET_ID + ", " + Media.DISPLAY_NAME)) {
            while (c != null && c.moveToNext()) {
                Track t = new Track();
                t.id = str(c, 0);
                t.title = str(c, 1);
                t.artist = str(c, 2);
                t.album = str(c, 3);
                t.fileName = str(c, 4);
                t.path = str(c, 5);
                t.folderId = str(c, 6);
                t.folderName = str(c, 7);
                t.duration = c.getLong(8);
                t.size = c.getLong(9);
                t.uri = ContentUris.withAppendedId(base, c.getLong(0)).toString();
                int slash = t.path.lastIndexOf('/');
                t.folderPath = slash > 0 ? t.path.substring(0, slash) : "";
                if (RecordingFilter.isRecording(t.folderPath, t.folderName, t.fileName)) continue;
                folders.computeIfAbsent(t.folderId, k -> new ArrayList<>()).add(t);
            }
        } catch (RuntimeException e) {
            // 권한이 없거나 제공자가 없으면 빈 라이브러리
        }
        return folders;
    }

    /** 페이지에 넘기는 라이브러리: 폴더마다 id, name, tracks, 그리고 마지막 폴더·곡과 안내문. */
    public static JSONObject toJson(Map<String, List<Track>> folders, String lastFolderId,
                                    String lastTrackId, String note) throws JSONException {
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, List<Track>> e : folders.entrySet()) {
            JSONArray tracks = new JSONArray();
            for (Track t : e.getValue()) tracks.put(t.toJson());
            arr.put(new JSONObject().put("id", e.getKey())
                    .put("name", e.getValue().get(0).folderName).put("tracks", tracks));
        }
        return new JSONObject().put("folders", arr).put("lastFolderId", lastFolderId)
                .put("lastTrackId", lastTrackId).put("note", note == null ? "" : note);
    }

    private static String str(Cursor c, int i) {
        String s = c.getString(i);
        return s == null ? "" : s;
    }
}
