// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.BrowserLoadEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class BrowserLoadEvent {
}
