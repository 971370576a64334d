/*
 * The app's one screen: a WebView that shows assets/index.html and drives PlayerHub through the
 * JavaScript bridge; every hub change is handed to the page as PlayerHub.toJson.
 */
package com.lanteno.shmp3;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Holds the scanned library and the one-line notices, and talks to the process-wide hub in both
 * directions: the page calls in through Bridge, and hub changes go back out through onHubChange.
 */
public class MainActivity extends Activity {
    private WebView web;
    private PlayerHub hub;
    /**
     * The request code passed to requestPermissions; onRequestPermissionsResult ignores any other
     * code.
     */
    private static final int REQ_PERMS = 1;
    /** 폴더 id → 곡들; 스캔 전이나 권한이 없으면 비어 있다. */
    private Map<String, List<Track>> library = new LinkedHashMap<>();
    /**
     * Set when the audio permission is missing at start and cleared once it is granted;
     * libraryJson joins it with notice into the page's note.
     */
    private String libraryNote = "";
    /** 외부에서 연 파일을 거절했을 때 페이지에 보일 한 줄. */
    private String notice = "";

    /** 허브 상태가 바뀔 때마다 페이지에 새 상태를 넘긴다. */
    private final Runnable onHubChange = () -> {
        // The `window.onState &&` guard makes the script do nothing while the page has not defined
        // onState yet, for example while index.html is still loading; hub.toJson() is pasted in as
        // a JavaScript object literal.
        if (web != null) web.post(() -> web.evaluateJavascript(
                "window.onState && onState(" + hub.toJson() + ")", null));
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        // The hub outlives this activity, so the listener added below is removed again in
        // onDestroy.
        hub = PlayerHub.get(this);
        web = findViewById(R.id.webview);
        web.getSettings().setJavaScriptEnabled(true);
        // The page reaches the bridge as window.shmp3, and the tests look it up by this same name.
        web.addJavascriptInterface(new Bridge(), "shmp3");
        hub.addListener(onHubChange);
        // From API 33 audio files need READ_MEDIA_AUDIO and notifications need their own
        // permission; older versions use READ_EXTERNAL_STORAGE. Only perms[0] decides whether the
        // library is scanned.
        String[] perms = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS }
                : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
        if (checkSelfPermission(perms[0]) == PackageManager.PERMISSION_GRANTED) {
            library = MusicLibrary.scan(getContentResolver());
        } else {
            libraryNote = "음악 파일을 읽을 권한이 없어 라이브러리가 비어 있습니다";
            // The answer arrives in onRequestPermissionsResult, which scans and pushes the library
            // to the page.
            requestPermissions(perms, REQ_PERMS);
        }
        web.loadUrl("file:///android_asset/index.html");
        // After a recreation getIntent() still returns the launching ACTION_VIEW intent, so
        // without this check a rotation would start that file again.
        if (saved == null) handleIntent(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent() calls return this newer intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /** 파일 관리자·브라우저·메신저가 넘긴 오디오 파일(ACTION_VIEW)을 재생한다. */
    private void handleIntent(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        String uri = data.toString();
        String name = displayName(data);
        // The type declared by the sender comes first; the resolver's type is only a fallback.
        String type = intent.getType() != null ? intent.getType() : getContentResolver().getType(data);
        // On rejection only the notice changes and the page is refreshed so it can show the line;
        // playback is left as it was.
        if (!ExternalOpen.accept(data.getScheme(), type, name)) {
            notice = "오디오 파일이 아니어서 열 수 없습니다: " + name;
            pushLibrary();
            return;
        }
        // Clears a notice left by an earlier rejected file.
        notice = "";
        // Flattens the folders into parallel lists in map order, so an index from matchLibrary
        // points into all. For example, folders A [x, y] and B [z] make index 2 mean z.
        List<Track> all = new ArrayList<>();
        List<String> uris = new ArrayList<>(), paths = new ArrayList<>(), names = new ArrayList<>();
        for (List<Track> folder : library.values()) {
            for (Track t : folder) {
                all.add(t); uris.add(t.uri); paths.add(t.path); names.add(t.fileName);
            }
        }
        int i = ExternalOpen.matchLibrary(uri, ExternalOpen.storagePathFromUri(uri), name, uris, paths, names);
        if (i >= 0) {
            // all.get(i) is the very object stored in its folder list, so indexOf finds its
            // position there.
            List<Track> folder = library.get(all.get(i).folderId);
            hub.playFolder(folder, folder.indexOf(all.get(i)), false);
        } else {
            // A file that is not in the library gets a Track of its own in the external folder.
            Track t = new Track();
            t.id = ExternalOpen.externalId(uri);
            t.title = ExternalOpen.titleOf(name, uri);
            t.artist = ExternalOpen.artistOf(artistTag(data));
            t.fileName = name;
            t.path = ExternalOpen.storagePathFromUri(uri);
            t.uri = uri;
            t.folderId = ExternalOpen.EXT_FOLDER_ID;
            t.folderName = ExternalOpen.EXT_FOLDER_NAME;
            List<Track> ext = library.get(ExternalOpen.EXT_FOLDER_ID);
            // The external folder is created on first use; the id check keeps a file opened twice
            // from being listed twice.
            if (ext == null) library.put(ExternalOpen.EXT_FOLDER_ID, ext = new ArrayList<>());
            if (findById(ext, t.id) < 0) ext.add(t);
            // Only this one track is queued, not the whole external folder.
            hub.playList(Collections.singletonList(t), ExternalOpen.EXT_FOLDER_NAME, 0, false);
        }
        // Lets the page show the external folder and the cleared notice.
        pushLibrary();
    }

    private static int findById(List<Track> tracks, String id) {
        // Linear search for the first match; expects every track's id to be non-null.
        for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).id.equals(id)) return i;
        return -1;
    }

    /** 제공자가 알려 주는 표시 이름, 없으면 URI에서 얻은 파일 이름. */
    private String displayName(Uri data) {
        // Only content: URIs are queried; any other scheme goes straight to the name taken from
        // the URI string.
        if ("content".equals(data.getScheme())) {
            try (Cursor c = getContentResolver().query(data, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                // A provider that throws, or that has no name, falls through to the name from the
                // URI.
                if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
            } catch (RuntimeException ignored) { }
        }
        return ExternalOpen.fileNameFromUri(data.toString());
    }

    /** 파일의 아티스트 태그; 읽지 못하면 null. */
    private String artistTag(Uri data) {
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(this, data);
            return r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The retriever is released on every path, and a failing release does not replace the
            // result.
            try { r.release(); } catch (Exception ignored) { }
        }
    }

    private void pushLibrary() {
        web.evaluateJavascript("window.onLibrary && onLibrary(" + libraryJson() + ")", null);
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        // Only the first result, the audio permission, counts; a refused notification permission
        // alone changes nothing here.
        if (req != REQ_PERMS || results.length == 0
                || results[0] != PackageManager.PERMISSION_GRANTED) return;
        // The scan knows only media provider rows, so the external folder is carried over and put
        // back as the last folder.
        List<Track> ext = library.get(ExternalOpen.EXT_FOLDER_ID);
        library = MusicLibrary.scan(getContentResolver());
        if (ext != null) library.put(ExternalOpen.EXT_FOLDER_ID, ext);
        libraryNote = "";
        pushLibrary();
    }

    private String libraryJson() {
        try {
            // Trimming drops the newline when one part is empty. For example, "" and "X" give
            // "\nX", which becomes "X".
            return MusicLibrary.toJson(library, hub.lastFolderId(), hub.lastTrackId(),
                    (libraryNote + "\n" + notice).trim()).toString();
        } catch (JSONException e) {
            return "{\"folders\":[]}";
        }
    }

    @Override protected void onDestroy() {
        hub.removeListener(onHubChange);
        super.onDestroy();
    }

    /** 페이지가 부르는 재생 제어. */
    public final class Bridge {
        /**
         * These methods pass straight through to the hub and return nothing; the page learns the
         * outcome from the next onState call.
         */
        @JavascriptInterface public void play() { hub.play(); }
        @JavascriptInterface public void pause() { hub.pause(); }
        @JavascriptInterface public void toggle() { hub.toggle(); }
        @JavascriptInterface public void next() { hub.next(false); }
        @JavascriptInterface public void prev() { hub.prev(); }
        @JavascriptInterface public void seekTo(int ms) { hub.seekTo(ms); }
        @JavascriptInterface public void stop() { hub.stop(); }
        @JavascriptInterface public void setShuffle(boolean on) { hub.setShuffle(on); }
        @JavascriptInterface public void setRepeat(int mode) { hub.setRepeat(mode); }
        /**
         * A synchronous read for the page, unlike the pushes made by onHubChange.
         */
        @JavascriptInterface public String state() { return hub.toJson().toString(); }
        @JavascriptInterface public String library() { return libraryJson(); }

        /** 재생 중인 곡의 가사: 옆의 .lrc, 없으면 ID3 USLT, 그것도 없으면 안내 문구. */
        @JavascriptInterface public String lyrics() {
            try {
                // Reads the files again on every call; with no current track, load returns its "no
                // track" note.
                return LyricsLoader.toJson(LyricsLoader.load(getContentResolver(), hub.currentTrack())).toString();
            } catch (JSONException e) {
                return "{\"kind\":0,\"lines\":[]}";
            }
        }

        /** 탭한 곡부터 그 폴더를 재생한다; 셔플이면 그 곡이 맨 앞. */
        @JavascriptInterface public void playTrack(String folderId, String trackId, boolean shuffle) {
            // An unknown folder or track id is silently ignored.
            List<Track> tracks = library.get(folderId);
            int i = tracks == null ? -1 : findById(tracks, trackId);
            if (i >= 0) hub.playFolder(tracks, i, shuffle);
        }
    }
}
