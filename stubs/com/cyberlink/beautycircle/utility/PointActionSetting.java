// Stand-in for the maker's com.cyberlink.beautycircle.utility.PointActionSetting: the actions that
// earn community points.
package com.cyberlink.beautycircle.utility;

public enum PointActionSetting {
    SharePhoto
}
