// Stand-in for the maker's com.pf.makeupcam.camera.ShadeAnalysisData: a shade report with its
// quality check.
package com.pf.makeupcam.camera;

public class ShadeAnalysisData {
    public final ShadeReport report;
    public final ShadeFinderQualityCheck qualityCheck;

    public ShadeAnalysisData(ShadeReport report, ShadeFinderQualityCheck qualityCheck) {
        this.report = report;
        this.qualityCheck = qualityCheck;
    }
}
