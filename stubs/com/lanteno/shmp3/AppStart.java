/*
 * The start command: starts MainActivity in its host (Robolectric stands in for Android) and
 * prints what the page is handed. Run it with
 *   mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dmusic=FOLDER]
 * With -Dmusic the stand-in media provider serves the audio files under FOLDER and the read
 * permission is granted, so the library the page is handed is printed too. With -Dopen=URI (and
 * optionally -Dtype=MIME) the activity starts as a file manager would start it, with ACTION_VIEW.
 * Its name keeps the plain test command from running it.
 */
package com.lanteno.shmp3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test public void start() throws Exception {
        String music = System.getProperty("music");
        if (music != null && !music.isEmpty()) {
            MediaProviderStub.install(new File(music));
            shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        }
        String open = System.getProperty("open");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (open != null && !open.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(Uri.parse(open), System.getProperty("type"));
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = a.findViewById(R.id.webview);
        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("shmp3");
        System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("state: " + bridge.state());
        if (music == null || music.isEmpty()) return;
        System.out.println("library: " + bridge.library());
        // Each track is tapped in turn, and the lyrics the page then reads are printed.
        JSONArray folders = new JSONObject(bridge.library()).getJSONArray("folders");
        for (int f = 0; f < folders.length(); f++) {
            JSONArray tracks = folders.getJSONObject(f).getJSONArray("tracks");
            for (int t = 0; t < tracks.length(); t++) {
                bridge.playTrack(folders.getJSONObject(f).getString("id"), tracks.getJSONObject(t).getString("id"), false);
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("lyrics of " + tracks.getJSONObject(t).getString("fileName") + ": " + bridge.lyrics());
            }
        }
    }
}
