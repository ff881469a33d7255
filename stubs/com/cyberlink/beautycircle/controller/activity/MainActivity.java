// Stand-in for the maker's community home screen, com.cyberlink.beautycircle.controller.activity
// .MainActivity: only its tabs are named by the app; the screen itself can't be had here.
package com.cyberlink.beautycircle.controller.activity;

public final class MainActivity {

    public enum TabPage { ME, SEARCH }

    private MainActivity() {
    }
}
