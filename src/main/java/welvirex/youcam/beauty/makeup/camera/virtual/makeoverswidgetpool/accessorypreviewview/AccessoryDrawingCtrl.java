package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview;

import android.view.View;

import com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;

/**
 * The drawing state of each accessory (eye wear, hat, hair band, necklace, each earring) that the
 * accessory panels place on the photo: one controller per accessory type. While its panel edits
 * it, a controller keeps the accessory's edit: its SKU and item, whether it is shown and on, where
 * it is drawn and whether the edit is applied; the panel turns that back into the edit centre's
 * settings.
 */
public final class AccessoryDrawingCtrl {

    /** The accessories that are drawn one by one; the earrings are two, one for each ear. */
    public enum AccessoryType {
        EYE_WEAR(BeautyMode.EYE_WEAR),
        HAT(BeautyMode.HAT),
        HAIR_BAND(BeautyMode.HAIR_BAND),
        NECKLACE(BeautyMode.NECKLACE),
        LEFT_EARRING(BeautyMode.EARRINGS),
        RIGHT_EARRING(BeautyMode.EARRINGS);

        final BeautyMode beautyMode;

        AccessoryType(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
        }
    }

    /** Makes an accessory's settings of the edit: SKU, item, where it is drawn and whether it is shown. */
    public interface SettingsFactory<T extends DataEditCenter.DataEditCenterSettings> {
        T create(SkuMetadata sku, String patternGuid, AccessoryPlacement placement, boolean shown);
    }

    private static final Map<AccessoryType, AccessoryDrawingCtrl> INSTANCES = new EnumMap<>(AccessoryType.class);
    private static View accessoryView;
    private static boolean settingsReady;

    private final AccessoryType type;
    private boolean editing;
    private SkuMetadata sku = SkuMetadata.NO_SKU_METADATA;
    private String guid = "";
    private boolean shown;
    private boolean enabled;
    private boolean applied = true;
    private AccessoryPlacement drawing;

    private AccessoryDrawingCtrl(AccessoryType type) {
        this.type = type;
    }

    public static synchronized AccessoryDrawingCtrl getInstance(AccessoryType type) {
        AccessoryDrawingCtrl ctrl = INSTANCES.get(type);
        if (ctrl == null) {
            ctrl = new AccessoryDrawingCtrl(type);
            INSTANCES.put(type, ctrl);
        }
        return ctrl;
    }

    /** The controller of the feature's (first) accessory. */
    public static AccessoryDrawingCtrl forBeautyMode(BeautyMode beautyMode) {
        return getInstance(getAccessoryTypes(beautyMode).get(0));
    }

    /** The accessory types of the feature, in order; empty for a feature that is no accessory. */
    public static List<AccessoryType> getAccessoryTypes(BeautyMode beautyMode) {
        List<AccessoryType> types = new ArrayList<>();
        for (AccessoryType type : AccessoryType.values()) {
            if (type.beautyMode == beautyMode) {
                types.add(type);
            }
        }
        return types;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /** The view that previews the accessories over the photo (none while no accessory panel is open). */
    public static void setAccessoryView(View view) {
        accessoryView = view;
    }

    /** Redraws the accessory on the preview. */
    public void refresh() {
        if (accessoryView != null) {
            accessoryView.invalidate();
        }
    }

    /** The panel's accessory was taken off: no accessory is edited any more, and the preview redraws. */
    public static void onAccessoryCleared() {
        for (AccessoryType type : AccessoryType.values()) {
            getInstance(type).setEditing(false);
        }
        if (accessoryView != null) {
            accessoryView.invalidate();
        }
    }

    /**
     * The open panel's accessory was taken off: its edit is emptied (no item, not shown, not on, not placed) but keeps its
     * SKU, whose items the panel lists again; the other accessories stay on, and the preview redraws.
     */
    public static void clear() {
        for (AccessoryType type : getAccessoryTypes(StatusManager.getInstance().getBeautyMode())) {
            final AccessoryDrawingCtrl accessory = getInstance(type);
            final SkuMetadata sku = accessory.sku;
            accessory.load(null);
            accessory.setSku(sku);
        }
        onAccessoryCleared();
    }

    /** An accessory was put on: the preview redraws. */
    public static void onAccessorySelected() {
        if (accessoryView != null) {
            accessoryView.invalidate();
        }
    }

    /** Takes the accessory's edit from the edit centre's settings of it (none: nothing chosen). */
    public void load(DataEditCenter.DataEditCenterSettings settings) {
        sku = settings != null ? settings.getSku() : SkuMetadata.NO_SKU_METADATA;
        guid = settings != null ? settings.getPatternGuid() : "";
        shown = DataEditCenter.isShown(settings);
        enabled = shown;
        drawing = settings != null ? settings.getPlacement() : null;
    }

    /** Both earrings' edits: the left is the earrings' settings, the right their right earring. */
    public static void loadEarrings(DataEditCenter editCenter) {
        getInstance(AccessoryType.LEFT_EARRING).load(editCenter.getEarrings());
        getInstance(AccessoryType.RIGHT_EARRING).load(editCenter.getRightEarring());
    }

    /** The SKU of the accessory's item. */
    public void setSku(SkuMetadata sku) {
        this.sku = sku;
    }

    public void setShown(boolean shown) {
        this.shown = shown;
    }

    /** The item of the guid is (not) shown. */
    public void setShown(String guid, boolean shown) {
        this.guid = guid;
        this.shown = shown;
    }

    /** The item of the guid is (not) on. */
    public void setEnabled(String guid, boolean enabled) {
        this.guid = guid;
        this.enabled = enabled;
    }

    /** The edits were taken from saved settings (not only from the panel's defaults). */
    public static void setSettingsReady(boolean ready) {
        settingsReady = ready;
    }

    public static boolean isSettingsReady() {
        return settingsReady;
    }

    /** Where the accessory is drawn now: as the engine placed it (null while the engine holds none). */
    public AccessoryPlacement getDrawingData() {
        return VenusHelper.getInstance().getAccessoryInfo(type);
    }

    /** Keeps where the accessory is drawn, for the settings the edit makes. */
    public void setDrawing(AccessoryPlacement drawing) {
        this.drawing = drawing;
    }

    public void setApplied(boolean applied) {
        this.applied = applied;
    }

    public boolean isApplied() {
        return applied;
    }

    /** The accessory's settings of the edit. */
    public <T extends DataEditCenter.DataEditCenterSettings> T createSettings(SettingsFactory<T> factory) {
        return factory.create(sku, guid, drawing, shown);
    }

    /** The earrings' settings of both ears' edits. */
    public static DataEditCenter.EarringsSettings createEarringsSettings() {
        final AccessoryDrawingCtrl left = getInstance(AccessoryType.LEFT_EARRING);
        final AccessoryDrawingCtrl right = getInstance(AccessoryType.RIGHT_EARRING);
        return new DataEditCenter.EarringsSettings(left.sku, left.guid, left.drawing, right.drawing, left.enabled,
                right.enabled, left.shown, right.shown);
    }
}
