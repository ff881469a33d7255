/*
 * Holds one snapshot of an image's edit state: image size and orientation, the makeup and beauty
 * modes, two engine item lists with a selected index, two native states, a dump path, an edit
 * holder and per-face settings. Instances are made only through ImageStateInfoBuilder, whose
 * values the private constructor reads once. After that, the item lists and native states change
 * only through the package-private selectItem, setEngineItems and setExtraEngineItems. Each store
 * and read of those lists and states goes through VenusHelper's copy helpers, so callers receive
 * the helpers' result rather than the field itself.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.NativeState;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.base.Preconditions;
import com.pf.ymk.engine.EngineItem;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face.FaceDataUnit;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.VenusHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.dataeditcenter.DataEditHolder;

/**
 * This is representation of the image state.
 *
 */
public final class ImageStateInfo {
    /**
     * Kind of state; each constant carries a shouldOverrideSession flag, true for every constant
     * except GLOBAL.
     */
    public enum Type {
        GLOBAL(false),
        FINE_TUNE(true),
        SWITCH_FACE(true),
        CAMERA(true),
        ;
        public final boolean shouldOverrideSession;

        Type(boolean overrideSession) {
            shouldOverrideSession = overrideSession;
        }
    }

    /**
     * Image identity and size as given to the builder; width and height stay 0 if the builder
     * never set them.
     */
    public final long imageId;
    public final long imageWidth;
    public final long imageHeight;
    public final UIImageOrientation orientation;
    /**
     * makeupMode, beautyMode and itemSubType have no builder setters, so they are always the
     * StatusManager values read when the builder was created.
     */
    public final MakeupMode makeupMode;
    public final BeautyMode beautyMode;
    /**
     * Defaults to GLOBAL; the builder rejects null.
     */
    public final Type type;
    public final ItemSubType itemSubType;

    /**
     * Replaced wholesale by setEngineItems and setExtraEngineItems; the getters return
     * VenusHelper.copyEngineItems of these lists.
     */
    private final List<EngineItem> engineItems = new ArrayList<>();
    private final List<EngineItem> extraEngineItems = new ArrayList<>();
    /**
     * -2 and -1 are the two values selectItem treats as no selection, and -2 is the default here
     * and in the builder; public and mutable, unlike the image fields.
     */
    public int selectedIndex = -2;
    private String tag = "";

    /**
     * Native states of the selected item, stored and returned through VenusHelper.copyNativeState;
     * selectItem leaves them unchanged when given -2 or -1.
     */
    private NativeState primaryNativeState;
    private NativeState secondaryNativeState;

    private final String dumpPath;

    /**
     * Null unless set on the builder.
     */
    private final DataEditHolder dataEditHolder;
    /**
     * Taken only from the builder flag, not from type.shouldOverrideSession, so a CAMERA state is
     * built with false unless setOverrideSession(true) was called.
     */
    private final boolean overrideSession;
    /**
     * Created empty per instance and handed out by reference, so callers fill it after build.
     */
    private final FaceSettings faceSettings = new FaceSettings();

    /**
     * The pattern of the builder. It makes the construction of {@link ImageStateInfo} easier and clearer
     * because we can construct by a series of method calls.
     */
    public static ImageStateInfoBuilder builder() {
        // Each call returns a new builder whose mode defaults are read from StatusManager at that
        // moment.
        return new ImageStateInfoBuilder();
    }

    /**
     * Lists and native states pass through the same setters used later, so they go through
     * VenusHelper's helpers again and land in this instance's own list containers; later builder
     * calls do not change them.
     */
    private ImageStateInfo(@Nonnull ImageStateInfoBuilder builder) {
        imageId = builder.imageId;
        imageWidth = builder.imageWidth;
        imageHeight = builder.imageHeight;
        orientation = builder.orientation;
        setEngineItems(builder.engineItems);
        setExtraEngineItems(builder.extraEngineItems);
        setPrimaryNativeState(builder.primaryNativeState);
        setSecondaryNativeState(builder.secondaryNativeState);
        // Unlike selectItem, the constructor does not pull native states from the selected item;
        // they come only from the builder's own setters.
        selectedIndex = builder.selectedIndex;
        dumpPath = builder.dumpPath;
        dataEditHolder = builder.dataEditHolder;
        tag = builder.tag;
        makeupMode = builder.makeupMode;
        beautyMode = builder.beautyMode;
        type = builder.type;
        itemSubType = builder.itemSubType;
        overrideSession = builder.overrideSession;
    }

    private void setPrimaryNativeState(NativeState primaryNativeState) {
        this.primaryNativeState = VenusHelper.copyNativeState(primaryNativeState);
    }

    private void setSecondaryNativeState(NativeState secondaryNativeState) {
        this.secondaryNativeState = VenusHelper.copyNativeState(secondaryNativeState);
    }

    public NativeState getPrimaryNativeState() {
        return VenusHelper.copyNativeState(primaryNativeState);
    }

    public NativeState getSecondaryNativeState() {
        return VenusHelper.copyNativeState(secondaryNativeState);
    }

    @Override
    public String toString() {
        // Prints identity, size, orientation, modes and type; items, tag and native states are
        // left out.
        return "imageId=" + imageId
                + ", imageWidth=" + imageWidth
                + ", imageHeight=" + imageHeight
                + ", orientation=" + orientation
                + ", makeupMode=" + makeupMode
                + ", beautyMode=" + beautyMode
                + ", type=" + type;
    }

    @Nullable
    public String getDumpPath() {

        return dumpPath;
    }

    /**
     * Sets {@link #engineItems} and {@link #selectedIndex}. When an item is selected (index not -2 or -1),
     * its native states are taken as well.
     */
    void selectItem(@Nonnull List<EngineItem> list, int selectedIndex) {
        // The index is stored before the list is replaced. For any index other than -2 or -1,
        // list.get is called with it, so it must be a valid position in list or the List
        // contract's IndexOutOfBoundsException follows.
        this.selectedIndex = selectedIndex;
        setEngineItems(list);
        if (this.selectedIndex != -2 && this.selectedIndex != -1) {
            // A null item, or a null getNativeStates(), gives null for both states and so clears
            // them; for example, selectItem(items, 3) where items.get(3) has no native states sets
            // both to null.
            NativeState primaryNativeState =
                    list.get(selectedIndex) == null || list.get(selectedIndex).getNativeStates() == null ?
                            null :
                            list.get(selectedIndex).getNativeStates().getPrimary();
            NativeState nativeState2 =
                    list.get(selectedIndex) == null || list.get(selectedIndex).getNativeStates() == null ?
                            null :
                            list.get(selectedIndex).getNativeStates().getSecondary();
            // States are read from the passed list, not from engineItems.
            setPrimaryNativeState(primaryNativeState);
            setSecondaryNativeState(nativeState2);
        }
    }

    /**
     * Clears, then refills, so repeating the call with the same list leaves the same contents.
     */
    void setEngineItems(@Nonnull List<EngineItem> list) {
        engineItems.clear();
        engineItems.addAll(VenusHelper.copyEngineItems(list));
    }

    void setExtraEngineItems(@Nonnull List<EngineItem> list) {
        extraEngineItems.clear();
        extraEngineItems.addAll(VenusHelper.copyEngineItems(list));
    }

    @Nonnull
    public List<EngineItem> getEngineItems() {
        // Callers get the helper's result, so edits to the returned list do not reach engineItems.
        return VenusHelper.copyEngineItems(this.engineItems);
    }

    @Nonnull
    public List<EngineItem> getExtraEngineItems() {
        return VenusHelper.copyEngineItems(this.extraEngineItems);
    }

    public DataEditHolder getDataEditHolder() {
        return dataEditHolder;
    }

    public String getTag() {
        return tag;
    }

    public boolean isOverrideSession() {
        return overrideSession;
    }

    /**
     * Returned by reference; changes made through it are seen by every holder of this
     * ImageStateInfo.
     */
    public FaceSettings getFaceSettings() {
        return faceSettings;
    }

    /** The chosen face's alignment, as the edits of this state were made on it. */
    public static final class FaceSettings {
        /**
         * Both stay null until their setters are called; nothing in this class fills them.
         */
        private FaceAlignData alignData;
        private FaceDataUnit.Eyebrow3dEditPoints eyebrow3dEditPoints;

        public void setEyebrow3dEditPoints(FaceDataUnit.Eyebrow3dEditPoints eyebrow3dEditPoints) {
            this.eyebrow3dEditPoints = eyebrow3dEditPoints;
        }

        public FaceDataUnit.Eyebrow3dEditPoints getEyebrow3dEditPoints() {
            return eyebrow3dEditPoints;
        }

        public void setAlignData(FaceAlignData alignData) {
            this.alignData = alignData;
        }

        public FaceAlignData getAlignData() {
            return alignData;
        }
    }

    /**
     * Each setter returns this for chaining, and build() may be called repeatedly, each time
     * giving a new instance from the current values.
     */
    public static final class ImageStateInfoBuilder {
        private long imageId;
        private long imageWidth;
        private long imageHeight;
        private UIImageOrientation orientation;
        /**
         * Separate containers from the built instance's lists, refilled on each setEngineItems or
         * setExtraEngineItems call.
         */
        private final List<EngineItem> engineItems = new ArrayList<>();
        private final List<EngineItem> extraEngineItems = new ArrayList<>();
        private int selectedIndex = -2;
        private NativeState primaryNativeState;
        private NativeState secondaryNativeState;
        private String dumpPath;
        private DataEditHolder dataEditHolder;
        private String tag = "";
        /**
         * Field initializers, so these read the StatusManager singleton when the builder is
         * created, not when build() runs.
         */
        private MakeupMode makeupMode = StatusManager.getInstance().getMakeupMode();
        private BeautyMode beautyMode = StatusManager.getInstance().getBeautyMode();
        private ImageStateInfo.Type type = ImageStateInfo.Type.GLOBAL;
        private ItemSubType itemSubType = StatusManager.getInstance().getItemSubType();
        /**
         * Defaults to false whatever type is set.
         */
        private boolean overrideSession;

        public ImageStateInfoBuilder setImageId(long imageId) {
            this.imageId = imageId;
            return this;
        }

        public ImageStateInfoBuilder setImageWidth(long imageWidth) {
            this.imageWidth = imageWidth;
            return this;
        }

        public ImageStateInfoBuilder setImageHeight(long imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public ImageStateInfoBuilder setOrientation(@Nonnull UIImageOrientation orientation) {
            this.orientation = orientation;
            return this;
        }

        public ImageStateInfoBuilder setEngineItems(@Nonnull List<EngineItem> list) {
            this.engineItems.clear();
            this.engineItems.addAll(VenusHelper.copyEngineItems(list));
            return this;
        }

        public ImageStateInfoBuilder setExtraEngineItems(@Nonnull List<EngineItem> list) {
            this.extraEngineItems.clear();
            this.extraEngineItems.addAll(VenusHelper.copyEngineItems(list));
            return this;
        }

        public ImageStateInfoBuilder setSelectedIndex(int selectedIndex) {
            this.selectedIndex = selectedIndex;
            return this;
        }

        public ImageStateInfoBuilder setDataEditHolder(DataEditHolder dataEditHolder) {
            this.dataEditHolder = dataEditHolder;
            return this;
        }

        public ImageStateInfoBuilder setDumpPath(String dumpPath) {
            this.dumpPath = dumpPath;
            return this;
        }

        public ImageStateInfoBuilder setPrimaryNativeState(NativeState primaryNativeState) {
            this.primaryNativeState = VenusHelper.copyNativeState(primaryNativeState);
            return this;
        }

        public ImageStateInfoBuilder setSecondaryNativeState(NativeState secondaryNativeState) {
            this.secondaryNativeState = VenusHelper.copyNativeState(secondaryNativeState);
            return this;
        }

        public ImageStateInfoBuilder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public ImageStateInfoBuilder setType(Type type) {
            // Guava's checkNotNull throws NullPointerException with this message on null, leaving
            // the GLOBAL default in place.
            this.type = Preconditions.checkNotNull(type, "type can't be null");
            return this;
        }

        public ImageStateInfoBuilder setOverrideSession(boolean overrideSession) {
            this.overrideSession = overrideSession;
            return this;
        }

        public ImageStateInfo build() {
            return new ImageStateInfo(this);
        }
    }
}
