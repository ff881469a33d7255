// Stand-in for the maker's com.perfectcorp.utility.RemoteConfigUtils (remote config): no remote
// config service can be had here, so every value is the default kept in the caller's defaults xml
// (<defaultsMap><entry><key/><value/></entry>...), read once per resource.
package com.perfectcorp.utility;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.cyberlink.uma.UMA;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class RemoteConfigUtils {

    private static final Map<Integer, Map<String, String>> defaults = new HashMap<>();

    private RemoteConfigUtils() {
    }

    public static String getString(Context context, int defaultsXml, String key, String fallback) {
        String value = defaults(context, defaultsXml).get(key);
        return value != null ? value : fallback;
    }

    public static boolean getBoolean(Context context, int defaultsXml, String key, boolean fallback) {
        String value = defaults(context, defaultsXml).get(key);
        return value != null ? Boolean.parseBoolean(value.trim()) : fallback;
    }

    /** Logs an analytics event through UMA. */
    public static void logEvent(Context context, String name, Bundle params) {
        Map<String, String> values = new LinkedHashMap<>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, String.valueOf(params.get(key)));
            }
        }
        UMA.logEvent(name, values);
    }

    private static synchronized Map<String, String> defaults(Context context, int xml) {
        Map<String, String> map = defaults.get(xml);
        if (map == null) {
            map = new HashMap<>();
            try (XmlResourceParser parser = context.getResources().getXml(xml)) {
                String tag = null;
                String key = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    if (event == XmlPullParser.START_TAG) {
                        tag = parser.getName();
                    } else if (event == XmlPullParser.TEXT && "key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if (event == XmlPullParser.TEXT && "value".equals(tag) && key != null) {
                        map.put(key, parser.getText());
                        key = null;
                    } else if (event == XmlPullParser.END_TAG) {
                        tag = null;
                    }
                }
            } catch (Exception e) {
                // No readable defaults: every value falls back to the caller's.
            }
            defaults.put(xml, map);
        }
        return map;
    }
}
