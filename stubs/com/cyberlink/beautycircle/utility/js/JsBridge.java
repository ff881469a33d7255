// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.JsBridge.
package com.cyberlink.beautycircle.utility.js;

public class JsBridge {
}
