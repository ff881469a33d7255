/*
 * Reports a tap on a home tile, with the tile under the key tile.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * A tap on one of the home screen's tiles.
 */
public class YMKLauncherTileClicksEvent extends FlurryEvent {
    public enum LauncherTileName {
        LiveMakeup,
        NaturalMakeup,
        Templates,
        Setting
    }

    public YMKLauncherTileClicksEvent(LauncherTileName tile) {
        super("YMK_Launcher_Tile_Clicks", "1");
        Map<String, String> params = defaultParams();
        // Uses the enum constant's own name, so LiveMakeup sends "LiveMakeup", unlike the
        // lower-case texts the other events here send.
        params.put("tile", tile.name());
        addCommonParams(params);
    }
}
