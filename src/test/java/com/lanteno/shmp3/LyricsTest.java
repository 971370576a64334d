/*
 * Follows lyrics from files on disk to the JSON the page reads: each test writes a track, and
 * maybe a .lrc beside it, into a temporary Music folder, starts the activity, plays that track
 * through the bridge and calls bridge.lyrics(). The three cases are a synced sidecar .lrc, an ID3
 * USLT frame used when the sidecar has no lines, and the note given when neither source has
 * lyrics.
 */
package com.lanteno.shmp3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
public class LyricsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File music;

    @Before public void setUp() throws Exception {
        // The Music folder starts empty; each test writes its files before the activity starts so
        // the scan sees them.
        music = Hosts.music(tmp);
        Application app = RuntimeEnvironment.getApplication();
        // Granted before any activity is created, so onCreate scans the folder.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
    }

    private void write(String rel, byte[] data) throws Exception {
        File f = new File(music, rel);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** The page's tap on the folder's only track, then what the page reads for its lyrics. */
    private JSONObject lyricsOfOnlyTrack() throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        JSONObject folder = new JSONObject(LibraryTest.bridgeOf(a).library()).getJSONArray("folders").getJSONObject(0);
        JSONObject track = folder.getJSONArray("tracks").getJSONObject(0);
        // The track needs a known length before it can be prepared and become the current track.
        Hosts.playable(RuntimeEnvironment.getApplication(), track.getString("uri"), 1000);
        LibraryTest.bridgeOf(a).playTrack(folder.getString("id"), track.getString("id"), false);
        Hosts.idle();
        return new JSONObject(LibraryTest.bridgeOf(a).lyrics());
    }

    @Test public void sidecarLrcReachesThePageAsSyncedLines() throws Exception {
        write("가요/a.mp3", "audio".getBytes());
        // The lines are written out of order and with a [ti:] tag; the result has two lines sorted
        // by time.
        write("가요/a.lrc", "[ti:제목]\n[00:02.00]둘째 줄\n[00:01.00]첫 줄\n".getBytes(StandardCharsets.UTF_8));
        JSONObject l = lyricsOfOnlyTrack();
        assertEquals(Lyrics.KIND_SYNCED, l.getInt("kind"));
        JSONArray lines = l.getJSONArray("lines");
        assertEquals(2, lines.length());
        assertEquals(1000, lines.getJSONObject(0).getInt("time"));
        assertEquals("첫 줄", lines.getJSONObject(0).getString("text"));
    }

    @Test public void id3UsltWithoutUsableSidecarReachesThePageAsPlainLines() throws Exception {
        // Encoding byte 3 is UTF-8, followed by language "kor" and an empty descriptor.
        byte[] body = LyricsParser.concat(new byte[] { 3, 'k', 'o', 'r', 0 }, "하나\n둘".getBytes(StandardCharsets.UTF_8));
        // The tag goes in front of the audio bytes, so readId3 finds "ID3" at the start of the
        // file.
        write("가요/b.mp3", LyricsParser.concat(LyricsParserTest.tag(3, 0, LyricsParserTest.frame3("USLT", body)),
                "audio".getBytes()));
        // This sidecar has only a metadata tag and yields no lines, so load falls through to the
        // ID3 frame.
        write("가요/b.lrc", "[ar:가수]\n".getBytes(StandardCharsets.UTF_8));
        JSONObject l = lyricsOfOnlyTrack();
        assertEquals(Lyrics.KIND_PLAIN, l.getInt("kind"));
        assertEquals("id3", l.getString("source"));
        assertEquals("둘", l.getJSONArray("lines").getJSONObject(1).getString("text"));
        // Plain lines carry time -1.
        assertEquals(-1, l.getJSONArray("lines").getJSONObject(1).getInt("time"));
    }

    @Test public void neitherGivesTheNote() throws Exception {
        // The file starts with the ID3 marker but is no valid tag, and there is no .lrc.
        write("가요/c.mp3", "ID3 not really a tag".getBytes());
        JSONObject l = lyricsOfOnlyTrack();
        assertEquals(Lyrics.KIND_NONE, l.getInt("kind"));
        assertEquals("가사가 없습니다", l.getString("note"));
        assertEquals(0, l.getJSONArray("lines").length());
    }
}
