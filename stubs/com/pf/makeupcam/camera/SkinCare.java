// Stand-in for the maker's com.pf.makeupcam.camera.SkinCare: the skin analysis engine's value
// types (parameters, report, face check result) and its listener. They hold and hand back values.
package com.pf.makeupcam.camera;

public final class SkinCare {

    private SkinCare() {
    }

    public interface AnalysisListener {
        void onAnalysisReport(SkinAnalysisReport report);

        void onCheckResult(SkinCareCheckResult checkResult);
    }

    /** Which scores an analysis computes; builder() starts with all of them off. */
    public static final class SkinAnalysisParameters {
        public boolean realtime;
        public boolean wrinkle;
        public boolean spot;
        public boolean texture;
        public boolean darkCircle;

        public static SkinAnalysisParameters builder() {
            return new SkinAnalysisParameters();
        }

        public SkinAnalysisParameters realtime(boolean value) {
            realtime = value;
            return this;
        }

        public SkinAnalysisParameters wrinkle(boolean value) {
            wrinkle = value;
            return this;
        }

        public SkinAnalysisParameters spot(boolean value) {
            spot = value;
            return this;
        }

        public SkinAnalysisParameters texture(boolean value) {
            texture = value;
            return this;
        }

        public SkinAnalysisParameters darkCircle(boolean value) {
            darkCircle = value;
            return this;
        }
    }

    /** Scores of one analysis (0: not computed). */
    public static final class SkinAnalysisReport {
        public int wrinkle_report;
        public int spot_report;
        public int texture_report;
        public int dark_circle_report;
        public int total_score;
        public int skin_age;
    }

    /** The face check of a frame: qualities are 0 (unknown), 1 (good) or higher (faults). */
    public static final class SkinCareCheckResult {
        public boolean m_is_face_detected;
        public int m_lighting_quality;
        public int m_face_frontal_quality;
        public int m_face_area_quality;
        public int m_naked_eye_quality;

        public SkinCareCheckResult() {
        }

        public SkinCareCheckResult(SkinCareCheckResult other) {
            m_is_face_detected = other.m_is_face_detected;
            m_lighting_quality = other.m_lighting_quality;
            m_face_frontal_quality = other.m_face_frontal_quality;
            m_face_area_quality = other.m_face_area_quality;
            m_naked_eye_quality = other.m_naked_eye_quality;
        }
    }
}
