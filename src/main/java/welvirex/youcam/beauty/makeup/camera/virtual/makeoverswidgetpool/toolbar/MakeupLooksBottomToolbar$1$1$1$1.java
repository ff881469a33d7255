package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier.BeautifierHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierTaskInfo;

/**
 * Completion callback for the style request. A successful result is forwarded to onTaskDone.
 */
class MakeupLooksBottomToolbar$1$1$1$1 extends MakeupLooksBottomToolbar.BeautifierTaskCallback {

    final MakeupLooksBottomToolbar$1$1$1 runnable;

    MakeupLooksBottomToolbar$1$1$1$1(MakeupLooksBottomToolbar$1$1$1 runnable) {
        runnable.resultHandler.listener.toolbar.super();
        this.runnable = runnable;
    }

    @Override
    public void onSuccess(Object obj) {
        onTaskDone((BeautifierTaskInfo) obj);
    }

    @Override
    public void onTaskDone(BeautifierTaskInfo info) {
        // lastAppliedLook is set before the null check, so the status manager always records the
        // edited look, even one with no look setting.
        runnable.resultHandler.listener.toolbar.lastAppliedLook = runnable.editedLook;
        if (runnable.resultHandler.listener.toolbar.lastAppliedLook.getLookSetting() != null) {
            runnable.resultHandler.listener.toolbar.getPanelHost().applyLookSetting(runnable.resultHandler.listener.toolbar.lastAppliedLook.getLookSetting());
        }
        BeautifierHolder.statusManager.setDataEditCenter(runnable.resultHandler.listener.toolbar.lastAppliedLook);
        // The base handling runs only after the look is stored and reported.
        super.onTaskDone(info);
    }
}
