package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

/**
 * Maps a two-way slider (progress 0 to 200: the eyebrow placement and beautifier sliders) to the
 * stored value (-100 to 100) and back; progress 100 is the value 0.
 */
public final class SliderValueConverter {
    private static final int ZERO_PROGRESS = 100;

    private SliderValueConverter() {
    }

    public static int toValue(int progress) {
        return progress - ZERO_PROGRESS;
    }

    public static int toProgress(int value) {
        return value + ZERO_PROGRESS;
    }
}
