/*
 * Acts as the loader for the holder's palette cache: apply passes the palette id to load, which
 * asks PanelDataCenter for that palette under the holographic lipstick type name.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import com.google.common.base.Function
import com.pf.ymk.model.YMKPrimitiveData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelDataState
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter

object PaletteInfoLoader : Function<String, PanelDataState.PaletteInfo> {
    override fun apply(paletteId: String): PanelDataState.PaletteInfo {
        return load(paletteId)
    }

    fun load(paletteId: String) =
        PanelDataCenter.getPaletteInfo(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.getTypeName(), paletteId)
}
