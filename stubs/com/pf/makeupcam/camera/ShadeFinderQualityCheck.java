// Stand-in for the maker's com.pf.makeupcam.camera.ShadeFinderQualityCheck: whether a frame's face
// check is good enough for the shade finder (a face, good light 3, frontal 2, centred 3, as SkinFrame checks it).
package com.pf.makeupcam.camera;

public class ShadeFinderQualityCheck {
    public final SkinCare.SkinCareCheckResult result;
    public final boolean passed;

    public ShadeFinderQualityCheck(SkinCare.SkinCareCheckResult result, boolean strict) {
        this.result = result;
        boolean good = result.m_is_face_detected && result.m_lighting_quality == 3
                && result.m_face_frontal_quality == 2;
        this.passed = good && (!strict || result.m_face_area_quality == 3);
    }
}
