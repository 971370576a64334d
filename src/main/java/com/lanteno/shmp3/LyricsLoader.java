/*
 * Finds the lyrics of one track: a .lrc file beside the audio file, else the USLT frame of the
 * file's ID3v2 tag, else Lyrics.none with a short note. toJson is what the page is handed.
 */
package com.lanteno.shmp3;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LyricsLoader {
    private LyricsLoader() { }

    public static Lyrics load(ContentResolver cr, Track t) {
        if (t == null) return Lyrics.none("재생 중인 곡이 없습니다");
        Lyrics l = LyricsParser.parseLrc(readLrc(t.path));
        if (l.isEmpty()) l = LyricsParser.parseId3(readId3(cr, t.uri));
        return l.isEmpty() ? Lyrics.none("가사가 없습니다") : l;
    }

    /** 같은 경로에 확장자만 .lrc인 파일; 없거나 못 읽으면 null. */
    private static String readLrc(String path) {
        if (path == null || path.isEmpty()) return null;
        int dot = path.lastIndexOf('.');
        File f = new File((dot > path.lastIndexOf('/') ? path.substring(0, dot) : path) + ".lrc");
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 파일 머리의 ID3v2 태그 전체(헤더 10바이트 + 헤더가 말하는 크기); 없으면 null. */
    private static byte[] readId3(ContentResolver cr, String uri) {
        if (uri == null || uri.isEmpty()) return null;
        try (InputStream in = cr.openInputStream(Uri.parse(uri))) {
            if (in == null) return null;
            DataInputStream din = new DataInputStream(in);
            byte[] head = new byte[10];
            din.readFully(head);
            if (head[0] != 'I' || head[1] != 'D' || head[2] != '3') return null;
            int size = 0;
            for (int i = 6; i < 10; i++) size = (size << 7) | (head[i] & 0x7F);
            byte[] tag = Arrays.copyOf(head, 10 + size);
            // 파일이 태그보다 짧으면 읽은 만큼만 넘긴다; 파서가 잘린 태그를 다룬다.
            int n = 10;
            for (int r; n < tag.length && (r = din.read(tag, n, tag.length - n)) > 0; ) n += r;
            return Arrays.copyOf(tag, n);
        } catch (Exception e) {
            return null;
        }
    }

    public static JSONObject toJson(Lyrics l) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("kind", l.kind);
        o.put("source", l.source);
        o.put("note", l.note);
        JSONArray lines = new JSONArray();
        for (Lyrics.Line line : l.lines) {
            lines.put(new JSONObject().put("time", line.time).put("text", line.text));
        }
        o.put("lines", lines);
        return o;
    }
}
