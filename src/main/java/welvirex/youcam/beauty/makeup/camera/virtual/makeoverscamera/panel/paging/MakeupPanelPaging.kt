/*
 * Supplies the GUIDs for the general makeup looks panel. It takes the list from PanelDataCenter
 * and reverses its order before the adapter uses it, and its items are always editable.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging

import io.reactivex.Single
import io.reactivex.functions.Function
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter

class MakeupPanelPaging(panel: PagingLooksPanel, cameraCtrl: LiveCameraView) : LookEffectAdapter<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {


    override fun loadLookItems(): Single<List<String>> {
        return PanelDataCenter.getMakeupLookGUIDs().map(LookGuidsMapper())
    }


    override fun isEditable(): Boolean {
        return true
    }

    internal class LookGuidsMapper : Function<List<String>, List<String>> {

        override fun apply(lookGUIDs: List<String>): List<String> {
            return processGuids(lookGUIDs)
        }

        private fun processGuids(lookGUIDs: List<String>): List<String> {
            (lookGUIDs as MutableList<String>).reverse()
            return lookGUIDs
        }
    }
}
