// Stand-in for the maker's com.cyberlink.beautycircle.utility.PointActionSetting.
package com.cyberlink.beautycircle.utility;

public class PointActionSetting {
}
