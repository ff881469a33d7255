package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.util.Log;

import com.cyberlink.youcammakeup.jniproxy.UuidResponse;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.ActivityUtils.FeatureGate;
import com.pf.common.utility.PermissionChecker;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

/**
 * Receives the look loaded for a seek change and builds a style request at the seek position.
 */
class MakeupLooksBottomToolbar$1$1 extends ResultCallback2 {

    final MakeupLooksBottomToolbar$1 listener;

    final int position;

    final boolean fullEdit;

    final FeatureGate gate;

    MakeupLooksBottomToolbar$1$1(MakeupLooksBottomToolbar$1 listener, int position, boolean fullEdit, FeatureGate gate) {
        this.listener = listener;
        this.position = position;
        this.fullEdit = fullEdit;
        this.gate = gate;
    }

    @Override
    public void onSuccess(Object obj) {
        prepareLook((DataEditCenter) obj);
    }

    public void prepareLook(DataEditCenter loaded) {
        listener.toolbar.currentLook = loaded;
        DataEditCenter editedLook;
        BeautifierTaskInfo taskInfo;
        Stylist.StyleRequest request;
        // currentLook was just set to loaded, so from here both names refer to the same look.
        loaded = listener.toolbar.currentLook;
        // The look is applied only if it still matches the adapter's selection, compared by guid
        // ignoring case. A result for a look that is no longer selected is dropped.
        if (loaded.getLookGuid() != null
                && listener.toolbar.getLookAdapter().getSelectedLook() != null
                && loaded.getLookGuid().equalsIgnoreCase(listener.toolbar.getLookAdapter().getSelectedLook().getGuid())) {
            UuidResponse uuidResponse = VenusHelper.getUuidResponse(loaded);
            editedLook = VenusHelper.withFaceColor(loaded, VenusHelper.getInstance().getFaceColor(uuidResponse, position));
            // position is the seek progress. It sets both the face color lookup and the look
            // intensity.
            editedLook.setIntensity(position);
            // fullEdit is true when the seek change did not come from tracking. Only then is a
            // full update requested on top of the render.
            if (fullEdit) {
                taskInfo = BeautifierTaskInfo.builder().withFullUpdate().withPreview().build();
            } else {
                taskInfo = BeautifierTaskInfo.builder().withPreview().build();
            }
            request = new Stylist.StyleRequest.Builder(editedLook, taskInfo).build();
            listener.toolbar.getExecutor().execute(PermissionChecker.guard(gate, new MakeupLooksBottomToolbar$1$1$1(this, request, editedLook)));
        }
    }

    @Override
    public void onFailure(Throwable th) {
        // A failed look load is logged and dropped, and the slider is free again, as in applyLook.
        listener.toolbar.setApplying(false);
        Log.w("MakeupLooksBottomToolbar", "look load failed", th);
    }
}
