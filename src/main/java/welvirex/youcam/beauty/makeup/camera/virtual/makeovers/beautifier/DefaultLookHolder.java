package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.beautifier;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.BeautifierManager;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditCenter;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.toolbar.MakeupLooksBottomToolbar;

/**
 * The default look: the image the editor falls back to (the live camera's image, id -7) and
 * whether its look has been loaded. BeautifierHolder.DefaultLookHolder is this same instance.
 */
public final class DefaultLookHolder {
    public static final DefaultLookHolder INSTANCE = new DefaultLookHolder();

    private static final long DEFAULT_IMAGE_ID = -7L;

    private final State state = new State();

    private DefaultLookHolder() {
    }

    public State getState() {
        return state;
    }

    public long getDefaultImage() {
        return DEFAULT_IMAGE_ID;
    }

    /** The edits of the default look (the one that stands for no look). */
    public DataEditCenter getDefault() {
        return DataEditCenter.create(MakeupLooksBottomToolbar.getDefaultLook().getGuid(), null);
    }

    /** What the hair mask is detected for: the default look's hair dye edit, or null when it has none. */
    public DataEditCenter.HairDyeEditData getMaskDetectSetting() {
        return getDefault().getHairDyeData();
    }

    /** Applies the look to the photo; the default look counts as loaded from then on. */
    public void apply(DataEditCenter look) {
        BeautifierManager.getInstance().setLook(look);
        state.setLoaded(true);
    }

    public static final class State {
        private volatile boolean loaded;

        public boolean isLoaded() {
            return loaded;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }
    }
}
