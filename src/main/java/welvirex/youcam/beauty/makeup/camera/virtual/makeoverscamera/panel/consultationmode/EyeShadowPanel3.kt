/*
 * Eye shadow panel that applies a palette of AI or default colors with the selected pattern and
 * records the result as the live setting. applyPalette returns early on an empty code list, an
 * invalid selected position or a missing pattern ID. Otherwise it resolves each code to a color,
 * builds the effect and its setting, and blocks on the apply. createEffect in the companion object
 * builds that setting from the same colors, one item per color. clearCache and onDestroyView empty
 * viewCache.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.util.Log
import com.pf.common.utility.CollectionUtils
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.MakeupColorSet
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import java.util.concurrent.ExecutionException

class EyeShadowPanel3 : ConsultationModePanel() {

    private var viewCache: HashMap<Int, Any>? = null

    override fun getBeautyMode(): BeautyMode {
            return BeautyMode.EYE_SHADOW
        }

    open override fun applyPalette(isAiProducts: Boolean) {
        var list = if (isAiProducts) PaletteHelper.aiColorCodes(beautyMode) else PaletteHelper.defaultColorCodes(beautyMode)
        if (CollectionUtils.isEmpty(list)) {
            return
        }
        val position = patternAdapter?.selectedPosition ?: -1
        if (patternAdapter?.isValidPosition(position) != true) {
            return
        }
        val patternId = patternAdapter?.selectedItem?.getPattern()?.patternId
        if (patternId == null) {
            return
        }
        var paletteColors = ArrayList<YMKPrimitiveData.Color>()
        for (productId in list) {
            var nonPrefixColorCode = PaletteHelper.colorHex(productId)
            // For AI products, a color already in colorMap under the code's hex is reused;
            // otherwise a new color is created from the code.
            var color = if (isAiProducts && colorMap.containsKey(nonPrefixColorCode)) {
                colorMap[nonPrefixColorCode]!!
            } else {
                PaletteHelper.createColor(beautyMode, productId)
            }
            // Intensity is set on every color, including reused colorMap entries, which change in
            // place because the map holds the same object.
            color.setIntensity(PaletteHelper.colorIntensity(beautyMode))
            paletteColors.add(color)
        }
        val builder = cameraHost.applyEffectCtrl.newEffectBuilder().setBeautyMode(beautyMode).setPatternGuid(patternId).setPaletteGuid("ai_product").setColors(paletteColors).setSetting(createEffect(patternId, "ai_product", paletteColors))
        // The setting is saved before the effect is applied, so it stays saved even if the apply
        // fails; a failed apply is logged.
        PanelDataCenter.setLiveSetting(beautyMode, builder.buildSetting(0))
        val ap = builder.build()
        try {
            cameraHost.applyEffectCtrl.apply(ap).get()
        } catch (re: InterruptedException) {
            Thread.currentThread().interrupt()
            Log.e("EyeShadowPanel3", "applyPalette interrupted", re)
        } catch (re: ExecutionException) {
            Log.e("EyeShadowPanel3", "applyPalette failed", re)
        }
    }

    open override fun clearCache() {
        viewCache?.clear()
    }

    open override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    companion object {

        // One effect entry per palette color, each at its own color index
        fun createEffect(patternId: String, paletteId: String, paletteColors: List<YMKPrimitiveData.Color>): Any {
            val effectBuilderList = ArrayList<MakeupColorSet.Item>()
            var index = 0
            val max_i = paletteColors.size
            while (index < max_i) {
                // Example: three colors give items at indices 0, 1 and 2, each holding a one-color
                // list.
                effectBuilderList.add(MakeupColorSet.Item(patternId, paletteId, 0, index, listOf(paletteColors[index])))
                index++
            }
            // The builder here is a fresh EffectBuilder, not the one from cameraHost, and its mode
            // is always EYE_SHADOW.
            return PanelDataCenter.convertSetting(ApplyEffectCtrl.EffectBuilder().setItems(effectBuilderList).setPaletteGuid(paletteId).setBeautyMode(BeautyMode.EYE_SHADOW).build())
        }
    }
}
