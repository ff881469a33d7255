// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.ButtonClickEvent: made, it
// logs the click of the named sign-in button through UMA.
package com.cyberlink.beautycircle.controller.clflurry;

import com.cyberlink.uma.UMA;

import java.util.Collections;

public class ButtonClickEvent {

    public ButtonClickEvent(String button) {
        UMA.logEvent("BC_Button_Click", Collections.singletonMap("button", button));
    }
}
