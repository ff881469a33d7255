/*
 * Two-way face reshaper slider built on SeekBarPanel. When reshape data is present and enabled,
 * each drag first runs a pre-pass, and SeekBarPanel then sends the regular style request. The
 * pre-pass styles an edit center holding only the reshaper intensity, then passes the resulting
 * task info to VenusHelper.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.beautifier.slider;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;

import io.reactivex.Single;
import io.reactivex.SingleSource;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureRoomPageView;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

import widget.dialogs.BusyIndicatorDialog;

public class FaceReshaperPanel extends SeekBarPanel {

    @Override
    protected void trackFeatureView() {
        new FeatureRoomPageView(YMKFeatures.EventFeature.FaceReshaper).send();
    }

    @Override
    protected void writeValue(DataEditCenter dataEditCenter, int value) {
        dataEditCenter.setFaceReshaperIntensity(value);
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_RESHAPER;
    }

    @Override
    protected float readValue(DataEditCenter dataEditCenter) {
        // Values above -1000, including negatives, pass through; anything else, or a null edit
        // center, reads as 0.
        return (((dataEditCenter != null) && (dataEditCenter.getFaceReshaperIntensity() > -1000))
                ? dataEditCenter.getFaceReshaperIntensity()
                : 0);
    }

    @Override
    protected Stylist.Styler getStyleType() {
        return Stylist.getInstance().faceReshaper;
    }

    @Override
    protected Single<BeautifierTaskInfo> createTaskObservable() {
        // With reshape data missing or disabled, the Venus pass is skipped, and an empty task lets
        // the regular apply run at once.
        if (!isReshapeActive()) {
            return Single.just(new BeautifierTaskInfo.Builder().build());
        }

        // Style a copy that holds only the reshape value, then hand the result to Venus.
        BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().build();
        DataEditCenter tempEditCenter = new DataEditCenter();
        tempEditCenter.setFaceReshaperIntensity(getEditCenter().getFaceReshaperIntensity());

        // runStyle renders the temporary edit center in Venus mode, and flatMap hands its task
        // info to VenusHelper with the hair-cam flag. subscribeOn moves the chain to the io
        // scheduler, and SeekBarPanel's doFinally then applies the full style whether this
        // succeeds or fails.
        return this.runStyle(
                new Stylist.StyleRequest.Builder(tempEditCenter, taskInfo)
                        .setVenusMode(true)
                        .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                        .build())
                .flatMap(new io.reactivex.functions.Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>() {
                    @Override
                    public SingleSource<BeautifierTaskInfo> apply(BeautifierTaskInfo taskInfo) throws Exception {
                        return runVenus(taskInfo);
                    }

                    public SingleSource<BeautifierTaskInfo> runVenus(BeautifierTaskInfo taskInfo) throws Exception {
                        return VenusHelper.getInstance().runBeautifierTask(taskInfo, isHairCamMode());
                    }
                })
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Both the null check and the enabled flag must hold; getFaceReshapeData is called twice.
     */
    private boolean isReshapeActive() {
        return getEditCenter().getFaceReshapeData() != null && getEditCenter().getFaceReshapeData().isEnabled();
    }
}
