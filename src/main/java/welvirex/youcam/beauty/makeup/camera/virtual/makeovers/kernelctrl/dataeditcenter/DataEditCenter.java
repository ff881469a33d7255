package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.makeupcam.camera.HairDyeState;
import com.pf.makeupcam.camera.MultiColorParams;
import com.cyberlink.youcammakeup.jniproxy.AccessoryPlacement;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKSaveEvent;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.SkuTemplateUtils;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2;

/**
 * The edits made to a photo: the edit data of the features applied, whether they changed since the
 * last save, and whether they go into the user's look.
 */
public class DataEditCenter {
    /** The pattern features' own edit data (face paint, double eyelid), each under its beauty mode. */
    private final Map<BeautyMode, EditData> editData = new EnumMap<>(BeautyMode.class);
    private boolean modified;
    private boolean saveToLook;
    private EditSession session;
    private String lookGuid = "";
    private final Map<BeautyMode, Item> items = new EnumMap<>(BeautyMode.class);
    private ColorEditItem highlight;
    private ColorEditItem contour;
    private FaceArtData faceArt;
    private MakeupSetting setting;
    private boolean fromResultPage;
    private float level;
    private int secondaryLevel;
    private boolean hasLookType;
    private Object lookSetting;
    private int faceReshaperIntensity;
    private int eyeEnlargerIntensity;
    private int intensity = -1000;
    private YMKSaveEvent saveEvent;
    /** The beautifier sliders' values; below 0: not set. */
    private float skinSmootherIntensity = -1;
    private float shineRemovalIntensity = -1;
    private float teethWhitenerIntensity = -1;
    private float eyeBagValue = -1;
    private int eyeSparkleValue = -1;
    private int noseEnhanceValue = -1;
    /** The beautifier switches; null: never set. */
    private Boolean blemishRemoval;
    private Boolean redEyeRemoval;

    public DataEditCenter() {
    }

    /** A copy: later changes to either side do not reach the other. */
    public DataEditCenter(DataEditCenter other) {
        for (Map.Entry<BeautyMode, EditData> entry : other.editData.entrySet()) {
            editData.put(entry.getKey(), entry.getValue() != null ? new EditData(entry.getValue()) : null);
        }
        modified = other.modified;
        saveToLook = other.saveToLook;
        session = other.session != null ? new EditSession(other.session) : null;
        lookGuid = other.lookGuid;
        for (Map.Entry<BeautyMode, Item> entry : other.items.entrySet()) {
            items.put(entry.getKey(), entry.getValue() != null ? entry.getValue().copy() : null);
        }
        highlight = other.highlight != null ? other.highlight.copy() : null;
        contour = other.contour != null ? other.contour.copy() : null;
        faceArt = other.faceArt != null ? other.faceArt.copy() : null;
        setting = other.setting != null ? new MakeupSetting(other.setting) : null;
        fromResultPage = other.fromResultPage;
        level = other.level;
        secondaryLevel = other.secondaryLevel;
        hasLookType = other.hasLookType;
        lookSetting = other.lookSetting;
        faceReshaperIntensity = other.faceReshaperIntensity;
        eyeEnlargerIntensity = other.eyeEnlargerIntensity;
        intensity = other.intensity;
        skinSmootherIntensity = other.skinSmootherIntensity;
        shineRemovalIntensity = other.shineRemovalIntensity;
        teethWhitenerIntensity = other.teethWhitenerIntensity;
        eyeBagValue = other.eyeBagValue;
        eyeSparkleValue = other.eyeSparkleValue;
        noseEnhanceValue = other.noseEnhanceValue;
        blemishRemoval = other.blemishRemoval;
        redEyeRemoval = other.redEyeRemoval;
    }

    /** A copy of the edits (the copy constructor). */
    public DataEditCenter getCopy() {
        return new DataEditCenter(this);
    }

    /**
     * The edits of a look: the base's state (none: empty) with the base's features replaced by the
     * look's effects, each as its feature's edit with the palette's colours.
     */
    public static DataEditCenter fromLook(YMKPrimitiveData.Look look, DataEditCenter base) {
        DataEditCenter state = base != null ? new DataEditCenter(base) : new DataEditCenter();
        state.items.clear();
        state.highlight = null;
        state.contour = null;
        state.faceArt = null;
        state.setting = null;
        state.lookGuid = look.getGuid();
        state.hasLookType = true;
        state.modified = false;
        for (YMKPrimitiveData.Effect effect : PanelDataCenter.getEffectsOfLook(look)) {
            YMKPrimitiveData.ColorSample palette = PanelDataCenter.getPalette(effect.getPaletteGuid());
            List<YMKPrimitiveData.Color> colors = palette != null
                    ? new ArrayList<YMKPrimitiveData.Color>(palette.getColors()) : new ArrayList<YMKPrimitiveData.Color>();
            state.putEffect(effect.getBeautyMode(), effect.getPatternGuid(), effect.getPaletteGuid(), colors);
        }
        return state;
    }

    /** The edits of the look with this guid (see fromLook). */
    public static DataEditCenter create(String lookGuid, DataEditCenter base) {
        return fromLook(PanelDataCenter.getLook(lookGuid), base);
    }

    /** One effect of a look as its feature's edit, of the type the feature's getter returns. */
    private void putEffect(BeautyMode mode, String patternGuid, String paletteGuid, List<YMKPrimitiveData.Color> colors) {
        int intensity = colors.isEmpty() ? 0 : colors.get(0).getIntensity();
        SkuMetadata sku = SkuMetadata.NO_SKU_METADATA;
        switch (mode) {
            case EYE_SHADOW: {
                // Each eye shadow effect of the look is one more layer.
                final List<EyeShadowData.Item> layers = new ArrayList<>();
                if (getEyeShadow() != null) {
                    layers.addAll(getEyeShadow().getLayers());
                }
                layers.add(new EyeShadowData.Item(patternGuid, paletteGuid, colors, intensity, 0));
                putItem(mode, new EyeShadowData(sku, layers));
                break;
            }
            case LIP_STICK:
                putItem(mode, new LipstickItem(sku, patternGuid, paletteGuid, null, colors, 0, null, null));
                break;
            case EYE_BROW:
                putItem(mode, new EyebrowData(sku, patternGuid, paletteGuid, colors, 0, null));
                break;
            case EYE_CONTACT:
                putItem(mode, new EyeContactData(sku, patternGuid, paletteGuid, colors, 0, null));
                break;
            case HAIR_DYE:
                putItem(mode, new HairDyeEditData(new DataEditItem(sku, patternGuid, paletteGuid, null, colors, intensity), 0));
                break;
            case SKIN_TONER:
                putItem(mode, new SkinTonerData(sku, paletteGuid, colors, 0, YMKPrimitiveData.FoundationIntensityMode.NORMAL));
                break;
            case FACE_CONTOUR:
                // getLookData writes the contour region first, then the highlight.
                if (contour == null) {
                    contour = new ColorEditItem(sku, patternGuid, paletteGuid, colors, 0, 0, 0);
                } else {
                    highlight = new ColorEditItem(sku, patternGuid, paletteGuid, colors, 0, 0, 0);
                }
                break;
            case EYE_WEAR:
            case HAIR_BAND:
            case NECKLACE:
            case EARRINGS:
            case HAT:
                // An accessory's edit needs the engine's placement (its mask): the look applies it by guid.
                break;
            default:
                putItem(mode, new DataEditItem(sku, patternGuid, paletteGuid, null, colors, intensity));
                break;
        }
    }

    /**
     * Takes from base what a look does not set: the skin smoother and the double eyelid (each when
     * asked) and the face reshaper and eye enlarger strengths.
     */
    public void copySpecificSetting(DataEditCenter base, boolean skinSmoother, boolean doubleEyelid) {
        if (skinSmoother) {
            putItem(BeautyMode.SKIN_SMOOTHER, base.items.get(BeautyMode.SKIN_SMOOTHER));
        }
        if (doubleEyelid) {
            putItem(BeautyMode.DOUBLE_EYELID, base.items.get(BeautyMode.DOUBLE_EYELID));
        }
        faceReshaperIntensity = base.faceReshaperIntensity;
        eyeEnlargerIntensity = base.eyeEnlargerIntensity;
    }

    /** The look the edits started from, or Look.EMPTY without one. */
    public YMKPrimitiveData.Look getLook() {
        return lookGuid.isEmpty() ? YMKPrimitiveData.Look.EMPTY : PanelDataCenter.getLook(lookGuid);
    }

    /** The features applied, in beauty mode order; the face contour, face art and photo eyebrow after them. */
    public List<BeautyMode> getAppliedEffects() {
        List<BeautyMode> modes = new ArrayList<>(items.keySet());
        if (highlight != null || contour != null) {
            modes.add(BeautyMode.FACE_CONTOUR);
        }
        if (faceArt != null) {
            modes.add(BeautyMode.FACE_ART);
        }
        if (setting != null && !modes.contains(BeautyMode.EYE_BROW)) {
            modes.add(BeautyMode.EYE_BROW);
        }
        return modes;
    }

    /** The applied features that consultation mode shows products of: the makeup and accessories (EDIT_MODES). */
    public List<BeautyMode> getConsultationFeatures() {
        List<BeautyMode> modes = new ArrayList<>();
        for (BeautyMode mode : getAppliedEffects()) {
            if (EDIT_MODES.contains(mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }

    /** The guids of the SKUs the applied features use. */
    public List<String> getSkuIds() {
        List<String> ids = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.getSku() != null && item.getSku() != SkuMetadata.NO_SKU_METADATA && !ids.contains(item.getSku().getGuid())) {
                ids.add(item.getSku().getGuid());
            }
        }
        return ids;
    }

    /**
     * A feature's edit when it is a plain edit item (pattern, palette, colours), else null; the eyebrow's is its setting when
     * it holds a brow shape (the panel's "none" setting, no shape and no SKU, is no eyebrow edit).
     */
    public DataEditItem getGeneralColor(BeautyMode mode) {
        Item item = mode == BeautyMode.EYE_BROW && setting != null && !TextUtils.isEmpty(setting.getPatternGuid()) ? setting : items.get(mode);
        return item instanceof DataEditItem ? (DataEditItem) item : null;
    }

    /** The edits of the applied features, each under its beauty mode. */
    public Map<BeautyMode, Item> getCurrentState() {
        return Collections.unmodifiableMap(items);
    }

    /** Event parameters: each SKU's guid with the suffix, to the guid of the SKU's item chosen. */
    public Map<String, String> toGuidParams(Map<BeautyMode, Item> state, String suffix) {
        final Map<String, String> params = new HashMap<>();
        for (Item item : state.values()) {
            if (item instanceof DataEditItem && item.getSku() != null && item.getSku() != SkuMetadata.NO_SKU_METADATA
                    && !TextUtils.isEmpty(((DataEditItem) item).getItemGuid())) {
                params.put(item.getSku().getGuid() + suffix, ((DataEditItem) item).getItemGuid());
            }
        }
        return params;
    }

    /**
     * The applied features as a look's effects (feature, palette, pattern), the reverse of fromLook:
     * one per edit item, one per eye shadow layer, and the face contour's regions.
     */
    public List<YMKPrimitiveData.Effect> getLookData() {
        List<YMKPrimitiveData.Effect> effects = new ArrayList<>();
        for (Map.Entry<BeautyMode, Item> entry : items.entrySet()) {
            if (entry.getValue() instanceof EyeShadowData) {
                for (EyeShadowData.Item layer : ((EyeShadowData) entry.getValue()).getLayers()) {
                    effects.add(new YMKPrimitiveData.Effect(entry.getKey(), layer.getPaletteId(), layer.getPatternId()));
                }
            } else if (entry.getValue() instanceof DataEditItem) {
                DataEditItem item = (DataEditItem) entry.getValue();
                effects.add(new YMKPrimitiveData.Effect(entry.getKey(), item.getPaletteGuid(), item.getPatternGuid()));
            }
        }
        for (ColorEditItem region : Arrays.asList(contour, highlight)) {
            if (region != null) {
                effects.add(new YMKPrimitiveData.Effect(BeautyMode.FACE_CONTOUR, region.getPaletteGuid(), region.getPatternGuid()));
            }
        }
        return effects;
    }

    /** Whether the edits are to be saved to the user's look (the save-to-look flag). */
    public boolean hasSavedLook() {
        return saveToLook;
    }

    /** The edits hold no expiry date: never expired. */
    public boolean isExpired() {
        return false;
    }

    /** The toolbar goes with the features a photo edit holds (EDIT_MODES). */
    public static boolean supportsToolbar(BeautyMode mode) {
        return EDIT_MODES.contains(mode);
    }

    /** No feature's data holds video support of its own: false, the camera's own support decides. */
    public static boolean isVideoSupported(BeautyMode mode) {
        return false;
    }

    /** No beauty mode holds mascara, wig warp, slimming or nail polish edits: each is null (not applied). */
    public DataEditItem getMascara() {
        return null;
    }

    public DataEditItem getWigWarp() {
        return null;
    }

    public DataEditItem getSlim() {
        return null;
    }

    public DataEditItem getNailPolish() {
        return null;
    }

    /** The wig's edit, or null. */
    public DataEditItem getWig() {
        return getItem(BeautyMode.WIG);
    }

    /** The wig's edit as the stylist styled it; one without a pattern removes the wig. */
    public void setStylistResult(DataEditItem wig) {
        putItem(BeautyMode.WIG, wig.getPatternGuid().isEmpty() ? null : wig);
    }

    /** The beautifier edits a look may hold, each under its beauty mode, or null when not applied. */
    public DataEditItem getFaceLift() {
        return getGeneralColor(BeautyMode.FACE_RESHAPER);
    }

    public DataEditItem getNoseSlim() {
        return getGeneralColor(BeautyMode.CONTOUR_NOSE);
    }

    public DataEditItem getEyeEnlarge() {
        return getGeneralColor(BeautyMode.EYE_ENLARGER);
    }

    public DataEditItem getTooth() {
        return getGeneralColor(BeautyMode.TEETH_WHITENER);
    }

    /** The double eyelid's edit (copySpecificSetting keeps it under its beauty mode), or null. */
    public DataEditItem getDoubleEyelid() {
        return getGeneralColor(BeautyMode.DOUBLE_EYELID);
    }

    /** The edit data of the feature being edited (the status manager's beauty mode), or null when it has none. */
    public EditData getEditData() {
        return editData.get(StatusManager.getInstance().getBeautyMode());
    }

    public void setEditData(EditData editData) {
        this.editData.put(StatusManager.getInstance().getBeautyMode(), editData);
    }

    /** The image the edits are applied to, or -1 when nothing is applied. */
    public long getImageId() {
        return getEditData() != null ? getEditData().getImageId() : -1;
    }

    /** The free-trial promotion page of the edit; no look or setting in the project carries one: none. */
    public String getPromotionUrl() {
        return "";
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** The event of the save under way; sent by sendSaveEvent once the save is done. */
    public void setSaveEvent(YMKSaveEvent saveEvent) {
        this.saveEvent = saveEvent;
    }

    /** Sends the pending save event, once. */
    public void sendSaveEvent() {
        if (saveEvent != null) {
            saveEvent.send();
            saveEvent = null;
        }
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

    /** The edits are a whole look as it was applied: a look is set and nothing changed since. */
    public boolean isFullTemplate() {
        return !lookGuid.isEmpty() && !modified;
    }

    /** Set on a copy shown from the result (share) page. */
    public void setFromResultPage(boolean fromResultPage) {
        this.fromResultPage = fromResultPage;
    }

    /** Whether any feature is applied: a feature's edit, the face contour, face art or a reshape. */
    public boolean hasEffect() {
        return !items.isEmpty() || highlight != null || contour != null || faceArt != null || setting != null
                || faceReshaperIntensity != 0 || eyeEnlargerIntensity != 0
                || skinSmootherIntensity > 0 || shineRemovalIntensity > 0 || teethWhitenerIntensity > 0
                || eyeBagValue > 0 || eyeSparkleValue > 0 || noseEnhanceValue > 0
                || Boolean.TRUE.equals(blemishRemoval) || Boolean.TRUE.equals(redEyeRemoval);
    }

    /** The intensity the look is applied with; -1000 or less: none set. */
    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    /** The look's strength. */
    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public int getSecondaryLevel() {
        return secondaryLevel;
    }

    public void setSecondaryLevel(int secondaryLevel) {
        this.secondaryLevel = secondaryLevel;
    }

    /** Whether the edits carry a look type (a look was applied). */
    public boolean hasLookType() {
        return hasLookType;
    }

    public void setHasLookType(boolean hasLookType) {
        this.hasLookType = hasLookType;
    }

    public Object getLookSetting() {
        return lookSetting;
    }

    public void setLookSetting(Object lookSetting) {
        this.lookSetting = lookSetting;
    }

    public int getFaceReshaperIntensity() {
        return faceReshaperIntensity;
    }

    public void setFaceReshaperIntensity(int faceReshaperIntensity) {
        this.faceReshaperIntensity = faceReshaperIntensity;
    }

    public int getEyeEnlargerIntensity() {
        return eyeEnlargerIntensity;
    }

    public void setEyeEnlargerIntensity(int eyeEnlargerIntensity) {
        this.eyeEnlargerIntensity = eyeEnlargerIntensity;
    }

    public float getSkinSmootherIntensity() {
        return skinSmootherIntensity;
    }

    public void setSkinSmootherIntensity(float skinSmootherIntensity) {
        this.skinSmootherIntensity = skinSmootherIntensity;
    }

    public float getShineRemovalIntensity() {
        return shineRemovalIntensity;
    }

    public void setShineRemovalIntensity(float shineRemovalIntensity) {
        this.shineRemovalIntensity = shineRemovalIntensity;
    }

    public float getTeethWhitenerIntensity() {
        return teethWhitenerIntensity;
    }

    public void setTeethWhitenerIntensity(float teethWhitenerIntensity) {
        this.teethWhitenerIntensity = teethWhitenerIntensity;
    }

    public float getEyeBagValue() {
        return eyeBagValue;
    }

    public void setEyeBagValue(float eyeBagValue) {
        this.eyeBagValue = eyeBagValue;
    }

    public int getEyeSparkleValue() {
        return eyeSparkleValue;
    }

    public void setEyeSparkleValue(int eyeSparkleValue) {
        this.eyeSparkleValue = eyeSparkleValue;
    }

    public int getNoseEnhanceValue() {
        return noseEnhanceValue;
    }

    public void setNoseEnhanceValue(int noseEnhanceValue) {
        this.noseEnhanceValue = noseEnhanceValue;
    }

    public Boolean getBlemishRemoval() {
        return blemishRemoval;
    }

    public void setBlemishRemoval(boolean blemishRemoval) {
        this.blemishRemoval = blemishRemoval;
    }

    public Boolean getRedEyeRemoval() {
        return redEyeRemoval;
    }

    public void setRedEyeRemoval(boolean redEyeRemoval) {
        this.redEyeRemoval = redEyeRemoval;
    }

    /** The reshape data the face reshaper runs the engine with: the edit keeps none (null). */
    public DataEditCenterSettings getFaceReshapeData() {
        return null;
    }

    /** The features a photo edit holds, each under its beauty mode. */
    public static final List<BeautyMode> EDIT_MODES = Collections.unmodifiableList(Arrays.asList(
            BeautyMode.SKIN_TONER, BeautyMode.HAIR_DYE, BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES,
            BeautyMode.EYE_LASHES, BeautyMode.BLUSH, BeautyMode.LIP_STICK, BeautyMode.EYE_BROW,
            BeautyMode.EYE_CONTACT, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE,
            BeautyMode.EARRINGS, BeautyMode.HAT));

    /** Whether the feature is applied. */
    public boolean hasMode(BeautyMode mode) {
        return items.get(mode) != null;
    }

    /** The edit of a feature, or null when the feature is not applied. */
    @SuppressWarnings("unchecked")
    public <T extends Item> T getItem(BeautyMode mode) {
        return (T) items.get(mode);
    }

    private void putItem(BeautyMode mode, Item item) {
        if (item == null) {
            items.remove(mode);
        } else {
            items.put(mode, item);
        }
    }

    /** The skin toner (foundation) edit, or null. */
    /** The foundation edit (skin toner), as the edit screen's foundation panel keeps it. */
    public SkinTonerData getSkinTonerItem() {
        Item item = items.get(BeautyMode.SKIN_TONER);
        return item instanceof SkinTonerData ? (SkinTonerData) item : null;
    }

    public void setSkinTonerItem(SkinTonerData item) {
        putItem(BeautyMode.SKIN_TONER, item);
    }

    public ColorEditItem getColorItem() {
        return getItem(BeautyMode.SKIN_TONER);
    }

    public void setColorItem(ColorEditItem skinToner) {
        putItem(BeautyMode.SKIN_TONER, skinToner);
    }

    public HairDyeEditData getHairDyeData() {
        return getItem(BeautyMode.HAIR_DYE);
    }

    public void setHairDyeData(HairDyeEditData hairDye) {
        putItem(BeautyMode.HAIR_DYE, hairDye);
    }

    public EyeShadowData getEyeShadow() {
        return getItem(BeautyMode.EYE_SHADOW);
    }

    public void setEyeShadow(EyeShadowData eyeShadow) {
        putItem(BeautyMode.EYE_SHADOW, eyeShadow);
    }

    /** The eye liner edit, or null. */
    public DataEditItem getCurrentItem() {
        return getItem(BeautyMode.EYE_LINES);
    }

    public void setCurrentItem(DataEditItem eyeLines) {
        putItem(BeautyMode.EYE_LINES, eyeLines);
    }

    public DataEditItem getEyeLashes() {
        return getItem(BeautyMode.EYE_LASHES);
    }

    public void setEyeLashes(DataEditItem eyeLashes) {
        putItem(BeautyMode.EYE_LASHES, eyeLashes);
    }

    public DataEditItem getBlush() {
        return getItem(BeautyMode.BLUSH);
    }

    public void setBlush(DataEditItem blush) {
        putItem(BeautyMode.BLUSH, blush);
    }

    public LipstickItem getLipstickItem() {
        return getItem(BeautyMode.LIP_STICK);
    }

    /** A lipstick without a palette (the panel's "none") takes the lipstick off. */
    public void setLipstickItem(LipstickItem lipstick) {
        putItem(BeautyMode.LIP_STICK, lipstick == null || TextUtils.isEmpty(lipstick.getPaletteGuid()) ? null : lipstick);
    }

    public EyebrowData getEyebrow() {
        return getItem(BeautyMode.EYE_BROW);
    }

    public void setEyebrow(EyebrowData eyebrow) {
        putItem(BeautyMode.EYE_BROW, eyebrow);
    }

    public EyeContactData getEyeContact() {
        return getItem(BeautyMode.EYE_CONTACT);
    }

    public void setEyeContact(EyeContactData eyeContact) {
        putItem(BeautyMode.EYE_CONTACT, eyeContact);
    }

    public EyeWearSettings getEyeWear() {
        return getItem(BeautyMode.EYE_WEAR);
    }

    public void setEyeWear(EyeWearSettings eyeWear) {
        putItem(BeautyMode.EYE_WEAR, eyeWear);
    }

    public HairBandSettings getHairBand() {
        return getItem(BeautyMode.HAIR_BAND);
    }

    public void setHairBand(HairBandSettings hairBand) {
        putItem(BeautyMode.HAIR_BAND, hairBand);
    }

    public NecklaceSettings getNecklace() {
        return getItem(BeautyMode.NECKLACE);
    }

    public void setNecklace(NecklaceSettings necklace) {
        putItem(BeautyMode.NECKLACE, necklace);
    }

    public EarringsSettings getEarrings() {
        return getItem(BeautyMode.EARRINGS);
    }

    public void setEarrings(EarringsSettings earrings) {
        putItem(BeautyMode.EARRINGS, earrings);
    }

    public HatSettings getHat() {
        return getItem(BeautyMode.HAT);
    }

    /** The right ear's earring; the left one is the earrings' settings themselves. */
    public DataEditCenterSettings getRightEarring() {
        return getEarrings() != null ? getEarrings().rightEarring : null;
    }

    public void setRightEarring(DataEditCenterSettings rightEarring) {
        if (getEarrings() != null) {
            getEarrings().rightEarring = rightEarring;
        }
    }

    /** Whether an accessory is shown, so its image is stamped on the photo. */
    public boolean hasAccessory() {
        return isShown(getEyeWear()) || isShown(getHairBand()) || isShown(getNecklace()) || isShown(getEarrings())
                || isShown(getRightEarring()) || isShown(getHat());
    }

    /** Whether the feature's edit is there, that is, the feature is applied. */
    public static boolean isPresent(Item item) {
        return item != null;
    }

    public static boolean isShown(DataEditCenterSettings accessory) {
        return accessory != null && accessory.isEnabled();
    }

    public void setHat(HatSettings hat) {
        putItem(BeautyMode.HAT, hat);
    }

    /** The face contour's highlight region, or null. */
    public ColorEditItem getHighlightItem() {
        return highlight;
    }

    public void setHighlightItem(ColorEditItem highlight) {
        this.highlight = highlight;
    }

    /** The face contour's contour region, or null. */
    public ColorEditItem getContourItem() {
        return contour;
    }

    public void setContourItem(ColorEditItem contour) {
        this.contour = contour;
    }

    public FaceArtData getFaceArt() {
        return faceArt;
    }

    public void setFaceArt(FaceArtData faceArt) {
        this.faceArt = faceArt;
    }

    /** The eyebrow setting of the photo edit, or null before the eyebrow panel sets one. */
    public MakeupSetting getSetting() {
        return setting;
    }

    public void setSetting(MakeupSetting setting) {
        this.setting = setting;
    }

    /** The eye colour edit in progress, or null before the panel starts one. */
    public EditSession getSession() {
        return session;
    }

    public void setSession(EditSession session) {
        this.session = session;
    }

    /**
     * The eye shadow's edited colours per layer: the eye shadow's edit when the panel set it as a
     * bundle, else null.
     */
    public DataEditBundle getBundle() {
        final Item eyeShadow = items.get(BeautyMode.EYE_SHADOW);
        return eyeShadow instanceof DataEditBundle ? (DataEditBundle) eyeShadow : null;
    }

    /** The bundle becomes the eye shadow's edit. */
    public void setBundle(DataEditBundle bundle) {
        putItem(BeautyMode.EYE_SHADOW, bundle);
    }

    /**
     * The eye shadow colours the user edits (one thing with EyeShadowData: its layers are the
     * entries): one entry per layer, each with its pattern, palette, the position of its own colour
     * and all the colours.
     */
    public static class DataEditBundle extends EyeShadowData {
        private final String editId;

        public DataEditBundle(String editId, List<Entry> entries) {
            super(SkuMetadata.NO_SKU_METADATA, entries);
            this.editId = editId;
        }

        public String getEditId() {
            return editId;
        }

        @Override
        @SuppressWarnings("unchecked")
        public List<Entry> getEntries() {
            return (List<Entry>) super.getEntries();
        }

        /** The first entry's pattern, or null when there are no entries. */
        public String getPatternId() {
            return getEntries().isEmpty() ? null : getEntries().get(0).getPatternId();
        }

        /** Each entry's own colour (the one at its colour index), in entry order. */
        public List<YMKPrimitiveData.ColorSample> collectColors() {
            List<YMKPrimitiveData.ColorSample> result = new ArrayList<>();
            for (Entry entry : getEntries()) {
                if (entry.getColorIndex() >= 0 && entry.getColorIndex() < entry.getColors().size()) {
                    result.add(entry.getColors().get(entry.getColorIndex()));
                }
            }
            return result;
        }

        /** One layer: its pattern, palette, colour index, key and colours. */
        public static class Entry extends EyeShadowData.ColorEntry {
            public Entry(String patternId, String paletteId, int colorIndex, int key,
                    List<? extends YMKPrimitiveData.Color> colors) {
                super(patternId, paletteId, colorIndex, key, colors);
            }

            public int getKey() {
                return getPosition();
            }
        }
    }

    /**
     * An edit a panel keeps while the user works on it (the eye colour panel's): the SKU, the
     * pattern and palette chosen, the colours and their intensity, and the pattern's size.
     */
    public static class EditSession {
        private final SkuMetadata skuMetadata;
        private String patternGuid;
        private String paletteGuid;
        private List<YMKPrimitiveData.Color> colors;
        private float colorIntensity;
        private float patternSize;
        private boolean dirty;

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

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        /** Whether the session shows its pattern (it has one). */
        public boolean isEnabled() {
            return !patternGuid.isEmpty();
        }

        /**
         * The photo and layers the session was drawn from, and whether it keeps its style history:
         * the stand-in engine keeps none in a session (null, no layers, false).
         */
        public Bitmap getPrimaryImage() {
            return null;
        }

        public List<Object> getLayers() {
            return Collections.emptyList();
        }

        public boolean getStyleIndex() {
            return false;
        }

        /** A session changed since it was made is no longer fresh. */
        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public boolean isFresh() {
            return !dirty;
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
        /** A pattern feature's own edit (double eyelid): its pattern, intensity and colour. */
        private String patternGuid = "";
        private float intensity;
        private YMKPrimitiveData.Color color;
        /** The face paint patterns shown together, in order. */
        private List<String> patternNames = new ArrayList<>();

        public EditData() {
            this(-1);
        }

        public EditData(long imageId) {
            this.imageId = imageId;
        }

        public EditData(String patternGuid, float intensity, YMKPrimitiveData.Color color) {
            this.imageId = -1;
            this.patternGuid = patternGuid;
            this.intensity = intensity;
            this.color = color;
        }

        public EditData(EditData other) {
            this.imageId = other.imageId;
            this.patternGuid = other.patternGuid;
            this.intensity = other.intensity;
            this.color = other.color != null ? new YMKPrimitiveData.Color(other.color) : null;
            this.patternNames = new ArrayList<>(other.patternNames);
        }

        public List<String> getPatternNames() {
            return patternNames;
        }

        public void setPatternNames(List<String> patternNames) {
            this.patternNames = new ArrayList<>(patternNames);
        }

        public long getImageId() {
            return imageId;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        public float getIntensity() {
            return intensity;
        }

        public void setIntensity(float intensity) {
            this.intensity = intensity;
        }

        public YMKPrimitiveData.Color getColor() {
            return color;
        }
    }

    /** One feature's edit: the SKU, pattern, palette and item chosen, its colours and intensity. */
    public static class DataEditItem extends Item {
        private String patternId;
        private String paletteId;
        private final String skuItemGuid;
        private String lipstickStyleId;
        private List<? extends YMKPrimitiveData.Color> colors;
        private int intensity;
        private final int shineFinish;
        private String skuSetGuid;
        private int serial;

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
            super(sku);
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.skuItemGuid = skuItemGuid;
            this.lipstickStyleId = lipstickStyleId;
            this.colors = colors != null ? colors : new ArrayList<YMKPrimitiveData.Color>();
            this.intensity = intensity;
            this.shineFinish = shineFinish;
        }

        /** An item with nothing chosen yet: no SKU, pattern or palette, and no intensity set (-1). */
        public DataEditItem() {
            this(SkuMetadata.NO_SKU_METADATA);
        }

        /** An item of the SKU with nothing of it chosen yet. */
        public DataEditItem(SkuMetadata sku) {
            this(sku, "", "", null, null, -1);
        }

        public DataEditItem(DataEditItem other) {
            this(other.getSku(), other.patternId, other.paletteId, other.skuItemGuid, other.lipstickStyleId,
                    other.colors, other.intensity, other.shineFinish);
            skuSetGuid = other.skuSetGuid;
            serial = other.serial;
        }

        /** The serial number of the item's colour (the first colour's), or 0 before one is set. */
        public int getSerial() {
            return serial;
        }

        public void setSerial(int serial) {
            this.serial = serial;
        }

        public String getPatternGuid() {
            return patternId;
        }

        /** Whether the other item is the same choice: SKU, pattern, palette, item, style, colours and strengths. */
        /**
         * The palette info of a lipstick's gloss and shimmer, in the colour picker's order (gloss,
         * intensity, granularity, density, shimmer red, green, blue); the shimmer colour goes in the
         * colour slots the picker and the live lipstick read.
         */
        public static PanelDataSource.PanelDataState.PaletteInfo createPaletteInfo(int gloss, int intensity, int granularity,
                int density, int red, int green, int blue) {
            String color = String.valueOf(android.graphics.Color.rgb(red, green, blue));
            return new PanelDataSource.PanelDataState.PaletteInfo(color, String.valueOf(gloss), color, String.valueOf(intensity),
                    String.valueOf(granularity), "", "", "", "", "", "", "", "", String.valueOf(density));
        }

        public boolean isSame(DataEditItem other) {
            return other != null && (getSku() == null ? other.getSku() == null : getSku().isSame(other.getSku()))
                    && TextUtils.equals(patternId, other.patternId)
                    && TextUtils.equals(paletteId, other.paletteId) && TextUtils.equals(skuItemGuid, other.skuItemGuid)
                    && TextUtils.equals(lipstickStyleId, other.lipstickStyleId)
                    && (colors == null ? other.colors == null : colors.equals(other.colors))
                    && intensity == other.intensity && shineFinish == other.shineFinish;
        }

        public void setPatternGuid(String patternId) {
            this.patternId = patternId;
        }

        public String getPaletteGuid() {
            return paletteId;
        }

        public void setPaletteGuid(String paletteId) {
            this.paletteId = paletteId;
        }

        public String getItemGuid() {
            return skuItemGuid;
        }

        public String getLipstickStyleId() {
            return lipstickStyleId;
        }

        public void setLipstickStyle(String lipstickStyleId) {
            this.lipstickStyleId = lipstickStyleId;
        }

        /** The colours, of the kind the caller passed in (colour samples for the panels). */
        @SuppressWarnings("unchecked")
        public <T extends YMKPrimitiveData.Color> List<T> getColors() {
            return (List<T>) colors;
        }

        public void setColors(List<? extends YMKPrimitiveData.Color> colors) {
            this.colors = colors;
        }

        /** Makes the colour the item's one colour. */
        public void setColor(YMKPrimitiveData.Color color) {
            this.colors = new ArrayList<>(Collections.singletonList(color));
        }

        /** The first of the item's colours (its main colour), or a blank one without colours. */
        public YMKPrimitiveData.Color getPrimaryColor() {
            return colors == null || colors.isEmpty() ? new YMKPrimitiveData.Color(0) : colors.get(0);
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

    /**
     * A face contour region's edit (highlight or contour): the edit item with the shape of the
     * pattern it uses and which of the colours is its own; empty until the panel chooses a colour.
     */
    public static class ColorEditItem extends DataEditItem {
        private final int makeupId;
        private final int colorIndex;

        public ColorEditItem() {
            super(SkuMetadata.NO_SKU_METADATA, "", "", null, null, 0);
            makeupId = 0;
            colorIndex = 0;
        }

        protected ColorEditItem(SkuMetadata sku, String patternId, String paletteId,
                List<? extends YMKPrimitiveData.Color> colors, int shineFinish, int makeupId, int colorIndex) {
            super(sku, patternId, paletteId, null, null, colors, shineFinish);
            this.makeupId = makeupId;
            this.colorIndex = colorIndex;
        }

        /** A region's edit with its intensity and shine (as another item of the region had them). */
        public ColorEditItem(SkuMetadata sku, String patternId, String paletteId,
                List<? extends YMKPrimitiveData.Color> colors, int intensity, int shineFinish, int makeupId, int colorIndex) {
            this(sku, patternId, paletteId, colors, shineFinish, makeupId, colorIndex);
            setIntensity(intensity);
        }

        /** The makeup item: the position of the pattern's shape. */
        public int getMakeupId() {
            return makeupId;
        }

        /** The position of the region's own colour among the colours. */
        public int getColorIndex() {
            return colorIndex;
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
        private boolean customized;
        private Object hairDyeMode;
        private boolean reversed;

        public HairDyeEditData(DataEditItem item, int shineIntensity) {
            super(item);
            this.shineIntensity = shineIntensity;
        }

        /** From the live camera's hair dye state: its shine, ombre and each colour's palette and intensity. */
        public HairDyeEditData(DataEditItem item, HairDyeState state) {
            this(item, state.params.shineIntensity);
            ombreRange = state.params.ombreRange;
            ombreLineOffset = state.params.ombreLineOffset;
            hairDyeMode = state.params.hairDyeMode;
            reversed = state.params.colorSwitched;
            for (MultiColorParams.ColorEntry entry : state.params.colorEntries) {
                paletteGuids.add(entry.paletteGuid);
                colorIntensities.add(entry.intensity);
            }
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        /** Whether the live camera's switch button swapped the order of the dye's colours. */
        public boolean isReversed() {
            return reversed;
        }

        /** The dye's pattern, as the stylist styles it. */
        public SkuUnit2.Pattern2 getPattern() {
            return new SkuUnit2.Pattern2(SkuUnit2.Palette.NONE, getSku(), getPatternGuid(), BeautyMode.HAIR_DYE);
        }

        /** The engine's hair dye mode of the live camera's dye, or null for the plain one. */
        public Object getHairDyeMode() {
            return hairDyeMode;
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

        /** The SKUs of the hair dye's colours (each palette's SKU once), or its own SKU for one colour. */
        public List<String> getGuids() {
            final Set<String> guids = new LinkedHashSet<>();
            for (String paletteGuid : paletteGuids) {
                final String skuGuid = SkuTemplateUtils.getSkuGuid(paletteGuid);
                if (!TextUtils.isEmpty(skuGuid)) {
                    guids.add(skuGuid);
                }
            }
            if (guids.isEmpty() && getSku() != null && !TextUtils.isEmpty(getSku().getGuid())) {
                guids.add(getSku().getGuid());
            }
            return new ArrayList<>(guids);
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

        /** Whether the user changed the colours in the colour picker. */
        public boolean isCustomized() {
            return customized;
        }

        public void setCustomized(boolean customized) {
            this.customized = customized;
        }
    }

    /** The edit of one feature: what every feature's data has in common. */
    public abstract static class Item implements Cloneable {
        private final SkuMetadata sku;

        protected Item(SkuMetadata sku) {
            this.sku = sku;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        /** A copy of the same type, whose setters change it alone. */
        @SuppressWarnings("unchecked")
        <T extends Item> T copy() {
            try {
                return (T) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Eye shadow: its SKU and one item per layer; as an edit item, its first layer's pattern, palette, colours and intensity. */
    public static class EyeShadowData extends DataEditItem {
        private List<Item> items;

        /** No SKU and no layers (the panel's edit before its first pick). */
        public EyeShadowData() {
            this(SkuMetadata.NO_SKU_METADATA, new ArrayList<Item>());
        }

        public EyeShadowData(SkuMetadata sku, List<? extends Item> items) {
            super(sku, items.isEmpty() ? "" : items.get(0).getPatternId(), items.isEmpty() ? "" : items.get(0).getPaletteId(), null,
                    items.isEmpty() ? null : items.get(0).getColors(), items.isEmpty() ? 0 : items.get(0).getIntensity());
            this.items = new ArrayList<>(items);
        }

        public List<Item> getLayers() {
            return items;
        }

        /** The layers that are colour entries (one per colour the user edits), in order. */
        public List<? extends ColorEntry> getEntries() {
            final List<ColorEntry> entries = new ArrayList<>();
            for (Item item : items) {
                if (item instanceof ColorEntry) {
                    entries.add((ColorEntry) item);
                }
            }
            return entries;
        }

        /** The colour entries become the layers. */
        public void setEntries(List<? extends ColorEntry> entries) {
            setLayers(entries);
        }

        /**
         * One colour the user edits on a layer: its pattern, palette, the index of its own colour
         * among all the colours, and its position in the palette's order.
         */
        public static class ColorEntry extends Item {
            private final int colorIndex;
            private final int position;
            private final List<YMKPrimitiveData.ColorSample> samples;

            @SuppressWarnings("unchecked")
            public ColorEntry(String patternGuid, String paletteGuid, int colorIndex, int position,
                    List<? extends YMKPrimitiveData.Color> colors) {
                super(patternGuid, paletteGuid, toSamples(colors), 0, 0);
                this.colorIndex = colorIndex;
                this.position = position;
                this.samples = (List<YMKPrimitiveData.ColorSample>) super.getColors();
            }

            private static List<YMKPrimitiveData.ColorSample> toSamples(List<? extends YMKPrimitiveData.Color> colors) {
                final List<YMKPrimitiveData.ColorSample> samples = new ArrayList<>();
                if (colors != null) {
                    for (YMKPrimitiveData.Color color : colors) {
                        samples.add(color instanceof YMKPrimitiveData.ColorSample
                                ? (YMKPrimitiveData.ColorSample) color : new YMKPrimitiveData.ColorSample(color));
                    }
                }
                return samples;
            }

            public String getPatternGuid() {
                return getPatternId();
            }

            public String getPaletteGuid() {
                return getPaletteId();
            }

            public int getColorIndex() {
                return colorIndex;
            }

            public int getPosition() {
                return position;
            }

            @Override
            public List<YMKPrimitiveData.ColorSample> getColors() {
                return samples;
            }

            /** The same pattern, palette, colour index, position and colours. */
            public boolean isSame(ColorEntry other) {
                return other != null && TextUtils.equals(getPatternId(), other.getPatternId())
                        && TextUtils.equals(getPaletteId(), other.getPaletteId()) && colorIndex == other.colorIndex
                        && position == other.position && samples.equals(other.samples);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        <T extends DataEditCenter.Item> T copy() {
            EyeShadowData copy = super.copy();
            copy.items = new ArrayList<>(items);
            return (T) copy;
        }

        protected void setLayers(List<? extends Item> layers) {
            items.clear();
            items.addAll(layers);
        }

        /** Applied once a SKU is chosen and a layer is set. */
        public boolean isApplied() {
            return getSku() != null && getSku() != SkuMetadata.NO_SKU_METADATA && !items.isEmpty();
        }

        /** The first layer's palette, or null without layers. */
        public String getPaletteId() {
            return items.isEmpty() ? null : items.get(0).getPaletteId();
        }

        /** One layer: its pattern, palette, colours, intensity and shimmer. */
        public static class Item {
            private final String patternId;
            private final String paletteId;
            private final List<? extends YMKPrimitiveData.Color> colors;
            private final int intensity;
            private final int shimmer;
            private final String colorId;

            public Item(String patternId, String paletteId, List<? extends YMKPrimitiveData.Color> colors, int intensity,
                    int shimmer) {
                this(patternId, paletteId, colors, intensity, shimmer, null);
            }

            /** With the layer's colour id (the SKU item guid of its colour). */
            public Item(String patternId, String paletteId, List<? extends YMKPrimitiveData.Color> colors, int intensity,
                    int shimmer, String colorId) {
                this.colorId = colorId;
                this.patternId = patternId;
                this.paletteId = paletteId;
                this.colors = colors;
                this.intensity = intensity;
                this.shimmer = shimmer;
            }

            public String getPatternId() {
                return patternId;
            }

            public String getPaletteId() {
                return paletteId;
            }

            public List<? extends YMKPrimitiveData.Color> getColors() {
                return colors;
            }

            public int getIntensity() {
                return intensity;
            }

            public int getShimmer() {
                return shimmer;
            }

            public String getColorId() {
                return colorId;
            }
        }
    }

    /** A lipstick's shimmer: its intensity, granularity, density and colour. */
    public static class ShineSettings {
        private final int intensity;
        private final int granularity;
        private final int density;
        private final int color;

        public ShineSettings(int intensity, int granularity, int density, int color) {
            this.intensity = intensity;
            this.granularity = granularity;
            this.density = density;
            this.color = color;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getGranularity() {
            return granularity;
        }

        public int getDensity() {
            return density;
        }

        public int getColor() {
            return color;
        }
    }

    /** Lipstick: the edit item with the palette's lipstick type and texture, its gloss and shimmer. */
    public static class LipstickItem extends DataEditItem {
        private final String lipstickType;
        private final LipstickTextureData texture;
        private int glossLevel;
        private ShineSettings shineSettings;

        public LipstickItem(SkuMetadata sku, String patternId, String paletteId, String lipstickStyleId,
                List<? extends YMKPrimitiveData.Color> colors, int shineFinish, String lipstickType,
                LipstickTextureData texture) {
            super(sku, patternId, paletteId, null, lipstickStyleId, colors, shineFinish);
            this.lipstickType = lipstickType;
            this.texture = texture;
        }

        public String getLipstickType() {
            return lipstickType;
        }

        public LipstickTextureData getTexture() {
            return texture;
        }

        public void setGlossLevel(int glossLevel) {
            this.glossLevel = glossLevel;
        }

        public void setShineSettings(ShineSettings shineSettings) {
            this.shineSettings = shineSettings;
        }

        /** The gloss and shimmer as the panel data stores a palette's (PaletteInfo's slots 1-4 and 13). */
        public PanelDataSource.PanelDataState.PaletteInfo getPaletteInfo() {
            final String[] values = new String[14];
            values[1] = String.valueOf(glossLevel);
            if (shineSettings != null) {
                values[2] = String.valueOf(shineSettings.getColor());
                values[3] = String.valueOf(shineSettings.getIntensity());
                values[4] = String.valueOf(shineSettings.getGranularity());
                values[13] = String.valueOf(shineSettings.getDensity());
            }
            return new PanelDataSource.PanelDataState.PaletteInfo(values);
        }
    }

    /** A lipstick palette's texture: its id, gloss and shimmer. */
    public static class LipstickTextureData {
        private final String textureId;
        private final String gloss;
        private final String shimmerColor;
        private final String shimmerIntensity;

        public LipstickTextureData(String textureId, String gloss, String shimmerColor, String shimmerIntensity) {
            this.textureId = textureId;
            this.gloss = gloss;
            this.shimmerColor = shimmerColor;
            this.shimmerIntensity = shimmerIntensity;
        }

        public String getTextureId() {
            return textureId;
        }

        public String getGloss() {
            return gloss;
        }

        public String getShimmerColor() {
            return shimmerColor;
        }

        public String getShimmerIntensity() {
            return shimmerIntensity;
        }
    }

    /**
     * Eyebrow: the edit item with the brow's mode, placement, size, shape, thickness and weight,
     * first taken from the live camera's eyebrow setting (none: all 0).
     */
    public static class EyebrowData extends DataEditItem {
        private int mode;
        private int positionX;
        private int positionY;
        private int width;
        private int height;
        private int shape;
        private int thickness;
        private float weight;

        public EyebrowData(SkuMetadata sku, String patternId, String paletteId,
                List<? extends YMKPrimitiveData.Color> colors, int shineFinish, EyebrowSetting setting) {
            super(sku, patternId, paletteId, null, null, colors, shineFinish);
            if (setting != null) {
                positionX = Math.round(setting.positionX);
                positionY = Math.round(setting.positionY);
                width = Math.round(setting.width);
                height = Math.round(setting.height);
                shape = setting.shape;
                thickness = Math.round(setting.thickness);
                setIntensity(setting.intensity);
            }
        }

        /** Whether a brow is applied: a pattern is chosen. */
        public boolean hasEffect() {
            return !TextUtils.isEmpty(getPatternGuid());
        }

        /** A 3D brow: its mode is another than the original (2D) brow's. */
        public boolean isThreeD() {
            return mode != YMKPrimitiveData.EyebrowMode.ORIGINAL.getMode();
        }

        /** The guid of the eyebrow's SKU, or "" without one. */
        public String getSkuId() {
            return getSku() != null ? getSku().getGuid() : "";
        }

        public int getMode() {
            return mode;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        public int getPositionX() {
            return positionX;
        }

        public void setPositionX(int positionX) {
            this.positionX = positionX;
        }

        public int getPositionY() {
            return positionY;
        }

        public void setPositionY(int positionY) {
            this.positionY = positionY;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getShape() {
            return shape;
        }

        public void setShape(int shape) {
            this.shape = shape;
        }

        public int getThickness() {
            return thickness;
        }

        public void setThickness(int thickness) {
            this.thickness = thickness;
        }

        public float getWeight() {
            return weight;
        }

        public void setWeight(float weight) {
            this.weight = weight;
        }

        /** The engine's brow (EyebrowSetting) holds no intensity for hiding the own brow: none (0). */
        public int getHiddenIntensity() {
            return 0;
        }
    }

    /** Eye contact lenses: the edit item with the lens setting. */
    public static class EyeContactData extends DataEditItem {
        private final Object setting;
        private String name;

        public EyeContactData(SkuMetadata sku, String patternId, String paletteId,
                List<? extends YMKPrimitiveData.Color> colors, int shineFinish, Object setting) {
            super(sku, patternId, paletteId, null, null, colors, shineFinish);
            this.setting = setting;
        }

        public Object getSetting() {
            return setting;
        }

        /** The name the panel gives the entry (its first colour's serial number), or null. */
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /** The edit holds no lens size of its own: 0. */
        public float getSize() {
            return 0f;
        }
    }

    /** Skin toner (foundation): the edit item with how its intensity is applied. */
    public static class SkinTonerData extends ColorEditItem {
        private YMKPrimitiveData.FoundationIntensityMode intensityMode;

        /** The edit panel's foundation of this SKU; palette, colour and intensity are set after. */
        public SkinTonerData(SkuMetadata sku) {
            this(sku, "", Collections.emptyList(), 0, YMKPrimitiveData.FoundationIntensityMode.NORMAL);
        }

        public SkinTonerData(SkuMetadata sku, String paletteId, List<? extends YMKPrimitiveData.Color> colors,
                int shineFinish, YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            super(sku, "", paletteId, colors, shineFinish, 0, 0);
            this.intensityMode = intensityMode;
        }

        public YMKPrimitiveData.FoundationIntensityMode getIntensityMode() {
            return intensityMode;
        }

        public void setIntensityMode(YMKPrimitiveData.FoundationIntensityMode intensityMode) {
            this.intensityMode = intensityMode;
        }

        public void setColor(YMKPrimitiveData.Color color) {
            setColors(Collections.singletonList(color));
        }
    }

    /** One face contour region from the live camera: the region's edit with its mode and blend. */
    public static class FaceContourData extends ColorEditItem {
        private final int contourMode;
        private final int blendIndex;

        public FaceContourData(SkuMetadata sku, String patternId, String paletteId,
                List<? extends YMKPrimitiveData.Color> colors, int shineFinish, int contourMode, int shapeIndex,
                int blendIndex) {
            super(sku, patternId, paletteId, colors, shineFinish, shapeIndex, 0);
            this.contourMode = contourMode;
            this.blendIndex = blendIndex;
        }

        public int getContourMode() {
            return contourMode;
        }

        public int getBlendIndex() {
            return blendIndex;
        }
    }

    /** Face art: the patterns of its layers; an edit item with no SKU, pattern or colours of its own. */
    public static class FaceArtData extends DataEditItem {
        private final List<String> patternIds = new ArrayList<>();

        public void addPatternId(String patternId) {
            patternIds.add(patternId);
        }

        public List<String> getGuids() {
            return patternIds;
        }
    }

    /**
     * An accessory: its SKU, item (pattern), where it is drawn and whether it is on (shown). Its mask is
     * the one the stylist keeps for the item (Stylist.setMask); the settings hold none of their own.
     */
    public static class DataEditCenterSettings extends DataEditItem {
        private final boolean enabled;
        private AccessoryPlacement placement;
        private boolean fixedScale;

        public DataEditCenterSettings(SkuMetadata sku, String patternGuid, AccessoryPlacement placement, boolean enabled) {
            super(sku);
            setPatternGuid(patternGuid);
            this.placement = placement != null ? placement : new AccessoryPlacement();
            this.enabled = enabled;
        }

        /** Where the engine placed the accessory's image on the photo, and its scale. */
        public AccessoryPlacement getPlacement() {
            return placement;
        }

        public void setPlacement(AccessoryPlacement placement) {
            this.placement = placement;
        }

        /** Whether the placement's scale is kept when the image is stamped at another size. */
        public boolean isFixedScale() {
            return fixedScale;
        }

        public void setFixedScale(boolean fixedScale) {
            this.fixedScale = fixedScale;
        }

        /** The settings hold no mask of their own: none. */
        public YMKPrimitiveData.Mask getMask() {
            return null;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    public static class EyeWearSettings extends DataEditCenterSettings {
        public EyeWearSettings(SkuMetadata sku, String patternGuid, AccessoryPlacement placement, boolean enabled) {
            super(sku, patternGuid, placement, enabled);
        }
    }

    public static class HairBandSettings extends DataEditCenterSettings {
        public HairBandSettings(SkuMetadata sku, String patternGuid, AccessoryPlacement placement, boolean enabled) {
            super(sku, patternGuid, placement, enabled);
        }
    }

    public static class NecklaceSettings extends DataEditCenterSettings {
        public NecklaceSettings(SkuMetadata sku, String patternGuid, AccessoryPlacement placement, boolean enabled) {
            super(sku, patternGuid, placement, enabled);
        }
    }

    public static class HatSettings extends DataEditCenterSettings {
        public HatSettings(SkuMetadata sku, String patternGuid, AccessoryPlacement placement, boolean enabled) {
            super(sku, patternGuid, placement, enabled);
        }
    }

    /** Earrings: one placement per ear, and whether each ear is on and shown. */
    public static class EarringsSettings extends DataEditCenterSettings {
        private DataEditCenterSettings rightEarring;
        private final boolean rightEnabled;
        private final boolean leftShown;
        private final boolean rightShown;

        public EarringsSettings(SkuMetadata sku, String patternGuid, AccessoryPlacement leftPlacement,
                AccessoryPlacement rightPlacement, boolean leftEnabled, boolean rightEnabled, boolean leftShown,
                boolean rightShown) {
            super(sku, patternGuid, leftPlacement, leftEnabled);
            this.rightEarring = new DataEditCenterSettings(sku, patternGuid, rightPlacement, rightEnabled);
            this.rightEnabled = rightEnabled;
            this.leftShown = leftShown;
            this.rightShown = rightShown;
        }

        public boolean isRightEnabled() {
            return rightEnabled;
        }

        public boolean isLeftShown() {
            return leftShown;
        }

        public boolean isRightShown() {
            return rightShown;
        }
    }

    /**
     * The eyebrow of a photo edit: the edit item with its colour and shape intensities, the 3D
     * brow's arch, thickness, shape and offsets, its mode and position, and which of colour and
     * pattern the user locked.
     */
    public static class MakeupSetting extends DataEditItem {
        private float colorIntensity;
        private final int shapeIntensity;
        private int arch;
        private int thickness;
        private int shape3d;
        private int browLeftRight;
        private int browTopBottom;
        private final int browMode;
        private final int leftRightPosition;
        private final int topBottomPosition;
        private final boolean colorLocked;
        private final boolean patternLocked;

        public MakeupSetting(SkuMetadata sku, String patternGuid, String paletteGuid,
                List<? extends YMKPrimitiveData.Color> colors, float colorIntensity, int arch, int thickness,
                int browLeftRight, int browTopBottom, int shapeIntensity, int browMode, int leftRightPosition,
                int topBottomPosition, boolean colorLocked, boolean patternLocked) {
            super(sku, patternGuid, paletteGuid, null, null, colors, 0);
            this.colorIntensity = colorIntensity;
            this.shapeIntensity = shapeIntensity;
            this.arch = arch;
            this.thickness = thickness;
            this.browLeftRight = browLeftRight;
            this.browTopBottom = browTopBottom;
            this.browMode = browMode;
            this.leftRightPosition = leftRightPosition;
            this.topBottomPosition = topBottomPosition;
            this.colorLocked = colorLocked;
            this.patternLocked = patternLocked;
        }

        /** A 2D eyebrow: no 3D shape, mode or position. */
        public MakeupSetting(SkuMetadata sku, String patternGuid, String paletteGuid,
                List<? extends YMKPrimitiveData.Color> colors, float colorIntensity, int shapeIntensity) {
            this(sku, patternGuid, paletteGuid, colors, colorIntensity, 0, 0, 0, 0, shapeIntensity, -1, -1000, -1000,
                    false, false);
        }

        public MakeupSetting(MakeupSetting other) {
            this(other.getSku(), other.getPatternGuid(), other.getPaletteGuid(), other.getColors(),
                    other.colorIntensity, other.arch, other.thickness, other.browLeftRight, other.browTopBottom,
                    other.shapeIntensity, other.browMode, other.leftRightPosition, other.topBottomPosition,
                    other.colorLocked, other.patternLocked);
            shape3d = other.shape3d;
        }

        public float getColorIntensity() {
            return colorIntensity;
        }

        public void setColorIntensity(float colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public int getShapeIntensity() {
            return shapeIntensity;
        }

        public int getArch() {
            return arch;
        }

        public void setArch(int arch) {
            this.arch = arch;
        }

        public int getThickness() {
            return thickness;
        }

        public void setThickness(int thickness) {
            this.thickness = thickness;
        }

        public int get3dShape() {
            return shape3d;
        }

        public void set3dShape(int shape3d) {
            this.shape3d = shape3d;
        }

        public int getBrowLeftRight() {
            return browLeftRight;
        }

        public void setBrowLeftRight(int browLeftRight) {
            this.browLeftRight = browLeftRight;
        }

        public int getBrowTopBottom() {
            return browTopBottom;
        }

        public void setBrowTopBottom(int browTopBottom) {
            this.browTopBottom = browTopBottom;
        }

        public int getBrowMode() {
            return browMode;
        }

        /** A 3D eyebrow: one with a brow mode (the 2D constructor sets none, -1). */
        public boolean is3d() {
            return browMode != -1;
        }

        public int getLeftRightPosition() {
            return leftRightPosition;
        }

        public int getTopBottomPosition() {
            return topBottomPosition;
        }

        public boolean isColorLocked() {
            return colorLocked;
        }

        public boolean isPatternLocked() {
            return patternLocked;
        }
    }
}
