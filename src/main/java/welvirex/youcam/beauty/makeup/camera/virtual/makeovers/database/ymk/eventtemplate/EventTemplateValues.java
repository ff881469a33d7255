/*
 * Holds one event id and template GUID pair and turns it into ContentValues keyed by the
 * EventTemplate column names, in the form EventTemplateDao.insert writes.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate;

import android.content.ContentValues;

public class EventTemplateValues {

  private final String eventId;
  private final String templateGuid;

  public EventTemplateValues(String eventId, String templateGuid) {
    this.eventId = eventId;
    this.templateGuid = templateGuid;
  }

  public ContentValues toContentValues() {
    ContentValues values = new ContentValues();
    values.put("EventId", eventId);
    values.put("TemplateGUID", templateGuid);
    return values;
  }
}
