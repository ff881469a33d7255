/*
 * Rx function that wraps each product response with the upload URL fixed at construction, as a
 * Single of Pair(url, response).
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeoverscamera

import io.reactivex.Single
import io.reactivex.functions.Function
import kotlin.Pair
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.RecommendProductsResponse

class UploadUrlPairMapper internal constructor(private val uploadUrl: String) :
    Function<RecommendProductsResponse, Single<Pair<String, RecommendProductsResponse>>> {
    override fun apply(
        response: RecommendProductsResponse
    ): Single<Pair<String, RecommendProductsResponse>> {
        return pairWithUploadUrl(response)
    }

    /**
     * Single.just emits on subscription and never fails; the same URL is reused for every
     * response.
     */
    fun pairWithUploadUrl(response: RecommendProductsResponse): Single<Pair<String, RecommendProductsResponse>> {
        return Single.just(
            Pair(uploadUrl, response)
        )
    }
}
