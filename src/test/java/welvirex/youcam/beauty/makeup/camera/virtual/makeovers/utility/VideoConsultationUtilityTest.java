package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.model.MeetingInfo;

@RunWith(RobolectricTestRunner.class)
public class VideoConsultationUtilityTest {

    @Test
    public void meetingOpensTheCallScreenUntilReleased() {
        Activity wall = Robolectric.buildActivity(Activity.class).setup().get();
        VideoConsultationUtility.startMeeting(wall, new MeetingInfo.Builder().brandId("7").setType(0).build(), false);

        Intent call = shadowOf(wall).getNextStartedActivity();
        assertEquals("VideoConsultationActivity", call.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        MeetingInfo meeting = call.getParcelableExtra("MEETING_INFO");
        assertEquals("7", meeting.brandId);
        assertFalse(meeting.isBa);
        assertTrue(VideoConsultationUtility.isEnabled());

        VideoConsultationUtility.getInstance().release();
        assertFalse(VideoConsultationUtility.isEnabled());
    }
}
