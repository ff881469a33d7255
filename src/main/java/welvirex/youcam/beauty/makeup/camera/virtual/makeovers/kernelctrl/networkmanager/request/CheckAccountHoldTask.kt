/*
 * Builds the signed token and JSON payload that report a subscription's account-hold state.
 * createAccountHoldToken reads the stored account-hold info and order id from IAPPreferences. It
 * puts them, with the fixed package name, into JWT claims and signs the result with the RSA key
 * that loadPrivateKey rebuilds from a string resource. getSubscriptionParam reads the subscribed
 * product and order id from the same preferences into a JSON string. AccountHoldStatus is the Gson
 * model for a reply's code field.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networkmanager.request

import com.android.vending.billing.util.Base64
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.perfectcorp.billing.KeyObfuscator
import com.perfectcorp.model.Model
import com.pf.common.utility.ResourceUtils
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.SignatureAlgorithm
import java.security.Key
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Calendar
import java.util.HashMap
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.iap.IAPPreferences

object CheckAccountHoldTask {

    fun createAccountHoldToken(): String {
        // The token expires five minutes from now
        val calendar = Calendar.getInstance().also { it.add(Calendar.MINUTE, 5) }

        // Account-hold info must already be stored: the !! throws a NullPointerException when it
        // is absent, before any token is built.
        val accountHoldInfo = IAPPreferences.getAccountHoldInfo()!!

        val claims = HashMap<String, Any?>()
        claims["packageName"] = "welvirex.youcam.beauty.makeup.camera.virtual.makeovers"
        claims["subscriptionId"] = accountHoldInfo.purchaseId
        claims["token"] = accountHoldInfo.secretName

        // The orderId claim is left out of the token entirely when no order id is stored, rather
        // than being sent as null.
        if (IAPPreferences.getOrderId() != null) {
            claims["orderId"] = IAPPreferences.getOrderId()
        }

        // The issued-at time is read separately from the expiry calendar, so exp lands about five
        // minutes after iat, and compact() yields the dot-separated header.payload.signature
        // string.
        return Jwts.builder()
            .setIssuer("ymk")
            .setAudience("examplevendor")
            .setSubject("iap_account_hold")
            .setIssuedAt(Calendar.getInstance().time)
            .setExpiration(calendar.time)
            .addClaims(claims)
            .signWith(loadPrivateKey(), SignatureAlgorithm.RS256)
            .compact()
    }

    /** The subscription the community server is told of: the subscribed product and its order, as JSON. */
    fun getSubscriptionParam(): String {
        val param = JsonObject()
        param.addProperty("subscriptionId", IAPPreferences.getSubscribedId())
        param.addProperty("orderId", IAPPreferences.getOrderId())
        return param.toString()
    }

    // The RSA signing key is stored obfuscated and Base64-encoded in the string resources
    private fun loadPrivateKey(): Key {
        val keyBytes: ByteArray = Base64.decode(KeyObfuscator.unobfuscate(ResourceUtils.getString(R.string.iap_account_hold), KeyObfuscator.SALT))
        val spec = PKCS8EncodedKeySpec(keyBytes)
        // generatePrivate throws InvalidKeySpecException if the decoded bytes are not a valid
        // PKCS#8 RSA key.
        val kf = KeyFactory.getInstance("RSA")
        return kf.generatePrivate(spec)
    }

    /**
     * The code field defaults to 300 when the model is constructed without a value.
     */
    data class AccountHoldStatus(
        @SerializedName(value = "code")
        val code: Int = 300
    ) : Model()
}
