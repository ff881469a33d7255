/*
 * Connects typed payload objects to a polling messenger for a video consultation. An outgoing
 * ResponseMessage is turned into a SocketMessage whose type string comes from the payload's class.
 * Incoming messages are decoded by that type and are then either queued as requests or handled as
 * acks. Requests reach listeners one at a time: onSendAck replies to the head of the queue and
 * then dispatches the next one, so each received request must be acked before later requests are
 * seen. Each sent message starts a 15-second timer per Action. A matching ack disposes the timer
 * and resolves the send future, and if the timer expires the future fails instead.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg;

import android.util.Pair;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.concurrent.ResultCallback2;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.R;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility.VideoConsultLog;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc.MeetingStates;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc.VideoConsultationUIControl;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.GuidControlMessage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.LookSyncMessage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.MakeupInfoMessage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.MakeupInfoMessage.MakeupEntry;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.ResponseMessage;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.SkinCareMessage;

import ycl.socket.Messenger;
import ycl.socket.msg.MessageJson;
import ycl.socket.msg.model.Envelope;
import ycl.socket.msg.model.SocketMessage;

public class MessageHelper {
    private static final String TAG = "MessageHelper";

    @Nonnull
    private final VideoConsultationUIControl uiControl;
    @Nonnull
    private final VideoConsultPollingMessenger connection;
    /**
     * Holds received requests that have not been answered yet. The head is the request currently
     * given to listeners and the one onSendAck replies to.
     */
    private final Queue<Pair<Type, ResponseMessage>> pendingMessages = new LinkedList<>();

    /**
     * Keyed by the exact payload class. Each HashSet ignores a second registration of the same
     * listener.
     */
    private final Map<Class<? extends ResponseMessage>, HashSet<MessageListener<? extends ResponseMessage>>> listeners = new HashMap<>();
    /**
     * Holds at most one timer per Action. Sending the same action twice replaces the first timer
     * here. That first timer still fails its own future when it expires, but its self check stops
     * it from removing the newer entry.
     */
    private final Map<Action, io.reactivex.disposables.Disposable> pendingTimeouts = new EnumMap<>(Action.class);

    public MessageHelper(@Nonnull final VideoConsultationUIControl uiControl) {
        this.uiControl = uiControl;
        connection = new VideoConsultPollingMessenger();
        // Every envelope message that the messenger delivers goes through onReceive, which decides
        // between queuing the message and handling it as an ack.
        connection.addListener(Envelope.Message.class, new Messenger.Listener<Envelope.Message>() {
            @Override
            public void onMessage(Messenger source, Envelope.Message msg) {
                onReceive(msg.data);
            }
        });
    }

    public void setMeetingState(MeetingStates.StateInfo state) {
        connection.init(state);
    }

    public void sendOffset(final DoNetworkCall.MsgOffset offset) {
        connection.restartPolling(offset);
    }

    @SuppressWarnings("unchecked")
    public void addListener(@Nonnull Class<? extends ResponseMessage> clazz, @Nonnull MessageListener<? extends ResponseMessage> listener) {
        if (!listeners.containsKey(clazz)) {
            listeners.put(clazz, new HashSet<MessageListener<? extends ResponseMessage>>(Collections.singletonList(listener)));
        } else {
            Objects.requireNonNull(listeners.get(clazz)).add(listener);
        }
    }

    public void removeListener(@Nonnull Class<? extends ResponseMessage> clazz, @Nonnull MessageListener<? extends ResponseMessage> listener) {
        // Removing the last listener leaves an empty set in the map. getListeners treats an empty
        // set the same as a missing one.
        if (listeners.containsKey(clazz)) {
            Objects.requireNonNull(listeners.get(clazz)).remove(listener);
        }
    }

    /**
     * Stays true from the moment a message is sent until its ack arrives or its 15-second timeout
     * fires.
     */
    public boolean hasPendingActions() {
        return !pendingTimeouts.isEmpty();
    }

    public interface MessageListener<T extends ResponseMessage> {
        /**
         * Called for requests only. Messages whose action is an ack string go to onAck instead.
         */
        void onReceive(@Nonnull T message);

        void onAck(@Nonnull T message);
    }

    /**
     * Maps the wire action string to its UI notes. The ack string is the value plus "_ack", so
     * CONTROL's is "control_ack". A sendingNote of -1 means no note is shown on send.
     * dispatchReceived compares receivedNote against the applying-makeup string, and only CONTROL
     * carries it.
     */
    public enum Action {
        CONTROL("control", R.string.sending___, R.string.applying_makeup___),
        ENTER("enter", R.string.enabling_teaching_mode___, -2),
        LEAVE("leave", R.string.disabling_teaching_mode___, -2),
        NONE("none", -1, -2),
        ;

        public final String value;
        public final int sendingNote;
        public final int receivedNote;
        public final String ack;

        Action(String value, int sendingNote, int receivedNote) {
            this.value = value;
            this.sendingNote = sendingNote;
            this.receivedNote = receivedNote;
            this.ack = value + "_ack";
        }

        @Nonnull
        public static Action fromValue(final String value) {
            for (final Action action : Action.values()) {
                if (action.value.equals(value)) {
                    return action;
                }
            }

            return NONE;
        }

        public static Action fromAck(String ack) {
            for (final Action action : Action.values()) {
                if (action.ack.equals(ack)) {
                    return action;
                }
            }

            return NONE;
        }

        /**
         * Used by onReceive to route a message. Only the four "_ack" strings match, "none_ack"
         * among them.
         */
        static boolean isAck(String str) {
            for (Action action : Action.values()) {
                if (action.ack.equals(str)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Code 0 means success. onSendAck turns any positive code into reply status 1:
     * DOWNLOAD_SKU_FAIL (1) gives 1 and NONE (0) gives 0.
     */
    public enum Error {
        NONE(0, "None"),
        DOWNLOAD_SKU_FAIL(1, "Download sku fail"),
        LOOK_NOT_FOUND(2, "Look not found"),
        LOOK_ITEM_OR_METADATA_IS_EMPTY(3, "Look item or metadata is empty"),
        STATUS_CODE_NOT_FOUND(4, "Status code not found"),
        DOWNLOAD_LOOK_FAIL(5, "Download look fail"),
        TRY_SKU_MAKEUP_LIST_IS_EMPTY(6, "Try sku makeup list is empty"),
        GET_APPLY_CONFIGURATION_FAIL(7, "Get apply configuration fail"),
        TRY_SKIN_CARE_PRODUCT_IS_EMPTY(8, "Try skin care product is empty"),
        QUERY_SKIN_CARE_PRODUCT_FAIL(9, "Query skin care product fail")
        ;

        public final int errorCode;
        public final String reason;

        Error(final int errorCode, final String reason) {
            this.errorCode = errorCode;
            this.reason = reason;
        }
    }

    /**
     * Ties each wire type string to the payload class that Gson decodes into. NONE has an empty
     * string and the base class, and it marks an unsupported type.
     */
    public enum Type {
        TRY_LOOK("try_look", GuidControlMessage.class),
        TRY_SKU("try_sku", MakeupInfoMessage.class),
        TEACH_MODE("teach_mode", LookSyncMessage.class),
        TRY_SKIN_CARE("try_skin_care", SkinCareMessage.class),
        NONE("", ResponseMessage.class),
        ;

        public final String value;
        final Class<? extends ResponseMessage> clazz;

        Type(String type, Class<? extends ResponseMessage> clazz) {
            this.value = type;
            this.clazz = clazz;
        }

        /**
         * Compares classes with ==, so a subclass of a payload class maps to NONE and is sent with
         * an empty type string.
         */
        static Type fromClass(@Nonnull final Class<?> clazz) {
            for (final Type type : Type.values()) {
                if (type.clazz == clazz) {
                    return type;
                }
            }
            return NONE;
        }

        @Nonnull
        static Type fromValue(@Nonnull final String value) {
            for (final Type type : Type.values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            return NONE;
        }
    }

    @Nonnull
    public ListenableFuture<Void> sendMessage(final ResponseMessage msg) {
        final SettableFuture<Void> ret = SettableFuture.create();
        final Action action = Action.fromValue(msg.action);
        if (action != Action.NONE) {
            AsyncHelper.addCallback(transmit(msg), new ResultCallback2<Void>() {
                @Override
                public void onSuccess(final Void aVoid) {
                }

                @Override
                public void onFailure(final Throwable ex) {
                    ret.setException(ex);
                }
            });

            if (action.sendingNote != -1) {
                uiControl.showNote(action.sendingNote);
            }

            // Ack timeout; dispatchAck disposes it when the matching ack arrives.
            final io.reactivex.disposables.Disposable[] self = new io.reactivex.disposables.Disposable[1];
            // The subscribe action runs on the Android main thread because of observeOn, so
            // pendingTimeouts and uiControl are changed on that thread when the timer expires.
            final io.reactivex.disposables.Disposable timeout = io.reactivex.Completable.complete()
                    .delay(15L, TimeUnit.SECONDS)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnDispose(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            ret.set(null);
                        }
                    })
                    .subscribe(new io.reactivex.functions.Action() {
                        @Override
                        public void run() throws Exception {
                            ret.setException(new TimeoutException("Timeout!! Send message over 15 sec."));
                            // Removes the entry only if it still belongs to this send, so the ack
                            // path and the timeout path do not both clear it.
                            final io.reactivex.disposables.Disposable disposable = pendingTimeouts.get(action);
                            if (disposable != null && disposable == self[0]) {
                                disposable.dispose();
                                pendingTimeouts.remove(action);
                                uiControl.hideNote();
                            }
                        }
                    });
            // self is filled only after subscribe returns. This is safe because the timer callback
            // cannot run until 15 seconds have passed.
            self[0] = timeout;
            pendingTimeouts.put(action, timeout);
        } else {
            // An unknown or missing action fails the future at once and shows a toast. No timer is
            // started, so hasPendingActions is not affected.
            ret.setException(new IllegalArgumentException("message action is NONE:\n" + msg));
            ToastUtils.show("message action is NONE:\n" + msg);
        }

        // Logs every failure path: transport errors, timeouts and the NONE rejection.
        AsyncHelper.addCallback(ret, new ResultCallback2<Void>() {
            @Override
            public void onSuccess(Void result) {
            }

            @Override
            public void onFailure(Throwable t) {
                DoNetworkManager.getLogger().e(TAG, "send message failed: " + t);
            }
        });

        return ret;
    }

    @Nonnull
    public ListenableFuture<Void> onSendAck(Error errorStruct) {
        VideoConsultLog.info(TAG, "onSendAck");
        if (pendingMessages.isEmpty()) {
            VideoConsultLog.error(TAG, "onSendAck mPendingMessagesQueue is empty");
            final IllegalStateException cause = new IllegalStateException("onSendAck mPendingMessagesQueue is empty");
            return Futures.immediateFailedFuture(cause);
        }

        final Pair<Type, ResponseMessage> pendingMessageData = pendingMessages.poll();
        VideoConsultLog.debug(TAG, "sendAck error: " + errorStruct.reason);

        ResponseMessage pendingMsg = pendingMessageData.second;
        ResponseMessage result = pendingMsg.createReply(errorStruct.errorCode > 0 ? 1 : 0);

        // When the reply carries the control ack action, the local note shows the outcome, applied
        // or unsuccessful, on the receiving side as well.
        if (Action.fromAck(result.action) == Action.CONTROL) {
            uiControl.showNote(errorStruct.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
        }

        final ListenableFuture<Void> ret = transmit(result);
        dispatchNextPending();
        return ret;
    }

    @Nonnull
    private ListenableFuture<Void> transmit(ResponseMessage message) {
        // Every outgoing payload, request or reply, goes through toWireMessage and the same
        // connection.
        final SocketMessage msg = toWireMessage(message);
        VideoConsultLog.debug(TAG, "[send] " + msg);
        return connection.sendMessage(msg);
    }

    private void onReceive(SocketMessage WireMsg) {
        VideoConsultLog.debug(TAG, "[receiveMessage]" + WireMsg);

        // A null or unknown type becomes NONE and is only logged. Such a message is neither queued
        // nor acked.
        switch (Type.fromValue(WireMsg.type)) {
            case NONE:
                Log.error(TAG, "unsupported type, message = " + WireMsg);
                break;
            default:
                final ResponseMessage message = MessageJson.GSON.fromJson(WireMsg.data, Type.fromValue(WireMsg.type).clazz);
                final Pair<Type, ResponseMessage> data = new Pair<>(Type.fromValue(WireMsg.type), message);
                // Non-ack messages are queued and dispatched right away only when the queue was
                // empty before this one. Otherwise they wait until onSendAck or a drop moves the
                // queue forward. Acks skip the queue entirely.
                if (!Action.isAck(message.action)) {
                    pendingMessages.offer(data);
                    if (pendingMessages.size() == 1) {
                        dispatchReceived(data);
                    }
                } else {
                    dispatchAck(data);
                }
        }
    }

    /**
     * Returns a copy so that a listener can add or remove listeners during dispatch without
     * changing the set being iterated.
     */
    private Iterable<MessageListener<? extends ResponseMessage>> getListeners(Type type) {
        final Set<MessageListener<? extends ResponseMessage>> result = listeners.get(type.clazz);
        if (CollectionUtils.isEmpty(result)) {
            VideoConsultLog.info(TAG, "type list is empty, class name=" + type.clazz.getName());
            return Collections.emptyList();
        }
        return new HashSet<>(result);
    }

    private void dispatchNextPending() {
        // Uses peek and not poll: the request stays at the head until onSendAck removes it.
        if (!pendingMessages.isEmpty()) {
            dispatchReceived(pendingMessages.peek());
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatchReceived(Pair<Type, ResponseMessage> data) {
        Action action = Action.fromValue(data.second.action);
        if (action == Action.CONTROL && !uiControl.isTeachMode()) {
            VideoConsultLog.info(TAG, "dispatchOnMessageReceive, not in teach mode drop message:" + data.second);
            pendingMessages.poll();
            dispatchNextPending();
            return;
        }
        VideoConsultLog.info(TAG, "dispatchOnMessageReceive message:" + data.second);
        for (final MessageListener<? extends ResponseMessage> listener : getListeners(data.first)) {
            // The applying-makeup note is shown once for each listener before that listener is
            // called. With no listeners, no note appears.
            if (action.receivedNote == R.string.applying_makeup___) {
                uiControl.showNote(R.string.applying_makeup___);
            }
            ((MessageHelper.MessageListener<ResponseMessage>)listener).onReceive(data.second);
        }
    }

    @SuppressWarnings("unchecked")
    private void dispatchAck(Pair<Type, ResponseMessage> data) {
        // fromAck maps "control_ack" back to CONTROL, for example. An unknown ack maps to NONE,
        // which never has a timer.
        Action action = Action.fromAck(data.second.action);
        // The timeout is cleared once per ack, whether or not any listener is registered.
        final io.reactivex.disposables.Disposable disposable = pendingTimeouts.get(action);
        if (disposable != null) {
            disposable.dispose();
            pendingTimeouts.remove(action);
            // ENTER and LEAVE only clear their note. CONTROL, the only action whose sendingNote is
            // the sending string, shows applied or unsuccessful based on the ack's errorCode. A
            // late or duplicate ack with no timer leaves the notes alone but still reaches
            // listeners.
            if (action.sendingNote != R.string.sending___) {
                uiControl.hideNote();
            } else {
                uiControl.showNote(data.second.errorCode > 0 ? R.string.apply_unsuccessful : R.string.applied);
            }
        }
        for (final MessageListener<? extends ResponseMessage> listener : getListeners(data.first)) {
            ((MessageHelper.MessageListener<ResponseMessage>)listener).onAck(data.second);
        }
    }

    @Nonnull
    public static ResponseMessage createTrySkuMessage(@Nonnull final MessageHelper.Action action, @Nonnull final String currentType, @Nonnull final List<MakeupEntry> makeups) {
        final MakeupInfoMessage payload = new MakeupInfoMessage();
        payload.action = action.value;
        payload.info = new MakeupInfoMessage.MakeupInfo();
        payload.info.currentType = currentType;
        payload.info.makeups = makeups;
        return payload;
    }

    @Nonnull
    public static ResponseMessage createTryLookMessage(@Nonnull final MessageHelper.Action action, @Nonnull final String guid) {
        final GuidControlMessage payload = new GuidControlMessage();
        payload.action = action.value;
        payload.guid = guid;
        return payload;
    }

    @Nonnull
    public static ResponseMessage createTrySkinCareMessage(@Nonnull final MessageHelper.Action action, @Nonnull final String prodId) {
        final SkinCareMessage payload = new SkinCareMessage();
        payload.action = action.value;
        payload.prodId = prodId;
        return payload;
    }

    @Nonnull
    public static ResponseMessage createTeachModeMessage(@Nonnull final MessageHelper.Action action, @Nonnull final String type, @Nonnull final String skuGuid) {
        final LookSyncMessage payload = new LookSyncMessage();
        payload.action = action.value;
        payload.type = type;
        payload.skuGuid = skuGuid;
        return payload;
    }

    public void disconnect() {
        // Only the connection is closed. Queued requests, listeners and running timers stay in
        // this object.
        connection.close();
    }

    @Nonnull
    private static SocketMessage toWireMessage(@Nonnull final ResponseMessage message) {
        final SocketMessage wireMessage = new SocketMessage();
        wireMessage.type = Type.fromClass(message.getClass()).value;
        wireMessage.data = MessageJson.GSON.toJson(message);
        return wireMessage;
    }
}
