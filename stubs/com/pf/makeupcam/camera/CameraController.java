// Stand-in for the maker's com.pf.makeupcam.camera.CameraController: ties a camera view to the live
// makeup engine (LiveMakeupCtrl) and its apply-effect front (ApplyEffectCtrl), and owns the
// camera, analysis and task executors. Effects are applied through the engine stand-in.
package com.pf.makeupcam.camera;

import com.cyberlink.clgpuimage.GPUImage;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CameraController {

    public static final Executor CAMERA_EXECUTOR = Executors.newSingleThreadExecutor(NamedThreadFactory.create("camera"));
    public static final Executor ANALYSIS_EXECUTOR = Executors.newSingleThreadExecutor(NamedThreadFactory.create("analysis"));
    public static final Executor TASK_EXECUTOR = Executors.newSingleThreadExecutor(NamedThreadFactory.create("effect-task"));

    private final GPUImageCameraView cameraView;
    private final LiveMakeupCtrl makeupCtrl = new LiveMakeupCtrl();
    private final ApplyEffectCtrl applyEffectCtrl = new ApplyEffectCtrl(makeupCtrl);
    private EffectParams effectParams = new EffectParams.Builder().build();

    /** effectSource: the app's effect resources, which the engine stand-in does not read. */
    public CameraController(GPUImageCameraView cameraView, Object effectSource, GPUImage.ScaleType scaleType) {
        this.cameraView = cameraView;
        cameraView.getGPUImage().setScaleType(scaleType);
    }

    public GPUImageCameraView getCameraView() {
        return cameraView;
    }

    public LiveMakeupCtrl getMakeupCtrl() {
        return makeupCtrl;
    }

    public ApplyEffectCtrl getApplyEffectCtrl() {
        return applyEffectCtrl;
    }

    public EffectParams.Builder getEffectParams() {
        return new EffectParams.Builder(effectParams);
    }

    public void setEffectParams(EffectParams params) {
        effectParams = params;
    }

    /** Runs the task's apply callable on the task executor; callerClass names who asked. */
    public ListenableFuture<ApplyEffectCtrl.EffectTask> applyEffect(Class<?> callerClass, ApplyEffectCtrl.EffectTask task) {
        ListenableFutureTask<ApplyEffectCtrl.EffectTask> future = ListenableFutureTask.create(createApplyCallable(task));
        TASK_EXECUTOR.execute(future);
        return future;
    }

    public Callable<ApplyEffectCtrl.EffectTask> createApplyCallable(final ApplyEffectCtrl.EffectTask task) {
        return new Callable<ApplyEffectCtrl.EffectTask>() {
            @Override
            public ApplyEffectCtrl.EffectTask call() {
                applyEffectCtrl.apply(task);
                return task;
            }
        };
    }

    public void runOnRenderThread(Runnable runnable) {
        cameraView.getGPUImage().runOnDraw(runnable);
    }
}
