/*
 * Describes a background image setting and builds lists of them, or of their ids, from JSON
 * arrays, printing and swallowing any parse error.
 */
package com.evsaren.alarm.enterprise.alarmstore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackgroundConfig {
    public String path;
    public boolean enabled;
    public boolean portrait;

    public BackgroundConfig() {
        this.path = "";
        this.enabled = true;
        this.portrait = true;
    }

    public static BackgroundConfig fromJson(JSONObject json) {
        BackgroundConfig config = new BackgroundConfig();
        try {
            config.path = json.getString("path");
            config.enabled = json.getBoolean("enable");
            // Any mode other than "portrait", including an unexpected value, sets portrait to
            // false.
            config.portrait = json.getString("mode").equals("portrait");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return config;
    }

    public static List<String> parseIds(JSONArray json) {
        List<String> list = new ArrayList<String>();
        try {
            // A bad element stops the loop, and the ids gathered before it are still returned.
            for (int i = 0; i <  json.length(); ++i)
                list.add(json.getJSONObject(i).getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static List<BackgroundConfig> parseList(JSONArray json) {
        List<BackgroundConfig> list = new ArrayList<BackgroundConfig>();
        try {
            // fromJson handles errors inside one object itself, so only a non-object element stops
            // this loop, returning the configs built so far.
            for (int i = 0; i < json.length(); ++i)
                list.add(BackgroundConfig.fromJson(json.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return list;
    }
}
