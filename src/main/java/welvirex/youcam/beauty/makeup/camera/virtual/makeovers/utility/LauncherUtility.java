package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.Activity;
import android.view.View;

import com.cyberlink.beautycircle.model.network.BrandNetwork;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;

/** The home page's tiles: the promotion tiles, the brand wall tile and the tiles' "new" badges. */
public final class LauncherUtility {
    public static final int PROMOTE_TILE_1 = 1;
    public static final int PROMOTE_TILE_2 = 2;
    private static final String BADGE_DISMISSED = "LAUNCHER_BADGE_DISMISSED_";

    private LauncherUtility() {
    }

    /** What a promotion tile opens. */
    public interface PromoteAction {
        void run(Activity activity);
    }

    /** The click listener of a promotion tile; getAction() is the promotion it shows. */
    public abstract static class PromoteTileClickListener implements View.OnClickListener {
        private PromoteAction action;

        public PromoteAction getAction() {
            return action;
        }
    }

    /**
     * Binds a promotion tile to its listener. The app is given no promotion for the tiles, so a tile
     * shows only once an action is set on its listener; until then it stays hidden.
     */
    public static void setupPromoteTile(Activity activity, View tile, PromoteTileClickListener listener, int tileIndex) {
        tile.setOnClickListener(listener);
        tile.setVisibility(listener.getAction() != null ? View.VISIBLE : View.GONE);
    }

    /** The brand wall page on the app's server. */
    public static String getBrandWallUrl() {
        return YMKNetworkAPI.getBrandCatalogUrl();
    }

    /** The brand wall tile shows when the community lists at least one brand. */
    public static boolean hasBrandWall(BrandNetwork result) {
        return result != null && result.results != null && !result.results.isEmpty();
    }

    /** A tile's "new" badge shows until it is dismissed once. */
    public static boolean isNewBadgeShown(String badge) {
        return !PreferenceHelper.getBoolean(BADGE_DISMISSED + badge, false);
    }

    public static void dismissNewBadge(String badge) {
        PreferenceHelper.putBoolean(BADGE_DISMISSED + badge, true);
    }
}
