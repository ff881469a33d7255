package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku;

import android.text.TextUtils;

import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.SeekBarUnit;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import io.reactivex.Completable;
import io.reactivex.Single;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SupportedMode;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.SessionState;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateItem;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.ConsultationBasePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.OneBrandBasePanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.EditingSessionPanel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.colorpicker.CustomColorStore;

/**
 * A panel's SKU state: the SKUs of one feature, the selected SKU, its palettes and patterns and
 * the slider values; plus the SKU white list (SKUs that a deep link, barcode or consultation
 * asked for, shown even when the catalog hides them).
 */
public class SkuUnit2 {

    private static final Set<String> skuWhiteList = new LinkedHashSet<>();
    private static final Set<String> extraSkuWhiteList = new LinkedHashSet<>();
    private static String selectedSkuGuid = "";
    /** The pattern and palette last chosen in each SKU, restored when the SKU is chosen again. */
    private static final SkuCache cache = new SkuCache();

    // ---- items ----

    /** One choice of a SKU (a palette or a pattern): its guids, its engine data and its links. */
    public static class SkuItem<T> {
        public static final SkuItem<Object> NONE = new SkuItem<>(SkuMetadata.NO_SKU_METADATA, "", null);

        private final SkuMetadata sku;
        private final String guid;
        private final T data;

        public SkuItem(SkuMetadata sku, String guid, T data) {
            this.sku = sku;
            this.guid = guid == null ? "" : guid;
            this.data = data;
        }

        public String getSkuGuid() {
            return sku.getGuid();
        }

        public String getGuid() {
            return guid;
        }

        /** The item is a real one (not NONE, whose guid is empty). */
        public boolean isValid() {
            return !guid.isEmpty();
        }

        public String getItemGuid() {
            return guid;
        }

        public T getData() {
            return data;
        }

        public SkuMetadata getSkuInfo() {
            return sku;
        }

        public SkuMetadata.SkuChoice getChoice() {
            for (SkuMetadata.SkuChoice choice : getSkuInfo().getSkuChoices()) {
                if (choice.getGuid().equals(guid)) {
                    return choice;
                }
            }
            return new SkuMetadata.SkuChoice(guid, "");
        }

        /** The brand's name of the item, else the name its template gave a pattern. */
        public String getName() {
            final String name = getChoice().getName();
            return name.isEmpty() && getData() instanceof YMKPrimitiveData.Pattern ? ((YMKPrimitiveData.Pattern) getData()).getName() : name;
        }

        /** This item's entry in the SKU's "items", or an empty object. */
        JSONObject getItemJson() {
            final JSONArray items = getSkuInfo().getRawMetadata() == null ? null : getSkuInfo().getRawMetadata().optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                final JSONObject item = items.optJSONObject(i);
                if (item != null && guid.equals(item.optString("itemGUID"))) {
                    return item;
                }
            }
            return new JSONObject();
        }

        public SkuItem<T> getSkuItem() {
            return this;
        }

        /** Items are the same choice when they are of one kind, of one SKU and of one guid. */
        @Override
        public boolean equals(Object other) {
            return other != null && other.getClass() == getClass()
                    && ((SkuItem<?>) other).getSkuGuid().equals(getSkuGuid()) && ((SkuItem<?>) other).guid.equals(guid);
        }

        @Override
        public int hashCode() {
            return getSkuGuid().hashCode() * 31 + guid.hashCode();
        }

        private URI link(String key) {
            return toUri(getSkuInfo().getRawMetadata() == null ? "" : getSkuInfo().getRawMetadata().optString(key));
        }

        private static URI toUri(String url) {
            try {
                return TextUtils.isEmpty(url) ? null : URI.create(url);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        public URI getShoppingCartUri() {
            return link("shoppingCartUrl");
        }

        public URI getFreeSampleUri() {
            return link("freeSampleUrl");
        }

        public URI getMoreInfoUri() {
            return link("moreInfoUrl");
        }

        public URI getFreeGiftUri() {
            return link("freeGiftUrl");
        }

        public URI getShopNowUri() {
            return link("shopNowUrl");
        }

        public URI getPurchaseUrl() {
            return link("purchaseUrl");
        }

        public URI getDeepLinkUri() {
            return link("deepLink");
        }

        public URI getMoreInfoPageUri() {
            return link("moreInfoPage");
        }

        /** The item's own product page (its "actionUrl"), or null for none. */
        public URI getActionUrl() {
            return toUri(getChoice().getActionUri().toString());
        }

        public boolean hasActionUrl() {
            return getActionUrl() != null;
        }

        public String getVendor() {
            return getSkuInfo().getVendor();
        }

        /** The item chooses nothing (the NONE items). */
        public boolean isNone() {
            return guid.isEmpty();
        }

        /** The palette of this item: the palette itself, or the palette a pattern is tied to. */
        public Palette getPalette() {
            return this instanceof Palette ? (Palette) this : Palette.NONE;
        }

        /** The product page's address, or null for none. */
        public String getProductLink() {
            final URI uri = link("productUrl");
            return uri == null ? null : uri.toString();
        }

        public String getTryItType() {
            return getSkuInfo().getType();
        }

        /** The page that the sponsor's consultation screen shows for the item: its more-info link, or null for none. */
        public String getTryItTarget() {
            final URI uri = getMoreInfoUri();
            return uri == null ? null : uri.toString();
        }

        public boolean hasBuyUrl() {
            return getPurchaseUrl() != null;
        }

        public boolean hasCart() {
            return getShoppingCartUri() != null;
        }

        public boolean hasFreeSample() {
            return getFreeSampleUri() != null;
        }

        public boolean hasMoreInfo() {
            return getMoreInfoUri() != null;
        }

        public boolean hasMoreInfoUrl() {
            return hasMoreInfo();
        }

        public boolean hasMoreInfoPage() {
            return getMoreInfoPageUri() != null;
        }

        public boolean hasDeepLink() {
            return getDeepLinkUri() != null;
        }

        public boolean hasProductPage() {
            return getProductLink() != null;
        }

        public boolean hasItemLink() {
            return hasBuyUrl() || hasMoreInfo();
        }

        public boolean isPaletteItem() {
            return this instanceof Palette;
        }

        public boolean isShopEnabled() {
            return getShoppingCartUri() != null;
        }

        public boolean isWebShopItem() {
            return getSkuInfo().getRawMetadata() != null && getSkuInfo().getRawMetadata().optBoolean("webShop");
        }

        public boolean isPro() {
            return getSkuInfo().getRawMetadata() != null && getSkuInfo().getRawMetadata().optBoolean("pro");
        }

        public boolean isPremium() {
            return getSkuInfo().getRawMetadata() != null && getSkuInfo().getRawMetadata().optBoolean("premium");
        }

        /** The item's "new" and "hot" marks in the SKU's items. */
        public boolean isNew() {
            return getItemJson().optBoolean("new");
        }

        public boolean isHot() {
            return getItemJson().optBoolean("hot");
        }

        public boolean isLimited() {
            return getSkuInfo().getEndTime() > 0;
        }
    }

    /** A palette (colour sample) of a SKU. */
    public static class Palette extends SkuItem<YMKPrimitiveData.ColorSample> {
        /** No palette: its sample is the empty one (no colours), as the palette lists' "none" row shows it. */
        public static final Palette NONE = new Palette(new SkuMetadata(""), "", YMKPrimitiveData.ColorSample.EMPTY);
        public static final Palette EMPTY = NONE;
        public static final Palette DEFAULT = NONE;

        private String keyword = "";
        private String selectedText = "";

        public Palette(String skuGuid, String paletteGuid) {
            this(new SkuMetadata(skuGuid), paletteGuid, null);
        }

        public Palette(SkuMetadata sku, String paletteGuid) {
            this(sku, paletteGuid, null);
        }

        public Palette(SkuMetadata sku, String paletteGuid, YMKPrimitiveData.ColorSample sample) {
            super(sku, paletteGuid, sample);
        }

        /** The SKU's item of the palette: the item whose pattern the import linked the palette to, else the palette itself. */
        @Override
        public String getItemGuid() {
            for (SkuMetadata.SkuChoice choice : getSkuInfo().getSkuChoices()) {
                if (paletteGuidOf(choice.getGuid()).equals(getGuid())) {
                    return choice.getGuid();
                }
            }
            return getGuid();
        }

        /** The colour sample: the one given, else the palette table's of the guid (EMPTY when it holds none). */
        @Override
        public YMKPrimitiveData.ColorSample getData() {
            final YMKPrimitiveData.ColorSample data = super.getData();
            return data != null ? data : getGuid().isEmpty() ? YMKPrimitiveData.ColorSample.EMPTY : PanelDataCenter.getPalette(getGuid());
        }

        public int getColorCount() {
            return getData() == null ? 0 : getData().getColorCount();
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return getData() == null ? Collections.<YMKPrimitiveData.Color>emptyList() : getData().getColors();
        }

        /** Loads the palette's colours: its own sample's, else the database's (off the main thread). */
        public ColorLoader getColorLoader() {
            return () -> Single.fromCallable(() -> {
                final YMKPrimitiveData.ColorSample sample = getData() != null ? getData() : PanelDataCenter.getPalette(getGuid());
                return sample.getColors();
            });
        }

        /** The position of the palette among its SKU's items (the order the pattern list shows), or -1. */
        public int getPatternIndex() {
            final List<SkuMetadata.SkuChoice> choices = getSkuInfo().getSkuChoices();
            final String itemGuid = getItemGuid();
            for (int i = 0; i < choices.size(); i++) {
                if (choices.get(i).getGuid().equals(itemGuid)) {
                    return i;
                }
            }
            return -1;
        }

        /** The palette's plist file for the engine; neither its sample nor its SKU holds one, so "" (none). */
        public String getPlistPath() {
            return "";
        }

        /** The series (product line) of the palette's SKU. */
        public String getSeriesId() {
            return getSkuInfo().getSkuSeriesId();
        }

        /** The sub-palette (a subset of the palette's colours) this item shows, or "" for the whole palette. */
        public String getSubPaletteId() {
            return getItemJson().optString("subPaletteGUID");
        }

        /** The indexes of the sub-palette's colours in the palette, as the SKU lists them ("0,2,3"), or "". */
        public String getColorIndexText() {
            return getItemJson().optString("colorIndex");
        }

        /** The indexes of the sub-palette's colours in the palette; empty for the whole palette. */
        public List<Integer> getColorIndexes() {
            final List<Integer> indexes = new ArrayList<>();
            for (String index : getColorIndexText().split(",")) {
                if (!index.trim().isEmpty()) {
                    indexes.add(Integer.parseInt(index.trim()));
                }
            }
            return indexes;
        }

        /** The colour set (per-colour intensities of a pattern) the palette applies, or "". */
        public String getColorSetId() {
            return getItemJson().optString("colorSetId");
        }

        /** The intensity set the palette applies, or "". */
        public String getIntensityKey() {
            return getItemJson().optString("intensityKey");
        }

        public boolean isIntensityAdjustable() {
            return getItemJson().optBoolean("isIntensityAdjustable");
        }

        public boolean isColorAdjustable() {
            return getItemJson().optBoolean("isColorAdjustable");
        }

        public boolean isShimmerAdjustable() {
            return getItemJson().optBoolean("isShimmerAdjustable");
        }

        /** Where the palette's colour sample comes from, or null without one. */
        public YMKPrimitiveData.SourceType getSourceId() {
            return getData() == null ? null : getData().getSourceType();
        }

        /** A palette the user made (a favorite), not one of a SKU. */
        public boolean isCustom() {
            return getSourceId() == YMKPrimitiveData.SourceType.CUSTOM;
        }

        /** The user picked colours of their own for this palette (see CustomColorStore). */
        public boolean isCustomized() {
            return CustomColorStore.getInstance().getEntry(getGuid(), getSubPaletteId()) != null;
        }

        /** The search keyword the palette list is filtered by, for the item's highlighting. */
        public void setKeyword(String keyword) {
            this.keyword = keyword;
        }

        /** The label that the palette's item shows while it is selected. */
        public void setSelectedText(String selectedText) {
            this.selectedText = selectedText;
        }
    }

    /** Loads a palette's colours. */
    public interface ColorLoader {
        Single<List<YMKPrimitiveData.Color>> loadColors();
    }

    /** A pattern (texture) of a SKU, optionally tied to a palette. */
    public static class Pattern2 extends SkuItem<YMKPrimitiveData.Pattern> {
        /** The "none" pattern: no SKU, and the empty pattern. */
        public static final Pattern2 NONE = new Pattern2(Palette.NONE, new SkuMetadata(""), "", YMKPrimitiveData.Pattern.EMPTY);
        public static final Pattern2 EMPTY = NONE;
        public static final Pattern2 DEFAULT = NONE;

        private final Palette palette;
        private BeautyMode beautyMode = BeautyMode.UNDEFINED;

        public Pattern2(String skuGuid, String patternGuid) {
            this(Palette.NONE, skuOf(skuGuid), patternGuid, (YMKPrimitiveData.Pattern) null);
        }

        /** The SKU's own metadata (its items' names) where the SKU manager holds it, else a metadata of the guid alone. */
        private static SkuMetadata skuOf(String skuGuid) {
            final SkuMetadata sku = SkuManager2.getInstance().getSku(skuGuid, true);
            return sku.getGuid().equals(skuGuid) ? sku : new SkuMetadata(skuGuid);
        }

        public Pattern2(SkuMetadata sku, String patternGuid) {
            this(Palette.NONE, sku, patternGuid, (YMKPrimitiveData.Pattern) null);
        }

        public Pattern2(String skuGuid, String patternGuid, BeautyMode beautyMode) {
            this(skuGuid, patternGuid);
            this.beautyMode = beautyMode;
        }

        public Pattern2(SkuMetadata sku, String patternGuid, BeautyMode beautyMode) {
            this(sku, patternGuid);
            this.beautyMode = beautyMode;
        }

        public Pattern2(Palette palette, SkuMetadata sku, String patternGuid, BeautyMode beautyMode) {
            this(palette, sku, patternGuid, (YMKPrimitiveData.Pattern) null);
            this.beautyMode = beautyMode;
        }

        public Pattern2(Palette palette, SkuMetadata sku, String patternGuid, YMKPrimitiveData.Pattern pattern) {
            super(sku, patternGuid, pattern);
            this.palette = palette;
        }

        /** The engine pattern: the one given, else the pattern table's of the guid (EMPTY when it holds none). */
        @Override
        public YMKPrimitiveData.Pattern getData() {
            final YMKPrimitiveData.Pattern data = super.getData();
            return data != null ? data : getGuid().isEmpty() ? YMKPrimitiveData.Pattern.EMPTY : PanelDataCenter.getPattern(getGuid());
        }

        public boolean isBuiltIn() {
            return TextUtils.isEmpty(getSkuGuid());
        }

        /** Not a pattern of the built-in data: a SKU's pattern, or none at all (NONE, the "original" item). */
        public boolean isNotBuiltin() {
            return !isBuiltIn() || !isValid();
        }

        public Palette getPalette() {
            return palette;
        }

        /** The pattern comes in more than one colour set (its template holds more than one mask). */
        public boolean hasColorOptions() {
            return PanelDataCenter.getMasks(getGuid()).size() > 1;
        }

        /** Sizes to choose from: no template names any, so none. */
        public boolean hasSizeOptions() {
            return false;
        }

        /** Styles to choose from: no template names any, so none. */
        public boolean hasStyleOptions() {
            return false;
        }

        public boolean hasDefaultPalette() {
            return palette != Palette.NONE;
        }

        /** The intensity the pattern's feature starts with (colours without their own take it). */
        public int getDefaultIntensity() {
            return LiveLookManager.getDefaultIntensity(beautyMode);
        }

        /** The SKU feature type of the pattern's SKU (DEFAULT for a built-in pattern). */
        public SkuBeautyMode.FeatureType getFeatureType() {
            return featureTypeOf(getSkuInfo());
        }
    }

    /** Slider values of a pattern: colour intensity (primary) and shape intensity (secondary). */
    public static final class PatternIndices {
        private final int colorIntensity;
        private final int shapeIntensity;
        private final int index;

        PatternIndices(int colorIntensity, int shapeIntensity, int index) {
            this.colorIntensity = colorIntensity;
            this.shapeIntensity = shapeIntensity;
            this.index = index;
        }

        /** The position of the pattern in the SKU's pattern list (see SkuUnit2.getPattern(PatternIndices)). */
        public int getIndex() {
            return index;
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public int getShapeIntensity() {
            return shapeIntensity;
        }

        public static final class Builder {
            private int colorIntensity;
            private int shapeIntensity;
            private int index;

            public Builder setIndex(int value) {
                index = value;
                return this;
            }

            public Builder setColorIntensity(int value) {
                colorIntensity = value;
                return this;
            }

            public Builder setShapeIntensity(int value) {
                shapeIntensity = value;
                return this;
            }

            public PatternIndices build() {
                return new PatternIndices(colorIntensity, shapeIntensity, index);
            }
        }
    }

    // ---- listeners ----

    public interface SeriesChangeListener {
        void onSeriesChange(SkuUnit2 unit, SkuMetadata skuMetadata, boolean changed);
    }

    public interface SkuSelectedListener {
        void onSkuSelected(SkuUnit2 unit, SkuMetadata skuMetadata);
    }

    public interface SkuPanelListener {
        SkuPanelListener NONE = new SkuPanelListener() {
            @Override
            public void onComplete() {
            }

            @Override
            public void onError() {
            }
        };
        SkuPanelListener DEFAULT = NONE;

        void onComplete();

        void onError();

        default void onPanelReady() {
        }

        default void onPanelPaused() {
        }

        default void onGlobalApplied() {
        }
    }

    /** Hears of each SKU update of the unit: the SKU, whether it is selected, and the panel listener to tell when done. */
    public interface SkuListener {
        void onSkuUpdated(SkuUnit2 unit, SkuMetadata sku, boolean selected, SkuPanelListener listener);
    }

    public interface ApplyListener {
        ApplyListener DEFAULT = () -> {
        };

        void onUnchanged();
    }

    /** The unit's host hears of the chosen item's index and of the series view being shown or hidden. */
    public interface ItemIndexListener {
        void onItemIndexChanged(SkuUnit2 unit, int index);

        default void onSeriesVisibilityChanged(SkuUnit2 unit, int visibility) {
        }
    }

    /** The palette SKUs (several colours in one item) that a vendor's series lists first; none by default. */
    public interface PaletteProvider {
        PaletteProvider NONE = vendor -> Collections.emptyList();

        List<SkuMetadata> getPaletteSkus(String vendor);
    }

    // ---- builder ----

    public static class SkuUnitBuilder {
        private final Object host;
        private SeriesChangeListener seriesChangeListener;
        private SkuSelectedListener skuSelectedListener;
        private ItemSubType[] subTypes = new ItemSubType[0];
        private SupportedMode supportedMode;
        private String defaultPatternGuid = "";
        private final List<Object> seekBars = new ArrayList<>();
        private String tag = "";
        private boolean timeLimited;
        private boolean videoConsultation;
        private boolean builtinOnly;
        private boolean quickMode;
        private boolean seriesMenu;
        private boolean seriesFilter;
        private boolean skuPanelEnabled;
        private BooleanSupplier visibilityCondition = () -> true;
        private BooleanSupplier seriesVisibleCondition = () -> true;
        private BooleanSupplier patternSelectedChecker = () -> true;
        private SkuSetUnit skuSetUnit = SkuSetUnit.DEFAULT_INSTANCE;
        private SkuListener skuListener;

        public SkuUnitBuilder(Object host) {
            this.host = host;
        }

        public SkuUnitBuilder setSeriesChangeListener(SeriesChangeListener listener) {
            seriesChangeListener = listener;
            return this;
        }

        public SkuUnitBuilder setSkuSelectedListener(SkuSelectedListener listener) {
            skuSelectedListener = listener;
            return this;
        }

        public SkuUnitBuilder setSubTypes(ItemSubType... types) {
            subTypes = types;
            return this;
        }

        public SkuUnitBuilder setSupportedMode(SupportedMode mode) {
            supportedMode = mode;
            return this;
        }

        public SkuUnitBuilder setDefaultPatternGuid(String guid) {
            defaultPatternGuid = guid;
            return this;
        }

        public SkuUnitBuilder setSeekBar(int index, Object seekBar) {
            while (seekBars.size() <= index) {
                seekBars.add(null);
            }
            seekBars.set(index, seekBar);
            return this;
        }

        /** The name the unit's SKU list is logged and cached under (such as "3D_Eyebrow_12"). */
        public SkuUnitBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /** The SKU is on offer for a limited time only. */
        public SkuUnitBuilder setTimeLimited() {
            timeLimited = true;
            return this;
        }

        /** The unit serves a video consultation session. */
        public SkuUnitBuilder setVideoConsultation() {
            videoConsultation = true;
            return this;
        }

        /** The unit offers the built-in (no brand) SKUs only. */
        public SkuUnitBuilder builtinOnly() {
            builtinOnly = true;
            return this;
        }

        /** The consultation panel opens straight on its SKU (quick mode). */
        public SkuUnitBuilder enableQuickMode() {
            quickMode = true;
            return this;
        }

        /** The series (product lines) of the brand are offered as a menu. */
        public SkuUnitBuilder enableSeriesMenu() {
            seriesMenu = true;
            return this;
        }

        /** The SKU list can be filtered by series. */
        public SkuUnitBuilder enableSeriesFilter() {
            seriesFilter = true;
            return this;
        }

        /** The brand (SKU) panel is offered with the unit. */
        public SkuUnitBuilder enableSkuPanel() {
            skuPanelEnabled = true;
            return this;
        }

        /** When the unit's SKU list may show. */
        public SkuUnitBuilder setVisibilityCondition(BooleanSupplier condition) {
            visibilityCondition = condition;
            return this;
        }

        /** When the unit's series list may show. */
        public SkuUnitBuilder setSeriesVisibleCondition(BooleanSupplier condition) {
            seriesVisibleCondition = condition;
            return this;
        }

        /** Whether the panel has a pattern selected, for SKU items that need one. */
        public SkuUnitBuilder setPatternSelectedChecker(BooleanSupplier checker) {
            patternSelectedChecker = checker;
            return this;
        }

        /** The SKU sets (hair dye series) of a unit in SKU_SET mode. */
        public SkuUnitBuilder setSkuSetUnit(SkuSetUnit skuSetUnit) {
            this.skuSetUnit = skuSetUnit;
            return this;
        }

        /** The host's SKU panel configuration; the project holds none, so this is a no-op. */
        public SkuUnitBuilder setPanelConfig(Object config) {
            return this;
        }

        public SkuUnitBuilder setSkuListener(SkuListener listener) {
            skuListener = listener;
            return this;
        }

        public SkuUnitBuilder withDefaults() {
            return this;
        }

        public SkuUnit2 build() {
            return new SkuUnit2(this);
        }
    }

    // ---- the unit ----

    private final Object panel;
    private final SeriesChangeListener seriesChangeListener;
    private final SkuSelectedListener skuSelectedListener;
    private final List<ItemSubType> subTypes;
    private final SupportedMode supportedMode;
    private final String defaultPatternGuid;
    private final List<Object> seekBars;
    public BeautyMode beautyMode = BeautyMode.UNDEFINED;
    private List<SkuMetadata> skus = Collections.emptyList();
    private SkuMetadata sku = SkuMetadata.NO_SKU_METADATA;
    private Palette palette = Palette.NONE;
    private Pattern2 pattern = Pattern2.NONE;
    private PatternIndices indices = new PatternIndices.Builder().build();
    private boolean changed;
    private boolean initialized;
    private boolean brandPanelShown = true;
    private final boolean builtinOnly;
    private SkuSetUnit skuSetUnit;
    private SkuPanel skuPanel;
    private volatile boolean applying;
    private final SkuListener skuListener;

    SkuUnit2(SkuUnitBuilder builder) {
        panel = builder.host;
        seriesChangeListener = builder.seriesChangeListener;
        skuSelectedListener = builder.skuSelectedListener;
        subTypes = Arrays.asList(builder.subTypes);
        supportedMode = builder.supportedMode;
        defaultPatternGuid = builder.defaultPatternGuid;
        seekBars = builder.seekBars;
        builtinOnly = builder.builtinOnly;
        skuSetUnit = builder.skuSetUnit;
        skuListener = builder.skuListener;
        if (panel instanceof LiveBaseFragment) {
            beautyMode = ((LiveBaseFragment) panel).getBeautyMode(); // the live panels' feature: its SKUs load with the panel or the template
        }
    }

    public SkuSetUnit getSkuSetUnit() {
        return skuSetUnit;
    }

    public void setSkuSetUnit(SkuSetUnit skuSetUnit) {
        this.skuSetUnit = skuSetUnit;
    }

    /** Drops the selected SKU set (hair dye series), so none is applied. */
    public void clearSkuSet() {
        skuSetUnit.resetSelection();
    }

    /** The SKU's type (its feature's key for names and images), or "" for a SKU that is not known. */
    public static String getCategory(String skuGuid) {
        return SkuManager2.getInstance().getSku(skuGuid, true).getType();
    }

    /** The unit's sliders become these two (see addSeekBars). */
    public void resetSeekBars(Object first, Object second) {
        seekBars.clear();
        addSeekBars(first, second);
    }

    /**
     * Selects the SKU, palette and pattern that a template names (the SKU first, so its listeners
     * run); true when the SKU is one of the unit's or a known one.
     */
    public Single<Boolean> applyTemplate(TemplateItem template) {
        return Single.fromCallable(() -> {
            applying = true;
            try {
                loadSkus(); // the template's SKU is looked up among the feature's SKUs
                SkuMetadata metadata = SkuManager2.getInstance().getSku(template.getSkuId(), true);
                for (SkuMetadata candidate : skus) {
                    if (candidate.getGuid().equals(template.getSkuId())) {
                        metadata = candidate;
                    }
                }
                if (SkuManager2.isNoSkuId(template.getSkuId())) {
                    clearSelection(); // the session holds none of the feature: the unit keeps its SKU, nothing chosen
                    return false;
                }
                onSkuActivated(metadata);
                for (Palette candidate : getPalettes()) {
                    if (candidate.getGuid().equals(template.getPaletteId()) || candidate.getItemGuid().equals(template.getPaletteId())) {
                        palette = candidate;
                    }
                }
                for (Pattern2 candidate : getPatterns()) {
                    if (candidate.getGuid().equals(template.getPatternId())) {
                        pattern = candidate;
                    }
                }
                return metadata.getGuid().equals(template.getSkuId());
            } finally {
                applying = false;
            }
        });
    }

    /** A template is being applied (see applyTemplate). */
    public boolean isApplying() {
        return applying;
    }

    /** The panel starts over: nothing chosen, sliders at their defaults, nothing changed. */
    public void resetPanel() {
        resetToDefault();
        changed = false;
    }

    /** The SKU (brand) view shows the "more brands" badge. */
    public void selectMoreBrand() {
        showBrand(SkuPanel.BrandUI.MORE);
    }

    /** The SKU (brand) view shows the customer's (custom) badge. */
    public void selectCustomBrand() {
        showBrand(SkuPanel.BrandUI.CUSTOM);
    }

    /** The SKU (brand) view shows the selected SKU's brand image and name. */
    public void selectNormalBrand() {
        showBrand(SkuPanel.BrandUI.NORMAL);
    }

    private void showBrand(SkuPanel.BrandUI ui) {
        if (getPanel() != null) {
            getPanel().getBrandHolder().bind(ui, getPatternKey(), getPaletteKey(), hasThumbnail(sku));
        }
    }

    /** The SKU list was updated: the brand view shimmers while the panel loads it. */
    public void showPanelLoading() {
        if (getPanel() != null) {
            getPanel().getBrandHolder().startShimmer();
        }
    }

    /** The SKU panel shows the selection again: its brand views and sliders. */
    public void updatePanelState() {
        refreshViews();
        showSeekBars();
    }

    /** The series grid marks the selected SKU. */
    public void updateSeriesState() {
        if (getPanel() != null) {
            getPanel().selectSeriesItem(sku);
        }
    }

    /** The SKU set's items show instead of palettes: the selected palette gives way. */
    public void showSkuSetItems() {
        clearPalette();
    }

    /** The palettes show instead of SKU sets: the selected SKU set gives way. */
    public void showPaletteItems() {
        clearSkuSet();
    }

    /** The SKU set unit takes the unit's selected pattern. */
    public void refreshSkuSet() {
        skuSetUnit.setPattern(pattern);
    }

    /**
     * The selected pattern again from the SKU's patterns (tied to the selected palette); where the
     * SKU no longer has it, its base pattern when fallBackToBase.
     */
    public void refreshPattern(boolean fallBackToBase) {
        for (Pattern2 candidate : getPatterns()) {
            if (candidate.getGuid().equals(pattern.getGuid())) {
                pattern = candidate;
                return;
            }
        }
        if (fallBackToBase) {
            pattern = getBasePattern();
        }
    }

    /** A newly chosen pattern starts from its default mask; an unchanged one keeps its edits. */
    public boolean shouldUseDefaultMask() {
        return changed;
    }

    /** Drops the SKUs (series) the unit offers, until they are set again. */
    public void clearSeries() {
        skus = Collections.emptyList();
    }

    /** The SKU feature type of the selected SKU (DEFAULT where its type is none of them). */
    public SkuBeautyMode.FeatureType getFeatureType() {
        return featureTypeOf(sku);
    }

    static SkuBeautyMode.FeatureType featureTypeOf(SkuMetadata metadata) {
        for (SkuBeautyMode.FeatureType type : SkuBeautyMode.FeatureType.values()) {
            if (type.toString().equals(metadata.getType())) {
                return type;
            }
        }
        return SkuBeautyMode.FeatureType.DEFAULT;
    }

    /** Selects what an earlier state of the session held (undo and redo). */
    public Completable restoreState(SessionState state) {
        return applyTemplate(TemplateItem.fromSession(state, beautyMode)).ignoreElement();
    }

    /** Selects what an earlier state of the session held for one sub type (undo and redo). */
    public Completable restoreState(SessionState state, ItemSubType subType) {
        return applyTemplate(TemplateItem.fromSessionSubType(state, beautyMode, subType)).ignoreElement();
    }

    /** The back button of a brand's palette list: the SKU (brand) panel shows again. */
    public void back() {
        getPanel().show();
    }

    /** The SKU panel's brand views show the selected SKU again. */
    public void refreshViews() {
        getPanel().refreshBrand();
    }

    /** The SKU panel shows the unit's sliders where the selected SKU supports them. */
    public void showSeekBars() {
        getPanel().updateSeekBars();
    }

    /** The panel pauses: the SKU panel sends the events it counted. */
    public void onPause() {
        getPanel().sendPendingEvents();
    }

    /**
     * The SKU (brand) panel of the unit's host, made on first use, when the host's views are
     * there; null for a host that has none.
     */
    public SkuPanel getPanel() {
        if (skuPanel == null) {
            if (panel instanceof ConsultationBasePanel) {
                skuPanel = new SkuPanel.ConsultationSkuPanel((ConsultationBasePanel) panel);
            } else if (panel instanceof OneBrandBasePanel) {
                skuPanel = new SkuPanel.OneBrandSkuPanel((OneBrandBasePanel) panel);
            } else if (panel instanceof LiveBaseFragment) {
                skuPanel = new SkuPanel.LiveMakeupSkuPanel((LiveBaseFragment) panel);
            } else if (panel instanceof EditingSessionPanel) {
                skuPanel = new SkuPanel.EditSkuPanel((EditingSessionPanel) panel, ((EditingSessionPanel) panel).getView());
            }
            if (skuPanel != null) {
                skuPanel.setUnit(this);
                skuPanel.setSeekBars(seekBarAt(0), seekBarAt(1));
                loadSkus();
                skuPanel.initPanel();
            }
        }
        return skuPanel;
    }

    /** An edit panel's unit loads the SKUs of the panel's feature, once, and opens on the first of them. */
    private void loadSkus() {
        if (panel instanceof EditingSessionPanel) {
            beautyMode = ((EditingSessionPanel) panel).getBeautyMode();
        }
        if (!initialized && beautyMode != BeautyMode.UNDEFINED) {
            setSkus(SkuManager2.getInstance().currentSkuManager().getSkusByType(
                    beautyMode.getFeatureType().toString(), subTypes.toArray(new ItemSubType[0])));
        }
        if (sku == SkuMetadata.NO_SKU_METADATA && (panel instanceof EditingSessionPanel || skuPanel != null)) {
            // The panel opens on the unit's first SKU, else on the built-in (perfect) one;
            // the host's listeners hear of a SKU the user picks.
            sku = skus.isEmpty() ? SkuManager2.PERFECT_SKU_METADATA : skus.get(0);
            selectDefault();
        }
    }

    /**
     * The list shows the SKU's palettes (not its patterns): the SKU offers no choice of pattern, or each of its
     * patterns comes with a palette of its own (its items are colours, such as a brand's lenses).
     */
    public boolean isPaletteMode() {
        return !hasMultiplePatterns() || getPalettes().size() >= getPatterns().size();
    }

    /** The patterns are the built-in categories (lipstick types): no brand's SKU is selected. */
    public boolean isCategoryMode() {
        return isBuiltin() || isPerfectMode();
    }

    /** The unit's SKUs were set (see setSkus), even if there are none. */
    public boolean isInitialized() {
        return initialized;
    }

    /** The brand (vendor) panel of the unit is shown; see hideBrandPanel. */
    public boolean isShown() {
        return brandPanelShown;
    }

    public void hideBrandPanel() {
        brandPanelShown = false;
    }

    /** The number of SKUs the unit offers, as the brand badge counts them. */
    public int getItemCount() {
        return skus.size();
    }

    /** The panel shows with nothing chosen: no palette and no pattern, and nothing changed yet. */
    public void onPanelFirstShow() {
        clearSelection();
        changed = false;
    }

    /** The "Perfect" (no brand) SKU is the active one. */
    public boolean isPerfectMode() {
        return "Perfect".equals(sku.getGuid());
    }

    /** The unit offers SKU sets (several colours in one item) besides single colours. */
    public boolean isMultiColorSupported() {
        return supportedMode == SupportedMode.SKU_SET;
    }

    /** The SKU offers more than one pattern to choose from. */
    public boolean hasMultiplePatterns() {
        return getPatterns().size() > 1;
    }

    /** The patterns of the selected SKU that a palette without its own patterns takes: the default one where the SKU has it, else all. */
    public List<Pattern2> getDefaultPatterns() {
        final List<Pattern2> patterns = getPatterns();
        for (Pattern2 candidate : patterns) {
            if (candidate.getGuid().equals(defaultPatternGuid)) {
                return Collections.singletonList(candidate);
            }
        }
        return patterns;
    }

    /** Drops the selected palette (a SKU set takes its place). */
    public void clearPalette() {
        palette = Palette.NONE;
        changed = true;
    }

    /** Tells the unit's listener that the selection of the SKU changed. */
    public void notifySelectionChanged() {
        if (skuSelectedListener != null) {
            skuSelectedListener.onSkuSelected(this, sku);
        }
        if (skuListener != null) {
            skuListener.onSkuUpdated(this, sku, true, SkuPanelListener.NONE);
        }
    }

    /** Loads the unit's SKUs (see getPanel), tells the unit's listeners when notify, and the panel listener when done. */
    public void load(boolean notify, SkuPanelListener listener) {
        getPanel();
        if (notify) {
            notifySelectionChanged();
        }
        listener.onComplete();
    }

    /** The unit serves the mascara sub type. */
    public boolean isMascara() {
        return subTypes.contains(ItemSubType.MASCARA);
    }

    /** Whether the SKU's pattern list opens with a banner; the project holds no pattern banners. */
    public boolean hasBannerPattern() {
        return false;
    }

    /** The unit holds no SKUs. */
    public boolean isEmpty() {
        return skus.isEmpty();
    }



    public List<ItemSubType> getSubTypes() {
        return subTypes;
    }

    public boolean containsSubType(ItemSubType subType) {
        return subTypes.contains(subType);
    }

    public List<SkuMetadata> getSkus() {
        return skus;
    }

    public SkuMetadata getSku() {
        return sku;
    }

    public String getSkuGuid() {
        return sku.getGuid();
    }

    /**
     * Selects a SKU: its first palette and the default (or first) pattern become the selection (the SKU's own when
     * it is the selected one); only another SKU is a series change.
     */
    public void onSkuActivated(SkuMetadata metadata) {
        boolean same = sku.isSame(metadata);
        cache.put(sku, new SkuCache.CacheEntry(pattern, palette));
        sku = metadata;
        selectDefault();
        // The built-in SKU is one guid for every feature: what another feature cached for it is not this one's.
        final Palette cached = cache.getSecondary(metadata);
        if (cached != null && (cached == Palette.NONE || findPaletteIndex(getPalettes(), cached) >= 0)) {
            pattern = cache.getPrimary(metadata);
            palette = cache.getSecondary(metadata);
        }
        if (skuSelectedListener != null) {
            skuSelectedListener.onSkuSelected(this, metadata);
        }
        if (seriesChangeListener != null && !same) {
            seriesChangeListener.onSeriesChange(this, metadata, true);
        }
    }

    /** The selected SKU's first palette and its default (or first) pattern become the selection. */
    public void selectDefault() {
        List<Palette> palettes = getPalettes();
        palette = palettes.isEmpty() ? Palette.NONE : palettes.get(0);
        pattern = Pattern2.NONE;
        for (Pattern2 candidate : getPatterns()) {
            if (pattern == Pattern2.NONE || candidate.getGuid().equals(defaultPatternGuid)) {
                pattern = candidate;
            }
        }
    }

    /** The "none" item was chosen: no palette and no pattern, and the sliders at their defaults. */
    public void resetToDefault() {
        clearSelection();
        indices = new PatternIndices.Builder().build();
    }

    /** Drops the selected pattern (a SKU set's pattern takes its place). */
    public void resetPatternSelection() {
        pattern = Pattern2.NONE;
    }

    /** Drops the selected SKU and what was chosen in it. */
    public void clearSku() {
        sku = SkuMetadata.NO_SKU_METADATA;
        clearSelection();
    }

    /** The SKU's default pattern (its base mask), or its first pattern where it names none. */
    public Pattern2 getBasePattern() {
        final List<Pattern2> patterns = getDefaultPatterns();
        return patterns.isEmpty() ? Pattern2.NONE : patterns.get(0);
    }

    /** The selected pattern is the SKU's default one. */
    public boolean isDefaultPattern() {
        return pattern.getGuid().equals(getBasePattern().getGuid());
    }

    /** The selected SKU may only be used in the modes an exclusive SKU allows. */
    public boolean isExclusive() {
        return SupportedMode.fromMetadata(sku) == SupportedMode.EXCLUSIVE;
    }

    /** Slider values go back to their defaults when the series changes: the built-in SKU is selected. */
    public boolean shouldResetIntensity() {
        return isBuiltin();
    }

    /** The unit serves the live camera. */
    public boolean isLiveMode() {
        return supportedMode == SupportedMode.LIVE_CAMERA;
    }

    public void setSkus(List<SkuMetadata> skus) {
        if (builtinOnly) {
            final List<SkuMetadata> builtin = new ArrayList<>();
            for (SkuMetadata metadata : skus) {
                if (TextUtils.isEmpty(metadata.getGuid())) {
                    builtin.add(metadata);
                }
            }
            skus = builtin;
        }
        this.skus = skus;
        initialized = true;
    }

    /** Activates a SKU, or tells the listener that it is the active one already. */
    public void applySku(SkuMetadata metadata, boolean imitate, ApplyListener listener) {
        if (sku.isSame(metadata)) {
            listener.onUnchanged();
        } else {
            onSkuActivated(metadata);
        }
    }

    /** The selected pattern, or the selected palette where the SKU has no pattern selected. */
    public SkuItem<?> getSelectedItem() {
        return pattern != Pattern2.NONE ? pattern : palette;
    }

    /** Selects an item of the SKU: a palette, or a pattern (with the palette it is tied to). */
    public void setSelectedItem(SkuItem<?> item) {
        if (item instanceof Pattern2) {
            setPattern((Pattern2) item);
            if (((Pattern2) item).hasDefaultPalette()) {
                setPalette(((Pattern2) item).getPalette());
            }
        } else if (item instanceof Palette) {
            setPalette((Palette) item);
        }
    }

    /** Whether the SKUs come from more than one vendor (the vendor list shows then). */
    public boolean hasVendorSkus(List<SkuMetadata> skus) {
        Set<String> vendors = new LinkedHashSet<>();
        for (SkuMetadata metadata : skus) {
            vendors.add(metadata.getVendor());
        }
        return vendors.size() > 1;
    }

    /** The default (perfect) style, then each brand of the SKUs once, in the SKUs' order. */
    public List<SkuStyle> getVendorStyles() {
        final List<SkuStyle> styles = new ArrayList<>();
        styles.add(SkuStyle.DEFAULT);
        final Set<String> vendors = new LinkedHashSet<>();
        for (SkuMetadata metadata : skus) {
            if (!metadata.getVendor().isEmpty() && vendors.add(metadata.getVendor())) {
                styles.add(new SkuStyle(metadata));
            }
        }
        return styles;
    }

    public String getSkuIcon(SkuMetadata metadata) {
        return metadata.getRawMetadata().optString("thumbnail");
    }

    public boolean isSeekBarSupported() {
        return !seekBars.isEmpty();
    }

    /** The sliders show while a SKU (a brand's or the built-in style) is selected. */
    public boolean isSeekBarEnabled() {
        return isSeekBarSupported() && !TextUtils.isEmpty(sku.getGuid());
    }

    public static int findPaletteIndex(List<Palette> palettes, Palette palette) {
        for (int i = 0; i < palettes.size(); i++) {
            if (palettes.get(i).getGuid().equals(palette.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    /** The unit's slider at this place, or null where it has none. */
    private SeekBarUnit seekBarAt(int index) {
        return index < seekBars.size() && seekBars.get(index) instanceof SeekBarUnit ? (SeekBarUnit) seekBars.get(index) : null;
    }

    /** The palettes of the selected SKU, each with its colours from the database. */
    public List<Palette> getPalettes() {
        return getPaletteItemsFor(sku);
    }

    /**
     * The palettes of a SKU, each with its colours from the database; the built-in (perfect) SKU's
     * are the feature's palettes in the palette table. A hair colour list starts with the none
     * (original hair) palette, the slot its adapters show their none item in.
     */
    public List<Palette> getPaletteItemsFor(SkuMetadata metadata) {
        List<Palette> palettes = new ArrayList<>();
        if (beautyMode == BeautyMode.HAIR_DYE) {
            palettes.add(Palette.NONE);
        }
        if ("Perfect".equals(metadata.getGuid())) {
            for (String paletteGuid : PanelDataCenter.getPalettes(beautyMode)) {
                palettes.add(new Palette(metadata, paletteGuid, PanelDataCenter.getPalette(paletteGuid)));
            }
        }
        for (SkuMetadata.SkuChoice choice : metadata.getSkuChoices()) {
            final String paletteGuid = paletteGuidOf(choice.getGuid());
            palettes.add(new Palette(metadata, paletteGuid, PanelDataCenter.getPalette(paletteGuid)));
        }
        return palettes;
    }

    /** The palette of a SKU item: the first palette the import linked to the item's pattern, else the item itself. */
    static String paletteGuidOf(String itemGuid) {
        final List<String> linked = PanelDataSource.PatternQuery.getPaletteGuids(YmkDatabaseHelper.getReadableDatabase2(), itemGuid, null);
        return linked.isEmpty() ? itemGuid : linked.get(0);
    }

    /**
     * The palettes with this many colours and this lipstick style: one colour counts as NONE, and
     * more colours as UPPER_LOWER where the palette has that style, else as OMBRE.
     */
    public List<Palette> getPalettes(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
        final List<Palette> palettes = new ArrayList<>();
        for (Palette candidate : getPalettes(colorCount)) {
            final YMKPrimitiveData.LipstickStyle own = PanelDataCenter.getLipstickStyle(candidate.getGuid());
            final YMKPrimitiveData.LipstickStyle.Style ownStyle = colorCount <= 1 ? YMKPrimitiveData.LipstickStyle.Style.NONE
                    : own != null && own.getStyle().isUpperLower() ? YMKPrimitiveData.LipstickStyle.Style.UPPER_LOWER
                    : YMKPrimitiveData.LipstickStyle.Style.OMBRE;
            if (ownStyle == style) {
                palettes.add(candidate);
            }
        }
        return palettes;
    }

    /** The colour item of the SKU: its selected palette, else its first one. */
    public ColorListAdapter.ColorItem getColorItem(SkuMetadata metadata) {
        if (palette != Palette.NONE && palette.getSkuGuid().equals(metadata.getGuid())) {
            return new ColorListAdapter.ColorItem(palette);
        }
        final List<SkuMetadata.SkuChoice> choices = metadata.getSkuChoices();
        if (choices.isEmpty()) {
            return new ColorListAdapter.ColorItem(Palette.NONE);
        }
        final String paletteGuid = paletteGuidOf(choices.get(0).getGuid());
        return new ColorListAdapter.ColorItem(new Palette(metadata, paletteGuid, PanelDataCenter.getPalette(paletteGuid)));
    }

    /** The colour item of the selected SKU's first palette. */
    public ColorListAdapter.ColorItem getDefaultColorItem() {
        final List<Palette> palettes = getPalettes();
        return new ColorListAdapter.ColorItem(palettes.isEmpty() ? Palette.NONE : palettes.get(0));
    }

    /** The palettes of the selected SKU with this many colours (1 for single, 2 for two-colour ones). */
    public List<Palette> getPalettes(int colorCount) {
        final List<Palette> palettes = new ArrayList<>();
        for (Palette candidate : getPalettes()) {
            if (candidate == Palette.NONE || candidate.getColorCount() == colorCount) {
                palettes.add(candidate);
            }
        }
        return palettes;
    }

    /** The selected SKU's patterns; the built-in (perfect) SKU's are the feature's patterns in the pattern table. */
    public List<Pattern2> getPatterns() {
        List<Pattern2> patterns = new ArrayList<>();
        final List<String> guids = isPerfectMode() ? PanelDataCenter.getPatterns(beautyMode, true) : sku.getItemGuids();
        for (String guid : guids) {
            // Each pattern carries its pattern as the database holds it.
            final Pattern2 pattern = new Pattern2(palette, sku, guid, PanelDataCenter.getPattern(guid));
            pattern.beautyMode = beautyMode;
            patterns.add(pattern);
        }
        return patterns;
    }

    public Palette getPalette() {
        return palette;
    }

    /** The pattern at the indices' position among the selected SKU's patterns, or NONE. */
    public Pattern2 getPattern(PatternIndices indices) {
        final List<Pattern2> patterns = getPatterns();
        return indices.getIndex() >= 0 && indices.getIndex() < patterns.size() ? patterns.get(indices.getIndex()) : Pattern2.NONE;
    }

    /** The selected palette; with none selected, the SKU's first one becomes the selection when fallBackToFirst. */
    public Palette resolveSelectedPalette(boolean fallBackToFirst) {
        if (palette == Palette.NONE && fallBackToFirst) {
            final List<Palette> palettes = getPalettes();
            palette = palettes.isEmpty() ? Palette.NONE : palettes.get(0);
        }
        return palette;
    }

    public void setPalette(Palette palette) {
        this.palette = palette;
        changed = true;
    }

    public Pattern2 getPattern() {
        return pattern;
    }

    /** The selected pattern; with none selected, the SKU's default one when fallBackToBase. */
    public Pattern2 resolvePattern(boolean fallBackToBase) {
        return pattern != Pattern2.NONE || !fallBackToBase ? pattern : getBasePattern();
    }

    /** Selects the pattern; a built-in (perfect) pattern taken while no palette is chosen brings its first palette. */
    public void setPattern(Pattern2 pattern) {
        this.pattern = pattern;
        changed = true;
        final String paletteGuid = palette == Palette.NONE && isPerfectMode() ? PanelDataCenter.getDefaultPaletteGuid(pattern.getGuid()) : "";
        if (!paletteGuid.isEmpty()) {
            palette = new Palette(sku, paletteGuid, null);
        }
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    public void clearSelection() {
        palette = Palette.NONE;
        pattern = Pattern2.NONE;
    }

    /** Clears the selection, tells the unit's listener when notify, and the panel listener when done. */
    public void clearSelection(boolean notify, SkuPanelListener listener) {
        clearSelection();
        if (notify) {
            notifySelectionChanged();
        }
        listener.onComplete();
    }

    /** Selects the SKU's default items (see selectDefault), tells the unit's listener when notify, and the panel listener when done. */
    public void selectSku(boolean notify, SkuPanelListener listener) {
        selectDefault();
        if (notify) {
            notifySelectionChanged();
        }
        listener.onComplete();
    }

    /** Nothing of the SKU is chosen: no palette and no pattern, so no effect shows. */
    public boolean isNoEffect() {
        return palette == Palette.NONE && pattern == Pattern2.NONE;
    }

    public PatternIndices getIndices() {
        return indices;
    }

    public void setIndices(PatternIndices indices) {
        this.indices = indices;
    }

    /** Takes slider values from a panel, kept within the sliders' range (0..100), as the current ones. */
    public PatternIndices adjustIndices(PatternIndices requested) {
        indices = new PatternIndices.Builder()
                .setColorIntensity(clamp(requested.getColorIntensity()))
                .setShapeIntensity(clamp(requested.getShapeIntensity()))
                .setIndex(requested.getIndex())
                .build();
        return indices;
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }

    /** The built-in style is selected: the perfect SKU (the app's own templates) or none. */
    public boolean isBuiltin() {
        return SkuManager2.isBuiltinSku(sku);
    }

    public String getBrandName() {
        return sku.getVendor();
    }

    /** The SKU's name; the built-in (perfect) SKU's is the built-in style's. */
    public String getSkuName(SkuMetadata metadata) {
        return SkuManager2.isPerfectSku(metadata) ? SkuStyle.DEFAULT.getDisplayName() : metadata.getName();
    }

    public SupportedMode getSupportedMode() {
        return supportedMode;
    }

    /** Adds a panel's two sliders, in order, to the unit's seek bars. */
    public void addSeekBars(Object first, Object second) {
        seekBars.add(first);
        seekBars.add(second);
    }

    public List<Object> getSeekBars() {
        return seekBars;
    }

    public PaletteProvider getPaletteProvider() {
        return PaletteProvider.NONE;
    }

    /** The SKU feature of this unit: the mode of its beauty mode's type, with one of its sub types where the type has several. */
    public SkuBeautyMode.FeatureMode getFeatureMode() {
        SkuBeautyMode.FeatureMode result = null;
        for (SkuBeautyMode.FeatureMode mode : SkuBeautyMode.FeatureMode.values()) {
            if (mode.getFeatureType() == beautyMode.getFeatureType()) {
                if (mode.getSubType() == ItemSubType.NONE || subTypes.contains(mode.getSubType())) {
                    return mode;
                }
                if (result == null) {
                    result = mode;
                }
            }
        }
        return result != null ? result : SkuBeautyMode.FeatureMode.LIPSTICK;
    }

    /** The brand image of the selected SKU: its thumbnail where it has one, else its brand logo. */
    public String getPatternKey() {
        return hasThumbnail(sku) ? getSkuIcon(sku) : getBrandLogo();
    }

    /** The name shown under the brand image. */
    public String getPaletteKey() {
        return getSkuName(sku);
    }

    public String getBrandLogo() {
        return sku.getRawMetadata() == null ? "" : sku.getRawMetadata().optString("logo");
    }

    /** The default landing banners of this unit's SKU feature. */
    public List<BannerGroup.BannerItem> getBannerItems(Map<String, List<BannerGroup.BannerItem>> landingBrands) {
        return landingBrands.get(getFeatureMode().getFeatureType().toString());
    }

    /**
     * Shows the SKU about to be applied even where the catalog hides it (the extra white list: the
     * other SKUs still show).
     */
    public void prepareSku(String skuGuid) {
        extraSkuWhiteList.add(skuGuid);
    }

    /** The panel was opened for its selected SKU (see setSelectedSkuGuid): the choice stays. */
    public boolean isSelectionLocked() {
        return !TextUtils.isEmpty(selectedSkuGuid) && selectedSkuGuid.equals(sku.getGuid());
    }

    // hooks of the panel, for units that follow it
    public void noopHookBefore() {
    }

    public void onSkuPanelHidden() {
    }

    public void onVendorVisibilityChanged(int visibility) {
    }

    public void onSeriesVisibilityChanged(int visibility) {
        if (panel instanceof ItemIndexListener) {
            ((ItemIndexListener) panel).onSeriesVisibilityChanged(this, visibility);
        }
    }

    /** The palette last chosen in a SKU, or "" for none. */
    public static String getPaletteGuid(String skuGuid) {
        final Palette palette = cache.getSecondary(new SkuMetadata(skuGuid));
        return palette == null ? "" : palette.getGuid();
    }

    /** Forgets the pattern and palette remembered for each SKU. */
    public static void resetCache() {
        cache.clear();
    }

    // ---- white list ----

    public static void addSkuToWhiteList(String skuGuid) {
        if (!TextUtils.isEmpty(skuGuid)) {
            skuWhiteList.add(skuGuid);
        }
    }

    public static boolean isWhiteListed(String skuGuid) {
        return skuWhiteList.contains(skuGuid) || extraSkuWhiteList.contains(skuGuid);
    }

    public static Collection<String> getSkuWhiteList() {
        return Collections.unmodifiableSet(skuWhiteList);
    }

    public static Collection<String> getExtraSkuWhiteList() {
        return Collections.unmodifiableSet(extraSkuWhiteList);
    }

    public static void clearSkuWhiteList() {
        skuWhiteList.clear();
    }

    /** Every SKU not deleted shows while none is white-listed; a white list (a scanned or linked SKU) shows its SKUs alone. */
    public static boolean isNeedShowNonDeletedSku() {
        return skuWhiteList.isEmpty();
    }

    public static boolean canShowSku(String guid, boolean perfect) {
        return perfect || isWhiteListed(guid);
    }

    public static void setSelectedSkuGuid(String skuGuid) {
        selectedSkuGuid = skuGuid == null ? "" : skuGuid;
        addSkuToWhiteList(selectedSkuGuid);
    }

    public static String getSelectedSkuGuid() {
        return selectedSkuGuid;
    }

    public static boolean hasThumbnail(SkuMetadata metadata) {
        return metadata != null && metadata.getRawMetadata() != null && !TextUtils.isEmpty(metadata.getRawMetadata().optString("thumbnail"));
    }

    public static boolean isLuxurySku(SkuMetadata metadata) {
        return metadata != null && metadata.getRawMetadata() != null && metadata.getRawMetadata().optBoolean("luxury");
    }

    public static boolean isSameSample(List<YMKPrimitiveData.Color> colors, int count, List<YMKPrimitiveData.Color> others, int otherCount) {
        return count == otherCount && colors.equals(others);
    }

    // The eye shadow panel's Perfect Style palettes and colour tools.

    /** The Perfect Style category the palettes were last taken from (its event name); nothing reads it back yet. */
    private String categoryName = "";
    /** Whether the selected palette was picked in the panel's list. */
    private boolean itemSelected;

    /** The position of the palette with the guid in the list, or -1. */
    public static int indexOf(List<Palette> palettes, String guid) {
        for (int i = 0; i < palettes.size(); i++) {
            if (palettes.get(i).getGuid().equals(guid)) {
                return i;
            }
        }
        return -1;
    }

    /** Selects the SKU and its default items without telling the listeners (the panel does the rest). */
    public void selectSku(SkuMetadata metadata) {
        sku = metadata;
        selectDefault();
    }

    /** The palettes of the SKU with this many colours. */
    public List<Palette> getPalettes(SkuMetadata metadata, int colorCount) {
        final List<Palette> palettes = new ArrayList<>();
        for (Palette candidate : getPaletteItemsFor(metadata)) {
            if (candidate.getColorCount() == colorCount) {
                palettes.add(candidate);
            }
        }
        return palettes;
    }

    /** The palettes the user made (favorites) of the host panel's feature, as Perfect Style palettes. */
    public List<Palette> getCustomPalettes() {
        final List<Palette> palettes = new ArrayList<>();
        for (String guid : PanelDataCenter.getCustomPaletteGuids(((EditingSessionPanel) panel).getBeautyMode())) {
            palettes.add(new Palette(SkuManager2.PERFECT_SKU_METADATA, guid, PanelDataCenter.getPalette(guid)));
        }
        return palettes;
    }

    /** The host panel's colour tools (the view showing the selected palette's colours). */
    public void showColorTools() {
        ((EditingSessionPanel) panel).findView(R.id.customToolView).setVisibility(android.view.View.VISIBLE);
    }

    public void hideColorTools() {
        ((EditingSessionPanel) panel).findView(R.id.customToolView).setVisibility(android.view.View.GONE);
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    /** The palettes are read from the database each time (getPalettes), so none are cached to refresh. */
    public void refreshPalettes() {
    }

    public void setItemSelected(boolean itemSelected) {
        this.itemSelected = itemSelected;
    }
}
