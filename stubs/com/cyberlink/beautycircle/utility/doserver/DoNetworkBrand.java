// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkBrand: the brands of
// the video consultation, asked of its server (through CommunityRequest, "do/" paths).
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.CommunityRequest;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.model.Model;

import java.util.ArrayList;

public final class DoNetworkBrand {

    private DoNetworkBrand() {
    }

    public static class Result<T> extends Model {
        public T result;

        public T getResult() {
            return result;
        }
    }

    public static class BrandInfo extends Model {
        public String name;
        public String logo;

        public String getName() {
            return name;
        }

        public String getLogo() {
            return logo;
        }
    }

    /** The brand's live chat settings. */
    public static class PocInfo extends Model {
        public boolean enabled;
        public String liveChatUrl;
        public String brandCode;
        public String singleBrandImage;
        public String dualBrandImage;

        public boolean isEnabled() {
            return enabled;
        }

        public String getLiveChatUrl() {
            return liveChatUrl;
        }

        public String getBrandCode() {
            return brandCode;
        }

        public String getSingleBrandImage() {
            return singleBrandImage;
        }

        public String getDualBrandImage() {
            return dualBrandImage;
        }
    }

    public static class BrandResult extends Model {
        public long brandId;
        public BrandInfo brandInfo;
        public PocInfo pocInfo;
        public int onlineCount;
        public int availableBaCount;
        public int credit;
        public int coinPerMinute;
        public String serviceHours;
        public String servicePeriod;
        public String announcement;

        public long getBrandId() {
            return brandId;
        }

        public BrandInfo getBrandInfo() {
            return brandInfo;
        }

        public PocInfo getPocInfo() {
            return pocInfo;
        }

        public int getOnlineCount() {
            return onlineCount;
        }

        public int getAvailableBaCount() {
            return availableBaCount;
        }

        public int getCredit() {
            return credit;
        }

        public int getCoinPerMinute() {
            return coinPerMinute;
        }

        public String getServiceHours() {
            return serviceHours;
        }

        public String getServicePeriod() {
            return servicePeriod;
        }

        public String getAnnouncement() {
            return announcement;
        }
    }

    public static class ListBrandResult extends Model {
        public ArrayList<BrandResult> brands = new ArrayList<>();
        public BrandResult defaultBrand;
        public int onlineCount;

        public ArrayList<BrandResult> getBrands() {
            return brands;
        }

        public BrandResult getDefaultBrand() {
            return defaultBrand;
        }

        public int getOnlineCount() {
            return onlineCount;
        }
    }

    public static class ServiceHoursResult extends Model {
        public String result;

        public String getResult() {
            return result;
        }
    }

    /** A look a brand offers in the call. */
    public static class Look extends Model {
        public String name;
        public String thumbnailUrl;
        public String thumbnailPath;

        public String getName() {
            return name;
        }

        public String getThumbnailUrl() {
            return thumbnailUrl;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }
    }

    /** A meeting's products and looks (each look with its products), as the consultation server offers them. */
    public static class ProductObjects extends Model {
        public ArrayList<com.perfectcorp.model.network.store.QueryProductBySkuResponse> products = new ArrayList<>();
        public ArrayList<com.perfectcorp.model.network.store.QueryProductByLookResponse> looks = new ArrayList<>();
    }

    /** The products of the meeting of the key (its code or name), for the advisor or the customer. */
    public static CommunityRequest<ProductObjects> queryProducts(String queryKey, boolean isBa) {
        return CommunityRequest.query("do/brand/products", ProductObjects.class, "key", queryKey, "isBa", isBa);
    }

    public static CommunityRequest<ListBrandResult> listBrands(String token, long offset, int limit) {
        return CommunityRequest.query("do/brand/list", ListBrandResult.class, "token", token, "offset", offset, "limit", limit);
    }

    public static CommunityRequest<Result<BrandResult>> queryBrand(long brandId) {
        return CommunityRequest.query("do/brand/query", new TypeToken<Result<BrandResult>>() {}.getType(), "brandId", brandId);
    }

    public static CommunityRequest<ServiceHoursResult> getServiceHours() {
        return CommunityRequest.query("do/brand/serviceHours", ServiceHoursResult.class);
    }
}
