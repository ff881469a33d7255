package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.pages.moreview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.pf.common.AppContext;

import java.lang.ref.WeakReference;
import java.util.EnumMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.state.NewBadgeState;

/**
 * The "new" dots of the more pages and the launcher, read from NetworkManager2's badge state; and the more pages'
 * waiting cursor and error dialog, shown on the screen in front (each page names itself by its ActivityType).
 */
public final class MoreviewDialogHelper {
    private static WeakReference<Activity> resumed = new WeakReference<>(null);
    private static final Map<Globals.ActivityType, WeakReference<View>> waitingCursors = new EnumMap<>(Globals.ActivityType.class);

    static {
        ((Application) AppContext.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                resumed = new WeakReference<>(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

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

    /** Shows the page's waiting cursor, the view waitingCursorId of the screen in front. */
    public static void showWaitingCursor(Globals.ActivityType type, int waitingCursorId) {
        Activity activity = resumed.get();
        View cursor = activity == null ? null : activity.findViewById(waitingCursorId);
        if (cursor != null) {
            cursor.setVisibility(View.VISIBLE);
            waitingCursors.put(type, new WeakReference<>(cursor));
        }
    }

    public static boolean isWaitingCursorHidden(Globals.ActivityType type) {
        WeakReference<View> cursor = waitingCursors.get(type);
        return cursor == null || cursor.get() == null || cursor.get().getVisibility() != View.VISIBLE;
    }

    public static void hideWaitingCursor(Globals.ActivityType type) {
        WeakReference<View> cursor = waitingCursors.remove(type);
        if (cursor != null && cursor.get() != null) {
            cursor.get().setVisibility(View.GONE);
        }
    }

    /** Hides the page's waiting cursor and tells the error on the screen in front; its retry button calls retryListener. */
    public static void showErrorDialog(Globals.ActivityType type, final View.OnClickListener retryListener, String message) {
        hideWaitingCursor(type);
        Activity activity = resumed.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.more_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (retryListener != null) {
                            retryListener.onClick(((AlertDialog) dialog).getButton(which));
                        }
                    }
                })
                .show();
    }
}
