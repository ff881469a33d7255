// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.PostListEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class PostListEvent {
}
