/*
 * Reports skin analysis scores: age, skin health, spots, wrinkles, texture and dark circles, each
 * as decimal text on top of ver 1 from defaultParams and the common session params.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

public class SkinScoreEvent extends FlurryEvent
{
    public SkinScoreEvent(int age, int skinHealth, int spots, int wrinkles, int texture, int darkCircle)
    {
        super("YMK_Skincare_Score", "1");
        Map params = defaultParams();
        params.put("age", String.valueOf(age));
        params.put("skin_health", String.valueOf(skinHealth));
        params.put("spots", String.valueOf(spots));
        params.put("wrinkles", String.valueOf(wrinkles));
        params.put("texture", String.valueOf(texture));
        params.put("dark_circle", String.valueOf(darkCircle));
        addCommonParams(params);
    }
}
