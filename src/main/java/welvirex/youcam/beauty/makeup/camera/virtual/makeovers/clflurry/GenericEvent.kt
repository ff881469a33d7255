package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry

/**
 * Event whose name is read from the "event_name" entry of the map;
 * the remaining entries become its parameters.
 */
class GenericEvent private constructor(builder: Builder) : FlurryEvent(builder.eventMap.get("event_name")) {
    /**
     * The map is kept by reference, so the caller's map loses its event_name entry when the event
     * is built.
     */
    class Builder {
        val eventMap: MutableMap<String, String>

        constructor(eventMap: MutableMap<String, String>) {
            this.eventMap = eventMap
        }

        fun send() {
            GenericEvent(this).send()
        }
    }

    companion object {
    }

    init {
        // The name is read in the superclass call before this removal, so it is not sent again as
        // a parameter.
        builder.eventMap.remove("event_name")
        mergeParams(builder.eventMap)
    }
}
