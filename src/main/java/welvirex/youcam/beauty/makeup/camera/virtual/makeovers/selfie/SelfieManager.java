package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.selfie;

import com.cyberlink.clgpuimage.IBeautyFilter2;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The live colour effects, each a preset file (EffectUtility's live preview paths, such as
 * "assets://livePreview/pdadj/Candy.pdadj"): the config of each, made once, and its name.
 */
public final class SelfieManager {
    private static final SelfieManager INSTANCE = new SelfieManager();

    private final Map<String, EffectConfig> configs = new HashMap<>();

    public static SelfieManager getInstance() {
        return INSTANCE;
    }

    public static class EffectConfig {
        public String effectCode;
        public FilterInfo filterInfo;
        public FilterParams filterParams;
    }

    public static class FilterInfo {
        public String label;
    }

    public static class FilterParams {
        private final IBeautyFilter2.EffectMode effectMode;

        public FilterParams(IBeautyFilter2.EffectMode effectMode) {
            this.effectMode = effectMode;
        }

        public IBeautyFilter2.EffectMode getEffectMode() {
            return effectMode;
        }
    }

    /** The preset's config; its label is the preset file's name without folder and extension. */
    public synchronized EffectConfig getEffectConfig(String effectCode) {
        EffectConfig config = configs.get(effectCode);
        if (config == null) {
            config = new EffectConfig();
            config.effectCode = effectCode;
            config.filterInfo = new FilterInfo();
            String name = effectCode.substring(effectCode.lastIndexOf('/') + 1);
            int dot = name.lastIndexOf('.');
            config.filterInfo.label = dot > 0 ? name.substring(0, dot) : name;
            config.filterParams = new FilterParams(IBeautyFilter2.EffectMode.NORMAL);
            configs.put(effectCode, config);
        }
        return config;
    }

    /** The effect's label ("" when it has none), in capitals when asked. */
    public static String getEffectName(EffectConfig config, boolean upperCase) {
        String label = config.filterInfo == null || config.filterInfo.label == null ? "" : config.filterInfo.label;
        return upperCase ? label.toUpperCase(Locale.US) : label;
    }
}
