// Stand-in for the maker's com.pf.makeupcam.camera.HairDyeState: the hair dye the engine draws, as
// its multi-colour parameters.
package com.pf.makeupcam.camera;

public final class HairDyeState {
    public final MultiColorParams params;

    public HairDyeState(MultiColorParams params) {
        this.params = params;
    }
}
