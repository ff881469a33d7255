/*
 * Reports that a push notification was shown, with the notification id, the provider's enum name,
 * the initial id and ver 1, plus the common session params.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import com.pf.common.push.PushProvider;

import java.util.HashMap;

public final class PushNotificationShowEvent extends FlurryEvent
{
    public PushNotificationShowEvent(String nid, PushProvider provider, String initialId, String ignored)
    {
        super("YMK_PushNotificationShow");
        // provider must be non-null, because name() is called on it.
        initParams(nid, provider.name(), initialId);
    }

    private void initParams(String nid, String provider, String initialId)
    {
        HashMap params = new HashMap();
        params.put("Nid", nid);
        params.put("Provider", provider);
        params.put("initial_id", initialId);
        params.put("ver", "1");
        addCommonParams(params);
    }

    /**
     * Returns true because initial_id is already in this event's params, so buildContextParams
     * leaves out the tracker's initial source and id.
     */
    @Override
    boolean hasInitialSource()
    {
        return true;
    }
}
