/*
 * Maps each skin care Score to a feature name string. fromScore scans the constants in declaration
 * order and returns the first one whose score matches by identity. When none matches, it falls
 * back to ALL, so a null score gives ALL.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.unit.SkinCareDaily.Score;

public enum SkinCareFeatureName
{
    ALL("all", Score.ALL),
    SPOTS("spot", Score.SPOT),
    WRINKLES("wrinkle", Score.WRINKLE),
    TEXTURE("texture", Score.TEXTURE),
    DARK_CIRCLE("dark_circle", Score.DARK_CIRCLE);

    private final String name;
    private final Score score;

    private SkinCareFeatureName(String name, Score score)
    {
        this.name = name;
        this.score = score;
    }

    public static SkinCareFeatureName fromScore(Score score)
    {
        for (SkinCareFeatureName f : values())
        {
            if (f.score == score)
            {
                return f;
            }
        }

        return ALL;
    }

    public String getName()
    {
        return name;
    }
}
