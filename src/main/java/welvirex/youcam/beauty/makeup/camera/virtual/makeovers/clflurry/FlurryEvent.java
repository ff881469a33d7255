/*
 * Base class for analytics events. Subclasses build a parameter map in their constructors and pass
 * it to addCommonParams, which adds the session id, session index and app country, drops null
 * values and keeps the map as params. Events reach CLFlurryAgentHelper through send, sendDeferred,
 * startTimed or endTimed. getEventName, getParams, getPriority and buildContextParams expose the
 * event; buildContextParams assembles attribution, brand-mode, exclusive-mode and barcode-campaign
 * fields from shared static state. Static setters and SESSION_LISTENER update that state, and
 * every event built afterwards reads it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.checks.Checks;
import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.uma.countly.session.SessionListener;
import com.perfectcorp.tracking.SourceTracker;
import com.pf.common.utility.StringConverter;
import com.pf.common.utility.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.setting.StoreProvider;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.ExclusiveModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.CountryPrefs;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

public class FlurryEvent
{
    /**
     * These barcode-scan campaign identifiers are volatile, so a value set on one thread is seen
     * by threads building events. An empty value is skipped in buildContextParams.
     */
    private static volatile String storeId = "";
    private static volatile String customerId = "";
    private static volatile String campaignId = "";
    // Receives the current analytics session id and its index
    public static final SessionListener SESSION_LISTENER = new SessionListener()
    {
        @Override
        public void onSessionStart(String id, String index)
        {
            // onSessionEnd leaves these fields as they are, so events built after a session ends
            // still carry the last session's id and index.
            sessionId = id;
            sessionIdIdx = index;
        }

        @Override
        public void onSessionEnd(String id, String index)
        {
        }
    };
    /**
     * Both start empty, so events built before any session start send empty session_id and
     * session_id_idx.
     */
    private static String sessionId = "";
    private static String sessionIdIdx = "";
    /**
     * Set by addCommonParams or mergeParams and null when the map ended up empty. It is
     * package-visible, so code in this package can read or replace it directly.
     */
    Map<String, String> params;
    private final String name;
    /**
     * The constructor sets this to 1 and nothing in this class changes it.
     */
    private int priority;
    /**
     * Null for events built with the one-argument constructor, in which case defaultParams and
     * paramsWithOperation throw.
     */
    private final String version;

    @Deprecated
    public FlurryEvent(String name)
    {
        this(name, null);
    }

    public FlurryEvent(String name, String version)
    {
        this.name = name;
        this.version = version;
        priority = 1;
    }

    @Deprecated
    static Map<String, String> buildVersionParams(String version, String operation)
    {
        HashMap versionParams = new HashMap();
        versionParams.put("ver", version);
        versionParams.put("operation", operation);
        return versionParams;
    }

    private static String getCampaignId()
    {
        return campaignId;
    }

    private static String getCustomerId()
    {
        return customerId;
    }

    private static String getSessionSource()
    {
        return SourceTracker.getSessionSource();
    }

    private static String getSessionSourceId()
    {
        return SourceTracker.getSessionSourceId();
    }

    private static String getStoreId()
    {
        return storeId;
    }

    private static String getInitialId()
    {
        return SourceTracker.getInitialId();
    }

    private static String getInitialSource()
    {
        return SourceTracker.getInitialSource();
    }

    private static void setInitialId(String id)
    {
        SourceTracker.setInitialId(id);
    }

    private static void setInitialSource(String source)
    {
        SourceTracker.setInitialSource(source);
    }

    public static void setInitialSourceAndId(String initialId, String initialSource)
    {
        setInitialId(initialId);
        setInitialSource(initialSource);
    }

    private static void setMedium(String medium)
    {
        SourceTracker.setMedium(medium);
    }

    private static void setSource(String source)
    {
        SourceTracker.setSource(source);
    }

    public static void setStoreId(String id)
    {
        storeId = id;
    }

    public static void setCustomerId(String id)
    {
        customerId = id;
    }

    public static void setCampaignId(String id)
    {
        campaignId = id;
    }

    /**
     * Marks the session as opened from a push. Medium and initial id are both push_notification,
     * and source and initial source take the given source, with null or empty turned into "".
     */
    public static void trackPushNotification(String source)
    {
        setMedium("push_notification");
        setSource(TextUtils.isEmpty(source) ? "" : source);
        setInitialId("push_notification");
        setInitialSource(TextUtils.isEmpty(source) ? "" : source);
    }

    /**
     * Only medium and source get fallbacks. Initial id and source are stored as given, so a null
     * medium sets medium "deeplink" but leaves the initial id null.
     */
    public static void trackDeeplink(String medium, String source)
    {
        setMedium(TextUtils.isEmpty(medium) ? "deeplink" : medium);
        setSource(TextUtils.isEmpty(source) ? "" : source);
        setInitialId(medium);
        setInitialSource(source);
    }

    // Reads the cross-promotion type and id from the extras, or else from the data uri
    public static void trackCrossIntent(Intent intent)
    {
        if (intent == null)
            return;
        // Extras take priority: if either CrossType or CrossId is present, both are read from the
        // extras, and a missing one comes back as null.
        if (!intent.hasExtra("CrossType") && !intent.hasExtra("CrossId"))
        {
            // Without extras, the query parameters of the data uri are used; an intent with
            // neither leaves the initial source and id unchanged.
            if (intent.getData() != null && !TextUtils.isEmpty(intent.getData().toString()))
                setInitialSourceAndId(intent.getData().getQueryParameter("CrossType"), intent.getData().getQueryParameter("CrossId"));
            return;
        }
        setInitialSourceAndId(intent.getStringExtra("CrossType"), intent.getStringExtra("CrossId"));
    }

    /**
     * Only non-empty session source values are added, so an empty value is absent from the event
     * rather than sent blank.
     */
    static void addSessionSourceParams(Map<String, String> params)
    {
        if (!TextUtils.isEmpty(getSessionSource()))
            params.put("session_source", getSessionSource());
        if (!TextUtils.isEmpty(getSessionSourceId()))
            params.put("session_source_id", getSessionSourceId());
    }

    @Deprecated
    static void addNetworkStateLegacy(Map<String, String> params)
    {
        params.put("network", String.valueOf(YMKNetworkAPI.isNetworkAvailable() ? 1 : 0));
    }

    /**
     * Uses the same key as addNetworkStateLegacy but writes yes/no instead of 1/0, so whichever
     * runs later overwrites the other.
     */
    static void addNetworkState(Map<String, String> params)
    {
        params.put("network", yesNo(YMKNetworkAPI.isNetworkAvailable()));
    }

    /**
     * A subclass returns true when it already puts initial_id in its own params;
     * buildContextParams then skips the tracker's initial source and id.
     */
    boolean hasInitialSource()
    {
        return false;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to that map change this
     * event. A null map leaves params unchanged. The common keys are added before null-stripping,
     * so a null country code is removed as well.
     */
    public void addCommonParams(Map<String, String> eventParams)
    {
        if (eventParams == null)
            return;
        eventParams.put("session_id", sessionId);
        eventParams.put("session_id_idx", sessionIdIdx);
        eventParams.put("app_country", CountryPrefs.getCountryCode());
        // Drop every entry whose value is null
        ArrayList<String> nullKeys = new ArrayList<String>();
        Iterator<Map.Entry<String, String>> entryIterator = eventParams.entrySet().iterator();
        while (entryIterator.hasNext())
        {
            Map.Entry<String, String> entry = entryIterator.next();
            String key = entry.getKey();
            if (entry.getValue() == null)
                nullKeys.add(key);
        }
        Iterator<String> keyIterator = nullKeys.iterator();
        while (keyIterator.hasNext())
            eventParams.remove(keyIterator.next());
        // An empty map is stored as null; mergeParams later starts from a copy in that case.
        if (eventParams.isEmpty())
            params = null;
        else
            params = eventParams;
    }

    /**
     * Builds a new map on every call from static state and this event's params; nothing is cached.
     */
    public Map<String, String> buildContextParams()
    {
        HashMap contextParams = new HashMap();
        if (!hasInitialSource())
        {
            if (!TextUtils.isEmpty(getInitialSource()))
                contextParams.put("initial_source", getInitialSource());
            if (!TextUtils.isEmpty(getInitialId()))
                contextParams.put("initial_id", getInitialId());
        }
        contextParams.put("app_type", StoreProvider.CURRENT.isChina() ? "china" : "generic");
        // A fixed value, identical on every event.
        contextParams.put("appversion_index", "30191731");
        // Brand-mode fields are added only while quick-launch brand mode is on. The storeId set
        // here can be overwritten further down by the barcode store id.
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isInBrandMode())
        {
            contextParams.put("brand_id", QuickLaunchPreferenceHelper.QuickLaunchFlags.getBrandId());
            contextParams.put("active", yesNo(ConsultationModeUnit.isActive()));
            contextParams.put("server_type", YMKNetworkAPI.isTestServer() ? "test" : "production");
            if (!TextUtils.isEmpty(ConsultationModeUnit.getStoreId()))
                contextParams.put("storeId", ConsultationModeUnit.getStoreId());
            if (!TextUtils.isEmpty(ConsultationModeUnit.getGuideId()))
                contextParams.put("ba_id", ConsultationModeUnit.getGuideId());
            long brandModeSession = SessionStartEvent.getInitialId();
            // A non-positive value means there is no brand-mode session, so both brandmode_session
            // and cam_type are left out.
            if (brandModeSession > 0L)
            {
                contextParams.put("brandmode_session", String.valueOf(brandModeSession));
                contextParams.put("cam_type", EventHelper.getCamTypeName());
            }
        }
        if ((ExclusiveModeUnit.isActive()) && (!TextUtils.isEmpty(ExclusiveModeUnit.getEntryId())))
            contextParams.put("emid", ExclusiveModeUnit.getEntryId());
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.getRequester()))
            contextParams.put("requester", StringConverter.convert(QuickLaunchPreferenceHelper.getRequester()));
        // Campaign fields go only on events whose own source param is barcode_scan, so they appear
        // only if addCommonParams or mergeParams has already set params.
        if ((params != null) && ("barcode_scan".equals(params.get("source"))))
        {
            String campaignId = getCampaignId();
            if (!StringUtils.isEmpty(campaignId))
                contextParams.put("campaign_id", campaignId);
            String customerId = getCustomerId();
            if (!StringUtils.isEmpty(customerId))
                contextParams.put("customer_id", customerId);
            String storeId = getStoreId();
            if (!StringUtils.isEmpty(storeId))
                contextParams.put("storeId", storeId);
        }
        return contextParams;
    }

    /**
     * Exclusive mode wins over brand mode: with both active, a name X becomes "ExclusiveMode_X".
     */
    String getEventName()
    {
        if (ExclusiveModeUnit.isActive())
            return "ExclusiveMode_" + name;
        if (CLFlurryAgentHelper.brandMode)
            return "BrandMode_" + name;
        return name;
    }

    public Map<String, String> getParams()
    {
        return params;
    }

    public int getPriority()
    {
        return priority;
    }

    void mergeParams(Map<String, String> eventParams)
    {
        // When params is null the incoming map is copied. Otherwise its entries are put into the
        // existing map, overwriting keys it shares, and that map may be the one a subclass passed
        // to addCommonParams.
        if (params == null)
        {
            params = new HashMap(eventParams);
            return;
        }
        params.putAll(eventParams);
    }

    final Map<String, String> defaultParams()
    {
        HashMap defaults = new HashMap();
        // Throws through Checks.checkNotNull when the event was built without a version.
        defaults.put("ver", Checks.checkNotNull(version, "mVersion can't be null"));
        return defaults;
    }

    final Map<String, String> paramsWithOperation(String operation)
    {
        Map eventParams = defaultParams();
        eventParams.put("operation", operation);
        return eventParams;
    }

    public final void send()
    {
        CLFlurryAgentHelper.logEvent(this);
    }

    /**
     * Sends from the analytics thread instead of the caller's, for events built where the send
     * must not hold the caller up.
     */
    public final void sendDeferred()
    {
        CLFlurryAgentHelper.SCHEDULER.scheduleDirect(this::send);
    }

    final void startTimed()
    {
        CLFlurryAgentHelper.startTimedEvent(this);
    }

    final void endTimed()
    {
        CLFlurryAgentHelper.endTimedEvent(this);
    }

    /**
     * Truncates toward zero: 1,999,999 ns gives "1".
     */
    protected static String toMillisString(long nanos)
    {
        return String.valueOf(TimeUnit.MILLISECONDS.convert(nanos, TimeUnit.NANOSECONDS));
    }

    static String yesNo(boolean value)
    {
        if (value)
            return "yes";
        return "no";
    }

    static String onOff(boolean value)
    {
        if (value)
            return "on";
        return "off";
    }

    public static abstract interface TryoutEventSupplier
    {
        public abstract YMKTryoutEvent getEvent();
    }
}
