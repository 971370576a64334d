/*
 * Turns raw lyric sources into Lyrics. parseLrc reads LRC text into synced lines when any
 * timestamp is present, and into plain lines otherwise. parseId3 walks the frames of an ID3v2 tag
 * until a USLT (or v2.2 ULT) frame yields lines: it reads the header, skips any extended header,
 * undoes unsynchronisation on a copy when flagged, and hands each lyric frame body to parseUslt,
 * which skips the descriptor and decodes the text by its encoding byte. Malformed input ends in
 * Lyrics.none rather than an exception, with syncsafe, beInt and the Bytes view doing the
 * byte-level reading.
 */
package com.lanteno.shmp3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-Java lyric parsing: LRC timed lyrics, plain text, and the USLT lyric
 * frames embedded in ID3v2 tags. No Android dependencies.
 *
 * Contract: parsing never throws on malformed input -- it degrades to an
 * empty result.
 */
public final class LyricsParser {
    private LyricsParser() { }

    /**
     * Matches [mm:ss] with an optional 1 to 3 digit fraction after '.' or ':', and allows 1 to 3
     * minute digits.
     */
    private static final Pattern LRC_TS =
            Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\]");
    /**
     * Only the first [offset:] tag is used; its value in ms is added to every timestamp.
     */
    private static final Pattern LRC_OFFSET =
            Pattern.compile("\\[offset:\\s*([+-]?\\d+)\\s*\\]", Pattern.CASE_INSENSITIVE);

    // ==================== LRC ====================

    public static Lyrics parseLrc(String text) {
        if (text == null || text.isEmpty()) return Lyrics.none("");
        // CRLF and lone CR both become LF, and a leading byte-order mark is dropped so it cannot
        // hide a tag on the first line.
        String norm = text.replace("\r\n", "\n").replace('\r', '\n');
        if (norm.length() > 0 && norm.charAt(0) == '\uFEFF') norm = norm.substring(1);

        int offset = 0;
        Matcher om = LRC_OFFSET.matcher(norm);
        if (om.find()) {
            // An offset too large for an int fails to parse and leaves the offset at 0.
            try { offset = Integer.parseInt(om.group(1)); } catch (Exception ignored) { }
        }

        List<Lyrics.Line> timed = new ArrayList<Lyrics.Line>();
        List<String> plain = new ArrayList<String>();
        boolean anyTimestamp = false;
        for (String raw : norm.split("\n", -1)) {
            String line = raw.trim();
            if (line.isEmpty()) continue;
            List<Integer> times = new ArrayList<Integer>();
            Matcher m = LRC_TS.matcher(line);
            int lastEnd = 0;
            while (m.find()) {
                times.add(toMillis(m.group(1), m.group(2), m.group(3)));
                lastEnd = m.end();
            }
            // The body is the text after the last timestamp match, so "[00:12.00][01:30.50]Chorus"
            // gives two lines, at 12000 and 90500 ms, both reading "Chorus".
            String body = line.substring(lastEnd).trim();
            // Untimed lines are collected but used only when the whole text has no timestamp; once
            // any line is timed, untimed text is discarded.
            if (times.isEmpty()) {
                // A metadata tag ([ar:], [ti:], ...) is not a lyric line.
                if (!isMetadataTag(line)) {
                    plain.add(line);
                }
                continue;
            }
            anyTimestamp = true;
            for (int t : times) {
                // Example: with [offset:-500], a line at 300 ms would become -200 and is clamped
                // to 0.
                timed.add(new Lyrics.Line(Math.max(0, t + offset), body));
            }
        }
        if (!anyTimestamp) {
            if (plain.isEmpty()) return Lyrics.none("");
            Lyrics out = new Lyrics(Lyrics.KIND_PLAIN, "lrc");
            for (String p : plain) out.lines.add(new Lyrics.Line(-1, p));
            return out;
        }
        // Collections.sort is stable, so lines sharing a time keep their order in the file.
        Collections.sort(timed, new Comparator<Lyrics.Line>() {
            @Override public int compare(Lyrics.Line a, Lyrics.Line b) {
                return Integer.compare(a.time, b.time);
            }
        });
        Lyrics out = new Lyrics(Lyrics.KIND_SYNCED, "lrc");
        for (Lyrics.Line l : timed) {
            int n = out.lines.size();
            // collapse exact duplicate timestamps with empty text (blank [00:00.00])
            if (n > 0 && out.lines.get(n - 1).time == l.time && l.text.isEmpty()) continue;
            out.lines.add(l);
        }
        if (out.lines.isEmpty()) return Lyrics.none("");
        return out;
    }

    private static boolean isMetadataTag(String line) {
        String lower = line.toLowerCase();
        return lower.startsWith("[ar:") || lower.startsWith("[ti:")
                || lower.startsWith("[al:") || lower.startsWith("[by:")
                || lower.startsWith("[re:") || lower.startsWith("[ve:")
                || lower.startsWith("[length:") || lower.startsWith("[offset:");
    }

    /**
     * Fractions are scaled by digit count: "5" and "50" are both 500 ms and "005" is 5 ms, so
     * [01:02.5] gives (60 + 2) * 1000 + 500 = 62500.
     */
    private static int toMillis(String mm, String ss, String frac) {
        int m = parseInt(mm);
        int s = parseInt(ss);
        int ms = 0;
        if (frac != null) {
            if (frac.length() == 1) ms = parseInt(frac) * 100;
            else if (frac.length() == 2) ms = parseInt(frac) * 10;
            else ms = parseInt(frac);
        }
        return (m * 60 + s) * 1000 + ms;
    }

    private static int parseInt(String s) {
        // Any unparsable value reads as 0.
        try { return Integer.parseInt(s); } catch (Exception e) { return 0; }
    }

    // ==================== ID3v2 USLT ====================

    /** Parses the first ID3v2 tag of an MP3 and returns its USLT, if any. */
    public static Lyrics parseId3(byte[] data) {
        // The 10-byte header holds "ID3", the major version at byte 3, flags at byte 5 and, at
        // bytes 6 to 9, a syncsafe tag size that excludes the header.
        if (data == null || data.length < 10) return Lyrics.none("");
        if (data[0] != 'I' || data[1] != 'D' || data[2] != '3') return Lyrics.none("");
        int major = data[3] & 0xFF;
        int flags = data[5] & 0xFF;
        int tagSize = syncsafe(data, 6, 4);
        if (tagSize <= 0) return Lyrics.none("");
        // limit never passes the end of the array, so a tag size larger than the data is cut short
        // rather than read past.
        int limit = Math.min(data.length, 10 + tagSize);
        int p = 10;
        // A version 4 extended header size counts its own 4 size bytes; a version 3 size does not,
        // hence the extra 4.
        if ((flags & 0x40) != 0) { // extended header
            if (major == 4) {
                if (p + 4 > limit) return Lyrics.none("");
                p += syncsafe(data, p, 4);
            } else {
                if (p + 4 > limit) return Lyrics.none("");
                int ext = beInt(data, p, 4);
                // A negative size, or one running past the tag, would move p outside the array.
                if (ext < 0 || ext > limit - p - 4) return Lyrics.none("");
                p += 4 + ext;
            }
        }
        boolean unsync = (flags & 0x80) != 0;
        boolean v22 = (major == 2);
        int headerLen = v22 ? 6 : 10;
        Bytes tag = new Bytes(data, limit);
        // Dropping the inserted zero bytes shortens the data, so limit switches to the length of
        // the de-unsynchronised copy.
        if (unsync) {
            tag = deUnsync(tag);
            limit = tag.length;
        }
        while (p + headerLen <= limit) {
            String id;
            int size;
            int frameFlags = 0;
            // Version 2.2 frame headers are 6 bytes (a 3-character id and a 24-bit size); later
            // versions use 10 bytes (a 4-character id, a 32-bit size and two flag bytes), and the
            // size is syncsafe only in version 4.
            if (v22) {
                id = new String(tag.buf, tag.off + p, 3, StandardCharsets.ISO_8859_1);
                if (id.equals("\0\0\0")) break; // padding
                size = ((tag.buf[tag.off + p + 3] & 0xFF) << 16)
                     | ((tag.buf[tag.off + p + 4] & 0xFF) << 8)
                     | (tag.buf[tag.off + p + 5] & 0xFF);
            } else {
                id = new String(tag.buf, tag.off + p, 4, StandardCharsets.ISO_8859_1);
                if (id.charAt(0) == 0) break; // padding
                size = (major == 4)
                        ? syncsafe(tag.buf, tag.off + p + 4, 4)
                        : beInt(tag.buf, tag.off + p + 4, 4);
                // The second flag byte holds the format flags, whose lowest bit is tested below.
                frameFlags = tag.buf[tag.off + p + 9] & 0xFF;
            }
            p += headerLen;
            // A zero or negative size, or a frame running past the tag, stops the walk, since the
            // next frame's position depends on this size. The bound is tested as limit - p so that
            // a size near the int maximum cannot wrap the sum.
            if (size <= 0 || size > limit - p) break;
            if (id.equals("USLT") || id.equals("ULT")) {
                int fo = p;
                int fsize = size;
                if (!v22 && major == 4 && (frameFlags & 0x01) != 0 && fsize > 4) {
                    // data length indicator (syncsafe) prepended
                    fo += 4;
                    fsize -= 4;
                }
                Lyrics l = parseUslt(tag.buf, tag.off + fo, fsize);
                // A lyric frame that decodes to nothing does not end the search; the walk moves on
                // to the next frame.
                if (l != null && !l.lines.isEmpty()) return l;
            }
            p += size;
        }
        return Lyrics.none("");
    }

    private static Lyrics parseUslt(byte[] buf, int off, int len) {
        // The frame starts with an encoding byte and a 3-byte language code, so fewer than 5 bytes
        // cannot hold any text.
        if (len < 5) return null;
        int enc = buf[off] & 0xFF;
        int p = off + 4; // skip encoding + language
        // skip content descriptor (null-terminated, per encoding)
        if (enc == 1 || enc == 2) {
            // UTF-16: look for a 0x0000 on an even boundary
            for (; p + 1 < off + len; p += 2) {
                // The scan steps two bytes at a time from the descriptor's start, staying on
                // UTF-16 code unit boundaries.
                if (buf[p] == 0 && buf[p + 1] == 0) { p += 2; break; }
            }
        } else {
            while (p < off + len && buf[p] != 0) p++;
            // Steps past the terminating zero; with no terminator, p ends beyond the frame and the
            // check below returns null.
            p++;
        }
        if (p >= off + len) return null;
        String text = decode(buf, p, off + len - p, enc);
        if (text == null) return null;
        text = text.replace("\r\n", "\n").replace('\r', '\n');
        while (text.endsWith("\0")) text = text.substring(0, text.length() - 1);
        if (text.trim().isEmpty()) return null;
        Lyrics out = new Lyrics(Lyrics.KIND_PLAIN, "id3");
        // split with limit -1 keeps empty lines, so blank lines between verses survive; only the
        // leading and trailing ones are removed below.
        for (String line : text.split("\n", -1)) out.lines.add(new Lyrics.Line(-1, line));
        // strip leading/trailing blank lines
        while (!out.lines.isEmpty() && out.lines.get(0).text.trim().isEmpty()) {
            out.lines.remove(0);
        }
        while (!out.lines.isEmpty()
                && out.lines.get(out.lines.size() - 1).text.trim().isEmpty()) {
            out.lines.remove(out.lines.size() - 1);
        }
        return out;
    }

    /**
     * Encoding byte 0 is ISO-8859-1, 3 is UTF-8, and 1 or 2 is UTF-16; any other value, an empty
     * range or a decoding exception gives an empty string.
     */
    private static String decode(byte[] buf, int off, int len, int enc) {
        if (len <= 0) return "";
        try {
            if (enc == 0) return new String(buf, off, len, StandardCharsets.ISO_8859_1);
            if (enc == 3) return new String(buf, off, len, StandardCharsets.UTF_8);
            if (enc == 1 || enc == 2) {
                Charset cs = StandardCharsets.UTF_16BE; // v2.4 enc=2 is BOM-less BE
                int start = off;
                int n = len;
                if (len >= 2) {
                    int b0 = buf[off] & 0xFF;
                    int b1 = buf[off + 1] & 0xFF;
                    // A byte-order mark picks the byte order and is skipped; with two or more
                    // bytes and no mark, the text is read as big-endian.
                    if (b0 == 0xFF && b1 == 0xFE) { cs = StandardCharsets.UTF_16LE; start += 2; n -= 2; }
                    else if (b0 == 0xFE && b1 == 0xFF) { cs = StandardCharsets.UTF_16BE; start += 2; n -= 2; }
                } else if (enc == 1) {
                    cs = StandardCharsets.UTF_16LE; // no BOM: assume LE
                }
                return new String(buf, start, n, cs);
            }
        } catch (Exception ignored) { }
        return "";
    }

    // ==================== bit helpers ====================

    private static int syncsafe(byte[] b, int off, int n) {
        // Each byte contributes its low 7 bits, so bytes 00 00 02 01 give 2 * 128 + 1 = 257.
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 7) | (b[off + i] & 0x7F);
        return v;
    }

    private static int beInt(byte[] b, int off, int n) {
        // Each byte contributes all 8 bits, high byte first, so bytes 00 00 01 00 give 256.
        int v = 0;
        for (int i = 0; i < n; i++) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /**
     * A window of length bytes starting at off in buf; every view built in this class starts at 0.
     */
    private static final class Bytes {
        final byte[] buf;
        final int off;
        final int length;

        Bytes(byte[] buf, int length) {
            this(buf, 0, length);
        }

        Bytes(byte[] buf, int off, int length) {
            this.buf = buf;
            this.off = off;
            this.length = length;
        }
    }

    /** Removes ID3v2 unsynchronisation (FF 00 -> FF). Returns a length-bounded view. */
    private static Bytes deUnsync(Bytes in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            byte b = in.buf[in.off + i];
            out.write(b);
            // After an FF is written, a following 00 is skipped, so FF 00 E0 becomes FF E0; an FF
            // at the very end is copied as is.
            if ((b & 0xFF) == 0xFF && i + 1 < in.length && in.buf[in.off + i + 1] == 0) i++;
        }
        byte[] r = out.toByteArray();
        return new Bytes(r, r.length);
    }

    // ==================== byte helpers ====================

    /** Latin-1 copy: treats each byte as a char, so byte-offset == char-offset. */
    static String raw(byte[] b) {
        // Every byte value maps to exactly one char, so no input byte is lost or replaced.
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    /**
     * Copies the parts in argument order into one new zero-filled array whose length is the sum of
     * theirs.
     */
    static byte[] concat(byte[]... parts) {
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int o = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, o, p.length);
            o += p.length;
        }
        return out;
    }
}
