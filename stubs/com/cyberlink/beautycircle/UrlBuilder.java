// Stand-in for the maker's com.cyberlink.beautycircle.UrlBuilder.
package com.cyberlink.beautycircle;

public class UrlBuilder {
}
