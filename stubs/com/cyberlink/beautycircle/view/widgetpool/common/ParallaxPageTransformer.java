// Stand-in for the maker's com.cyberlink.beautycircle.view.widgetpool.common.ParallaxPageTransformer.
package com.cyberlink.beautycircle.view.widgetpool.common;

public class ParallaxPageTransformer {
}
