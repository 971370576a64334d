/*
 * Checks the library scan end to end through the activity and its bridge, using a temporary Music
 * folder that MediaProviderStub serves as the media provider. It covers folder grouping and order,
 * leaving out recordings, the empty library with a note when permission is missing, the push to
 * the page once permission is granted, and a tapped track that plays its folder and is remembered
 * for the next start.
 */
package com.lanteno.shmp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.webkit.WebView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private File music;

    @Before public void setUp() throws Exception {
        // b.mp3 is written before a.mp3 so that the order asserted below comes from sorting, and
        // the recording folder must not show up as a folder.
        music = Hosts.music(tmp, "팝/b.mp3", "팝/a.mp3", "가요/c.flac", "가요/notes.txt", "통화 녹음/call.m4a");
        app = RuntimeEnvironment.getApplication();
    }

    static MainActivity.Bridge bridgeOf(MainActivity a) {
        WebView web = a.findViewById(R.id.webview);
        // Returns the same Bridge object that the activity registered under "shmp3".
        return (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("shmp3");
    }

    private JSONObject startAndReadLibrary() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        return new JSONObject(bridgeOf(a).library());
    }

    @Test public void scanGroupsMusicByFolderWithoutRecordings() throws Exception {
        // Granted before the activity is built, so onCreate scans at once.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        JSONArray folders = startAndReadLibrary().getJSONArray("folders");
        assertEquals(2, folders.length());
        // 가요 sorts before 팝 by folder name, so it comes first.
        assertEquals("가요", folders.getJSONObject(0).getString("name"));
        JSONArray pop = folders.getJSONObject(1).getJSONArray("tracks");
        assertEquals("a.mp3", pop.getJSONObject(0).getString("fileName"));
        assertEquals("b.mp3", pop.getJSONObject(1).getString("fileName"));
        JSONObject a = pop.getJSONObject(0);
        // The expected title is the file name without its extension.
        assertEquals("a", a.getString("title"));
        assertEquals("팝", a.getString("folderName"));
        assertEquals(new File(music, "팝/a.mp3").getAbsolutePath(), a.getString("path"));
        // The content URI is the external audio collection with the row id appended.
        assertEquals("content://media/external/audio/media/" + a.getString("id"), a.getString("uri"));
        // Each file's bytes are its relative path in UTF-8: 팝 takes 3 bytes and "/a.mp3" takes 6,
        // giving 9.
        assertEquals(9, a.getLong("size"));
    }

    @Test public void withoutPermissionTheLibraryIsEmptyWithANote() throws Exception {
        // No permission is granted, so onCreate requests it and leaves the library empty.
        JSONObject lib = startAndReadLibrary();
        assertEquals(0, lib.getJSONArray("folders").length());
        assertTrue(lib.getString("note").contains("권한"));
    }

    @Test public void grantedLaterTheLibraryReachesThePage() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // Request code 1 equals REQ_PERMS, so the result is handled.
        a.onRequestPermissionsResult(1, new String[] { Manifest.permission.READ_MEDIA_AUDIO },
                new int[] { android.content.pm.PackageManager.PERMISSION_GRANTED });
        String js = Hosts.lastScript(a.findViewById(R.id.webview));
        // A non-empty folder array starts with "[{", so this shows the rescan reached the page.
        assertTrue(js, js.startsWith("window.onLibrary && onLibrary({\"folders\":[{"));
    }

    @Test public void trackTapPlaysItsFolderFromThatTrackAndResumesThere() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Folder 1 is 팝, which holds a.mp3 and b.mp3.
        JSONObject pop = new JSONObject(bridgeOf(a).library()).getJSONArray("folders").getJSONObject(1);
        JSONArray tracks = pop.getJSONArray("tracks");
        // Gives the player a length for each track so preparation succeeds.
        for (int i = 0; i < tracks.length(); i++) Hosts.playable(app, tracks.getJSONObject(i).getString("uri"), 1000);
        String second = tracks.getJSONObject(1).getString("id");

        bridgeOf(a).playTrack(pop.getString("id"), second, false);
        Hosts.idle();
        PlayerHub hub = PlayerHub.get(app);
        // Without shuffle the queue keeps folder order, so the tapped second track sits at index
        // 1.
        assertEquals(second, hub.currentTrack().id);
        assertEquals(1, hub.queueIndex());
        assertEquals(PlayerHub.ST_PLAYING, hub.playState());

        // With shuffle the tapped track is moved to the front, index 0.
        bridgeOf(a).playTrack(pop.getString("id"), second, true);
        Hosts.idle();
        assertEquals(second, hub.currentTrack().id);
        assertEquals(0, hub.queueIndex());
        assertTrue(hub.isShuffle());

        // The last folder and track survive a fresh hub, so they are kept outside the hub
        // instance.
        Hosts.resetHub();
        JSONObject lib = startAndReadLibrary();
        assertEquals(pop.getString("id"), lib.getString("lastFolderId"));
        assertEquals(second, lib.getString("lastTrackId"));
    }
}
