/*
 * Holds one voice clip's file path, text, lengths and the content id that gates it, and builds id
 * lists or an id-keyed map of clips from JSON arrays.
 */
package com.evsaren.alarm.enterprise.alarmstore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceClip {
    public String path;
    public String text;
    public Integer length;
    public String contentId;
    public Integer sampleLength;

    public VoiceClip() {
        this.path = "";
        this.text = "";
        this.length = 0;
        // An empty contentId is what PurchaseManager.isContentPurchased treats as owned.
        this.contentId = "";
        this.sampleLength = 0;
    }

    public static VoiceClip fromJson(JSONObject json) {
        VoiceClip clip = new VoiceClip();
        try {
            clip.path = json.getString("path");
            clip.text = json.getString("text");
            clip.length = json.getInt("length");
            clip.contentId = json.getString("contentId");
            // The key is all lower-case, unlike contentId; if it is missing, the other fields are
            // already set and sampleLength keeps 0.
            clip.sampleLength = json.getInt("samplelength");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return clip;
    }

    public static List<String> parseIds(JSONArray json) {
        List<String> list = new ArrayList<String>();
        try {
            for (int i = 0; i <  json.length(); ++i)
                list.add(json.getJSONObject(i).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static LinkedHashMap<String,VoiceClip> mapFromJson(JSONArray json) {
        LinkedHashMap<String, VoiceClip> list = new LinkedHashMap<String, VoiceClip>();
        try {
            for (int i = 0; i <  json.length(); ++i)
                list.put(json.getJSONObject(i).getString("id"), VoiceClip.fromJson(json.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }
}
