// Stand-in for the maker's com.pf.makeupcam.camera.acne.SkinCheckListener: told the engine's face
// check of each frame.
package com.pf.makeupcam.camera.acne;

import com.pf.makeupcam.camera.SkinCare;

public interface SkinCheckListener {
    void onSkinCheck(SkinCare.SkinCareCheckResult result, float faceRotateZ);
}
