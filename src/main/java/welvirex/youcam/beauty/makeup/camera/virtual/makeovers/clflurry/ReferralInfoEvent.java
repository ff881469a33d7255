/*
 * Reports a referral string under ReferralString; a null referral leaves only the common session
 * params.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;

public class ReferralInfoEvent extends FlurryEvent
{
    public ReferralInfoEvent(String referral)
    {
        super("ReferralInfo");
        HashMap params = new HashMap();
        params.put("ReferralString", referral);
        addCommonParams(params);
    }
}
