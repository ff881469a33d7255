package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Callback;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.DumpFileManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.FineTuneToolBar;

/**
 * Holder for a session state, used by {@link SessionController}.
 * A session state has exactly one image state in it; its view engine state can be
 * swapped out to a dump file.
 */
public final class SessionState {

    /**
     * The pattern of the builder. It makes the construction of {@link SessionState} easier and clearer
     * because we can construct an object by a series of method calls.
     */
    public static SessionStateBuilder builder() {
        return new SessionStateBuilder();
    }

    /**
     * Owns the view engine state and moves it between memory and the dump file.
     */
    private final SwapHolder sessionStateImpl;
    private final int count;
    /**
     * Selected item indices gathered over the chain of previous states; a set, so a repeated index
     * is kept once.
     */
    private final Collection<Integer> sessionIndices = new HashSet<>();
    private final ImageStateInfo imageStateInfo;
    private final FineTuneToolBar.FineTuneTabType tabType;

    private SessionState(final SessionStateBuilder builder) {
        SessionController sessionController = builder.controller;
        count = builder.count;
        imageStateInfo = builder.imageStateInfo;
        ViewBuffer viewEngineState = builder.viewEngineState;
        @Nullable
        SessionState previous = builder.previousState;

        // Dump file name is built from image id and count, for example image 7 with count 3 gives
        // folder/7_3; a negative count gives folder/7_init.
        String baseKey = sessionController.getDumpFolder() + "/" + imageStateInfo.imageId;
        final String dumpFilePath = count >= 0 ? (baseKey + "_" + count) : (baseKey + "_" + "init");
        sessionStateImpl = new SwapHolder(dumpFilePath, viewEngineState);
        tabType = builder.tabType;
        // A missing data edit holder on imageStateInfo counts as no edit data.
        accumulate(imageStateInfo, previous);
    }

    private void accumulate(ImageStateInfo imageStateInfo, SessionState previous) {
        if (previous != null) {
            this.sessionIndices.addAll(previous.sessionIndices);
        }
        // The current index is added only when the state carries edit data, so states without
        // edits do not add their index.
        if (imageStateInfo.getDataEditHolder() != null
                && hasEditData(imageStateInfo.getDataEditHolder().getDataEditCenter())) {
            this.sessionIndices.add(imageStateInfo.selectedIndex);
        }
    }

    private static boolean hasEditData(@Nonnull DataEditCenter dataEditCenter) {
        return (dataEditCenter.getEditData() != null);
    }

    @Nonnull
    public Set<Integer> getSessionIndices() {
        return ImmutableSet.copyOf(this.sessionIndices);
    }

    public FineTuneToolBar.FineTuneTabType getTabType() {
        return tabType;
    }

    public ImageStateInfo getImageStateInfo() {
        return imageStateInfo;
    }

    public DataEditCenter getDataEditCenter() {
        // With no data edit holder an empty DataEditCenter is returned, so callers never receive
        // null.
        return imageStateInfo.getDataEditHolder() != null ? imageStateInfo.getDataEditHolder().getDataEditCenter() : new DataEditCenter();
    }

    public void runWithViewEngineState(Callback<ViewBuffer, Void, Void> callback) {
        sessionStateImpl.runWith(callback);
    }

    /**
     * The returned buffer is locked; callers must unlock it when done.
     */
    @Nullable
    public ViewBuffer getViewEngineState() {

        return sessionStateImpl.acquireState();
    }

    /**
     * Moves the view engine state out of memory into its dump file, writing the file first if needed.
     *
     * @return {@code true} if the state is kept in the dump file, {@code false} otherwise.
     */
    boolean loadState() {

        return sessionStateImpl.loadIntoMemory();
    }

    public String getDumpPath() {

        // After this the holder is in NONE, so the view state can no longer be reached through
        // this session.
        return sessionStateImpl.releaseDumpPath();
    }

    @Override
    public String toString() {
        return "count=" + count
                + ", imageStateInfo={ " + imageStateInfo + " }"
                + ", sessionStateImpl={ " + sessionStateImpl + " }";
    }

    private static final class SwapHolder {

        /**
         * FILE: only on disk. MEMORY: only in memory. BOTH: dump written and still in memory.
         * NONE: not reachable.
         */
        private enum SwapState {
            FILE,
            MEMORY,
            BOTH,
            NONE,
        }

        private SwapState swapState;
        private final String dumpPath;
        private ViewBuffer viewEngineState;

        SwapHolder(String imgStatePath, ViewBuffer initState) {
            dumpPath = imgStatePath;
            viewEngineState = initState;
            // The holder keeps its own lock on the buffer until offloadToFile releases it.
            viewEngineState.lock();
            swapState = SwapState.MEMORY;
        }

        /**
         * Passes the view state to the callback, or reports an error if the view state can't be loaded.
         */
        void runWith(Callback<ViewBuffer, Void, Void> callback) {
            if (isInMemory()) {
                callback.onComplete(viewEngineState);
            } else {
                callback.onError(null);
            }
        }

        /**
         * WARNING: holding engine state is dangerous operation.
         * Holds a lock of engine state. The reference may become invalid.
         * NOTE: make sure to release this lock
         */
        @Nullable
        public ViewBuffer acquireState() {
            if (isInMemory() && viewEngineState != null) {
                //lock engine state
                viewEngineState.lock();
                return viewEngineState;
            } else {
                return null;
            }
        }

        // Return true if state is kept in the dump file; the memory copy is released.
        boolean loadIntoMemory() {
            if (swapState == SwapState.FILE) {

                return true;
            } else if (swapState == SwapState.BOTH) {
                // The dump already exists, so only the memory copy is released and the state
                // becomes FILE.
                offloadToFile();

                return true;
            } else if (swapState == SwapState.NONE) {

                return false;
            } else {
                // MEMORY -> FILE
                if (viewEngineState == null) {
                    return false;
                }
                final NativeSessionHandle sh = viewEngineState.getSession();
                if (sh == null) {
                    return false;
                }
                // Must write the file before moving to BOTH, so that the following offload leaves
                // the state readable from FILE.
                sh.dumpToFile(dumpPath);
                swapState = SwapState.BOTH;
                offloadToFile();

                return true;
            }
        }

        private void offloadToFile() {
            if (viewEngineState != null) {
                viewEngineState.unlock();
                viewEngineState = null;
            }
            // Releasing memory while in MEMORY leaves no copy anywhere, hence NONE.
            if (swapState == SwapState.MEMORY) {
                swapState = SwapState.NONE;
            } else if (swapState == SwapState.BOTH) {
                swapState = SwapState.FILE;
            }
        }

        // Loads the state from the dump file if needed; returns false if no state is available.
        private boolean isInMemory() {
            if (swapState == SwapState.MEMORY) {
                return true;
            } else if (swapState == SwapState.BOTH) {
                return true;
            } else if (swapState == SwapState.NONE) {

                return false;
            } else {
                // FILE -> MEMORY
                viewEngineState = DumpFileManager.loadFromFile(dumpPath, true);
                if (viewEngineState == null) {
                    return false;
                }
                swapState = SwapState.MEMORY;

                return true;
            }
        }

        public String releaseDumpPath() {
            if (swapState == SwapState.BOTH || swapState == SwapState.MEMORY) {
                offloadToFile();
            }
            swapState = SwapState.NONE;
            return dumpPath;
        }

        @Override
        public String toString() {
            return "swapState=" + swapState + ", dumpFilePath=" + dumpPath;
        }
    }

    public static final class SessionStateBuilder {
        private SessionController controller;
        private int count;
        private ImageStateInfo imageStateInfo;
        private ViewBuffer viewEngineState;
        private SessionState previousState;
        private FineTuneToolBar.FineTuneTabType tabType = FineTuneToolBar.FineTuneTabType.NONE;

        public SessionStateBuilder setSessionController(SessionController controller) {
            this.controller = controller;
            return this;
        }

        public SessionStateBuilder setCount(int count) {
            this.count = count;
            return this;
        }

        public SessionStateBuilder setImageStateInfo(ImageStateInfo imageStateInfo) {
            this.imageStateInfo = imageStateInfo;
            return this;
        }

        public SessionStateBuilder setViewEngineState(ViewBuffer viewEngineState) {
            this.viewEngineState = viewEngineState;
            return this;
        }

        public SessionStateBuilder setPreviousState(SessionState previousState) {
            this.previousState = previousState;
            return this;
        }

        public SessionStateBuilder setTabType(FineTuneToolBar.FineTuneTabType tabType) {
            this.tabType = tabType;
            return this;
        }

        public SessionState build() {
            return new SessionState(this);
        }
    }
}
