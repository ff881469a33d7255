package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

/**
 * Converts a two-way slider's value (-100..100, 0 in the middle) to and from the position of its
 * bar (0..200).
 */
public final class TwoWaySliderProgress {

    private static final int MIDDLE = 100;

    private TwoWaySliderProgress() {
    }

    public static int fromProgress(int progress) {
        return progress - MIDDLE;
    }

    public static int toProgress(int value) {
        return value + MIDDLE;
    }
}
