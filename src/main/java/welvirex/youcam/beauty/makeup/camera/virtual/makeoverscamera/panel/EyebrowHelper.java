package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel;

import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.makeupcam.camera.LiveLookManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.eyebrows.EyebrowsPanel;

/**
 * The live eyebrow panel's shape parameters, and its seek-bar values (colour, shape) kept per
 * pattern mode.
 */
public final class EyebrowHelper {
    private EyebrowHelper() {
    }

    public static final class EyebrowParams {
        public int mode;
        public int positionX;
        public int positionY;
        public int width;
        public int height;
        public int thickness;
        public int intensity;

        public EyebrowParams(int mode, int positionX, int positionY, int width, int height, int thickness, int intensity) {
            this.mode = mode;
            this.positionX = positionX;
            this.positionY = positionY;
            this.width = width;
            this.height = height;
            this.thickness = thickness;
            this.intensity = intensity;
        }
    }

    public static void putPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternMap,
                                        EyebrowsPanel.PatternMode mode, int colorIntensity, int shapeIntensity) {
        patternMap.put(mode, new EyebrowsPanel.PatternValues(colorIntensity, shapeIntensity));
    }

    /** Null when nothing is kept for the mode. */
    public static EyebrowsPanel.PatternValues getPatternParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternMap,
                                                               EyebrowsPanel.PatternMode mode) {
        return patternMap.get(mode);
    }

    /**
     * Takes the eyebrow that the live look has applied, if any: its shape into params and its
     * colour and shape intensities as the 3D mode's values.
     */
    public static void restoreParams(Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternValues> patternMap, EyebrowParams params) {
        final EyebrowSetting setting = LiveLookManager.getInstance().getEyebrowSetting();
        final YMKPrimitiveData.Color color = LiveLookManager.getInstance().getColor(BeautyMode.EYE_BROW);
        if (setting == null || color == null) {
            return;
        }
        params.positionX = (int) setting.positionX;
        params.positionY = (int) setting.positionY;
        params.width = (int) setting.width;
        params.height = (int) setting.height;
        params.thickness = (int) setting.thickness;
        params.intensity = setting.intensity;
        putPatternParams(patternMap, EyebrowsPanel.PatternMode.THREE_D, color.getIntensity(), setting.shape);
    }
}
