package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder;

import com.pf.ymk.model.YMKPrimitiveData;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 * One shade of a palette for the shade finder: the SKU and palette it comes from, its place in the
 * palette and its colour. The matching step writes its order (index), its delta E and, for the
 * neighbours, its distance into it.
 */
public class PaletteShadeData {
    private final SkuMetadata skuMetadata;
    private final YMKPrimitiveData.ColorSample palette;
    private final int colorIndex;
    private final int colorValue;
    private int index;
    private float deltaE = Float.MAX_VALUE;
    private float distance = Float.MAX_VALUE;

    public PaletteShadeData(SkuMetadata skuMetadata, YMKPrimitiveData.ColorSample palette, int colorIndex, int colorValue) {
        this.skuMetadata = skuMetadata;
        this.palette = palette;
        this.colorIndex = colorIndex;
        this.colorValue = colorValue;
    }

    public SkuMetadata getSkuMetadata() {
        return skuMetadata;
    }

    public String getSkuGuid() {
        return skuMetadata.getGuid();
    }

    public YMKPrimitiveData.ColorSample getPalette() {
        return palette;
    }

    public String getPaletteId() {
        return palette.getPaletteId();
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
        return "PaletteShadeData{sku=" + getSkuGuid() + ", palette=" + getPaletteId() + ", colorIndex=" + colorIndex
                + ", color=" + Integer.toHexString(colorValue) + ", index=" + index + ", deltaE=" + deltaE + ", distance=" + distance + '}';
    }
}
