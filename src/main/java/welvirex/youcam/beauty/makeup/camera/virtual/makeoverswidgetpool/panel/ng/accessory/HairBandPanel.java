/*
 * Keeps the hair band settings in the edit center and the drawing controller for HAIR_BAND in
 * step. Loading fills and refreshes the controller and then sets its shown state. Applying a
 * pattern only resets the drawing data. updateCompareButton turns the controller's edit back into
 * settings. New SKU metadata wipes the settings to a blank set with an empty guid.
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

public class HairBandPanel extends AccessoryPanelBase
{
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.HAIR_BAND;
    }

    @Override
    protected void onSkuLoaded()
    {
        // The controller is filled from getDataEditCenterSettings, which is null-tolerant only as
        // far as load is; the null check comes after.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).load(getDataEditCenterSettings());
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).refresh();
        // With no hair band settings, only the load and refresh run; shown is not pushed and
        // settings ready stays unset.
        if (getEditCenter().getHairBand() != null)
        {
            // The hair band's enabled flag doubles as the controller's shown state.
            boolean shown = getEditCenter().getHairBand().isEnabled();
            // The guid goes through unnormalized, as getPanelKey returns it.
            AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setShown(getPanelKey(), shown);
            AccessoryDrawingCtrl.setSettingsReady(true);
        }
    }

    @Override
    protected String getPanelKey()
    {
        return getEditCenter().getHairBand() != null ? getEditCenter().getHairBand().getPatternGuid() : null;
    }

    @Override
    protected YMKPrimitiveData.Mask getMask()
    {
        return getEditCenter().getHairBand() != null ? getEditCenter().getHairBand().getMask() : null;
    }

    @Override
    protected void setupDownloadIntent(Intent intent)
    {
        if (getActivity() != null)
        {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.HAIR_BAND));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_hair_band));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAIR_BAND);
            // Tells the download screen to hide its top new tab.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void onPatternApplied(String guid)
    {
        // While VenusHelper holds a hair band, the controller's own drawing data is set back on
        // it; without one, its drawing is cleared to null.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setDrawing(VenusHelper.getInstance().getHairBand() != null ? AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).getDrawingData() : null);
        // Null and empty guids both count as a clear; a selected guid triggers no callback here.
        if (TextUtils.isEmpty(guid))
        {
            AccessoryDrawingCtrl.onAccessoryCleared();
        }
    }

    @Override
    protected void updateCompareButton()
    {
        // The drawing controller's edit replaces the current hair band settings.
        welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HairBandSettings hairbandsettings = AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).createSettings(DataEditCenter.HairBandSettings::new);
        getEditCenter().setHairBand(hairbandsettings);
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata skumetadata)
    {
        AccessoryPlacement placement = new AccessoryPlacement();
        // All earlier hair band state is dropped: empty pattern guid, new placement, flag false.
        getEditCenter().setHairBand(new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HairBandSettings(skumetadata, "", placement, false));
    }

    @Override
    void handleSkuPanelEvent()
    {
        (new FeatureUsageEvent(YMKFeatures.EventFeature.HairBand)).send();
    }

    @Override
    Stylist.Styler getStylistAccessory()
    {
        return Stylist.getInstance().hairBand;
    }

    // Copy of the current edit state with the hair band cleared.
    @Override
    DataEditCenter createClearedEditCenter()
    {
        DataEditCenter dataeditcenter = new DataEditCenter(getEditCenter());
        // The guard reads the current center, and the write goes to the new one.
        if (getDataEditCenterSettings() != null)
        {
            // The empty guid matches what onPatternApplied treats as cleared.
            dataeditcenter.getHairBand().setPatternGuid("");
        }
        return dataeditcenter;
    }

    @Override
    DataEditCenter.DataEditCenterSettings getDataEditCenterSettings()
    {
        return getEditCenter().getHairBand();
    }

    @Override
    protected void setApplied(boolean applied)
    {
        // Passed straight through to the hair band controller.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setApplied(applied);
    }

    @Override
    void resetViewer()
    {
        // Reload only; the refresh and shown flag from onSkuLoaded are not repeated.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).load(getDataEditCenterSettings());
    }
}
