/*
 * Turns the cached recommendations response into list items for the look picker, one item per
 * recommendation, in response order. It runs as a Callable so the fragment can build the list off
 * the main thread; anything thrown here fails the Single, and the fragment's error handler only
 * logs it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode

import java.util.concurrent.Callable

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendationsResponse
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.AiBaCache
import welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera.panel.consultationmode.AiBaTryLookAdapter.LookItem

internal class SimilarLooksProvider : Callable<List<LookItem>> {

    override fun call(): List<LookItem> {
        return buildSimilarLooks()
    }

    private fun buildSimilarLooks(): List<LookItem> {
        val r = ArrayList<LookItem>()
        // While the cache still holds its empty response, an empty list is returned without
        // reading basePath or recommendations.
        if (AiBaCache.instance.currentResponse == AiBaCache.instance.emptyResponse) {
            return r
        }
        val data: RecommendationsResponse = AiBaCache.instance.currentResponse
        val basePath = data.basePath
        for (i in data.recommendations.indices) {
            val recommendation = data.recommendations[i]
            val lookId = recommendation.id.toString()
            // Similarity arrives as a fractional string; shown as a whole percentage
            val percent = (recommendation.similarity.toFloat() * 100).toInt()
            // basePath is joined with no separator added, so "base/" plus "thumb.png" gives
            // "base/thumb.png"; basePath must carry any trailing slash itself.
            val thumbUrl = basePath + recommendation.smallThumbnail
            val zipUrl = basePath + recommendation.zipUrl
            val item = LookItem(lookId, thumbUrl, percent, zipUrl)
            r.add(item)
        }
        return r
    }

}
