/*
 * Dirty work unit for fine-tune edits: it reads the fine-tune state kept for the current image and
 * stores a copy of it in that image's regular state history. Its overrides supply no beauty mode,
 * a request to keep the edit dirty, the state to read and the way to store it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import com.pf.ymk.model.BeautyMode;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.BaseDirtyWorkUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.EditViewActivity;

/**
 * Work unit that saves the current image state as a fine-tune state; no beauty mode applies, and
 * the edit stays marked dirty.
 */
public final class FineTuneStateToolbar extends BaseDirtyWorkUnit {
    FineTuneStateToolbar(EditViewActivity.EditViewHost host) {
        super(host);
    }

    @Override
    protected BeautyMode beautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    protected boolean shouldKeepDirty() {
        return true;
    }

    /**
     * The image id is looked up on each call, so the state returned belongs to whichever image
     * StatusManager holds at that moment.
     */
    @Override
    protected ImageStateInfo currentState() {
        long imageId = StatusManager.getInstance().getImageId();
        return StatusManager.getInstance().getFineTuneImageState(imageId);
    }

    @Override
    protected boolean applyState(ViewBuffer buffer, ImageStateInfo info) {
        long imageId = StatusManager.getInstance().getImageId();
        // Copies every field of info through the builder but forces the type to FINE_TUNE, then
        // lets saveIfChanged compare it using sameStateChecker; the boolean returned is whatever
        // saveIfChanged reports. The target state is chosen by the current image id, while the
        // copied imageId comes from info.
        return StatusManager.getInstance().getImageState(imageId).saveIfChanged(ImageStateInfo.builder().setImageId(info.imageId).setImageWidth(info.imageWidth).setImageHeight(info.imageHeight).setOrientation(info.orientation).setEngineItems(info.getEngineItems()).setExtraEngineItems(info.getExtraEngineItems()).setPrimaryNativeState(info.getPrimaryNativeState()).setSecondaryNativeState(info.getSecondaryNativeState()).setSelectedIndex(info.selectedIndex).setDumpPath(info.getDumpPath()).setDataEditHolder(info.getDataEditHolder()).setTag(info.getTag()).setType(ImageStateInfo.Type.FINE_TUNE).setOverrideSession(info.isOverrideSession()).build(), buffer, FineTuneToolBar.FineTuneTabType.NONE, StatusManager.sameStateChecker);
    }
}
