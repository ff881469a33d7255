// Stand-in for the maker's com.cyberlink.beautycircle.model.Tags.
package com.cyberlink.beautycircle.model;

public class Tags {
}
