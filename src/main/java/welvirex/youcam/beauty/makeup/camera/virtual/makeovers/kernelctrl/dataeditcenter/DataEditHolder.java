package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.MakeupParams;

/**
 * Carries the edits of one apply or one history step to the engine and into the image state.
 */
public class DataEditHolder {
    private DataEditCenter dataEditCenter;
    private final DevelopSetting sourceData = new DevelopSetting();
    private final MakeupParams makeupParams;

    public DataEditHolder() {
        this(new DataEditCenter());
    }

    public DataEditHolder(DataEditCenter dataEditCenter) {
        this(dataEditCenter, new MakeupParams());
    }

    private DataEditHolder(DataEditCenter dataEditCenter, MakeupParams makeupParams) {
        this.dataEditCenter = dataEditCenter;
        this.makeupParams = makeupParams;
    }

    /** A copy, so that an apply may change it while the given holder stays as it was. */
    public DataEditHolder(DataEditHolder other) {
        this(new DataEditCenter(other.dataEditCenter), new MakeupParams(other.makeupParams));
    }

    public DataEditCenter getDataEditCenter() {
        return dataEditCenter;
    }

    /** The edits these hold from now on, such as the live camera's makeup handed to the photo. */
    public void setData(DataEditCenter dataEditCenter) {
        this.dataEditCenter = dataEditCenter;
    }

    /** What the engine is handed for these edits: the face, smoothing, pupils, caches. */
    public MakeupParams getMakeupParams() {
        return makeupParams;
    }

    /** How the engine develops the source image these edits apply to. */
    public DevelopSetting getSourceData() {
        return sourceData;
    }
}
