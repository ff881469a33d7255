// Stand-in for the maker's com.perfectcorp.rulenotification.RuleNotificationManager: fetches the
// rules of rule-based notifications from the address the app builds (its own server's), unless they
// are turned off, and keeps them with the time they were fetched.
package com.perfectcorp.rulenotification;

import com.pf.common.utility.UrlParams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class RuleNotificationManager {

    private static volatile String server;
    private static volatile String version;
    private static volatile String rules;
    private static volatile long lastModified;

    private RuleNotificationManager() {
    }

    /** The rule server and rule version the app's init answer names. */
    public static void setServer(String ruleServer, String ruleVersion) {
        server = ruleServer;
        version = ruleVersion;
    }

    /** When the rules were last fetched; 0 for never. */
    public static long getLastModified() {
        return lastModified;
    }

    /** Fetches the rules (on the calling thread); a failure keeps the ones there are. */
    public static void requestRules(UrlParams params) {
        if (RuleNotificationHelper.disabled) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(params.build()).openConnection();
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return;
                }
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                    rules = new String(out.toByteArray(), StandardCharsets.UTF_8);
                }
                lastModified = System.currentTimeMillis();
            } finally {
                connection.disconnect();
            }
        } catch (IOException | RuntimeException e) {
            // No rules this time.
        }
    }
}
