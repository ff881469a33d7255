/*
 * Drives the palette area of a face contour panel. A view flipper shows the SKU's image and name
 * in child 0, or a one- or two-colour palette in children 1 and 2. runTask resets the flipper to
 * the image child and fills it from the SKU, and bindPalettes then switches to the palette child
 * that matches the colour count. Two extra two-colour palettes mirror the same colours, and one of
 * them forwards clicks to the subclass through onPaletteClick. The panel is held weakly so the
 * shimmer can skip work once the panel has been collected.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.facecontour;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.common.collect.ImmutableList;
import com.google.common.base.Preconditions;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.ImageLoader2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.ColorChooserPanel;

abstract class FaceContourViews {
    /**
     * Passed as the text height ratio: index 0 goes to the one-colour palette and index 1 to every
     * two-colour palette.
     */
    private static final List<Float> ALPHA_VALUES = ImmutableList.of(0.4f, 0.4f, 0.6f, 0.7f, 0.8f);

    private final WeakReference<EditingSessionPanel> panelRef;
    private final String featureType = BeautyMode.FACE_CONTOUR.getFeatureType().toString();

    private final ViewFlipper paletteFlipper;
    private final ImageView paletteImage;
    private final TextView paletteText;
    private final View brandNumberIndicator;
    private final TextView brandNumberIndicatorText;
    private final List<ColorChooserPanel> palettes;
    private final ColorChooserPanel perfectBrandPalette;
    private final View perfectBrandPaletteWithSku;
    private final ColorChooserPanel perfectBrandPaletteWithSkuPalette;
    private final View toolViewImage;
    private final View shimmerAnimation;
    private final ImageLoader2 imageLoader;

    FaceContourViews(final FaceContourPanel panel) {
        panelRef = new WeakReference<>(panel);
        // checkNotNull throws if the panel has no activity, so these views must be built while the
        // panel is attached.
        imageLoader = ImageLoader2.with(Preconditions.checkNotNull(panel.getActivity()));

        paletteFlipper = (ViewFlipper) panel.findView(R.id.customToolView);
        paletteImage = (ImageView) paletteFlipper.findViewById(R.id.palette_image);
        paletteText = (TextView) paletteFlipper.findViewById(R.id.palette_text);
        brandNumberIndicator = paletteFlipper.findViewById(R.id.brandNumberIndicator);
        brandNumberIndicatorText = (TextView) paletteFlipper.findViewById(R.id.brandNumberIndicatorText);

        final Drawable activeDrawable = panel.getResources().getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        final ImmutableList.Builder<ColorChooserPanel> palettesBuilder = ImmutableList.builder();
        // i = 0 builds flipper child 1 with one item id, and i = 1 builds child 2 with two ids. So
        // palettes.get(n - 1) lives in flipper child n, which bindPalettes relies on.
        for (int i = 0; i < 2; ++i) {
            final View paletteLayout = paletteFlipper.getChildAt(i+1);
            palettesBuilder.add(new ColorChooserPanel.Builder(paletteLayout)
                    .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, i+1))
                    .setIndicatorIds(Collections.<Integer>emptyList())
                    .enableNumbering()
                    .setTextHeightRatio(ALPHA_VALUES.get(i))
                    .setActiveDrawable(activeDrawable)
                    .build());
        }
        palettes = palettesBuilder.build();

        final View perfectPaletteLayout = panel.findView(R.id.perfectBrandPalette);
        perfectBrandPalette = new ColorChooserPanel.Builder(perfectPaletteLayout)
                .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, 2))
                .setIndicatorIds(Collections.<Integer>emptyList())
                .enableNumbering()
                .setTextHeightRatio(ALPHA_VALUES.get(1))
                .setActiveDrawable(activeDrawable)
                .build();
        // Only this layout gets a click handler. perfectBrandPaletteWithSku gets no listener here.
        perfectPaletteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                onPaletteClick();
            }
        });

        perfectBrandPaletteWithSku = panel.findView(R.id.perfectBrandPaletteWithSku);
        perfectBrandPaletteWithSkuPalette = new ColorChooserPanel.Builder(perfectBrandPaletteWithSku)
                .setItemIds(ColorChooserPanel.ITEM_IDS.subList(0, 2))
                .setIndicatorIds(Collections.<Integer>emptyList())
                .enableNumbering()
                .setTextHeightRatio(ALPHA_VALUES.get(1))
                .setActiveDrawable(activeDrawable)
                .build();

        toolViewImage = panel.findView(R.id.toolViewImage);

        shimmerAnimation = perfectPaletteLayout.findViewById(R.id.shimmer_animation);
        // Kept hidden until showShimmer runs, and INVISIBLE keeps its layout space.
        shimmerAnimation.setVisibility(View.INVISIBLE);
    }

    final void runTask(final SkuUnit2 skuUnit) {
        paletteFlipper.setDisplayedChild(0);

        final SkuMetadata metadata = skuUnit.getSku();
        final String guid = metadata.getGuid();
        final String category;
        // For DEFAULT feature types the category is the key of the template found by guid, or ""
        // when there is none. The lookup runs twice, and the null check guards the second call.
        if (SkuBeautyMode.FeatureType.DEFAULT == skuUnit.getFeatureType()) {
            category = SkuTemplateUtils.findTemplate(guid) != null
                    ? Preconditions.checkNotNull(SkuTemplateUtils.findTemplate(guid)).getKey() : "";
        } else {
            category = skuUnit.getFeatureType().getKey();
        }

        String url = SkuManager2.getInstance().getImageUrl(guid, category, SkuUnit2.isWhiteListed(guid));
        // A null or empty primary URL falls back to the fallback image URL for the same guid and
        // category.
        if (TextUtils.isEmpty(url)) {
            url = SkuManager2.getInstance().getFallbackImageUrl(guid, category, SkuUnit2.isWhiteListed(guid));
        }
        imageLoader.load(paletteImage, url);
        paletteImage.setVisibility(View.VISIBLE);

        setTextOrHide(paletteText, metadata.getName());
        showFromTask(skuUnit);
    }

    /**
     * Shows the item count badge only for a shown SKU. INVISIBLE rather than GONE keeps the
     * surrounding layout from shifting.
     */
    final void showFromTask(final SkuUnit2 sku) {
        if (sku.isShown()) {
            brandNumberIndicatorText.setVisibility(View.VISIBLE);
            brandNumberIndicator.setVisibility(View.VISIBLE);
            brandNumberIndicatorText.setText(String.valueOf(sku.getItemCount()));
        } else {
            brandNumberIndicatorText.setVisibility(View.INVISIBLE);
            brandNumberIndicator.setVisibility(View.INVISIBLE);
        }
    }

    final void bindPalettes(final List<YMKPrimitiveData.Color> colors) {
        final int paletteSize = colors.size();
        // Only one or two colours have a palette layout. With no colours or more than two, the
        // flipper returns to child 0 with the image GONE and the text hidden.
        if (colors.isEmpty() || paletteSize > 2) {
            paletteImage.setVisibility(View.GONE);
            paletteFlipper.setDisplayedChild(0);
            setTextOrHide(paletteText, "");
        } else {
            // For example, two colours display child 2 and fill palettes.get(1). The perfect-brand
            // palettes are updated only in this branch and keep their old colours otherwise.
            paletteFlipper.setDisplayedChild(paletteSize);
            palettes.get(paletteSize - 1).setColors(colors);
            perfectBrandPalette.setColors(colors);
            perfectBrandPaletteWithSkuPalette.setColors(colors);
        }
    }

    private static void setTextOrHide(final TextView view, final CharSequence text) {
        // Null or empty text hides the view but keeps its space. The text is still set, so stale
        // content is cleared.
        view.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        view.setText(text);
    }

    final void showPerfectBrandPalette(final boolean show) {
        // The SKU palette and the tool image are shown in turn, so exactly one of them is visible.
        perfectBrandPaletteWithSku.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        toolViewImage.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    final void showShimmer() {
        // Returns without showing anything if the panel has already been garbage-collected.
        final EditingSessionPanel panel = panelRef.get();
        if (panel == null) {
            return;
        }
        shimmerAnimation.setVisibility(View.VISIBLE);
        new SkuPanel.PulseAnimator(shimmerAnimation, PermissionChecker.forFragment(panel)).start();
    }

    /**
     * Called when the perfect-brand palette layout is clicked.
     */
    abstract void onPaletteClick();
}
