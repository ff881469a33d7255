/*
 * Routes consultation debug and error messages to a server logger, or to a no-op logger when the
 * quick-launch consultation log flag is off at class initialization. The Throwable variants append
 * the stack trace after a newline.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation;

import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.cyberlink.beautycircle.utility.doserver.ServerLogger;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;

public final class ConsultationLog {
    /**
     * Chosen once at class load, so changing the flag later has effect only through refreshLogger.
     */
    private static ServerLogger logger = createLogger();

    private static ServerLogger createLogger() {
        return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationLogEnabled() ? Logger.create(AppContext.getContext(), 2) : Logger.NO_OP;
    }

    public static void debug(String tag, String message) {
        logger.debug(tag, message);
    }

    public static void debug(String tag, String message, Throwable thr) {
        logger.debug(tag, message + "\n" + Log.getStackTraceString(thr));
    }

    public static void error(String tag, String message, Throwable thr) {
        logger.error(tag, message + "\n" + Log.getStackTraceString(thr));
    }

    /**
     * Only replaces NO_OP with a real logger. It never turns logging back off, and it leaves an
     * existing real logger in place.
     */
    public static void refreshLogger() {
        if (logger == Logger.NO_OP) {
            logger = Logger.create(AppContext.getContext(), 2);
        }

    }
}
