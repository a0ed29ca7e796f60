// Stand-in for Firebase Remote Config (not served here). There is no config server: a
// fetch-and-activate fails unless a test's own call to serve() set the values a server would send.
// Until then getLong answers the defaults from the app's XML resource.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.tasks.Task;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private static Map<String, String> served = null;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> activated = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** What the next fetch receives, as a server would send it. */
    public static void serve(Map<String, String> values) {
        served = values;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        // Settings are ignored here, so no fetch interval or timeout applies, unlike the real
        // client.
        return Task.completed(true, null);
    }

    /** Reads a defaults map: entry elements, each with a key and a value. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        try (XmlResourceParser parser = ActivityThread.currentApplication().getResources().getXml(resourceId)) {
            String tag = null, key = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = parser.getText().trim();
                } else if (event == XmlPullParser.TEXT && "value".equals(tag)) {
                    defaults.put(key, parser.getText().trim());
                }
            }
            return Task.completed(true, null);
        } catch (Exception e) {
            return Task.completed(false, null);
        }
    }

    /** Fetches and activates; the result tells whether the activated values changed. */
    public Task<Boolean> fetchAndActivate() {
        if (served == null) {
            return Task.completed(false, null);
        }
        boolean changed = !activated.equals(served);
        activated.clear();
        activated.putAll(served);
        return Task.completed(true, changed);
    }

    public long getLong(String key) {
        String value = activated.containsKey(key) ? activated.get(key) : defaults.get(key);
        return value == null ? 0 : Long.parseLong(value);
    }
}
