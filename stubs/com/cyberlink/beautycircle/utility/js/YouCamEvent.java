// Stand-in for the maker's com.cyberlink.beautycircle.utility.js.YouCamEvent.
package com.cyberlink.beautycircle.utility.js;

public class YouCamEvent {
}
