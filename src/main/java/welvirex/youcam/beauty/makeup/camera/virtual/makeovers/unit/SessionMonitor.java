package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import com.cyberlink.uma.countly.session.SessionListener;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.SessionSourceEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau.DauPromoteUnit;

/**
 * Sends a source event on each session start and, on each session end, resets promotion state,
 * records activity time and ends an active exclusive mode.
 */
public class SessionMonitor implements SessionListener {

    @Override
    public void onSessionStart(String mode, String reason) {
        new SessionSourceEvent().send();
    }

    @Override
    public void onSessionEnd(String reason, String details) {
        // The launch time is recorded before scheduling, so the next promotion counts from now.
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleNotification("YMKSessionMonitor");

        com.perfectcorp.rulenotification.RuleNotificationHelper.updateLastActiveTime(System.currentTimeMillis());

        if (ExclusiveModeUnit.isActive()) {
            ExclusiveModeUnit.reset();
        }
    }
}
