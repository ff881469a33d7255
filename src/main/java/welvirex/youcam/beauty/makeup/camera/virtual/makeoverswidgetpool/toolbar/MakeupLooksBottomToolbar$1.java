package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar;

import android.text.TextUtils;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.ActivityUtils.FeatureGate;
import com.pf.common.utility.PermissionChecker;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKApplyBaseEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.LookApplyHelper;

/**
 * Seek bar listener for look intensity. Changes made by the user reload the look and render it
 * again.
 */
class MakeupLooksBottomToolbar$1 extends SeekBarUnit.LooksSeekBarUnit {

    final MakeupLooksBottomToolbar toolbar;

    MakeupLooksBottomToolbar$1(MakeupLooksBottomToolbar toolbar, View seekBar) {
        super(seekBar);
        this.toolbar = toolbar;
    }

    @Override
    protected void onProgressChanged(int progress, boolean fromUser, boolean fromTracking) {
        // Progress set from code is ignored, so it never re-applies the look.
        if (fromUser) {
            YMKApplyBaseEvent.markApplied();
            applyLookSelection(progress, !fromTracking);
        }
    }

    @Override
    protected boolean isUserInteracting() {
        return !toolbar.canSeek();
    }

    private void applyLookSelection(int progress, boolean fromSpinner) {
        toolbar.setApplying(true);
        String key = toolbar.lastAppliedLook.getLookGuid();
        ListenableFuture looksFuture;
        // The source look is chosen in this order. If the last applied look differs from
        // currentLook, its original is reloaded. If nothing is current but a look is pending, the
        // pending one is loaded. Otherwise currentLook is reused without loading. lastAppliedLook
        // and currentLook must be non-null here.
        if (!TextUtils.isEmpty(key)
                && !key.equals(toolbar.currentLook.getLookGuid())) {
            looksFuture = LookApplyHelper.prepareOriginalLook(key);
        } else if (!TextUtils.isEmpty(toolbar.pendingLookGuid) && TextUtils.isEmpty(toolbar.currentLook.getLookGuid())) {
            looksFuture = LookApplyHelper.prepareOriginalLook(toolbar.pendingLookGuid);
        } else {
            looksFuture = Futures.immediateFuture(toolbar.currentLook);
        }

        // This one gate wraps both the load callback and, later, the executor runnable.
        final FeatureGate gate = PermissionChecker.allOf(PermissionChecker.forFragment(toolbar), PermissionChecker.forActivity(toolbar.getActivity()));
        AsyncHelper.addCallback(looksFuture, PermissionChecker.guard(gate, new MakeupLooksBottomToolbar$1$1(this, progress, fromSpinner, gate)));
    }
}
