package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

/**
 * A null referral string leaves the event carrying only the common params.
 */
public class ReferralInfoEvent extends FlurryEvent
{
    public ReferralInfoEvent(String paramString)
    {
        super("ReferralInfo");
        HashMap localHashMap = new HashMap();
        localHashMap.put("ReferralString", paramString);
        addCommonParams(localHashMap);
    }
}
