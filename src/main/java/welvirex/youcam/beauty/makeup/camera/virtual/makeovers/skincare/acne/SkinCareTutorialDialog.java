/*
 * Shows a looping tutorial video on a TextureView with close and get-started buttons. The player
 * is created only when the permission check passes, and playback starts once the view's surface
 * texture becomes available. Either button dismisses the dialog and releases the player, and
 * onStop releases it as well.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.skincare.acne;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.VideoScaleTypeUtils;

import java.lang.ref.WeakReference;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;

import widget.dialogs.BaseDialog;

public class SkinCareTutorialDialog extends BaseDialog
{
    private View closeButton;
    private View getStartedButton;
    /**
     * Null whenever no player is live; both release paths reset it, so running both never releases
     * it twice.
     */
    private MediaPlayer tutorialPlayer;
    private Surface tutorialSurface;
    /**
     * Held weakly so the dialog does not keep the activity reachable on its own.
     */
    private WeakReference<Activity> activityRef;

    public SkinCareTutorialDialog(Activity activity)
    {
        super(activity, R.layout.dialog_skin_care_tutorial);
        activityRef = new WeakReference<>(activity);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setupButtons();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (tutorialPlayer != null)
        {
            // Release in onStop covers dismissal by back press or an outside touch, which skip the
            // button listener.
            tutorialPlayer.stop();
            tutorialPlayer.release();
            tutorialPlayer = null;
        }
    }

    private void setupButtons()
    {
        // Both buttons share this handler, so close and get started behave the same.
        View.OnClickListener onClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                dismiss();
                if (tutorialPlayer != null)
                {
                    tutorialPlayer.stop();
                    tutorialPlayer.release();
                    tutorialPlayer = null;
                }
            }
        };

        this.closeButton = findViewById(R.id.skin_care_tutorial_close_button);
        closeButton.setOnClickListener(onClickListener);

        this.getStartedButton = findViewById(R.id.skin_care_get_started_button);
        getStartedButton.setOnClickListener(onClickListener);

        // Without a pass no player is created and no texture listener is set, so the dialog shows
        // with no video.
        if (PermissionChecker.forActivity(activityRef.get()).pass()) {
            // MediaPlayer.create returns null when it cannot prepare the resource; the texture
            // callback handles that case by dismissing.
            tutorialPlayer = MediaPlayer.create(activityRef.get(), R.raw.img_ymk_skindiary_tutorial_frames_f);
            setupTextureView();
        }
    }

    private void setupTextureView()
    {
        final TextureView textureView = (TextureView) findViewById(R.id.skin_care_tutorial_texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener()
        {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
            {
                // A null player here means creation failed or the player was already released, so
                // there is nothing to play.
                if (tutorialPlayer == null)
                {
                    dismiss();
                }
                else
                {
                    tutorialPlayer.setLooping(true);
                    // The Surface is kept in a field so onSurfaceTextureDestroyed can release it.
                    Surface surface2 = new Surface(textureView.getSurfaceTexture());
                    tutorialSurface = surface2;
                    tutorialPlayer.setSurface(surface2);
                    // Video dimensions are read after the player is prepared by create, so
                    // FIT_CENTER gets real sizes.
                    VideoScaleTypeUtils.applyScaleType(textureView, tutorialPlayer.getVideoWidth(), tutorialPlayer.getVideoHeight(), VideoScaleTypeUtils.ScaleType.FIT_CENTER);
                    tutorialPlayer.start();
                }
            }

            // Scaling is applied once on availability and is not redone when the view is resized.
            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
            {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
            {
                // The Surface wrapping the texture is released here, and returning true lets the
                // view release the SurfaceTexture.
                if (tutorialSurface != null)
                {
                    tutorialSurface.release();
                    tutorialSurface = null;
                }
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface)
            {
            }
        });
    }
}
