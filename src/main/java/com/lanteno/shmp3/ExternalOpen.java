/*
 * Decides whether a URI handed in from outside the app should be played as audio, then derives
 * what the player needs from it: a file name, a best-effort storage path, a display title and
 * artist, and a prefixed track id. accept combines the scheme check, the reported MIME type and
 * the file-name extension. fileNameFromUri and storagePathFromUri produce the path and name that
 * matchLibrary uses to find the same file already in the library, trying the URI first, then the
 * path, then a unique name. Every method is static and stateless, and null input yields false, an
 * empty string, a fallback label or -1.
 */
package com.lanteno.shmp3;

import java.net.URLDecoder;
import java.util.List;
import java.util.Locale;

/**
 * Pure (Android-API free) logic for playing audio files that the user opens from
 * OUTSIDE the app -- a file manager, a browser, or a messenger hands an
 * {@code ACTION_VIEW} intent carrying a {@code content://} or {@code file://}
 * URI.
 */
public final class ExternalOpen {
    private ExternalOpen() { }

    /**
     * Prepended by externalId and tested by isExternalId, so a track built from an outside URI can
     * be told apart from library ids.
     */
    public static final String EXT_ID_PREFIX = "ext:";
    // Virtual folder that holds the externally opened file inside the library.
    public static final String EXT_FOLDER_ID = "ext";
    /**
     * Returned by titleOf as the last-resort title when neither the display name nor the URI
     * yields any text.
     */
    public static final String EXT_FOLDER_NAME = "외부 파일";

    // Replacement for a blank or "<unknown>" artist coming from an external intent.
    public static final String UNKNOWN_ARTIST = "알 수 없는 아티스트";

    // File name extensions trusted as audio when the MIME type is unknown.
    private static final String[] AUDIO_EXTS = {
            ".mp3", ".m4a", ".m4b", ".wav", ".ogg", ".oga", ".opus", ".flac",
            ".aac", ".mp4", ".3gp", ".amr", ".wma", ".mid", ".midi", ".spx",
            ".mka"
    };

    // MIME values that mean "I don't know the type". An unknown type is only
    // trusted when the file name is empty, carries an audio extension, or has
    // no extension at all.
    private static final String[] OCTET_TYPES = {
            "application/octet-stream",
            "binary/octet-stream",
            "application/x-unknown",
            "application/unknown",
            "content/unknown"
    };

    /**
     * Only the content and file schemes pass; the check trims and ignores case, so " Content " is
     * accepted while http or a null scheme is not.
     */
    public static boolean acceptsScheme(String scheme) {
        if (scheme == null) return false;
        String s = scheme.trim().toLowerCase(Locale.ROOT);
        return s.equals("content") || s.equals("file");
    }

    /**
     * Matches on the end of the trimmed, lower-cased name, so "Song.MP3" passes but "song.mp3.txt"
     * and a blank name do not.
     */
    public static boolean hasAudioExtension(String name) {
        if (name == null) return false;
        String n = name.trim().toLowerCase(Locale.ROOT);
        if (n.isEmpty()) return false;
        for (String e : AUDIO_EXTS) {
            if (n.endsWith(e)) return true;
        }
        return false;
    }

    /**
     * Acceptance rule for an intent's data URI.
     *
     * @param scheme   URI scheme (content, file, ...)
     * @param mime     type reported by {@code getType()}; may be null or generic
     * @param fileName best-known file name; may be empty
     */
    public static boolean accept(String scheme, String mime, String fileName) {
        if (!acceptsScheme(scheme)) return false;
        String m = (mime == null) ? "" : mime.trim().toLowerCase(Locale.ROOT);
        if (m.startsWith("audio/")) return true;
        // Starts as true for any non-empty type and is cleared when the type is one of
        // OCTET_TYPES, so only a specific non-audio type rejects the URI.
        boolean mimeTelling = !m.isEmpty();
        if (mimeTelling) {
            for (String t : OCTET_TYPES) {
                if (t.equals(m)) { mimeTelling = false; break; }
            }
        }
        if (mimeTelling) return false; // confidently non-audio (text/html, image/..)
        // No usable MIME: fall back to the file name.
        String n = (fileName == null) ? "" : fileName.trim();
        // With neither a usable type nor a name there is nothing that contradicts audio, so the
        // URI is accepted.
        if (n.isEmpty()) return true;
        if (hasAudioExtension(n)) return true;
        // Example: ("content", "application/octet-stream", "track") has no dot and is accepted,
        // while ("file", null, "notes.txt") has a non-audio extension and is rejected.
        return n.indexOf('.') < 0; // no extension at all -> trust
    }

    /**
     * Last path segment of a URI, percent-decoded and stripped of any provider
     * document-id prefix ("primary:Music/x.mp3" -> "x.mp3"). Empty when nothing
     * usable can be recovered.
     */
    public static String fileNameFromUri(String uri) {
        if (uri == null) return "";
        String s = cutQuery(uri.trim());
        int slash = s.lastIndexOf('/');
        String seg = (slash >= 0) ? s.substring(slash + 1) : s;
        String dec = decode(seg);
        int sep = dec.lastIndexOf('/');
        if (sep >= 0) dec = dec.substring(sep + 1);
        int colon = dec.lastIndexOf(':');
        // lastIndexOf keeps only the text after the final colon, unlike storagePathFromUri, which
        // splits on the first one.
        if (colon >= 0) dec = dec.substring(colon + 1);
        return dec.trim();
    }

    /**
     * Best-effort filesystem path, e.g. "Music/Artist/Album/x.mp3" recovered
     * from the document id of a content URI, or the literal path of a
     * {@code file://} URI. Empty when it cannot be derived.
     */
    public static String storagePathFromUri(String uri) {
        if (uri == null) return "";
        String s = cutQuery(uri.trim());
        String scheme = schemeOf(s);
        if ("file".equals(scheme)) {
            int at = s.indexOf("://");
            String p = (at >= 0) ? s.substring(at + 3) : s;
            return decode(p).trim();
        }
        if (!"content".equals(scheme)) return "";
        int slash = s.lastIndexOf('/');
        String seg = decode((slash >= 0) ? s.substring(slash + 1) : "");
        // Splitting on the first colon keeps the whole relative path, so
        // "primary:Music/Artist/x.mp3" yields "Music/Artist/x.mp3"; a last segment with no colon
        // gives no path.
        int colon = seg.indexOf(':');
        if (colon < 0) return "";
        // The document id carries the path (primary:Music/Artist/x.mp3).
        return seg.substring(colon + 1).trim();
    }

    /** File name without its extension ("song.mp3" -> "song"); leading-dot names kept whole. */
    public static String stripExtension(String name) {
        if (name == null) return "";
        String n = name.trim();
        int dot = n.lastIndexOf('.');
        // dot > 0 keeps a leading-dot name such as ".nomedia" whole, and a base that trims to
        // empty also falls back to the full name.
        if (dot > 0) {
            String base = n.substring(0, dot).trim();
            if (!base.isEmpty()) return base;
        }
        return n;
    }

    /** Title to show for an external track, never blank. */
    public static String titleOf(String displayName, String uri) {
        String n = (displayName == null) ? "" : displayName.trim();
        // A blank display name falls back to the URI's last segment; if both are blank the title
        // becomes EXT_FOLDER_NAME.
        if (n.isEmpty()) n = fileNameFromUri(uri);
        String t = stripExtension(n);
        return t.isEmpty() ? EXT_FOLDER_NAME : t;
    }

    /** Artist to show for an external track, never blank. */
    public static String artistOf(String artist) {
        if (artist == null) return UNKNOWN_ARTIST;
        String a = artist.trim();
        // The literal "<unknown>" placeholder, in any letter case, is treated like a blank artist.
        if (a.isEmpty() || a.equalsIgnoreCase("<unknown>")) return UNKNOWN_ARTIST;
        return a;
    }

    /** Deterministic track id: EXT_ID_PREFIX + the opened URI. */
    public static String externalId(String uri) {
        // The id is the prefix plus the trimmed URI, so opening the same URI twice yields the same
        // id; a null URI gives the bare prefix.
        return EXT_ID_PREFIX + ((uri == null) ? "" : uri.trim());
    }

    public static boolean isExternalId(String id) {
        return id != null && id.startsWith(EXT_ID_PREFIX);
    }

    /**
     * Library index an external file already exists as, or -1. Three tiers, in
     * order of how strongly they prove "same file":
     *  1) exact URI;
     *  2) full path, or a library path ending in "/" + the recovered path;
     *  3) unique name    -- only a case-insensitive name match that is UNIQUE
     *                       counts; two same-named files stay ambiguous.
     *
     * @param extUri   triggering intent URI
     * @param extPath  path recovered from that URI
     * @param extName  recovered display name
     * @param uris     library URIs
     * @param paths    library paths
     * @param names    library file names
     */
    public static int matchLibrary(String extUri, String extPath, String extName,
                                   List<String> uris, List<String> paths,
                                   List<String> names) {
        // uris, paths and names are parallel lists read by index; n comes from uris alone, and str
        // turns an index past the end of a shorter paths or names list into an empty string that
        // never matches.
        if (uris == null) return -1;
        int n = uris.size();
        String u = (extUri == null) ? "" : extUri.trim();
        if (!u.isEmpty()) {
            for (int i = 0; i < n; i++) {
                if (u.equals(str(uris, i))) return i;
            }
        }
        String p = (extPath == null) ? "" : extPath.trim();
        if (!p.isEmpty()) {
            for (int i = 0; i < n; i++) {
                if (p.equals(str(paths, i))) return i;
            }
            // A recovered path can lack the root the library paths carry;
            // fall back to a suffix match.
            String rel = p.startsWith("/") ? p.substring(1) : p;
            if (!rel.isEmpty()) {
                for (int i = 0; i < n; i++) {
                    String q = str(paths, i);
                    if (!q.isEmpty() && q.endsWith("/" + rel)) return i;
                }
            }
        }
        String name = (extName == null) ? "" : extName.trim().toLowerCase(Locale.ROOT);
        if (!name.isEmpty()) {
            int found = -1;
            int count = 0;
            for (int i = 0; i < n; i++) {
                // Both sides are lower-cased with the root locale, so "Song.mp3" and "song.MP3"
                // count as the same name.
                if (name.equals(str(names, i).toLowerCase(Locale.ROOT))) {
                    found = i;
                    if (++count > 1) return -1; // ambiguous -> caution wins
                }
            }
            if (count == 1) return found;
        }
        return -1;
    }

    // ---- helpers --------------------------------------------------------

    private static String cutQuery(String s) {
        // The query is removed before the fragment, so a '#' inside the query goes with it.
        int q = s.indexOf('?');
        if (q >= 0) s = s.substring(0, q);
        int h = s.indexOf('#');
        if (h >= 0) s = s.substring(0, h);
        return s;
    }

    private static String schemeOf(String s) {
        int colon = s.indexOf(':');
        if (colon <= 0) return "";
        return s.substring(0, colon).toLowerCase(Locale.ROOT);
    }

    static String decode(String s) {
        if (s == null) return "";
        // Strings without '%' are returned untouched, so a literal '+' only needs escaping when
        // decoding actually runs.
        if (s.isEmpty() || s.indexOf('%') < 0) return s;
        try {
            // URLDecoder treats '+' as a space (form semantics); a "+" in a file
            // path must survive, so escape it first.
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            // A malformed escape such as a lone "%" makes URLDecoder throw, and the undecoded
            // input is returned instead.
            return s;
        }
    }

    private static String str(List<String> list, int i) {
        // Null lists, out-of-range indexes and null entries all read as an empty string, and
        // values are trimmed so comparisons ignore surrounding spaces.
        if (list == null || i < 0 || i >= list.size()) return "";
        String v = list.get(i);
        return (v == null) ? "" : v.trim();
    }
}
