package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.push.PushProvider;

import java.util.HashMap;

/**
 * The push provider must be non-null because name() is called on it.
 */
public final class PushNotificationShowEvent extends FlurryEvent
{
    public PushNotificationShowEvent(String paramString1, PushProvider paramPushProvider, String paramString2, String paramString3)
    {
        super("YMK_PushNotificationShow");
        initParams(paramString1, paramPushProvider.name(), paramString2);
    }

    private void initParams(String paramString1, String paramString2, String paramString3)
    {
        HashMap localHashMap = new HashMap();
        localHashMap.put("Nid", paramString1);
        localHashMap.put("Provider", paramString2);
        // Its own initial_id is set here, which is why hasInitialSource returns true.
        localHashMap.put("initial_id", paramString3);
        localHashMap.put("ver", "1");
        addCommonParams(localHashMap);
    }

    @Override
    boolean hasInitialSource()
    {
        return true;
    }
}
