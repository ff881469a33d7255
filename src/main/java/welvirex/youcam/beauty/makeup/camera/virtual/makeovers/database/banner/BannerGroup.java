/*
 * Binds the banner reply for one ad unit to Gson classes: a group holds the unit's settings and
 * its banner list, and a banner may carry a week-star block of guids and a button text. Each field
 * takes its JSON key from its SerializedName annotation, so renaming a Java field is harmless but
 * changing an annotation breaks parsing.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;
import com.pf.common.gson.GsonHelper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One ad unit of the server's banner response: the unit's settings and its banners (Gson model). */
@JsonModel
public final class BannerGroup {
    @SerializedName("adUnit")
    private AdUnitInfo adUnit;
    /**
     * Starts as the immutable empty list, so a group whose reply lacks the banners key yields an
     * empty list instead of null, and callers cannot add to that default.
     */
    @SerializedName("banners")
    private List<BannerItem> items = Collections.emptyList();

    public AdUnitInfo getAdUnit() {
        return adUnit;
    }

    public List<BannerItem> getItems() {
        return items;
    }

    /**
     * Gson leaves a missing numeric key at zero and a missing id at null, so a zero version or
     * display count may mean the key was absent.
     */
    @JsonModel
    public static final class AdUnitInfo {
        @SerializedName("adUnitID")
        private String adUnitId;
        @SerializedName("rotationPeriod")
        private long rotationPeriod;
        @SerializedName("adUnitVersion")
        private long adUnitVersion;
        @SerializedName("maxDisplayCount")
        private int maxDisplayCount;

        public String getAdUnitId() {
            return adUnitId;
        }

        public long getRotationPeriod() {
            return rotationPeriod;
        }

        public long getAdUnitVersion() {
            return adUnitVersion;
        }

        public int getMaxDisplayCount() {
            return maxDisplayCount;
        }
    }

    @JsonModel
    public static final class BannerItem {
        @SerializedName("adUnitItemID")
        private String id;
        @SerializedName("endDate")
        private long endTime;
        /**
         * Mapped from rotationMS, a different key from the unit's rotationPeriod, though both are
         * read through getRotationPeriod.
         */
        @SerializedName("rotationMS")
        private long rotationPeriod;
        @SerializedName("adImageURL")
        private String imageUrl;
        @SerializedName("lastModified")
        private long version;
        @SerializedName("type")
        private String type;
        @SerializedName("actionURL")
        private String actionUrl;
        /**
         * Both app version bounds stay as raw text; nothing here parses or compares them.
         */
        @SerializedName("maxAppVersion")
        private String maxVersion;
        @SerializedName("minAppVersion")
        private String minVersion;
        @SerializedName("title")
        private String title;
        @SerializedName("features")
        private String features;
        @SerializedName("skuGuid")
        private String skuGuid;
        @SerializedName("weekStar")
        private WeekStarInfo weekStarInfo;

        /**
         * Gives Gson an instance to fill for the JSON constructor to copy from, while code outside
         * the class cannot make an empty banner.
         */
        private BannerItem() {
        }

        /** One banner of a banner list reply, read with the same names as the Gson model. */
        public BannerItem(JSONObject json) {
            // Turns the object back into text and parses it with the shared Gson, so the same
            // annotations pick each key; a field added to the class must also be copied below, or
            // this path leaves it at its default.
            BannerItem item = GsonHelper.GSON.fromJson(json.toString(), BannerItem.class);
            id = item.id;
            endTime = item.endTime;
            rotationPeriod = item.rotationPeriod;
            imageUrl = item.imageUrl;
            version = item.version;
            type = item.type;
            actionUrl = item.actionUrl;
            maxVersion = item.maxVersion;
            minVersion = item.minVersion;
            title = item.title;
            features = item.features;
            skuGuid = item.skuGuid;
            weekStarInfo = item.weekStarInfo;
        }

        public String getId() {
            return id;
        }

        /** The banner's end, in milliseconds since the epoch. */
        public long getEndTime() {
            return endTime;
        }

        public long getRotationPeriod() {
            return rotationPeriod;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        /** The time the banner was last changed, which versions its image. */
        public long getVersion() {
            return version;
        }

        public String getType() {
            return type;
        }

        public String getActionUrl() {
            return actionUrl;
        }

        public String getMaxVersion() {
            return maxVersion;
        }

        public String getMinVersion() {
            return minVersion;
        }

        public String getTitle() {
            return title;
        }

        public String getFeatures() {
            return features;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public WeekStarInfo getWeekStarInfo() {
            return weekStarInfo;
        }

        @Override
        public String toString() {
            // Shows only id, version and end time, so URLs, title and SKU do not appear when a
            // banner is logged.
            return "BannerItem{id=" + id + ", version=" + version + ", endTime=" + endTime + "}";
        }

        @JsonModel
        public static final class WeekStarInfo {
            /**
             * Null, not empty, when the week-star block has no guids key.
             */
            @SerializedName("guids")
            private ArrayList<String> guids;
            @SerializedName("button")
            private String button;

            public ArrayList<String> getGuids() {
                return guids;
            }

            public String getButton() {
                return button;
            }
        }
    }
}
