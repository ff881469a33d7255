/*
 * Gates camera preview frames by a streaming status. prepare, start, pause, resume and dispose
 * each set the status and report it to the status listener. onFrame passes a frame to the frame
 * listener only while the status is START or RESUME. Each instance also owns one encoder and a
 * handle taken from a counter shared by all instances.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc;

import com.cyberlink.clgpuimage.ImageFilter;
import com.cyberlink.clgpuimage.ImageProcessor;

import org.webrtc.MediaCodecPfVideoEncoder;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The camera preview's last filter in a consultation: it hands the made-up frames to the call's
 * video encoder while streaming, and tells its listener each step of the stream.
 */
public class VideoConsultationStreamingFilter extends ImageFilter implements ImageProcessor.SurfaceCallback<ImageProcessor.Frame> {
    /**
     * The counter is shared by every filter, and incrementAndGet gives the first filter 1 and each
     * later one the next number, so handles differ between instances in the process.
     */
    private static final AtomicLong HANDLES = new AtomicLong();

    public interface FrameListener {
        void onFrame(ImageProcessor.Frame frame);
    }

    public interface StatusListener {
        void onStatusChanged(VideoConsultationStreamingCtrl.Status status);
    }

    private final long nativeHandle = HANDLES.incrementAndGet();
    private final MediaCodecPfVideoEncoder encoder = new MediaCodecPfVideoEncoder();
    /**
     * The status starts at UNKNOWN, so no frame passes until start or resume is called; PREPARING,
     * PAUSE and DISPOSE hold frames back as well.
     */
    private VideoConsultationStreamingCtrl.Status status = VideoConsultationStreamingCtrl.Status.UNKNOWN;
    private FrameListener frameListener;
    private StatusListener statusListener;

    public void prepare() {
        setStatus(VideoConsultationStreamingCtrl.Status.PREPARING);
    }

    public void start() {
        setStatus(VideoConsultationStreamingCtrl.Status.START);
    }

    public void pause() {
        setStatus(VideoConsultationStreamingCtrl.Status.PAUSE);
    }

    public void resume() {
        setStatus(VideoConsultationStreamingCtrl.Status.RESUME);
    }

    public void dispose() {
        setStatus(VideoConsultationStreamingCtrl.Status.DISPOSE);
    }

    /**
     * The field is updated before the listener is called, on the caller's thread. Every call
     * notifies the listener, even when the status does not change: two pause calls in a row notify
     * twice.
     */
    private void setStatus(VideoConsultationStreamingCtrl.Status status) {
        this.status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(status);
        }
    }

    /** A frame of the preview: passed on only while streaming. */
    public void onFrame(ImageProcessor.Frame frame) {
        // Frames are dropped silently when no frame listener is set, even while streaming.
        if (frameListener != null && (status == VideoConsultationStreamingCtrl.Status.START || status == VideoConsultationStreamingCtrl.Status.RESUME)) {
            frameListener.onFrame(frame);
        }
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public MediaCodecPfVideoEncoder getEncoder() {
        return encoder;
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    public void setSize(int width, int height) {
        onOutputSizeChanged(width, height);
    }
}
