/*
 * Keeps one reusable set of per-kind makeup metadata arrays, each holding three entries, and moves
 * them from the venus engine to a live filter. updateLiveData has venus write into every array and
 * into updateFlags. applyChanged then hands the same arrays to the filter together with those
 * flags. applyReset hands them over with all-false flags instead. The arrays are allocated and
 * filled once in the constructor and reused on every frame, so updateLiveData is expected to run
 * before applyChanged.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core;

import com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowFilter;
import com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowWarpFilter;
import com.cyberlink.clgpuimage.CLMakeupLive3DFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveBlushFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveEyeContactFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveEyeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceArtFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceContourFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceDistortionFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceReshapeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFoundationFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveHairDyeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveLipStickFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveObject3DWarpFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveSmoothFilter;
import com.cyberlink.clgpuimage.CLStickerLiveFilter;
import com.google.common.collect.ImmutableList;

import java.util.List;

public final class LiveMakeupParams {
    // All-false flags, used to reset the filter.
    private static final boolean[] disabledFlags = new boolean[3];

    private final BaseVenus venus;
    private final CLMakeupLiveFilter liveFilter;

    /**
     * Written by venus in updateLiveData and read by applyChanged. Before the first update every
     * entry is false, because Java zero-fills boolean arrays.
     */
    private final boolean[] updateFlags;
    private final CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContactData;
    /**
     * Unlike the other fields this is two-dimensional: initMetadata gives each of the three outer
     * entries an inner array of two metadata objects.
     */
    private final CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeupData;
    private final CLMakeupLiveLipStickFilter.LipstickData[] lipstickData;
    private final CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blushData;
    private final CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smoothData;
    private final CLMakeupLiveFilter.LiveFrameInformation[] frameInfo;
    private final CLMakeupLiveFoundationFilter.LiveFoundationData[] foundationData;
    private final CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshapeData;
    private final CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortionData;
    private final CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarpData;
    private final CLMakeupLive3DFilter.LiveObject3DMetadata[] object3DData;
    private final CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArtData;
    private final CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRangeData;
    private final CLStickerLiveFilter.StickerData[] stickerData;
    private final CLMakeupLiveHairDyeFilter.HairDyeData[] hairDyeData;
    private final CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3DData;
    private final CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3DData;
    private final CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContourData;

    /**
     * Every array gets exactly three entries. That count must stay in step with the literal 3
     * passed to setLiveMetadata in applyToFilter.
     */
    public LiveMakeupParams(final BaseVenus venus, final CLMakeupLiveFilter liveFilter) {
        this.venus = venus;
        this.liveFilter = liveFilter;
        this.updateFlags = new boolean[3];
        this.eyeContactData = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[3];
        this.eyeMakeupData = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[3][];
        this.lipstickData = new CLMakeupLiveLipStickFilter.LipstickData[3];
        this.blushData = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata[3];
        this.smoothData = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata[3];
        this.frameInfo = new CLMakeupLiveFilter.LiveFrameInformation[3];
        this.foundationData = new CLMakeupLiveFoundationFilter.LiveFoundationData[3];
        this.faceReshapeData = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[3];
        this.faceDistortionData = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[3];
        this.object3DWarpData = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[3];
        this.object3DData = new CLMakeupLive3DFilter.LiveObject3DMetadata[3];
        this.faceArtData = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[3];
        this.dynamicRangeData = new CLMakeupLiveFilter.LiveDynamicRangeMetadata[3];
        this.stickerData = new CLStickerLiveFilter.StickerData[3];
        this.hairDyeData = new CLMakeupLiveHairDyeFilter.HairDyeData[3];
        this.eyebrow3DData = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[3];
        this.eyebrowWarp3DData = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[3];
        this.faceContourData = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[3];
        initMetadata();
    }

    /**
     * Fills every slot with a fresh object, so neither venus nor the filter is ever handed an
     * array with a null element. For eye makeup that means three inner arrays of two objects each.
     */
    private void initMetadata() {
        for (int i = 0; i < 3; i++) {
            eyeContactData[i] = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata();
            eyeMakeupData[i] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[2];
            eyeMakeupData[i][0] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            eyeMakeupData[i][1] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            lipstickData[i] = new CLMakeupLiveLipStickFilter.LipstickData();
            blushData[i] = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata();
            smoothData[i] = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata();
            frameInfo[i] = new CLMakeupLiveFilter.LiveFrameInformation();
            foundationData[i] = new CLMakeupLiveFoundationFilter.LiveFoundationData();
            faceReshapeData[i] = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata();
            faceDistortionData[i] = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata();
            object3DWarpData[i] = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata();
            object3DData[i] = new CLMakeupLive3DFilter.LiveObject3DMetadata();
            faceArtData[i] = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata();
            dynamicRangeData[i] = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
            stickerData[i] = new CLStickerLiveFilter.StickerData();
            hairDyeData[i] = new CLMakeupLiveHairDyeFilter.HairDyeData();
            eyebrow3DData[i] = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata();
            eyebrowWarp3DData[i] = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata();
            faceContourData[i] = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata();
        }
    }

    /**
     * Passes venus's result straight through and fills the arrays in place. The argument order
     * here puts eyebrow3DData after hairDyeData, while applyToFilter places it after smoothData,
     * so each call must be matched to its own signature.
     */
    public boolean updateLiveData() {
        return venus.getLiveMakeupData(
                eyeContactData, eyeMakeupData, lipstickData,
                blushData, smoothData, frameInfo, foundationData,
                faceReshapeData, faceDistortionData, object3DWarpData,
                object3DData, faceArtData, dynamicRangeData,
                stickerData, hairDyeData, eyebrow3DData, eyebrowWarp3DData,
                faceContourData, updateFlags
        );
    }

    /**
     * Uses the flags set by the most recent updateLiveData. Called before any update, it sends the
     * metadata with all three flags false.
     */
    public void applyChanged() {
        applyToFilter(updateFlags);
    }

    /**
     * Sends the same metadata objects, but the shared all-false flags take the place of the last
     * flags from venus.
     */
    public void applyReset() {
        applyToFilter(disabledFlags);
    }

    /**
     * The parameter shadows the field of the same name, so the flags sent are the ones the caller
     * chose. The trailing 3 is the per-array entry count.
     */
    private void applyToFilter(boolean[] updateFlags) {
        liveFilter.setLiveMetadata(
                eyeContactData, eyeMakeupData, lipstickData,
                blushData, smoothData, eyebrow3DData, eyebrowWarp3DData,
                frameInfo, foundationData, faceReshapeData, faceDistortionData,
                object3DWarpData, object3DData, faceArtData, dynamicRangeData,
                stickerData, hairDyeData, faceContourData, updateFlags,
                3
        );
    }

    /**
     * The list holds the array's current element references, not copies of the objects.
     * ImmutableList.copyOf rejects null elements, which initMetadata prevents.
     */
    public List<CLStickerLiveFilter.StickerData> getStickerData() {
        return ImmutableList.copyOf(stickerData);
    }
}
