/*
 * Lipstick color list adapter. When the type is HOLOGRAPHIC, each keyed row is drawn with its
 * palette color and the gloss mask image; other types and position 0 use the base binding. Palette
 * info is looked up by color id under the holographic type name and memoized in a Guava
 * LoadingCache. A failed lookup falls back to EMPTY.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.StringUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;

final class LipstickAdapter extends LiveMakeupAdapter {
    /**
     * Stays NONE, and rows use the base binding, until setLipstickType is called.
     */
    private YMKPrimitiveData.LipstickType selectedType = YMKPrimitiveData.LipstickType.NONE;

    /**
     * The cache has no size limit or expiry, so each loaded palette stays for the adapter's
     * lifetime.
     */
    private final LoadingCache<String, PanelDataState.PaletteInfo> paletteCache = CacheBuilder.newBuilder().build(CacheLoader.from(LipstickAdapter::createPalette));

    LipstickAdapter(Context context, BeautyMode beautyMode) {
        super(context, beautyMode);
    }

    private static PanelDataState.PaletteInfo createPalette(final String colorId) {
        return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), colorId);
    }

    void setLipstickType(YMKPrimitiveData.LipstickType type) {
        selectedType = type;
    }

    @Override
    protected void bindViewHolder(ItemHolder holder, final int position) {
        String itemKey = getKey(position);
        // An EMPTY palette is drawn with DEFAULT_COLOR, and a missing mask bitmap sets a null
        // image.
        if (YMKPrimitiveData.LipstickType.HOLOGRAPHIC == selectedType && !StringUtils.isEmpty(itemKey)) {
            final PanelDataState.PaletteInfo paletteInfo = loadPalette(itemKey, paletteCache);
            int colorValue = paletteInfo != PanelDataState.EMPTY ? paletteInfo.getColor() : YMKPrimitiveData.DEFAULT_COLOR;
            holder.setColor(iconResId, colorValue);
            BitmapDrawable bitmapDrawable = ImageLoader2.with(holder.itemView).load(YMKPrimitiveData.getGlossMaskPath());
            holder.setImage((bitmapDrawable != null) ? bitmapDrawable.getBitmap() : null);
        } else {
            // Clearing first removes the color and image a holographic bind may have left on a
            // reused holder.
            holder.clear();
            super.bindViewHolder(holder, position);
        }
    }

    private String getKey(final int pos) {
        // Position 0 carries no key, so list position n maps to sampleIds[n - 1], e.g. position 3 reads
        // sampleIds[2].
        if (sampleIds == null || pos <= 0) {
            return null;
        } else {
            return sampleIds.get(pos - 1);
        }
    }

    private static PanelDataState.PaletteInfo loadPalette(String colorId, LoadingCache<String, PanelDataState.PaletteInfo> paletteCache) {
        PanelDataState.PaletteInfo ret;
        try {
            // Guava does not cache failed loads, so a color id that throws here is retried on its
            // next bind.
            ret = paletteCache.get(colorId);
        } catch (Throwable t) {
            ret = PanelDataState.EMPTY;
        }
        return ret;
    }
}
