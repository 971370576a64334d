/*
 * The app's one screen: a WebView that shows assets/index.html and drives PlayerHub through the
 * JavaScript bridge; every hub change is handed to the page as PlayerHub.toJson.
 */
package com.lanteno.shmp3;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class MainActivity extends Activity {
    private WebView web;
    private PlayerHub hub;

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
        web.loadUrl("file:///android_asset/index.html");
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
    }
}
