// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.PostListEvent: made, it logs
// a post list being shown, or a post in it clicked, through UMA.
package com.cyberlink.beautycircle.controller.clflurry;

import com.cyberlink.uma.UMA;

import java.util.LinkedHashMap;
import java.util.Map;

public class PostListEvent {

    /** The list was shown. */
    public PostListEvent(String operation, String page, String tab, boolean firstShow, long durationMillis) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("operation", operation);
        params.put("page", page);
        params.put("tab", tab == null ? "" : tab);
        params.put("first", String.valueOf(firstShow));
        params.put("duration", String.valueOf(durationMillis));
        UMA.logEvent("BC_Post_List", params);
    }

    /** A post in the list was clicked. */
    public PostListEvent(String page, String postId) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("operation", "click");
        params.put("page", page);
        params.put("post_id", postId);
        UMA.logEvent("BC_Post_List", params);
    }
}
