/*
 * Shows a RecyclerView list with one row per palette id, and each row gives the brand, product and
 * item name found for that palette under one beauty mode. The unit attaches the adapter to the
 * productItemsInfo view once, then only toggles its visibility. Each row starts with a shared
 * empty placeholder. The first bind of such a row hides it, shows a busy indicator and builds the
 * real info on an io thread from SKU metadata and the local palette or panel tables. The result is
 * stored on the row's item, and that position is rebound on the main thread to fill the text
 * views.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.BeautyMode
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.Arrays
import java.util.concurrent.Callable
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.BaseFragmentActivity
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.palette.PaletteInfoRepository
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.PanelDataSource.PanelInfoRepository
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemListAdapter

/**
 * 这个 class 主要对应一个多种产品的列表。
 */
class MultiProductItemInfoUnit(activity: Activity, beautyMode: BeautyMode, contentView: View?, paletteIds: List<String>, showBrandName: Boolean) {
    /**
     * contentView is force-unwrapped, so a null view throws here; if the id is not found,
     * itemsView stays null and the adapter setup, show and hide all do nothing.
     */
    private val itemsView: RecyclerView? = contentView!!.findViewById(R.id.productItemsInfo)

    init {
        itemsView?.setAdapter(MultiProductItemInfoAdapter(activity, beautyMode, paletteIds, showBrandName))
    }

    fun show() {
        itemsView?.setVisibility(View.VISIBLE)
    }

    fun hide() {
        // INVISIBLE keeps the list's layout space, so surrounding views do not shift when it is
        // hidden.
        itemsView?.setVisibility(View.INVISIBLE)
    }

    /**
     * Holds the strings a row displays; it has no equals override, so instances compare by
     * identity.
     */
    class ProductInfo(private val metadata: SkuMetadata, itemName: String, productName: String,
                      brandName: String, featureType: String) {
        val itemName: String
        val productName: String
        val brandName: String
        private val featureType: String

        init {
            this.itemName = itemName
            this.productName = productName
            this.brandName = brandName
            this.featureType = featureType
        }

        companion object {
            /**
             * Shared placeholder meaning not loaded yet; bindItem checks for this exact instance,
             * so a built info whose strings are all empty still counts as loaded.
             */
            val emptyInfo = ProductInfo(SkuManager2.PERFECT_SKU_METADATA, "", "", "", "")
        }
    }

    class MultiProductItemInfoAdapter(activity: Activity, private val beautyMode: BeautyMode,
                                      paletteIds: Collection<String>, private val showBrandName: Boolean) : ItemListAdapter<MultiProductItemInfoAdapter.AdapterItem, MultiProductItemInfoAdapter.ViewHolder>(activity, Arrays.asList(*ViewType.values())) {

        init {
            loadItems(paletteIds)
        }

        /**
         * Each palette id becomes one item in order, duplicates included; an empty collection
         * leaves the adapter with no rows.
         */
        private fun loadItems(dataSource: Collection<String>) {
            var dataSource = dataSource
            val items = ArrayList<AdapterItem>()
            if (CollectionUtils.isEmpty(dataSource)) {
                dataSource = ArrayList()
            }
            for (d in dataSource) {
                items.add(AdapterItem(d, beautyMode))
            }
            setItems(items)
        }

        override fun onBindViewHolder(holder: ViewHolder, postion: Int) {
            super.onBindViewHolder(holder, postion)

            val adapterItem = getItem(postion)
            bindItem(holder, adapterItem, postion)
        }

        fun bindItem(holder: ViewHolder, item: AdapterItem, position: Int) {
            val productInfo = item.productInfo
            // Identity check against the placeholder, true only until the async load for this item
            // has finished.
            if (productInfo == ProductInfo.emptyInfo) {
                val activity = getActivity() as BaseFragmentActivity
                // The busy session is closed in doFinally, so it ends on both success and error.
                val busySession = activity.showDefaultBusy()
                // Hiding the row keeps a recycled holder from showing another row's text while
                // loading.
                holder.itemView.visibility = View.INVISIBLE
                // buildInfo reads SKU data and databases, so it runs on an io thread; the result
                // is delivered on the main thread, where views may be touched.
                io.reactivex.Single.fromCallable(Callable<ProductInfo> { buildInfo(item.beautyMode, item.paletteId) }).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(Action { busySession.close() }).subscribe(com.pf.common.rx.RxObservers.from(Consumer<ProductInfo> { productInfo ->
                    item.productInfo = productInfo
                    // Rebinding this position now takes the else branch, since the item no longer
                    // holds the placeholder.
                    this@MultiProductItemInfoAdapter.notifyItemChanged(position)
                }))
            } else {
                holder.itemView.visibility = View.VISIBLE
                bindProductInfo(holder, productInfo)
            }
        }

        private fun bindProductInfo(holder: ViewHolder, info: ProductInfo) {
            // Brand appears only when enabled and non-empty; GONE, unlike INVISIBLE, removes the
            // view's space so empty fields collapse.
            if (showBrandName && !TextUtils.isEmpty(info.brandName)) {
                holder.brandView.text = info.brandName
                holder.brandView.visibility = View.VISIBLE
            } else {
                holder.brandView.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(info.productName)) {
                holder.nameView.text = info.productName
                holder.nameView.visibility = View.VISIBLE
            } else {
                holder.nameView.visibility = View.GONE
            }

            if (!TextUtils.isEmpty(info.itemName)) {
                holder.itemNameView.text = info.itemName
                holder.itemNameView.visibility = View.VISIBLE
            } else {
                holder.itemNameView.visibility = View.GONE
            }
        }

        /**
         * Ordinal 0 matches PRODUCT_ITEM's index in the ViewType list passed to the base adapter.
         */
        override fun getItemViewType(position: Int): Int {
            //所有的 item 都是同一种 type
            return ViewType.PRODUCT_ITEM.ordinal
        }

        enum class ViewType : ItemEventAdapter.ViewTypeFactory<ViewHolder> {
            PRODUCT_ITEM {
                override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup): ViewHolder {
                    // attachToRoot is false because RecyclerView attaches item views itself; the
                    // parent is still used for layout params.
                    val itemView = LayoutInflater.from(parent.context).inflate(R.layout.unit_multi_product_item_info, parent, false)
                    return ViewHolder(itemView)
                }
            };
        }

        class ViewHolder(itemView: View) : ItemEventAdapter.BaseViewHolder(itemView, false) {
            val brandView: TextView = findView(R.id.productBrandName)
            val nameView: TextView = findView(R.id.productName)
            val itemNameView: TextView = findView(R.id.productItemName)
        }

        class AdapterItem(val paletteId: String, val beautyMode: BeautyMode) : ItemListAdapter.ListItem {
            /**
             * Replaced once with the built info after the first bind's load completes.
             */
            var productInfo = ProductInfo.emptyInfo
        }
    }

    companion object {

        /**
         * Looks up SKU metadata by feature type string and palette id, then derives the three
         * display strings.
         */
        private fun buildInfo(beautyMode: BeautyMode, paletteId: String): ProductInfo {

            val skuMetadata: SkuMetadata = SkuManager2.getInstance().getSkuMetadata(beautyMode.featureType.toString(), paletteId, SkuUnit2.getSkuWhiteList())

            val skuGuid = skuMetadata.guid
            var name: String
            var productName: String
            var brandName: String
            var type: String
            // A Perfect or blank guid, or a blank palette id, yields all-empty strings, so the row
            // shows with every text view GONE.
            if ("Perfect" == skuGuid || TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(paletteId)) {
                name = ""
                productName = ""
                brandName = ""
                type = ""
            } else {
                type = beautyMode.featureType.toString()
                val productKey = SkuManager2.getInstance().getItemName(skuGuid, paletteId, SkuUnit2.isWhiteListed(skuGuid))
                // Fallback when SKU gives no item name: for LIP_STICK, for example, a blank result
                // is replaced by the palette's colorNumber.
                name = if (TextUtils.isEmpty(productKey)) resolveItemName(beautyMode, skuGuid, paletteId) else productKey
                productName = resolveProductName(skuMetadata)
                brandName = skuMetadata.vendor
            }
            return ProductInfo(skuMetadata, name, productName, brandName, type)

        }

        /**
         * 根据化妆的种类决定 item 名称：
         * 1. 颜色类的化妆返回 colorNumber
         * 2. 配饰类返回本地化的名称
         * 3. 其余的向 SKU 查询
         */
        private fun resolveItemName(beautyMode: BeautyMode, skuGuid: String, paletteId: String): String {
            when (beautyMode) {
                // Color-based modes take their name from the palette's colorNumber.
                BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.LIP_STICK, BeautyMode.HAIR_DYE -> return lookupColorNumber(paletteId)

                // Accessory modes use the panel's localized name.
                BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT -> return lookupLocalizedName(paletteId)
                else -> return SkuManager2.getInstance().getItemName(skuGuid, paletteId, SkuUnit2.isWhiteListed(skuGuid))
            }
        }

        private fun resolveProductName(skuMetadata: SkuMetadata): String {
            val productName: String
            productName = skuMetadata.longName
            // longName is preferred; with longName empty and name X, the result is X.
            return if (TextUtils.isEmpty(productName)) skuMetadata.name else productName
        }

        private fun lookupColorNumber(materialId: String): String {
            val info = PaletteInfoRepository.get(YmkDatabaseHelper.getReadableDatabase2(), materialId)
            // A palette missing from the table yields an empty name rather than null.
            return if (info == null) "" else info.colorNumber
        }

        private fun lookupLocalizedName(materialId: String): String {
            val info = PanelInfoRepository.get(YmkDatabaseHelper.getReadableDatabase2(), materialId)
            // The stored name goes through LocaleText to pick the localized text; a missing panel
            // gives an empty string.
            return if (info != null) PanelDataCenter.LocaleText(info.name).localeText else ""
        }
    }
}
