// Stand-in for the maker's com.cyberlink.beautycircle.model.Post.
package com.cyberlink.beautycircle.model;

public class Post {
}
