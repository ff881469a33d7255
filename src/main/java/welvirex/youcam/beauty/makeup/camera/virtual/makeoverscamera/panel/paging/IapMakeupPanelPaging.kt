/*
 * Builds the ordered list of look GUIDs for the makeup-collection panel and checks whether that
 * list is out of date. What it loads depends on whether the purchase flag is set. Without it, only
 * the user's selected subscription items are shown. With it, the shop listing, the in-place
 * promotion order, the supported collections and the favourites are loaded together and written
 * into the shared panelData. computeNeedsRefresh compares the GUIDs that should now be shown with
 * the items the adapter already holds that have data.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.paging

import com.google.common.collect.Lists
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData
import io.reactivex.Single
import io.reactivex.functions.Function
import io.reactivex.functions.Function4
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPInfo
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPListingHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPListingHelper.ListingItem
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPSubscriptionHelper
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.MakeupCollectionDownloader
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.LiveCameraView

class IapMakeupPanelPaging(panel: PagingLooksPanel, cameraCtrl: LiveCameraView) : LookEffectAdapter<LookEffectItem.BaseLookItem>(panel, cameraCtrl) {


    /**
     * These two source types are also passed to PanelDataCenter.getFavoriteLooks in the purchased
     * branch of loadLookItems.
     */
    override fun getDefaultSourceTypes(): List<String> =
            Lists.newArrayList(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION.name, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM.name)

    override fun isEditable(): Boolean = true

    override fun loadLookItems(): Single<List<String>> {
        // This unpurchased path neither clears panelData nor sorts, so collectionItems grows again
        // on each call while only the GUIDs of the current selection are emitted.
        return if (!IAPInfo.getInstance().isPurchased) {
            Single.just(IAPSubscriptionHelper.selectedItems())
                    .flatMap(Function<Collection<ListingItem>, Single<List<String>>> { collectionData ->
                        val lookGuids = ArrayList<String>()
                        panelData.collectionItems.addAll(collectionData)
                        for (listingItem in collectionData) {
                            lookGuids.add(listingItem.payload.collectionGUID)
                        }
                        Single.just<List<String>>(lookGuids)
                    })
        } else {
            // zip emits only after all four sources succeed, and an error from any one of them
            // fails the whole load. The order of the lambda parameters matches the order of the
            // sources.
            Single.zip(IAPListingHelper.loadListingItems(), Single.just(PreferenceHelper.getInplacePromoteCollection()),
                            IAPListingHelper.getSupportedCollections(listOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                            PanelDataCenter.getFavoriteLooks(getDefaultSourceTypes()),
                            Function4<Collection<ListingItem>, List<String>, Collection<String>, List<String>, List<String>> { collectionData, inplacePromoteCollection, premiumLooks, favoriteLooks ->
                        panelData.clear()

                        val collectionGUIDs = ArrayList<String>()
                        // Orders collections by their position in the in-place promotion list
                        (collectionData as MutableList<ListingItem>).sortWith(object : kotlin.Comparator<ListingItem> {
                            override fun compare(o1: ListingItem, o2: ListingItem): Int {

                                return if (inplacePromoteCollection.indexOf(o1.payload.collectionGUID) < inplacePromoteCollection.indexOf(o2.payload.collectionGUID)) {
                                    -1
                                } else if (inplacePromoteCollection.indexOf(o1.payload.collectionGUID) > inplacePromoteCollection.indexOf(o2.payload.collectionGUID)) {
                                    1
                                } else {
                                    0
                                }

                            }
                        })
                        for (listingItem in collectionData) {
                            panelData.collectionItems.add(listingItem)
                            collectionGUIDs.add(listingItem.payload.collectionGUID)
                        }

                        // The divider marker goes in only when both sections are non-empty, so it
                        // always sits between the collection GUIDs and the premium GUIDs that are
                        // appended after it.
                        if (!CollectionUtils.isEmpty(premiumLooks) && !CollectionUtils.isEmpty(collectionData)) {
                            collectionGUIDs.add("collection_divider")
                        }

                        panelData.premiumLooks.addAll(premiumLooks)
                        panelData.favoriteLooks.addAll(favoriteLooks)
                        collectionGUIDs.addAll(premiumLooks)

                        collectionGUIDs
                    })
        }

    }

    /**
     * The count compared here is the downloaded GUIDs plus the supported collections. It is set
     * against the adapter's collection and downloaded items that have data, and any difference in
     * count means a refresh is needed.
     */
    override fun computeNeedsRefresh(): Single<Boolean> {
        val allDownloadedLook = ArrayList<String>()
        allDownloadedLook.addAll(getDownloadedGuids())
        // blockingGet holds the calling thread until the supported collections are loaded, as the
        // loadListingItems and readiness lookups in getDownloadedGuids also do.
        allDownloadedLook.addAll(IAPListingHelper.getSupportedCollections(listOf(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)).blockingGet())

        return Single.just(allDownloadedLook.size != removeDividerIfNeeded())
    }

    override fun getDownloadedGuids(): List<String> {
        val guids = ArrayList<String>()
        if (IAPInfo.getInstance().isPurchased) {
            val listingItems = IAPListingHelper.loadListingItems().blockingGet()
            val unviewedPack = PreferenceHelper.getInplacePromoteCollection()
            for (listingItem in listingItems) {
                val ready = MakeupCollectionDownloader.observeCollectionReady(listingItem.payload.collectionGUID).blockingGet()
                // A GUID that is not in the in-place promotion list counts as downloaded whatever
                // its readiness. A promoted one counts only once its collection reports ready.
                if (!unviewedPack.contains(listingItem.payload.collectionGUID)) {
                    guids.add(listingItem.payload.collectionGUID)
                    continue
                }
                if (ready) {
                    guids.add(listingItem.payload.collectionGUID)
                }
            }
        } else {
            // Without the purchase flag, every selected subscription item counts as downloaded,
            // with no readiness check.
            val payloads = IAPSubscriptionHelper.selectedItems()
            for (listingItem in payloads) {
                guids.add(listingItem.payload.collectionGUID)
            }
        }

        return guids
    }

    // Counts collection and downloaded items that have data
    private fun removeDividerIfNeeded(): Int {
        val size = getItemCount()

        var count = 0
        for (i in 0 until size) {
            val item = getLookItem(i)
            // Items of any other look type, and null items, are never counted.
            if (item?.lookType == LookType.MAKEUP_COLLECTION || item?.lookType == LookType.DOWNLOADED) {
                if (item!!.hasData()) {
                    ++count
                }
            }
        }
        return count
    }
}
