/*
 * Maps editing features to tutorial button ids and turns those ids into post URIs through a
 * process-wide table from id to post. fetchPostIds fills the table from the preference cache when
 * the cache is unexpired and parses to a non-empty map; otherwise it sends a network request built
 * on the same cache object. On success the table is replaced as a whole. hasPostId and getPostUri
 * read the table, so they see ids only after a fetch has succeeded, and clearCache empties both
 * the stored cache and the table.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.ng.hairdye;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.collect.ImmutableMap;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.Single;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.ButtonPostIdsResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AppPreferences;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests;

import org.json.JSONObject;

public enum TutorialHelper
{
    EYE_SHADOW("tutorial_button_edit_eye_shadow"),
    FACE_CONTOUR("tutorial_button_edit_face_contour_pattern"),
    EYE_WEAR("tutorial_button_edit_eye_wear"),
    HAIRBAND("tutorial_button_edit_hair_band"),
    NECKLACE("tutorial_button_edit_necklace"),
    EARRINGS("tutorial_button_edit_earrings"),
    FACE_ART("tutorial_button_edit_face_art"),
    LIPSTICK("tutorial_button_edit_lipstick"),
    TEETH_WHITENER("tutorial_button_edit_whiten_teeth"),
    BLEMISH_REMOVAL("tutorial_button_edit_blemish_removal"),
    EYE_BROW("tutorial_button_edit_eye_brow"),
    WIG("tutorial_button_edit_wig"),

    HAIR_DYE("tutorial_button_edit_hairdye"),
    HAIR_DYE_FINE_TUNE("tutorial_button_edit_hairdye_fine_tune"),
    SKIN_CARE("tutorial_button_skincare");

    /**
     * Written only by fetchPostIds and emptied by clearCache.
     */
    private static final Map<String, Long> postIds = new HashMap<>();
    /**
     * Only some constants have a mode: HAIR_DYE_FINE_TUNE and SKIN_CARE have none, so
     * getButtonIdForMode never returns their ids; build throws during class setup if a key is
     * repeated.
     */
    private static final Map<BeautyMode, TutorialHelper> modeToHelper = new ImmutableMap.Builder<BeautyMode, TutorialHelper>()
            .put(BeautyMode.EYE_SHADOW, EYE_SHADOW)
            .put(BeautyMode.FACE_CONTOUR, FACE_CONTOUR)

            .put(BeautyMode.EYE_WEAR, EYE_WEAR)
            .put(BeautyMode.HAIR_BAND, HAIRBAND)
            .put(BeautyMode.NECKLACE, NECKLACE)
            .put(BeautyMode.EARRINGS, EARRINGS)
            .put(BeautyMode.FACE_ART, FACE_ART)
            .put(BeautyMode.LIP_STICK, LIPSTICK)
            .put(BeautyMode.TEETH_WHITENER, TEETH_WHITENER)
            .put(BeautyMode.BLEMISH_REMOVAL, BLEMISH_REMOVAL)
            .put(BeautyMode.EYE_BROW, EYE_BROW)
            .put(BeautyMode.WIG, WIG)

            .put(BeautyMode.HAIR_DYE, HAIR_DYE)

            .build();

    private final String mButtonId;

    TutorialHelper(String buttonId)
    {
        mButtonId = buttonId;
    }

    public String getButtonId()
    {
        return mButtonId;
    }

    public static String getButtonIdForMode(BeautyMode beautyMode)
    {
        TutorialHelper tutorialHelper = modeToHelper.get(beautyMode);
        // Unmapped modes give an empty string rather than null.
        return tutorialHelper != null ? tutorialHelper.mButtonId : "";
    }

    public static boolean hasPostId(String buttonId)
    {
        return postIds.containsKey(buttonId);
    }

    public static Uri getPostUri(String buttonId)
    {
        // A null or empty id throws IllegalArgumentException with no message.
        if (TextUtils.isEmpty(buttonId))
        {
            throw new IllegalArgumentException();
        }

        return Uri.parse("ybc://post/" + String.valueOf(postIds.get(buttonId)));
    }

    public static Single<Map<String, Long>> fetchPostIds()
    {
        return loadPostIds()
                .doOnSuccess(new Consumer<Map<String, Long>>()
                {
                    @Override
                    public void accept(Map<String, Long> postIds) throws Exception
                    {
                        Log.info("TutorialHelper", "processTutorialPostIds: " + postIds);

                        // Replaces rather than merges, so ids missing from the new result
                        // disappear; this runs before subscribers receive the map.
                        TutorialHelper.postIds.clear();
                        TutorialHelper.postIds.putAll(postIds);
                    }
                });
    }

    public static void clearCache()
    {
        // Clears both the persisted cache and the in-memory table.
        AppPreferences.buttonPostIdsCache.clear();
        postIds.clear();
    }

    private static Single<Map<String, Long>> loadPostIds()
    {
        // use the cached ids when the cache is still valid and not empty
        if (!AppPreferences.buttonPostIdsCache.isExpired())
        {
            JSONObject json = AppPreferences.buttonPostIdsCache.getJson();
            // Missing JSON is treated the same as an empty result.
            Map<String, Long> postIds = json != null
                    ? ButtonPostIdsResponse.parseButtonPostIds(json)
                    : Collections.<String, Long>emptyMap();

            // An empty parsed map falls through to the network even though the cache has not
            // expired.
            if (!postIds.isEmpty())
            {
                return Single.just(postIds);
            }
        }

        // The request is given the same cache object that was checked above, and its response is
        // reduced to the map of buttons to post ids.
        return new NetworkCacheRequests.LanguageSettingsRequest(AppPreferences.buttonPostIdsCache)
                .fetch()
                .map(new Function<ButtonPostIdsResponse, Map<String, Long>>()
                {
                    @Override
                    public Map<String, Long> apply(ButtonPostIdsResponse response) throws Exception
                    {
                        return response.getButtonPostIds();
                    }
                });
    }
}
