/*
 * Gson model for a reply with a base path and a list of recommendations. Every parameter has a
 * default, so an absent key gives an empty string, an empty list or an id of -1.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response

import com.google.gson.annotations.SerializedName
import com.pf.common.annotation.JsonModel

/**
 * Response holding a base path and a list of recommendations.
 */

@JsonModel
class RecommendationsResponse(
        @SerializedName("base_path") val basePath: String = "",
        val recommendations: List<Recommendation> = listOf()
) : GsonBaseResponse() {


    @JsonModel
    data class Recommendation(
            val id: Int = -1,
            @SerializedName("postid") val postId: String = "",
            @SerializedName("large_thumbnail") val largeThumbnail: String = "",
            val similarity: String = "",
            @SerializedName("small_thumbnail") val smallThumbnail: String = "",
            @SerializedName("zip_url") val zipUrl: String = ""
    )


}
