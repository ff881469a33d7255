// Stand-in for the maker's com.cyberlink.uma.countly.Countly: the event queue behind UMA. A flush
// appends each queued event as one JSON line to uma-events.log in the sink folder, which keeps them.
package com.cyberlink.uma.countly;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Countly {

    /** Told how many events are left while a flush goes on, and when it is done. */
    public interface FlushListener {
        void onQueueSizeChanged(int remainingQueueSize);

        void onFlushDone();
    }

    public static final String SINK_FILE = "uma-events.log";

    private static final Gson GSON = new Gson();
    private static final Deque<Map<String, Object>> queue = new ArrayDeque<>();
    private static final List<FlushListener> flushListeners = new CopyOnWriteArrayList<>();
    private static File sinkFolder;

    private Countly() {
    }

    public static synchronized void setSinkFolder(File folder) {
        sinkFolder = folder;
    }

    public static synchronized void queue(String name, Map<String, String> params) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("event", name);
        event.put("time", System.currentTimeMillis());
        if (params != null) {
            event.put("params", new LinkedHashMap<>(params));
        }
        queue.addLast(event);
        CountlyTracker.notifyQueued(name);
    }

    public static synchronized boolean hasPendingEvents() {
        return !queue.isEmpty();
    }

    /** Writes the queue to the sink; an event leaves the queue only once it is written. */
    public static void flush() {
        synchronized (Countly.class) {
            if (sinkFolder == null) {
                return;
            }
            sinkFolder.mkdirs();
            try (Writer out = new FileWriter(new File(sinkFolder, SINK_FILE), true)) {
                while (!queue.isEmpty()) {
                    Map<String, Object> event = queue.peekFirst();
                    out.write(GSON.toJson(event));
                    out.write('\n');
                    out.flush();
                    queue.removeFirst();
                    CountlyTracker.notifyRecorded((String) event.get("event"));
                    for (FlushListener listener : flushListeners) {
                        listener.onQueueSizeChanged(queue.size());
                    }
                }
            } catch (IOException e) {
                return;
            }
        }
        for (FlushListener listener : flushListeners) {
            listener.onFlushDone();
        }
    }

    public static void addFlushListener(FlushListener listener) {
        flushListeners.add(listener);
    }

    public static void removeFlushListener(FlushListener listener) {
        flushListeners.remove(listener);
    }
}
