package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import com.pf.common.AppContext
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.makeupcam.camera.ShadeAnalysisData
import com.pf.makeupcam.camera.ShadeFinderQualityCheck
import com.pf.makeupcam.camera.ShadeReport
import com.pf.makeupcam.camera.SkinCare

/**
 *
 * @param callback the [ShadeFinderCameraCtrl.ShadeAnalysisCallback]
 */
internal class ShadeAnalysisReportListener
(
        private val callback: ShadeFinderCameraCtrl.ShadeAnalysisCallback?
) : ShadeReport.Listener {

    override fun onReport(report: ShadeReport, result: SkinCare.SkinCareCheckResult, frame: LiveMakeupCtrl.Frame) {
        // The report is handled on a posted task, so the callback never runs inside the report
        // call itself.
        // Report and check result are copied before posting so the posted task holds its own
        // objects rather than the caller's.
        val shadeData = ShadeReport(report)
        val skinCareResult = SkinCare.SkinCareCheckResult(result)
        AppContext.post(Runnable {
            // Masking with 0xFFFFFF drops the alpha byte before hex formatting; for example
            // 0xFFAABBCC logs as AABBCC.
            val color1 = String.format("%1\$02X", shadeData.skin_color and 0xFFFFFF)
            val color2 = String.format("%1\$02X", shadeData.pantone_color and 0xFFFFFF)
            Log.debug(TAG, "skin_color=" + color1 +
                    ", pantone_color=" + color2 +
                    ", imatch_color_name_1st=" + shadeData.imatch_color_name_1st +
                    ", imatch_color_name_2nd=" + shadeData.imatch_color_name_2nd)

            val qualityCheck = ShadeFinderQualityCheck(skinCareResult, true)
            // Throws NullPointerException on the posted task when no callback was supplied.
            callback!!.onAnalyze(ShadeAnalysisData(shadeData, qualityCheck), qualityCheck, frame)
        })
    }


    companion object {
        private val TAG = "ShadeFinderCameraCtrl"
    }
}
