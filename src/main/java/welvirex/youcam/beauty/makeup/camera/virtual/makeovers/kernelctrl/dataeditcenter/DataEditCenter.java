package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;

/**
 * The edits made to a photo: the edit data of the features applied, whether they changed since the
 * last save, and whether they go into the user's look.
 */
public class DataEditCenter {
    private EditData editData;
    private boolean modified;
    private boolean saveToLook;
    private EditSession session;
    private String lookGuid = "";

    public DataEditCenter() {
    }

    /** A copy: later changes to either side do not reach the other. */
    public DataEditCenter(DataEditCenter other) {
        editData = other.editData != null ? new EditData(other.editData) : null;
        modified = other.modified;
        saveToLook = other.saveToLook;
        session = other.session != null ? new EditSession(other.session) : null;
        lookGuid = other.lookGuid;
    }

    /** The edit data, or null when nothing is applied. */
    public EditData getEditData() {
        return editData;
    }

    public void setEditData(EditData editData) {
        this.editData = editData;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isSaveToLook() {
        return saveToLook;
    }

    public void setSaveToLook(boolean saveToLook) {
        this.saveToLook = saveToLook;
    }

    /** The look the edits started from, or "" for none. */
    public String getLookGuid() {
        return lookGuid;
    }

    public void setLookGuid(String lookGuid) {
        this.lookGuid = lookGuid;
    }

    /** The eye colour edit in progress, or null before the panel starts one. */
    public EditSession getSession() {
        return session;
    }

    public void setSession(EditSession session) {
        this.session = session;
    }

    /**
     * An edit a panel keeps while the user works on it (the eye colour panel's): the SKU, the
     * pattern and palette chosen, the colours and their intensity, and the pattern's size.
     */
    public static class EditSession {
        private final SkuMetadata skuMetadata;
        private final String patternGuid;
        private String paletteGuid;
        private List<YMKPrimitiveData.Color> colors;
        private float colorIntensity;
        private float patternSize;

        public EditSession(SkuMetadata skuMetadata, String patternGuid, String paletteGuid,
                List<? extends YMKPrimitiveData.Color> colors, float colorIntensity, float patternSize) {
            this.skuMetadata = skuMetadata;
            this.patternGuid = patternGuid;
            this.paletteGuid = paletteGuid;
            this.colors = new ArrayList<>(colors);
            this.colorIntensity = colorIntensity;
            this.patternSize = patternSize;
        }

        public EditSession(EditSession other) {
            this(other.skuMetadata, other.patternGuid, other.paletteGuid, other.colors, other.colorIntensity,
                    other.patternSize);
        }

        public SkuMetadata getSkuMetadata() {
            return skuMetadata;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return colors;
        }

        public void setColors(List<? extends YMKPrimitiveData.Color> colors) {
            this.colors = new ArrayList<>(colors);
        }

        public float getColorIntensity() {
            return colorIntensity;
        }

        public void setColorIntensity(float colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public float getPatternSize() {
            return patternSize;
        }

        public void setPatternSize(float patternSize) {
            this.patternSize = patternSize;
        }
    }

    /** The features applied to one image. */
    public static class EditData {
        private final long imageId;

        public EditData(long imageId) {
            this.imageId = imageId;
        }

        public EditData(EditData other) {
            this.imageId = other.imageId;
        }

        public long getImageId() {
            return imageId;
        }
    }

    /** One feature's edit: the SKU, pattern, palette and item chosen, its colours and intensity. */
    public static class DataEditItem {
        private final SkuMetadata sku;
        private final String patternId;
        private final String paletteId;
        private final String skuItemGuid;
        private final String lipstickStyleId;
        private List<? extends YMKPrimitiveData.Color> colors;
        private int intensity;
        private final int shineFinish;
        private String skuSetGuid;

        public DataEditItem(SkuMetadata sku, String patternId, String paletteId, String skuItemGuid,
                List<? extends YMKPrimitiveData.Color> colors, int intensity) {
            this(sku, patternId, paletteId, skuItemGuid, null, colors, intensity, 0);
        }

        public DataEditItem(SkuMetadata sku, String patternId, String paletteId, String skuItemGuid,
                String lipstickStyleId, List<? extends YMKPrimitiveData.Color> colors, int shineFinish) {
            this(sku, patternId, paletteId, skuItemGuid, lipstickStyleId, colors, 0, shineFinish);
        }

        private DataEditItem(SkuMetadata sku, String patternId, String paletteId, String skuItemGuid,
                String lipstickStyleId, List<? extends YMKPrimitiveData.Color> colors, int intensity, int shineFinish) {
            this.sku = sku;
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.skuItemGuid = skuItemGuid;
            this.lipstickStyleId = lipstickStyleId;
            this.colors = colors != null ? colors : new ArrayList<YMKPrimitiveData.Color>();
            this.intensity = intensity;
            this.shineFinish = shineFinish;
        }

        protected DataEditItem(DataEditItem other) {
            this(other.sku, other.patternId, other.paletteId, other.skuItemGuid, other.lipstickStyleId,
                    other.colors, other.intensity, other.shineFinish);
            skuSetGuid = other.skuSetGuid;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        public String getPatternGuid() {
            return patternId;
        }

        public String getPaletteGuid() {
            return paletteId;
        }

        public String getItemGuid() {
            return skuItemGuid;
        }

        public String getLipstickStyleId() {
            return lipstickStyleId;
        }

        /** The colours, of the kind the caller passed in (colour samples for the panels). */
        @SuppressWarnings("unchecked")
        public <T extends YMKPrimitiveData.Color> List<T> getColors() {
            return (List<T>) colors;
        }

        public void setColors(List<? extends YMKPrimitiveData.Color> colors) {
            this.colors = colors;
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public int getShineFinish() {
            return shineFinish;
        }

        public String getSkuSetGuid() {
            return skuSetGuid;
        }

        public void setSkuSetGuid(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
        }
    }

    /** A face contour or highlight item; empty until the panel chooses a colour. */
    public static class ColorEditItem extends DataEditItem {
        public ColorEditItem() {
            super(SkuMetadata.NO_SKU_METADATA, "", "", null, null, 0);
        }
    }

    /** Hair dye: the edit item with its shine, ombre and the intensities of each colour. */
    public static class HairDyeEditData extends DataEditItem {
        private final int shineIntensity;
        private float ombreRange;
        private float ombreLineOffset;
        private List<String> paletteGuids = new ArrayList<>();
        private List<Integer> shineIntensities = new ArrayList<>();
        private List<Integer> colorIntensities = new ArrayList<>();

        public HairDyeEditData(DataEditItem item, int shineIntensity) {
            super(item);
            this.shineIntensity = shineIntensity;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        /** Applied once a SKU is chosen. */
        public boolean isApplied() {
            return getSku() != null && getSku() != SkuMetadata.NO_SKU_METADATA;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public void setOmbreRange(float ombreRange) {
            this.ombreRange = ombreRange;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public void setOmbreLineOffset(float ombreLineOffset) {
            this.ombreLineOffset = ombreLineOffset;
        }

        public List<String> getPaletteGuids() {
            return paletteGuids;
        }

        public void setPaletteGuids(List<String> paletteGuids) {
            this.paletteGuids = paletteGuids;
        }

        public List<Integer> getShineIntensities() {
            return shineIntensities;
        }

        public void setShineIntensities(List<Integer> shineIntensities) {
            this.shineIntensities = shineIntensities;
        }

        public List<Integer> getColorIntensities() {
            return colorIntensities;
        }

        public void setColorIntensities(List<Integer> colorIntensities) {
            this.colorIntensities = colorIntensities;
        }
    }
}
