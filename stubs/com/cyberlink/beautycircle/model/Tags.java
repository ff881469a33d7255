// Stand-in for the maker's com.cyberlink.beautycircle.model.Tags: the community's hashtags.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Tags extends Model {

    /** A hashtag with the posts under it. */
    public static class RelatedPosts extends Model {
        public String tag;
    }
}
