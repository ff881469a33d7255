package welvirex.youcam.beauty.makeup.camera.virtual.makeovers;

import appserver.AppServer;

import org.junit.After;
import org.junit.Before;

/** Test classes whose tests each run with the server stand-in serving the app (AppStartTest.serveApp). */
public abstract class WithAppServer {
    protected AppServer server;

    @Before
    public void startServer() throws Exception {
        server = AppStartTest.serveApp();
    }

    @After
    public void stopServer() {
        AppStartTest.stopServing(server);
    }
}
