/*
 * Keeps the edit screen's undo, redo and save buttons enabled only while buttons are allowed, no
 * panel commit is running, and the matching history or unsaved-change flag is set. Each setter
 * stores its flag and then calls refresh, which recomputes all three buttons from the stored
 * fields. applyCurrentPanel counts each commit as pending until its future finishes. Clicks are
 * sent to the host activity, which must be an EditViewActivity.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.FeaturePanel;

/**
 * The edit screen's top bar (at R.id.topToolBar): undo, redo and save, and the panel that is open,
 * which it commits before the screen moves on.
 */
public class TopToolBar extends Fragment {
    private FeaturePanel currentPanel;
    /**
     * Number of commits whose futures have not finished yet; raised in applyCurrentPanel and
     * lowered by that future's listener.
     */
    private int pendingTasks;
    private boolean buttonsEnabled = true;
    private boolean modified;
    private boolean undoEnabled;
    private boolean redoEnabled;
    private View undoButton;
    private View redoButton;
    private View saveButton;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.toolbar_top_edit, container, false);
        undoButton = view.findViewById(R.id.topToolBarUndoBtn);
        redoButton = view.findViewById(R.id.topToolBarRedoBtn);
        saveButton = view.findViewById(R.id.topToolBarSaveBtn);
        saveButton.setOnClickListener(v -> ((EditViewActivity) getActivity()).getSaveController().save());
        undoButton.setOnClickListener(v -> ((EditViewActivity) getActivity()).moveInHistory(true));
        redoButton.setOnClickListener(v -> ((EditViewActivity) getActivity()).moveInHistory(false));
        // Applies flags set before the view existed; setEnabled skips null views, so refresh calls
        // made earlier are harmless.
        refresh();
        return view;
    }

    public void setCurrentPanel(FeaturePanel panel) {
        currentPanel = panel;
    }

    public FeaturePanel getCurrentPanel() {
        return currentPanel;
    }

    /** Commits the open panel; with none open the future is cancelled. */
    public ListenableFuture<BeautifierTaskInfo> applyCurrentPanel() {
        if (currentPanel == null) {
            return Futures.immediateCancelledFuture();
        }
        // Counted before the listener is added: a future that is already done runs the listener at
        // once on this thread, bringing the count back to zero before the refresh below.
        pendingTasks++;
        ListenableFuture<BeautifierTaskInfo> future = currentPanel.commit();
        future.addListener(new Runnable() {
            @Override
            public void run() {
                // Runs on whichever thread completes the future, whether the commit succeeded,
                // failed or was cancelled.
                pendingTasks--;
                refresh();
            }
        }, MoreExecutors.directExecutor());
        refresh();
        return future;
    }

    /** True while a commit of the open panel runs. */
    public boolean isBusy() {
        return pendingTasks > 0;
    }

    public void setButtonsEnabled(boolean enabled) {
        buttonsEnabled = enabled;
        refresh();
    }

    /** Whether the photo holds changes that are not saved yet. */
    public void updateState(Boolean modified) {
        // A null value counts as unmodified.
        this.modified = modified != null && modified;
        refresh();
    }

    public void updateUndoRedo(boolean undoEnabled, boolean redoEnabled) {
        this.undoEnabled = undoEnabled;
        this.redoEnabled = redoEnabled;
        refresh();
    }

    /** Brings the buttons in line with the busy and modified state. */
    public void refresh() {
        // With one commit pending, this is false, so all three buttons stay disabled even if
        // undoEnabled, redoEnabled and modified are all true.
        boolean enabled = buttonsEnabled && !isBusy();
        setEnabled(saveButton, enabled && modified);
        setEnabled(undoButton, enabled && undoEnabled);
        setEnabled(redoButton, enabled && redoEnabled);
    }

    private static void setEnabled(View view, boolean enabled) {
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
