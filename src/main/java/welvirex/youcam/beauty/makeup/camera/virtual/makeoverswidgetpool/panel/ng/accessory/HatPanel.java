/*
 * Drives the hat drawing controller from the hat settings in the edit center and writes its edits
 * back. onSkuLoaded loads, refreshes and then applies the shown state. onPatternApplied re-sets
 * the drawing data and reports a clear on an empty guid. updateCompareButton replaces the hat
 * settings from the controller. A new SKU metadata resets everything to blank settings.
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

public class HatPanel extends AccessoryPanelBase
{
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.HAT;
    }

    @Override
    protected void onSkuLoaded()
    {
        // Load precedes refresh so the redraw uses the edit center's current hat settings.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).load(getDataEditCenterSettings());
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).refresh();
        // Missing hat settings skip the shown flag and leave settings ready unset.
        if (getEditCenter().getHat() != null)
        {
            // The hat's enabled flag is what the controller receives as shown.
            boolean shown = getEditCenter().getHat().isEnabled();
            // The raw guid from getPanelKey is passed here, not a normalized one.
            AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setShown(getPanelKey(), shown);
            AccessoryDrawingCtrl.setSettingsReady(true);
        }
    }

    @Override
    protected String getPanelKey()
    {
        return getEditCenter().getHat() != null ? getEditCenter().getHat().getPatternGuid() : null;
    }

    @Override
    protected YMKPrimitiveData.Mask getMask()
    {
        return getEditCenter().getHat() != null ? getEditCenter().getHat().getMask() : null;
    }

    @Override
    protected void setupDownloadIntent(Intent intent)
    {
        if (getActivity() != null)
        {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.HAT));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_hat));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.HAT);
            // Hat downloads also hide the top new tab.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void onPatternApplied(String guid)
    {
        // If VenusHelper has no hat, the drawing becomes null; otherwise the controller's current
        // drawing data is handed back to it.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setDrawing(VenusHelper.getInstance().getHat() != null ? AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).getDrawingData() : null);
        // A null or empty guid reports a clear; there is no selected callback for a non-empty
        // guid.
        if (TextUtils.isEmpty(guid))
        {
            AccessoryDrawingCtrl.onAccessoryCleared();
        }
    }

    @Override
    protected void updateCompareButton()
    {
        // Replaces the hat settings with the edit kept by the drawing controller.
        welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HatSettings hatsettings = AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).createSettings(DataEditCenter.HatSettings::new);
        getEditCenter().setHat(hatsettings);
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata skumetadata)
    {
        AccessoryPlacement placement = new AccessoryPlacement();
        // Replaces the hat with the new metadata, an empty pattern guid, a new placement and the
        // flag false.
        getEditCenter().setHat(new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.HatSettings(skumetadata, "", placement, false));
    }

    @Override
    void handleSkuPanelEvent()
    {
        (new FeatureUsageEvent(YMKFeatures.EventFeature.Hat)).send();
    }

    @Override
    Stylist.Styler getStylistAccessory()
    {
        return Stylist.getInstance().hat;
    }

    // Copy of the current edit state with the hat cleared.
    @Override
    DataEditCenter createClearedEditCenter()
    {
        DataEditCenter dataeditcenter = new DataEditCenter(getEditCenter());
        // When no hat settings exist, the copy is returned without changes.
        if (getDataEditCenterSettings() != null)
        {
            // An empty guid is the same cleared value that onPatternApplied checks for.
            dataeditcenter.getHat().setPatternGuid("");
        }
        return dataeditcenter;
    }

    @Override
    DataEditCenter.DataEditCenterSettings getDataEditCenterSettings()
    {
        return getEditCenter().getHat();
    }

    @Override
    protected void setApplied(boolean applied)
    {
        // The applied state goes to the hat controller alone.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setApplied(applied);
    }

    @Override
    void resetViewer()
    {
        // Reloads the hat controller without refreshing it or setting shown.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).load(getDataEditCenterSettings());
    }
}
