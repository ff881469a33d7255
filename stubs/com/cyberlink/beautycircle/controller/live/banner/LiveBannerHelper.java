// Stand-in for the maker's com.cyberlink.beautycircle.controller.live.banner.LiveBannerHelper.
package com.cyberlink.beautycircle.controller.live.banner;

public class LiveBannerHelper {
}
