/*
 * Parses result pages, each an action with a tip and a list of articles, and makes the reply
 * storable in a cache keyed by the user ID from AccountManager and the act codes. The act codes
 * are not part of the reply, so setActCodes must be called before getCacheId or toCache; otherwise
 * the key holds only the user ID.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.perfectcorp.model.Cache;
import com.perfectcorp.model.Model;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;

import org.json.JSONException;

public class GetResultPagesResponse extends ApiResponse implements Cache.Cacheable {
    private List<ResultListItem> resultList;

    /**
     * Set only through setActCodes and null until then.
     */
    private Iterable<String> actCodes;

    public static class ArticleItem extends Model {
        public Uri url;
        public Uri avatar;
        public String userName;
        public String description;
        public Uri deeplink;
        public String title;
    }

    public static class ResultListItem extends Model {
        public String action;
        public ArrayList<ArticleItem> items;
        public String actionTip;
    }

    public GetResultPagesResponse(final String responseText) throws IOException, JSONException {
        super(responseText);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        this.resultList = Model.parseList(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultList() {
        return resultList;
    }

    public void setActCodes(final Iterable<String> actCodes) {
        this.actCodes = actCodes;
    }

    @Override
    public String getCacheId() {
        return buildCacheId(actCodes);
    }

    public static String buildCacheId(final Iterable<String> actCodes) {
        // Example: user ID 42 and codes lip, eye give ListPostByLookAct_42_lip_eye; the same codes
        // in another order give a different key.
        final StringBuilder cacheIdBuilder = new StringBuilder("ListPostByLookAct_");
        cacheIdBuilder.append(AccountManager.getUserId());
        if (actCodes != null) {
            for (final String actCode : actCodes) {
                cacheIdBuilder.append("_").append(actCode);
            }
        }
        return cacheIdBuilder.toString();
    }

    @Override
    public Cache toCache() {
        final Cache result = new Cache();
        result.id = getCacheId();
        result.type = getClass().getName();
        result.lastModified = new Date();
        // The raw reply text is stored, not the parsed lists, and lastModified records the time of
        // this call.
        result.data = responseText;
        return result;
    }
}
