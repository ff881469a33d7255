/*
 * Holds what is needed to show one push notification and, when run, asks Glide to fetch the
 * message's image as a bitmap. The result goes to an ImageLoadTarget, which reads this task's
 * package-private fields directly to build and post the notification.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push;

import android.app.NotificationManager;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.pf.common.push.PushPayload.PushMessage;

class ImageLoadTask implements Runnable {

    @NonNull
    final PushListener listener;
    @NonNull
    final Context context;
    @NonNull
    final PushMessage pushMessage;
    /**
     * Not marked NonNull because it may be null, in which case the target posts nothing.
     */
    final NotificationManager notificationManager;
    @NonNull
    final NotificationCompat.Builder builder;

    ImageLoadTask(@NonNull PushListener listener, @NonNull Context context, @NonNull PushMessage pushMessage, NotificationManager notificationManager, @NonNull NotificationCompat.Builder builder) {
        this.listener = listener;
        this.context = context;
        this.pushMessage = pushMessage;
        this.notificationManager = notificationManager;
        this.builder = builder;
    }

    @Override
    public void run() {
        // Glide's into() must be called on the main thread, so this runnable has to execute there.
        Glide.with(context)
                .asBitmap()
                .load(pushMessage.getImageUrl())
                .into(new ImageLoadTarget(ImageLoadTask.this));
    }
}
