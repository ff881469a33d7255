/*
 * Starts from defaultParams() of an event made with version "1", adds the category and film ids,
 * and hands the map to addCommonParams.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * A beauty-tip film was opened from its category.
 */
public class FilmClickEvent extends FlurryEvent {
    public FilmClickEvent(String categoryId, String filmId) {
        super("YMK_Film_Click", "1");
        final Map<String, String> params = defaultParams();
        params.put("category_id", categoryId);
        params.put("film_id", filmId);
        addCommonParams(params);
    }
}
