package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status;

import com.pf.common.utility.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour.FaceContourPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.FineTuneToolBar;

/**
 * The edit history of one image: its session states in order, with a current one that undo and
 * redo move. Only the current state keeps its view engine state in memory; the others are swapped
 * out to dump files in the session's folder.
 */
public class SessionController {
    private final long imageId;
    private final String dumpFolder;
    private final List<SessionState> states = new ArrayList<>();
    private int current = -1;
    private int nextCount;
    private SessionState lastSessionState;
    private ImageStateChangedEvent.ActionDirection direction = ImageStateChangedEvent.ActionDirection.APPLY;
    private volatile boolean busy;
    private FaceContourPanel.SavedColors savedColors;

    /** The name tells sessions of one image apart, e.g. "_global" or "_fine_tune". */
    public SessionController(long imageId, String name) {
        this.imageId = imageId;
        this.dumpFolder = Globals.getStoragePath() + "/session" + name;
    }

    public String getDumpFolder() {
        return dumpFolder;
    }

    public boolean isBusy() {
        return busy;
    }

    /** Whether the image has a saved state and no save or load is running. */
    public synchronized boolean isReady() {
        return !busy && getSessionState() != null;
    }

    /** The current state, or null before the first save. */
    public synchronized SessionState getSessionState() {
        return current >= 0 ? states.get(current) : null;
    }

    /** Makes the image's saved face contour colours, once. */
    public synchronized void prepareSavedColors() {
        if (savedColors == null) {
            savedColors = new FaceContourPanel.SavedColors();
        }
    }

    /** The face contour's colour intensities kept for the image; null before prepareSavedColors. */
    public synchronized FaceContourPanel.SavedColors getSavedColors() {
        return savedColors;
    }

    /** The image's first state: the photo before the edits; null before the first save. */
    public synchronized SessionState getBeforeState() {
        return states.isEmpty() ? null : states.get(0);
    }

    /** The state that was current before the last save, undo or redo. */
    public synchronized SessionState getLastSessionState() {
        return lastSessionState;
    }

    public synchronized ImageStateInfo getStateInfo() {
        final SessionState state = getSessionState();
        return state != null ? state.getImageStateInfo() : null;
    }

    public synchronized boolean canUndo() {
        return current > 0;
    }

    public synchronized boolean canRedo() {
        return current >= 0 && current < states.size() - 1;
    }

    /** Adds the state as a new step after the current one; the steps that redo would reach go. */
    public synchronized boolean save(ImageStateInfo info, ViewBuffer viewBuffer, FineTuneToolBar.FineTuneTabType tabType) {
        busy = true;
        try {
            dropFrom(current + 1);
            push(info, viewBuffer, tabType, getSessionState());
            return true;
        } finally {
            busy = false;
        }
    }

    /**
     * Like save, but where the checker finds the new state the same as the current one, the new
     * state takes the current one's place instead of adding an undo step. A checker that fails
     * counts as a change.
     */
    public synchronized boolean saveIfChanged(ImageStateInfo info, ViewBuffer viewBuffer,
            FineTuneToolBar.FineTuneTabType tabType,
            io.reactivex.functions.BiFunction<ImageStateInfo, ImageStateInfo, Boolean> sameStateChecker) {
        final SessionState state = getSessionState();
        if (state == null || !isSameState(sameStateChecker, state.getImageStateInfo(), info)) {
            return save(info, viewBuffer, tabType);
        }
        busy = true;
        try {
            dropFrom(current);
            push(info, viewBuffer, tabType, current >= 0 ? states.get(current) : null);
            return true;
        } finally {
            busy = false;
        }
    }

    private static boolean isSameState(io.reactivex.functions.BiFunction<ImageStateInfo, ImageStateInfo, Boolean> checker,
            ImageStateInfo current, ImageStateInfo info) {
        try {
            return checker.apply(current, info);
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves the state as a new step (the work of SessionStateLoadTask). */
    public Boolean loadSessionState(ImageStateInfo info, ViewBuffer viewBuffer, FineTuneToolBar.FineTuneTabType tabType) {
        return save(info, viewBuffer, tabType);
    }

    /** Moves one step back; load the state then with ImageStateLoadTask. */
    public synchronized boolean undo() {
        return moveTo(current - 1, ImageStateChangedEvent.ActionDirection.UNDO);
    }

    /** Moves one step forward; load the state then with ImageStateLoadTask. */
    public synchronized boolean redo() {
        return moveTo(current + 1, ImageStateChangedEvent.ActionDirection.REDO);
    }

    /**
     * Brings the current state's view engine state back from its dump and shows it for the image;
     * the event tells what changed, or is null when the state can't be loaded.
     */
    public synchronized ImageStateChangedEvent loadImageState() {
        final SessionState state = getSessionState();
        final ViewBuffer buffer = state != null ? state.getViewEngineState() : null;
        if (buffer == null) {
            return null;
        }
        ViewEngine.getInstance().putBuffer(imageId, buffer);
        buffer.unlock();
        return new ImageStateChangedEvent(imageId, state, lastSessionState, direction);
    }

    /** Drops every state and its dump file. */
    public synchronized void release() {
        dropFrom(0);
        current = -1;
        lastSessionState = null;
    }

    private boolean moveTo(int index, ImageStateChangedEvent.ActionDirection direction) {
        if (current < 0 || index < 0 || index >= states.size()) {
            return false;
        }
        lastSessionState = states.get(current);
        lastSessionState.loadState();
        current = index;
        this.direction = direction;
        return true;
    }

    private void push(ImageStateInfo info, ViewBuffer viewBuffer, FineTuneToolBar.FineTuneTabType tabType,
            SessionState previous) {
        new File(dumpFolder).mkdirs();
        final SessionState state = SessionState.builder()
                .setSessionController(this)
                .setCount(states.isEmpty() ? -1 : nextCount++)
                .setImageStateInfo(info)
                .setViewEngineState(viewBuffer)
                .setPreviousState(previous)
                .setTabType(tabType)
                .build();
        lastSessionState = getSessionState();
        if (lastSessionState != null) {
            lastSessionState.loadState();
        }
        states.add(state);
        current = states.size() - 1;
        direction = ImageStateChangedEvent.ActionDirection.APPLY;
    }

    private void dropFrom(int index) {
        while (states.size() > index) {
            final SessionState dropped = states.remove(states.size() - 1);
            FileUtils.deleteRecursively(new File(dropped.getDumpPath()));
        }
        current = Math.min(current, states.size() - 1);
    }
}
