package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter;

/**
 * Carries the edits of one apply or one history step to the engine and into the image state.
 */
public class DataEditHolder {
    private final DataEditCenter dataEditCenter;
    private final DevelopSetting sourceData = new DevelopSetting();

    public DataEditHolder() {
        this(new DataEditCenter());
    }

    public DataEditHolder(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    /** A copy, so that an apply may change it while the given holder stays as it was. */
    public DataEditHolder(DataEditHolder other) {
        this(new DataEditCenter(other.dataEditCenter));
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    /** How the engine develops the source image these edits apply to. */
    public DevelopSetting getSourceData() {
        return sourceData;
    }
}
