// Stand-in for the maker's com.cyberlink.beautycircle.model.Contest: a community contest, with the
// texts a post to it starts with.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Contest extends Model {

    public String titleForPost;
    public String descriptionForPost;

    /** The server's answer to a contest query. */
    public static class ContestInfoResult extends Model {
        public Contest result;
    }
}
