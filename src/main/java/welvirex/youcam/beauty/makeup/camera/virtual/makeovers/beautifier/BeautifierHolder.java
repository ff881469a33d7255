/*
 * Gathers the beautifier singletons into static fields and adds helpers that read the current
 * image's state and run an edit task asynchronously. The status manager is the only reassignable
 * field, and reset re-fetches it. currentImageState, isReady and currentEditSnapshot all look up
 * the state of the status manager's current image id. submitTask registers a result listener on
 * the task manager and then hands the image's source data and the task to the edit center, so the
 * returned future completes once that same task object is reported back.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.BeautifierEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;

public final class BeautifierHolder
{
    /**
     * Marked volatile so a reassignment made by reset on one thread is visible to threads that
     * read the field afterwards.
     */
    public volatile static StatusManager statusManager = StatusManager.getInstance();

    public static final BeautifierManager taskCenter = BeautifierManager.getInstance();
    public static final BeautifierEditCenter editCenter = BeautifierEditCenter.getInstance();
    public static final Stylist stylist = Stylist.getInstance();
    public static final SkuManager2 skuManager = SkuManager2.getInstance();
    /** Callers' BeautifierHolder.DefaultLookHolder.x() reach the one default look through this field. */
    public static final DefaultLookHolder DefaultLookHolder =
            welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.DefaultLookHolder.INSTANCE;

    public static void reset()
    {
        // Replaces the cached manager with whatever StatusManager.getInstance returns now.
        statusManager = StatusManager.getInstance();
    }

    public static ImageStateInfo currentImageState()
    {
        // Any exception from this lookup reaches the caller; currentEditSnapshot is the helper
        // that catches it.
        return statusManager.getImageState(statusManager.getImageId()).getStateInfo();
    }

    public static ListenableFuture<BeautifierTaskInfo> submitTask(
            final ImageStateInfo imageState, final BeautifierTaskInfo taskInfo)
    {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        // Completes the future only for the result of the submitted task, then unregisters itself
        taskCenter.addListener(new BeautifierManager.BeautifierListener()
        {
            @Override
            public void onBeautifierResult(BeautifierTaskInfo result)
            {
                // The check is by identity, so results of other tasks, or an equal but distinct
                // object, are ignored and the listener stays registered.
                if (result != taskInfo)
                {
                    return;
                }
                // Unregistering before completing the future stops later results from reaching
                // this listener again.
                taskCenter.removeListener(this);
                future.set(result);
            }
        });

        // The listener is registered before submit runs, so it is already in place for a result
        // that arrives as soon as the task is submitted; if the manager never reports this task,
        // the future stays pending.
        editCenter.setSourceData(imageState.getDataEditHolder().getSourceData());
        editCenter.submit(taskInfo);
        return future;
    }

    public static DataEditCenter currentEditSnapshot()
    {
        DataEditCenter editCenter = null;
        try
        {
            editCenter = currentImageState().getDataEditHolder().getDataEditCenter();
        }
        catch (Throwable e)
        {
            Log.error("Cake", e);
            editCenter = new DataEditCenter();
        }
        return editCenter;
    }

    public static boolean isReady()
    {
        // Performs the same lookup as currentImageState, but asks the image state itself whether
        // it is ready.
        return statusManager.getImageState(statusManager.getImageId()).isReady();
    }
}
