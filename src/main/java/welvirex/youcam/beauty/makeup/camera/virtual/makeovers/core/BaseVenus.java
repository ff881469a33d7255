// Stand-in for the native face engine ("Venus") that the app drives through JNI: it takes the
// model paths and reports model versions; it finds a picture's face as the skin engine stand-in
// (SkinFrame) does, matches shades to the skin colour the live engine stand-in measured (colour
// distance in Lab), and has no live makeup data.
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
import com.cyberlink.youcammakeup.jniproxy.StringVector;

import java.util.Arrays;

public class BaseVenus {

    /** The model versions this engine reads; each names the model file that VenusModel keeps. */
    static final String MODEL_VERSION = "1";

    /** The picture's face (its skin-toned region and eyes, as SkinFrame reads them); none when it holds no face. */
    public java.util.List<com.pf.ymk.engine.EngineItem> detectFaces(
            welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.viewengine.ViewBuffer buffer,
            com.cyberlink.youcammakeup.jniproxy.UIImageOrientation orientation) {
        final java.util.List<com.pf.ymk.engine.EngineItem> faces = new java.util.ArrayList<>();
        final android.graphics.Bitmap bitmap = buffer.getBitmap();
        final com.pf.makeupcam.camera.SkinFrame skin = bitmap == null ? null : com.pf.makeupcam.camera.SkinFrame.of(bitmap);
        final android.graphics.Rect face = skin == null ? null : skin.getFace();
        if (face != null) {
            faces.add(new com.pf.ymk.engine.EngineItem(new com.pf.ymk.engine.EngineItem.FaceData(
                    new com.cyberlink.youcammakeup.jniproxy.FaceRect(face.left, face.top, face.right, face.bottom),
                    skin.alignData(), null, null, null), null));
        }
        return faces;
    }

    /** Progress of the running makeup apply, 0 to 100. */
    private volatile int makeupImageProgress;

    /**
     * Renders the makeup of the params from the source session into the destination session, which
     * holds a copy of the source; the stand-in renders no effect and reports the apply done.
     */
    public boolean getMakeupImage(com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle source,
            com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle destination,
            com.cyberlink.youcammakeup.jniproxy.MakeupParams params) {
        makeupImageProgress = 100;
        return source != null && destination != null;
    }

    public boolean resetMakeupImageProgress() {
        makeupImageProgress = 0;
        return true;
    }

    public int getMakeupImageProgress() {
        return makeupImageProgress;
    }

    /** Drops the makeup the engine cached for the current image; the stand-in caches none. */
    public void clearMakeupCache() {
    }

    /** Aligns the face of the params on the session again; the stand-in keeps the points it is given. */
    public boolean alignFace(com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle session,
            com.cyberlink.youcammakeup.jniproxy.MakeupParams params, int faceIndex,
            com.cyberlink.youcammakeup.jniproxy.UIImageOrientation orientation) {
        return session != null;
    }

    /** Sets the face the next apply edits on the session. */
    public boolean refreshFaceData(com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle session,
            com.cyberlink.youcammakeup.jniproxy.FaceRect faceRect,
            com.cyberlink.youcammakeup.jniproxy.FaceAlignData alignData,
            com.cyberlink.youcammakeup.jniproxy.OptionalFacePoints firstOptionalPoints,
            com.cyberlink.youcammakeup.jniproxy.OptionalFacePoints secondOptionalPoints) {
        return session != null && faceRect != null;
    }

    /** Drops the hair dye mask loaded into the session; the stand-in keeps none. */
    public void releaseHairDyeMask(com.cyberlink.youcammakeup.jniproxy.NativeSessionHandle mask) {
    }

    /** Loads the models; the stand-in has none to load. */
    public void initialize() {
    }

    public void release() {
    }

    public void setInternalModelPaths(String cadePath, String regressorPath, String classifierPath) {
    }

    /** True when a model file is given. */
    public boolean setHairDyeModelPaths(String hairDyePath) {
        return hairDyePath != null;
    }

    /** The hair dye model of the live camera. */
    public boolean setHairDyeLiveModelPaths(String hairDyePath) {
        return hairDyePath != null;
    }

    public boolean setAcneDetectionModelPaths(String segPath, String levelPath) {
        return segPath != null && levelPath != null;
    }

    /** Fills cade, regressor and classifier versions; 0 is success. */
    public int getInternalModelVersion(StringVector output) {
        output.addAll(Arrays.asList("YMK_Davinci_" + MODEL_VERSION + ".cade", "YMK_Venus_" + MODEL_VERSION + ".regressor", MODEL_VERSION));
        return 0;
    }

    public boolean getHairColorModelVersion(StringVector output) {
        return output.add("seg_init_net_" + MODEL_VERSION + "_android.bin");
    }

    /** Fills the segmentation and level versions. */
    public boolean getAcneDetectionModelVersion(StringVector output) {
        return output.addAll(Arrays.asList("acne_seg_init_net_" + MODEL_VERSION + ".bin", "acne_level_init_net_" + MODEL_VERSION + ".bin"));
    }

    /** With no face tracked, no feature has new data: every flag is cleared. */
    public boolean getLiveMakeupData(CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContact,
                                     CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeup,
                                     CLMakeupLiveLipStickFilter.LipstickData[] lipstick,
                                     CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blush,
                                     CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooth,
                                     CLMakeupLiveFilter.LiveFrameInformation[] frameInfo,
                                     CLMakeupLiveFoundationFilter.LiveFoundationData[] foundation,
                                     CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshape,
                                     CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortion,
                                     CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarp,
                                     CLMakeupLive3DFilter.LiveObject3DMetadata[] object3D,
                                     CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArt,
                                     CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRange,
                                     CLStickerLiveFilter.StickerData[] sticker,
                                     CLMakeupLiveHairDyeFilter.HairDyeData[] hairDye,
                                     CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3D,
                                     CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3D,
                                     CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContour,
                                     boolean[] updateFlags) {
        Arrays.fill(updateFlags, false);
        return false;
    }

    /** The shade finder's matching mode, as last set. */
    private volatile com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode shadeFinderMode;

    public void setShadeFinderMode(com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode mode) {
        shadeFinderMode = mode;
    }

    /**
     * Matches the palettes' colours to the measured skin colour the caller passes first: each shade's
     * colour distance (CIE76 delta E, in Lab) and its rank by it (0 nearest); false when no skin
     * colour was measured.
     */
    public boolean matchPalettes(int matchLevel, int[] colors,
            welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.PaletteShadeData[] paletteDatas) {
        final int skin = matchLevel;
        if (skin == 0) {
            return false;
        }
        final Integer[] order = new Integer[colors.length];
        for (int i = 0; i < colors.length; i++) {
            order[i] = i;
            paletteDatas[i].setDeltaE(deltaE(colors[i], skin));
        }
        Arrays.sort(order, (a, b) -> Float.compare(paletteDatas[a].getDeltaE(), paletteDatas[b].getDeltaE()));
        for (int rank = 0; rank < order.length; rank++) {
            paletteDatas[order[rank]].setIndex(rank);
        }
        return true;
    }

    /**
     * The neighbours of the best shade (the first colour): of the others, the nearest one lighter,
     * darker (the lightness differs more than the yellowness), warmer and cooler (more or less
     * yellow), with their distance to it.
     */
    public boolean findNeighborShades(int[] colors, int matchLevel, com.pf.ymk.venus.ShadeNeighborResult result) {
        if (colors.length == 0) {
            return false;
        }
        final double[] best = lab(colors[0]);
        for (int i = 1; i < colors.length; i++) {
            final double[] shade = lab(colors[i]);
            final float distance = deltaE(colors[i], colors[0]);
            final double lighter = shade[0] - best[0];
            final double warmer = shade[2] - best[2];
            if (Math.abs(lighter) >= Math.abs(warmer) && lighter > 0 && distance < result.lighter_item_delta_e) {
                result.lighter_item_index = i;
                result.lighter_item_delta_e = distance;
            } else if (Math.abs(lighter) >= Math.abs(warmer) && lighter <= 0 && distance < result.darker_item_delta_e) {
                result.darker_item_index = i;
                result.darker_item_delta_e = distance;
            } else if (Math.abs(lighter) < Math.abs(warmer) && warmer > 0 && distance < result.warmer_item_delta_e) {
                result.warmer_item_index = i;
                result.warmer_item_delta_e = distance;
            } else if (Math.abs(lighter) < Math.abs(warmer) && warmer <= 0 && distance < result.cooler_item_delta_e) {
                result.cooler_item_index = i;
                result.cooler_item_delta_e = distance;
            }
        }
        return true;
    }

    private static double[] lab(int color) {
        final double[] lab = new double[3];
        android.support.v4.graphics.ColorUtils.colorToLAB(color, lab);
        return lab;
    }

    private static float deltaE(int color, int other) {
        return (float) android.support.v4.graphics.ColorUtils.distanceEuclidean(lab(color), lab(other));
    }
}
