/*
 * When the network layer reports the notice as enabled, the constructor makes the activity's
 * notice text view visible; when it is disabled, nothing changes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

public class NoticeTextUnit {
    public NoticeTextUnit(Activity activity) {
        if (YMKNetworkAPI.isNoticeEnabled()) {
            View notice = activity.findViewById(R.id.notice_text);
            if (notice instanceof ViewStub) {
                // inflate() swaps the stub for its layout and returns the inflated view, and that
                // view is the one made visible.
                notice = ((ViewStub) notice).inflate();
            }

            notice.setVisibility(View.VISIBLE);
        }
    }
}
