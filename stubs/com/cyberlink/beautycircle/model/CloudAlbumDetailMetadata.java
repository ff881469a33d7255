// Stand-in for the maker's com.cyberlink.beautycircle.model.CloudAlbumDetailMetadata: the makeup of
// a photo backed up to the cloud album, written as JSON beside it.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

import java.util.List;

public class CloudAlbumDetailMetadata extends Model {

    public String actionType;
    public String lookGuid;
    public String filterGuid;
    public String makeupVer;
    public String CoGuid;
    public String CoVer;
    public PhotoInfo photoInfo = new PhotoInfo();

    public ColorFeature blush;
    public ColorFeature skin_toner;
    public ColorFeature eye_shadow;
    public EyeContact eye_contact;
    public Eyebrow eye_brow;
    public ColorFeature eye_line;
    public ColorFeature eye_lash;
    public ColorFeature eye_lid;
    public Lipstick lipstick;
    public ColorFeature wig;
    public HairDye hair_dye;
    public Feature eye_wear;
    public ColorFeature face_art;
    public Feature necklace;
    public Feature earrings;
    public Feature hat;
    public Feature hair_band;
    public ColorFeature face_contour;
    public ColorFeature face_highlight;

    public static class PhotoInfo {
        public Size after = new Size();
    }

    public static class Size {
        public int width;
        public int height;
    }

    /** A makeup feature: its SKU and patterns. */
    public static class Feature {
        public String skuId;
        public String skuItemId;
        public List<String> patternGuids;
    }

    public static class ColorFeature extends Feature {
        public List<Color> colors;
    }

    public static class Color {
        public String rgb;
        public int intensity;
        public int shimmer;
    }

    public static class EyeContact extends ColorFeature {
        public int radius;
    }

    /** The brow shape values are written only for a customized eyebrow. */
    public static class Eyebrow extends ColorFeature {
        public int hiddenIntensity;
        public int browdefinition;
        public int browcurvature;
        public int browthickness;
        public int browpositionx;
        public int browpositiony;
    }

    public static class Lipstick extends ColorFeature {
        public String styleGuid;
    }

    public static class HairDye extends ColorFeature {
        public String skuSetId;
        public List<Item> items;
    }

    public static class Item {
        public String skuId;
        public String skuItemId;
    }
}
