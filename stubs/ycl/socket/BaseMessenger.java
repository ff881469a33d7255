// Stand-in for the maker's ycl.socket.BaseMessenger: keeps the listeners by message type and hands
// each published message to those whose type it is; how messages travel is the subclass's part.
package ycl.socket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ycl.socket.msg.model.ReceivedMessage;

public abstract class BaseMessenger implements Messenger {

    private final Map<Class<?>, CopyOnWriteArrayList<Listener<?>>> listeners = new ConcurrentHashMap<>();

    @Override
    public <T> void addListener(Class<T> type, Listener<T> listener) {
        listeners.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void publish(ReceivedMessage message) {
        for (Map.Entry<Class<?>, CopyOnWriteArrayList<Listener<?>>> entry : listeners.entrySet()) {
            if (entry.getKey().isInstance(message)) {
                for (Listener listener : entry.getValue()) {
                    listener.onMessage(this, message);
                }
            }
        }
    }

    @Override
    public void close() {
        listeners.clear();
    }
}
