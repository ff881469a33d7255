// Stand-in for the maker's com.pf.ymk.engine.EngineItem: one detected face as the engine reports
// it: its face data (bounds, alignment, pose, feature points) and the engine's native states.
package com.pf.ymk.engine;

import android.graphics.PointF;
import android.graphics.Rect;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.NativeState;
import com.cyberlink.youcammakeup.jniproxy.OptionalFacePoints;
import com.google.common.base.Optional;

import java.util.ArrayList;

import java.util.List;

public class EngineItem {
    private final FaceData faceData;
    private final NativeStates nativeStates;

    public EngineItem(FaceData faceData, NativeStates nativeStates) {
        this.faceData = faceData;
        this.nativeStates = nativeStates;
    }

    public FaceData getFaceData() {
        return faceData;
    }

    public NativeStates getNativeStates() {
        return nativeStates;
    }

    public FaceRect getFaceRect() {
        return faceData.getFaceRect();
    }

    public FaceAlignData getAlignData() {
        return faceData.getAlignData();
    }

    /** The face's bounds, absent when the engine gave none. */
    public Optional<Rect> getRect() {
        final FaceRect rect = faceData.getFaceRect();
        return rect != null ? Optional.of(new Rect(rect.getLeft(), rect.getTop(), rect.getRight(), rect.getBottom()))
                : Optional.<Rect>absent();
    }

    /** The face's landmarks: its upper and then its lower feature points. */
    public List<PointF> getContourData() {
        final List<PointF> points = new ArrayList<>();
        if (faceData.getUpperFeature() != null) {
            points.addAll(faceData.getUpperFeature().getPoints());
        }
        if (faceData.getLowerFeature() != null) {
            points.addAll(faceData.getLowerFeature().getPoints());
        }
        return points;
    }

    /** The face's attributes (age, gender ...); the stand-in engine finds none. */
    public Object getAttributeData() {
        return null;
    }

    /** The feature points the face may lack; the stand-in engine finds none. */
    public OptionalFacePoints getFirstOptionalPoints() {
        return null;
    }

    public OptionalFacePoints getSecondOptionalPoints() {
        return null;
    }

    /** Points of one facial feature. */
    public static final class Feature {
        private final List<PointF> points;

        public Feature(List<PointF> points) {
            this.points = points;
        }

        public List<PointF> getPoints() {
            return points;
        }
    }

    public static final class FaceData {
        private final FaceRect faceRect;
        private final FaceAlignData alignData;
        private final float[] facePose;
        private final Feature upperFeature;
        private final Feature lowerFeature;

        public FaceData(FaceRect faceRect, FaceAlignData alignData, float[] facePose, Feature upperFeature,
                Feature lowerFeature) {
            this.faceRect = faceRect;
            this.alignData = alignData;
            this.facePose = facePose;
            this.upperFeature = upperFeature;
            this.lowerFeature = lowerFeature;
        }

        public FaceRect getFaceRect() {
            return faceRect;
        }

        public FaceAlignData getAlignData() {
            return alignData;
        }

        /** Yaw, pitch and roll in degrees. */
        public float[] getFacePose() {
            return facePose;
        }

        public Feature getUpperFeature() {
            return upperFeature;
        }

        public Feature getLowerFeature() {
            return lowerFeature;
        }
    }

    /** The engine's states of the face before and after an edit. */
    public static final class NativeStates {
        private final NativeState primary;
        private final NativeState secondary;

        public NativeStates(NativeState primary, NativeState secondary) {
            this.primary = primary;
            this.secondary = secondary;
        }

        public NativeState getPrimary() {
            return primary;
        }

        public NativeState getSecondary() {
            return secondary;
        }
    }
}
