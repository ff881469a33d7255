package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate;

/** A row of EventTemplate: a template (look) of an event, whose id is the guid of the event's SKU. */
public final class EventTemplateInfo {
    private final String eventId;

    public EventTemplateInfo(String eventId, String templateGuid) {
        this.eventId = eventId;
    }

    public String getSkuGuid() {
        return eventId;
    }
}
