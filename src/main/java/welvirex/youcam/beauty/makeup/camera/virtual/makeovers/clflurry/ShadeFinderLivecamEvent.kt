/*
 * Reports a live-camera shade finder detection. The builder fills a fixed operation of
 * face_detected, the detection time as a decimal string and a yes/no matched flag. The event then
 * copies that map into its default parameters.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry

internal class ShadeFinderLivecamEvent private constructor(builder: Builder) : FlurryEvent("YMK_ShadeFinder_Livecam", "2") {

    class Builder {
        val params: MutableMap<String, String> = HashMap()
        /**
         * Unset values are still sent: with no setter called, detected_time is "0" and
         * matched_shade comes from false.
         */
        private var detectedTime = 0
        private var matchedShade = false

        fun setDetectedTime(detectedTime: Int): Builder {
            this.detectedTime = detectedTime
            return this
        }

        fun setMatchedShade(matchedShade: Boolean): Builder {
            this.matchedShade = matchedShade
            return this
        }

        fun send() {
            params["operation"] = "face_detected"
            params["detected_time"] = detectedTime.toString()
            // The boolean is turned into a yes/no string through FlurryEvent.yesNo before sending.
            params["matched_shade"] = FlurryEvent.yesNo(matchedShade)

            ShadeFinderLivecamEvent(this).send()
        }
    }

    companion object {
    }

    init {
        val params = defaultParams()
        params.putAll(builder.params)
        addCommonParams(params)
    }
}
