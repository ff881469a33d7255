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

/**
 * Base for analytics events: a name, an optional version and a parameter map that addCommonParams
 * fills and send hands to CLFlurryAgentHelper.
 */
public class FlurryEvent
{
    /**
     * These three ids are only added to context params for events whose source param is
     * "barcode_scan"; empty means not set.
     */
    private static volatile String storeId = "";
    private static volatile String customerId = "";
    private static volatile String campaignId = "";
    // Receives the current analytics session id and its index
    public static final SessionListener SESSION_LISTENER = new SessionListener()
    {
        @Override
        public void onSessionStart(String paramString1, String paramString2)
        {
            // Written from the session manager's callback thread and read by addCommonParams;
            // unlike the ids above these fields are not volatile.
            sessionId = paramString1;
            sessionIdIdx = paramString2;
        }

        @Override
        public void onSessionEnd(String paramString1, String paramString2)
        {
        }
    };
    private static String sessionId = "";
    private static String sessionIdIdx = "";
    Map<String, String> params;
    private final String name;
    private int priority;
    private final String version;

    @Deprecated
    public FlurryEvent(String paramString)
    {
        // A null version makes defaultParams and paramsWithOperation throw, so events built this
        // way must put "ver" themselves.
        this(paramString, null);
    }

    public FlurryEvent(String paramString1, String paramString2)
    {
        name = paramString1;
        version = paramString2;
        priority = 1;
    }

    @Deprecated
    static Map<String, String> buildVersionParams(String paramString1, String paramString2)
    {
        HashMap localHashMap = new HashMap();
        localHashMap.put("ver", paramString1);
        localHashMap.put("operation", paramString2);
        return localHashMap;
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

    private static void setInitialId(String paramString)
    {
        SourceTracker.setInitialId(paramString);
    }

    private static void setInitialSource(String paramString)
    {
        SourceTracker.setInitialSource(paramString);
    }

    public static void setInitialSourceAndId(String paramString1, String paramString2)
    {
        setInitialId(paramString1);
        setInitialSource(paramString2);
    }

    private static void setMedium(String paramString)
    {
        SourceTracker.setMedium(paramString);
    }

    private static void setSource(String paramString)
    {
        SourceTracker.setSource(paramString);
    }

    public static void setStoreId(String paramString)
    {
        storeId = paramString;
    }

    public static void setCustomerId(String paramString)
    {
        customerId = paramString;
    }

    public static void setCampaignId(String paramString)
    {
        campaignId = paramString;
    }

    public static void trackPushNotification(String paramString)
    {
        setMedium("push_notification");
        // Null or empty source is stored as "" so later emptiness checks treat it as absent.
        setSource(TextUtils.isEmpty(paramString) ? "" : paramString);
        setInitialId("push_notification");
        setInitialSource(TextUtils.isEmpty(paramString) ? "" : paramString);
    }

    public static void trackDeeplink(String paramString1, String paramString2)
    {
        // An empty medium falls back to "deeplink", but the initial id below keeps the raw,
        // possibly empty value.
        setMedium(TextUtils.isEmpty(paramString1) ? "deeplink" : paramString1);
        setSource(TextUtils.isEmpty(paramString2) ? "" : paramString2);
        setInitialId(paramString1);
        setInitialSource(paramString2);
    }

    // Reads the cross-promotion type and id from the extras, or else from the data uri
    public static void trackCrossIntent(Intent paramIntent)
    {
        if (paramIntent == null)
            return;
        // Extras win when either key is present; the data uri is read only when both extras are
        // missing.
        if (!paramIntent.hasExtra("CrossType") && !paramIntent.hasExtra("CrossId"))
        {
            // Query parameters may come back null; they are passed through unchanged.
            if (paramIntent.getData() != null && !TextUtils.isEmpty(paramIntent.getData().toString()))
                setInitialSourceAndId(paramIntent.getData().getQueryParameter("CrossType"), paramIntent.getData().getQueryParameter("CrossId"));
            return;
        }
        setInitialSourceAndId(paramIntent.getStringExtra("CrossType"), paramIntent.getStringExtra("CrossId"));
    }

    static void addSessionSourceParams(Map<String, String> paramMap)
    {
        if (!TextUtils.isEmpty(getSessionSource()))
            paramMap.put("session_source", getSessionSource());
        if (!TextUtils.isEmpty(getSessionSourceId()))
            paramMap.put("session_source_id", getSessionSourceId());
    }

    @Deprecated
    static void addNetworkStateLegacy(Map<String, String> paramMap)
    {
        paramMap.put("network", String.valueOf(YMKNetworkAPI.isNetworkAvailable() ? 1 : 0));
    }

    static void addNetworkState(Map<String, String> paramMap)
    {
        paramMap.put("network", yesNo(YMKNetworkAPI.isNetworkAvailable()));
    }

    /**
     * Subclasses that put their own initial_id return true so buildContextParams does not add the
     * tracked initial source and id.
     */
    boolean hasInitialSource()
    {
        return false;
    }

    /**
     * Mutates the caller's map and keeps it as params, so later changes to that map show up in the
     * event. A null map leaves params untouched.
     */
    public void addCommonParams(Map<String, String> paramMap)
    {
        if (paramMap == null)
            return;
        // Session values are put before the null sweep, so they survive only once a session has
        // started or as the empty defaults.
        paramMap.put("session_id", sessionId);
        paramMap.put("session_id_idx", sessionIdIdx);
        paramMap.put("app_country", CountryPrefs.getCountryCode());
        // Drop every entry whose value is null
        ArrayList<String> localArrayList = new ArrayList<String>();
        Iterator<Map.Entry<String, String>> localIterator = paramMap.entrySet().iterator();
        while (localIterator.hasNext())
        {
            Map.Entry<String, String> localEntry = localIterator.next();
            String str = localEntry.getKey();
            if (localEntry.getValue() == null)
                localArrayList.add(str);
        }
        Iterator<String> localIterator2 = localArrayList.iterator();
        while (localIterator2.hasNext())
            paramMap.remove(localIterator2.next());
        // Never empty here in practice, because the three common keys always hold non-null strings
        // unless the country lookup returns null.
        if (paramMap.isEmpty())
            params = null;
        else
            params = paramMap;
    }

    /**
     * Built fresh on every call; it reads global state at that moment, not at event creation.
     */
    public Map<String, String> buildContextParams()
    {
        HashMap localHashMap = new HashMap();
        if (!hasInitialSource())
        {
            if (!TextUtils.isEmpty(getInitialSource()))
                localHashMap.put("initial_source", getInitialSource());
            if (!TextUtils.isEmpty(getInitialId()))
                localHashMap.put("initial_id", getInitialId());
        }
        localHashMap.put("app_type", StoreProvider.CURRENT.isChina() ? "china" : "generic");
        localHashMap.put("appversion_index", "30191731");
        if (QuickLaunchPreferenceHelper.QuickLaunchFlags.isInBrandMode())
        {
            localHashMap.put("brand_id", QuickLaunchPreferenceHelper.QuickLaunchFlags.getBrandId());
            localHashMap.put("active", yesNo(ConsultationModeUnit.isActive()));
            localHashMap.put("server_type", YMKNetworkAPI.isTestServer() ? "test" : "production");
            if (!TextUtils.isEmpty(ConsultationModeUnit.getStoreId()))
                localHashMap.put("storeId", ConsultationModeUnit.getStoreId());
            if (!TextUtils.isEmpty(ConsultationModeUnit.getCountry()))
                localHashMap.put("ba_id", ConsultationModeUnit.getCountry());
            long l = SessionStartEvent.getInitialId();
            // A zero or negative value means no brand-mode session, so neither session nor camera
            // type is reported.
            if (l > 0L)
            {
                localHashMap.put("brandmode_session", String.valueOf(l));
                localHashMap.put("cam_type", EventHelper.getCamTypeName());
            }
        }
        if ((ExclusiveModeUnit.isActive()) && (!TextUtils.isEmpty(ExclusiveModeUnit.getEntryId())))
            localHashMap.put("emid", ExclusiveModeUnit.getEntryId());
        if (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.getRequester()))
            localHashMap.put("requester", StringConverter.convert(QuickLaunchPreferenceHelper.getRequester()));
        // Depends on addCommonParams having run first; before that params is null and the barcode
        // ids are skipped.
        if ((params != null) && ("barcode_scan".equals(params.get("source"))))
        {
            String str2 = getCampaignId();
            if (!StringUtils.isEmpty(str2))
                localHashMap.put("campaign_id", str2);
            String str1 = getCustomerId();
            if (!StringUtils.isEmpty(str1))
                localHashMap.put("customer_id", str1);
            String str = getStoreId();
            if (!StringUtils.isEmpty(str))
                localHashMap.put("storeId", str);
        }
        return localHashMap;
    }

    String getEventName()
    {
        // Exclusive mode takes precedence over brand mode; e.g. name "X" becomes "ExclusiveMode_X"
        // even when brand mode is also on.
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

    /**
     * Copies the incoming map on first use so the caller's map is not aliased; later merges
     * overwrite matching keys.
     */
    void mergeParams(Map<String, String> paramMap)
    {
        if (params == null)
        {
            params = new HashMap(paramMap);
            return;
        }
        params.putAll(paramMap);
    }

    final Map<String, String> defaultParams()
    {
        HashMap localHashMap = new HashMap();
        localHashMap.put("ver", Checks.checkNotNull(version, "mVersion can't be null"));
        return localHashMap;
    }

    final Map<String, String> paramsWithOperation(String paramString)
    {
        Map localMap = defaultParams();
        localMap.put("operation", paramString);
        return localMap;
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
     * Input is nanoseconds and is truncated to whole milliseconds, e.g. 1,999,999 ns gives "1".
     */
    protected static String toMillisString(long paramLong)
    {
        return String.valueOf(TimeUnit.MILLISECONDS.convert(paramLong, TimeUnit.NANOSECONDS));
    }

    static String yesNo(boolean paramBoolean)
    {
        if (paramBoolean)
            return "yes";
        return "no";
    }

    static String onOff(boolean paramBoolean)
    {
        if (paramBoolean)
            return "on";
        return "off";
    }

    public static abstract interface TryoutEventSupplier
    {
        public abstract YMKTryoutEvent getEvent();
    }
}
