package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities;

import com.pf.common.concurrent.AsyncHelper;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.CacheProviders;

/** The server replies kept on this device. */
public final class NetworkCache {

    /** Wipes every cached reply and waits until it is done. */
    public static void clearAll() {
        AsyncHelper.getOrThrow(CacheProviders.clearAllAsync());
    }
}
