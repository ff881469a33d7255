package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder;

import com.pf.ymk.model.YMKPrimitiveData;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 * One colour of a palette as the shade finder matches it: the SKU and palette it belongs to, its
 * position in the palette and its colour. The matching writes the shade's rank (index, 0 = best)
 * and its colour distance to the skin tone (deltaE) in; a neighbour pick keeps its distance.
 */
public class PaletteShadeData {
    private final String skuGuid;
    private final YMKPrimitiveData.ColorSample palette;
    private final int colorIndex;
    private final int colorValue;
    private int index = Integer.MAX_VALUE;
    private float deltaE = Float.MAX_VALUE;
    private float distance = Float.MAX_VALUE;

    public PaletteShadeData(String skuGuid, YMKPrimitiveData.ColorSample palette, int colorIndex, int colorValue) {
        this.skuGuid = skuGuid;
        this.palette = palette;
        this.colorIndex = colorIndex;
        this.colorValue = colorValue;
    }

    public PaletteShadeData(SkuMetadata sku, YMKPrimitiveData.ColorSample palette, int colorIndex, int colorValue) {
        this(sku.getGuid(), palette, colorIndex, colorValue);
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getPaletteId() {
        return palette.getGuid();
    }

    public int getColorIndex() {
        return colorIndex;
    }

    public int getColorValue() {
        return colorValue;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public float getDeltaE() {
        return deltaE;
    }

    public void setDeltaE(float deltaE) {
        this.deltaE = deltaE;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "PaletteShadeData{" + skuGuid + ", " + getPaletteId() + "[" + colorIndex + "], #"
                + Integer.toHexString(colorValue) + ", index=" + index + ", deltaE=" + deltaE + "}";
    }
}
