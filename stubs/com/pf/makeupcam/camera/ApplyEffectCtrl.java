// Stand-in for the maker's com.pf.makeupcam.camera.ApplyEffectCtrl: the live camera's apply-effect
// front. One builder (EffectBuilder, from newEffectBuilder()) describes an effect for one beauty
// mode; build() gives an EffectTask; apply(task) hands it to the live makeup engine stand-in
// (LiveMakeupCtrl), which keeps it as the mode's applied effect and reports it applied.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class ApplyEffectCtrl {

    /** The beauty modes the live camera draws. */
    public static final Collection<BeautyMode> CAMERA_MODES = ImmutableList.of(BeautyMode.LIP_STICK,
            BeautyMode.EYE_SHADOW, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW,
            BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.FACE_CONTOUR, BeautyMode.EYE_CONTACT,
            BeautyMode.HAIR_DYE);

    /** Camera modes that a look leaves alone: hair dye is switched on its own (LiveSettings). */
    public static final Collection<BeautyMode> EXCLUDED_MODES = ImmutableList.of(BeautyMode.HAIR_DYE);

    private final LiveMakeupCtrl makeupCtrl;

    public ApplyEffectCtrl(LiveMakeupCtrl makeupCtrl) {
        this.makeupCtrl = makeupCtrl;
        makeupCtrl.applyEffectCtrl = this;
    }

    public LiveMakeupCtrl getMakeupCtrl() {
        return makeupCtrl;
    }

    private final LiveSettings liveSettings = new LiveSettings();

    /** The optional effects the live engine draws. */
    public LiveSettings getLiveSettings() {
        return liveSettings;
    }

    public static class LiveSettings {
        boolean hairDyeEnabled;

        public void setHairDyeEnabled(boolean enabled) {
            hairDyeEnabled = enabled;
        }
    }

    /** The stand-in engine holds no SKU action of its own (typed by the caller): null, which SkuUnit takes as "use its default". */
    public <T> T getSkuSource() {
        return null;
    }

    public EffectBuilder newEffectBuilder() {
        EffectBuilder builder = new EffectBuilder();
        builder.task.owner = this;
        return builder;
    }

    /** Applies the task on the live engine; the future gives the task back once it is applied. */
    public ListenableFuture<EffectTask> apply(EffectTask task) {
        makeupCtrl.applyEffect(task);
        return Futures.immediateFuture(task);
    }

    /** Waits until the given apply has reached the engine. */
    public void syncApply(ListenableFuture<EffectTask> applying) {
        Futures.getUnchecked(applying);
    }

    /** The engine's hint overlay; the stand-in engine draws none. */
    public HintView getHintView() {
        return null;
    }

    public interface HintView {
        void showHint(int textResId);
    }

    /** What the engine is asked to draw for one beauty mode. */
    public static class EffectTask {
        ApplyEffectCtrl owner;
        BeautyMode beautyMode = BeautyMode.UNDEFINED;
        String patternGuid = "";
        String paletteGuid = "";
        String skuSetGuid = "";
        List<YMKPrimitiveData.Color> colors = Collections.emptyList();
        int intensity = -1;
        int colorIndex;
        boolean enabled = true;
        /** The mode's state object (a MakeupState, a MakeupColorSet...), as LiveLookManager keeps it. */
        Object makeupState;
        EffectParams effectParams;
        EyebrowSetting eyebrowSetting;
        /** A look's task: the look's guid and the effects of its modes (null: a task of one mode). */
        String lookGuid;
        List<EffectTask> lookEffects = Collections.emptyList();

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public String getSkuSetGuid() {
            return skuSetGuid;
        }

        public List<YMKPrimitiveData.Color> getColors() {
            return colors;
        }

        public int getIntensity() {
            return intensity;
        }

        public Object getMakeupState() {
            return makeupState;
        }

        /** The guid of the look this task draws, or null for a task of one mode. */
        public String getLookGuid() {
            return lookGuid;
        }

        /** True when the task takes the mode's effect off. */
        public boolean isRemoval() {
            return !enabled;
        }

        /** Applies this task on the engine whose ctrl built it. */
        public void apply() {
            if (owner != null) {
                owner.makeupCtrl.applyEffect(this);
            }
        }
    }

    public static class EffectBuilder {
        private final EffectTask task = new EffectTask();
        private final List<Object> extras = new ArrayList<>();

        public EffectBuilder setBeautyMode(BeautyMode mode) {
            task.beautyMode = mode;
            return this;
        }

        public EffectBuilder setPatternGuid(String guid) {
            task.patternGuid = guid == null ? "" : guid;
            return this;
        }

        public EffectBuilder setPaletteGuid(String guid) {
            task.paletteGuid = guid == null ? "" : guid;
            return this;
        }

        public EffectBuilder setSkuSetGuid(String guid) {
            task.skuSetGuid = guid;
            return this;
        }

        public EffectBuilder setColors(List<? extends YMKPrimitiveData.Color> colors) {
            task.colors = new ArrayList<>(colors);
            return this;
        }

        public EffectBuilder setIntensity(int intensity) {
            task.intensity = intensity;
            return this;
        }

        public EffectBuilder setColorIndex(int index) {
            task.colorIndex = index;
            return this;
        }

        public EffectBuilder setEnabled(boolean enabled) {
            task.enabled = enabled;
            return this;
        }

        public EffectBuilder setMakeupState(MakeupState state) {
            task.makeupState = state;
            return this;
        }

        /** The mode's engine setting as the panels keep it (a MakeupState, a MakeupColorSet...). */
        public EffectBuilder setSetting(Object setting) {
            task.makeupState = setting;
            return this;
        }

        /** Makes the task draw a whole look: each of its modes' effects, applied together. */
        public EffectBuilder setLook(String lookGuid, List<EffectTask> effects) {
            task.lookGuid = lookGuid;
            task.lookEffects = new ArrayList<>(effects);
            return this;
        }

        public EffectBuilder setEffectParams(EffectParams params) {
            task.effectParams = params;
            return this;
        }

        /** Further engine settings the caller hands on (session, options, layer, sub types...). */
        private EffectBuilder extra(Object... values) {
            extras.addAll(Arrays.asList(values));
            return this;
        }

        public EffectBuilder setSession(Object session) {
            return extra(session);
        }

        public EffectBuilder setOptions(Object options) {
            return extra(options);
        }

        public EffectBuilder setLayer(String layer) {
            return extra(layer);
        }

        public EffectBuilder setSubTypes(ItemSubType... subTypes) {
            return extra((Object[]) subTypes);
        }

        public EffectBuilder setShineIntensity(float shine) {
            return extra(shine);
        }

        public EffectBuilder setColorSet(MakeupColorSet colorSet) {
            task.makeupState = colorSet;
            return this;
        }

        public EffectBuilder setItems(List<MakeupColorSet.Item> items) {
            task.makeupState = new MakeupColorSet(items);
            return this;
        }

        public EffectBuilder setEyebrowSetting(EyebrowSetting setting) {
            task.eyebrowSetting = setting;
            return this;
        }

        public EffectBuilder setMultiColorParams(MultiColorParams params) {
            return extra(params);
        }

        public EffectBuilder setPanelCollapsed(boolean collapsed) {
            return extra(collapsed);
        }

        /** The index of the mode's preset (eye colour) the engine draws. */
        public EffectBuilder setPresetIndex(int index) {
            return extra(index);
        }

        public EffectBuilder setLooks(List<YMKPrimitiveData.Look> looks) {
            return extra(looks);
        }

        /** Whether the effect is applied while a capture holds the frame. */
        public EffectBuilder setCapturing(boolean capturing) {
            return extra(capturing);
        }

        public EffectBuilder setFeatureType(SkuBeautyMode.FeatureType featureType) {
            return extra(featureType);
        }

        public EffectBuilder setPrimitives(List<YMKPrimitiveData.Primitive> primitives) {
            return extra(primitives);
        }



        public EffectTask build() {
            return task;
        }

        /** A task that takes the mode's effect off. */
        public EffectTask buildRemoval() {
            task.enabled = false;
            return task;
        }

        /** The setting the panels store per mode: this effect (index: its layer; one is kept). */
        public EffectTask buildSetting(int index) {
            return task;
        }
    }
}
