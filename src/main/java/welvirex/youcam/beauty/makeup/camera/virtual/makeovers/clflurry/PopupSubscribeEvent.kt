/*
 * Collects a purchase result, an optional purchase id and a process-wide source into a map when
 * send runs, then copies that map into the event's default parameters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry

/**
 * The popup subscribe event
 */
internal class PopupSubscribeEvent(builder: Builder) : FlurryEvent("YMK_Popup_Subscribe", "2") {
    class Builder(private val purchaseSuccess: String, private val purchaseId: String?) {
        val params: MutableMap<String, String?> = HashMap()

        fun send() {
            params["purchase_success"] = purchaseSuccess
            params["purchase_id"] = purchaseId
            params["source"] = source

            PopupSubscribeEvent(this).send()
        }
    }

    companion object {
        /**
         * Read at each send, so setSource must run first, or source is sent as null.
         */
        private var source: String? = null
        @JvmStatic
        fun setSource(source: String) { Companion.source = source }
    }

    init {
        val params = defaultParams()
        params.putAll(builder.params)
        addCommonParams(params)
    }
}
