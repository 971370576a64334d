/*
 * Mutable holder for one audio file's metadata, with every string defaulting to empty and the
 * numbers to 0. toJson writes each field except folderPath under a key equal to its name, and
 * PlayerHub embeds that object in its snapshot.
 */
package com.lanteno.shmp3;

import org.json.JSONException;
import org.json.JSONObject;

/** A single audio track. */
public final class Track {
    public String id = "";
    public String title = "";
    public String artist = "";
    public String album = "";
    public String fileName = "";
    public String path = "";
    public String uri = "";       // playback uri
    public String folderId = "";
    public String folderName = "";
    public String folderPath = "";
    /**
     * PlayerHub treats this as milliseconds: getDuration returns it whenever it is positive, and
     * it feeds the session metadata.
     */
    public long duration;
    public long size;

    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        o.put("title", title);
        o.put("artist", artist);
        o.put("album", album);
        o.put("fileName", fileName);
        o.put("path", path);
        o.put("folderId", folderId);
        o.put("folderName", folderName);
        o.put("duration", duration);
        o.put("size", size);
        o.put("uri", uri);
        return o;
    }
}
