// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.WebBridge.
package com.cyberlink.beautycircle.utility.js;

public class WebBridge {
}
