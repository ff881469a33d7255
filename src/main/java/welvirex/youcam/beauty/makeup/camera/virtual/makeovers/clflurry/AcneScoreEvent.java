/*
 * Reports an acne analysis result as one versioned event: a grade plus pimple, blackhead and mark
 * counts for the left, front and right of the face, each stored as decimal text. The version "1"
 * passed to the base constructor lets defaultParams seed ver before the counts are added.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

public class AcneScoreEvent extends FlurryEvent
{
    public AcneScoreEvent(int geaGrade, int leftPimples, int leftBlackheads, int leftMarks, int frontPimples, int frontBlackheads, int frontMarks, int rightPimples, int rightBlackheads, int rightMarks)
    {
        super("YMK_Acne_Score", "1");
        // This needs the version given to super; with a null version the check inside
        // defaultParams throws.
        Map params = defaultParams();
        params.put("gea_grade", String.valueOf(geaGrade));
        params.put("left_pimples", String.valueOf(leftPimples));
        params.put("left_blackheads", String.valueOf(leftBlackheads));
        params.put("left_marks", String.valueOf(leftMarks));
        params.put("front_pimples", String.valueOf(frontPimples));
        params.put("front_blackheads", String.valueOf(frontBlackheads));
        params.put("front_marks", String.valueOf(frontMarks));
        params.put("right_pimples", String.valueOf(rightPimples));
        params.put("right_blackheads", String.valueOf(rightBlackheads));
        params.put("right_marks", String.valueOf(rightMarks));
        addCommonParams(params);
    }
}
