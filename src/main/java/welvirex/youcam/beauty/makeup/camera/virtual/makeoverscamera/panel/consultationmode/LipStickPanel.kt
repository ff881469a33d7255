/*
 * Lipstick panel that applies AI or default colors with a pattern taken from the selected
 * product's palette or from the default palette. applyPalette returns early only when the color
 * code list is empty. It then gets the pattern ID from getPatternId, resolves the colors, saves
 * the live setting and blocks on the apply. allowsSelection reports false, and clearCache with
 * onDestroyView empties viewCache.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.text.TextUtils
import android.util.Log
import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import java.util.concurrent.ExecutionException

class LipStickPanel : ConsultationModePanel() {

    private var viewCache: HashMap<Int, Any>? = null

    override fun getBeautyMode(): BeautyMode {
            return BeautyMode.LIP_STICK
        }

    open override fun applyPalette(isAiProducts: Boolean) {
        var list = if (isAiProducts) PaletteHelper.aiColorCodes(beautyMode) else PaletteHelper.defaultColorCodes(beautyMode)
        if (CollectionUtils.isEmpty(list)) {
            return
        }
        var patternId = getPatternId(isAiProducts)
        // Built without colors, this effect is only converted by PanelDataCenter into the setting
        // attached to the applied effect below.
        val biBuilder = ApplyEffectCtrl.EffectBuilder().setBeautyMode(beautyMode).setPaletteGuid("ai_product").setPatternGuid(patternId).build()
        var paletteColors = ArrayList<YMKPrimitiveData.Color>()
        for (productId in list) {
            var nonPrefixColorCode = PaletteHelper.colorHex(productId)
            // A colorMap entry is reused as it is, without setting intensity; only newly created
            // colors get PaletteHelper's intensity for this mode.
            var paletteColor = if (isAiProducts && colorMap.containsKey(nonPrefixColorCode)) {
                colorMap[nonPrefixColorCode]!!
            } else {
                var paletteColor = PaletteHelper.createColor(beautyMode, productId)
                paletteColor.setIntensity(PaletteHelper.colorIntensity(beautyMode))
                paletteColor
            }
            paletteColors.add(paletteColor)
        }
        val builder = cameraHost.applyEffectCtrl.newEffectBuilder().setBeautyMode(beautyMode).setPatternGuid(patternId).setPaletteGuid("ai_product").setColors(paletteColors).setSetting(PanelDataCenter.convertSetting(biBuilder))
        PanelDataCenter.setLiveSetting(beautyMode, builder.buildSetting(0))
        val ap = builder.build()
        try {
            // Blocks until the effect is applied; an interruption restores the thread's interrupt
            // flag and execution failures are logged.
            cameraHost.applyEffectCtrl.apply(ap).get()
        } catch (re: InterruptedException) {
            Thread.currentThread().interrupt()
            Log.w("LipStickPanel", "Applying palette effect was interrupted", re)
        } catch (re: ExecutionException) {
            Log.e("LipStickPanel", "Applying palette effect failed", re)
        }

    }

    /**
     * For AI products with a non-empty selected palette ID, returns that palette's pattern ID.
     * Otherwise returns the first pattern ID of the default palette, or an empty string when that
     * palette lists none.
     */
    fun getPatternId(isAiProducts: Boolean): String {
        var patternId: String = ""
        if (isAiProducts) {
            var paletteId = productAdapter?.selectedItem?.paletteId ?: ""
            if (!TextUtils.isEmpty(paletteId)) {
                // blockingGet waits on the calling thread, so applyPalette waits on this lookup as
                // well as on the apply.
                val BI = PanelDataCenter.getPatternOfPalette(paletteId).blockingGet()
                patternId = BI.patternId
                return patternId
            }
        }
        val emptyList = PaletteHelper.defaultPalette(beautyMode).patternIds
        patternId = if (!CollectionUtils.isEmpty(emptyList)) emptyList[0] else ""
        return patternId
    }

    open override fun allowsSelection(): Boolean {
        return false
    }

    open override fun clearCache() {
        viewCache?.clear()
    }

    open override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
