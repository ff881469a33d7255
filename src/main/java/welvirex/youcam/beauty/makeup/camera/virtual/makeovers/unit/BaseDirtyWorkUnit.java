/*
 * Commits a unit's edit to the image currently shown. It looks up the cached view buffer for the
 * current image id and updates the shared DataEditCenter's modified and save-to-look flags. It
 * then copies the subclass's current state onto a new ImageStateInfo sized to that buffer and
 * passes it to applyState. commit returns false without touching any state when the activity, its
 * editing view or the buffer is missing. It also returns false when the current state is null, but
 * only after the flags have already changed.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import com.pf.common.debug.NotAnError;
import com.google.common.base.Preconditions;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewEngine;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;

/**
 * Builds a new image state from the unit's current state and the active view buffer,
 * then hands it to {@link #applyState(ViewBuffer, ImageStateInfo)}.
 */
public abstract class BaseDirtyWorkUnit {
    /**
     * May return null; commit then logs and returns false, but the edit center's flags set just
     * before have already been changed.
     */
    protected abstract ImageStateInfo currentState();

    protected abstract boolean applyState(ViewBuffer viewBuffer, ImageStateInfo state);

    protected abstract BeautyMode beautyMode();

    /**
     * When false, commit clears the edit center's modified flag; when true, the existing flag is
     * left as it is rather than set.
     */
    protected abstract boolean shouldKeepDirty();

    final EditViewActivity.EditViewHost host;

    public BaseDirtyWorkUnit(EditViewActivity.EditViewHost host) {
        this.host = Preconditions.checkNotNull(host);
    }

    public final boolean commit() {
        long imageId = StatusManager.getInstance().getImageId();
        // The buffer is keyed by StatusManager's image id, and the same id is written into the new
        // state, so both refer to one image.
        ViewBuffer viewBuffer = ViewEngine.getInstance().getCachedBuffer(imageId);
        EditViewActivity activity = this.host.getEditViewActivity();
        if (activity != null && viewBuffer != null) {
            if (activity.getEditingView() != null) {
                ImageStateInfo state = this.currentState();
                DataEditHolder holder = Stylist.getInstance().getDataEditHolder();
                DataEditCenter center = holder.getDataEditCenter();
                center.setModified(this.shouldKeepDirty() ? center.isModified() : false);
                // Save-to-look is sticky: once any commit sets it, it stays true, and this unit's
                // beauty mode can only turn it on, never off.
                center.setSaveToLook(center.isSaveToLook() || this.beautyMode().shouldBeSavedToLook());
                if (state == null) {
                    Log.error("BaseDirtyWorkUnit", "commit, curState is null", new NotAnError());
                    return false;
                } else {
                    // Width and height come from the view buffer, not from the old state; every
                    // other field is copied from the current state, and the shared holder is
                    // attached.
                    ImageStateInfo newState = ImageStateInfo.builder().setImageId(imageId).setImageWidth(viewBuffer.getWidth()).setImageHeight(viewBuffer.getHeight()).setOrientation(state.orientation).setEngineItems(state.getEngineItems()).setExtraEngineItems(state.getExtraEngineItems()).setPrimaryNativeState(state.getPrimaryNativeState()).setSecondaryNativeState(state.getSecondaryNativeState()).setSelectedIndex(state.selectedIndex).setDumpPath(state.getDumpPath()).setDataEditHolder(holder).setTag(state.getTag()).setOverrideSession(state.isOverrideSession()).build();
                    return this.applyState(viewBuffer, newState);
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
}
