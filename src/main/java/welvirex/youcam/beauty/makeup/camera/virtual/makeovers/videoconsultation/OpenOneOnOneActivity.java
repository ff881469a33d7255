/*
 * Opens the one-on-one call described by the intent, then closes itself without animation on its
 * first pause, on a second resume, or after 4 seconds, whichever comes first. A missing
 * MeetingInfo extra sends the user home instead. All finish paths share one runnable guarded by a
 * flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation;

import android.os.Bundle;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.ActivityLauncher;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;

public class OpenOneOnOneActivity extends BaseFragmentActivity{

    /**
     * Set by the first onResume, so any later resume finishes the activity.
     */
    boolean wasResumed;

    private final Runnable finishRunnable = new Runnable() {
        // Guards against finishing twice, because both the delayed post and finishSafely can run
        // the same runnable.
        boolean finished;

        @Override
        public void run() {
            if (finished) {
                return;
            }

            OpenOneOnOneActivity.this.finish();
            // Zero for both animations suppresses the exit transition.
            OpenOneOnOneActivity.this.overridePendingTransition(0, 0);

            finished = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MeetingInfo meetingInfo = getIntent().getParcelableExtra("MEETING_INFO");
        if (meetingInfo == null) {
            VideoConsultationUtility.VideoConsultLog.error("OpenOneOnOneActivity", "meetingInfo is null");
            ActivityLauncher.launchHome(this);
            finish();
            return;
        }
        VideoConsultationUtility.openOneOnOneCall(this, getIntent());
        Globals.postDelayed(finishRunnable, 4000 /* 4 seconds */);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (wasResumed) {
            finishSafely();
        }
        wasResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        finishSafely();
    }

    /**
     * Cancels the pending delayed run before running the runnable directly, so the 4-second timer
     * cannot fire after an early finish.
     */
    private void finishSafely() {
        Globals.removeCallbacks(finishRunnable);
        // Finish the activity.
        finishRunnable.run();
    }
}
