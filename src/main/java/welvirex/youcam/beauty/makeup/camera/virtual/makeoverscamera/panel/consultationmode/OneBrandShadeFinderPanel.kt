/*
 * Runs the live-camera shade finder for one brand's SKU series. It ranks the series' palettes
 * against a skin-tone color passed in the activity intent and splits them in two: matched shades
 * go to a separate shade menu, and the rest stay in the inherited palette list. setPanelEnabled
 * resets the UI and rebuilds both adapters through setupItemActions and fetchRecommendedProducts.
 * When the background ranking settles, it fills the adapters, registers click listeners, picks a
 * tab and selection, and may apply the effect. Picking a shade in either list goes through
 * setMenuIndex or onShadeSelected; both update skuSeriesController's palette and call
 * loadFilterAsync, which builds its filter in createFilter. ShadeFinderTab flips a ViewFlipper
 * between the two lists, and tab index 0 decides which adapter and RecyclerView the selection
 * helpers use.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import com.pf.common.utility.ResourceUtils
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.cyberlink.clgpuimage.CLMakeupLiveFilter
import com.pf.common.AppContext
import com.pf.common.glide.transformation.Vignette
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.Callable

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry.YMKShadeFinderMatchedEvent
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.sku.SkuMetadata
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.PaletteShadeData
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug.shadefinder.RecommendedProduct
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.FeatureTabUnit
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.RecyclerViewScrollUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit2
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuUnit
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.ShadeFinderUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.PanelEffectHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ColorListAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.common.ItemEventAdapter
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.panel.livemakeup.LiveBaseFragment

/**
 * Keeps two ColorListAdapters in step: shadeMenuPaletteAdapter for matched shades and the
 * inherited adapter for the remaining shades of the same series.
 */
class OneBrandShadeFinderPanel : SkinTonerPanel() {

    private lateinit var skuSeriesImage: ImageView
    private lateinit var userSkinToneContainer: View
    private lateinit var whiteLiner: View
    private lateinit var userSkinToneView: View
    private lateinit var categoryFlipper: ViewFlipper
    private lateinit var shadeFinderTab: ShadeFinderTab
    private lateinit var shadeMenuRecyclerView: RecyclerView
    /**
     * Replaced by a new instance on every setUpFromIntent call, so listeners and items must be
     * attached again after each rebuild.
     */
    private lateinit var shadeMenuPaletteAdapter: ColorListAdapter<*, *>
    private lateinit var itemActionUnit: SkuUnit
    /**
     * Empty until the first matched event is sent; then it holds "#" plus the hex RGB of the
     * intent color and is reused.
     */
    private var cachedPaletteId = ""

    /**
     * Builds the effect only when a live filter exists and either list has a valid selection.
     * Otherwise, or if applying throws, it returns null.
     */
    override fun createFilter(): CLMakeupLiveFilter? {
        val liveFilter = cameraHost.applyEffectCtrl.makeupCtrl.liveFilter
        if (null != liveFilter && hasValidSelection()) {
            val paletteHolder = skuSeriesController.palette
            val paletteId = paletteHolder.guid
            // Picks the adapter whose selected item belongs to the controller's current palette,
            // so the default color comes from the list the user actually picked in.
            val colorItem = findAdapterForPalette(paletteId)
            // With no default color item, the existing effect for this beauty mode is cleared
            // rather than left showing a stale shade.
            val effect = LiveBaseFragment.getDefaultColorItem(skuSeriesController, beautyMode, colorItem) ?: run {
                PanelEffectHelper.clearEffect(cameraHost, beautyMode)
                return null
            }
            val applyEffectBuilder = cameraHost.applyEffectCtrl.newEffectBuilder()
                    .setBeautyMode(beautyMode)
                    .setPatternGuid("")
                    .setPaletteGuid(paletteId)
                    .setColors(listOf(effect))

            // The live setting is stored before the effect is applied, so it is recorded even if
            // apply later fails.
            PanelDataCenter.setLiveSetting(beautyMode, applyEffectBuilder.buildSetting(0))
            val applyEffect = applyEffectBuilder.build()

            try {
                // Waits on the apply result. Any exception is logged and the method falls through
                // to return null.
                cameraHost.applyEffectCtrl.apply(applyEffect).get()
                return liveFilter
            } catch (ex: Throwable) {
                Log.error(TAG, "", ex)
            }
        }
        return null
    }

    // Uses the matched-shade adapter only when its activated item belongs to the given palette.
    private fun findAdapterForPalette(paletteId: String): ColorListAdapter<*, *> {
        // If the matched menu's selection comes from another palette, for example A while
        // paletteId is B, the inherited adapter is returned instead.
        val adapterForMatchColors = shadeMenuPaletteAdapter
        if (adapterForMatchColors.isValidPosition(adapterForMatchColors.selectedPosition)) {
            val activatedColorItem = adapterForMatchColors.selectedItem
            val pal = activatedColorItem.palette
            if (pal.guid == paletteId) {
                return shadeMenuPaletteAdapter
            }
        }
        return adapter
    }

    /**
     * Either list counts; a selection only in the matched menu is enough to build a filter.
     */
    override fun hasValidSelection(): Boolean {
        return shadeMenuPaletteAdapter.isValidPosition(shadeMenuPaletteAdapter.selectedPosition)
                || (adapter.isValidPosition(adapter.selectedPosition))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.panel_live_cam_onebrand_shade_finder, container, false)
        return rootView
    }

    /**
     * initCategoryTabs must run before setUpFromIntent's callers use shadeFinderTab, and
     * setUpFromIntent creates the matched adapter that later steps depend on.
     */
    override fun setUpPanel() {
        initSkuSeriesImage()
        initSkinToneViews()
        initCategoryTabs()
        setUpFromIntent()
    }

    /**
     * The lists are rebuilt whatever enable is. Only the final loadFilterAsync call depends on it.
     */
    override fun setPanelEnabled(enable: Boolean) {
        hideProductImageAndReset()
        selectTab(shadeFinderTab.matchedColorTab)
        // This runnable runs from fetchRecommendedProducts' doFinally, after both adapters hold
        // their items, so tab visibility and selection see the final lists.
        setupItemActions(Runnable {
            updateTabVisibility()
            scrollToSelectedShade()
            val recommendedTabSelected = shadeFinderTab.selectedTabIndex == 0
            val resolvedAdapter = (if (recommendedTabSelected) shadeMenuPaletteAdapter else adapter)
            // -1 means no selection, so nothing is applied. Position 0, the position
            // resetSelectedIndex resets to, still loads the filter but shows no product image and
            // applies no palette.
            if (resolvedAdapter.selectedPosition != -1) {
                if (resolvedAdapter.selectedPosition > 0) {
                    val activatedItem = resolvedAdapter.selectedItem
                    applySeriesItem(activatedItem.palette)
                    showProductImage()
                }
                if (enable) {
                    this@OneBrandShadeFinderPanel.loadFilterAsync()
                }
            }
        })
    }

    /**
     * Looks up the shade menu list and creates a new matched-shade adapter; the adapter is
     * attached to the RecyclerView only after fetching finishes.
     */
    override fun setUpFromIntent() {
        super.setUpFromIntent()
        shadeMenuRecyclerView = findViewById2(R.id.shadeMenuRecyclerView)
        shadeMenuPaletteAdapter = OneBrandPaletteAdapter.ShadeFinderPaletteAdapter(activity)
    }

    /**
     * The old adapters are emptied before setUpFromIntent replaces the matched one. The new
     * SkuUnit then attaches actions to both adapters before they are filled asynchronously.
     */
    private fun setupItemActions(onContainerSetupDoneCallback: Runnable) {
        clearItems()
        setUpFromIntent()
        itemActionUnit = SkuUnit(skuSeriesController.panel)
        itemActionUnit.attachActions(adapter)
        itemActionUnit.attachActions(shadeMenuPaletteAdapter)
        fetchRecommendedProducts(onContainerSetupDoneCallback)
    }

    private fun clearItems() {
        adapter.setItems(emptyList<SkuUnit2.Palette>())
        shadeMenuPaletteAdapter.setItems(emptyList<SkuUnit2.Palette>())
    }

    /**
     * Called again after every fetch, because the matched adapter is new each time. The COLOR item
     * type selects a shade, and the NONE item type selects that position and then resets the
     * applied effect.
     */
    override fun createFilterFuture() {
        super.createFilterFuture()
        shadeMenuPaletteAdapter.setOnTriggerListener(
                OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.COLOR.ordinal,
                object : ItemEventAdapter.OnTriggerListener {
                    override fun onTrigger(viewHolder: ItemEventAdapter.BaseViewHolder?): Boolean {
                        LiveBaseFragment.logTryoutShown()
                        // position comes from the clicked view holder, so the selection follows
                        // the row that was tapped.
                        viewHolder?.run { onShadeSelected(position) }
                        return true
                    }
                })
        shadeMenuPaletteAdapter.setOnTriggerListener(
                OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.NONE.ordinal,
                object : ItemEventAdapter.OnTriggerListener {
                    override fun onTrigger(viewHolder: ItemEventAdapter.BaseViewHolder?): Boolean {
                        LiveBaseFragment.logTryoutShown()
                        viewHolder?.let {
                            shadeMenuPaletteAdapter.setSelectedPosition(it.position)
                        }

                        this@OneBrandShadeFinderPanel.resetAndApply()
                        return true
                    }
                })
    }

    /**
     * After the parent's reset, both lists go back to position 0 and the product image is hidden.
     */
    override fun resetAndApply() {
        super.resetAndApply()
        resetSelectedIndex()
        hideProductImage()
    }

    /**
     * The checks skip setSelectedPosition when position 0 is already selected, so an already reset
     * list is left untouched.
     */
    private fun resetSelectedIndex() {
        if (shadeMenuPaletteAdapter.selectedPosition != 0) {
            shadeMenuPaletteAdapter.setSelectedPosition(0)
        }
        if (adapter.selectedPosition != 0) {
            adapter.setSelectedPosition(0)
        }
    }

    private fun initSkuSeriesImage() {
        skuSeriesImage = findViewById2(R.id.skuSeriesImage)
    }

    /**
     * The skin-tone swatch and its divider are made visible only when the consultation item
     * enables skin-tone detection in the live camera; otherwise they keep their layout visibility.
     */
    private fun initSkinToneViews() {
        userSkinToneContainer = findViewById2(R.id.userSkinToneContainer)
        whiteLiner = findViewById2(R.id.whiteLiner)
        userSkinToneView = findViewById2(R.id.userSkinToneView)

        val brandSetting = ConsultationModeUnit.getConsultationItem()
        val isDetectedSkinTone = brandSetting.customProperties.isEnableDetectSkinToneInLiveCam
        if (isDetectedSkinTone) {
            userSkinToneContainer.visibility = View.VISIBLE
            whiteLiner.visibility = View.VISIBLE
            userSkinToneView.setBackgroundColor(getPantoneColor())
        }
    }

    /**
     * Returns -1, which as an Android color int is opaque white, when there is no activity or
     * intent or the extra is missing.
     */
    private fun getPantoneColor(): Int {
        return if (activity == null || activity!!.intent == null) {
            -1
        } else {
            activity!!.intent.getIntExtra("SHADE_FINDER_PANTONE_COLOR", -1)
        }
    }

    private fun getOrCreateCachedPaletteId(): String {
        if (TextUtils.isEmpty(cachedPaletteId)) {
            // Masking drops the alpha byte; for example, -1 becomes 0xffffff and the id becomes
            // "#ffffff".
            val color = getPantoneColor() and 0xffffff
            cachedPaletteId = "#" + Integer.toHexString(color)
            return cachedPaletteId
        }
        return cachedPaletteId
    }

    /**
     * Both tab callbacks set the flipper child to the tab index, so the flipper's children must be
     * in the same order as the tab list: matched first, then more shades.
     */
    private fun initCategoryTabs() {
        categoryFlipper = findViewById2(R.id.categoryFlipper)
        shadeFinderTab = object : ShadeFinderTab(view) {
            override fun onMatchedTabSelected(view: View, index: Int, isFirstLaunch: Boolean) {
                categoryFlipper.displayedChild = index
                productInfoUnit.showItemInfo()
            }

            override fun onMoreShadesTabSelected(view: View, index: Int, isFirstLaunch: Boolean) {
                categoryFlipper.displayedChild = index
                productInfoUnit.showItemInfo()
            }
        }
        shadeFinderTab.bindTabClicks()
        shadeFinderTab.setSelectedTabVisibility(View.VISIBLE)
        selectTab(shadeFinderTab.matchedColorTab)
    }

    private fun hideProductImageAndReset() {
        productInfoUnit.hideItemInfo()
        hideProductImage()
    }

    private fun selectTab(tab: FeatureTabUnit.Tab) {
        shadeFinderTab.selectTab(tab)
    }

    private fun setTabVisible(visible: Boolean) {
        shadeFinderTab.setSelectedTabVisibility(if (visible) View.VISIBLE else View.GONE)
    }

    /**
     * With at most one matched item, which leaves nothing beyond position 0 to pick, the panel
     * switches to the more-shades tab and hides the selected-tab view.
     */
    private fun updateTabVisibility() {
        if (shadeMenuPaletteAdapter.itemCount <= 1) {
            selectTab(shadeFinderTab.moreShadesColorTab)
            setTabVisible(false)
        } else {
            setTabVisible(true)
        }
    }

    /**
     * Selects the default index in the list of the current tab. If no index is found, it only
     * refreshes the list, and then it syncs the controller's palette to whatever is selected.
     */
    private fun scrollToSelectedShade() {
        val recommendedTabSelected = shadeFinderTab.selectedTabIndex == 0
        val adapter: ColorListAdapter<*, *>? = if (recommendedTabSelected) shadeMenuPaletteAdapter else adapter

        if (adapter == null) return

        val colorIndex = getMainSelectedIndex()
        if (colorIndex > -1) {
            adapter.setSelectedPosition(colorIndex)
        } else {
            adapter.notifyItemsChanged()
        }

        val recyclerView = if (shadeFinderTab.selectedTabIndex == 0) shadeMenuRecyclerView else recyclerView
        RecyclerViewScrollUtils.scrollToPosition(recyclerView, colorIndex)

        if (adapter.isValidPosition(adapter.selectedPosition)) {
            val activatedItem = adapter.selectedItem
            skuSeriesController.setPalette(activatedItem.palette)
        }
    }

    /**
     * Does nothing when the panel has no activity. The image loads with the application context
     * and a 0.75 vignette, and the view becomes visible only once a bitmap is ready.
     */
    private fun showProductImage() {
        Log.debug(TAG, "[showProductImage] activity: $activity")

        if (null == activity) {
            return
        }
        Glide.with(AppContext.getContext())
                .asBitmap()
                .load(ShadeFinderUtils.getSkuSeriesImagePath(skuSeriesController.sku, skuSeriesController.featureMode))
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                        Log.error(TAG, "onLoadFailed: ", e)
                        // Returning false lets Glide continue its normal failure handling for the
                        // target; the image view's visibility is not changed here.
                        return false
                    }

                    override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?,
                                                 dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                        Log.debug(TAG, "onResourceReady")
                        skuSeriesImage.visibility = View.VISIBLE
                        return false
                    }
                })
                .apply(RequestOptions().transform(Vignette(0.75)).format(DecodeFormat.PREFER_ARGB_8888)).into(skuSeriesImage)
    }

    private fun hideProductImage() {
        skuSeriesImage.visibility = View.GONE
    }

    /**
     * Priority goes to the index of the BEST_MATCH guid, then to the index of the controller's
     * current palette. A result of 0 or -1 becomes 1 when position 1 is valid; for example, a best
     * match missing from the more-shades list with an unknown palette yields 1.
     */
    override fun getMainSelectedIndex(): Int {
        val recommendedTabSelected = shadeFinderTab.selectedTabIndex == 0
        val adapter: ColorListAdapter<*, *>? = if (recommendedTabSelected) shadeMenuPaletteAdapter else adapter
        val matchedCategoryId = ShadeFinderUtils.findSkuByCategory(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH)

        var defaultIndex = -1
        if (adapter != null) {
            if (!TextUtils.isEmpty(matchedCategoryId)) {
                defaultIndex = adapter.indexOfGuid(matchedCategoryId)
                if (defaultIndex == -1) {
                    val currentPalette = skuSeriesController.palette
                    defaultIndex = adapter.indexOfPalette(currentPalette)
                }
            } else {
                val currentPalette = skuSeriesController.palette
                defaultIndex = adapter.indexOfPalette(currentPalette)
            }
        }

        // This adjustment steps past position 0, which reset uses, to the first real shade.
        if (defaultIndex <= 0 && adapter!!.isValidPosition(1)) {
            defaultIndex = 1
        }

        return defaultIndex
    }

    /**
     * Selection in the more-shades list: the matched menu is refreshed so its highlight redraws,
     * then the palette, metadata, product image and controller are updated before the filter
     * reloads.
     */
    override fun setMenuIndex(mainSelectedIndex: Int) {
        adapter.setSelectedPosition(mainSelectedIndex)
        RecyclerViewScrollUtils.smoothScrollToPosition(recyclerView, mainSelectedIndex)
        shadeMenuPaletteAdapter.notifyItemsChanged()
        val selectedPaletteHolder = adapter.selectedItem.palette
        applySeriesItem(selectedPaletteHolder)
        applyMetadata(selectedPaletteHolder.skuInfo)

        showProductImage()
        skuSeriesController.setPalette(selectedPaletteHolder)
        loadFilterAsync()
    }

    /**
     * The same steps as setMenuIndex, but driven by the matched shade menu, refreshing the other
     * list instead.
     */
    private fun onShadeSelected(index: Int) {
        shadeMenuPaletteAdapter.setSelectedPosition(index)
        RecyclerViewScrollUtils.smoothScrollToPosition(shadeMenuRecyclerView, index)
        adapter.notifyItemsChanged()
        val selectedPaletteHolder = shadeMenuPaletteAdapter.selectedItem.palette
        applySeriesItem(selectedPaletteHolder)
        applyMetadata(selectedPaletteHolder.skuInfo)

        showProductImage()
        skuSeriesController.setPalette(selectedPaletteHolder)
        loadFilterAsync()
    }

    /**
     * Clears previous categories and ranks the series against the intent color. doFinally runs
     * after success or error; on error no palette is matched, so every shade stays in the main
     * list and updateTabVisibility falls back to the more-shades tab.
     */
    private fun fetchRecommendedProducts(done: Runnable) {
        val paletteHolders = skuSeriesController.palettes
        val matchedPaletteHolders: MutableList<SkuUnit2.Palette> = ArrayList()
        val colorSamples = paletteHolders.map { it.data }
        ShadeFinderUtils.clearItemCategories()
        addDisposable(requestRecommendedProducts(getPantoneColor(), skuSeriesController.sku, colorSamples)
                .doFinally(Action {
                    // Matched shades go to the shade menu, the rest stay in the palette list.
                    paletteHolders.removeAll(matchedPaletteHolders)
                    shadeMenuPaletteAdapter.setItems(matchedPaletteHolders)
                    adapter.setItems(paletteHolders)
                    shadeMenuRecyclerView.adapter = shadeMenuPaletteAdapter
                    recyclerView.adapter = adapter
                    createFilterFuture()
                    // The callback runs only after both adapters are attached and the listeners
                    // registered, because it reads their selections.
                    done.run()
                })
                .subscribe(Consumer { products ->
                    Log.debug(TAG, "[getRecommendedProducts] onSuccess. products#size()=" + products.size)

                    // The event records whether anything matched, the match count, the skin-tone
                    // code and each product's category.
                    val builder = YMKShadeFinderMatchedEvent.Builder(
                            if (!CollectionUtils.isEmpty(products))
                                YMKShadeFinderMatchedEvent.Operation.MATCHED_SHOW
                            else
                                YMKShadeFinderMatchedEvent.Operation.NO_MATCHED_SHOW)
                    builder.setMatchedCount(products.size)
                    builder.setSkintoneColorCode(getOrCreateCachedPaletteId())
                    for (product in products) {
                        YMKShadeFinderMatchedEvent.applyCategory(builder, product.category, product.itemGuid)
                        ShadeFinderUtils.addItemCategory(product.itemGuid, product.category)
                        // Products whose guid matches no palette in the series are recorded as
                        // categories but add no shade. Duplicate guids add the holder only once,
                        // and matched shades keep the order of the ranked products.
                        val holder = paletteHolders.firstOrNull { it.skuItem.guid == product.itemGuid }
                        if (holder != null && !matchedPaletteHolders.contains(holder)) {
                            matchedPaletteHolders.add(holder)
                        }
                    }

                    // The first ranked product is also tagged BEST_MATCH, which
                    // getMainSelectedIndex later looks up.
                    val itemCategory: String = if (CollectionUtils.isEmpty(products)) "" else products[0].itemGuid

                    if (!TextUtils.isEmpty(itemCategory)) {
                        ShadeFinderUtils.addItemCategory(itemCategory, ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH)
                    }

                    builder.send()
                }, Consumer<Throwable> { e -> Log.error(TAG, "[getRecommendedProducts] failed.", e) }))
    }

    /**
     * Flattens the SKU items on the io scheduler, then ranks them by the detected color and keeps
     * the best match and its neighbors on the computation scheduler. The result is delivered on
     * the main thread, where the adapters are touched.
     */
    private fun requestRecommendedProducts(detectedPantoneColor: Int, sku: SkuMetadata,
                                           colorSamples: List<YMKPrimitiveData.ColorSample>): Single<List<RecommendedProduct>> {
        Log.debug(TAG, "[getRecommendedProducts] start, detectedPantoneColor: $detectedPantoneColor")
        return Single.fromCallable(Callable { ShadeFinderUtils.flattenSkuItems(sku, colorSamples) })
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.computation())
                .map(Function { paletteDatas: List<PaletteShadeData> ->
                    ShadeFinderUtils.sortPaletteDatas(detectedPantoneColor, paletteDatas)
                })
                .map(Function { paletteDatas: List<PaletteShadeData> ->
                    ShadeFinderUtils.getBestMatchAndNeighbors(paletteDatas)
                })
                .observeOn(AndroidSchedulers.mainThread())
    }

    companion object {
        private const val TAG = "OneBrandShadeFinderPanel"
    }

    /**
     * Exposes the two tabs and forwards each tab's selection to an abstract callback. The given
     * view must contain R.id.selectedTab, or construction throws a NullPointerException.
     */
    private abstract class ShadeFinderTab(view: View?) : FeatureTabUnit(view) {
        private val selectedTab: View = view?.findViewById<View>(R.id.selectedTab)!!
        private val tabs: List<Tab>
        val matchedColorTab: MatchedColorTab
        val moreShadesColorTab: MoreShadesColorTab

        init {
            this.matchedColorTab = object : MatchedColorTab() {
                public override fun onTabSelected(view: View, index: Int, isFirstLaunch: Boolean) {
                    onMatchedTabSelected(view, index, isFirstLaunch)
                }
            }
            this.moreShadesColorTab = object : MoreShadesColorTab() {
                public override fun onTabSelected(view: View, index: Int, isFirstLaunch: Boolean) {
                    onMoreShadesTabSelected(view, index, isFirstLaunch)
                }
            }

            // The list order is matched first, then more shades; callers treat selectedTabIndex 0
            // as the matched tab.
            this.tabs = Arrays.asList(matchedColorTab, moreShadesColorTab)
        }

        override fun getTabs(): List<Tab> {
            return tabs
        }

        fun setSelectedTabVisibility(visibility: Int) {
            selectedTab.visibility = visibility
        }

        abstract fun onMatchedTabSelected(view: View, index: Int, isFirstLaunch: Boolean)

        abstract fun onMoreShadesTabSelected(view: View, index: Int, isFirstLaunch: Boolean)

        /**
         * Binds the tab to its view id and takes its label from string resources.
         */
        private abstract class MatchedColorTab : FeatureTabUnit.Tab(R.id.room_tab_matched_color) {

            override fun getFeatureTabName(): String {
                return ResourceUtils.getString(R.string.shade_finder_color_tab_matched)
            }
        }

        private abstract class MoreShadesColorTab : FeatureTabUnit.Tab(R.id.room_tab_more_shades_color) {

            override fun getFeatureTabName(): String {
                return ResourceUtils.getString(R.string.shade_finder_color_tab_discover_more_shades)
            }
        }
    }
}
