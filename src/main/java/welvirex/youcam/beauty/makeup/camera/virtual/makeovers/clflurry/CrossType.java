/*
 * Lists placement types, each tied to a fixed lowercase string that getType returns; callers read
 * that string, not the constant name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

public enum CrossType
{
    YMK_LAUNCHER_TITLE("ymk_launcher_tile"),
    YMK_RESULT_PAGE("ymk_result_page"),
    YMK_LOBBY_YCF("ymk_lobby_ycf"),
    YMK_LOBBY_COVERGILR("ymk_lobby_covergirl"),
    YMK_LOBBY_NAIL("ymk_lobby_nail"),
    YMK_SHARE("ymk_share");

    private final String type;

    private CrossType(final String type)
    {
        this.type = type;
    }

    public final String getType()
    {
        return type;
    }

}
