// Stand-in for the maker's com.pf.common.utility.ListenerRegistry: listeners kept by type; visit calls a
// visitor on each listener of a type (on a copy, so listeners may remove themselves meanwhile).
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListenerRegistry {
    private final Map<Class<?>, List<Listener>> listeners = new HashMap<>();

    public interface Listener {
    }

    public interface Visitor<L extends Listener> {
        void visit(L listener);
    }

    public synchronized <L extends Listener> void add(Class<L> type, L listener) {
        List<Listener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized <L extends Listener> void remove(Class<L> type, L listener) {
        List<Listener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public <L extends Listener> void visit(Class<L> type, Visitor<L> visitor) {
        List<Listener> copy;
        synchronized (this) {
            List<Listener> list = listeners.get(type);
            copy = list == null ? new ArrayList<Listener>() : new ArrayList<>(list);
        }
        for (Listener listener : copy) {
            visitor.visit(type.cast(listener));
        }
    }
}
