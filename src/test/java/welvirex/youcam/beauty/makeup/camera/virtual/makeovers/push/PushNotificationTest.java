/*
 * Feeds two push messages straight into PushHelper. One has an image URL the server holds, and the
 * other points at a file never put there. The test checks both notifications, telling them apart
 * by title so the manager's order does not matter, and replays the first one's tap by sending its
 * content intent.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pf.common.push.PushHelper;
import com.pf.common.push.PushPayload.PushMessage;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.UnitsJobsTest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.WithAppServer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.DeepLinkActivity;

/** A message of the push service becomes a notification (with its image from the server, or without one that fails); its tap opens its link. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest extends WithAppServer {

    @Test
    public void pushMessageIsPostedWithItsImageAndItsTapOpensItsLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 32 by 32 red bitmap is compressed to PNG bytes, which putFile stores; the returned URL
        // becomes n1's image.
        Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.RED);
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        PushHelper.onMessageReceived(new PushMessage("n1", "Sale", "Today only", "ymk://launcher/", server.putFile(png.toByteArray())));
        PushHelper.onMessageReceived(new PushMessage("n2", "Broken", "No image", "ymk://launcher/", server.url() + "/files/99"));

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Posting is asynchronous, so the test waits for both: n1's image download and n2's failed
        // one must be finished before the icons are read.
        UnitsJobsTest.await(() -> notifications.size() == 2);
        Notification withImage = null;
        Notification withoutImage = null;
        for (Notification notification : notifications.getAllNotifications()) {
            if ("Sale".equals(notification.extras.getString(Notification.EXTRA_TITLE))) {
                withImage = notification;
            } else {
                withoutImage = notification;
            }
        }
        assertNotNull("the image is the notification's large icon", withImage.getLargeIcon());
        assertNull("a failed image leaves the notification without one", withoutImage.getLargeIcon());

        withImage.contentIntent.send();
        // Idling the main looper lets the activity start caused by the sent intent be recorded
        // before it is read back.
        ShadowLooper.idleMainLooper();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DeepLinkActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("ymk://launcher/", opened.getDataString());
        // The message id travels in the opened intent, where PushListener finds it.
        assertEquals("n1", PushListener.getNotificationId(opened));
    }
}
