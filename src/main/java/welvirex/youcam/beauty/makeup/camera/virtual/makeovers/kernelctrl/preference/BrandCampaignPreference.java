/*
 * Keeps the last brand campaign event in one eagerly built instance, backed by a private
 * preferences file. saveEvent writes the event's fields and then reloads them, so the getters
 * always reflect the stored copy. The synchronized methods keep a reload from interleaving with
 * reads, and getLookGuids uses the stored event id to look up its templates in the database.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.YmkDatabaseHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.EventTemplateDao;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.event.EventUnit;

/**
 * The brand campaign event that the app last received: its texts and share target, read from the
 * preferences when the instance is made and on reload.
 */
public final class BrandCampaignPreference {

    /**
     * Built when the class is first loaded, so the first use already reads the preferences through
     * Globals.
     */
    private static final BrandCampaignPreference INSTANCE = new BrandCampaignPreference();

    private String eventId;
    private String title;
    private String shareButtonText;
    private String shareContent;
    private String shareTargetName;
    private String pageId;

    private BrandCampaignPreference() {
        reload();
    }

    public static BrandCampaignPreference getInstance() {
        return INSTANCE;
    }

    static SharedPreferences preferences() {
        return Globals.getInstance().getSharedPreferences("BrandCampaignPreference", Context.MODE_PRIVATE);
    }

    /**
     * Absent keys come back as empty strings, so a field that was never saved reads as "" rather
     * than null.
     */
    public synchronized void reload() {
        SharedPreferences preferences = preferences();
        eventId = preferences.getString("EVENT_ID", "");
        title = preferences.getString("TITLE", "");
        shareButtonText = preferences.getString("SHARE_BUTTON_TEXT", "");
        shareContent = preferences.getString("SHARE_CONTENT", "");
        shareTargetName = preferences.getString("SHARE_TARGET_NAME", "");
        pageId = preferences.getString("PAGE_ID", "");
    }

    /** Stores the brand campaign event (its slogan as the title, its first share target) and reads it back. */
    public synchronized void saveEvent(EventUnit.Event event) {
        // The event must have a primary share target, since both its type key and its page id are
        // read from it.
        EventUnit.ShareTo shareTo = event.getPrimaryShareTo();
        preferences().edit()
                .putString("EVENT_ID", event.getEventId())
                .putString("TITLE", event.getSlogan())
                .putString("SHARE_BUTTON_TEXT", event.getShareButtonText())
                .putString("SHARE_CONTENT", event.getDefaultPostTitle())
                .putString("SHARE_TARGET_NAME", shareTo.getType().getKey())
                .putString("PAGE_ID", shareTo.getPageId())
                .apply();
        // apply updates the in-memory preferences at once, so this reload sees the new values even
        // before they reach disk.
        reload();
    }

    /** A campaign is active while an event is stored. */
    public synchronized boolean isActive() {
        // A null or empty id both count as inactive.
        return !TextUtils.isEmpty(eventId);
    }

    public synchronized String getEventId() {
        return eventId;
    }

    public synchronized String getTitle() {
        return title;
    }

    public synchronized String getShareButtonText() {
        return shareButtonText;
    }

    public synchronized String getShareContent() {
        return shareContent;
    }

    public synchronized String getShareTargetName() {
        return shareTargetName;
    }

    public synchronized String getPageId() {
        return pageId;
    }

    /** The looks (templates) of the campaign's event. */
    public List<String> getLookGuids() {
        // Not synchronized itself: the id is read once through the synchronized getter, so the
        // database query uses one consistent value.
        String id = getEventId();
        // With no event stored, the database isn't touched.
        if (TextUtils.isEmpty(id))
            return Collections.emptyList();
        // A fresh copy is returned, so callers may change the list.
        return new ArrayList<>(EventTemplateDao.getTemplateGuids(YmkDatabaseHelper.getReadableDatabase2(), id));
    }
}
