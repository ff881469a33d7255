/*
 * Downloads makeup items given as two guid groups, main and extra, then resolves SKU guids and
 * clears default marks for the items that arrived. A DownloadRequestBuilder collects the guid
 * lists, and build() creates the downloader. downloadAll zips the two group downloads, queries the
 * SKUs, unmarks defaults and wraps the items in a DownloadResult. For each guid, the code fetches
 * and validates metadata, then reuses the DownloadManager handle for that guid or builds a new
 * one, and maps its progress report to a DownloadedItemInfo. hasAnyFinished shares the cancelled
 * flag and the handle collections with this path, and every stage rechecks the flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities

import android.support.v4.util.Pair

import com.google.common.collect.Lists
import com.pf.common.network.DownloadHandle
import com.pf.common.network.DownloadKey
import com.pf.common.network.DownloadManager
import com.pf.common.network.report.DownloadCompleteReport
import com.pf.common.network.download.DownloadEvent
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.Singles
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData

import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import io.reactivex.Scheduler

import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.makeup.MakeupItemMetadata
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuManager2
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuRequestOptions
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku.SkuResult
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.PanelDataCenter
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.TemplateUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.UserMadeLookUtils
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.networkcache.NetworkCacheRequests
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.utilities.DownloadTaskFactory as DownloadMakeupHelper

/**
 * The constructor is private, so instances come only from DownloadRequestBuilder.build(), which
 * copies the builder's lists and settings into these fields.
 */
class MakeupCollectionDownloader private constructor(builder: DownloadRequestBuilder) {

    private val mainGuids: List<String> = builder.mainGuids
    private val extraGuids: List<String> = builder.extraGuids
    private val skuGuids: List<String> = builder.skuGuids
    private val priority: NetworkTaskManager.TaskPriority = builder.priority
    private val useCache: Boolean = builder.useCache

    /**
     * Volatile because the Rx stages in downloadAll read it without the lock, while hasAnyFinished
     * writes it under the lock.
     */
    @Volatile
    private var cancelled: Boolean = false
    /**
     * Holds wrappers only for handles this downloader built itself. Handles reused from
     * DownloadManager are not added, so downloadAll calls finish() only on handles it created.
     */
    private val downloadHandles = Lists.newArrayList<DownloadMakeupHelper.Cancellable>()
    /**
     * Holds every handle in use, whether reused or new. The copy-on-write set lets hasAnyFinished
     * iterate while downloads add to it, and a handle reused for a repeated guid is stored once.
     */
    private val activeHandles = CopyOnWriteArraySet<DownloadHandle>()

    /**
     * Fails at once with IllegalArgumentException when all three guid lists are empty. Otherwise
     * each handle reports progress to consumer, and the nullable scheduler is passed unchanged to
     * observeProgress.
     */
    fun downloadAll(consumer: Consumer<DownloadEvent>, scheduler: Scheduler?): Single<DownloadResult> =
        if (CollectionUtils.isEmpty(mainGuids) && CollectionUtils.isEmpty(extraGuids) && CollectionUtils.isEmpty(skuGuids)) {
            Single.error(IllegalArgumentException("guid is empty"))
        } else {
            // zip emits only after both groups have produced their lists, so an error in either
            // group fails the whole download.
            Single.zip(
                    downloadGuids(mainGuids, true, consumer, scheduler),
                    downloadGuids(extraGuids, false, consumer, scheduler),
                    BiFunction<List<DownloadedItemInfo>, List<DownloadedItemInfo>, List<DownloadedItemInfo>> { downloadItemInfo, downloadItemInfoExtra ->
                        // abort if any download handle has been cancelled
                        if (cancelled) {
                            throw CancellationException()
                        }

                        // Runs only after every item of both groups has been reported.
                        for (handle in downloadHandles) {
                            handle.finish()
                        }

                        // Main-group items come first, followed by extra-group items.
                        val totalDownloadItemInfo = ArrayList(downloadItemInfo)
                        totalDownloadItemInfo.addAll(downloadItemInfoExtra)

                        for (info in totalDownloadItemInfo) {
                            if (PanelDataCenter.getLookType(info.guid) == PanelDataCenter.LookType.USERMADE) {
                                UserMadeLookUtils.handleDownloaded(info.guid)
                            }
                        }

                        return@BiFunction totalDownloadItemInfo
                    }
            ).flatMap {
                // abort if any download handle has been cancelled
                if (cancelled) {
                    throw CancellationException()
                }

                // Pairs the downloaded items with the resolved SKU guids, the shape that
                // unmarkDefaultItems expects.
                querySkuGuids().flatMap { skuIds -> Single.just(Pair.create(it, skuIds)) }
            }.flatMap {
                // abort if any download handle has been cancelled
                if (cancelled) {
                    throw CancellationException()
                }

                // DownloadResultMapper always sets isComplete to true, so a result that reaches
                // the caller is never marked partial.
                unmarkDefaultItems(it)
                        .map { DownloadResultMapper.toDownloadResult(it) }
            }
        }

    // Cancels the active handles; once any of them reports a cancel, the whole download stays cancelled
    fun hasAnyFinished(): Boolean {
        var anyCancelled = false
        // This lock is shared with downloadGuids. A handle is therefore added either before this
        // loop runs, and gets cancelled, or after it, when downloadGuids will see cancelled if a
        // cancel was reported.
        synchronized(this) {
            for (handle in activeHandles) {
                // Every handle is asked to cancel, even after an earlier handle has reported
                // a cancel.
                anyCancelled = handle.cancel() || anyCancelled
            }
            if (anyCancelled) {
                cancelled = true
            }
        }
        // Also returns true if an earlier call already set cancelled. It returns false while no
        // handle has ever reported a cancel.
        return cancelled
    }


    /**
     * Adds a guid to a default list once for each process result that lists it, ignoring case. For
     * example, guid "A" with two process results whose look infos both contain "a" puts "A" into
     * defaultLooks twice.
     */
    private fun unmarkDefaultItems(pair: Pair<List<DownloadedItemInfo>, List<String>>): Single<List<DownloadedItemInfo>> {
        val downloadItemInfos = pair.first
        val skuGuids = pair.second
        val defaultLooks = ArrayList<String>()
        val defaultPalettes = ArrayList<String>()
        val defaultPatterns = ArrayList<String>()
        // Pair.first is a platform type from the Java Pair class, so it is null-checked before the
        // loop.
        if (downloadItemInfos != null) {
            for (info in downloadItemInfos) {
                val guid = info.guid
                for (processResult in info.processResults) {
                    if (processResult.lookInfos.any { it.guid.equals(guid, true) }) {
                        defaultLooks.add(guid)
                    }
                    if (processResult.paletteInfos.any { it.guid.equals(guid, true) }) {
                        defaultPalettes.add(guid)
                    }
                    if (processResult.patternInfos.any { it.guid.equals(guid, true) }) {
                        defaultPatterns.add(guid)
                    }
                }
            }
        }

        // Emits the same item list once unmarkDefaults completes, and passes its error through
        // otherwise.
        return PanelDataCenter
                .unmarkDefaults(defaultLooks, defaultPalettes, defaultPatterns, skuGuids)
                .toSingleDefault(downloadItemInfos)
    }

    class DownloadResult(val items: List<DownloadedItemInfo>, val isComplete: Boolean)
    class DownloadedItemInfo(
            val guid: String,
            val processResults: List<TemplateUtils.ProcessResult>,
            val completeReport: DownloadCompleteReport
    )

    /**
     * Returns the downloaded items for one guid group. Metadata validation errors and
     * CancellationException fail the returned Single.
     */
    private fun downloadGuids(
            guids: List<String>,
            isMainGuid: Boolean,
            consumer: Consumer<DownloadEvent>,
            scheduler: Scheduler?): Single<List<DownloadedItemInfo>> =
            if (CollectionUtils.isEmpty(guids)) {
                /**
                 * An empty group still emits an empty list, so the zip in downloadAll can
                 * complete.
                 */
                Single.just(emptyList())
            } else {
                NetworkCacheRequests
                        .MetadataFetchSingle(guids, false, true)
                        .setPriority(priority)
                        .request()
                        .observeOn(Schedulers.computation())
                        .map { MetadataValidator.validateMetadatas(it) }
                        .map {
                            val downloadItemInfoSingles = ArrayList<Single<DownloadedItemInfo>>()
                            for (metadata: MakeupItemMetadata in it) {
                                val handle: DownloadHandle
                                // The cancellation check and the handle registration happen under
                                // one lock, so they act as a single step with respect to
                                // hasAnyFinished.
                                synchronized(this) {
                                    if (cancelled) {
                                        throw CancellationException()
                                    }

                                    // A download already registered for this guid is reused, and
                                    // only a missing one is built with this downloader's priority
                                    // and cache settings.
                                    handle = DownloadManager.getHandle(DownloadKey.Guid.of(metadata.guid))
                                            ?: DownloadMakeupHelper.MakeupDownloader.create(metadata)
                                                    .setPriority(priority)
                                                    .setKey(DownloadKey.Guid.of(metadata.guid))
                                                    .setMainGuid(isMainGuid)
                                                    .setGuid(metadata.guid)
                                                    .setUseCache(useCache)
                                                    .setForceUpdate(false)
                                                    .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION)
                                                    .build()
                                                    .also { h ->
                                                        downloadHandles.add(DownloadMakeupHelper.WrappedDownloadHandle(h as DownloadMakeupHelper.DownloadMakeupHandle))
                                                    }

                                    activeHandles.add(handle)
                                }

                                // Each handle contributes one Single. The item's process results
                                // are read from the handle once its completion report arrives.
                                downloadItemInfoSingles.add(handle.observeProgress(consumer, scheduler)
                                        .observeOn(Schedulers.computation())
                                        .map {
                                            // The guid comes from the report key, which must be a
                                            // DownloadKey.Guid or the cast throws.
                                            val key = it.key as DownloadKey.Guid
                                            val guid = key.value
                                            // A composite handle supplies a list of process
                                            // results. Any other handle must be a
                                            // DownloadMakeupHandle, whose single result is wrapped
                                            // in a one-element list.
                                            if (handle is DownloadMakeupHelper.CompositeDownloadHandle) {
                                                DownloadedItemInfo(guid, handle.processResults, it)
                                            } else {
                                                DownloadedItemInfo(
                                                        guid,
                                                        listOf((handle as DownloadMakeupHelper.DownloadMakeupHandle).processResult),
                                                        it)
                                            }
                                        })
                            }
                            downloadItemInfoSingles
                        }
                        .flatMap { SinglesToListMapper.successfulAsList(it) }
            }

    /**
     * The builder has no setters for priority or useCache, so every downloader uses NORMAL
     * priority and useCache false.
     */
    class DownloadRequestBuilder {

        internal val mainGuids: MutableList<String> = ArrayList()
        internal val extraGuids: MutableList<String> = ArrayList()
        internal val skuGuids: MutableList<String> = ArrayList()
        internal val priority: NetworkTaskManager.TaskPriority = NetworkTaskManager.TaskPriority.NORMAL
        internal val useCache: Boolean = false

        /**
         * Appends guids to the list, keeping duplicates and earlier additions. The add methods
         * return the builder so calls can be chained.
         */
        fun addMainGuids(guids: List<String>): DownloadRequestBuilder {
            mainGuids.addAll(guids)
            return this
        }

        fun addExtraGuids(guids: List<String>): DownloadRequestBuilder {
            extraGuids.addAll(guids)
            return this
        }

        fun addSkuGuids(guids: List<String>): DownloadRequestBuilder {
            skuGuids.addAll(guids)
            return this
        }

        fun build(): MakeupCollectionDownloader {
            return MakeupCollectionDownloader(this)
        }
    }

    /**
     * Starts one SKU download per guid and combines them through Singles.successfulAsList. An
     * empty list yields an empty result without any request.
     */
    private fun querySkuGuids(): Single<List<String>> {
        if (CollectionUtils.isEmpty(skuGuids)) {
            return Single.just(emptyList())
        }

        val skuGuidSingles = ArrayList<Single<String>>()
        for (skuGuid in skuGuids) {
            skuGuidSingles.add(querySkuByGuid(skuGuid))
        }

        return Singles.successfulAsList(skuGuidSingles)
    }

    /**
     * Each SKU is downloaded at HIGH priority, for the makeup collection as its source,
     * independent of the builder's priority and useCache.
     */
    private fun querySkuByGuid(skuGuid: String): Single<String> =
            SkuManager2
                    .getInstance()
                    .downloadSkus(SkuRequestOptions.SkuRequestBuilder()
                            .priority(NetworkTaskManager.TaskPriority.HIGH)
                            .source("MAKEUP_COLLECTION")
                            .build(), skuGuid)
                    .map { SkuResultMapper.extractGuid(it) }
                    .firstOrError()
                    .observeOn(Schedulers.computation())

    // Mapper
    private object MetadataValidator {
        // Rejects an empty response with TemplateNotFoundException. If any item has versionStatus
        // 2, the whole batch fails with TemplateVersionTooLowException.
        fun validateMetadatas(metadatas: List<MakeupItemMetadata>): List<MakeupItemMetadata> {
            if (metadatas.size <= 0) {
                throw YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero")
            }
            for (metadata in metadatas) {
                if (metadata.versionStatus == 2) {
                    throw YMKNetworkAPI.TemplateVersionTooLowException()
                }
            }
            return metadatas
        }
    }

    private object SkuResultMapper {
        /**
         * Keeps only the guid string value from each SkuResult, discarding the rest of the result.
         */
        fun extractGuid(result: SkuResult<String>) = result.value
    }

    private object SinglesToListMapper {
        fun successfulAsList(singles: List<Single<DownloadedItemInfo>>) = Singles.successfulAsList(singles)
    }

    private object DownloadResultMapper {
        /**
         * Wraps the items unchanged and flags the result as complete.
         */
        fun toDownloadResult(downloadedItemInfos: List<DownloadedItemInfo>) = DownloadResult(downloadedItemInfos, true)
    }
}
