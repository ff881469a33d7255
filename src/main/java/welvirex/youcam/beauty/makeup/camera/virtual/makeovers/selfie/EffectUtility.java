/*
 * Maps effect groups and positions to asset paths for filter thumbnails and live-preview effect
 * files, and records which effect is current. Two parallel lists hold the same four groups in the
 * same order, so one (groupIndex, effectIndex) pair picks a thumbnail and its matching live
 * effect. Callers can list every path or resolve a single one. The east-region flag is fixed once
 * at class load and only changes which folder the basic group's thumbnails come from.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.selfie;

import com.pf.common.utility.DateUtils2;

import java.util.ArrayList;

/**
 * Effects related utilities
 *
 */

public class EffectUtility {
    /**
     * Basic group, index 1 in both lists; entry 0 pairs with the NATURAL live effect rather than a
     * .pdadj file.
     */
    private static String[] basicThumbnails =  {
            "Original.jpg",
            "Candy.jpg",
            "Aesthetic.jpg",
            "Gentle.jpg",
            "Cool.jpg",
            "Retro.jpg",
            "Forest.jpg",
            "Fresh.jpg",
            "Elegant.jpg",
            "Softlight.jpg",
            "Vintage.jpg",
            "BlackWhite.jpg",
            "Red.jpg",
            "Warm.jpg",
            "Light.jpg"
    };

    private static String[] artisticThumbnails = {
            "artistic_orchid.jpg",
            "artistic_newage.jpg",
            "artistic_crescent.jpg",
            "artistic_gloom.jpg",
            "artistic_hippie.jpg",
            "artistic_coffee.jpg",
            "artistic_nostalgia.jpg",
            "artistic_modern.jpg",
            "artistic_matrix.jpg",
            "artistic_memory.jpg",
            "artistic_noir.jpg",
            "artistic_ochre.jpg"
    };

    private static String[] foodThumbnails = {
            "food_cake.jpg",
            "food_savory.jpg",
            "food_cuisine.jpg",
            "food_teatime.jpg",
            "food_redscale.jpg",
            "food_feast.jpg",
            "food_divine.jpg",
            "food_hazel.jpg",
            "food_smoked.jpg",
            "food_flavorful.jpg",
            "food_tempting.jpg",
            "food_past.jpg",
    };

    private static String[] sceneryThumbnails = {
            "scenery_film.jpg",
            "scenery_london.jpg",
            "scenery_spring.jpg",
            "scenery_autumn.jpg",
            "scenery_zephyr.jpg",
            "scenery_process.jpg",
            "scenery_tinted.jpg",
            "scenery_crystal.jpg",
            "scenery_verdant.jpg",
            "scenery_ancient.jpg",
            "scenery_dawn.jpg",
            "scenery_dusk.jpg",
    };

    /**
     * Must stay index-aligned with basicThumbnails, because the same effectIndex addresses both.
     */
    private static String[] basicLiveEffects =  {
            "NATURAL",
            "Candy.pdadj",
            "Aesthetic.pdadj",
            "Gentle.pdadj",
            "Cool.pdadj",
            "Retro.pdadj",
            "Forest.pdadj",
            "Fresh.pdadj",
            "Elegant.pdadj",
            "Softlight.pdadj",
            "Vintage.pdadj",
            "BlackWhite.pdadj",
            "Red.pdadj",
            "Warm.pdadj",
            "Light.pdadj"
    };
    private static String[] artisticLiveEffects = {
            "artistic_orchid.pdadj",
            "artistic_newage.pdadj",
            "artistic_crescent.pdadj",
            "artistic_gloom.pdadj",
            "artistic_hippie.pdadj",
            "artistic_coffee.pdadj",
            "artistic_nostalgia.pdadj",
            "artistic_modern.pdadj",
            "artistic_matrix.pdadj",
            "artistic_memory.pdadj",
            "artistic_noir.pdadj",
            "artistic_ochre.pdadj"
    };

    private static String[] foodLiveEffects = {
            "food_cake.pdadj",
            "food_savory.pdadj",
            "food_cuisine.pdadj",
            "food_teatime.pdadj",
            "food_redscale.pdadj",
            "food_feast.pdadj",
            "food_divine.pdadj",
            "food_hazel.pdadj",
            "food_smoked.pdadj",
            "food_flavorful.pdadj",
            "food_tempting.pdadj",
            "food_past.pdadj",
    };

    private static String[] sceneryLiveEffects = {
            "scenery_film.pdadj",
            "scenery_london.pdadj",
            "scenery_spring.pdadj",
            "scenery_autumn.pdadj",
            "scenery_zephyr.pdadj",
            "scenery_process.pdadj",
            "scenery_tinted.pdadj",
            "scenery_crystal.pdadj",
            "scenery_verdant.pdadj",
            "scenery_ancient.pdadj",
            "scenery_dawn.pdadj",
            "scenery_dusk.pdadj",
    };


    private static ArrayList<String[]> thumbnailGroups = null;
    private static ArrayList<String[]> liveEffectGroups = null;
    private static boolean eastRegion = false;
    private static String currentEffect;

    static {
        //Thumbnail Groups
        thumbnailGroups = new ArrayList<>();
        // Insertion order fixes groupIndex: 0 scenery, 1 basic, 2 food, 3 artistic; the live list
        // below must use the same order.
        thumbnailGroups.add(sceneryThumbnails);
        thumbnailGroups.add(basicThumbnails);
        thumbnailGroups.add(foodThumbnails);
        thumbnailGroups.add(artisticThumbnails);

        //live effect groups
        liveEffectGroups = new ArrayList<>();
        liveEffectGroups.add(sceneryLiveEffects);
        liveEffectGroups.add(basicLiveEffects);
        liveEffectGroups.add(foodLiveEffects);
        liveEffectGroups.add(artisticLiveEffects);

        // Evaluated once, so a locale change after class load does not move thumbnails between
        // folders.
        eastRegion = isEastRegion();

        // Matches the literal that isOriginal compares against, so the state starts as original.
        currentEffect = "original";
    }

    /**
     * Only Live yields a path from livePreviewPath; the other modes get an empty string.
     */
    public enum EffectMode {
        Edit,
        Live,
        Capture,
        LiveEdit,
        CaptureEdit
    }

    /**
     * Walks every group in list order and yields 51 paths: 12 scenery, 15 basic, 12 food and 12
     * artistic. Each path is resolved through thumbnailPath, so the east-region folder applies.
     */
    public static ArrayList<String> getAllThumbnailPaths() {
        final ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < thumbnailGroups.size(); i++) {
            for (int j = 0; j < thumbnailGroups.get(i).length; j++) {
                result.add(thumbnailPath(i, j));
            }
        }

        return result;
    }

    /**
     * Produces the 51 live paths in the same order as getAllThumbnailPaths, so position k in one
     * list matches position k in the other.
     */
    public static ArrayList<String> getAllLivePreviewPaths() {
        final ArrayList<String> result = new ArrayList<>();

        for (int i = 0; i < liveEffectGroups.size(); i++) {
            for (int j = 0; j < liveEffectGroups.get(i).length; j++) {
                result.add(livePreviewPath(EffectMode.Live, i, j));

            }
        }

        return result;
    }

    /**
     * Neither index is range-checked, so an out-of-range value throws from the list or array
     * access.
     */
    public static String livePreviewPath(EffectMode mode, int groupIndex, int effectIndex) {
        if ( mode == EffectMode.Live ) {
            if(!"ORIGINAL".equals(liveEffectGroups.get(groupIndex)[effectIndex]) && !"NATURAL".equals(liveEffectGroups.get(groupIndex)[effectIndex])) {
                   return "assets://livePreview/pdadj/" + liveEffectGroups.get(groupIndex)[effectIndex];
            } else {
                return liveEffectGroups.get(groupIndex)[effectIndex];
            }

        } else {
            return "";
        }
    }

    /**
     * Matches the locale's country against six codes, ignoring case; a null country counts as not
     * east.
     */
    public static boolean isEastRegion() {
        final String countryCode = DateUtils2.getLocale().getCountry();
        if ( countryCode == null ) {
            return false;
        } else {
            if ( countryCode.equalsIgnoreCase("CN")
            || countryCode.equalsIgnoreCase("HK")
            || countryCode.equalsIgnoreCase("TW")
            || countryCode.equalsIgnoreCase("SG")
            || countryCode.equalsIgnoreCase("JP")
            || countryCode.equalsIgnoreCase("KR")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * scenery, basic, artistic, and food effect group
     */
    public static String thumbnailPath(int groupIndex, int effectIndex) {
        // An effectIndex outside the group falls back to the Original thumbnail, e.g. (2, 12) or
        // (0, -1). groupIndex is not checked, and an invalid one throws IndexOutOfBoundsException.
        if ( effectIndex < 0 || effectIndex >= thumbnailGroups.get(groupIndex).length ) {
            return "assets://livePreview/thumbnail/Original.jpg";
        } else {
            if ( groupIndex == 1 && eastRegion ) {
                return "assets://livePreview/thumbnail/East/" + thumbnailGroups.get(groupIndex)[effectIndex];
            } else {
                return "assets://livePreview/thumbnail/" + thumbnailGroups.get(groupIndex)[effectIndex];
            }
        }
    }

    /*
     * Whether the recorded current effect is the original one
     */
    public static boolean isOriginal(){
        // The comparison is case-sensitive and tolerates null: a current effect of null or
        // ORIGINAL yields false.
        String effect = "original";
        return effect.equals(currentEffect);
    }

    /**
     * There is no validation, so any string, including null, becomes the current effect.
     */
    public static void setCurrentEffect(String effect) {
        currentEffect = effect;
    }
}
