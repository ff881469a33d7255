// Stand-in for the maker's com.pf.common.utility.BackPressStack: back-press handlers, the last added runs first.
package com.pf.common.utility;

import java.util.LinkedHashMap;
import java.util.Map;

public final class BackPressStack {
    private final LinkedHashMap<Integer, Runnable> handlers = new LinkedHashMap<>();
    private int nextId;

    public synchronized int add(Runnable handler) {
        handlers.put(++nextId, handler);
        return nextId;
    }

    public synchronized boolean remove(int id) {
        return handlers.remove(id) != null;
    }

    public synchronized boolean isEmpty() {
        return handlers.isEmpty();
    }

    public void runTop() {
        Runnable top = null;
        synchronized (this) {
            for (Map.Entry<Integer, Runnable> entry : handlers.entrySet()) {
                top = entry.getValue();
            }
        }
        if (top != null) {
            top.run();
        }
    }
}
