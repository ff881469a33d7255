// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkUser: users of the
// video consultation (advisors, customers, their stats and gifts), asked of its server (through
// CommunityRequest, "do/" paths).
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.CommunityRequest;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.model.Model;

import java.util.List;

public final class DoNetworkUser {

    private DoNetworkUser() {
    }

    public static class Result<T> extends Model {
        public T data;
        public List<String> reviews;

        public T getData() {
            return data;
        }

        public List<String> getReviews() {
            return reviews;
        }
    }

    /** A user as the consultation shows them. */
    public static class User extends Model {
        public long id;
        public String displayName;
        public String avatarUrl;

        public long getId() {
            return id;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }
    }

    public static class Store extends Model {
        public long id = -1;

        public long getId() {
            return id;
        }
    }

    /** A beauty advisor. */
    public static class BAInfo extends Model {
        public long baId;
        public boolean online;
        public User user;
        public Store store;
        public List<String> savedLooks;

        public long getBaId() {
            return baId;
        }

        public boolean isOnline() {
            return online;
        }

        public User getUser() {
            return user;
        }

        public Store getStore() {
            return store;
        }

        public List<String> getSavedLooks() {
            return savedLooks;
        }
    }

    public static class CustomerInfo extends Model {
        public long userId;
        public User user;

        public long getUserId() {
            return userId;
        }

        public User getUser() {
            return user;
        }
    }

    public static class Stats extends Model {
        public int ratingCount;
        public long totalScore;

        public int getRatingCount() {
            return ratingCount;
        }

        public long getTotalScore() {
            return totalScore;
        }
    }

    public static class GiftSetting extends Model {
        public String type;
        public String state;

        public String getType() {
            return type;
        }

        public String getState() {
            return state;
        }
    }

    public static class GiftGroup extends Model {
        public long id;
        public GiftSetting setting;

        public long getId() {
            return id;
        }

        public GiftSetting getSetting() {
            return setting;
        }
    }

    public static class Gift extends Model {
        public String title;
        public String description;
        public String imageUrl;
        public int amount;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public int getAmount() {
            return amount;
        }
    }

    public static class GiftCondition extends Model {
        public int enterTimes;

        public int getEnterTimes() {
            return enterTimes;
        }
    }

    public static class GiftDetail extends Model {
        public long id;
        public boolean received;
        public Gift gift;
        public GiftCondition condition;

        public long getId() {
            return id;
        }

        public boolean isReceived() {
            return received;
        }

        public Gift getGift() {
            return gift;
        }

        public GiftCondition getCondition() {
            return condition;
        }
    }

    public static CommunityRequest<Result<Stats>> queryStats(long userId) {
        return CommunityRequest.query("do/user/stats", new TypeToken<Result<Stats>>() {}.getType(), "userId", userId);
    }

    public static CommunityRequest<Result<List<BAInfo>>> listCalledBA(Long userId, int limit, String next, boolean refresh) {
        return CommunityRequest.query("do/user/calledBA", new TypeToken<Result<List<BAInfo>>>() {}.getType(),
                "userId", userId, "limit", limit, "next", next, "refresh", refresh);
    }

    /** The advisor's customers: the users who called the advisor (token: the advisor's sign-in). */
    public static CommunityRequest<Result<List<CustomerInfo>>> listCustomers(String token) {
        return CommunityRequest.query("do/ba/customers", new TypeToken<Result<List<CustomerInfo>>>() {}.getType(), "token", token);
    }

    public static CommunityRequest<Result<List<String>>> getCustomerReviews(String token) {
        return CommunityRequest.query("do/user/customerReviews", new TypeToken<Result<List<String>>>() {}.getType(), "token", token);
    }

    public static CommunityRequest<Result<List<GiftGroup>>> listGiftGroup() {
        return CommunityRequest.query("do/user/giftGroups", new TypeToken<Result<List<GiftGroup>>>() {}.getType());
    }

    public static CommunityRequest<Result<List<GiftDetail>>> getGiftDetail(long groupId, long userId) {
        return CommunityRequest.query("do/user/giftDetail", new TypeToken<Result<List<GiftDetail>>>() {}.getType(),
                "groupId", groupId, "userId", userId);
    }

    /** The address of the signed-in user's balance page (credit and its top-ups), as the consultation server names it. */
    public static CommunityRequest<Result<String>> getBalancePage(String token) {
        return CommunityRequest.query("do/user/balancePage", new TypeToken<Result<String>>() {}.getType(), "token", token);
    }

    public static CommunityRequest<Void> claimGift(String token, long giftId) {
        return CommunityRequest.send("do/user/claimGift", Void.class, "token", token, "giftId", giftId);
    }
}
