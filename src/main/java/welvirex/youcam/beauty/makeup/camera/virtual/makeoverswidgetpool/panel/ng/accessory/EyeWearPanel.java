/*
 * Links the eyewear settings in the edit center to the one drawing controller that forBeautyMode
 * resolves for EYE_WEAR. onSkuLoaded loads and refreshes that controller, then pushes the shown
 * flag. onPatternApplied only resets its drawing data. updateCompareButton writes the controller's
 * state back as new eyewear settings.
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

public class EyeWearPanel extends AccessoryPanelBase
{
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.EYE_WEAR;
    }

    @Override
    protected void onSkuLoaded()
    {
        // Every controller call in this class is resolved again through forBeautyMode with this
        // panel's mode, rather than kept in a field.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).load(getDataEditCenterSettings());
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).refresh();
        // Without eyewear settings, the shown flag is not pushed and settings ready is not set.
        if (getEditCenter().getEyeWear() != null)
        {
            // The shown state is read from isEnabled.
            boolean shown = getEditCenter().getEyeWear().isEnabled();
            // The key is the raw pattern guid, not run through Stylist.normalizeGuid as in the
            // earrings panel.
            AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setShown(getPanelKey(), shown);
            AccessoryDrawingCtrl.setSettingsReady(true);
        }
    }

    @Override
    protected String getPanelKey()
    {
        return getEditCenter().getEyeWear() != null ? getEditCenter().getEyeWear().getPatternGuid() : null;
    }

    @Override
    protected YMKPrimitiveData.Mask getMask()
    {
        return getEditCenter().getEyeWear() != null ? getEditCenter().getEyeWear().getMask() : null;
    }

    @Override
    protected void setupDownloadIntent(Intent intent)
    {
        if (getActivity() != null)
        {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.EYE_WEAR));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_eyewear));
            // No hide-top-new-tab extra is added here, unlike the other accessory panels in this
            // package.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.EYE_WEAR);
        }
    }

    @Override
    protected void onPatternApplied(String guid)
    {
        // The controller gets its own drawing data back only while VenusHelper holds eyewear;
        // otherwise its drawing is set to null.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setDrawing(VenusHelper.getInstance().getEyeWear() != null ? AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).getDrawingData() : null);
        // Only a clear is reported; a non-empty guid triggers no selection callback, and shown or
        // enabled flags are not forced on.
        if (TextUtils.isEmpty(guid))
        {
            AccessoryDrawingCtrl.onAccessoryCleared();
        }
    }

    @Override
    protected void updateCompareButton()
    {
        // The drawing controller's edit becomes the new eyewear settings, replacing the current ones.
        welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EyeWearSettings eyewearsettings = AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).createSettings(DataEditCenter.EyeWearSettings::new);
        getEditCenter().setEyeWear(eyewearsettings);
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata skumetadata)
    {
        AccessoryPlacement placement = new AccessoryPlacement();
        // Blank settings: the new metadata, an empty pattern guid, a fresh placement and the
        // single flag false.
        getEditCenter().setEyeWear(new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.EyeWearSettings(skumetadata, "", placement, false));
    }

    @Override
    void handleSkuPanelEvent()
    {
        (new FeatureUsageEvent(YMKFeatures.EventFeature.EyeWear)).send();
    }

    @Override
    Stylist.Styler getStylistAccessory()
    {
        return Stylist.getInstance().eyeWear;
    }

    @Override
    protected void setApplied(boolean applied)
    {
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setApplied(applied);
    }

    // Copy of the current edit state with the eyewear cleared.
    @Override
    DataEditCenter createClearedEditCenter()
    {
        DataEditCenter dataeditcenter = new DataEditCenter(getEditCenter());
        if (getDataEditCenterSettings() != null)
        {
            // Blanked only when the current center has eyewear settings; otherwise the copy is
            // returned as built.
            dataeditcenter.getEyeWear().setPatternGuid("");
        }
        return dataeditcenter;
    }

    @Override
    DataEditCenter.DataEditCenterSettings getDataEditCenterSettings()
    {
        return getEditCenter().getEyeWear();
    }

    @Override
    void resetViewer()
    {
        // Reloads the controller, but without the refresh or shown flag that onSkuLoaded adds.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).load(getDataEditCenterSettings());
    }
}
