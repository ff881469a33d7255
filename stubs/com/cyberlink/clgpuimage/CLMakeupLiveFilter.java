// Stand-in for the maker's com.cyberlink.clgpuimage.CLMakeupLiveFilter: the live makeup GPU filter.
// Nothing is drawn; the filter keeps the frame size it is given.
package com.cyberlink.clgpuimage;

public class CLMakeupLiveFilter extends ImageFilter {
    private int frameWidth;
    private int frameHeight;

    public static class LiveFrameInformation {
    }

    public static class LiveDynamicRangeMetadata {
    }

    /** Takes the engine's per-feature data for the next frames (count of each array); nothing is drawn. */
    public void setLiveMetadata(CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContact,
                                CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeup,
                                CLMakeupLiveLipStickFilter.LipstickData[] lipstick,
                                CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blush,
                                CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooth,
                                CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3D,
                                CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3D,
                                LiveFrameInformation[] frameInfo,
                                CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation,
                                CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshape,
                                CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortion,
                                CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarp,
                                CLMakeupLive3DFilter.LiveObject3DMetadata[] object3D,
                                CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArt,
                                LiveDynamicRangeMetadata[] dynamicRange,
                                CLStickerLiveFilter.StickerData[] sticker,
                                CLMakeupLiveHairDyeFilter.HairDyeData[] hairDye,
                                CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContour,
                                boolean[] updateFlags, int count) {
    }

    /** Takes a tuning config (the live demo's); nothing is drawn, so it changes nothing. */
    public void setFilterConfig(String config) {
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }
}
