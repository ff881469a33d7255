// Stand-in for the maker's com.perfectcorp.tracking.SourceTracker: where the app was started from
// (push, deep link ...), for the first start and for this session; kept in memory.
package com.perfectcorp.tracking;

public final class SourceTracker {

    private static volatile String initialId = "";
    private static volatile String initialSource = "";
    private static volatile String medium = "";
    private static volatile String source = "";

    private SourceTracker() {
    }

    public static String getInitialId() {
        return initialId;
    }

    public static void setInitialId(String id) {
        initialId = id == null ? "" : id;
    }

    public static String getInitialSource() {
        return initialSource;
    }

    public static void setInitialSource(String value) {
        initialSource = value == null ? "" : value;
    }

    /** The session's medium, such as "push_notification" or "deeplink". */
    public static void setMedium(String value) {
        medium = value == null ? "" : value;
    }

    public static void setSource(String value) {
        source = value == null ? "" : value;
    }

    public static String getSessionSource() {
        return source;
    }

    public static String getSessionSourceId() {
        return medium;
    }
}
