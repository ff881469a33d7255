/*
 * Logs each broadcast it receives and calls DauPromoteUnit.scheduleNotification, which works out
 * the alarm time from stored state. Alarms are lost on reboot, so scheduling again here restores
 * the pending promotion.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.dau;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.pf.common.utility.Log;

public class DauPromoteBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("DauPromoteBootReceiver","onReceive");
        DauPromoteUnit.scheduleNotification("DauPromoteBootReceiver");
    }
}
