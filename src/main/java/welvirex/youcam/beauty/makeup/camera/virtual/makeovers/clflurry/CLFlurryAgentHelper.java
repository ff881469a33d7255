package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.content.Context;

import com.cyberlink.uma.UMA;
import com.cyberlink.uma.countly.session.SessionListener;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Hands the app's analytics events to the analytics client (UMA) with their context parameters,
 * and counts the open sessions so that the first start sends the session start event and the last
 * end sends the session end event.
 */
public final class CLFlurryAgentHelper
{
    /** One thread, so events built or sent off the caller's thread keep their order. */
    public static final Scheduler SCHEDULER = Schedulers.single();
    /** Brand (consultation) mode: event names get the "BrandMode_" prefix. */
    public static volatile boolean brandMode;

    private static final Map<String, Long> timedEventStarts = new ConcurrentHashMap<>();
    private static final Set<SessionListener> sessionListeners = new CopyOnWriteArraySet<>();
    private static int sessionCount;
    private static int sessionIndex;
    private static String sessionId = "";

    private CLFlurryAgentHelper()
    {
    }

    /** The context parameters first, then the event's own, which win on a shared key. */
    static void logEvent(FlurryEvent event)
    {
        if (event instanceof YMKLiveCamEvent && !YMKLiveCamEvent.isEnabled())
            return;
        logEvent(event, buildParams(event));
    }

    private static void logEvent(FlurryEvent event, Map<String, String> params)
    {
        UMA.logEvent(event.getEventName(), params);
    }

    private static Map<String, String> buildParams(FlurryEvent event)
    {
        Map<String, String> params = new HashMap<>(event.buildContextParams());
        if (event.getParams() != null)
            params.putAll(event.getParams());
        return params;
    }

    static void startTimedEvent(FlurryEvent event)
    {
        timedEventStarts.put(event.getEventName(), System.nanoTime());
    }

    /** Sends the event with "duration", the milliseconds since its start; unstarted, it is not sent. */
    static void endTimedEvent(FlurryEvent event)
    {
        Long start = timedEventStarts.remove(event.getEventName());
        if (start == null)
            return;
        Map<String, String> params = buildParams(event);
        params.put("duration", FlurryEvent.toMillisString(System.nanoTime() - start));
        logEvent(event, params);
    }

    /** Told with the session's id and index when an analytics session starts and ends. */
    public static void addSessionListener(SessionListener listener)
    {
        sessionListeners.add(listener);
    }

    /** A screen or custom tab is shown; the first one starts the analytics session. */
    public static synchronized void startSession(Context context)
    {
        if (sessionCount++ == 0)
        {
            sessionId = UUID.randomUUID().toString();
            sessionIndex++;
            for (SessionListener listener : sessionListeners)
                listener.onSessionStart(sessionId, String.valueOf(sessionIndex));
            SessionStartEvent.setResumeTime(System.nanoTime());
            new SessionStartEvent().send();
        }
    }

    /** A screen or custom tab is hidden; the last one ends the analytics session. */
    public static synchronized void endSession(Context context)
    {
        if (sessionCount == 0)
            return;
        if (--sessionCount == 0)
        {
            new SessionEndEvent().send();
            for (SessionListener listener : sessionListeners)
                listener.onSessionEnd(sessionId, String.valueOf(sessionIndex));
        }
    }
}
