/*
 * Receives the result of a Glide bitmap load started by ImageLoadTask and posts a notification
 * from the task's shared builder. On success the bitmap becomes the large icon, and on failure the
 * notification is posted without one, so a push is shown either way.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.pf.common.utility.Log;

class ImageLoadTarget extends SimpleTarget<Bitmap> {

    @NonNull
    private final ImageLoadTask task;

    ImageLoadTarget(@NonNull ImageLoadTask task) {
        this.task = task;
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> glideAnimation) {
        Log.debug("PushListener", "PushListener load image succeed");

        // With no manager nothing is posted, and the loaded bitmap is dropped.
        if (task.notificationManager != null) {
            // Each post takes a fresh id from PushIdGenerator, so it never replaces an earlier
            // notification.
            task.notificationManager.notify(PushIdGenerator.nextId(), task.builder
                    .setLargeIcon(resource)
                    .build());
        }
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        Log.error("PushListener", "PushListener load image failed");

        if (task.notificationManager != null) {
            task.notificationManager.notify(PushIdGenerator.nextId(), task.builder
                    .build());
        }
    }
}
