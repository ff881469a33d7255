package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Remembers which colors the user changed in the color picker: palettes (or sku sets) whose colors
 * were applied, the color picked for each palette index, and the skus whose changes are not
 * uploaded yet. Palette items show their adjust marker from it.
 */
public final class ColorEventTracker {

    private static final ColorEventTracker INSTANCE = new ColorEventTracker();

    private final Set<String> adjusted = new HashSet<>();
    private final Map<String, YMKPrimitiveData.Color> pickedColors = new HashMap<>();
    private final Set<String> changedSkus = new HashSet<>();

    private ColorEventTracker() {
    }

    public static ColorEventTracker getInstance() {
        return INSTANCE;
    }

    private static String key(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            builder.append(part).append('\n');
        }
        return builder.toString();
    }

    /** The colors of a sku set were applied. */
    public synchronized void trackApply(String skuSetGuid) {
        adjusted.add(key(skuSetGuid));
    }

    /** The colors of a palette were applied. */
    public synchronized void trackApply(String skuGuid, String paletteGuid) {
        adjusted.add(key(skuGuid, paletteGuid));
    }

    /** The color at a palette index was applied. */
    public synchronized void trackApply(String skuGuid, String paletteGuid, int colorIndex, YMKPrimitiveData.Color color) {
        pickedColors.put(key(skuGuid, paletteGuid, colorIndex), color);
    }

    public synchronized void trackReset(String skuSetGuid) {
        adjusted.remove(key(skuSetGuid));
    }

    public synchronized void trackReset(String skuGuid, String paletteGuid) {
        adjusted.remove(key(skuGuid, paletteGuid));
        pickedColors.keySet().removeIf(k -> k.startsWith(key(skuGuid, paletteGuid)));
    }

    public synchronized void trackReset(String skuGuid, String paletteGuid, int colorIndex, YMKPrimitiveData.Color color) {
        pickedColors.remove(key(skuGuid, paletteGuid, colorIndex));
    }

    public synchronized boolean isAdjusted(String skuSetGuid) {
        return adjusted.contains(key(skuSetGuid));
    }

    public synchronized boolean isAdjusted(String skuGuid, String paletteGuid, int colorIndex) {
        return adjusted.contains(key(skuGuid, paletteGuid)) || pickedColors.containsKey(key(skuGuid, paletteGuid, colorIndex));
    }

    /** The color picked at a palette index, or null. */
    public synchronized YMKPrimitiveData.Color getPickedColor(String skuGuid, String paletteGuid, int colorIndex) {
        return pickedColors.get(key(skuGuid, paletteGuid, colorIndex));
    }

    public synchronized void markChanged(String skuGuid) {
        changedSkus.add(skuGuid);
    }

    public synchronized boolean hasChanges(String skuGuid) {
        return changedSkus.contains(skuGuid);
    }

    public synchronized void markUploaded(String skuGuid) {
        changedSkus.remove(skuGuid);
    }

    /** The serial number's text size in pixels: the project holds one size for every sku (the camera palette's too). */
    public int getSerialNumberTextSize(String skuType, String paletteGuid) {
        return (int) com.pf.common.utility.ResourceUtils.getDimension(welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R.dimen.t9dp);
    }

    /** Forgets everything, as when the skus are downloaded again. */
    public synchronized void reset() {
        adjusted.clear();
        pickedColors.clear();
        changedSkus.clear();
    }
}
