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

    /** The face's shapes and skin tone as the engine reads them; the stand-in engine finds none. */
    public FaceFeatures getFaceFeatures() {
        return FaceFeatures.NONE;
    }

    /** The face's named feature points: the stand-in names its chin, the lowest of its landmarks. */
    public FeaturePoints getFeaturePoints() {
        PointF chin = null;
        for (PointF point : getContourData()) {
            if (chin == null || point.y > chin.y) {
                chin = point;
            }
        }
        return new FeaturePoints(new NamedPoint(new Point(chin.x, chin.y)));
    }

    /** A face's named feature points. */
    public static final class FeaturePoints {
        private final NamedPoint chin;

        public FeaturePoints(NamedPoint chin) {
            this.chin = chin;
        }

        public NamedPoint getChin() {
            return chin;
        }
    }

    /** One named feature point of a face. */
    public static final class NamedPoint {
        private final Point point;

        public NamedPoint(Point point) {
            this.point = point;
        }

        public Point getPoint() {
            return point;
        }
    }

    /** A point in image pixels. */
    public static final class Point {
        private final float x;
        private final float y;

        public Point(float x, float y) {
            this.x = x;
            this.y = y;
        }

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }
    }

    /** A face's eye, face, lip and brow shapes and its skin tone (a colour). */
    public static final class FaceFeatures {
        public static final FaceFeatures NONE = new FaceFeatures(Shape.UNKNOWN, Shape.UNKNOWN, Shape.UNKNOWN, Shape.UNKNOWN, 0);

        private final Shape eyeShape;
        private final Shape faceShape;
        private final Shape lipShape;
        private final Shape browShape;
        private final int skinTone;

        public FaceFeatures(Shape eyeShape, Shape faceShape, Shape lipShape, Shape browShape, int skinTone) {
            this.eyeShape = eyeShape;
            this.faceShape = faceShape;
            this.lipShape = lipShape;
            this.browShape = browShape;
            this.skinTone = skinTone;
        }

        public Shape getEyeShape() {
            return eyeShape;
        }

        public Shape getFaceShape() {
            return faceShape;
        }

        public Shape getLipShape() {
            return lipShape;
        }

        public Shape getBrowShape() {
            return browShape;
        }

        public int getSkinTone() {
            return skinTone;
        }
    }

    /** One feature's shape as the engine's type number; UNKNOWN (0) when not read. */
    public static final class Shape {
        public static final Shape UNKNOWN = new Shape(0);

        private final int type;

        public Shape(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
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
