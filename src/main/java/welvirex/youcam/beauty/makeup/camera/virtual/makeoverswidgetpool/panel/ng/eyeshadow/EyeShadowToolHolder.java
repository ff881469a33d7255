/*
 * Holds the eye-shadow tool strip, a ViewFlipper that shows either a palette thumbnail with a
 * caption or a numbered swatch row for the current colors. The constructor finds the views and
 * builds one ColorChooserPanel for each color count from one to five, all sharing one downsampled
 * highlight drawable. bindSku switches to the thumbnail page and loads the picture for the SKU's
 * palette. bindColors switches to the swatch page whose size matches the list, or falls back to an
 * empty thumbnail page when the count has no page.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyeshadow;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.base.Preconditions;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2.Palette;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;

final class EyeShadowToolHolder
{
    private final List<ColorChooserPanel> swatches;
    /**
     * One value per swatch page, indexed by color count minus one, and passed to the builder as
     * its text height ratio.
     */
    private static final List<Float> swatchAlphas = ImmutableList.of(0.4f, 0.4f, 0.6f, 0.7f, 0.8f);
    private final ViewFlipper toolFlipper;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final ImageLoader2 controller;
    private final String featureType = BeautyMode.EYE_SHADOW.getFeatureType().toString();

    EyeShadowToolHolder(@NonNull final EyeShadowPanel panel)
    {
        // The activity is required: checkNotNull throws if the panel has none, before any view
        // lookup happens.
        controller = ImageLoader2.with(Preconditions.checkNotNull(panel.getActivity()));
        toolFlipper = (ViewFlipper)(panel.findView(R.id.customToolView));
        paletteImage = (ImageView) toolFlipper.findViewById(R.id.palette_image);
        paletteText = (TextView) toolFlipper.findViewById(R.id.palette_text);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at half width and height, a quarter of the pixels, since the highlight is only
        // drawn at swatch size.
        options.inSampleSize = 2;
        final Bitmap bitmap = BitmapFactory.decodeResource(panel.getResources(), R.drawable.colorbtn_eyeshadow_color_shine, options);
        final BitmapDrawable drawable = new BitmapDrawable(panel.getResources(), bitmap);

        // Child 0 shows the palette image, children 1..5 show swatches of 1..5 colors
        final ImmutableList.Builder<ColorChooserPanel> builder = ImmutableList.builder();
        // Page i + 1 gets the first i + 1 item ids, so swatches.get(n - 1) is the panel for
        // exactly n colors; for example, i = 2 builds the three-color page.
        for (int i = 0; i < 5; i++) {
            final View subView = toolFlipper.getChildAt(i + 1);
            final ColorChooserPanel swatchPanel = new ColorChooserPanel.Builder(subView)
                    .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, i + 1))
                    .setIndicatorIds(Collections.<Integer>emptyList())
                    .enableNumbering()
                    .setTextHeightRatio(swatchAlphas.get(i))
                    .setActiveDrawable(drawable)
                    .build();
            builder.add(swatchPanel);
        }
        swatches = builder.build();
    }

    /**
     * Shows the thumbnail page and fills it from the SKU and its palette guid.
     */
    public final void bindSku(@NonNull final SkuUnit2 sku)
    {
        toolFlipper.setDisplayedChild(0);

        final SkuMetadata metadata = sku.getSku();
        final String guid = metadata.getGuid();

        String paletteGuid = sku.getPalette().getGuid();
        // When the current palette has no guid, the first palette in the SKU's list that has one
        // is used instead.
        if (TextUtils.isEmpty(paletteGuid))
            paletteGuid = resolveName(sku);
        String thumbnail = SkuManager2.getInstance().getPaletteThumbnailPath(guid, paletteGuid, SkuUnit2.isWhiteListed(guid));
        // A local thumbnail path is preferred, and the image URL is used only when no path comes
        // back.
        if (TextUtils.isEmpty(thumbnail))
            thumbnail = SkuManager2.getInstance().getImageUrl(guid, paletteGuid, SkuUnit2.isWhiteListed(guid));

        controller.loadThumbnail(thumbnail, paletteImage);
        setTextOrHide(paletteText, metadata.getName());
    }

    /**
     * Returns the guid of the first palette with a non-empty guid, or "" when the list holds none.
     */
    private String resolveName(final SkuUnit2 sku)
    {
        final List<Palette> list = sku.getPalettes();
        for (final Palette palette : list)
            if (!TextUtils.isEmpty(palette.getGuid()))
                return palette.getGuid();

        return "";
    }

    /**
     * A list of one to five colors selects the page of that size; an empty list or one of six or
     * more shows the thumbnail page, cleared. For example, three colors show child 3 and fill
     * swatches.get(2).
     */
    public final void bindColors(@NonNull final List<YMKPrimitiveData.Color> colors)
    {
        int size = colors.size();
        if (colors.isEmpty() || size > 5) {
            toolFlipper.setDisplayedChild(0);

            paletteImage.setImageDrawable(null);

            setTextOrHide(paletteText, "");
        }
        else {
            toolFlipper.setDisplayedChild(size);

            swatches.get(size - 1).setColors(colors);
        }
    }

    private static void setTextOrHide(@NonNull final TextView view, @Nullable final CharSequence s)
    {
        // INVISIBLE rather than GONE keeps the label's space in the layout, so the strip does not
        // shift when the name is empty.
        view.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
        view.setText(s);
    }
}
