/*
 * Parses a beauty film list response into film objects and a total count, using the status and
 * JSON that the ApiResponse superclass has already read. The constructor checks the status first
 * and calls parseFilms only when it is OK. parseFilms reads "filmList" and "totalCount" from the
 * inherited json field.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.beautytip.BeautyTipFilm;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeautyFilmListResponse extends ApiResponse {
    // data
    private Collection<BeautyTipFilm> films;
    private int totalCount;

    public BeautyFilmListResponse(final String jsonObjectInString) throws IOException, JSONException {
        super(jsonObjectInString);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // A non-OK status leaves films null and totalCount -1, so callers can tell a failed
            // response from a real count.
            totalCount = -1;
            films = null;
            return;
        }

        // JSON IS NOT NULL FROM NOW ON.

        parseFilms();
    }

    private void parseFilms() throws IOException, JSONException {
        final JSONObject json = this.json;
        final JSONArray filmArray = json.getJSONArray("filmList");
        this.films = new ArrayList<>();
        for (int i = 0; i < filmArray.length(); i++) {
            try {
                final BeautyTipFilm item = new BeautyTipFilm((JSONObject) filmArray.get(i));
                films.add(item);
            } catch (final Exception e) {
                Log.debug("ListBeautyFilmResponse", "parse beauty film metadata exception", e);
            }
        }

        // getInt throws a JSONException if "totalCount" is missing, and that exception leaves the
        // constructor.
        this.totalCount = json.getInt("totalCount");
    }

    public int getTotalCount() {
        return totalCount;
    }


    public Collection<BeautyTipFilm> getFilms() {
        return films;
    }

}
