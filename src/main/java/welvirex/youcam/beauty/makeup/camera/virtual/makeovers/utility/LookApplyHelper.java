/*
 * Loads a makeup look by GUID, downloads any parts it is missing, and builds an editing state that
 * merges the look with the current image's settings, then applies such states through the Stylist.
 * prepareOriginalLook runs three chained stages: the lookup on the AsyncTask pool, the download
 * check on whichever thread finishes the lookup, then state building back on the pool.
 * prepareDefaultLook feeds that state through applyDefaultIntensity and Stylist.applyStyle, then
 * sets accessory placements and stores the state in StatusManager. applyLookAsync is a separate
 * path that applies by intensity, defers to VenusHelper, or yields false. Trace sections bracket
 * each stage.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.os.AsyncTask;

import com.cyberlink.youcammakeup.jniproxy.NativeLookSetting;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.google.common.util.concurrent.FluentFuture;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.rx.Singles;
import com.pf.common.utility.ActivityUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.TraceLogger;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.QuickLaunchPreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.WatermarkToolbar;

import widget.dialogs.BusyIndicatorDialog;

public class LookApplyHelper {
    /**
     * prepareTrace is opened here but closed only in prepareOriginalLookSetting, so it spans the
     * lookup, the download check and the state building together.
     */
    public static ListenableFuture<DataEditCenter> prepareOriginalLook(String lookGuid) {
        final TraceLogger.TraceSection prepareTrace = TraceLogger.begin("LookApplyHelper", "prepareOriginalLookSettingAsync");
        final TraceLogger.TraceSection getLookTrace = TraceLogger.begin("LookApplyHelper", "TemplateUtils::getLook");
        // ListenableFutureTask.create makes an unstarted task; nothing is loaded until the execute
        // call below hands it to the pool.
        ListenableFutureTask task = ListenableFutureTask.create(() -> {
            return loadLookSettings(lookGuid, getLookTrace);
        });
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        // directExecutor runs the download check on the thread that completed the lookup, while
        // the final transform is queued back onto the AsyncTask pool.
        return FluentFuture.from(task).transformAsync((AsyncFunction<YMKPrimitiveData.Look, Object>) (look) -> {
            return checkAndDownloadMissingComponents(look);
        }, com.google.common.util.concurrent.MoreExecutors.directExecutor()).transform((Function<YMKPrimitiveData.Look, DataEditCenter>) (look) -> {
            return prepareOriginalLookSetting(prepareTrace, look);
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Closes the getLookTrace begun on the caller's thread, so that section measures pool queueing
     * time plus the PanelDataCenter lookup.
     */
    private static YMKPrimitiveData.Look loadLookSettings(String lookGuid, TraceLogger.TraceSection trace) throws Exception {
        YMKPrimitiveData.Look look = PanelDataCenter.getLook(lookGuid);
        trace.close();
        return look;
    }

    /**
     * Returns the download future unchanged, so its result is the look the next stage receives;
     * the callback only closes this stage's trace once the future completes.
     */
    private static ListenableFuture checkAndDownloadMissingComponents(YMKPrimitiveData.Look look) throws Exception {
        TraceLogger.TraceSection trace = TraceLogger.begin("LookApplyHelper", "DownloadMakeupHelper::checkLookAndDownloadMissingComponent");
        ListenableFuture future = DownloadTaskFactory.checkLookAndDownloadMissingComponent(look);
        AsyncHelper.addCallback(future, new ResultCallback2<YMKPrimitiveData.Look>() {
            @Override
            public void onComplete() {
                trace.close();
            }
        });
        return future;
    }

    /**
     * Closes its own section first and then the outer one from prepareOriginalLook, ending the
     * whole trace chain.
     */
    private static DataEditCenter prepareOriginalLookSetting(TraceLogger.TraceSection outerTrace, YMKPrimitiveData.Look look) {
        TraceLogger.TraceSection trace = TraceLogger.begin("LookApplyHelper", "prepareOriginalLookSettingAsync::prepareOriginalLookSetting");
        DataEditCenter lookState = buildLookState(look);
        trace.close();
        outerTrace.close();
        return lookState;
    }

    private static DataEditCenter buildLookState(YMKPrimitiveData.Look look) {
        TraceLogger.TraceSection trace = TraceLogger.begin("LookApplyHelper", "PanelDataCenter::getEffectsOfLook");
        List<YMKPrimitiveData.Effect> effects = PanelDataCenter.getEffectsOfLook(look);
        trace.close();
        // The current image's edit center is optional: it stays null when there is no state info
        // or no edit holder for this image id, and that null is passed on to fromLook.
        long imageId = StatusManager.getInstance().getImageId();
        ImageStateInfo imageStateInfo = StatusManager.getInstance().getImageStateInfo(imageId);
        DataEditCenter dataEditCenter=null;
        if(imageStateInfo!=null&& imageStateInfo.getDataEditHolder()!=null){
            dataEditCenter = imageStateInfo.getDataEditHolder().getDataEditCenter();
        }
        DataEditCenter lookState;
        trace = TraceLogger.begin("LookApplyHelper", "MakeupState::getLook");
        lookState = DataEditCenter.fromLook(look, dataEditCenter);
        trace.close();
        // Set from the look's own effects and used just below to decide which settings the look
        // overrides instead of inheriting them.
        boolean hasSkinSmoother = false;
        boolean hasDoubleEyelid = false;

        for (YMKPrimitiveData.Effect effect : effects) {
            switch (effect.getBeautyMode()) {
                case DOUBLE_EYELID:
                    hasDoubleEyelid = true;
                    break;
                case SKIN_SMOOTHER:
                    hasSkinSmoother = true;
                    break;
                default:
                    break;
            }
        }

        // Falls back to a fresh DataEditCenter when the shared status manager holds none, so
        // copySpecificSetting always gets a non-null source.
        DataEditCenter baseState = BeautifierHolder.statusManager.getDataEditCenter() != null ? BeautifierHolder.statusManager.getDataEditCenter() :new DataEditCenter();
        trace = TraceLogger.begin("LookApplyHelper", "MakeupState::copySpecificSetting");
        // Settings for effects that the look itself defines are not copied from the base state
        lookState.copySpecificSetting(baseState, !hasSkinSmoother, !hasDoubleEyelid);
        trace.close();
        trace = TraceLogger.begin("LookApplyHelper", "PanelDataCenter::getLookType");
        PanelDataCenter.LookType type = PanelDataCenter.getLookType(look.getGuid());
        trace.close();
        // Sets global watermark state as a side effect: enabled only when quick launch is off, the
        // watermark preference is on and the look is a COSTUME type; every other combination
        // disables it.
        if (!QuickLaunchPreferenceHelper.isQuickLaunchEnabled() && PreferenceHelper.isWatermarkEnabled() && type == PanelDataCenter.LookType.COSTUME) {
            WatermarkToolbar.WatermarkState.setEnabled(true);
        } else {
            WatermarkToolbar.WatermarkState.setEnabled(false);
        }

        return lookState;
    }

    /**
     * Converts the state to a native setting, has VenusHelper compute the look at intensity 80,
     * merges the native result back, then records 80 as the intensity and marks the result
     * unmodified.
     */
    public static DataEditCenter applyDefaultIntensity(DataEditCenter state) {
        NativeLookSetting setting = VenusHelper.toNativeSetting(state);
        VenusHelper venusHelper = VenusHelper.getInstance();
        DataEditCenter result = VenusHelper.applyNativeResult(state, venusHelper.computeLookResult(setting, 80));
        result.setIntensity(80);
        result.setModified(false);
        return result;
    }

    /**
     * Uses the fixed GUID "default_original_looks"; the prepared state is delivered on the main
     * thread before being applied.
     */
    public static io.reactivex.Single<BeautifierTaskInfo> prepareDefaultLook() {
        return Singles.fromFuture(prepareOriginalLook("default_original_looks"), CallingThread.MAIN).flatMap((io.reactivex.functions.Function<DataEditCenter, io.reactivex.SingleSource<? extends BeautifierTaskInfo>>) (state) -> {
            return applyOriginalLook(state);
        });
    }

    /**
     * The task info carries the same fixed look GUID; once applyStyle completes, finishing also
     * runs on the main thread.
     */
    private static io.reactivex.SingleSource applyOriginalLook(DataEditCenter state) throws Exception {
        DataEditCenter adjustedState = applyDefaultIntensity(state);
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().look().lookGuid("default_original_looks").look().build();
        return Singles.fromFuture(Stylist.getInstance().applyStyle((new Stylist.StyleRequest.Builder(adjustedState, taskInfo)).build()), CallingThread.MAIN).map((resultInfo) -> {
            return finishOriginalLookApply(adjustedState, resultInfo);
        });
    }

    /**
     * Placements are written into the state before listeners are notified and before the state is
     * stored as the current edit center.
     */
    private static BeautifierTaskInfo finishOriginalLookApply(DataEditCenter state, BeautifierTaskInfo taskInfo) throws Exception {
        applyVenusFeatures(state);
        Stylist.getInstance().notifyLookChanged();
        StatusManager.getInstance().setDataEditCenter(state);
        return taskInfo;
    }

    /**
     * Each accessory present in the state receives its placement from VenusHelper; missing
     * accessories are skipped.
     */
    public static void applyVenusFeatures(DataEditCenter de) {
        VenusHelper vh = VenusHelper.getInstance();
        if (de.getEyeWear() != null) {
            de.getEyeWear().setPlacement(vh.getEyewearInfo());
        }

        if (de.getHairBand() != null) {
            de.getHairBand().setPlacement(vh.getHairbandInfo());
        }

        if (de.getNecklace() != null) {
            de.getNecklace().setPlacement(vh.getNecklaceInfo());
        }

        if (de.getEarrings() != null) {
            de.getEarrings().setPlacement(vh.getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING));
            // The right earring is read and updated whenever getEarrings is non-null; its own
            // presence is not tested.
            de.getRightEarring().setPlacement(vh.getAccessoryInfo(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING));
        }

        if (de.getHat() != null) {
            de.getHat().setPlacement(vh.getHatInfo());
        }

    }

    /**
     * Emits false without applying anything when the Stylist is not ready; otherwise a usable
     * intensity takes the applyLookById path and any other state goes to VenusHelper.applyMakeup.
     */
    public static io.reactivex.Single<Boolean> applyLookAsync(DataEditCenter state, ActivityUtils.FeatureGate gate, boolean isLookIdOverall) {
        return Stylist.getInstance().isReady() ? (hasValidIntensity(state) ? applyLookById(state.getIntensity(), isLookIdOverall) : VenusHelper.getInstance().applyMakeup(gate, isLookIdOverall)) : io.reactivex.Single.just(false);
    }

    // Values at or below -1000 mean that no intensity has been set
    private static boolean hasValidIntensity(DataEditCenter state) {
        return state != null && state.getIntensity() > -1000;
    }

    /**
     * The int parameter is stored as the intensity of an otherwise empty DataEditCenter and
     * rendered at low quality behind a "processing" busy dialog.
     */
    private static io.reactivex.Single<Boolean> applyLookById(int id, final boolean isLookIdOverall) {
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().lowQuality().build();
        DataEditCenter state = new DataEditCenter();
        state.setIntensity(id);
        Stylist.StyleRequest request = (new Stylist.StyleRequest.Builder(state, taskInfo)).setShowBusy(true).setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId).build();
        // Single.fromFuture waits by blocking, so subscribeOn(io) keeps that wait off the caller's
        // thread; the Stylist result then starts the beautifier task, and a failure reaches the
        // subscriber as an error rather than false.
        return io.reactivex.Single.fromFuture(Stylist.getInstance().applyStyle(request)).flatMap((io.reactivex.functions.Function) ((io.reactivex.functions.Function<BeautifierTaskInfo, io.reactivex.SingleSource>) (resultInfo) -> {
            return startVenusTask(isLookIdOverall, resultInfo);
        })).subscribeOn(io.reactivex.schedulers.Schedulers.io()).map((io.reactivex.functions.Function<BeautifierTaskInfo, Boolean>) LookApplyHelper::toTrue);
    }

    private static io.reactivex.SingleSource startVenusTask(boolean isLookIdOverall, BeautifierTaskInfo taskInfo) throws Exception {
        return VenusHelper.getInstance().runBeautifierTask(taskInfo, isLookIdOverall);
    }

    /**
     * Any finished beautifier task maps to true; the task info itself is discarded.
     */
    private static Boolean toTrue(BeautifierTaskInfo taskInfo) throws Exception {
        return true;
    }
}
