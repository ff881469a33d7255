// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.ButtonClickEvent.
package com.cyberlink.beautycircle.controller.clflurry;

public class ButtonClickEvent {
}
