/*
 * What the host does in these tests: reset the process-wide PlayerHub, give Robolectric's media
 * player the info for a track, run the main looper, and read what the page was handed.
 */
package com.lanteno.shmp3;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.rules.TemporaryFolder;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

final class Hosts {
    private Hosts() { }

    /** PlayerHub is a process-wide singleton: every test starts with a fresh one. */
    static void resetHub() throws Exception {
        Field f = PlayerHub.class.getDeclaredField("inst");
        f.setAccessible(true);
        f.set(null, null);
        ShadowMediaPlayer.resetStaticState();
    }

    /**
     * A fresh hub and a Music folder served by the stand-in media provider, holding the given
     * files (each file's bytes are its relative path).
     */
    static File music(TemporaryFolder tmp, String... files) throws Exception {
        resetHub();
        File music = tmp.newFolder("Music");
        for (String rel : files) {
            File f = new File(music, rel);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), rel.getBytes("UTF-8"));
        }
        MediaProviderStub.install(music);
        return music;
    }

    /** The host's part: Robolectric's player knows each data source's length. */
    static void playable(Context ctx, String uri, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, Uri.parse(uri)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static Track track(String id, String title, String folderId, String uri) {
        Track t = new Track();
        t.id = id; t.title = title; t.folderId = folderId; t.folderName = "폴더 " + folderId; t.uri = uri;
        return t;
    }

    /** The last script handed to the page with evaluateJavascript. */
    static String lastScript(WebView web) {
        return shadowOf(web).getLastEvaluatedJavascript();
    }
}
