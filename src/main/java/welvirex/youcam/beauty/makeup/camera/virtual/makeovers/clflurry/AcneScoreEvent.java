package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * Counts are sent per face side under fixed keys, with version "1" from defaultParams.
 */
public class AcneScoreEvent extends FlurryEvent
{
    public AcneScoreEvent(int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6, int paramInt7, int paramInt8, int paramInt9, int paramInt10)
    {
        super("YMK_Acne_Score", "1");
        Map localMap = defaultParams();
        localMap.put("gea_grade", String.valueOf(paramInt1));
        localMap.put("left_pimples", String.valueOf(paramInt2));
        localMap.put("left_blackheads", String.valueOf(paramInt3));
        localMap.put("left_marks", String.valueOf(paramInt4));
        localMap.put("front_pimples", String.valueOf(paramInt5));
        localMap.put("front_blackheads", String.valueOf(paramInt6));
        localMap.put("front_marks", String.valueOf(paramInt7));
        localMap.put("right_pimples", String.valueOf(paramInt8));
        localMap.put("right_blackheads", String.valueOf(paramInt9));
        localMap.put("right_marks", String.valueOf(paramInt10));
        addCommonParams(localMap);
    }
}
