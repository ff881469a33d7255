// Stand-in for the maker's com.cyberlink.beautycircle.BaseArcMenuActivity: only its listener type is
// used by the app (the launcher implements it); the arc menu screen can't be had here.
package com.cyberlink.beautycircle;

public final class BaseArcMenuActivity {

    /** A page shown under the arc menu. */
    public interface ArcMenuListener {
    }

    private BaseArcMenuActivity() {
    }
}
