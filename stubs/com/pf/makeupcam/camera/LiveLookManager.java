// Stand-in for the maker's com.pf.makeupcam.camera.LiveLookManager: the live camera's makeup
// state (per beauty mode: pattern, palette, SKU, colours, intensity, state object) and its
// current look. It holds and hands back what the panels set; one state per setting control key.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LiveLookManager {

    private static final String DEFAULT_KEY = "";
    private static final int DEFAULT_INTENSITY = 50;
    private static final Map<String, LiveLookManager> MANAGERS = new HashMap<>();
    private static String settingControlKey = DEFAULT_KEY;

    private final Map<BeautyMode, ModeState> states = new EnumMap<>(BeautyMode.class);
    private final Map<String, Boolean> colorSwitched = new HashMap<>();
    private final Map<String, Boolean> clockwise = new HashMap<>();
    private YMKPrimitiveData.Look currentLook = YMKPrimitiveData.Look.EMPTY;
    private String lookGuid = "";
    private String savedLookId = "";
    private Object lookInfo;
    private String skinCareBrandId = "";
    private String skinCareProductId = "";
    private boolean modified;
    private EyebrowSetting eyebrowSetting;
    /** Set while the live makeup is switched off. */
    public boolean disabled;

    private static final class ModeState {
        String patternGuid = "";
        String paletteGuid = "";
        String skuSetGuid = "";
        String skuItemGuid = "";
        String lookGuid = "";
        String lutName = "";
        List<YMKPrimitiveData.Color> colors = Collections.emptyList();
        int intensity = -1;
        Object makeupState;
    }

    public static synchronized LiveLookManager getInstance() {
        LiveLookManager manager = MANAGERS.get(settingControlKey);
        if (manager == null) {
            manager = new LiveLookManager();
            MANAGERS.put(settingControlKey, manager);
        }
        return manager;
    }

    /** Screens with their own live settings (shop, preview, AI BA) switch to their key. */
    public static synchronized void setSettingControlKey(String key) {
        settingControlKey = key == null ? DEFAULT_KEY : key;
    }

    public static synchronized void clearSettingControlKey() {
        settingControlKey = DEFAULT_KEY;
    }

    /** The live settings of the default key (the plain camera's), whichever key is in use. */
    public static synchronized LiveLookManager getDefault() {
        LiveLookManager manager = MANAGERS.get(DEFAULT_KEY);
        if (manager == null) {
            manager = new LiveLookManager();
            MANAGERS.put(DEFAULT_KEY, manager);
        }
        return manager;
    }

    /** Drops the default state, so the camera starts with no makeup. */
    public static synchronized void restoreDefault() {
        MANAGERS.remove(DEFAULT_KEY);
    }

    public static int getDefaultIntensity(BeautyMode mode) {
        return DEFAULT_INTENSITY;
    }

    public static int getDefaultShineFinish(BeautyMode mode) {
        return 0;
    }

    public static int getPatternIndex(BeautyMode mode) {
        return 0;
    }

    private ModeState state(BeautyMode mode) {
        ModeState state = states.get(mode);
        if (state == null) {
            state = new ModeState();
            states.put(mode, state);
        }
        return state;
    }

    @SuppressWarnings("unchecked")
    public <T> T getMakeupState(BeautyMode mode) {
        return (T) state(mode).makeupState;
    }

    public void setMakeupState(BeautyMode mode, Object makeupState) {
        state(mode).makeupState = makeupState;
        modified = true;
    }

    public String getPatternGuid(BeautyMode mode) {
        return state(mode).patternGuid;
    }

    public void setPatternGuid(BeautyMode mode, String guid) {
        state(mode).patternGuid = guid;
    }

    public String getPaletteGuid(BeautyMode mode) {
        return state(mode).paletteGuid;
    }

    public String getAppliedGuid(BeautyMode mode) {
        return state(mode).skuItemGuid;
    }

    public void setSkuSetGuid(BeautyMode mode, String guid) {
        state(mode).skuSetGuid = guid;
    }

    public String getSeriesId(BeautyMode mode) {
        return state(mode).skuSetGuid;
    }

    public String getSkuItemGuid(BeautyMode mode) {
        return state(mode).skuItemGuid;
    }

    public void setSkuItemGuid(BeautyMode mode, String guid) {
        state(mode).skuItemGuid = guid;
    }

    public String getLookGuid(BeautyMode mode) {
        return state(mode).lookGuid;
    }

    public void setLookGuid(BeautyMode mode, String guid) {
        state(mode).lookGuid = guid;
    }

    public void setLutName(BeautyMode mode, String lutName) {
        state(mode).lutName = lutName;
    }

    public List<YMKPrimitiveData.Color> getColors(BeautyMode mode) {
        return state(mode).colors;
    }

    public YMKPrimitiveData.Color getColor(BeautyMode mode) {
        List<YMKPrimitiveData.Color> colors = state(mode).colors;
        return colors.isEmpty() ? null : colors.get(0);
    }

    public void setColor(BeautyMode mode, YMKPrimitiveData.Color color) {
        state(mode).colors = color == null ? Collections.<YMKPrimitiveData.Color>emptyList()
                : Collections.singletonList(color);
    }

    public int getIntensity(BeautyMode mode) {
        int intensity = state(mode).intensity;
        return intensity < 0 ? getDefaultIntensity(mode) : intensity;
    }

    public void setIntensity(BeautyMode mode, int intensity) {
        state(mode).intensity = intensity;
    }

    public boolean isEnabled(BeautyMode mode) {
        ModeState state = states.get(mode);
        return state != null && (!state.paletteGuid.isEmpty() || !state.colors.isEmpty()
                || state.makeupState != null);
    }

    public Set<BeautyMode> getAppliedModes() {
        Set<BeautyMode> modes = new HashSet<>();
        for (BeautyMode mode : states.keySet()) {
            if (isEnabled(mode)) {
                modes.add(mode);
            }
        }
        return modes;
    }

    public void resetMode(BeautyMode mode) {
        states.remove(mode);
    }

    public void clear() {
        states.clear();
        currentLook = YMKPrimitiveData.Look.EMPTY;
        lookGuid = "";
    }

    /** Keeps the state of each mode that the effect task sets (called by the engine stand-in and by PanelDataCenter.setLiveSetting). */
    public void record(ApplyEffectCtrl.EffectTask task) {
        if (task.isRemoval()) {
            resetMode(task.getBeautyMode());
            return;
        }
        ModeState state = state(task.getBeautyMode());
        state.patternGuid = task.getPatternGuid();
        state.paletteGuid = task.getPaletteGuid();
        state.colors = task.getColors();
        if (task.getIntensity() >= 0) {
            state.intensity = task.getIntensity();
        }
        if (task.getMakeupState() != null) {
            state.makeupState = task.getMakeupState();
        }
        if (task.eyebrowSetting != null) {
            eyebrowSetting = task.eyebrowSetting;
        }
        modified = true;
    }

    public String getFaceContourName(BeautyMode mode) {
        return state(mode).paletteGuid;
    }

    public MakeupColorSet getColorSet(BeautyMode mode) {
        Object state = state(mode).makeupState;
        return state instanceof MakeupColorSet ? (MakeupColorSet) state : null;
    }

    public EyebrowSetting getEyebrowSetting() {
        return eyebrowSetting;
    }

    public Object getEyeContactSetting() {
        return state(BeautyMode.EYE_CONTACT).makeupState;
    }

    /** The hair dye mode of a palette: 0, the plain one, in this build. */
    public int getHairDyeMode(String paletteGuid) {
        return 0;
    }

    public void notifyChanged(BeautyMode mode) {
        modified = true;
    }

    /** Asks the engine to draw the live settings again: the stand-in draws nothing. */
    public void apply() {
    }

    public void applyMakeup(boolean animate) {
    }

    public YMKPrimitiveData.Look getCurrentLook() {
        return currentLook;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    public YMKPrimitiveData.LookType getLookType() {
        return lookGuid.isEmpty() ? YMKPrimitiveData.LookType.NONE : YMKPrimitiveData.LookType.APPLIED;
    }

    /** The look's levels (a look has one level here). */
    public int getLevel() {
        return isLookApplied() ? 1 : 0;
    }

    public int getSecondaryLevel() {
        return 0;
    }

    public boolean isLookApplied() {
        return !lookGuid.isEmpty();
    }

    public boolean isLookApplied(BeautyMode mode) {
        return !state(mode).lookGuid.isEmpty();
    }

    public boolean isLookEnabled() {
        return !currentLook.equals(YMKPrimitiveData.Look.EMPTY);
    }

    public void applyLook(String guid) {
        lookGuid = guid == null ? "" : guid;
    }

    public void setLookInfo(Object info) {
        lookInfo = info;
    }

    public Object getLookSetting() {
        return lookInfo;
    }

    public void setSavedLookId(String id) {
        savedLookId = id;
    }

    public boolean isColorSwitched(String paletteGuid) {
        return Boolean.TRUE.equals(colorSwitched.get(paletteGuid));
    }

    public void setColorSwitched(String paletteGuid, boolean switched) {
        colorSwitched.put(paletteGuid, switched);
    }

    public boolean isClockwise(String colorGuid) {
        return Boolean.TRUE.equals(clockwise.get(colorGuid));
    }

    public void setClockwise(String colorGuid, boolean value) {
        clockwise.put(colorGuid, value);
    }

    public void setSkinCareProduct(String brandId, String productId) {
        skinCareBrandId = brandId;
        skinCareProductId = productId;
    }

    public String getSkinCareBrandId() {
        return skinCareBrandId;
    }

    public String getSkinCareProductId() {
        return skinCareProductId;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }
}
