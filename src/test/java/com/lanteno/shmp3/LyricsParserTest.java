/*
 * Unit tests for LyricsParser that build ID3v2 tags byte by byte, with no device needed. The LRC
 * test checks offsets, several timestamps on one line, sorting, a byte-order mark, CRLF and
 * untimed text. The ID3 tests cover unsynchronisation, UTF-16 text, v2.2, v2.3 and v2.4 frame
 * layouts, and a lyric frame that is not the first frame. The last test checks that each malformed
 * case gives KIND_NONE rather than an exception.
 */
package com.lanteno.shmp3;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class LyricsParserTest {
    /** An ID3v2 tag: header with the syncsafe size, then the frames. */
    static byte[] tag(int major, int flags, byte[] frames) {
        // The tag size is syncsafe: 7 bits per byte with the top bit clear. For example, n = 200
        // gives 0, 0, 1, 72, because 200 >> 7 = 1 and 200 & 0x7F = 72.
        int n = frames.length;
        byte[] head = { 'I', 'D', '3', (byte) major, 0, (byte) flags,
                (byte) ((n >> 21) & 0x7F), (byte) ((n >> 14) & 0x7F), (byte) ((n >> 7) & 0x7F), (byte) (n & 0x7F) };
        return LyricsParser.concat(head, frames);
    }

    /** A v2.3 frame: 4-character id, big-endian size, two flag bytes. */
    static byte[] frame3(String id, byte[] body) {
        int n = body.length;
        // In v2.3 the frame size is a plain 32-bit big-endian number, not syncsafe, and both flag
        // bytes are zero.
        byte[] head = { (byte) id.charAt(0), (byte) id.charAt(1), (byte) id.charAt(2), (byte) id.charAt(3),
                (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n, 0, 0 };
        return LyricsParser.concat(head, body);
    }

    private static byte[] latin1Uslt(String text) {
        // The USLT body is encoding byte 0 (Latin-1), language "eng", an empty descriptor ended by
        // 0, and then the text.
        return LyricsParser.concat(new byte[] { 0, 'e', 'n', 'g', 0 }, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test public void lrcRules() {
        Lyrics off = LyricsParser.parseLrc("[offset:+500]\n[00:01.00]a\n");
        // The offset is added to each time: 1000 + 500 = 1500.
        assertEquals(1500, off.lines.get(0).time);

        // Each timestamp on a line gives a line of its own, and the result is sorted by time:
        // 12000 후렴, 20000 절, 90500 후렴, where 01:30.50 is 90 s + 500 ms.
        Lyrics many = LyricsParser.parseLrc("[00:12.00][01:30.50]후렴\n[00:20.00]절\n");
        assertEquals(3, many.lines.size());
        assertEquals(12000, many.lines.get(0).time);
        assertEquals("절", many.lines.get(1).text);
        assertEquals(90500, many.lines.get(2).time);
        assertEquals("후렴", many.lines.get(2).text);

        // The byte-order mark and the [ar:] tag are dropped and CRLF becomes \n; with no
        // timestamps the result is plain text.
        Lyrics plain = LyricsParser.parseLrc("\uFEFF[ar:x]\r\n첫 줄\r\n둘째 줄");
        assertEquals(Lyrics.KIND_PLAIN, plain.kind);
        assertEquals("첫 줄\n둘째 줄", plain.plainText());
    }

    @Test public void id3Rules() throws Exception {
        // unsynchronisation: each FF of the tag is followed by an inserted 00
        byte[] frames = frame3("USLT", latin1Uslt("\u00ffb"));
        ByteArrayOutputStream unsync = new ByteArrayOutputStream();
        // Header flag 0x80 marks unsynchronisation; the ÿ in the text is byte 0xFF, so a 00 is
        // inserted after it, and the parser must remove it again.
        for (byte b : frames) { unsync.write(b); if ((b & 0xFF) == 0xFF) unsync.write(0); }
        assertEquals("\u00ffb", LyricsParser.parseId3(tag(3, 0x80, unsync.toByteArray())).plainText());

        // UTF-16 with a byte-order mark, descriptor empty
        byte[] utf16 = LyricsParser.concat(new byte[] { 1, 'k', 'o', 'r', (byte) 0xFF, (byte) 0xFE, 0, 0 },
                "\uFEFF가사".getBytes(StandardCharsets.UTF_16LE));
        assertEquals("가사", LyricsParser.parseId3(tag(3, 0, frame3("USLT", utf16))).plainText());

        // v2.2: ULT with a 3-character id and a 24-bit size
        byte[] body = latin1Uslt("old");
        // A v2.2 frame header is 6 bytes: a 3-character id and a 3-byte size.
        byte[] ult = LyricsParser.concat(new byte[] { 'U', 'L', 'T', 0, 0, (byte) body.length }, body);
        assertEquals("old", LyricsParser.parseId3(tag(2, 0, ult)).plainText());

        // v2.4: a data length indicator before the body, flagged in the second flag byte
        byte[] dli = LyricsParser.concat(new byte[] { 0, 0, 0, (byte) body.length }, body);
        // The last flag byte 1 marks a data length indicator, so four length bytes come before the
        // body, and the frame size counts them too.
        byte[] v24 = LyricsParser.concat(new byte[] { 'U', 'S', 'L', 'T', 0, 0, 0, (byte) dli.length, 0, 1 }, dli);
        assertEquals("old", LyricsParser.parseId3(tag(4, 0, v24)).plainText());

        // a lyric frame that comes after another frame is still found
        byte[] two = LyricsParser.concat(frame3("TIT2", new byte[] { 0, 'T' }), frame3("USLT", body));
        assertEquals("old", LyricsParser.parseId3(tag(3, 0, two)).plainText());
    }

    @Test public void malformedTagsGiveNone() {
        byte[] body = latin1Uslt("lost");
        byte[] past = frame3("USLT", body);
        // Byte 7 is the low byte of the frame size; adding 50 makes the frame claim more bytes
        // than the tag holds.
        past[7] = (byte) (body.length + 50); // frame runs past the tag
        assertEquals(Lyrics.KIND_NONE, LyricsParser.parseId3(tag(3, 0, past)).kind);
        // Only four bytes, fewer than a full 10-byte header.
        assertEquals(Lyrics.KIND_NONE, LyricsParser.parseId3(new byte[] { 'I', 'D', '3', 3 }).kind);
        byte[] huge = frame3("USLT", body);
        // Frame size bytes of 7F FF FF put the size close to Integer.MAX_VALUE, where adding the
        // header length would overflow an int.
        huge[4] = 0x7F; huge[5] = (byte) 0xFF; huge[6] = (byte) 0xFF; // size near the int maximum
        assertEquals(Lyrics.KIND_NONE, LyricsParser.parseId3(tag(3, 0, huge)).kind);
        // Flag 0x40 announces an extended header, and these bytes give it a size that does not fit
        // in the tag.
        byte[] badExtended = LyricsParser.concat(new byte[] { -1, -1, -1, -16, 0, 0, 0, 0, 0, 0 }, frame3("USLT", body));
        assertEquals(Lyrics.KIND_NONE, LyricsParser.parseId3(tag(3, 0x40, badExtended)).kind);
        // The descriptor is never ended by 0, so the text cannot be found.
        byte[] noTerminator = { 0, 'e', 'n', 'g', 'a', 'b', 'c' };
        assertEquals(Lyrics.KIND_NONE, LyricsParser.parseId3(tag(3, 0, frame3("USLT", noTerminator))).kind);
        // Only metadata tags and no lyric lines, so the result is none.
        assertEquals(Lyrics.KIND_NONE, LyricsParser.parseLrc("[ar:x]\n[ti:y]").kind);
    }
}
