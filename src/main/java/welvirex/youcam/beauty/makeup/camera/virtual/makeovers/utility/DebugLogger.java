/*
 * Writes a tag and message to the platform log and to a LogWriter created once at class load, but
 * only while the static loggingEnabled flag is true. Otherwise logDebug returns without doing
 * anything.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import com.cyberlink.beautycircle.utility.doserver.LogWriter;
import com.cyberlink.beautycircle.utility.doserver.Logger;
import com.pf.common.AppContext;
import com.pf.common.utility.Log;

public class DebugLogger
{
    private static LogWriter logger = createLogger();
    private static boolean loggingEnabled = false;

    private static LogWriter createLogger()
    {
        return Logger.create(AppContext.getContext(), 3);
    }

    public static void logDebug(String tag, String message)
    {
        if( !loggingEnabled )
            return;

        Log.debug(tag, message);
        logger.write(tag, message);
    }
}
