package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.app.Activity;
import android.view.View;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.state.NewBadgeState;

/** The "new" dots of the more pages and the launcher, read from NetworkManager2's badge state. */
public final class MoreviewDialogHelper {
    private MoreviewDialogHelper() {
    }

    private static NewBadgeState badgeState() {
        return NetworkManager2.getInstance().getBadgeState();
    }

    public static boolean hasNew(NewBadgeState.BadgeItemType item) {
        return badgeState().hasNew(item);
    }

    /** Whether the item (such as a category) under key changed since the user last saw it. */
    public static boolean hasNewItem(String key, long id) {
        return badgeState().hasNewItem(key, id);
    }

    /** The user saw the item under key as it is now. */
    public static void updateLastSeen(String key, long id) {
        badgeState().markAsRead(key, id);
    }

    /** Shows the badge view while the item has something new. */
    public static void showNewBadge(Activity activity, View badge, NewBadgeState.BadgeItemType item) {
        if (activity != null && badge != null) {
            badge.setVisibility(hasNew(item) ? View.VISIBLE : View.GONE);
        }
    }
}
