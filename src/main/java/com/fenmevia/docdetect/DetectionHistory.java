/*
 * Collects one ID capture session's record in memory and serializes it to JSON. Callers set the
 * session ids and the realness scores as strings, and call saveFrameResult for each frame, which
 * appends an Entry. saveHistory then builds one object holding the nine string fields and a frames
 * array of each frame's time and detections. It writes that object to the given file and returns
 * the text.
 */
package com.fenmevia.docdetect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.belralor.com.BitmapRecognizer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * The record of one ID capture session: the session's ids, the detections kept for each saved
 * frame, and the realness verdict. saveHistory writes it as JSON beside the saved frames and
 * returns that JSON.
 */
public class DetectionHistory {

    /**
     * One frame's timestamp and its raw list of detections. The list is untyped, and saveHistory
     * casts each element to BitmapRecognizer.Recognition.
     */
    public static class Entry {
        public long time;
        public List recognitions;

        Entry(long time, List recognitions) {
            this.time = time;
            this.recognitions = recognitions;
        }
    }

    /**
     * Vector's add is synchronized. Entries keep their insertion order, which becomes the order of
     * the frames array.
     */
    public Vector<Entry> entries = new Vector<>();
    /**
     * Every field starts empty, so an unset field is written as an empty string, not left out.
     */
    private String sessionId = "";
    private String clientId = "";
    private String idType = "";
    private String customerId = "";
    private String previousUrl = "";
    private String resultType = "";
    private String photoCopyScore = "";
    private String realScore = "";
    private String screenScore = "";

    public void saveFrameResult(long time, List results) {
        entries.add(new Entry(time, results));
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setPreviousUrl(String previousUrl) {
        this.previousUrl = previousUrl;
    }

    public void setResultType(String resultType) {
        this.resultType = resultType;
    }

    public void setPhotoCopyScore(String photoCopyScore) {
        this.photoCopyScore = photoCopyScore;
    }

    public void setRealScore(String realScore) {
        this.realScore = realScore;
    }

    public void setScreenScore(String screenScore) {
        this.screenScore = screenScore;
    }

    /**
     * Writes the history to file (its folder is created when missing) and returns the JSON text;
     * a write error is printed and the text is still returned.
     */
    public String saveHistory(File file) {
        JSONObject root = new JSONObject();
        try {
            root.put("sessionId", sessionId);
            root.put("clientId", clientId);
            root.put("idType", idType);
            root.put("customerId", customerId);
            root.put("previousUrl", previousUrl);
            // The resultType field is written under the key result.
            root.put("result", resultType);
            root.put("photoCopyScore", photoCopyScore);
            root.put("realScore", realScore);
            root.put("screenScore", screenScore);
            JSONArray frames = new JSONArray();
            for (Entry entry : entries) {
                JSONObject frame = new JSONObject();
                frame.put("time", entry.time);
                JSONArray detections = new JSONArray();
                // A null recognitions list gives an empty detections array for that frame.
                if (entry.recognitions != null) {
                    for (Object o : entry.recognitions) {
                        // Each element must be a BitmapRecognizer.Recognition. Any other element
                        // throws ClassCastException, which this method does not catch.
                        BitmapRecognizer.Recognition r = (BitmapRecognizer.Recognition) o;
                        JSONObject d = new JSONObject();
                        d.put("title", r.getTitle());
                        d.put("confidence", (double) r.getConfidence());
                        if (r.getLocation() != null) {
                            d.put("location", r.getLocation().toShortString());
                        }
                        detections.put(d);
                    }
                }
                frame.put("detections", detections);
                frames.put(frame);
            }
            root.put("frames", frames);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = root.toString();
        // mkdirs creates any missing folders. Its result is ignored, so a failure shows up only as
        // the write error below.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // try-with-resources closes the writer even when the write fails. An IO error is printed,
        // and the JSON text is still returned.
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }
}
