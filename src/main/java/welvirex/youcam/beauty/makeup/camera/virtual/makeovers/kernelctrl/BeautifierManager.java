/*
 * Runs makeup renders for the edited photo on one background thread and reports their results,
 * progress and buffers back to the UI. Each request becomes an AsyncTask queued on a single-thread
 * executor, so image switches, buffer releases and renders run strictly in queue order. In-app
 * applies reuse a source buffer cached in this singleton. Exports reload the image, rescale the
 * face data to the export size and keep their buffers to themselves. After the engine call,
 * accessory stamps and an optional watermark are drawn onto a bitmap copy of the result. Progress
 * is polled from the engine on a separate HandlerThread and streamed through a replaying subject,
 * and finished apply and export tasks notify the registered listeners on the main thread.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl;

import com.pf.common.utility.BitmapUtils;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.BrowPoints;
import com.cyberlink.youcammakeup.jniproxy.EyePoints;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.HairPoints;
import com.cyberlink.youcammakeup.jniproxy.HeadPoints;
import com.cyberlink.youcammakeup.jniproxy.LipPoints;
import com.cyberlink.youcammakeup.jniproxy.MakeupCacheData;
import com.cyberlink.youcammakeup.jniproxy.MakeupParams;
import com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle;
import com.cyberlink.youcammakeup.jniproxy.NativeState;
import com.cyberlink.youcammakeup.jniproxy.NosePoints;
import com.cyberlink.youcammakeup.jniproxy.OptionalFacePoints;
import com.cyberlink.youcammakeup.jniproxy.PreviewCacheData;
import com.cyberlink.youcammakeup.jniproxy.PupilData;
import com.cyberlink.youcammakeup.jniproxy.SkinPoints;
import com.cyberlink.youcammakeup.jniproxy.SkinSmoothRect;
import com.cyberlink.youcammakeup.jniproxy.UvData;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.NamedThreadFactory;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.MainScheduler;
import com.pf.common.utility.ListenerRegistry;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.subjects.ReplaySubject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core.BaseVenus;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.photo.PhotoRecords;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.MemoryDumper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DevelopSettingFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DevelopSetting;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.panzoomviewer.ImageLoader;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionController;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.Md5Utils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview.AccessoryRenderer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.WatermarkToolbar;

import widget.dialogs.AlertDialog;

/**
 * Manage the underlying beautifier process.
 */
public final class BeautifierManager implements StatusManager.ImageIdObserver {
    /**
     * One engine instance is shared by all tasks. Progress is read from the engine itself, not
     * from a task, so progress figures only make sense while one render runs at a time, which the
     * single-thread executor provides.
     */
    private static final BaseVenus venus = VenusHelper.getEngine();
	
    /**
     * Every task of this class is queued here. With one thread, a loadImage queued before an apply
     * finishes its buffer release before that apply starts, and the doInBackground bodies of
     * apply, export and sample tasks never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(NamedThreadFactory.create("BeautifierManager"));

    /**
     * Hosts the progress-poll Handlers of all tasks. It is started in the constructor because each
     * ProgressAsyncTask constructor asks it for its Looper.
     */
    private final HandlerThread progressThread = new HandlerThread("QueryVenusProgressThread");
    
    /**
     * Holds BeautifierListener instances; notifyListeners visits each of them with the finished
     * task's info.
     */
    private final ListenerRegistry listeners = new ListenerRegistry();
    
    private final AtomicBoolean dirtyFlag = new AtomicBoolean(false);

    /**
     * Stays -1 until the first ImageChangeTask runs. It is written on the executor thread by
     * ImageChangeTask and ImageIdObserverTask, and setViewEngineSource uses it as the ViewEngine
     * key when a preview result is shown.
     */
    private long imageId = -1;

    /** Buffer for source image before applying effect */
    private ViewBuffer srcBuffer;
    
	/**
	 * Engine output of in-app applies. BeautifierApplyTask replaces it on every run,
	 * releaseBuffers frees it, and the accessory buffer is copied from it.
	 */
	private ViewBuffer dstVenusBuffer;

	/** Buffer which applied effect of makeup */
    private ViewBuffer dstAccessoryBuffer;

    /**
     * True while an applyEffect body runs on the executor, and written under this object's
     * monitor. onTaskFinished installs a preview buffer only when it is false, so a finished
     * task's result isn't pushed to the view while the next queued task is already rendering.
     */
    private boolean applying;
    /**
     * Counts BeautifierApplyTask instances between onPreExecute and onTaskFinished. Both run on
     * the main thread, so the count includes tasks still waiting in the executor queue. Export and
     * sample tasks are not counted.
     */
    private int applyingTaskCount;
    /**
     * Registers for image-id changes, so every switch goes through loadImage, and starts the
     * progress thread that the task constructors need. The TraceLogger sections only time these
     * steps.
     */
    public BeautifierManager() {
        TraceLogger.TraceSection beautifierManagerTs = TraceLogger.begin("BeautifierManager", " - construct BeautifierManager");
        TraceLogger.TraceSection registerImageIDTs = TraceLogger.begin("BeautifierManager", " - BeautifierManager - StatusManager.getInstance().registerImageIDObserver");
        StatusManager.getInstance().addImageIdObserver(this);
        registerImageIDTs.close();
        this.progressThread.start();
        beautifierManagerTs.close();
    }

    /**
     * Holder-class idiom: the instance is built, and its progress thread started, on the first
     * call.
     */
    public static BeautifierManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

    public void addListener(BeautifierListener listener) {
        this.listeners.add(BeautifierListener.class, listener);
    }

    public void removeListener(BeautifierListener listener) {
        this.listeners.remove(BeautifierListener.class, listener);
    }

    /**
     * Every registered listener gets the same info object, whichever task finished. applyFuture
     * relies on that identity to pick out its own result.
     */
    private void notifyListeners(final BeautifierTaskInfo info) {
        this.listeners.visit(BeautifierListener.class, new ListenerRegistry.Visitor<BeautifierListener>() {
            @Override
            public void visit(BeautifierListener listener) {
                listener.onBeautifierResult(info);
            }
        });
    }

    /**
     * Load new image and reset related state.
     */
    public void loadImage(long imageID) {
        // The two tasks are queued back to back. The id switch and the buffer release therefore
        // happen before any render queued after this call, and the next apply builds its source
        // for the new image.
        new BeautifierManager.ImageChangeTask().executeOnExecutor(this.executor, new Long[]{imageID});
        new BeautifierManager.ImageIdObserverTask().executeOnExecutor(this.executor, new Long[]{imageID});
        dirtyFlag.set(true);
    }

    @Override
    public void onImageIdChanged(long newId, Object regionID, UUID uuid) {
        loadImage(newId);
    }

    /**
     * info.isExport() picks the task type: exports rebuild a full-size source and keep their own
     * buffers, while other tasks reuse the cached manager buffers. The returned stream replays its
     * latest value, so a late subscriber still sees the current percent and the completion.
     */
    public io.reactivex.Observable<Integer> applyWithProgress(DataEditHolder holder, BeautifierTaskInfo info) {
        AbstractBeautifierTask beautifierTask;
        if (!info.isExport()) {
            beautifierTask = new BeautifierManager.BeautifierApplyTask(info);
        } else {
            beautifierTask = new BeautifierManager.BeautifierExportTask(info);
        }

        beautifierTask.executeOnExecutor(this.executor, new DataEditHolder[]{holder});
        return beautifierTask.getProgressStream();
    }

    public void markDirty() {
        this.dirtyFlag.set(true);
    }

    /**
     * Releases and nulls all three manager buffers under the monitor. Because srcBuffer becomes
     * null, the next apply or export builds a new source. Null buffers are skipped, so a second
     * call in a row does nothing.
     */
    private void releaseBuffers() {
        synchronized (this) {
            if (this.srcBuffer != null) {
                this.srcBuffer.release();
                this.srcBuffer = null;
            }
            if (dstVenusBuffer != null) {
                dstVenusBuffer.release();
                dstVenusBuffer = null;
            }
            if (dstAccessoryBuffer != null) {
                dstAccessoryBuffer.release();
                dstAccessoryBuffer = null;
            }
        }
    }

    public void releaseBuffersAsync() {
        // Queued behind any pending work, so a running task doesn't lose its buffers mid-render.
        // ReleaseBuffersTask does not read the id argument.
        new ReleaseBuffersTask().executeOnExecutor(this.executor, new Long[]{Long.valueOf(this.imageId)});
    }

    /**
     * Gives the task info its own ViewBuffer copy of one result buffer, so the task's buffers can
     * be unlocked afterwards. The info's result type picks the buffer: VENUS takes the primary,
     * ACCESSORY the accessory one. If the chosen buffer is null, or the type is neither, an empty
     * ViewBuffer is still set. A null info, or one without the output-buffer flag, is left
     * untouched.
     */
    private static void fillResultBuffer(BeautifierTaskInfo taskInfo, ResultBuffers resultBuffers) {
        if(taskInfo == null || !taskInfo.hasOutputBuffer()) {
            return;
        }
        ViewBuffer resultBufferWrapper = new ViewBuffer();
        if(taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.VENUS && resultBuffers.getPrimaryBuffer() != null) {
            resultBufferWrapper.copyFrom(resultBuffers.getPrimaryBuffer());
        } else if(taskInfo.getResultBufferType() == BeautifierTaskInfo.ResultBufferType.ACCESSORY && resultBuffers.getAccessoryBuffer() != null) {
            resultBufferWrapper.copyFrom(resultBuffers.getAccessoryBuffer());
        }

        taskInfo.setResultBuffer(resultBufferWrapper);
    }

    /**
     * With afterApplying set and an accessory buffer that has a session, the view shows the
     * stamped result; otherwise it shows the primary engine output. An IllegalArgumentException
     * from putBuffer is only logged.
     */
    private void setViewEngineSource(boolean afterApplying, ResultBuffers buffers) {
        try {
            if (afterApplying && buffers.getAccessoryBuffer() != null && buffers.getAccessoryBuffer().getSession() != null) {
                ViewEngine.getInstance().putBuffer(imageId, buffers.getAccessoryBuffer());
            } else {
                ViewEngine.getInstance().putBuffer(imageId, buffers.getPrimaryBuffer());
            }
        } catch (IllegalArgumentException e) {
            Log.error("BeautifierManager", "setViewEngineSourceBuffer IllegalArgumentException !!!");
        }
    }

    public boolean isApplying() {
        return this.applying;
    }


    /**
     * Reads the counter kept on the main thread. It is true while any apply task is queued or
     * running.
     */
    public boolean isTaskRunning() {
        return applyingTaskCount > 0;
    }

    /** Applies the look's edits to the photo. */
    public ListenableFuture<BeautifierTaskInfo> setLook(DataEditCenter look) {
        return applyFuture(new DataEditHolder(look));
    }

    /**
     * Always runs as an export with an output buffer and a watermark, so the future resolves with
     * an info whose result buffer fillResultBuffer has filled. Every finished task notifies all
     * listeners, so the listener filters by object identity and removes itself on its own result,
     * firing once. A failed render still completes the future, with the info's applied flag false.
     * The task gets a new DataEditHolder built from holder.
     */
    public ListenableFuture<BeautifierTaskInfo> applyFuture(final DataEditHolder holder) {
        final SettableFuture<BeautifierTaskInfo> settableFuture = SettableFuture.create();
        final BeautifierTaskInfo info = BeautifierTaskInfo.builder().export().outputBuffer().withWatermark().build();
        this.addListener(new BeautifierListener() {
            @Override
            public void onBeautifierResult(BeautifierTaskInfo info1) {
                if(info1 != info) {
                    return;
                }
                BeautifierManager.this.removeListener(this);
                settableFuture.set(info1);
            }
        });
        this.applyWithProgress(new DataEditHolder(holder), info);
        return settableFuture;
    }

    /**
     * Renders the look onto a sample image file instead of the edited photo. The result goes only
     * to callBack, not to the registered listeners.
     */
    public BeautifierManager.SampleImageExportTask exportSampleImage(DataEditHolder holder, String pathname, BeautifierListener callBack) {
        BeautifierTaskInfo info = BeautifierTaskInfo.builder().export().build();
        BeautifierManager.SampleImageExportTask exportTask = new BeautifierManager.SampleImageExportTask(info, pathname, callBack);
        exportTask.executeOnExecutor(this.executor, new DataEditHolder[]{holder});
        return exportTask;
    }

    /**
     * Renders at export resolution. The task keeps its own three buffers, which shadow the manager
     * fields of the same names: a fresh source loaded for the current image, the engine output and
     * the accessory copy. Face data in the holder matches the manager's cached source size, so it
     * is rescaled by the ratio of the two sources before rendering. The buffers are unlocked in
     * onTaskFinished, after runTask has copied the result into the info.
     */
    private class BeautifierExportTask extends BeautifierManager.AbstractBeautifierTask {
        private Throwable exportError;
        private ViewBuffer srcBuffer;
        private ViewBuffer dstVenusBuffer;
        private ViewBuffer dstAccessoryBuffer;
        private final BeautifierTaskInfo taskInfo;

        @Override
        protected void onPostExecute(Boolean o) {
            this.onTaskFinished(o);
        }

        BeautifierExportTask(BeautifierTaskInfo info) {
            super(info);
            this.taskInfo = info;
        }

        /**
         * Rescales the rect from the manager's source size to this task's source size and
         * truncates each edge to an int. Example: a manager source of 1000x750 and an export
         * source of 4000x3000 give scales of 4.0 and 4.0, so left 101 becomes 404. With an export
         * source 500 wide the scale is 0.5, and 101 becomes 50.
         */
        private void scaleMakeupPoints(FaceRect makeup) {
            long w = BeautifierManager.this.srcBuffer.getWidth();
            long h = BeautifierManager.this.srcBuffer.getHeight();
            long backupW = this.srcBuffer.getWidth();
            long backupH = this.srcBuffer.getHeight();
            float xScale = (float)backupW / (float)w;
            float yScale = (float)backupH / (float)h;
            makeup.setLeft((int)((float)makeup.getLeft() * xScale));
            makeup.setTop((int)((float)makeup.getTop() * yScale));
            makeup.setRight((int)((float)makeup.getRight() * xScale));
            makeup.setBottom((int)((float)makeup.getBottom() * yScale));
        }

        /**
         * Uses the same ratio as scaleMakeupPoints, applied in place to twelve groups read from
         * the data. Each group goes through the matching scalePoints overload and is stored back.
         * Both source buffers must exist; applyEffect checks this before calling.
         */
        private void scaleFaceData(FaceAlignData facePoints) {
            long srcWidth = BeautifierManager.this.srcBuffer.getWidth();
            long srcHeight = BeautifierManager.this.srcBuffer.getHeight();
            long dstWidth = this.srcBuffer.getWidth();
            long dstHeight = this.srcBuffer.getHeight();
            float xScale = (float)dstWidth / (float)srcWidth;
            float yScale = (float)dstHeight / (float)srcHeight;
            facePoints.a(this.scalePoints(facePoints.d(), xScale, yScale));
            facePoints.b(this.scalePoints(facePoints.e(), xScale, yScale));
            facePoints.a(this.scalePoints(facePoints.j(), xScale, yScale));
            facePoints.a(this.scalePoints(facePoints.k(), xScale, yScale));
            facePoints.a(this.scalePoints(facePoints.h(), xScale, yScale));
            facePoints.b(this.scalePoints(facePoints.i(), xScale, yScale));
            facePoints.a(this.scalePoints(facePoints.l(), xScale, yScale));
            facePoints.a(this.scalePoints(facePoints.f(), xScale, yScale));
            facePoints.b(this.scalePoints(facePoints.g(), xScale, yScale));
            facePoints.a(this.scalePoints(facePoints.b(), xScale, yScale));
            facePoints.b(this.scalePoints(facePoints.c(), xScale, yScale));
            facePoints.a(this.scalePoints(facePoints.m(), xScale, yScale));
        }

        /**
         * For each of five members, passes b() times scaleX to a() and c() times scaleY to b(),
         * then returns the same object. The EyePoints, SkinPoints, BrowPoints, NosePoints,
         * NativeState, HairPoints and OptionalFacePoints overloads below follow this pattern in
         * place, each with its own count.
         */
        private LipPoints scalePoints(LipPoints facePoints, float scaleX, float scaleY) {
            facePoints.f().a(facePoints.f().b() * scaleX);
            facePoints.f().b(facePoints.f().c() * scaleY);
            facePoints.b().a(facePoints.b().b() * scaleX);
            facePoints.b().b(facePoints.b().c() * scaleY);
            facePoints.c().a(facePoints.c().b() * scaleX);
            facePoints.c().b(facePoints.c().c() * scaleY);
            facePoints.d().a(facePoints.d().b() * scaleX);
            facePoints.d().b(facePoints.d().c() * scaleY);
            facePoints.e().a(facePoints.e().b() * scaleX);
            facePoints.e().b(facePoints.e().c() * scaleY);
            return facePoints;
        }

        private EyePoints scalePoints(EyePoints eyeData, float xScale, float yScale) {
            eyeData.c().a(eyeData.c().b() * xScale);
            eyeData.c().b(eyeData.c().c() * yScale);
            eyeData.e().a(eyeData.e().b() * xScale);
            eyeData.e().b(eyeData.e().c() * yScale);
            eyeData.b().a(eyeData.b().b() * xScale);
            eyeData.b().b(eyeData.b().c() * yScale);
            eyeData.d().a(eyeData.d().b() * xScale);
            eyeData.d().b(eyeData.d().c() * yScale);
            eyeData.f().a(eyeData.f().b() * xScale);
            eyeData.f().b(eyeData.f().c() * yScale);
            return eyeData;
        }

        private SkinPoints scalePoints(SkinPoints skinData, float xScale, float yScale) {
            skinData.b().a(skinData.b().b() * xScale);
            skinData.b().b(skinData.b().c() * yScale);
            skinData.e().a(skinData.e().b() * xScale);
            skinData.e().b(skinData.e().c() * yScale);
            skinData.c().a(skinData.c().b() * xScale);
            skinData.c().b(skinData.c().c() * yScale);
            skinData.h().a(skinData.h().b() * xScale);
            skinData.h().b(skinData.h().c() * yScale);
            skinData.i().a(skinData.i().b() * xScale);
            skinData.i().b(skinData.i().c() * yScale);
            skinData.j().a(skinData.j().b() * xScale);
            skinData.j().b(skinData.j().c() * yScale);
            skinData.k().a(skinData.k().b() * xScale);
            skinData.k().b(skinData.k().c() * yScale);
            skinData.d().a(skinData.d().b() * xScale);
            skinData.d().b(skinData.d().c() * yScale);
            skinData.f().a(skinData.f().b() * xScale);
            skinData.f().b(skinData.f().c() * yScale);
            skinData.g().a(skinData.g().b() * xScale);
            skinData.g().b(skinData.g().c() * yScale);
            skinData.q().a(skinData.q().b() * xScale);
            skinData.q().b(skinData.q().c() * yScale);
            skinData.p().a(skinData.p().b() * xScale);
            skinData.p().b(skinData.p().c() * yScale);
            skinData.o().a(skinData.o().b() * xScale);
            skinData.o().b(skinData.o().c() * yScale);
            skinData.n().a(skinData.n().b() * xScale);
            skinData.n().b(skinData.n().c() * yScale);
            skinData.m().a(skinData.m().b() * xScale);
            skinData.m().b(skinData.m().c() * yScale);
            skinData.l().a(skinData.l().b() * xScale);
            skinData.l().b(skinData.l().c() * yScale);
            return skinData;
        }

        private BrowPoints scalePoints(BrowPoints browData, float xScale, float yScale) {
            browData.b().a(browData.b().b() * xScale);
            browData.b().b(browData.b().c() * yScale);
            browData.c().a(browData.c().b() * xScale);
            browData.c().b(browData.c().c() * yScale);
            return browData;
        }

        private NosePoints scalePoints(NosePoints noseData, float xScale, float yScale) {
            noseData.b().a(noseData.b().b() * xScale);
            noseData.b().b(noseData.b().c() * yScale);
            return noseData;
        }

        /**
         * Unlike the other overloads, writes the two scaled pairs into a new HeadPoints and
         * returns that; headData itself is not changed.
         */
        private HeadPoints scalePoints(HeadPoints headData, float xScale, float yScale) {
            HeadPoints scaled = new HeadPoints();
            scaled.b().a(headData.b().b() * xScale);
            scaled.b().b(headData.b().c() * yScale);
            scaled.c().a(headData.c().b() * xScale);
            scaled.c().b(headData.c().c() * yScale);
            return scaled;
        }

        private NativeState scalePoints(NativeState state, float scaleX, float scaleY) {
            state.b().a(state.b().b() * scaleX);
            state.b().b(state.b().c() * scaleY);
            state.d().a(state.d().b() * scaleX);
            state.d().b(state.d().c() * scaleY);
            state.c().a(state.c().b() * scaleX);
            state.c().b(state.c().c() * scaleY);
            state.e().a(state.e().b() * scaleX);
            state.e().b(state.e().c() * scaleY);
            return state;
        }

        private HairPoints scalePoints(HairPoints hairData, float xScale, float yScale) {
            hairData.c().a(hairData.c().b() * xScale);
            hairData.c().b(hairData.c().c() * yScale);
            hairData.b().a(hairData.b().b() * xScale);
            hairData.b().b(hairData.b().c() * yScale);
            hairData.d().a(hairData.d().b() * xScale);
            hairData.d().b(hairData.d().c() * yScale);
            return hairData;
        }

        /**
         * A null group passes through as null, so an absent optional group stays absent when
         * handed to the params. Otherwise six pairs are scaled in place.
         */
        private OptionalFacePoints scalePoints(OptionalFacePoints pointFData, float xScale, float yScale) {
            if(pointFData == null) {
                return null;
            } else {
                pointFData.b().a(pointFData.b().b() * xScale);
                pointFData.b().b(pointFData.b().c() * yScale);
                pointFData.c().a(pointFData.c().b() * xScale);
                pointFData.c().b(pointFData.c().c() * yScale);
                pointFData.d().a(pointFData.d().b() * xScale);
                pointFData.d().b(pointFData.d().c() * yScale);
                pointFData.e().a(pointFData.e().b() * xScale);
                pointFData.e().b(pointFData.e().c() * yScale);
                pointFData.f().a(pointFData.f().b() * xScale);
                pointFData.f().b(pointFData.f().c() * yScale);
                pointFData.g().a(pointFData.g().b() * xScale);
                pointFData.g().b(pointFData.g().c() * yScale);
                return pointFData;
            }
        }

        /**
         * Prefers a preloaded file. When the image state has info, the path is the large-photo
         * folder plus its tag, and that file is loaded only if it exists as a regular file.
         * Without state info isUsingPreload stays false, and the ViewEngine buffer for the id is
         * used. Both other branches make the same call.
         */
        private ViewBuffer loadSourceBuffer(long imageID) {
            boolean isUsingPreload = false;
            String imagePath = "";
            ImageStateInfo stateInfo = StatusManager.getInstance().getImageState(imageID).getStateInfo();
            if (stateInfo != null) {
                isUsingPreload = true;
                imagePath = StatusManager.getLargePhotoPath() + "/" + stateInfo.getTag();
            }

            boolean isFileExists = false;
            File imageFile = new File(imagePath);
            if(imageFile.exists() && imageFile.isFile())
                isFileExists = true;

            ViewBuffer resultBuffer;
            if (isUsingPreload && isFileExists) {
                resultBuffer = DumpFileManager.loadFromFile(imagePath, false);
            } else if(imageID == -20) {
                resultBuffer = ViewEngine.getInstance().getBuffer(imageID);
            } else {
                resultBuffer = ViewEngine.getInstance().getBuffer(imageID);
            }

            return resultBuffer;
        }

        @Override
        boolean applyEffect(DataEditHolder holder) {
            boolean isSuccessful = false;
            try {
                // Paired with markExportFinished near the end, which runs only when the method
                // reaches its normal return, not after an early return or a caught error.
                PreferenceHelper.markExportStarted();
                synchronized(BeautifierManager.this) {
                    BeautifierManager.this.applying = true;
                }

                // The manager's cached source serves here only as the reference size for the scale
                // ratio. It is rebuilt if a release cleared it, and without it the export returns
                // false.
                if (BeautifierManager.this.srcBuffer == null) {
                    ViewBuffer srcBufferWrapperLocal = createSourceBuffer();
                    synchronized(BeautifierManager.this) {
                        if(srcBufferWrapperLocal != null) {
                            BeautifierManager.this.srcBuffer = srcBufferWrapperLocal;
                        }
                    }
                }
                if (BeautifierManager.this.srcBuffer == null) {
                    synchronized (BeautifierManager.this) {
                        BeautifierManager.this.applying = false;
                    }

                    return false;
                }

                // Drops a source left behind by an earlier run of this task object before loading
                // a fresh one.
                if (this.srcBuffer != null) {
                    this.srcBuffer.release();
                    this.srcBuffer = null;
                }

                ViewBuffer imgBufferWrapper = this.loadSourceBuffer(StatusManager.getInstance().getImageId());
                if (imgBufferWrapper == null) {
                    synchronized (BeautifierManager.this) {
                        BeautifierManager.this.applying = false;
                    }

                    return false;
                }

                // The task keeps its own ViewBuffer built from the loaded one, and unlocks the
                // loaded buffer right after.
                synchronized (BeautifierManager.this) {
                    this.srcBuffer = new ViewBuffer();
                    this.srcBuffer.copyFrom(imgBufferWrapper);
                }
                imgBufferWrapper.unlock();

                NativeSessionHandle srcHandle = this.srcBuffer.getSession();
                // Example: a cached source of 1000x750 and an export source of 3000x2250 give
                // xScale = yScale = 3.0. Every coordinate below is multiplied by these.
                long srcWidth = BeautifierManager.this.srcBuffer.getWidth();
                long srcHeight = BeautifierManager.this.srcBuffer.getHeight();
                long dstWidth = this.srcBuffer.getWidth();
                long dstHeight = this.srcBuffer.getHeight();
                // Ratio between the export image size and the cached source size
                float xScale = (float)dstWidth / (float)srcWidth;
                float yScale = (float)dstHeight / (float)srcHeight;

                // The face data and the rect are rescaled on new objects built from the originals.
                // They are then written back into the params together with the two optional
                // groups, which are scaled in place.
                FaceAlignData facePoints = holder.getMakeupParams().d();
                FaceAlignData backupFacePoints = new FaceAlignData(facePoints);
                this.scaleFaceData(backupFacePoints);

                FaceRect makeup = holder.getMakeupParams().c();
                FaceRect backupMakeup = new FaceRect(makeup);
                this.scaleMakeupPoints(backupMakeup);

                OptionalFacePoints firstOptionalPoints = this.scalePoints(holder.getMakeupParams().e(), xScale, yScale);
                OptionalFacePoints secondOptionalPoints = this.scalePoints(holder.getMakeupParams().f(), xScale, yScale);
                holder.getMakeupParams().a(backupMakeup, backupFacePoints, firstOptionalPoints, secondOptionalPoints);
                // Only the size argument is rescaled, and only by xScale; the level, strength,
                // rect and both UvData go back unchanged. Example: size 20 with xScale 3.0 becomes
                // 60.
                if (holder.getMakeupParams().o()) {
                    int smoothLevel = holder.getMakeupParams().q();
                    float smoothStrength = holder.getMakeupParams().r();
                    int smoothSize = holder.getMakeupParams().s();
                    SkinSmoothRect smoothRect = holder.getMakeupParams().p();
                    UvData firstUv = holder.getMakeupParams().t();
                    UvData secondUv = holder.getMakeupParams().u();
                    holder.getMakeupParams().a(smoothLevel, smoothStrength, (int)((float)smoothSize * xScale), smoothRect, firstUv, secondUv);
                }

                // A fresh PupilData is filled through b(), its b() value times xScale is passed to
                // its a(), and it is stored back.
                if (holder.getMakeupParams().l()) {
                    PupilData pupilData = new PupilData();
                    holder.getMakeupParams().n();
                    holder.getMakeupParams().b(pupilData);
                    pupilData.a(pupilData.b() * xScale);
                    holder.getMakeupParams().a(pupilData);
                }

                // Both NativeState values are fetched together, scaled on both axes and written
                // back as a pair.
                if (holder.getMakeupParams().v()) {
                    NativeState firstState = new NativeState();
                    NativeState secondState = new NativeState();
                    holder.getMakeupParams().b(firstState, secondState);
                    firstState = this.scalePoints(firstState, xScale, yScale);
                    secondState = this.scalePoints(secondState, xScale, yScale);
                    holder.getMakeupParams().a(firstState, secondState);
                }

                // The engine's makeup cache is cleared before and after the export render, so this
                // call neither starts from cached data nor leaves its own behind.
                venus.clearMakeupCache();
                // When w() is set, the hair-dye mask is resized to the export size here and
                // restored once rendering is over.
                if (holder.getMakeupParams().w()) {
                    VenusHelper.getInstance().resizeHairDyeMask((int)dstWidth, (int)dstHeight);
                }

                // releaseBuffers also nulls the manager's srcBuffer, so the ratio above had to be
                // computed first, and the next in-app apply rebuilds its source. The engine output
                // starts as a copy of the export source, which the engine then draws over.
                synchronized (BeautifierManager.this) {
                    BeautifierManager.this.releaseBuffers();
                    if (this.dstVenusBuffer != null) {
                        this.dstVenusBuffer.release();
                    }

                    MemoryDumper.dump();
                    this.dstVenusBuffer = new ViewBuffer();
                    this.dstVenusBuffer.copyFrom(this.srcBuffer);
                }

                NativeSessionHandle dstHandle = this.dstVenusBuffer.getSession();
                // Polling starts just before the engine call and stops right after it; the finally
                // block stops it again on any exit.
                this.resetProgress();
                isSuccessful = venus.getMakeupImage(srcHandle, dstHandle, holder.getMakeupParams());

                this.stopProgressPolling();
                venus.clearMakeupCache();
                dstHandle.commit();
                // The export source is unlocked and dropped as soon as the engine is done, so it
                // isn't held while the accessory copy is made.
                if (this.srcBuffer != null) {
                    this.srcBuffer.unlock();
                    this.srcBuffer = null;
                }

                synchronized (BeautifierManager.this) {
                    if (this.dstAccessoryBuffer != null) {
                        this.dstAccessoryBuffer.release();
                    }

                    this.dstAccessoryBuffer = new ViewBuffer();
                    this.dstAccessoryBuffer.copyFrom(this.dstVenusBuffer);
                }

                // After this only the accessory copy remains. This task's getPrimaryBuffer()
                // returns null, so fillResultBuffer can copy only the accessory buffer.
                if (this.dstVenusBuffer != null) {
                    this.dstVenusBuffer.unlock();
                    this.dstVenusBuffer = null;
                }

                // Stamps are drawn with xScale, so placements that are not fixed-scale grow with
                // the export size. renderResult also emits 100 and completes the progress stream.
                this.renderResult(this.dstAccessoryBuffer, holder, xScale);
                if (holder.getMakeupParams().w()) {
                    // The restore runs asynchronously; its errors go to
                    // MainScheduler.ERROR_CONSUMER.
                    VenusHelper.getInstance().restoreHairDyeMask().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(),
                            MainScheduler.ERROR_CONSUMER);
                }
            } catch (OutOfMemoryError e) {
                // Out of memory always fails the export. The error is kept for onTaskFinished,
                // which shows the low-memory dialog.
                this.exportError = e;
                return false;
            } catch (Throwable throwable) {
                // Other errors fail the export only when taskInfo.hasOutputBuffer() is set. Otherwise the error
                // is dropped and isSuccessful keeps its last value.
                if(taskInfo.hasOutputBuffer()) {
                    this.exportError = throwable;
                    return false;
                }
            } finally {
                // Runs on every exit, early returns included, so polling stops, the stream
                // completes and applying is cleared.
                this.stopProgressPolling();
                this.completeProgress();
                synchronized (BeautifierManager.this) {
                    BeautifierManager.this.applying = false;
                }
            }

            MemoryDumper.dump();
            PreferenceHelper.markExportFinished();
            return isSuccessful;
        }

        @Override
        protected void onTaskFinished(Boolean success) {
            Throwable error = this.exportError;
            if(error != null) {
                Log.error("BeautifierManager", "BeautifierExportTask", error);
                showMemoryLowDialog();
            }
            this.releaseTaskBuffers();
            super.onTaskFinished(success);
        }

        private void showMemoryLowDialog() {
            // The dialog appears only while the edit screen exists; otherwise the error is only
            // logged.
            Activity activity = Globals.getInstance().getEditViewActivity();
            if(activity != null) {
                (new AlertDialog.Builder(activity)).withoutTitle().setPositiveButton(R.string.dialog_Ok, null).setMessage(R.string.memory_low_cannot_apply).show();
            }
        }

        @Override
        ResultBuffers resultBuffers() {
            return new ResultBuffers() {
                @Override
                public ViewBuffer getPrimaryBuffer() {
                    return BeautifierExportTask.this.dstVenusBuffer;
                }

                @Override
                public ViewBuffer getAccessoryBuffer() {
                    return BeautifierExportTask.this.dstAccessoryBuffer;
                }
            };
        }

        /**
         * Unlocks whichever buffers are still held and skips nulls. The copy in the task info is a
         * separate ViewBuffer made earlier in runTask.
         */
        private void releaseTaskBuffers() {
            for (ViewBuffer buffer : Arrays.asList(this.srcBuffer, this.dstVenusBuffer, this.dstAccessoryBuffer)) {
                if(buffer != null) {
                    buffer.unlock();
                }
            }

        }
    }

    /**
     * In-app render on the manager's cached buffers. The source is built once and reused across
     * applies until a release clears it. Each run rebuilds the engine output and the accessory
     * copy from it, aligns the face when asked, refreshes the engine caches on full updates and
     * reports changed face data to StatusManager.
     */
    private class BeautifierApplyTask extends BeautifierManager.AbstractBeautifierTask {
        @Override
        protected void onPostExecute(Boolean o) {
            this.onTaskFinished(o);
        }

        BeautifierApplyTask(BeautifierTaskInfo info) {
            super(info);
        }

        @Override
        boolean applyEffect(DataEditHolder holder) {
            TraceLogger.TraceSection applyEffectTs = TraceLogger.begin("BeautifierManager", "BeautifierTask::apply(BeautifierSetting)");
            boolean isSuccessful = false;

            synchronized (BeautifierManager.this) {
                BeautifierManager.this.applying = true;
            }

            TraceLogger.TraceSection srcBufferWrapperTs = TraceLogger.begin("BeautifierManager", "get mSrcImageBufferWrapper");
            // Accessory tasks take the session's saved view-engine state as their source; others
            // load the dumped or engine image. If no buffer results, the task returns true early
            // without rendering.
            if (BeautifierManager.this.srcBuffer == null) {
                boolean isContinue = false;
                ViewBuffer srcBufferWrapperLocal;
                if (this.info.isAccessory()) {
                    srcBufferWrapperLocal = this.createAccessorySource();
                } else {
                    srcBufferWrapperLocal = this.createSourceBuffer();
                }

                synchronized (BeautifierManager.this) {
                    if(srcBufferWrapperLocal != null) {
                        BeautifierManager.this.srcBuffer = srcBufferWrapperLocal;
                    } else {
                        isContinue = true;
                    }
                }

                if (isContinue) {
                    synchronized (BeautifierManager.this) {
                        BeautifierManager.this.applying = false;
                    }

                    applyEffectTs.close();
                    return true;
                }
            }

            srcBufferWrapperTs.close();
            // The previous engine output is released and replaced by a copy of the source, which
            // the engine then draws over.
            synchronized (BeautifierManager.this) {
                if (BeautifierManager.this.dstVenusBuffer != null) {
                    BeautifierManager.this.dstVenusBuffer.release();
                }

                BeautifierManager.this.dstVenusBuffer = new ViewBuffer();
                TraceLogger.TraceSection dstVenusImageBufferWrapperTs = TraceLogger.begin("BeautifierManager", "mDstVenusImageBufferWrapper.createBufferFromImageBuffer(mSrcImageBufferWrapper)");
                BeautifierManager.this.dstVenusBuffer.copyFrom(BeautifierManager.this.srcBuffer);
                dstVenusImageBufferWrapperTs.close();
            }

            NativeSessionHandle srcHandle = BeautifierManager.this.srcBuffer.getSession();
            NativeSessionHandle dstHandle = BeautifierManager.this.dstVenusBuffer.getSession();

            // The face data and the 3D brow edit points are captured before alignment and
            // rendering, so the code below can tell whether either changed.
            FaceAlignData beforeFacePoints = holder.getMakeupParams().d();
            FaceDataUnit.Eyebrow3dEditPoints beforeEditPoints = Stylist.getInstance().getEyebrow3dEditPoints();

            TraceLogger.TraceSection handleProjectAlignmentDataBackTs = TraceLogger.begin("BeautifierManager", "handleProjectAlignmentDataBack");
            this.applyAlignment(srcHandle, holder.getMakeupParams());
            handleProjectAlignmentDataBackTs.close();

            // Read before the render and used after it to decide whether the pupil and preview
            // caches are refreshed as well.
            boolean updateCacheExtras = holder.getMakeupParams().m();
            // The engine lock keeps other users of the engine out during the call, and progress
            // polling runs only inside it.
            synchronized (VenusHelper.getInstance().getEngineLock()) {
                this.resetProgress();
                TraceLogger.TraceSection venusTs = TraceLogger.begin("BeautifierManager", "VENUS_PROXY.GetMakeupImage");
                isSuccessful = venus.getMakeupImage(srcHandle, dstHandle, holder.getMakeupParams());
                venusTs.close();
                this.stopProgressPolling();
            }

            // The face data left in the params after rendering becomes the stylist's alignment
            // data.
            FaceAlignData afterFacePoints = holder.getMakeupParams().d();
            Stylist.getInstance().setAlignData(afterFacePoints, true);

            // Caches are refreshed only on a full update with l() set and a non-null k(). The wig
            // cache is refreshed as well when b() equals the WIG mode's cache mode.
            if(this.info.isFullUpdate() && holder.getMakeupParams().l()) {
                if (holder.getMakeupParams().k() != null) {
                    MakeupCacheData makeupCacheData = new MakeupCacheData();
                    holder.getMakeupParams().a(makeupCacheData);

                    VenusHelper.getInstance().setMakeupCache(makeupCacheData);
                    if(updateCacheExtras) {
                        PupilData pupilData = new PupilData();
                        holder.getMakeupParams().b(pupilData);
                        VenusHelper.getInstance().setPupilCache(pupilData);

                        PreviewCacheData previewCacheData = new PreviewCacheData();
                        holder.getMakeupParams().a(previewCacheData);
                        VenusHelper.getInstance().setPreviewCache(previewCacheData);
                    }

                    if (holder.getMakeupParams().b() == BeautyMode.WIG.getMakeupCacheMode()) {
                        VenusHelper.getInstance().refreshWigCache();
                    }
                }
            }

            FaceDataUnit.Eyebrow3dEditPoints afterEditPoints = Stylist.getInstance().getEyebrow3dEditPoints();
            FaceDataUnit.setEyebrow3dEditPoints(afterEditPoints);
            this.info.setGlobalChanged(holder.getMakeupParams().g());
            dstHandle.commit();
            // The accessory buffer is rebuilt from the fresh engine output, so stamps from an
            // earlier run don't carry over.
            synchronized (BeautifierManager.this) {
                if (BeautifierManager.this.dstAccessoryBuffer != null) {
                    BeautifierManager.this.dstAccessoryBuffer.release();
                }

                BeautifierManager.this.dstAccessoryBuffer = new ViewBuffer();

                TraceLogger.TraceSection dstAccessoryImageBufferWrapperTs = TraceLogger.begin("BeautifierManager", "mDstAccessoryImageBufferWrapper.createBufferFromImageBuffer(mDstVenusImageBufferWrapper)");
                BeautifierManager.this.dstAccessoryBuffer.copyFrom(BeautifierManager.this.dstVenusBuffer);
                dstAccessoryImageBufferWrapperTs.close();
            }

            TraceLogger.TraceSection renderAccessoriesTs = TraceLogger.begin("BeautifierManager", "renderAccessories");
            // Scale 1.0, because these buffers are already at the in-app size and accessory
            // placements must not be rescaled.
            this.renderResult(BeautifierManager.this.dstAccessoryBuffer, holder, 1.0f);
            renderAccessoriesTs.close();

            // StatusManager is told only when the face data or the brow edit points differ from
            // their state before the render, and this info is passed along.
            boolean facePointsChanged = !beforeFacePoints.equals(afterFacePoints);
            boolean editPointsChanged = !beforeEditPoints.equals(afterEditPoints);

            Log.debug("BeautifierManager", "eyebrow3dEditPointsChanged: " + editPointsChanged);
            if (facePointsChanged || editPointsChanged) {
                StatusManager.getInstance().updateFaceAlignment(afterFacePoints, afterEditPoints, this.info);
            }

            synchronized (BeautifierManager.this) {
                BeautifierManager.this.applying = false;
            }

            applyEffectTs.close();
            return isSuccessful;
        }

        /**
         * Calculate aligned facial data ({@link MakeupParams}).
         */
        private void applyAlignment(NativeSessionHandle orgSession, MakeupParams result) {
            // With isUpdateFace() set, all aligned points replace the current ones. Otherwise, when alignment
            // is needed, only the two point groups from b() and c() are merged into the existing
            // data.
            if (this.info.isUpdateFace()) {
                FaceAlignData alignedPoints = this.computeAlignedPoints(orgSession, result);
                result.a(result.c(), alignedPoints, result.e(), result.f());
                Stylist.getInstance().setAlignData(alignedPoints, true);
            } else if (this.needsAlignment(result)) {
                FaceAlignData mergedPoints = new FaceAlignData(result.d());
                FaceAlignData alignedPoints = this.computeAlignedPoints(orgSession, result);
                mergedPoints.a(alignedPoints.b());
                mergedPoints.b(alignedPoints.c());
                result.a(result.c(), mergedPoints, result.e(), result.f());
            }

        }

        /**
         * alignFace works on alignParams, a MakeupParams built from result, using the face index
         * and orientation from FaceDataUnit. The points read back are wrapped in a new
         * FaceAlignData; result itself changes only when the caller writes them in.
         */
        private FaceAlignData computeAlignedPoints(NativeSessionHandle orgSession, MakeupParams result) {
            MakeupParams alignParams = new MakeupParams(result);
            FaceDataUnit.AlignParams faceParams = FaceDataUnit.getAlignParams();
            venus.alignFace(orgSession, alignParams, faceParams.getFaceIndex(), faceParams.getOrientation());
            return new FaceAlignData(alignParams.d());
        }

        /**
         * Check if the given result data needs alignment.
         */
        private boolean needsAlignment(MakeupParams result) {
            return result.y() || result.z();
        }

        @Override
        final ResultBuffers resultBuffers() {
            return new ResultBuffers() {
                @Override
                public ViewBuffer getPrimaryBuffer() {
                    return BeautifierManager.this.dstVenusBuffer;
                }

                @Override
                public ViewBuffer getAccessoryBuffer() {
                    return BeautifierManager.this.dstAccessoryBuffer;
                }
            };
        }

        @Override
        protected void onPreExecute() {
            ++BeautifierManager.this.applyingTaskCount;
        }

        @Override
        protected void onTaskFinished(Boolean success) {
            // The counter is lowered before super notifies listeners, so they already see the task
            // as finished.
            --BeautifierManager.this.applyingTaskCount;
            super.onTaskFinished(success);
        }
    }

    /**
     * Shared run and finish logic for apply and export. doInBackground wraps applyEffect in
     * runTask, and onPostExecute reports through onTaskFinished. Subclasses supply the render and
     * the buffers it leaves behind.
     */
    private abstract class AbstractBeautifierTask extends BeautifierManager.ProgressAsyncTask<Boolean> {
        private final Throwable traceError;

        @Override
        protected Boolean doInBackground(DataEditHolder[] params) {
            return this.runTask(params);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            this.onTaskFinished(success);
        }

        AbstractBeautifierTask(BeautifierTaskInfo info) {
            // The NotAnError captures the stack of the thread that builds the task. It is logged
            // here and again when the task finishes, tying both log lines to the caller.
            super(info, BeautifierManager.this.progressThread);
            String msg = "AbstractBeautifierTask<init>=" + this;
            this.traceError = new NotAnError();
            Log.debug("BeautifierManager_#141656", msg, this.traceError);
        }

        /**
         * Prefers the dumped session image under the global session path when the current image
         * state names a dump path. Otherwise it asks ViewEngine for the image at scale 1.0 with
         * that image's develop setting. A null return is treated by callers as having no source.
         */
        ViewBuffer createSourceBuffer() {
            long imageID = StatusManager.getInstance().getImageId();
            SessionController controller = BeautifierHolder.statusManager.getCurrentImageState();
            ViewBuffer sourceFileWrapper = null;
            if (controller != null && controller.getStateInfo() != null && controller.getStateInfo().getDumpPath() != null) {
                String imagePath = StatusManager.getGlobalSessionPath() + "/" + controller.getStateInfo().getDumpPath();
                sourceFileWrapper = DumpFileManager.loadFromFile(imagePath, false);
            }

            if (sourceFileWrapper == null) {
                DevelopSetting sourceOption = DevelopSettingFactory.getInstance().getDevelopSetting(imageID, true);
                sourceFileWrapper = ViewEngine.getInstance().getBuffer(imageID, 1.0D, sourceOption);
            }

            Object beautyMode = StatusManager.getInstance().getBeautyMode();
            Log.debug("BeautifierManager", "BeautifierManager BeautifierTask doInbackground imageID = " + imageID + ", BeautyMode = " + (beautyMode == null ? "null" : beautyMode) + ", buffer wrapper is null = " + (sourceFileWrapper == null));
            return sourceFileWrapper;
        }

        ViewBuffer createAccessorySource() {
            // Null when the current image has no session state.
            return BeautifierHolder.statusManager.getCurrentImageState().getSessionState() != null ? BeautifierHolder.statusManager.getCurrentImageState().getSessionState().getViewEngineState() : null;
        }

        /**
         * Any Throwable from applyEffect is logged and counts as a failure, and progress is
         * stopped and completed in every case. The result buffer is copied into the info even
         * after a failure, from whatever buffers the subclass still holds.
         */
        protected final Boolean runTask(DataEditHolder[] params) {
            TraceLogger.TraceSection doInBackgroundTs = TraceLogger.begin("BeautifierManager", "AbstractBeautifierTask::doInBackground");
            TraceLogger.TraceSection applyTs = TraceLogger.begin("BeautifierManager", "AbstractBeautifierTask::apply");
            boolean isSuccessful = false;

            try {
                isSuccessful = this.applyEffect(params[0]);
            } catch (Throwable throwable) {
                Log.error("BeautifierManager", "Venus failed to apply effect", throwable);
            } finally {
                this.stopProgressPolling();
                this.completeProgress();
            }

            applyTs.close();
            TraceLogger.TraceSection prepareTaskInfoResultBufferTs = TraceLogger.begin("BeautifierManager", "AbstractBeautifierTask::prepareTaskInfoResultBuffer");
            fillResultBuffer(this.info, this.resultBuffers());
            prepareTaskInfoResultBufferTs.close();
            doInBackgroundTs.close();
            return isSuccessful;
        }

        /**
         * Runs on the main thread under the manager's monitor. A preview result goes to the view
         * only when no other task is applying; the info is then marked applied or not, and every
         * listener is called with it.
         */
        protected void onTaskFinished(Boolean success) {
            Log.debug("BeautifierManager_#141656", "AbstractBeautifierTask#onPostExecute=" + this + ", success=" + success, this.traceError);
            synchronized (BeautifierManager.this) {
                if(!BeautifierManager.this.applying && this.info.isPreview()) {
                    setViewEngineSource(true, this.resultBuffers());
                }

                this.info.setApplied(success.booleanValue());
                notifyListeners(this.info);
            }
            // The render has ended: the viewer draws the shown buffer again, and the current view's
            // observers (a slider waiting on its render, SeekBarUnit) hear of it.
            EditViewActivity edit = Globals.getInstance().getEditViewActivity();
            if (edit != null && edit.getPanZoomViewer() != null) {
                edit.getPanZoomViewer().invalidate();
            }
            // notifyBuffer for curView runs after every finished task, success or not.
            StatusManager.getInstance().notifyBuffer(ImageLoader.BufferName.curView);
        }

        abstract boolean applyEffect(DataEditHolder param1);

        abstract ResultBuffers resultBuffers();
    }

    /**
     * Renders the holder's look onto an image file, using face data detected in that file,
     * independently of the edited photo. The hair-dye mask is prepared from the brush handler's
     * mask path at the start and released at the end. On success the result buffer is handed over,
     * unlocked, to the callback.
     */
    public final class SampleImageExportTask extends ProgressAsyncTask<ExportResult> {
        private final String imagePath;
        private final BeautifierListener callback;
        private ViewBuffer hairDyeBuffer;

        @Override
        protected ExportResult doInBackground(DataEditHolder... holders) {
            return this.exportSample(holders);
        }

        @Override
        protected void onPostExecute(ExportResult result) {
            this.onExportDone(result);
        }

        SampleImageExportTask(BeautifierTaskInfo info, String imagePath, BeautifierListener listener) {
            super(info, BeautifierManager.this.progressThread);
            this.imagePath = imagePath;
            this.callback = listener;
        }

        protected ExportResult exportSample(DataEditHolder... params) {
            this.prepareHairDyeMask();
            DataEditHolder holder = params[0];
            ExportResult result = new ExportResult();
            // Stays false unless every step succeeds, and each early return hands back this result
            // with no buffer.
            result.succeeded = false;
            ViewBuffer srcBuffer = null;
            ViewBuffer dstBuffer = null;
            try {
                srcBuffer = DumpFileManager.loadImageFile(this.imagePath);
                if(srcBuffer == null) {
                    Log.debug("SampleImageExportTask", "Export sample image failed since get sample image buffer failed.");
                    return result;
                }

                dstBuffer = new ViewBuffer();
                EngineItem engineItem = VenusHelper.getInstance().loadFaceFromFile(this.imagePath, 1.0F, true);
                if(engineItem == null) {
                    Log.debug("SampleImageExportTask", "Export sample image failed since get feature point from file failed.");
                    srcBuffer.unlock();
                    return result;
                }

                // The detected face data replaces the holder's rect, points and optional groups,
                // so the look fits the sample face.
                FaceAlignData sampleFacePoints = engineItem.getFaceData().getAlignData();
                holder.getMakeupParams().a(engineItem.getFaceRect(), sampleFacePoints, engineItem.getFirstOptionalPoints(), engineItem.getSecondOptionalPoints());
                holder.getMakeupParams().a(sampleFacePoints.b(), sampleFacePoints.c());
                if(holder.getMakeupParams().l()) {
                    PupilData sampleImagePupilData = new PupilData();
                    holder.getMakeupParams().a(sampleImagePupilData);
                    holder.getMakeupParams().l(false);
                }

                // Every accessory is switched to fixed scale, so applyStamp leaves its placement
                // as it is.
                DataEditCenter holderWrapper = holder.getDataEditCenter();
                holderWrapper.setEyeWear(this.copyForSample(holderWrapper.getEyeWear()));
                holderWrapper.setHairBand(this.copyForSample(holderWrapper.getHairBand()));
                holderWrapper.setNecklace(this.copyForSample(holderWrapper.getNecklace()));
                holderWrapper.setEarrings(this.copyForSample(holderWrapper.getEarrings()));
                holderWrapper.setRightEarring(this.copyForSample(holderWrapper.getRightEarring()));
                holderWrapper.setHat(this.copyForSample(holderWrapper.getHat()));
                dstBuffer.copyFrom(srcBuffer);
                if(holder.getMakeupParams().w()) {
                    VenusHelper.getInstance().prepareHairDyeMask(dstBuffer, false);
                }

                NativeSessionHandle srcHandle = srcBuffer.getSession();
                NativeSessionHandle dstHandle = dstBuffer.getSession();
                this.resetProgress();
                boolean isSuccessfulRefresh = VenusHelper.getEngine().refreshFaceData(srcHandle, engineItem.getFaceRect(), sampleFacePoints, engineItem.getFirstOptionalPoints(), engineItem.getSecondOptionalPoints());

                // The non-short-circuit & means getMakeupImage runs even when refreshFaceData
                // failed, and success needs both to return true.
                boolean isSuccessful = isSuccessfulRefresh & venus.getMakeupImage(srcHandle, dstHandle, holder.getMakeupParams());
                this.stopProgressPolling();
                dstHandle.commit();
                if(!isSuccessful) {
                    srcBuffer.unlock();
                    dstBuffer.unlock();
                    return result;
                }

                // On success the source is unlocked and nulled, while dstBuffer passes into the
                // result without being unlocked.
                srcBuffer.unlock();
                srcBuffer = null;
                this.renderResult(dstBuffer, holder, 1.0F);
                result.succeeded = true;
                result.resultBuffer = dstBuffer;
            } catch (OutOfMemoryError e) {
                // Out of memory unlocks whatever was created and returns the failed result. Other
                // throwables leave the method once the finally block has run.
                if (srcBuffer != null) {
                    srcBuffer.unlock();
                }
                if (dstBuffer != null) {
                    dstBuffer.unlock();
                }
                return result;
            } finally {
                this.stopProgressPolling();
                this.completeProgress();
                this.releaseHairDyeMask();
            }

            return result;
        }

        /**
         * Runs on the main thread. The callback gets a new info built from this task's info,
         * carrying the success flag and the buffer, which is null on failure.
         */
        protected void onExportDone(ExportResult result) {
            BeautifierTaskInfo resultInfo = new BeautifierTaskInfo(this.info);
            resultInfo.setApplied(result.succeeded);
            resultInfo.setResultBuffer(result.resultBuffer);
            BeautifierListener listener = this.callback;
            if(listener != null) {
                listener.onBeautifierResult(resultInfo);
            }
        }

        <T extends DataEditCenter.DataEditCenterSettings> T copyForSample(T item) {
            if(item == null) {
                return null;
            } else {
                item.setFixedScale(true);
                return item;
            }
        }

        /**
         * Acts only when a mask path is set. A new buffer is allocated only when ViewEngine
         * returns a mask with a size and a buffer; it gets that size and is filled from the file
         * at the path. A failing getHairDyeMask is logged and leaves no mask.
         */
        private void prepareHairDyeMask() {
            String maskPath = HairDyeBrushHandler.getInstance().getMaskPath();
            if (!TextUtils.isEmpty(maskPath)) {
                if (this.hairDyeBuffer != null) {
                    this.hairDyeBuffer.release();
                    this.hairDyeBuffer = null;
                }

                long imageId = StatusManager.getInstance().getImageId();
                ViewEngine.BufferPair hairMask = null;

                try {
                    hairMask = ViewEngine.getInstance().getHairDyeMask(imageId);
                } catch (Throwable e) {
                    Log.error("SampleImageExportTask", "getHairDyeMask", e);
                }

                if (hairMask != null && hairMask.getSize() != null && hairMask.getBuffer() != null) {
                    this.hairDyeBuffer = new ViewBuffer();
                    this.hairDyeBuffer.allocate(hairMask.getSize().getWidth(), hairMask.getSize().getHeight(), 4L);
                    NativeSessionHandle handle = this.hairDyeBuffer.getSession();
                    handle.loadPixels(maskPath);
                }
            }
        }

        /**
         * Releases the engine's hold on the mask session before freeing the buffer, and does
         * nothing when no mask was prepared.
         */
        private void releaseHairDyeMask() {
            if (this.hairDyeBuffer != null) {
                venus.releaseHairDyeMask(this.hairDyeBuffer.getSession());
                this.hairDyeBuffer.release();
                this.hairDyeBuffer = null;
            }

        }
    }

    /**
     * Base for every task here. It carries the task info, a progress stream and a Handler on the
     * shared progress thread. The stream starts at 0, carries engine progress mapped into 0 to 94,
     * then 94 to 99 while accessories are placed and 100 when rendering ends, and completes once.
     */
    private abstract static class ProgressAsyncTask<RESULT> extends AsyncTask<DataEditHolder, Void, RESULT> {
        /**
         * Replays only the latest value. It is serialized because the poll thread and the executor
         * thread both emit into it.
         */
        private final io.reactivex.subjects.Subject<Integer> progressSubject = ReplaySubject.<Integer>createWithSize(1).toSerialized();
        private final Runnable pollRunnable = () -> ProgressAsyncTask.this.pollProgress();
        final BeautifierTaskInfo info;
        private final Handler handler;

        ProgressAsyncTask(BeautifierTaskInfo info, HandlerThread progressThread) {
            this.info = info;
            this.progressSubject.onNext(0);
            this.handler = new Handler(progressThread.getLooper());
        }

        /**
         * Runs on the progress thread every 100 ms, emitting the engine's current value and
         * rescheduling itself until the stream has completed.
         */
        private void pollProgress() {
            this.publishProgress(BeautifierManager.venus.getMakeupImageProgress());
            if(!this.progressSubject.hasComplete()) {
                this.schedulePoll();
            }

        }

        final io.reactivex.Observable<Integer> getProgressStream() {
            return this.progressSubject.hide();
        }

        final void resetProgress() {
            // A failed reset is only logged, and polling starts anyway.
            if(!BeautifierManager.venus.resetMakeupImageProgress()) {
                Log.error("BeautifierManager", "ResetGetMakeupImageProgress failed.");
            }

            this.schedulePoll();
        }

        private void schedulePoll() {
            this.handler.postDelayed(this.pollRunnable, 100L);
        }

        final void stopProgressPolling() {
            this.handler.removeCallbacks(this.pollRunnable);
        }

        /** Maps the engine progress to the first 94 percent of the whole task. */
        private void publishProgress(int progress) {
            // Example: engine progress 50 gives 50 * 94 / 100 = 47, and 100 gives 94, the first
            // value applyEffects emits.
            this.progressSubject.onNext((int)((float)progress * 94.0F / 100.0F));
        }

        final void completeProgress() {
            // A completed subject ignores later onNext and onComplete calls, so the repeated calls
            // from finally blocks do no harm.
            this.progressSubject.onComplete();
        }

        /**
         * 100 is emitted only if applyEffects finishes without throwing; the stream completes
         * either way.
         */
        final void renderResult(ViewBuffer resultBufferWrapper, DataEditHolder holder, float scaleRatio) {
            try {
                this.applyEffects(resultBufferWrapper, holder, scaleRatio);
                this.progressSubject.onNext(100);
            } finally {
                this.completeProgress();
            }

        }

        /**
         * Places or clears each accessory in VenusHelper in a fixed order and stores the placed
         * settings back into the holder. Earrings are placed when both settings exist and either
         * side is enabled; otherwise both sides are cleared.
         */
        private void applyEffects(ViewBuffer resultBufferWrapper, DataEditHolder holder, float scaleRatio) {
            this.progressSubject.onNext(94);
            DataEditCenter.EyeWearSettings itemA = holder.getDataEditCenter().getEyeWear();
            if (itemA != null && itemA.isEnabled()) {
                FaceRect makeupData = holder.getMakeupParams().c();
                FaceAlignData facePoints = holder.getMakeupParams().d();
                VenusHelper.getInstance().placeEyeWear(itemA, makeupData, facePoints);
                holder.getDataEditCenter().setEyeWear(itemA);
            } else {
                VenusHelper.getInstance().clearEyeWear();
            }

            this.progressSubject.onNext(95);
            DataEditCenter.HairBandSettings itemB = holder.getDataEditCenter().getHairBand();
            if (itemB != null && itemB.isEnabled()) {
                FaceRect makeupData = holder.getMakeupParams().c();
                FaceAlignData facePoints = holder.getMakeupParams().d();
                VenusHelper.getInstance().placeHairBand(itemB, makeupData, facePoints);
                holder.getDataEditCenter().setHairBand(itemB);
            } else {
                VenusHelper.getInstance().clearHairBand();
            }

            this.progressSubject.onNext(96);
            DataEditCenter.NecklaceSettings itemC = holder.getDataEditCenter().getNecklace();
            if (itemC != null && itemC.isEnabled()) {
                FaceRect makeupData = holder.getMakeupParams().c();
                FaceAlignData facePoints = holder.getMakeupParams().d();
                VenusHelper.getInstance().placeNecklace(itemC, makeupData, facePoints);
                holder.getDataEditCenter().setNecklace(itemC);
            } else {
                VenusHelper.getInstance().clearNecklace();
            }

            this.progressSubject.onNext(97);
            DataEditCenter.EarringsSettings itemD = holder.getDataEditCenter().getEarrings();
            DataEditCenter.DataEditCenterSettings itemE = holder.getDataEditCenter().getRightEarring();
            if (itemD != null && itemE != null && (itemD.isEnabled() || itemE.isEnabled())) {
                FaceRect makeupData = holder.getMakeupParams().c();
                FaceAlignData facePoints = holder.getMakeupParams().d();
                VenusHelper.getInstance().placeEarrings(itemD, itemE, makeupData, facePoints);
                holder.getDataEditCenter().setEarrings(itemD);
                holder.getDataEditCenter().setRightEarring(itemE);
            } else {
                VenusHelper.getInstance().clearLeftEarring();
                VenusHelper.getInstance().clearRightEarring();
            }

            this.progressSubject.onNext(98);
            DataEditCenter.HatSettings itemF = holder.getDataEditCenter().getHat();
            if (itemF != null && itemF.isEnabled()) {
                FaceRect makeupData = holder.getMakeupParams().c();
                FaceAlignData facePoints = holder.getMakeupParams().d();
                VenusHelper.getInstance().placeHat(itemF, makeupData, facePoints);
                holder.getDataEditCenter().setHat(itemF);
            } else {
                VenusHelper.getInstance().clearHat();
            }

            this.progressSubject.onNext(99);
            List<BitmapDecorator> effects = this.collectEffects(holder, scaleRatio);
            // With nothing to stamp, the buffer is left exactly as the engine produced it.
            if (effects.isEmpty()) {
                return;
            }

            // The buffer is copied to an ARGB bitmap and each decorator draws on it in list order.
            // The buffer is then rebuilt from the bitmap under this task's monitor, and the bitmap
            // is recycled once it has been handed over.
            Bitmap bitmap = BitmapUtils.createBitmap((int) resultBufferWrapper.getWidth(), (int) resultBufferWrapper.getHeight(), Bitmap.Config.ARGB_8888);
            resultBufferWrapper.copyTo(bitmap);
            for (BitmapDecorator deco : effects) {
                deco.decorate(bitmap);
            }

            synchronized (this) {
                resultBufferWrapper.release();
                resultBufferWrapper.setBitmap(bitmap);
            }

            bitmap.recycle();
        }

        /**
         * Stamps are drawn in this order: necklace, eyewear, hair band, earrings, hat, so later
         * ones cover earlier ones. The watermark, when wanted, is added last and lands on top.
         * Accessory stamps are collected only when the holder has an accessory.
         */
        final List<BitmapDecorator> collectEffects(DataEditHolder holder, float scaleRatio) {
            List<BitmapDecorator> effects = new ArrayList<>();
            if (holder.getDataEditCenter().hasAccessory()) {
                DataEditCenter.DataEditCenterSettings eyelashItem = holder.getDataEditCenter().getEyeWear();
                DataEditCenter.DataEditCenterSettings eyeshadowItem = holder.getDataEditCenter().getHairBand();
                DataEditCenter.DataEditCenterSettings eyelinerItem = holder.getDataEditCenter().getNecklace();
                DataEditCenter.DataEditCenterSettings eyebrowItem = holder.getDataEditCenter().getEarrings();
                DataEditCenter.DataEditCenterSettings eyebrow3dItem = holder.getDataEditCenter().getRightEarring();
                DataEditCenter.DataEditCenterSettings weckItem = holder.getDataEditCenter().getHat();
                StampEffect eyelashEffect = DataEditCenter.isShown(eyelashItem) ? new SingleStampEffect(eyelashItem, scaleRatio, VenusHelper.getInstance().getEyeWearImage()) : null;
                StampEffect eyeshadowEffect = DataEditCenter.isShown(eyeshadowItem) ? new SingleStampEffect(eyeshadowItem, scaleRatio, VenusHelper.getInstance().getHairBandImage()) : null;
                StampEffect eyelinerEffect = DataEditCenter.isShown(eyelinerItem) ? new SingleStampEffect(eyelinerItem, scaleRatio, VenusHelper.getInstance().getNecklaceImage()) : null;
                // One effect covers both earrings and is built when either side is shown.
                StampEffect eyebrowEffect = !DataEditCenter.isShown(eyebrowItem) && !DataEditCenter.isShown(eyebrow3dItem) ? null : new DualStampEffect(holder.getDataEditCenter(), scaleRatio, VenusHelper.getInstance().getLeftEarringImage(), VenusHelper.getInstance().getRightEarringImage());
                StampEffect weckEffect = DataEditCenter.isShown(weckItem) ? new SingleStampEffect(weckItem, scaleRatio, VenusHelper.getInstance().getHatImage()) : null;

                for (StampEffect effect : Arrays.asList(eyelinerEffect, eyelashEffect, eyeshadowEffect, eyebrowEffect, weckEffect)) {
                    if (effect != null) {
                        effects.add(effect);
                    }
                }
            }

            if (shouldDrawWatermark(this.info)) {
                effects.add(new ProgressAsyncTask.WatermarkDrawer());
            }
            return effects;
        }

        private static boolean shouldDrawWatermark(BeautifierTaskInfo taskInfo) {
            // All five conditions must hold: the watermark is not hidden, the task is an export,
            // the info's watermark flag is set, a watermark is selected and the preference is on.
            // In-app applies therefore never get one.
            return !WatermarkToolbar.WatermarkState.isHidden() && taskInfo.isExport() && taskInfo.isWatermark() && !WatermarkToolbar.WatermarkState.isNoneSelected() && PreferenceHelper.isWatermarkEnabled();
        }

        private static final class DualStampEffect extends StampEffect {
            private final DataEditCenter.DataEditCenterSettings leftItem;
            private final DataEditCenter.DataEditCenterSettings rightItem;
            private final Bitmap leftBitmap;
            private final Bitmap rightBitmap;

            DualStampEffect(DataEditCenter dataEditCenter, float scaleRatio, Bitmap leftBitmap, Bitmap rightBitmap) {
                super(dataEditCenter.getEarrings(), scaleRatio);
                this.leftItem = dataEditCenter.getEarrings();
                this.rightItem = dataEditCenter.getRightEarring();
                this.leftBitmap = leftBitmap;
                this.rightBitmap = rightBitmap;
            }

            @Override
            public void decorate(Bitmap canvasBitmap) {
                // Each side is checked again in applyStamp, so a hidden side is skipped.
                applyStamp(canvasBitmap, this.leftItem, this.scaleRatio, this.leftBitmap);
                applyStamp(canvasBitmap, this.rightItem, this.scaleRatio, this.rightBitmap);
            }
        }

        private static final class SingleStampEffect extends StampEffect {
            private final Bitmap bitmap;

            SingleStampEffect(DataEditCenter.DataEditCenterSettings item, float scaleRatio, Bitmap bitmap) {
                super(item, scaleRatio);
                this.bitmap = bitmap;
            }

            @Override
            public void decorate(Bitmap canvasBitmap) {
                applyStamp(canvasBitmap, this.item, this.scaleRatio, this.bitmap);
            }
        }

        private abstract static class StampEffect implements BitmapDecorator {
            final DataEditCenter.DataEditCenterSettings item;
            final float scaleRatio;

            StampEffect(DataEditCenter.DataEditCenterSettings item, float scaleRatio) {
                this.item = item;
                this.scaleRatio = scaleRatio;
            }

            /**
             * Draws only items that are shown and have a placement. For an item that is not
             * fixed-scale, the placement's b() value times scaleRatio is passed to a(); this
             * changes the item itself.
             */
            protected static void applyStamp(Bitmap canvasBitmap, DataEditCenter.DataEditCenterSettings item, float scaleRatio, Bitmap bitmap) {
                if (DataEditCenter.isShown(item) && item.getPlacement() != null) {
                    if (!item.isFixedScale()) {
                        item.getPlacement().a(item.getPlacement().b() * scaleRatio);
                    }

                    AccessoryRenderer.draw(canvasBitmap, bitmap, item);
                }
            }
        }

        private static final class WatermarkDrawer implements BitmapDecorator {
            @Override
            public void decorate(Bitmap canvasBitmap) {
                Canvas canvas = new Canvas(canvasBitmap);
                // The watermark is given the whole bitmap as its frame.
                RectF imageRect = new RectF(0.0F, 0.0F, (float)canvasBitmap.getWidth(), (float)canvasBitmap.getHeight());
                WatermarkToolbar.WatermarkState.draw(canvas, imageRect);
            }
        }

        private interface BitmapDecorator {
            void decorate(Bitmap bitmap);
        }
    }

    /**
     * succeeded starts false, and resultBuffer is set only on success.
     */
    private static final class ExportResult {
        boolean succeeded;
        ViewBuffer resultBuffer;
    }

    /**
     * Lets the shared code in AbstractBeautifierTask read each subclass's result buffers: the
     * export task returns its own, the apply task the manager's.
     */
    interface ResultBuffers {
        ViewBuffer getPrimaryBuffer();

        ViewBuffer getAccessoryBuffer();
    }

    private static class SingletonHolder {
        private static final BeautifierManager INSTANCE = new BeautifierManager();
    }

    public interface BeautifierListener extends ListenerRegistry.Listener {
        void onBeautifierResult(BeautifierTaskInfo param1);
    }

    /**
     * Stores the new id again and clears the VenusHelper caches when the id is a known photo
     * record or a temporary image.
     */
    private final class ImageIdObserverTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            imageId = params[0].longValue();
            if(PhotoRecords.contains(imageId) || ViewEngine.TemporaryImages.contains(imageId)) {
                VenusHelper.clearCaches();
            }
            return null;
        }
    }

    private final class ReleaseBuffersTask extends AsyncTask<Long, Void, Void> {
        @Override
        protected Void doInBackground(Long... params) {
            BeautifierManager.this.releaseBuffers();
            return null;
        }
    }

    private final class ImageChangeTask extends AsyncTask<Long,Void,Void> {
        @Override
        protected Void doInBackground(Long... params) {
            // The old id is read before it is overwritten, so the cache check can look at the
            // image being left. The buffers are then released so the next render loads a source
            // for the new image.
            long oldImageID = BeautifierManager.this.imageId;
            BeautifierManager.this.imageId = params[0].longValue();
            if(PhotoRecords.contains(oldImageID) || ViewEngine.TemporaryImages.contains(BeautifierManager.this.imageId)) {
                VenusHelper.clearCaches();
                venus.clearMakeupCache();
            }

            BeautifierManager.this.releaseBuffers();
            return null;
        }
    }
}
