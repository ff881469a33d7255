package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter;

/**
 * Makes the develop settings of an image: how the engine develops it into a buffer.
 */
public final class DevelopSettingFactory {
    private static final DevelopSettingFactory INSTANCE = new DevelopSettingFactory();

    private DevelopSettingFactory() {
    }

    public static DevelopSettingFactory getInstance() {
        return INSTANCE;
    }

    /** The settings of the image; fullSize asks for the image at its own size. */
    public DevelopSetting getDevelopSetting(long imageId, boolean fullSize) {
        return new DevelopSetting();
    }
}
