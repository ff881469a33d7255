/*
 * Supplies one shared init domain handler and one network task manager built around it, both
 * created together the first time either getter is called.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;

public final class NetworkTaskManagerProvider {
    private static final class InstanceHolder {
        static final YMKInitDomainHandler domainHandler = new YMKInitDomainHandler();
        /**
         * Static initializers run in order, so the handler already exists when the manager is
         * built with it.
         */
        static final NetworkTaskManager instance = new NetworkTaskManager(domainHandler);
    }

    public static YMKInitDomainHandler getDomainHandler() {
        return InstanceHolder.domainHandler;
    }

    public static NetworkTaskManager getNetworkTaskManager() {
        return InstanceHolder.instance;
    }
}
