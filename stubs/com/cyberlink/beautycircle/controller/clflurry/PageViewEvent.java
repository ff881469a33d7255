// Stand-in for the maker's com.cyberlink.beautycircle.controller.clflurry.PageViewEvent: made, it logs
// the view of the sign-in page through UMA.
package com.cyberlink.beautycircle.controller.clflurry;

import com.cyberlink.uma.UMA;

import java.util.Collections;

public class PageViewEvent {

    public PageViewEvent(boolean fromBack) {
        UMA.logEvent("BC_Page_View", Collections.singletonMap("back", String.valueOf(fromBack)));
    }
}
