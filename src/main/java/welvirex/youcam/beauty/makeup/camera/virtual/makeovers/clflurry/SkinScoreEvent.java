package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * Scores are reported as decimal strings under fixed keys with version "1" from defaultParams.
 */
public class SkinScoreEvent extends FlurryEvent
{
    public SkinScoreEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
    {
        super("YMK_Skincare_Score", "1");
        Map localMap = defaultParams();
        localMap.put("age", String.valueOf(paramInt1));
        localMap.put("skin_health", String.valueOf(paramInt2));
        localMap.put("spots", String.valueOf(paramInt3));
        localMap.put("wrinkles", String.valueOf(paramInt4));
        localMap.put("texture", String.valueOf(paramInt5));
        localMap.put("dark_circle", String.valueOf(paramInt6));
        addCommonParams(localMap);
    }
}
