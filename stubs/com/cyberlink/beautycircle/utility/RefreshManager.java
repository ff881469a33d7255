// Stand-in for the maker's com.cyberlink.beautycircle.utility.RefreshManager: channels that tell
// listeners of community changes (follow events carry the user id and follow flag).
package com.cyberlink.beautycircle.utility;

import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RefreshManager {

    public interface Listener {
        void onEvent(Bundle data);
    }

    /** One channel of events. */
    public static final class Channel {
        private final List<Listener> listeners = new CopyOnWriteArrayList<>();

        public void addListener(Listener listener) {
            listeners.add(listener);
        }

        public void removeListener(Listener listener) {
            listeners.remove(listener);
        }
    }

    public static final Channel followEvents = new Channel();

    private RefreshManager() {
    }
}
