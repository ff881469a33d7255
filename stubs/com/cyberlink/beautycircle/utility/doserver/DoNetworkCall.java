// Stand-in for the maker's com.cyberlink.beautycircle.utility.doserver.DoNetworkCall: the calls of the
// video consultation, asked of its server (through CommunityRequest, "do/" paths). The call's video
// itself is not rebuilt.
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.CommunityRequest;
import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.List;

public final class DoNetworkCall {

    private DoNetworkCall() {
    }

    /** Where each of a call room's message queues has got to. */
    public static class MsgOffset extends Model {
        public long hi;
        public long lo;
    }

    public static class GetCallIdResponse extends Model {
        public String callId;
        public long guestId;
        public long guestUserId;
        public String guestToken;
        public String guestOwnerId;

        public String getCallId() {
            return callId;
        }

        public long getGuestId() {
            return guestId;
        }

        public long getGuestUserId() {
            return guestUserId;
        }

        public String getGuestToken() {
            return guestToken;
        }

        public String getGuestOwnerId() {
            return guestOwnerId;
        }
    }

    /** What was tried on in a call. */
    public static class TryOnInfo extends Model {
        public List<String> productKeys;

        public List<String> getProductKeys() {
            return productKeys;
        }
    }

    public static class CallHistory extends Model {
        public long time;
        public TryOnInfo tryOnInfo;

        public long getTime() {
            return time;
        }

        public TryOnInfo getTryOnInfo() {
            return tryOnInfo;
        }
    }

    public static class CallHistoryResponse extends Model {
        public ArrayList<CallHistory> histories = new ArrayList<>();
        public Long nextCursor;

        public ArrayList<CallHistory> getHistories() {
            return histories;
        }

        public Long getNextCursor() {
            return nextCursor;
        }

        public static CallHistoryResponse of(CallHistory history) {
            CallHistoryResponse response = new CallHistoryResponse();
            if (history != null) {
                response.histories.add(history);
            }
            return response;
        }
    }

    public static class Products extends Model {
    }

    public static class LeaveCallSummary extends Model {
    }

    /** The looks (with their products) that calls tried on, by their keys. */
    public static class LookProducts extends Model {
        public ArrayList<com.perfectcorp.model.network.store.QueryProductByLookResponse> looks = new ArrayList<>();
    }

    /** A page of the calls between the user (in that role) and the other party; cursor null: the first page. */
    public static CommunityRequest<CallHistoryResponse> listCallHistory(String token, DoNetworkManager.UserRole role, long targetId, Long cursor) {
        return CommunityRequest.query("do/call/history", CallHistoryResponse.class, "token", token, "role", role.name(),
                "targetId", targetId, "next", cursor);
    }

    public static CommunityRequest<LookProducts> queryLooks(List<String> productKeys) {
        return CommunityRequest.query("do/call/looks", LookProducts.class, "keys", String.join(",", productKeys));
    }

    public static CommunityRequest<GetCallIdResponse> requestCallId() {
        return CommunityRequest.send("do/call/id", GetCallIdResponse.class);
    }

    public static CommunityRequest<Model> bindGuestCall(String token, String guestToken, String guestCallId) {
        return CommunityRequest.send("do/call/bindGuest", Model.class, "token", token, "guestToken", guestToken, "callId", guestCallId);
    }

    public static CommunityRequest<Void> updateMedia(boolean guest, String callId, String callToken, int participantId,
                                                     long userId, int streamMask) {
        return CommunityRequest.send("do/call/media", Void.class, "guest", guest, "callId", callId, "callToken", callToken,
                "participantId", participantId, "userId", userId, "streamMask", streamMask);
    }

    public static CommunityRequest<Void> sendMessage(boolean guest, String callId, String callToken, int participantId,
                                                     long userId, String type, String data) {
        return CommunityRequest.send("do/call/message", Void.class, "guest", guest, "callId", callId, "callToken", callToken,
                "participantId", participantId, "userId", userId, "type", type, "data", data);
    }

    public static CommunityRequest<LeaveCallSummary> leaveCall(boolean guest, String callId, String callToken, int participantId,
                                                               long userId, Products products, String recreationCreatorId) {
        return CommunityRequest.send("do/call/leave", LeaveCallSummary.class, "guest", guest, "callId", callId,
                "callToken", callToken, "participantId", participantId, "userId", userId,
                "products", products == null ? null : products.toString(), "recreationCreatorId", recreationCreatorId);
    }
}
