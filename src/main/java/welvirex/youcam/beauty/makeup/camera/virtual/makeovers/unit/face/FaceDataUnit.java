package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.face;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.pf.ymk.engine.EngineItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.Stylist;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.ImageStateInfo;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.status.StatusManager;

/**
 * The faces of the photo being edited, as its current image state holds them: the detected faces
 * and the selected one (-2: no face result cached yet, -1: no face selected).
 */
public final class FaceDataUnit {
    /** The edit session whose faces are read; the global one is the current image state. */
    public enum SessionType {
        GLOBAL
    }

    private FaceDataUnit() {
    }

    private static ImageStateInfo currentState() {
        return StatusManager.getInstance().getCurrentImageState().getStateInfo();
    }

    public static int getSelectedFaceIndex() {
        final ImageStateInfo info = currentState();
        return info == null ? -2 : info.selectedIndex;
    }

    public static List<EngineItem> getFaces() {
        return getEngineItems(SessionType.GLOBAL);
    }

    public static List<EngineItem> getEngineItems(SessionType sessionType) {
        final ImageStateInfo info = currentState();
        return info == null ? new ArrayList<EngineItem>() : info.getEngineItems();
    }

    public static List<EngineItem> getExtraEngineItems(SessionType sessionType) {
        final ImageStateInfo info = currentState();
        return info == null ? new ArrayList<EngineItem>() : info.getExtraEngineItems();
    }

    /** Makes the face the one Stylist edits: its alignment and shape. */
    public static void updateFace(EngineItem face) {
        Stylist.getInstance().setAlignData(face.getFaceData().getAlignData(), false);
        Stylist.getInstance().setFaceShape(face.getFaceData().getFaceRect(), face.getFaceData().getFacePose());
    }

    /**
     * Records the status manager's faces in the current image state and selects the main one,
     * unless a face result is cached there already.
     */
    public static void update() {
        StatusManager.getInstance().applyFacesWithFallback(null, StatusManager.getInstance().getFaces());
    }

    /** Keeps in the current image state the 3D eyebrow points that an edit left. */
    public static void setEyebrow3dEditPoints(Eyebrow3dEditPoints points) {
        final ImageStateInfo info = currentState();
        if (info != null) {
            info.getFaceSettings().setEyebrow3dEditPoints(points);
        }
    }

    /** The selected face and the photo's orientation, as a face is aligned on them. */
    public static AlignParams getAlignParams() {
        final ImageStateInfo info = currentState();
        return info == null ? new AlignParams(-2, null) : new AlignParams(info.selectedIndex, info.orientation);
    }

    public static final class AlignParams {
        private final int faceIndex;
        private final UIImageOrientation orientation;

        AlignParams(int faceIndex, UIImageOrientation orientation) {
            this.faceIndex = faceIndex;
            this.orientation = orientation;
        }

        public int getFaceIndex() {
            return faceIndex;
        }

        public UIImageOrientation getOrientation() {
            return orientation;
        }
    }

    /** The face result that the current image state keeps. */
    public static final class Cache {
        private Cache() {
        }

        /** Forgets it, so the next detection or update records the faces again. */
        public static void clear() {
            final ImageStateInfo info = currentState();
            if (info != null) {
                info.selectedIndex = -2;
            }
        }
    }

    public static final class FaceSelection {
        private FaceSelection() {
        }

        /** Selects the main face of the status manager's faces again. */
        public static void reset() {
            Cache.clear();
            update();
        }
    }

    /** The engine's 3D eyebrow edit points, compared by value to see whether an edit moved them. */
    public static final class Eyebrow3dEditPoints {
        private final float[] points;

        public Eyebrow3dEditPoints(float[] points) {
            this.points = points.clone();
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Eyebrow3dEditPoints && Arrays.equals(points, ((Eyebrow3dEditPoints) other).points);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(points);
        }
    }
}
