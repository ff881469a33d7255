/*
 * Decides once whether the device counts as high performance and stores the answer through
 * PreferenceHelper. A device qualifies if its exact manufacturer and model appear in a fixed list,
 * or if it passes a year-class test. savePerformanceClass computes and saves the flag, and
 * hasStoredDecision reads the saved flag back.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility

import android.os.Build
import com.facebook.device.yearclass.YearClass
import com.pf.common.AppContext
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper

object DevicePerformanceUtils {

    private val manufacturerModels = mapOf(
            "Google" to listOf("Pixel 2", "Pixel 2 XL", "Pixel 3 XL"),
            "samsung" to listOf("SM-N960F", "SM-N950F", "SM-G965F", "SM-G975F", "SM-G975U1"),
            "HUAWEI" to listOf("CLT-L29"),
            "Xiaomi" to listOf("MI 8", "POCOPHONE F1"),
            "OnePlus" to listOf("ONEPLUS A6000")
    )

    @JvmStatic
    fun isWhitelistedDevice(): Boolean {
        return isDeviceInList()
    }

    @JvmStatic
    fun hasStoredDecision(): Boolean {
        return PreferenceHelper.isHighPerformanceDevice()
    }

    @JvmStatic
    fun savePerformanceClass(yearClass: Float): Completable {
        if (PreferenceHelper.isDevicePerformanceChecked()) {
            return Completable.complete()
        }

        return Completable
                .fromRunnable {
                    val isProduct = isWhitelistedDevice() || YearClass.get(AppContext.getContext()) >= 2015 && yearClass >= 30
                    PreferenceHelper.setHighPerformanceDevice(isProduct)
                    PreferenceHelper.setDevicePerformanceChecked()
                }
                .subscribeOn(Schedulers.io())
    }

    /**
     * Matching is exact and case-sensitive on both Build values. For example, "samsung" with
     * "SM-G975F" is listed, but "Samsung" with the same model is not.
     */
    private fun isDeviceInList(): Boolean {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL

        if (!manufacturerModels.containsKey(manufacturer)) {
            return false
        }

        if (manufacturerModels.getValue(manufacturer).contains(model)) {
            return true
        }

        return false
    }
}
