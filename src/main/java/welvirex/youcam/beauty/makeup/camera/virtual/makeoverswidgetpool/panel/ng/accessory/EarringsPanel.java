/*
 * Binds the earrings settings held in the edit center to two drawing controllers, one per ear.
 * onSkuLoaded loads both controllers, refreshes them, then copies each ear's enabled and shown
 * flags. onPatternApplied forces both ears on and attaches drawing data only for the sides where
 * VenusHelper has an earring. updateCompareButton runs the other way, rebuilding the settings from
 * the controllers. A change of SKU metadata replaces the settings with a blank set.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.accessory;

import android.content.Intent;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.FeatureUsageEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.types.CategoryType;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversactivity.ExtraDownloadActivity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

/**
 * Accessory panel for earrings. Each ear has its own enabled and shown flags, and each is pushed
 * to its ear's drawing controller separately.
 */
public class EarringsPanel extends AccessoryPanelBase
{
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EARRINGS;
    }

    @Override
    protected void onSkuLoaded()
    {
        // Loading comes before the refreshes so both ears redraw from the current edit center.
        AccessoryDrawingCtrl.loadEarrings(getEditCenter());
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).refresh();
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).refresh();
        // With no earrings settings, neither ear receives flags and settings ready is not set
        // here.
        if (getEditCenter().getEarrings() != null)
        {
            // The left ear's enabled flag comes from isEnabled, while the right ear has its own
            // isRightEnabled.
            boolean leftEnabled = getEditCenter().getEarrings().isEnabled();
            boolean rightEnabled = getEditCenter().getEarrings().isRightEnabled();
            boolean leftShown = getEditCenter().getEarrings().isLeftShown();
            boolean rightShown = getEditCenter().getEarrings().isRightShown();
            // One normalized guid keys all four flag calls, the same normalization
            // onPatternApplied applies.
            String guid = Stylist.normalizeGuid(getPanelKey());
            AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).setEnabled(guid, leftEnabled);
            AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).setEnabled(guid, rightEnabled);
            AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).setShown(guid, leftShown);
            AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).setShown(guid, rightShown);
            // Reached only after both controllers have received both flags.
            AccessoryDrawingCtrl.setSettingsReady(true);
        }
    }

    @Override
    protected String getPanelKey()
    {
        // Null when there are no earrings settings; otherwise the stored pattern guid, which
        // createClearedEditCenter may have blanked.
        return getEditCenter().getEarrings() != null ? getEditCenter().getEarrings().getPatternGuid() : null;
    }

    @Override
    protected YMKPrimitiveData.Mask getMask()
    {
        return getEditCenter().getEarrings() != null ? getEditCenter().getEarrings().getMask() : null;
    }

    @Override
    protected void setupDownloadIntent(Intent intent)
    {
        // Without an attached activity the intent is left unchanged.
        if (getActivity() != null)
        {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.EARRINGS));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_earrings));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EARRINGS);
            // Hair band, hat and necklace set this extra too; eyewear does not.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void onPatternApplied(String guid)
    {
        String stylistGuid = Stylist.normalizeGuid(guid);
        // Picking an item always shows both ears and puts them on, whatever their earlier state.
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).setShown(stylistGuid, true);
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).setShown(stylistGuid, true);
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).setEnabled(stylistGuid, true);
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).setEnabled(stylistGuid, true);
        // Each ear gets its controller's own drawing data back only if VenusHelper reports an
        // earring on that side; otherwise null is set. With only a left earring present, the left
        // keeps its data and the right is set to null.
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).setDrawing(VenusHelper.getInstance().getLeftEarring() != null ? AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).getDrawingData() : null);
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).setDrawing(VenusHelper.getInstance().getRightEarring() != null ? AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).getDrawingData() : null);
        // A null or empty guid reports a clear, and any other guid reports a selection, which the
        // single-controller panels never do.
        if (TextUtils.isEmpty(guid))
        {
            AccessoryDrawingCtrl.onAccessoryCleared();
        } else
        {
            AccessoryDrawingCtrl.onAccessorySelected();
        }
    }

    @Override
    protected void updateCompareButton()
    {
        // The compare state is rebuilt from the ears' drawing controllers and written back, replacing the current
        // earrings settings.
        welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EarringsSettings earringssettings = AccessoryDrawingCtrl.createEarringsSettings();
        getEditCenter().setEarrings(earringssettings);
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata skumetadata)
    {
        // Two separate placement objects are created, one per ear, rather than one shared
        // instance.
        AccessoryPlacement leftPlacement = new AccessoryPlacement();
        AccessoryPlacement rightPlacement = new AccessoryPlacement();
        // The new settings carry the metadata, an empty pattern guid and all four flags false, so
        // every earlier earrings value is dropped.
        getEditCenter().setEarrings(new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EarringsSettings(skumetadata, "", leftPlacement, rightPlacement, false, false, false, false));
    }

    @Override
    void handleSkuPanelEvent()
    {
        (new FeatureUsageEvent(YMKFeatures.EventFeature.Earrings)).send();
    }

    @Override
    Stylist.Styler getStylistAccessory()
    {
        return Stylist.getInstance().earrings;
    }

    // Copy of the current edit state with the earrings cleared.
    @Override
    DataEditCenter createClearedEditCenter()
    {
        DataEditCenter dataeditcenter = new DataEditCenter(getEditCenter());
        // The check reads the current center's earrings; when there are none, the new center comes
        // back untouched.
        if (getDataEditCenterSettings() != null)
        {
            // Only the pattern guid is blanked, and an empty guid is what onPatternApplied detects
            // as a clear.
            dataeditcenter.getEarrings().setPatternGuid("");
        }
        return dataeditcenter;
    }

    @Override
    DataEditCenter.DataEditCenterSettings getDataEditCenterSettings()
    {
        return getEditCenter().getEarrings();
    }

    @Override
    protected void setApplied(boolean applied)
    {
        // Both ears always switch together; there is no per-ear applied state.
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.LEFT_EARRING).setApplied(applied);
        AccessoryDrawingCtrl.getInstance(AccessoryDrawingCtrl.AccessoryType.RIGHT_EARRING).setApplied(applied);
    }

    @Override
    void resetViewer()
    {
        // Reloads both ear controllers only; unlike onSkuLoaded, it neither refreshes nor pushes
        // enabled or shown flags.
        AccessoryDrawingCtrl.loadEarrings(getEditCenter());
    }
}
