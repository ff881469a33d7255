/*
 * Runs SessionController.loadSessionState for one image state, view buffer and fine-tune tab on a
 * background thread and reports the Boolean outcome to a TaskListener on the UI thread.
 * onPostExecute routes to onComplete or onError by that result, and onCancelled routes to
 * onCancel. With a null listener, both paths do nothing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status;

import android.os.AsyncTask;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.TaskListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.FineTuneToolBar;

/**
 * Load a session state.
 */
@Deprecated
public class SessionStateLoadTask extends AsyncTask<Void, Void, Boolean> {

    private final SessionController manager;
    private final ImageStateInfo imageStateInfo;
    private final ViewBuffer viewEngineState;
    /**
     * May be null; both notify methods check it first.
     */
    private final TaskListener listener;
    private final FineTuneToolBar.FineTuneTabType tabType;

    @Deprecated
    public SessionStateLoadTask(SessionController manager, final ImageStateInfo imageStateInfo, final ViewBuffer viewEngineState,
                                FineTuneToolBar.FineTuneTabType type,
                                TaskListener listener) {
        super();
        this.manager = manager;
        this.imageStateInfo = imageStateInfo;
        this.viewEngineState = viewEngineState;
        this.tabType = type;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        final Boolean result;
        // This value is unboxed in notifyResult, so it must be non-null there.
        result = manager.loadSessionState(imageStateInfo, viewEngineState, tabType);
        return result;
    }

    /**
     * Ignores the result argument; cancellation reports only onCancel.
     */
    public void notifyCancelled(final Boolean result) {
        if (listener == null) {
            return;
        }

        listener.onCancel();
    }

    public void notifyResult(final Boolean result) {
        if (listener == null) {
            return;
        }

        if (result.booleanValue()) {
            listener.onComplete();
        } else {
            listener.onError();
        }
    }

    @Override
    public void onCancelled(final Boolean result) {
        notifyCancelled(result);
    }

    @Override
    public void onPostExecute(final Boolean result) {
        notifyResult(result);
    }
}
