package welvirex.youcam.beauty.makeup.camera.virtual.makeoverswidgetpool.collageBasicView;

import com.pf.common.AppContext;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.reactivex.Completable;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.ymk.eventtemplate.CollageEntity;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;

/**
 * The collage (frame) templates the share pages lay the photos out in: the classic ones shipped in
 * the app's assets (folder "collage"), and those downloaded for a SKU, event or brand, kept by
 * type and by the number of photos they take.
 */
public final class CollageTemplateSource {
    private static final String ASSET_FOLDER = "collage";
    /** The before and after photo of a look. */
    private static final int DEFAULT_PHOTO_COUNT = 2;
    private static final CollageTemplateSource INSTANCE = new CollageTemplateSource();

    public enum ItemType {
        CLASSIC, MAGAZINE;

        static ItemType of(String name) {
            return "classic".equalsIgnoreCase(name) ? CLASSIC : MAGAZINE;
        }
    }

    /** One template: its guid, the key a share link selects it by, its type, photo count and file. */
    public static final class CollageTemplate {
        public final String guid;
        public final String key;
        public final ItemType type;
        public final int photoCount;
        public final String path;

        CollageTemplate(String guid, String key, ItemType type, int photoCount, String path) {
            this.guid = guid;
            this.key = key;
            this.type = type;
            this.photoCount = photoCount;
            this.path = path;
        }
    }

    /** The downloaded templates, by type and photo count. */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> templates = Collections.synchronizedMap(new EnumMap<>(ItemType.class));
    /** The templates shipped with the app, by type and photo count. */
    public final Map<ItemType, HashMap<Integer, List<CollageTemplate>>> localTemplates = Collections.synchronizedMap(new EnumMap<>(ItemType.class));
    /** The downloaded templates by guid, and the guids of each SKU (or event) and brand. */
    private final Map<String, CollageTemplate> byGuid = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, List<String>> guidsByOwner = Collections.synchronizedMap(new HashMap<>());

    private CollageTemplateSource() {
    }

    public static CollageTemplateSource getInstance() {
        return INSTANCE;
    }

    /** Keeps a downloaded template of the SKU (or event) and brand. */
    public void addDownloaded(long skuId, String brandId, CollageEntity entity, File file) {
        CollageTemplate template = new CollageTemplate(entity.getId(), entity.toJSONObject().optString("key", entity.getId()),
                ItemType.of(entity.getType()), entity.toJSONObject().optInt("photoCount", DEFAULT_PHOTO_COUNT), file.getAbsolutePath());
        if (byGuid.put(template.guid, template) == null) {
            add(templates, template);
        }
        List<String> guids = guidsByOwner.get(owner(skuId, brandId));
        if (guids == null) {
            guids = new ArrayList<>();
            guidsByOwner.put(owner(skuId, brandId), guids);
        }
        if (!guids.contains(template.guid)) {
            guids.add(template.guid);
        }
    }

    /** Reads the classic templates of the assets once. */
    public void loadLocalTemplates() {
        if (!localTemplates.isEmpty()) {
            return;
        }
        try {
            String[] names = AppContext.getContext().getAssets().list(ASSET_FOLDER);
            for (String name : names == null ? new String[0] : names) {
                add(localTemplates, new CollageTemplate(name, name, ItemType.CLASSIC, DEFAULT_PHOTO_COUNT, "assets://" + ASSET_FOLDER + "/" + name));
            }
        } catch (IOException e) {
            Log.error("CollageTemplateSource", "loadLocalTemplates", e);
        }
    }

    /** The templates downloaded for the SKU and the session key (brand); empty when none. */
    public List<CollageTemplate> getTemplatesForSku(long skuId, String sessionKey) {
        List<CollageTemplate> result = new ArrayList<>();
        List<String> guids = guidsByOwner.get(owner(skuId, sessionKey));
        if (guids != null) {
            for (String guid : guids) {
                result.add(byGuid.get(guid));
            }
        }
        return result;
    }

    public List<CollageTemplate> getCollagesOfBrand(long skuId, String brandId) {
        return getTemplatesForSku(skuId, brandId);
    }

    /** The downloaded templates of the given guids, in their order; unknown guids are left out. */
    public List<CollageTemplate> getCollagesByIds(List<String> guids) {
        List<CollageTemplate> result = new ArrayList<>();
        for (String guid : guids) {
            CollageTemplate template = byGuid.get(guid);
            if (template != null) {
                result.add(template);
            }
        }
        return result;
    }

    /** Downloads the brand's templates for the SKU; they are kept as they arrive. */
    public Completable downloadCollages(long skuId, String brandId) {
        return CollageTemplateRequest.downloadTemplates(skuId, "", brandId, null, PreferenceHelper.getCollageTemplateVersion()).ignoreElement();
    }

    private static void add(Map<ItemType, HashMap<Integer, List<CollageTemplate>>> map, CollageTemplate template) {
        synchronized (map) {
            HashMap<Integer, List<CollageTemplate>> byCount = map.get(template.type);
            if (byCount == null) {
                // The share dialog reads the default count's list of every type it finds.
                byCount = new HashMap<>();
                byCount.put(DEFAULT_PHOTO_COUNT, new ArrayList<>());
                map.put(template.type, byCount);
            }
            List<CollageTemplate> list = byCount.get(template.photoCount);
            if (list == null) {
                list = new ArrayList<>();
                byCount.put(template.photoCount, list);
            }
            list.add(template);
        }
    }

    private static String owner(long skuId, String brandId) {
        return skuId + "/" + (brandId == null ? "" : brandId);
    }
}
