/*
 * Defines the catalogue of facial landmark identifiers and static factories that each build a new
 * ArrayList naming a subset of them in a fixed order, for callers that need a group of face points
 * such as eyes, mouth or brows. The factories share no state: every call builds its list afresh
 * through Guava's Lists.newArrayList, so a caller may add, remove or reorder entries without
 * changing what later calls return. The wider lists contain one another: the default list, then
 * the forehead and full-face lists, then all points. The per-region lists pick groups out of
 * these, sometimes in a different order.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.featurepoints;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import static welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.featurepoints.FeaturePointsDef.FeaturePoints.*;

public class FeaturePointsDef {

    /**
     * Builds the 55-point face set: eye centres and outlines, the four face-shape points and chin,
     * 15 mouth points, five nose points, the two ear tops, and both eyebrow groups. It leaves out
     * the ear bottoms, the forehead, MOUTH_BOTTOM_LIP_2, MOUTH_CENTER and the two eyebrow BOTTOM
     * constants. The order is not enum declaration order; for example, LEFT_EYE_CENTER is followed
     * directly by RIGHT_EYE_CENTER. Code that indexes into the result must therefore follow this
     * list, not ordinal().
     */
    public static List<FeaturePoints> getDefaultPoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER, RIGHT_EYE_CENTER, LEFT_SHAPE_TOP, LEFT_SHAPE_BOTTOM, RIGHT_SHAPE_TOP, RIGHT_SHAPE_BOTTOM, CHIN_CENTER,
                LEFT_EYE_LEFT, LEFT_EYE_RIGHT, LEFT_EYE_TOP, LEFT_EYE_BOTTOM, RIGHT_EYE_LEFT, RIGHT_EYE_RIGHT, RIGHT_EYE_TOP, RIGHT_EYE_BOTTOM,
                MOUTH_LEFT_CORNER, MOUTH_RIGHT_CORNER, MOUTH_TOP_LIP_1, MOUTH_INTERP_TOP_LEFT, MOUTH_INTERP_TOP_RIGHT, MOUTH_INTERP_BOTTOM_LEFT, MOUTH_INTERP_BOTTOM_RIGHT,
                MOUTH_INTERP_LOWER_RIGHT, MOUTH_INTERP_LOWER_LEFT, MOUTH_INTERP_UPPER_RIGHT, MOUTH_INTERP_UPPER_LEFT, MOUTH_TOP_LIP_2, MOUTH_BOTTOM_LIP_1,
                MOUTH_INTERP_INNER_RIGHT, MOUTH_INTERP_INNER_LEFT,
                NOSE_TOP, NOSE_RIGHT, NOSE_BOTTOM, NOSE_LEFT, NOSE_BRIDGE_TOP, LEFT_EAR_TOP, RIGHT_EAR_TOP,
                RIGHT_EYEBROW_LEFT, RIGHT_EYEBROW_TOP, RIGHT_EYEBROW_RIGHT, LEFT_EYEBROW_LEFT, LEFT_EYEBROW_TOP, LEFT_EYEBROW_RIGHT,
                BROW_3D_RIGHT_OUTER, BROW_3D_RIGHT_TOP_OUTER, BROW_3D_RIGHT_TOP_MIDDLE, BROW_3D_RIGHT_TOP_INNER, BROW_3D_RIGHT_INNER, BROW_3D_RIGHT_BOTTOM,
                BROW_3D_LEFT_OUTER, BROW_3D_LEFT_TOP_OUTER, BROW_3D_LEFT_TOP_MIDDLE, BROW_3D_LEFT_TOP_INNER, BROW_3D_LEFT_INNER, BROW_3D_LEFT_BOTTOM);
    }

    /**
     * Returns the five face-shape and chin points in the same order they take in getDefaultPoints,
     * right after the two eye centres.
     */
    public static List<FeaturePoints> getShapePoints() {
        return Lists.newArrayList(LEFT_SHAPE_TOP, LEFT_SHAPE_BOTTOM, RIGHT_SHAPE_TOP, RIGHT_SHAPE_BOTTOM, CHIN_CENTER);
    }

    /**
     * Gives a new, empty, modifiable list with initial capacity 0, so callers may still add points
     * to it.
     */
    public static List<FeaturePoints> getEmptyPoints() {
        return new ArrayList<>(0);
    }

    /**
     * Ten eye points grouped per eye with the centre first. Within each eye the order is left,
     * top, right, bottom, which differs from the left, right, top, bottom order used in
     * getDefaultPoints.
     */
    public static List<FeaturePoints> getEyePoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER, LEFT_EYE_LEFT, LEFT_EYE_TOP, LEFT_EYE_RIGHT, LEFT_EYE_BOTTOM,
                RIGHT_EYE_CENTER, RIGHT_EYE_LEFT, RIGHT_EYE_TOP, RIGHT_EYE_RIGHT, RIGHT_EYE_BOTTOM);
    }
    /**
     * Extends the getEyePoints sequence with the five nose points and then the two ear tops, 17
     * entries in all.
     */
    public static List<FeaturePoints> getEyeNosePoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER, LEFT_EYE_LEFT, LEFT_EYE_TOP, LEFT_EYE_RIGHT, LEFT_EYE_BOTTOM,
                RIGHT_EYE_CENTER, RIGHT_EYE_LEFT, RIGHT_EYE_TOP, RIGHT_EYE_RIGHT, RIGHT_EYE_BOTTOM,
                NOSE_TOP, NOSE_RIGHT, NOSE_BOTTOM, NOSE_LEFT, NOSE_BRIDGE_TOP,
                LEFT_EAR_TOP,RIGHT_EAR_TOP);
    }

    /**
     * Fifteen mouth points in exactly the order of the mouth run inside getDefaultPoints;
     * MOUTH_BOTTOM_LIP_2 and MOUTH_CENTER are not included.
     */
    public static List<FeaturePoints> getMouthPoints() {
        return Lists.newArrayList(
                MOUTH_LEFT_CORNER, MOUTH_RIGHT_CORNER, MOUTH_TOP_LIP_1, MOUTH_INTERP_TOP_LEFT,
                MOUTH_INTERP_TOP_RIGHT, MOUTH_INTERP_BOTTOM_LEFT, MOUTH_INTERP_BOTTOM_RIGHT, MOUTH_INTERP_LOWER_RIGHT,
                MOUTH_INTERP_LOWER_LEFT, MOUTH_INTERP_UPPER_RIGHT, MOUTH_INTERP_UPPER_LEFT, MOUTH_TOP_LIP_2,
                MOUTH_BOTTOM_LIP_1, MOUTH_INTERP_INNER_RIGHT, MOUTH_INTERP_INNER_LEFT);
    }

    /**
     * Twenty points: the three-point outline of each eyebrow with right before left, then the six
     * BROW_3D points per side, then the two ear tops.
     */
    public static List<FeaturePoints> getEyebrowEarPoints() {
        return Lists.newArrayList(
                RIGHT_EYEBROW_LEFT, RIGHT_EYEBROW_TOP, RIGHT_EYEBROW_RIGHT,
                LEFT_EYEBROW_LEFT, LEFT_EYEBROW_TOP, LEFT_EYEBROW_RIGHT,
                BROW_3D_RIGHT_OUTER, BROW_3D_RIGHT_TOP_OUTER, BROW_3D_RIGHT_TOP_MIDDLE, BROW_3D_RIGHT_TOP_INNER, BROW_3D_RIGHT_INNER, BROW_3D_RIGHT_BOTTOM,
                BROW_3D_LEFT_OUTER, BROW_3D_LEFT_TOP_OUTER, BROW_3D_LEFT_TOP_MIDDLE, BROW_3D_LEFT_TOP_INNER, BROW_3D_LEFT_INNER, BROW_3D_LEFT_BOTTOM,
                LEFT_EAR_TOP,RIGHT_EAR_TOP);

    }
    /**
     * Fourteen points: the eye outlines without their centres, the two upper face-shape points,
     * then the ear bottoms ahead of the ear tops.
     */
    public static List<FeaturePoints> getEyeShapeEarPoints() {
        return Lists.newArrayList(
                LEFT_EYE_LEFT, LEFT_EYE_TOP, LEFT_EYE_RIGHT, LEFT_EYE_BOTTOM,
                RIGHT_EYE_LEFT, RIGHT_EYE_TOP, RIGHT_EYE_RIGHT, RIGHT_EYE_BOTTOM,
                LEFT_SHAPE_TOP,RIGHT_SHAPE_TOP,LEFT_EAR_BOTTOM,RIGHT_EAR_BOTTOM,LEFT_EAR_TOP,RIGHT_EAR_TOP);

    }

    /**
     * Same content as getDefaultPoints plus LEFT_EAR_BOTTOM, RIGHT_EAR_BOTTOM and the three
     * forehead points, 60 in all. The ears come as left top, right top, left bottom, right bottom,
     * and the forehead as left, middle, right.
     */
    public static List<FeaturePoints> getFaceWithForeheadPoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER, RIGHT_EYE_CENTER, LEFT_SHAPE_TOP, LEFT_SHAPE_BOTTOM, RIGHT_SHAPE_TOP, RIGHT_SHAPE_BOTTOM, CHIN_CENTER,
                LEFT_EYE_LEFT, LEFT_EYE_RIGHT, LEFT_EYE_TOP, LEFT_EYE_BOTTOM, RIGHT_EYE_LEFT, RIGHT_EYE_RIGHT, RIGHT_EYE_TOP, RIGHT_EYE_BOTTOM,
                MOUTH_LEFT_CORNER, MOUTH_RIGHT_CORNER, MOUTH_TOP_LIP_1, MOUTH_INTERP_TOP_LEFT, MOUTH_INTERP_TOP_RIGHT, MOUTH_INTERP_BOTTOM_LEFT, MOUTH_INTERP_BOTTOM_RIGHT,
                MOUTH_INTERP_LOWER_RIGHT, MOUTH_INTERP_LOWER_LEFT, MOUTH_INTERP_UPPER_RIGHT, MOUTH_INTERP_UPPER_LEFT, MOUTH_TOP_LIP_2, MOUTH_BOTTOM_LIP_1,
                MOUTH_INTERP_INNER_RIGHT, MOUTH_INTERP_INNER_LEFT,
                NOSE_TOP, NOSE_RIGHT, NOSE_BOTTOM, NOSE_LEFT, NOSE_BRIDGE_TOP, LEFT_EAR_TOP, RIGHT_EAR_TOP,LEFT_EAR_BOTTOM,RIGHT_EAR_BOTTOM,
                RIGHT_EYEBROW_LEFT, RIGHT_EYEBROW_TOP, RIGHT_EYEBROW_RIGHT, LEFT_EYEBROW_LEFT, LEFT_EYEBROW_TOP, LEFT_EYEBROW_RIGHT,
                BROW_3D_RIGHT_OUTER, BROW_3D_RIGHT_TOP_OUTER, BROW_3D_RIGHT_TOP_MIDDLE, BROW_3D_RIGHT_TOP_INNER, BROW_3D_RIGHT_INNER, BROW_3D_RIGHT_BOTTOM,
                BROW_3D_LEFT_OUTER, BROW_3D_LEFT_TOP_OUTER, BROW_3D_LEFT_TOP_MIDDLE, BROW_3D_LEFT_TOP_INNER, BROW_3D_LEFT_INNER, BROW_3D_LEFT_BOTTOM,
                FOREHEAD_LEFT, FOREHEAD_MIDDLE, FOREHEAD_RIGHT);
    }

    /**
     * Holds the same 60 points as getFaceWithForeheadPoints and differs only in the ear run,
     * listed here as left top, left bottom, right top, right bottom. Code that reads results by
     * position must not treat the two lists as interchangeable.
     */
    public static List<FeaturePoints> getFullFacePoints() {
        return Lists.newArrayList(
                LEFT_EYE_CENTER, RIGHT_EYE_CENTER, LEFT_SHAPE_TOP, LEFT_SHAPE_BOTTOM, RIGHT_SHAPE_TOP, RIGHT_SHAPE_BOTTOM, CHIN_CENTER,
                LEFT_EYE_LEFT, LEFT_EYE_RIGHT, LEFT_EYE_TOP, LEFT_EYE_BOTTOM, RIGHT_EYE_LEFT, RIGHT_EYE_RIGHT, RIGHT_EYE_TOP, RIGHT_EYE_BOTTOM,
                MOUTH_LEFT_CORNER, MOUTH_RIGHT_CORNER, MOUTH_TOP_LIP_1, MOUTH_INTERP_TOP_LEFT, MOUTH_INTERP_TOP_RIGHT, MOUTH_INTERP_BOTTOM_LEFT, MOUTH_INTERP_BOTTOM_RIGHT,
                MOUTH_INTERP_LOWER_RIGHT, MOUTH_INTERP_LOWER_LEFT, MOUTH_INTERP_UPPER_RIGHT, MOUTH_INTERP_UPPER_LEFT, MOUTH_TOP_LIP_2, MOUTH_BOTTOM_LIP_1,
                MOUTH_INTERP_INNER_RIGHT, MOUTH_INTERP_INNER_LEFT,
                NOSE_TOP, NOSE_RIGHT, NOSE_BOTTOM, NOSE_LEFT, NOSE_BRIDGE_TOP, LEFT_EAR_TOP, LEFT_EAR_BOTTOM, RIGHT_EAR_TOP, RIGHT_EAR_BOTTOM,
                RIGHT_EYEBROW_LEFT, RIGHT_EYEBROW_TOP, RIGHT_EYEBROW_RIGHT, LEFT_EYEBROW_LEFT, LEFT_EYEBROW_TOP, LEFT_EYEBROW_RIGHT,
                BROW_3D_RIGHT_OUTER, BROW_3D_RIGHT_TOP_OUTER, BROW_3D_RIGHT_TOP_MIDDLE, BROW_3D_RIGHT_TOP_INNER, BROW_3D_RIGHT_INNER, BROW_3D_RIGHT_BOTTOM,
                BROW_3D_LEFT_OUTER, BROW_3D_LEFT_TOP_OUTER, BROW_3D_LEFT_TOP_MIDDLE, BROW_3D_LEFT_TOP_INNER, BROW_3D_LEFT_INNER, BROW_3D_LEFT_BOTTOM,
                FOREHEAD_LEFT, FOREHEAD_MIDDLE, FOREHEAD_RIGHT);
    }

    /**
     * Lists all 64 constants in enum declaration order. It is the only factory here that includes
     * MOUTH_BOTTOM_LIP_2, MOUTH_CENTER, RIGHT_EYEBROW_BOTTOM and LEFT_EYEBROW_BOTTOM.
     */
    public static List<FeaturePoints> getAllPoints() {
        return Lists.newArrayList(FeaturePoints.values());
    }

    /**
     * Declaration order fixes each constant's ordinal() and the order returned by getAllPoints, so
     * inserting or moving a constant shifts both. The hand-written lists above are unaffected by
     * such a change. The forehead constants are declared middle, left, right, unlike the left,
     * middle, right order used in the factories.
     */
    public static enum FeaturePoints {
        LEFT_EYE_CENTER,       // The center of the left eye
        LEFT_EYE_LEFT,         // The leftmost point of the left eye 
        LEFT_EYE_TOP,          // The topmost point of the left eye
        LEFT_EYE_RIGHT,        // The rightmost point of the left eye
        LEFT_EYE_BOTTOM,       // The bottom point of the left eye
                               
        RIGHT_EYE_CENTER,      // The center of the right eye
        RIGHT_EYE_LEFT,        // The leftmost point of the right eye
        RIGHT_EYE_TOP,         // The topmost point of the right eye
        RIGHT_EYE_RIGHT,       // The rightmost point of the right eye
        RIGHT_EYE_BOTTOM,      // The bottom point of the right eye
                               
        NOSE_TOP,              // The top of the nose
        NOSE_RIGHT,            // The right edge of the nose
        NOSE_BOTTOM,           // The bottom edge of the nose
        NOSE_LEFT,             // The left edge of the nose
        NOSE_BRIDGE_TOP,       // The top of the nose where the bridge starts
                               
        LEFT_SHAPE_TOP,        // The top of the left side of the face
        LEFT_SHAPE_BOTTOM,     // The bottom of the left side of the face
        RIGHT_SHAPE_TOP,       // The top of the right side of the face
        RIGHT_SHAPE_BOTTOM,    // The bottom of the right side of the face
        
        LEFT_EAR_TOP,          // The top of the left ear
        LEFT_EAR_BOTTOM,       // The bottom of the left ear
        RIGHT_EAR_TOP,         // The top of the right ear
        RIGHT_EAR_BOTTOM,      // The bottom of the right ear
        
        CHIN_CENTER,           // The center of the chin
        
        MOUTH_LEFT_CORNER,     // The left corner of the mouth
        MOUTH_RIGHT_CORNER,    // The right corner of the mouth
        /**
         * The numbered lip constants carry no position comment. getDefaultPoints and
         * getMouthPoints use TOP_LIP_1, TOP_LIP_2 and BOTTOM_LIP_1, and only getAllPoints includes
         * BOTTOM_LIP_2.
         */
        MOUTH_TOP_LIP_1,
        MOUTH_TOP_LIP_2,
        MOUTH_BOTTOM_LIP_1,
        MOUTH_BOTTOM_LIP_2,
        
        // Interpolation points around the lips
        MOUTH_INTERP_TOP_LEFT,
        MOUTH_INTERP_TOP_RIGHT,
        MOUTH_INTERP_BOTTOM_LEFT,
        MOUTH_INTERP_BOTTOM_RIGHT,
        MOUTH_INTERP_LOWER_RIGHT,
        MOUTH_INTERP_LOWER_LEFT,
        MOUTH_INTERP_UPPER_RIGHT,
        MOUTH_INTERP_UPPER_LEFT,
        MOUTH_INTERP_INNER_RIGHT,
        MOUTH_INTERP_INNER_LEFT,
        MOUTH_CENTER, // The center of the mouth
        
        RIGHT_EYEBROW_LEFT,
        RIGHT_EYEBROW_TOP,
        RIGHT_EYEBROW_RIGHT,
        RIGHT_EYEBROW_BOTTOM,
        
        LEFT_EYEBROW_LEFT,
        LEFT_EYEBROW_TOP,
        LEFT_EYEBROW_RIGHT,
        LEFT_EYEBROW_BOTTOM,
        
        BROW_3D_RIGHT_OUTER,
        BROW_3D_RIGHT_TOP_OUTER,
        BROW_3D_RIGHT_TOP_MIDDLE,
        BROW_3D_RIGHT_TOP_INNER,
        BROW_3D_RIGHT_INNER,
        BROW_3D_RIGHT_BOTTOM,
        
        BROW_3D_LEFT_OUTER,
        BROW_3D_LEFT_TOP_OUTER,
        BROW_3D_LEFT_TOP_MIDDLE,
        BROW_3D_LEFT_TOP_INNER,
        BROW_3D_LEFT_INNER,
        BROW_3D_LEFT_BOTTOM,

        FOREHEAD_MIDDLE,
        FOREHEAD_LEFT,
        FOREHEAD_RIGHT
    }

    /**
     * Twelve named feature groups, separate from the point lists above; their declaration order
     * fixes ordinal() and the order of values().
     */
    public enum FeatureSets {
        SKIN_SET,
        RESHAPE_SET,
        PIMPLE_SET,
        EYE_SET,
        CONTOUR_NOSE_SET,
        MOUTH_SET,
        EYEBROW_SET,
        LOOK_SET,
        FACE_TATTOO_SET,
        HAIR_SET,
        EYE_FEATURE_SET,
        ACCESSORY_SET;
    }
}
