/*
 * Holds lyrics as a kind flag, a source tag, an optional note and an ordered list of lines, each
 * with a start time in milliseconds or -1 when unsynced.
 */
package com.lanteno.shmp3;

import java.util.ArrayList;
import java.util.List;

/**
 * Lyrics as they reach the UI: a kind (none, plain, synced), a source tag and
 * the individual lines.
 */
public final class Lyrics {
    public static final int KIND_NONE = 0;
    public static final int KIND_PLAIN = 1;
    public static final int KIND_SYNCED = 2;

    public static final class Line {
        /** Start time in ms; -1 for plain (unsynced) lines. */
        public final int time;
        public final String text;

        public Line(int time, String text) {
            this.time = time;
            this.text = text;
        }
    }

    public int kind = KIND_NONE;
    public String source = "";   // "lrc", "id3"
    public String note = "";     // short human note
    public final List<Line> lines = new ArrayList<Line>();

    public Lyrics(int kind, String source) {
        this.kind = kind;
        this.source = (source == null) ? "" : source;
    }

    /**
     * A NONE kind counts as empty even if lines were added, and so does any kind with no lines.
     */
    public boolean isEmpty() {
        return kind == KIND_NONE || lines.isEmpty();
    }

    /**
     * A null text is stored as an empty string, so plainText and other readers of lines never see
     * null.
     */
    public void add(int time, String text) {
        lines.add(new Line(time, (text == null) ? "" : text));
    }

    /** Plain text, one line per Line. */
    public String plainText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) sb.append('\n');
            sb.append(lines.get(i).text);
        }
        return sb.toString();
    }

    /**
     * Builds an empty NONE result that carries only a note; a null note becomes empty.
     */
    public static Lyrics none(String note) {
        Lyrics l = new Lyrics(KIND_NONE, "");
        l.note = (note == null) ? "" : note;
        return l;
    }
}
