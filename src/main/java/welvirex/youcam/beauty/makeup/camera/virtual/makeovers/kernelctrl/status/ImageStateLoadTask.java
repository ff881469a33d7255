/*
 * Runs SessionController.loadImageState off the UI thread as an AsyncTask, keeps the returned
 * event, and on completion broadcasts it through StatusManager before reporting to the callback.
 * doInBackground always returns true, so success is decided in notifyFinished by whether the
 * loaded event is non-null, not by the Boolean result.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status;

import android.os.AsyncTask;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Callback;

public class ImageStateLoadTask extends AsyncTask<Void, Void, Boolean> {
    private final SessionController manager;
    private final Callback<ImageStateChangedEvent, Void, Void> callback;

    private ImageStateChangedEvent loadedEvent;

    public ImageStateLoadTask(final SessionController manager,
                              final Callback<ImageStateChangedEvent, Void, Void> callback) {
        super();
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final Void... params) {
        final Boolean result;

        loadedEvent = manager.loadImageState();
        result = true;

        return result;
    }

    public void notifyCancelled(final Boolean result) {
        if (callback == null) {
            return;
        }

        callback.onCancel(null);
    }

    /**
     * Returns before notifyStateChanged when there is no callback, so the event is broadcast only
     * when a callback was given; notifyStateChanged runs even when the event is null.
     */
    public void notifyFinished(final Boolean result) {
        if (callback == null) {
            return;
        }

        final boolean success;
        StatusManager.getInstance().notifyStateChanged(loadedEvent);
        if (loadedEvent != null) {
            success = true;
        } else {
            success = false;
        }

        if (success) {
            callback.onComplete(loadedEvent);
        } else {
            callback.onError(null);
        }
    }

    @Override
    public void onCancelled(final Boolean result) {
        notifyCancelled(result);
    }

    @Override
    public void onPostExecute(final Boolean result) {
        notifyFinished(result);
    }
}
