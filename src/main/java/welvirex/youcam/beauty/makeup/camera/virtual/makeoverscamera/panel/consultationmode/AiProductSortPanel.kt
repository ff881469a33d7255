/*
 * Consultation panel that lists AI products sorted by beauty mode and turns a trigger on a product
 * item into select-all. getProducts orders PaletteHelper's AI products as eye shadow, then
 * lipstick, then blush through ProductModeComparator. The listener set by attachSelectionListener
 * fills the inherited paletteIds with each distinct non-empty palette ID, then selects every
 * position and leaves editing mode. clearCache empties viewCache, and onDestroyView runs it after
 * the base teardown.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import android.text.TextUtils
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import java.util.Comparator

class AiProductSortPanel: ConsultationModePanel(){

    private var viewCache: HashMap<Int, Any>? = null

    public override fun attachSelectionListener() {
        productAdapter?.setOnTriggerListener(object: ItemEventAdapter.OnTriggerListener {
            // Always returns true. If productAdapter is null, both sides of the size check are
            // null and equal, so the listener returns before the non-null assertions below.
            override fun onTrigger(viewHolder: ItemEventAdapter.BaseViewHolder): Boolean {
                // Nothing to do once every product is selected
                if (productAdapter?.selectedPositions?.size == productAdapter?.itemCount) {
                    return true
                } else {
                    // Collects every position from 0 to count - 1; with 3 items the list is [0, 1,
                    // 2].
                    val list = ArrayList<Int>()
                    var index = 0
                    val count = productAdapter!!.itemCount
                    while (index < count) {
                        list.add(index)
                        val item = productAdapter?.getItem(index)
                        val paletteId = item?.paletteId?:""
                        // Palette IDs are gathered even when the check below then returns without
                        // changing the selection.
                        if (!TextUtils.isEmpty(paletteId) && !paletteIds.contains(paletteId)) {
                            paletteIds.add(paletteId)
                        }
                        index++
                    }
                    // Skips reselecting when at least as many positions are already selected as
                    // there are items.
                    if (!CollectionUtils.isEmpty(productAdapter!!.selectedPositions) && productAdapter!!.selectedPositions.size >= list.size) {
                        return true
                    }
                    productAdapter!!.setSelectedPositions(list)
                    setAllSelected(true)
                    setEditing(false)
                    return true
                }
            }
        })
    }

    public override fun getProducts(): List<AIProductAdapter.AIProductItem> {
        var modes = arrayOf(BeautyMode.EYE_SHADOW, BeautyMode.LIP_STICK, BeautyMode.BLUSH)
        var list = PaletteHelper.aiProducts() as MutableList<AIProductAdapter.AIProductItem>
        // A mode missing from modes gets index -1 from indexOf, so such products sort ahead of eye
        // shadow; products of the same mode keep their order, since the sort is stable.
        list.sortWith(ProductModeComparator(modes))
        return list
    }

    public override fun allowsSelection(): Boolean {
        return false
    }

    public override fun clearCache() {
        viewCache?.clear()
    }

    public override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    // Orders products by the position of their beauty mode in modes
    private class ProductModeComparator : Comparator<AIProductAdapter.AIProductItem> {
        private val modes: Array<BeautyMode>
        constructor(modes: Array<BeautyMode>) {
            this.modes = modes
        }

        public override fun compare(first: AIProductAdapter.AIProductItem, second: AIProductAdapter.AIProductItem): Int {
            return compareByMode(first, second)
        }

        fun compareByMode(first: AIProductAdapter.AIProductItem, second: AIProductAdapter.AIProductItem): Int {
            var firstIndex = modes.indexOf(first.beautyMode)
            var secondIndex = modes.indexOf(second.beautyMode)
            // Example: an eye shadow item (index 0) against a blush item (index 2) gives -1, so
            // eye shadow comes first.
            return if (firstIndex > secondIndex) 1 else (if (firstIndex < secondIndex) -1 else 0)
        }
    }
}
