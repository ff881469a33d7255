package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata;

/** Follows the in-place downloads of the looks of a looks panel. */
final class DownloadTracker {
    private DownloadTracker() {
    }

    /**
     * Ends a look's download in its list: the look is no longer tracked and its cell is redrawn.
     * The list is held weakly, so a pending download does not keep a closed panel's list alive.
     */
    static final class DownloadTrackerListener {
        private final Reference<EffectAdapter<?>> adapterRef;

        DownloadTrackerListener(EffectAdapter<?> adapter) {
            adapterRef = new WeakReference<>(adapter);
        }

        void onCompleted(MakeupItemMetadata metadata) {
            finish(metadata);
        }

        void onFailed(MakeupItemMetadata metadata) {
            finish(metadata);
        }

        private void finish(MakeupItemMetadata metadata) {
            EffectAdapter<?> adapter = adapterRef.get();
            if (adapter != null) {
                adapter.trackedDownloadKeys.remove(metadata.getGuid());
                adapter.notifyItemChanged(adapter.indexOfKey(metadata.getGuid()));
            }
        }
    }
}
