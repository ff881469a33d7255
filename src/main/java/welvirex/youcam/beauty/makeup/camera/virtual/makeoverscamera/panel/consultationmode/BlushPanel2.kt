/*
 * Blush panel that turns the AI or default color codes into colors and applies them to the camera
 * with the selected pattern. applyPalette stops without effect when the code list is empty, when
 * no valid pattern position is selected, or when the pattern has no ID. Otherwise it saves the
 * pattern ID in PanelDataCenter and blocks until the built effect is applied. clearCache empties
 * viewCache, and onDestroyView runs it after the base teardown.
 */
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
        // With no adapter the position is -1, and the panel returns early.
        val position = patternAdapter?.selectedPosition ?: -1
        if (patternAdapter?.isValidPosition(position) != true) {
            return
        }
        // Each code becomes a color through createColor alone; unlike the eye shadow and lipstick
        // panels, no colorMap entry or intensity is used.
        val colors = ArrayList<YMKPrimitiveData.Color>()
        for (colorCode in list) {
            colors.add(PaletteHelper.createColor(beautyMode, colorCode))
        }
        val patternId = patternAdapter?.selectedItem?.getPattern()?.patternId
        if (patternId == null) {
            return
        }
        // The pattern ID is saved before the effect is built, so it stays saved even if the apply
        // below fails.
        PanelDataCenter.savePatternId(beautyMode, patternId)
        val ap = cameraHost.applyEffectCtrl.newEffectBuilder().setBeautyMode(beautyMode).setPatternGuid(patternId).setPaletteGuid("ai_product").setColors(colors).build()
        try {
            // Blocks the calling thread until the effect is applied; an interruption restores the
            // thread's interrupt flag, and interruption and execution failures are logged.
            cameraHost.applyEffectCtrl.apply(ap).get()
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            android.util.Log.w("BlushPanel2", "applyPalette interrupted", e)
        } catch (e: ExecutionException) {
            android.util.Log.e("BlushPanel2", "applyPalette failed", e)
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
