/*
 * Connects the necklace settings in the edit center with the NECKLACE drawing controller, in both
 * directions. onSkuLoaded loads and refreshes the controller and then sets whether it is shown.
 * onPatternApplied resets the drawing data and reports a clear when the guid is empty.
 * updateCompareButton stores the controller's edit as the necklace settings. New SKU metadata
 * resets them to blank.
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

public class NecklacePanel extends AccessoryPanelBase
{
    @Override
    public BeautyMode getBeautyMode()
    {
        return BeautyMode.NECKLACE;
    }

    @Override
    protected void onSkuLoaded()
    {
        // The load happens before refresh, and also before the null check below.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).load(getDataEditCenterSettings());
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).refresh();
        // If there are no necklace settings, shown is not pushed and settings ready is not set.
        if (getEditCenter().getNecklace() != null)
        {
            boolean shown = getEditCenter().getNecklace().isEnabled();
            // Unlike the hat, hair band and eyewear panels, this setShown overload takes no guid.
            AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setShown(shown);
            AccessoryDrawingCtrl.setSettingsReady(true);
        }
    }

    @Override
    protected String getPanelKey()
    {
        return getEditCenter().getNecklace() != null ? getEditCenter().getNecklace().getPatternGuid() : null;
    }

    @Override
    protected YMKPrimitiveData.Mask getMask()
    {
        return getEditCenter().getNecklace() != null ? getEditCenter().getNecklace().getMask() : null;
    }

    @Override
    protected void setupDownloadIntent(Intent intent)
    {
        if (getActivity() != null)
        {
            intent.setClass(getActivity(), ExtraDownloadActivity.class);
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.toCategoryId(CategoryType.NECKLACE));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.accessories_necklace));
            intent.putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.NECKLACE);
            // The download screen is asked to hide its top new tab for necklaces.
            intent.putExtra("KEY_EXTRA_DOWNLOAD_HIDE_TOP_NEW_TAB", true);
        }
    }

    @Override
    protected void onPatternApplied(String guid)
    {
        // With no necklace in VenusHelper the drawing is set to null; otherwise the controller's
        // own drawing data is set back.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setDrawing(VenusHelper.getInstance().getNecklace() != null ? AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).getDrawingData() : null);
        // Only the clear case calls back; a non-empty guid leaves the selection callbacks alone.
        if (TextUtils.isEmpty(guid))
        {
            AccessoryDrawingCtrl.onAccessoryCleared();
        }
    }

    @Override
    protected void updateCompareButton()
    {
        // The drawing controller's edit replaces the current necklace settings.
        welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.NecklaceSettings necklacesettings = AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).createSettings(DataEditCenter.NecklaceSettings::new);
        getEditCenter().setNecklace(necklacesettings);
    }

    @Override
    void onSkuMetadataChanged(SkuMetadata skumetadata)
    {
        AccessoryPlacement placement = new AccessoryPlacement();
        // The reset keeps only the new metadata: empty guid, fresh placement, flag false.
        getEditCenter().setNecklace(new welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter.NecklaceSettings(skumetadata, "", placement, false));
    }

    @Override
    void handleSkuPanelEvent()
    {
        (new FeatureUsageEvent(YMKFeatures.EventFeature.Necklace)).send();
    }

    @Override
    Stylist.Styler getStylistAccessory()
    {
        return Stylist.getInstance().necklace;
    }

    // Copy of the current edit state with the necklace cleared.
    @Override
    DataEditCenter createClearedEditCenter()
    {
        DataEditCenter dataeditcenter = new DataEditCenter(getEditCenter());
        // The null check uses the current center, so a center without necklace settings is
        // returned as built.
        if (getDataEditCenterSettings() != null)
        {
            // Blanking the guid is the only change; the empty value is what onPatternApplied
            // treats as a clear.
            dataeditcenter.getNecklace().setPatternGuid("");
        }
        return dataeditcenter;
    }

    @Override
    DataEditCenter.DataEditCenterSettings getDataEditCenterSettings()
    {
        return getEditCenter().getNecklace();
    }

    @Override
    protected void setApplied(boolean applied)
    {
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).setApplied(applied);
    }

    @Override
    void resetViewer()
    {
        // Reloads the controller from the current necklace settings, skipping the refresh and
        // shown flag done in onSkuLoaded.
        AccessoryDrawingCtrl.forBeautyMode(getBeautyMode()).load(getDataEditCenterSettings());
    }
}
