/*
 * Floating dialog that cannot be cancelled by Back or outside touches, and plays an intro video
 * under a cover image. onCreate finds the views, creates a LivePlayer in floating mode and starts
 * two independent DoNetworkManager loads: one sets the cover, the other prepares the video muted
 * and sets the cover too if none is shown yet. The play, mute and player listeners then switch the
 * play button and cover visibility to match the player's state. dismiss stops and releases the
 * player, disposes both subscriptions and then runs the builder's onDismiss, so that runnable must
 * be set before the dialog is dismissed.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.dialogs;

import com.pf.common.utility.PermissionChecker;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.StringUtils;
import com.pf.common.glide.module.GlideImageLoader;
import com.pf.exoplayer2.ui.LivePlayer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility;

import ycl.livecore.LiveCoreConfig;
import ycl.livecore.LiveCoreSettings;

import widget.dialogs.BaseDialog;
import widget.utility.DialogUtility;

public final class VideoFloatingDialog extends BaseDialog {

    /**
     * Starts true; playVideo and the mute button change it, and a play tap on an unprepared player
     * reloads the video with this value.
     */
    private volatile boolean muted = true;

    private final Activity activity;

    private final Runnable onDismiss;

    /**
     * Holds the load subscriptions so dismiss can cancel any that are still pending.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private AspectRatioFrameLayout videoFrame;

    private View playButton;

    private ImageView introPreview;

    private ImageView muteButton;

    /**
     * Created in initViews; pauseVideo and the mute listener check it for null, while release
     * calls it directly.
     */
    private LivePlayer livePlayer;

    public static class ConsultationDialogBuilder {
        private final Activity activity;
        private final int layout;
        private Runnable onDismiss;

        public ConsultationDialogBuilder(Activity activity) {
            this.activity = activity;
            layout = R.layout.dialog_floating_video;
        }

        public ConsultationDialogBuilder setOnDismiss(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        public VideoFloatingDialog build() {
            return new VideoFloatingDialog(this);
        }

        public VideoFloatingDialog show() {
            VideoFloatingDialog dialog = build();
            dialog.show();
            VideoConsultationUtility.VideoConsultLog.info("VideoFloatingDialog", "VideoFloatingDialog show.");
            return dialog;
        }
    }

    private VideoFloatingDialog(ConsultationDialogBuilder builder) {
        super(builder.activity, builder.layout);
        activity = builder.activity;
        onDismiss = builder.onDismiss;

        // With both off, the dismiss button is the dialog's own way to close itself.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttachedToWindow() {
        DialogUtility.onAttachedToWindow(this);
    }

    @Override
    public void dismiss() {
        // The dialog closes first; the player teardown, subscription disposal and onDismiss
        // follow, so onDismiss runs after all player and network work has stopped.
        super.dismiss();

        release();
        disposables.dispose();
        onDismiss.run();

        VideoConsultationUtility.VideoConsultLog.info("VideoFloatingDialog", "VideoFloatingDialog dismiss.");
    }

    private void initViews() {
        videoFrame = findViewById(R.id.video_frame);
        playButton = findViewById(R.id.btnPlay);
        introPreview = findViewById(R.id.introVideoPreview);
        muteButton = findViewById(R.id.btnMute);
        View statusView = findViewById(R.id.status_view);
        View dismissButton = findViewById(R.id.btnDismiss);

        // The frame, the play button and the cover all share one play/pause handler.
        videoFrame.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        introPreview.setOnClickListener(playClickListener);
        muteButton.setOnClickListener(muteClickListener);
        dismissButton.setOnClickListener(this::onDismissClick);

        livePlayer = LivePlayer.create(getActivity(), videoFrame, playerListener, false, LiveCoreConfig.getPlayerConfig());
        livePlayer.setFloatingMode(true);
        livePlayer.setStatusView(statusView, LiveCoreSettings.getStatusConfig());

        // Loads the cover image first, then starts the intro video muted.
        disposables.add(
                DoNetworkManager.load()
                        .toSingle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showIntro,
                                this::onLoadError));
        // This second load is not chained to the first, so either may finish first, which is why
        // handleIntro checks whether a cover is already set.
        loadIntroVideo(true);
    }

    private void onDismissClick(View view) {
        dismiss();
    }

    private void showIntro(DoNetworkManager manager) throws Exception {
        // All three levels must be present to read the cover URL; otherwise it throws before
        // touching any view.
        if (manager == null || manager.initResponse == null || manager.initResponse.misc == null) {
            throw new IllegalArgumentException("The response is null");
        }

        loadCover(manager.initResponse.misc.introCover);
    }

    private void onLoadError(Throwable e) throws Exception {
        // The frame is shown even though no cover was loaded.
        videoFrame.setVisibility(View.VISIBLE);
        Log.error("VideoFloatingDialog", e.toString());
    }

    private void loadIntroVideo(boolean autoPlay) {
        disposables.add(
                DoNetworkManager.load()
                        .toSingle()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(intro -> handleIntro(autoPlay, intro),
                                VideoFloatingDialog::logError));
    }

    private void handleIntro(boolean autoPlay, DoNetworkManager manager) throws Exception {
        // Missing response data skips both the cover and the video without an error.
        if (manager == null || manager.initResponse == null || manager.initResponse.misc == null) {
            return;
        }

        String introVideoUrl = manager.initResponse.misc.introVideo;
        String thumbnailUrl = manager.initResponse.misc.introCover;

        // The cover is loaded here only if none is set yet and a cover URL exists.
        if (introPreview.getDrawable() == null
                && !StringUtils.isEmpty(thumbnailUrl)) {
            loadCover(thumbnailUrl);
        }

        if (introVideoUrl != null) {
            final Uri videoUri = Uri.parse(introVideoUrl);
            // The content type comes from the last path segment, e.g. a URL ending in intro.m3u8
            // gives ExoPlayer's HLS type.
            playVideo(videoUri, Util.inferContentType(videoUri.getLastPathSegment()), autoPlay);
        }
    }

    private static void logError(Throwable throwable) throws Exception {
        Log.error("VideoFloatingDialog", throwable.toString());
    }

    /**
     * Every outcome (failed, ready or cleared) makes the video frame visible, so a missing cover
     * never keeps the frame hidden.
     */
    private void loadCover(String url) {
        GlideImageLoader.with(activity)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomViewTarget<ImageView, Drawable>(introPreview) {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        introPreview.setImageDrawable(resource);
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        // Clearing leaves the preview with no drawable, so a later handleIntro
                        // loads the cover again.
                        introPreview.setImageDrawable(null);
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void playVideo(Uri videoUri, int type, boolean autoPlay) {
        final Activity activity = getActivity();
        // Nothing is prepared when the activity check fails, so the player stays unprepared and a
        // later play tap retries the load.
        if (PermissionChecker.forActivity(activity).pass()) {
            livePlayer.prepare(activity, true, videoUri, type, LivePlayer.VideoControlMode.NORMAL);
            // autoPlay doubles as the mute flag: the first load passes true, so the intro starts
            // muted and the button shows the sound-off icon.
            livePlayer.setMuted(autoPlay);
            setMuted(autoPlay);
        }
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
        muteButton.setImageResource(muted ?
                R.drawable.btn_1on1_intro_video_sound_off
                : R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void release() {
        // Stopping first shows the play button and cover again before the player is released.
        pauseVideo();
        livePlayer.release();
    }

    private void pauseVideo() {
        // Before the player is prepared this does nothing, so the button and cover keep their
        // current visibility.
        if (livePlayer != null && livePlayer.isPrepared()) {
            livePlayer.stop();
            playButton.setVisibility(View.VISIBLE);
            introPreview.setVisibility(View.VISIBLE);
        }
    }

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored once the dialog has no activity.
            if (getActivity() == null) {
                return;
            }
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
                return;
            }
            // A prepared player plays if it has a nonzero duration and is not playing; otherwise
            // it pauses. Pausing shows the play button but leaves the cover hidden.
            if (livePlayer.isPrepared()) {
                if (livePlayer.getPlayer().getDuration() != 0 && !livePlayer.getPlayer().isPlaying()) {
                    livePlayer.play();
                    playButton.setVisibility(View.GONE);
                    introPreview.setVisibility(View.GONE);
                } else {
                    livePlayer.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
            } else {
                // An unprepared player, e.g. after a failed load, is fetched and prepared again
                // with the current mute state.
                loadIntroVideo(muted);
            }
        }
    };

    private final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (livePlayer == null) {
                return;
            }
            // Mute toggles only while the video is playing; taps while paused or stopped change
            // nothing.
            if (livePlayer.isPrepared()
                    && livePlayer.getPlayer().isPlaying()) {
                // The field and icon flip first, then the player receives the new value.
                setMuted(!muted);
                livePlayer.setMuted(muted);
            }
        }
    };

    private final LivePlayer.LivePlayerListener playerListener
            = new LivePlayer.LivePlayerListenerAdapter() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // 4: playback has ended
                    if (state == 4) {
                        introPreview.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.VISIBLE);
                        // The cover and play button are shown again before the player is stopped
                        // at the end of playback.
                        livePlayer.stop();
                    }
                }

                @Override
                public void onVideoEnded() {
                    playButton.setVisibility(View.GONE);
                    introPreview.setVisibility(View.GONE);
                }
            };
}
