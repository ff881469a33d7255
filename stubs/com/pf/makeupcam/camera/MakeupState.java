// Stand-in for com.pf.makeupcam.camera.MakeupState (the maker's live makeup camera library).
package com.pf.makeupcam.camera;

public class MakeupState {
    public static class MakeupRegion {
    }

    public static class MakeupStateBuilder {
    }
}
