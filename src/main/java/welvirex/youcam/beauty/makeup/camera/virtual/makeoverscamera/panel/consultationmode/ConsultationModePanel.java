package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendProductsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.FlingGestureListener;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * Base of the consultation-mode AI panels of the live camera: a row of the products the AI
 * recommendation chose (of the panel's feature; all of them when the feature is UNDEFINED) and a
 * row of the feature's patterns. applyPalette puts the AI colours, or the feature's default colours,
 * on the live engine; it blocks, so it runs off the main thread.
 */
public abstract class ConsultationModePanel extends LiveBaseFragment {
    private static final String TAG = "ConsultationModePanel";

    protected AIPatternAdapter patternAdapter;
    protected AIProductAdapter productAdapter;
    /** The products' colours with their palette details, keyed by colour code without prefix. */
    protected final HashMap<String, YMKPrimitiveData.Color> colorMap = new HashMap<>();
    protected final List<String> paletteIds = new ArrayList<>();
    private View rootView;
    private boolean allSelected;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public String getPanelTag() {
        return getClass().getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.panel_live_cam_ai_consultation, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        List<AIProductAdapter.AIProductItem> products = getProducts();
        for (AIProductAdapter.AIProductItem product : products) {
            for (YMKPrimitiveData.Color color : PanelDataCenter.getPalette(product.getPaletteId()).getColors()) {
                colorMap.put(String.format(Locale.US, "%06X", color.getColor() & 0xFFFFFF), color);
            }
        }
        productAdapter = new AIProductAdapter(getActivity(), products, colorMap);
        RecyclerView productList = view.findViewById(R.id.aiProductRecyclerView);
        productList.setAdapter(productAdapter);

        List<AIPatternAdapter.PatternItem> patterns = new ArrayList<>();
        for (String patternId : PaletteHelper.defaultPalette(getBeautyMode()).getPatternIds()) {
            patterns.add(new AIPatternAdapter.PatternItem(PanelDataCenter.getPattern(patternId)));
        }
        patternAdapter = new AIPatternAdapter(getActivity(), patterns);
        patternAdapter.setSelectedPosition(0);
        RecyclerView patternList = view.findViewById(R.id.aiPatternRecyclerView);
        patternList.setAdapter(patternAdapter);
        patternList.setVisibility(patterns.isEmpty() ? View.GONE : View.VISIBLE);

        attachSelectionListener();
        List<Integer> all = new ArrayList<>();
        for (int position = 0; position < products.size(); position++) {
            all.add(position);
        }
        productAdapter.setSelectedPositions(all);
        setAllSelected(!products.isEmpty());
    }

    /** The products of the panel; they are all selected and their colours applied when it opens. */
    public List<AIProductAdapter.AIProductItem> getProducts() {
        List<AIProductAdapter.AIProductItem> products = new ArrayList<>();
        for (AIProductAdapter.AIProductItem product : PaletteHelper.aiProducts()) {
            if (getBeautyMode() == BeautyMode.UNDEFINED || product.getBeautyMode() == getBeautyMode()) {
                products.add(product);
            }
        }
        return products;
    }

    /** Whether a single product can be picked out of the AI selection. */
    public boolean allowsSelection() {
        return true;
    }

    /**
     * A pattern tap applies the current colours with that pattern; a product tap, where single
     * products can be picked, selects that product for editing.
     */
    public void attachSelectionListener() {
        patternAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                patternAdapter.setSelectedPosition(holder.getItemPosition());
                applyPaletteAsync(allSelected);
                return true;
            }
        });
        productAdapter.setOnTriggerListener(new ItemEventAdapter.OnTriggerListener() {
            @Override
            public boolean onTrigger(ItemEventAdapter.BaseViewHolder holder) {
                if (!allowsSelection()) {
                    return false;
                }
                productAdapter.setSelectedPosition(holder.getItemPosition());
                setEditing(true);
                return true;
            }
        });
    }

    /** A fling moves to the next or previous pattern and applies the colours with it. */
    @Override
    public void onFling(FlingGestureListener.Direction direction) {
        if (patternAdapter == null || patternAdapter.getItemCount() == 0) {
            return;
        }
        // LEFT steps forward, any other direction back, wrapping around at both ends.
        final int count = patternAdapter.getItemCount();
        final int position = patternAdapter.getSelectedPosition() + (direction == FlingGestureListener.Direction.LEFT ? 1 : -1);
        patternAdapter.setSelectedPosition((position + count) % count);
        applyPaletteAsync(allSelected);
    }

    /** All products selected: the AI colours are applied; none: the feature's default colours. */
    public void setAllSelected(boolean allSelected) {
        this.allSelected = allSelected;
        applyPaletteAsync(allSelected);
    }

    /** A single product picked out for editing shows as the panel's activated state. */
    public void setEditing(boolean editing) {
        rootView.setActivated(editing);
    }

    private void applyPaletteAsync(final boolean isAiProducts) {
        addDisposable(Completable.fromAction(() -> applyPalette(isAiProducts))
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, e -> Log.error(TAG, "applyPalette", e)));
    }

    /**
     * Puts the AI colours (isAiProducts) or the default colours of the feature on the engine; each
     * feature's panel does it its own way, the all-products panel applies nothing.
     */
    public void applyPalette(boolean isAiProducts) {
    }

    public void clearCache() {
    }

    /** The colour codes and palettes of the AI recommendation and of the features' defaults. */
    public static final class PaletteHelper {
        private PaletteHelper() {
        }

        /** The recommended products of the current AI recommendation, in its order. */
        public static List<AIProductAdapter.AIProductItem> aiProducts() {
            List<AIProductAdapter.AIProductItem> items = new ArrayList<>();
            for (RecommendProductsResponse.ProductItem product : ConsultationModeUnit.AiRecommendHelper.getCurrentConfig().getProducts()) {
                items.add(new AIProductAdapter.AIProductItem(product.getItemGuid(), product.getType(), product.getProductIcon(),
                        product.getHexColorCodes(), SkuTemplateUtils.toBeautyMode(product.getSkuType())));
            }
            return items;
        }

        public static List<String> aiColorCodes(BeautyMode mode) {
            List<String> codes = new ArrayList<>();
            for (AIProductAdapter.AIProductItem product : aiProducts()) {
                if (product.getBeautyMode() == mode) {
                    codes.addAll(product.getColorCodes());
                }
            }
            return codes;
        }

        public static List<String> defaultColorCodes(BeautyMode mode) {
            return defaultPalette(mode).getColorCodes();
        }

        /** A colour code ("#RRGGBB" or "RRGGBB") without its prefix, upper case. */
        public static String colorHex(String colorCode) {
            return (colorCode.startsWith("#") ? colorCode.substring(1) : colorCode).toUpperCase(Locale.US);
        }

        public static YMKPrimitiveData.Color createColor(BeautyMode mode, String colorCode) {
            YMKPrimitiveData.Color color = new YMKPrimitiveData.Color(0xFF000000 | Integer.parseInt(colorHex(colorCode), 16));
            color.setIntensity(colorIntensity(mode));
            return color;
        }

        public static int colorIntensity(BeautyMode mode) {
            return LiveLookManager.getDefaultIntensity(mode);
        }

        /** The pattern of the first product that has one in the database; "" when none has. */
        public static String patternId(List<AIProductAdapter.AIProductItem> products) {
            for (AIProductAdapter.AIProductItem product : products) {
                String patternId = PanelDataCenter.getPatternOfPalette(product.getPaletteId()).blockingGet().getPatternId();
                if (!patternId.isEmpty()) {
                    return patternId;
                }
            }
            return "";
        }

        /** The feature's first palette in the database, with the feature's built-in patterns. */
        public static Palette defaultPalette(BeautyMode mode) {
            List<String> codes = new ArrayList<>();
            for (int count = 1; count <= 4 && codes.isEmpty(); count++) {
                List<YMKPrimitiveData.ColorSample> samples = PanelDataCenter.getColorSamples(mode, count);
                if (!samples.isEmpty()) {
                    for (YMKPrimitiveData.Color color : samples.get(0).getColors()) {
                        codes.add(String.format(Locale.US, "%06X", color.getColor() & 0xFFFFFF));
                    }
                }
            }
            return new Palette(codes, PanelDataCenter.getPatternIds(mode, YMKPrimitiveData.SourceType.DEFAULT));
        }

        public static final class Palette {
            private final List<String> colorCodes;
            private final List<String> patternIds;

            Palette(List<String> colorCodes, List<String> patternIds) {
                this.colorCodes = Collections.unmodifiableList(colorCodes);
                this.patternIds = patternIds;
            }

            public List<String> getColorCodes() {
                return colorCodes;
            }

            public List<String> getPatternIds() {
                return patternIds;
            }
        }
    }
}
