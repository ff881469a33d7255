/*
 * Gates an action behind BeautyCircle registration. launchWithCondition runs the action at once if
 * the condition is satisfied or an account token exists. Otherwise it opens the registration
 * activity and keeps the action in a weak reference. runPendingAction later posts a task that runs
 * the stored action once, if it is still reachable, and then clears it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.content.Context;
import android.content.Intent;

import com.cyberlink.beautycircle.controller.clflurry.CallEvents;
import com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.References;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.BCRegisterActivity;

public class BCRegistrationUtils {

    private static Reference<Runnable> pendingAction = References.empty();

    public enum Condition {
        DOWNLOAD_LOOK {
            @Override
            boolean isSatisfied() {
                // The counter is raised before it is read, so the modulo test sees the new value.
                // Outside consultation mode, a count that is a multiple of five, such as 5 or 10,
                // fails the condition and prompts registration.
                PreferenceHelper.increaseInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0);
                return QuickLaunchPreferenceHelper.QuickLaunchFlags.isConsultationMode() || PreferenceHelper.getInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0) % 5 != 0;
            }
        }, DAILY_HOROSCOPE {
              @Override
            boolean isSatisfied() {
                // Satisfied when the horoscope counts as viewed, or when the last view was not
                // today.
                return HoroscopeFragment.isHoroscopeViewed() || !DateUtils.isToday(new Date(HoroscopeFragment.getLastViewedTime()));
            }
        };

        abstract boolean isSatisfied();
    }

    public static void launchWithCondition(Context context, Runnable runnable, Condition condition) {
        if (condition.isSatisfied()) {
            runnable.run();
        } else if(AccountManager.getAccountToken() != null) {
            runnable.run();
        } else if(context != null) {
            CallEvents.source = "look_store_popup";
            context.startActivity(new Intent(context, BCRegisterActivity.class));
            // Only a weak reference is kept, so an action with no other references may be
            // collected and then skipped. Each call replaces any earlier pending action.
            pendingAction = new WeakReference<>(runnable);
        }
    }

    public static void runPendingAction() {

        Globals.post(new Runnable() {
            @Override
            public void run() {
                // Runnable from weak-reference. (Safe as null)
                Runnable runnable = pendingAction.get();
                if (runnable != null) {
                    runnable.run();
                    // Cleared only after the action has run, so it runs at most once. If the
                    // reference is already empty, nothing happens.
                    pendingAction = References.empty();
                }
            }
        });

    }
}
