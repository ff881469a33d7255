/*
 * Fetches the device advertising ID off the calling thread and returns it as a ListenableFuture.
 * The lookup runs on AsyncTask's shared thread pool, writes the result into quick-launch
 * preferences, and then completes the future with the same string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.utility.Log;

import java.util.concurrent.Callable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class AdvertisingIdFetcher {
    public static ListenableFuture<String> fetchAdvertisingId() {
        ListenableFutureTask<String> task = ListenableFutureTask.create(
                new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        // Starts empty, so a failure or a null Info still stores and returns an
                        // empty string rather than failing the future.
                        String aid = "";
                        try {
                            final AdvertisingIdClient.Info e
                                    = AdvertisingIdClient.getAdvertisingIdInfo(Globals.getInstance());
                            aid = e != null ? e.getId() : "";
                        } catch (Throwable t) {
                            Log.error("AdvertisingIdFetcher", "fetch", t);
                        }

                        // Runs even after a failed fetch, so any previously stored ID is
                        // overwritten with the empty string.
                        QuickLaunchPreferenceHelper.setAdvertisingId(aid);
                        return aid;
                    }
                }
        );
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        return task;
    }

}
