package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.accessorypreviewview;

import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The drawing state of each accessory (eye wear, hat, hair band, necklace, each earring) that the
 * accessory panels place on the photo: one controller per accessory type.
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

    private static final Map<AccessoryType, AccessoryDrawingCtrl> INSTANCES = new EnumMap<>(AccessoryType.class);

    private boolean editing;

    private AccessoryDrawingCtrl() {
    }

    public static synchronized AccessoryDrawingCtrl getInstance(AccessoryType type) {
        AccessoryDrawingCtrl ctrl = INSTANCES.get(type);
        if (ctrl == null) {
            ctrl = new AccessoryDrawingCtrl();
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
}
