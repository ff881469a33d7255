// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.PageViewEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class PageViewEvent {
}
