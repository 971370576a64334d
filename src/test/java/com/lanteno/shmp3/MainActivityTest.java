/*
 * Exercises the activity, the hub and the playback service against Robolectric's media player,
 * with a fresh hub for each test. It checks that the page loads with the bridge and JavaScript
 * enabled, that a folder goes from preparing to playing and follows next and pause from the
 * bridge, and that the page is handed each state. It also checks that a file which failed to open
 * is opened again on play, and that the foreground notification shows the title and switches the
 * toggle icon between pause and play.
 */
package com.lanteno.shmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Context ctx;

    @Before public void setUp() throws Exception {
        // The hub is a process-wide singleton, so state from other tests is dropped first.
        Hosts.resetHub();
        ctx = RuntimeEnvironment.getApplication();
    }

    private MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks the activity posted while starting.
        Hosts.idle();
        return a;
    }

    @Test public void startLoadsThePageWithTheBridge() {
        WebView web = start().findViewById(R.id.webview);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("shmp3") instanceof MainActivity.Bridge);
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test public void folderPlaysAndTheBridgeDrivesIt() throws Exception {
        MainActivity a = start();
        WebView web = a.findViewById(R.id.webview);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("shmp3");
        // These tracks are built directly rather than scanned, with file URIs that only the media
        // player needs to know.
        List<Track> tracks = Arrays.asList(
                Hosts.track("1", "첫 곡", "f", "file:///music/a.mp3"),
                Hosts.track("2", "둘째 곡", "f", "file:///music/b.mp3"));
        Hosts.playable(ctx, tracks.get(0).uri, 60000);
        Hosts.playable(ctx, tracks.get(1).uri, 50000);
        PlayerHub hub = PlayerHub.get(ctx);

        hub.playFolder(tracks, 0, false);
        // Runs only the posted start, so the player is still preparing and has not reached
        // playing.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask();   // the posted start only
        assertEquals(PlayerHub.ST_PREPARING, hub.playState());
        Hosts.idle();
        assertEquals(PlayerHub.ST_PLAYING, hub.playState());
        assertEquals("첫 곡", new JSONObject(bridge.state()).getJSONObject("track").getString("title"));

        // next moves to track "2", which then plays after the looper runs.
        bridge.next();
        Hosts.idle();
        assertEquals("2", hub.currentTrack().id);
        assertEquals(PlayerHub.ST_PLAYING, hub.playState());
        bridge.pause();
        Hosts.idle();
        assertEquals(PlayerHub.ST_PAUSED, hub.playState());

        // The pause caused the latest onState push; the JSON is cut out between the first '(' and
        // the last ')'.
        String js = Hosts.lastScript(web);
        assertTrue(js, js.startsWith("window.onState && onState("));
        JSONObject handed = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        assertEquals("paused", handed.getString("state"));
        assertEquals("둘째 곡", handed.getJSONObject("track").getString("title"));
    }

    @Test public void aFileThatFailedToOpenIsOpenedAgainOnPlay() {
        // No media info is registered for this URI yet, so opening it fails and lastError is set.
        Track t = Hosts.track("1", "없던 곡", "f", "file:///music/late.mp3");
        PlayerHub hub = PlayerHub.get(ctx);
        hub.playFolder(Arrays.asList(t), 0, false);
        Hosts.idle();
        assertEquals("파일을 열지 못했습니다", hub.lastError());
        // Once the URI is registered, play opens the file again instead of keeping the failure.
        Hosts.playable(ctx, t.uri, 60000);   // the file can be read now
        hub.play();
        Hosts.idle();
        assertEquals(PlayerHub.ST_PLAYING, hub.playState());
    }

    @Test public void notificationShowsTitleAndToggleIcon() {
        Track t = Hosts.track("1", "알림 곡", "f", "file:///music/n.mp3");
        Hosts.playable(ctx, t.uri, 60000);
        // The service is created with ACTION_START, and its start command runs only after playback
        // has begun.
        ServiceController<PlaybackService> sc = Robolectric.buildService(PlaybackService.class,
                new Intent(PlaybackService.ACTION_START)).create();
        PlayerHub hub = PlayerHub.get(ctx);
        hub.playFolder(Arrays.asList(t), 0, false);
        Hosts.idle();
        sc.startCommand(0, 1);
        Notification n = shadowOf(sc.get()).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals("알림 곡", n.extras.getString(Notification.EXTRA_TITLE));
        // Action 1 is the toggle; while playing it shows the pause icon.
        assertEquals(R.drawable.ic_pause, n.actions[1].getIcon().getResId());

        hub.pause();
        Hosts.idle();
        n = shadowOf(sc.get()).getLastForegroundNotification();
        // After the pause the notification is rebuilt with the play icon.
        assertEquals(R.drawable.ic_play, n.actions[1].getIcon().getResId());
    }
}
