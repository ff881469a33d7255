/*
 * Shows lipstick palettes as color swatches, with a default row drawn from its own layout, and
 * paints each row's mask image. Binding stamps the current keyword on the palette, runs the base
 * binding, then runs the static bindItem. That method asks the database for the palette's first
 * pattern and uses it to choose between a tinted holographic mask with a gloss overlay and a plain
 * mask. Holographic rows take their color from a Guava cache owned by the adapter, which
 * refreshEntry can reload. setSelection swaps the fallback tint image and keyword and redraws
 * every row, and getTextureList turns the first non-default palette's patterns into SKU patterns.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.lipstick;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState.PaletteInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter.ColorViewHolder;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.DefaultColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;

public class LipstickPaletteAdapter extends DefaultColorListAdapter<ColorListAdapter.ColorItem, ColorListAdapter.ColorViewHolder>
{
    /**
     * Fallback mask image from the last setSelection. It stays null until that call, and bindItem
     * replaces it for any row whose first pattern has a thumbnail.
     */
    private BitmapDrawable tintDrawable;
    private String keyword = "";
    /**
     * No size bound or expiry is set, so a loaded entry stays until refreshEntry reloads it. The
     * key is whatever string getPaletteInfo receives, which in bindItem is the palette GUID.
     */
    private final LoadingCache<String, PaletteInfo> panelDataCache = CacheBuilder.newBuilder().build(CacheLoader.from(LipstickPaletteAdapter::loadPanelData));

    LipstickPaletteAdapter(Activity activity, List<SkuUnit2.Palette> items)
    {
        // The list is in declaration order, so each factory's position matches the ordinal that
        // getItemViewType returns.
        super(activity, Arrays.asList(ViewType.values()));
        setItems(items);
    }

    /**
     * Looks the key up under the holographic lipstick type only, whatever pattern the row has.
     */
    private static PaletteInfo loadPanelData(String paletteName)
    {
        return PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), paletteName);
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position)
    {
        SkuUnit2.Palette palette = getItem(position).getPalette();
        // The keyword is written into the shared palette object on every bind, so rows pick up a
        // new keyword as they rebind.
        palette.setKeyword(keyword);
        super.onBindViewHolder(holder, position);
        holder.bindItem(palette);
        bindItem(holder, palette, tintDrawable, panelDataCache);
    }

    @Override
    public int getItemViewType(int position)
    {
        if (isDefaultPosition(position))
            return ViewType.NONE.ordinal();
        else
            return ViewType.COLOR.ordinal();
    }

    public void setSelection(String bitmapSrc, String keyword)
    {
        // notifyDataSetChanged rebinds all rows, so each one sees the new tint and keyword.
        tintDrawable = ImageLoader2.with(getActivity()).load(bitmapSrc);
        this.keyword = keyword;
        notifyDataSetChanged();
    }

    /**
     * A "none" palette skips the query and keeps its own name as patternId. Otherwise patternId is
     * the first pattern GUID, or "" when there is none. In that case glossSrc stays null and the
     * passed-in tint bitmap is drawn as a plain mask.
     */
    public static void bindItem(final ColorViewHolder holder, SkuUnit2.Palette palette, BitmapDrawable bitmap,LoadingCache<String, PaletteInfo> panelDataCache)
    {
        String glossSrc = null;
        String patternId = palette.getName();
        if (!palette.isNone())
        {
            List<String> patternList = PanelDataSource.PatternQuery.getPatternGuids(YmkDatabaseHelper.getReadableDatabase2(), palette.getGuid(), (YMKPrimitiveData.SourceType) null);
            if (!patternList.isEmpty())
                glossSrc = YMKPrimitiveData.LipstickType.fromName(patternList.get(0)).getThumbnailPath();
            patternId = !patternList.isEmpty() ? patternList.get(0) : "";
        }

        if(glossSrc != null) {
            // The first pattern's type thumbnail replaces the tint image as the mask source.
            bitmap = ImageLoader2.with(holder.itemView).load(glossSrc);
        }

        // For example, a palette whose first pattern is holographic gets the tinted mask plus
        // gloss. A "none" palette is tested on its name instead.
        if(YMKPrimitiveData.isHolographic(patternId)) {
            PaletteInfo panelData = getPaletteInfo(palette.getGuid(), panelDataCache);
            // If lookup fails, the row falls back to DEFAULT_VALUE rather than the color of
            // EMPTY.
            int rgbValue = panelData != PanelDataSource.PanelDataState.EMPTY ? panelData.getColor() : YMKPrimitiveData.DEFAULT_COLOR;

            holder.setMaskBitmapWithColor(bitmap != null ? bitmap.getBitmap(): null, rgbValue);
            // The variable is reused for the gloss mask once the tinted mask has been handed to
            // the holder, so the tint image is no longer needed here.
            bitmap = ImageLoader2.with(holder.itemView).load(YMKPrimitiveData.getGlossMaskPath());
            holder.setGlossBitmap(bitmap != null ? bitmap.getBitmap(): null);
        } else {
            holder.hideGloss();
            holder.setMaskBitmap(bitmap != null ? bitmap.getBitmap(): null);
        }
    }

    private static PaletteInfo getPaletteInfo(String paletteId, LoadingCache<String, PaletteInfo> panelDataCache) {
        // Any loader failure, including unchecked errors, maps to EMPTY so binding never
        // throws.
        try {
            // Guava rejects a null from the loader with an exception, so that case also ends as
            // EMPTY. A failed load is not stored, so the next bind tries again.
            return panelDataCache.get(paletteId);
        } catch (Throwable e) {
            return PanelDataSource.PanelDataState.EMPTY;
        }
    }

    /**
     * Guava keeps returning the old value while the reload runs and keeps it if the reload fails.
     * No rows are rebound here, so the new color shows on the next bind.
     */
    void refreshEntry(String paletteId) {
        panelDataCache.refresh(paletteId);
    }

    @Override
    public ColorItem bindItem(SkuUnit2.Palette palette)
    {
        return new ColorItem(palette);
    }

    @Override
    public List<SkuUnit2.Pattern2> getTextureList(SkuUnit2 sku)
    {
        // Only the first non-default row decides the result. A value of -1 means no such row
        // exists, giving an empty list for an empty adapter and the SKU defaults otherwise.
        int firstPosition = firstNonDefaultPosition();
        if(firstPosition == -1)
            return getItemCount() == 0 ? Collections.<SkuUnit2.Pattern2>emptyList() : sku.getDefaultPatterns();

        List<SkuUnit2.Pattern2> textures = new ArrayList<>();
        List<String> patterns = getItem(firstPosition).getPalette().isNone()
                ? Collections.<String>emptyList()
                : PanelDataSource.PatternQuery.getPatternGuids(
                        YmkDatabaseHelper.getReadableDatabase2(), getItem(firstPosition).getPalette().getData().getPaletteId(), (YMKPrimitiveData.SourceType) null);


        if(!CollectionUtils.isEmpty(patterns))
        {
            for (String pattern : patterns)
                textures.add(new SkuUnit2.Pattern2(sku.getSkuGuid(), pattern));
        }

        // For example, two pattern GUIDs give two patterns tagged with this SKU's GUID, while a
        // "none" palette or one with no patterns falls back to the SKU defaults.
        return textures.isEmpty() ? sku.getDefaultPatterns() : textures;
    }

    enum ViewType implements ItemEventAdapter.ViewTypeFactory<ColorViewHolder>
    {
        NONE
        {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = inflater.inflate(R.layout.item_color_feature_none_ex, parent, false);
                return new ColorViewHolder(view);
            }
        },
        COLOR
        {
            @Override
            public ColorViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_ex, parent, false);
                return new ColorViewHolder(view);
            }
        },
    }

}
