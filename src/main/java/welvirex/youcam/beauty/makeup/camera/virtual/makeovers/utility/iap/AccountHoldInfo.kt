/*
 * Holds a purchase id and an encoded token read from JSON by Gson; secretName decodes the token
 * through StringXORer on every read.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.StringXORer

class AccountHoldInfo {
    @SerializedName("purchaseId")
    var purchaseId: String? = null
        private set
    @SerializedName("token")
    private var token: String? = null

    val secretName : String
        get() = StringXORer.decode(token, StringXORer.DEFAULT_KEY)

    companion object {

        // Builds a new Gson on each call and maps JSON keys through the SerializedName
        // annotations.
        fun fromJson2(json: String): AccountHoldInfo {
            val gson = Gson()

            return gson.fromJson(json, AccountHoldInfo::class.java) as AccountHoldInfo
        }
    }
}
