package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Collection;
import java.util.Map;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.NetworkManager2;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.CategoryResponse;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.InitResponse;

/**
 * The "new" dots: what the server last reported (versions, last-modified times per id) against what
 * the user last saw, kept in preferences. Every change tells NetworkManager2's listeners, on the main thread.
 */
public final class NewBadgeState {
    public enum BadgeDataType { BeautyTip, Extra }

    public enum BadgeItemType { ExtrasItem, LauncherSettingItem, MoreItem, NoticeItem }

    private final NetworkManager2 owner;
    private final SharedPreferences prefs;

    public NewBadgeState(NetworkManager2 owner) {
        this.owner = owner;
        this.prefs = Globals.getInstance().getSharedPreferences("NEW_BADGE_STATE", Context.MODE_PRIVATE);
    }

    /** The init reply's launcher-setting and notice versions. */
    public void updateServerValue(InitResponse response) {
        Map<String, Object> config = response != null ? response.getInitConfig() : null;
        if (config == null) {
            return;
        }
        markIfNewer("LauncherSetting", config.get("launcherSettingVersion"), BadgeItemType.LauncherSettingItem);
        markIfNewer("Notice", config.get("noticeVersion"), BadgeItemType.NoticeItem);
    }

    /** The status reply's extras version. */
    public void updateStatus(CategoryResponse response) {
        if (response != null) {
            updateBadge(BadgeDataType.Extra, response.getExtraVersion());
        }
    }

    public void updateBadge(BadgeDataType type, long version) {
        markIfNewer(type.name(), version, type == BadgeDataType.Extra ? BadgeItemType.ExtrasItem : BadgeItemType.MoreItem);
    }

    public void updateBadge(BadgeDataType type, long version, String key, Map<Long, Long> lastModifiedById) {
        updateBadge(type, version);
        update(key, lastModifiedById);
    }

    /** The server's last-modified time of each id under key; a newer one than the seen one shows the More dot. */
    public void update(String key, Map<Long, Long> lastModifiedById) {
        if (lastModifiedById == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        boolean anyNew = false;
        for (Map.Entry<Long, Long> entry : lastModifiedById.entrySet()) {
            editor.putLong(serverKey(key, entry.getKey()), entry.getValue());
            anyNew |= entry.getValue() > getLastSeenId(key, entry.getKey());
        }
        editor.apply();
        if (anyNew) {
            setNew(BadgeItemType.MoreItem, true);
        }
    }

    /** Whether the server reported the id under key as changed since the user last saw it. */
    public boolean hasNewItem(String key, long id) {
        return prefs.getLong(serverKey(key, id), 0L) > getLastSeenId(key, id);
    }

    public long getLastSeenId(String key, long id) {
        return prefs.getLong(seenKey(key, id), 0L);
    }

    public void markAsRead(String key, long id) {
        prefs.edit().putLong(seenKey(key, id), prefs.getLong(serverKey(key, id), 0L)).apply();
        tellListeners();
    }

    public void updateBadges(Collection<BadgeItemType> items) {
        for (BadgeItemType item : items) {
            setNew(item, true);
        }
    }

    public boolean hasNew(BadgeItemType item) {
        return prefs.getBoolean("new_" + item.name(), false);
    }

    public void clearNew(BadgeItemType item) {
        setNew(item, false);
    }

    private void markIfNewer(String name, Object version, BadgeItemType item) {
        if (version instanceof Number) {
            long server = ((Number) version).longValue();
            if (server > prefs.getLong("version_" + name, 0L)) {
                prefs.edit().putLong("version_" + name, server).apply();
                setNew(item, true);
            }
        }
    }

    private void setNew(BadgeItemType item, boolean isNew) {
        if (hasNew(item) != isNew) {
            prefs.edit().putBoolean("new_" + item.name(), isNew).apply();
            tellListeners();
        }
    }

    /** The listeners touch views: they are told on the main thread (a server reply comes on a network thread). */
    private void tellListeners() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            owner.notifyListeners();
        } else {
            Globals.post(owner::notifyListeners);
        }
    }

    private static String serverKey(String key, long id) {
        return "server_" + key + "_" + id;
    }

    private static String seenKey(String key, long id) {
        return "seen_" + key + "_" + id;
    }
}
