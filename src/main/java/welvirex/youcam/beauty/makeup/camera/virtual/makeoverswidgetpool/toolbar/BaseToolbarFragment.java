/*
 * Base for toolbar fragments that lets a subclass decide when a completion callback fires, and
 * exposes that moment as a future. loadTaskInfo hands runWithCallback a callback that first resets
 * the top toolbar's state to false, if that toolbar can be found, and then completes the future
 * with null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;

public abstract class BaseToolbarFragment extends Fragment {

    public interface Callback {
        void run();
    }

    /**
     * Subclasses must call callback.run() once their work is done; until then the future returned
     * by loadTaskInfo stays pending.
     */
    protected abstract void runWithCallback(Callback callback);

    /**
     * Returns null when the fragment has no manager or the fragment in the topToolBar slot is not
     * a TopToolBar, so every caller has to null-check the result.
     */
    protected final TopToolBar getTopToolBar() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager != null) {
            Fragment fragment = fragmentManager.findFragmentById(R.id.topToolBar);
            if (fragment instanceof TopToolBar) {
                return (TopToolBar) fragment;
            }
        }
        return null;
    }

    protected final ListenableFuture<BeautifierTaskInfo> loadTaskInfo() {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();

        runWithCallback(new Callback() {
            @Override
            public void run() {

                TopToolBar topToolBar = BaseToolbarFragment.this.getTopToolBar();
                if (topToolBar != null) {
                    topToolBar.updateState(Boolean.valueOf(false));
                }
                future.set(null);
            }
        });
        return future;
    }
}
