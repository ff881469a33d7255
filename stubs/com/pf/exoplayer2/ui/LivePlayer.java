// Stand-in for the maker's com.pf.exoplayer2.ui.LivePlayer: plays a video into a frame view and
// tells its listener. It plays through android.media.MediaPlayer; the live-stream status overlay
// and floating mode of the maker's player are not rebuilt.
package com.pf.exoplayer2.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;

public class LivePlayer {

    public enum VideoControlMode {
        NORMAL
    }

    public interface LivePlayerListener {
        void onPlaybackStateChanged(int playbackState);

        void onVideoRendered();

        void onVideoEnded();
    }

    /** A listener that does nothing, for callers that override only some hooks. */
    public static class LivePlayerListenerAdapter implements LivePlayerListener {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
        }

        @Override
        public void onVideoRendered() {
        }

        @Override
        public void onVideoEnded() {
        }
    }

    /** Playback states handed to onPlaybackStateChanged. */
    public static final int STATE_IDLE = 1;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    private final ViewGroup frame;
    private final LivePlayerListener listener;
    private final MediaPlayer player = new MediaPlayer();
    private boolean prepared;
    private View statusView;

    private LivePlayer(ViewGroup frame, LivePlayerListener listener) {
        this.frame = frame;
        this.listener = listener;
        player.setOnCompletionListener(mp -> {
            listener.onPlaybackStateChanged(STATE_ENDED);
            listener.onVideoEnded();
        });
    }

    /** live: a live stream rather than a video file; config: the live core's player settings (both unused by MediaPlayer). */
    public static LivePlayer create(Context context, ViewGroup frame, LivePlayerListener listener, boolean live, Object config) {
        return new LivePlayer(frame, listener);
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Loads the video; type: the stream type the caller found (unused by MediaPlayer). */
    public void prepare(Context context, boolean autoPlay, Uri uri, int type, VideoControlMode mode) {
        try {
            player.reset();
            player.setDataSource(context, uri);
            player.prepare();
            prepared = true;
            listener.onPlaybackStateChanged(STATE_READY);
            if (autoPlay) {
                play();
            }
        } catch (IOException | RuntimeException e) {
            prepared = false;
            listener.onPlaybackStateChanged(STATE_IDLE);
        }
    }

    public void play(Context context, boolean autoPlay, Uri uri, int type, VideoControlMode mode) {
        prepare(context, autoPlay, uri, type, mode);
    }

    public void play() {
        if (prepared) {
            player.start();
            listener.onVideoRendered();
        }
    }

    public void pause() {
        if (prepared && player.isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        if (prepared) {
            player.stop();
            prepared = false;
        }
    }

    public void release() {
        prepared = false;
        player.release();
    }

    public void setMuted(boolean muted) {
        float volume = muted ? 0f : 1f;
        player.setVolume(volume, volume);
    }

    public void setKeepScreenOn(boolean keepOn) {
        frame.setKeepScreenOn(keepOn);
    }

    /** The view that shows the stream's status; config: its settings (not read here). */
    public void setStatusView(View statusView, Object config) {
        this.statusView = statusView;
    }

    public void setStatusViewEnabled(boolean enabled) {
        if (statusView != null) {
            statusView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    public void setFloatingMode(boolean floating) {
    }
}
