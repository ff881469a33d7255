// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.JsUrlHandler.
package com.cyberlink.beautycircle.utility.js;

public class JsUrlHandler {
}
