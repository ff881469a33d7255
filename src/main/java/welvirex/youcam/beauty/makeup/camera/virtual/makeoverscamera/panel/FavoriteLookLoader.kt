/*
 * Supplies the favorite-look list for a live makeup panel by fetching the stored favorite look
 * GUIDs as a Single and mapping them, in order, to look items. When the shop is enabled, a GUID
 * that is an event look becomes an in-place item built from its event metadata. Every other GUID
 * becomes a path item keyed by the GUID itself.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel

import io.reactivex.functions.Function
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.shop.ShopEventHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView

class FavoriteLookLoader(panel: LiveMakeupPanel, cameraCtrl: LiveCameraView) : EffectAdapter<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {

    /**
     * The unchecked cast widens the mapper's ArrayList result to the List type this override
     * declares.
     */
    override fun loadLookItems(): io.reactivex.Single<List<LookEffectItem.BaseLookItem>> = PanelDataCenter.getMakeupCamFavoriteLookGuids().map(LookGuidMapper.instance) as io.reactivex.Single<List<LookEffectItem.BaseLookItem>>

    override fun shouldLoadOnStart(): Boolean = true

    private class LookGuidMapper : Function<List<String>, ArrayList<LookEffectItem.BaseLookItem>> {

        override fun apply(t: List<String>): ArrayList<LookEffectItem.BaseLookItem> {
            return this.toLookItems(t)
        }

        fun toLookItems(lookGUIDs: List<String>): ArrayList<LookEffectItem.BaseLookItem> {
            val result = ArrayList<LookEffectItem.BaseLookItem>()
            // The shop flag is read once per mapping, so every GUID in one list is judged against
            // the same value.
            val shopEventEnabled = ShopEventHelper.isShopEnabled()
            for (lookGUID in lookGUIDs) {
                // On Booleans, `and` does not short-circuit, so isEventLook runs for every GUID.
                // With the shop disabled, an event GUID falls through to a PathLookItem.
                if (ShopEventHelper.isEventLook(lookGUID) and shopEventEnabled) {
                    // EMPTY is passed as the default so that the identity check below can detect
                    // missing metadata.
                    val metadata: MakeupItemMetadata = ShopEventHelper.getEventMetadata(lookGUID, MakeupItemMetadata.EMPTY)
                    // Event looks without metadata are skipped
                    if (metadata === MakeupItemMetadata.EMPTY) {
                        continue
                    }
                    result.add(LookEffectItem.InPlaceLookItem(metadata))
                    continue
                }
                result.add(LookEffectItem.PathLookItem(lookGUID))
            }
            return result
        }

        companion object {

            /**
             * The mapper holds no state, so one shared instance serves every load.
             */
            val instance: LookGuidMapper = LookGuidMapper()
        }
    }
}
