/*
 * Implements the streaming controller as a small state machine over Status, forwarding each
 * transition to a VideoConsultationStreamingFilter that also supplies the native handle, encoder
 * and surface callback. Each start() advances one step, so a new controller needs two calls to
 * begin streaming: the first prepares the filter and the second starts it, while later calls
 * resume after pause(). pause() only acts while streaming, dispose() acts in any state, and
 * reset() returns the status to UNKNOWN.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc;

import android.graphics.ImageFormat;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.cyberlink.clgpuimage.ImageProcessor;
import com.cyberlink.clrtc.PFRTCVideoCapturer;
import com.cyberlink.clrtc.StreamingController;

import org.webrtc.MediaCodecPfVideoEncoder;

public final class VideoConsultationStreamingCtrl implements StreamingController {
    private Status status;
    /**
     * Java runs field initializers and instance blocks in textual order, so the filter exists
     * before the block below asks it for the native handle.
     */
    private final VideoConsultationStreamingFilter filter = new VideoConsultationStreamingFilter();

    {
        reset();
        initCaptureFormat();
    }

    // Registers the 640x368, 30 fps NV21 capture format.
    private void initCaptureFormat() {
        PFRTCVideoCapturer.nativeAddSupportedCaptureFormat(getNativeHandle(), 640, 368, 30, ImageFormat.NV21);
    }

    public void reset() {
        status = Status.UNKNOWN;
    }

    private void startStreaming() {
        // Reached only through start() in PREPARING; it throws when called from any other state.
        if (status != Status.PREPARING) {
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.getLogger().info(VideoConsultationStreamingCtrl.class.getSimpleName(), "startStreaming");
        status = Status.START;
        filter.start();
    }

    private void prepareStreaming() {
        // Reached only through start() in UNKNOWN, so the filter is prepared once per cycle that
        // reset() begins.
        if (status != Status.UNKNOWN) {
            throw new IllegalStateException("IllegalStateException:" + status);
        }
        DoNetworkManager.getLogger().info(VideoConsultationStreamingCtrl.class.getSimpleName(), "prepareStreaming");
        status = Status.PREPARING;
        filter.prepare();
    }

    private void pauseStreaming() {
        DoNetworkManager.getLogger().info(VideoConsultationStreamingCtrl.class.getSimpleName(), "pauseStreaming");
        // Has no status check of its own; pause() only calls it from START or RESUME.
        status = Status.PAUSE;
        filter.pause();
    }

    private void resumeStreaming() {
        DoNetworkManager.getLogger().info(VideoConsultationStreamingCtrl.class.getSimpleName(), "resumeStreaming");
        status = Status.RESUME;
        filter.resume();
    }

    private void disposeStreaming() {
        DoNetworkManager.getLogger().info(VideoConsultationStreamingCtrl.class.getSimpleName(), "disposeStreaming");
        status = Status.DISPOSE;
        filter.dispose();
    }

    public VideoConsultationStreamingFilter getFilter() {
        return filter;
    }

    public ImageProcessor.SurfaceCallback<? super ImageProcessor.Frame> getSurfaceCallback() {
        return  filter;
    }

    public void setFrameListener(VideoConsultationStreamingFilter.FrameListener frameListener) {
        filter.setFrameListener(frameListener);
    }

    public void setStatusListener(VideoConsultationStreamingFilter.StatusListener statusListener) {
        filter.setStatusListener(statusListener);
    }

    @Override
    public MediaCodecPfVideoEncoder getEncoder() {
        return filter.getEncoder();
    }

    public void start() {
        // Trace: UNKNOWN, then start() gives PREPARING, start() gives START, pause() gives PAUSE,
        // and start() gives RESUME; a further start() in START or RESUME returns without action.
        if (status == Status.UNKNOWN) {
            prepareStreaming();
        } else if (status == Status.PREPARING) {
            startStreaming();
        } else if (status == Status.PAUSE) {
            resumeStreaming();
        } else if (status == Status.START || status == Status.RESUME) {
            return;
        } else if (status == Status.DISPOSE) {
            return;
        } else {
            throw new IllegalStateException("status:" + status + " is illegal");
        }
    }

    public void pause() {
        // A pause in UNKNOWN, PREPARING, PAUSE or DISPOSE is ignored.
        if (status == Status.RESUME || status == Status.START) {
            pauseStreaming();
        }
    }

    @Override
    public long getNativeHandle() {
        return filter.getNativeHandle();
    }

    @Override
    public void changeCaptureFormat(int width, int height, int frameRate) {
    }

    @Override
    public void dispose() {
        // Has no status check, so the filter's dispose runs from any state.
        disposeStreaming();
    }

    public void setSize(int width, int height) {
        filter.setSize(width, height);
    }

    public enum Status {START, PAUSE, RESUME, DISPOSE, UNKNOWN, PREPARING}
}
