/*
 * Decides whether the current edit differs from the look it started from. The beauty modes to
 * inspect depend on the look source: edit sessions use DataEditCenter.EDIT_MODES, and others use
 * the camera modes minus the excluded ones and FACE_ART_LAYER_2. With no look name, the "original"
 * look, or a makeup-cam effect the caller opts into, any active mode counts as a change. Otherwise
 * each mode is compared with a DataEditCenter rebuilt from the look name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.text.TextUtils;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

import java.util.Collections;
import java.util.Iterator;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;

public class BeautyModeChecker
{
    /**
     * Guava filters are lazy, so these exclusions are applied each time the iterable is walked
     * rather than once.
     */
    private static final Iterable<BeautyMode> defaultModes = FluentIterable.from(ApplyEffectCtrl.CAMERA_MODES).filter(Predicates.not(Predicates.in(ApplyEffectCtrl.EXCLUDED_MODES))).filter(Predicates.not(Predicates.in(Collections.singletonList(BeautyMode.FACE_ART_LAYER_2))));
    private static final Iterable<BeautyMode> editModes = DataEditCenter.EDIT_MODES;

    private static Iterable<BeautyMode> activeModes()
    {
        if (EventHelper.getLookSource() == EventHelper.LookSource.EDIT)
            return editModes;
        return defaultModes;
    }

    /**
     * Returns true at the first active mode present in current; an empty mode list gives false.
     */
    private static boolean containsMode(DataEditCenter current)
    {
        Iterator<BeautyMode> modeIterator = activeModes().iterator();
        while (modeIterator.hasNext())
            if (current.hasMode(modeIterator.next()))
                return true;
        return false;
    }

    public static boolean hasChanges(DataEditCenter current, boolean includeMakeupCam)
    {
        // There is no reference look to compare against, so the mere presence of any mode counts
        // as the change.
        if ((TextUtils.isEmpty(EventHelper.getLookName())) || ("original".equals(EventHelper.getLookName())) || (isMakeupCamSource(includeMakeupCam)))
            return containsMode(current);
        DataEditCenter reference = DataEditCenter.create(EventHelper.getLookName(), null);
        Iterator<BeautyMode> modeIterator = activeModes().iterator();
        while (modeIterator.hasNext())
        {
            BeautyMode mode = modeIterator.next();
            // Modes the reference look lacks are skipped, so modes added on top of the look never
            // count as changes here.
            if (!reference.hasMode(mode))
                continue;
            if (!current.hasMode(mode))
                return true;
            DataEditCenter.DataEditItem currentItem = current.getItem(mode);
            DataEditCenter.DataEditItem referenceItem = reference.getItem(mode);
            // A null reference item is treated as matching; otherwise isSame decides whether the
            // mode was altered.
            if ((referenceItem == null) || (referenceItem.isSame(currentItem)))
                continue;
            return true;
        }
        return false;
    }

    /**
     * True only when the caller opts in, the source is the makeup cam, and a non-empty effect
     * other than "original" is applied.
     */
    private static boolean isMakeupCamSource(boolean includeMakeupCam)
    {
        return (includeMakeupCam) && (EventHelper.getLookSource() == EventHelper.LookSource.MAKEUP_CAM) && (!TextUtils.isEmpty(EventHelper.getEffectName())) && (!"original".equals(EventHelper.getEffectName()));
    }
}
