/*
 * Classifies an audio file as a recording by keyword match: the folder path and folder name,
 * joined with a slash, are searched for any entry of WORDS, and the file name only for NAME_WORDS.
 */
package com.lanteno.shmp3;

import java.util.Locale;

public final class RecordingFilter {
    private static final String[] WORDS = {"record", "voice", "call", "통화", "녹음"};
    private static final String[] NAME_WORDS = {"통화", "녹음"};

    private RecordingFilter() { }

    public static boolean isRecording(String folderPath, String folderName, String fileName) {
        // Null parts count as empty, and lowercasing with Locale.ROOT gives the same result on
        // every device locale.
        String where = (nz(folderPath) + "/" + nz(folderName)).toLowerCase(Locale.ROOT);
        for (String w : WORDS) if (where.contains(w)) return true;
        String name = nz(fileName).toLowerCase(Locale.ROOT);
        for (String w : NAME_WORDS) if (name.contains(w)) return true;
        return false;
    }

    private static String nz(String s) { return s == null ? "" : s; }
}
