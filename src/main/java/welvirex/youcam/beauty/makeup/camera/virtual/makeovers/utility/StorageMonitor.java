/*
 * Fans out external-storage removal broadcasts to registered listeners from one singleton.
 * register and unregister are synchronized, so the system receiver is registered exactly when the
 * listener set goes from empty to one, and unregistered when it goes back to empty. The receiver
 * passes each broadcast's data uri to every current listener.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.pf.common.AppContext;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners when external storage is ejected, unmounted or removed. It listens to the
 * system only while some listener is registered.
 */
public final class StorageMonitor {

    private static final StorageMonitor INSTANCE = new StorageMonitor();

    /**
     * A copy-on-write set lets onReceive iterate while register or unregister change the set
     * without a ConcurrentModificationException, and it ignores a listener added twice.
     */
    private final Set<StorageListener> listeners = new CopyOnWriteArraySet<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The loop walks a snapshot taken when it starts, so a listener removed during
            // delivery still gets this event.
            for (StorageListener listener : listeners) {
                listener.checkExternalStorage(intent.getData());
            }
        }
    };

    private StorageMonitor() {
    }

    public static StorageMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void register(StorageListener listener) {
        // add is false for a listener already present, so registering twice never registers the
        // receiver twice. For example, with A then B, the receiver is registered only when A is
        // added.
        if (listeners.add(listener) && listeners.size() == 1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            filter.addAction(Intent.ACTION_MEDIA_REMOVED);
            filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
            // With a data scheme set, only media broadcasts whose data uri uses the file scheme
            // match this filter.
            filter.addDataScheme("file");
            AppContext.getContext().registerReceiver(receiver, filter);
        }
    }

    public synchronized void unregister(StorageListener listener) {
        // remove is false for a listener that was never registered, so no unregisterReceiver call
        // happens without a matching registration. For example, with A and B held, removing A
        // keeps the receiver and removing B drops it.
        if (listeners.remove(listener) && listeners.isEmpty()) {
            AppContext.getContext().unregisterReceiver(receiver);
        }
    }

    public interface StorageListener {
        /** The storage at the uri's path went away. */
        void checkExternalStorage(Uri uri);
    }
}
