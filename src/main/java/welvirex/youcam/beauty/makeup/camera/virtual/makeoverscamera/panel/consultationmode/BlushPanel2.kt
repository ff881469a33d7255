package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import java.util.concurrent.ExecutionException

class BlushPanel2 : ConsultationModePanel() {

    private var viewCache: HashMap<Int, Any>? = null

    override fun getBeautyMode(): BeautyMode {
            return BeautyMode.BLUSH
        }

    open override fun applyPalette(isAiProducts: Boolean) {
        var list = if (isAiProducts) PaletteHelper.aiColorCodes(beautyMode) else PaletteHelper.defaultColorCodes(beautyMode)
        if (CollectionUtils.isEmpty(list)) {
            return
        }
        // With no adapter the position is -1, and then the non-null assertion on the next line
        // throws.
        val position = patternAdapter?.selectedPosition ?: -1
        if (!patternAdapter?.isValidPosition(position)!!) {
            return
        }
        val colors = ArrayList<YMKPrimitiveData.Color>()
        for (colorCode in list) {
            colors.add(PaletteHelper.createColor(beautyMode, colorCode))
        }
        // Nothing is saved or applied unless a pattern is selected.
        val patternId = patternAdapter?.selectedItem?.getPattern()?.patternId
        if (patternId == null) {
            return
        }
        PanelDataCenter.savePatternId(beautyMode, patternId)
        val ap = cameraHost.applyEffectCtrl.newEffectBuilder().setBeautyMode(beautyMode).setPatternGuid(patternId).setPaletteGuid("ai_product").setColors(colors).build()
        try {
            // Blocks the calling thread until the effect is applied; interruption and execution
            // failures are swallowed, so a failed apply leaves no trace.
            cameraHost.applyEffectCtrl.apply(ap).get()
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        }
    }

    open override fun clearCache() {
        viewCache?.clear()
    }

    open override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
