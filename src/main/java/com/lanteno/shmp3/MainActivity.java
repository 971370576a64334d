/*
 * The app's one screen: a WebView that shows assets/index.html and drives PlayerHub through the
 * JavaScript bridge; every hub change is handed to the page as PlayerHub.toJson.
 */
package com.lanteno.shmp3;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MainActivity extends Activity {
    private WebView web;
    private PlayerHub hub;
    private static final int REQ_PERMS = 1;
    /** 폴더 id → 곡들; 스캔 전이나 권한이 없으면 비어 있다. */
    private Map<String, List<Track>> library = new LinkedHashMap<>();
    private String libraryNote = "";

    /** 허브 상태가 바뀔 때마다 페이지에 새 상태를 넘긴다. */
    private final Runnable onHubChange = () -> {
        if (web != null) web.post(() -> web.evaluateJavascript(
                "window.onState && onState(" + hub.toJson() + ")", null));
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_main);
        hub = PlayerHub.get(this);
        web = findViewById(R.id.webview);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), "shmp3");
        hub.addListener(onHubChange);
        String[] perms = Build.VERSION.SDK_INT >= 33
                ? new String[] { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS }
                : new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
        if (checkSelfPermission(perms[0]) == PackageManager.PERMISSION_GRANTED) {
            library = MusicLibrary.scan(getContentResolver());
        } else {
            libraryNote = "음악 파일을 읽을 권한이 없어 라이브러리가 비어 있습니다";
            requestPermissions(perms, REQ_PERMS);
        }
        web.loadUrl("file:///android_asset/index.html");
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        if (req != REQ_PERMS || results.length == 0
                || results[0] != PackageManager.PERMISSION_GRANTED) return;
        library = MusicLibrary.scan(getContentResolver());
        libraryNote = "";
        web.evaluateJavascript("window.onLibrary && onLibrary(" + libraryJson() + ")", null);
    }

    private String libraryJson() {
        try {
            return MusicLibrary.toJson(library, hub.lastFolderId(), hub.lastTrackId(), libraryNote).toString();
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
        @JavascriptInterface public void play() { hub.play(); }
        @JavascriptInterface public void pause() { hub.pause(); }
        @JavascriptInterface public void toggle() { hub.toggle(); }
        @JavascriptInterface public void next() { hub.next(false); }
        @JavascriptInterface public void prev() { hub.prev(); }
        @JavascriptInterface public void seekTo(int ms) { hub.seekTo(ms); }
        @JavascriptInterface public void stop() { hub.stop(); }
        @JavascriptInterface public void setShuffle(boolean on) { hub.setShuffle(on); }
        @JavascriptInterface public void setRepeat(int mode) { hub.setRepeat(mode); }
        @JavascriptInterface public String state() { return hub.toJson().toString(); }
        @JavascriptInterface public String library() { return libraryJson(); }

        /** 재생 중인 곡의 가사: 옆의 .lrc, 없으면 ID3 USLT, 그것도 없으면 안내 문구. */
        @JavascriptInterface public String lyrics() {
            try {
                return LyricsLoader.toJson(LyricsLoader.load(getContentResolver(), hub.currentTrack())).toString();
            } catch (JSONException e) {
                return "{\"kind\":0,\"lines\":[]}";
            }
        }

        /** 탭한 곡부터 그 폴더를 재생한다; 셔플이면 그 곡이 맨 앞. */
        @JavascriptInterface public void playTrack(String folderId, String trackId, boolean shuffle) {
            List<Track> tracks = library.get(folderId);
            if (tracks == null) return;
            for (int i = 0; i < tracks.size(); i++) {
                if (tracks.get(i).id.equals(trackId)) { hub.playFolder(tracks, i, shuffle); return; }
            }
        }
    }
}
