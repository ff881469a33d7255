// Stand-in for the maker's com.cyberlink.beautycircle.model.Post: a community post.
package com.cyberlink.beautycircle.model;

import com.perfectcorp.model.Model;

public class Post extends Model {
    public Long postId;
    public String title;
}
