/*
 * Models a video-call meeting as a chain of state objects whose operations return futures. The
 * initial state fails every operation, and the disposed state is terminal: it returns itself from
 * goNext and dispose. BaseState gives each live state its own worker thread and handler, a
 * 20-second timeout timer started at construction, and a set of Rx subscriptions. goNext waits for
 * the subclass's checkBeforeGoNext, stops the worker, then builds the successor through
 * createNextState. StateInfo is immutable call data made with StateInfoBuilder; updateMedia and
 * leaveCall send it to the server, with audio and video flags packed into a bit mask.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.AsyncHelper;
import com.pf.common.utility.PromisedTask;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility.VideoConsultationUtility.VideoConsultLog;

public final class MeetingStates {

    /**
     * Placeholder before any real state exists: every future-returning method fails at once with
     * "INITIAL_STATE", the callbacks do nothing, and getInfo returns null, so callers must expect
     * failure here.
     */
    public static final MeetingState initialState = new MeetingState() {
        @Override
        public ListenableFuture<MeetingState> goNext() {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<MeetingState> dispose(boolean sendNetworkRequest, DoNetworkCall.Products products, String recreationCreatorId) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean isMuteEnabled, boolean isVideoDisabled) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public void onStatusCode(int statusCode) {

        }

        @Override
        public void onEvent(String data, String callToken) {

        }

        @Override
        public StateInfo getInfo() {
            return null;
        }
    };

    /**
     * Terminal state: goNext and dispose both return this same object, so a repeated dispose or
     * goNext changes nothing, while updateMedia fails with "DISPOSED_STATE".
     */
    static final MeetingState disposedState = new MeetingState() {
        @Override
        public ListenableFuture<MeetingState> goNext() {
            return Futures.immediateFuture(disposedState);
        }

        @Override
        public ListenableFuture<MeetingState> dispose(boolean sendNetworkRequest, DoNetworkCall.Products products, String recreationCreatorId) {
            return Futures.immediateFuture(disposedState);
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean isMuteEnabled, boolean isVideoDisabled) {
            return Futures.immediateFailedFuture(new RuntimeException("DISPOSED_STATE"));
        }

        @Override
        public void onStatusCode(int statusCode) {

        }

        @Override
        public void onEvent(String data, String callToken) {

        }

        @Override
        public StateInfo getInfo() {
            return null;
        }
    };

    // Bit 1 marks audio, bit 4 marks video.
    private static int toStreamMask(boolean isMuteEnabled, boolean isVideoEnabled) {
        // Example: (true, true) gives 1 | 4 = 5, (false, true) gives 4 and (false, false) gives 0.
        return (isMuteEnabled ? 1 : 0) | (isVideoEnabled ? 4 : 0);
    }

    /**
     * Example: mask 5 gives 5 & 1 = 1, so true; mask 4 gives 0, so false.
     */
    public static boolean isAudioEnabled(int streamMask) {
        return (streamMask & 1) > 0;
    }

    /**
     * Example: mask 5 gives 5 & 4 = 4, so true; mask 1 gives 0, so false.
     */
    public static boolean isVideoEnabled(int streamMask) {
        return (streamMask & 4) > 0;
    }

    /**
     * Each instance starts its own HandlerThread in the constructor. So every state built adds a
     * thread, and release must run when the state is left, through goNext success or dispose, or
     * that thread keeps running.
     */
    public static abstract class BaseState implements MeetingState {

        /**
         * May be null; updateMedia and leaveCall check for null before using it.
         */
        protected final StateInfo info;

        /**
         * Bound to this state's worker looper, so messages are handled off the main thread and
         * routed to handleMessage2.
         */
        protected final Handler handler;

        /**
         * Started at the end of the constructor with a 20000 ms limit; isExpired reports whether
         * that long has passed since then.
         */
        protected final TimeoutTimer timer = new TimeoutTimer(20000);
        private final HandlerThread workerThread;

        /**
         * Filled through addDisposable and disposed together only in dispose; a successful goNext
         * leaves these subscriptions alone.
         */
        private final CompositeDisposable disposables = new CompositeDisposable();

        protected final void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        protected final void removeDisposable(Disposable disposable) {
            disposables.remove(disposable);
        }

        /**
         * Called only after checkBeforeGoNext yields true and this state's worker has been
         * released.
         */
        protected abstract MeetingState createNextState();

        /**
         * Called from the BaseState constructor for logging, before a subclass's own field
         * initializers have run, so implementations must not rely on subclass instance fields.
         */
        protected abstract String getStateName();

        /**
         * A future of true lets goNext advance. False, null or a failed future makes goNext fail
         * and keeps this state's worker running.
         */
        protected abstract ListenableFuture<Boolean> checkBeforeGoNext();

        protected BaseState(StateInfo info) {
            this.info = info;
            VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "constructor: " + (info != null ? info.callId : null));
            String workerName = "BaseState_worker";
            // The thread is started before getLooper is called, since getLooper waits for a
            // started thread's looper.
            workerThread = new HandlerThread(workerName);
            workerThread.start();
            handler = new Handler(workerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    VideoConsultLog.debug("PfMeetingStates", getStateName() + "msg.what: " + msg.what);
                    handleMessage2(msg);
                }
            };
            timer.start();
        }

        /**
         * Hook for subclasses, run on the worker thread; by default messages are ignored.
         */
        protected void handleMessage2(Message msg) {

        }

        /**
         * The returned future completes with the state from createNextState when the check passes.
         * It fails with "error" when the check yields false or null, or wraps the cause when the
         * check future itself fails.
         */
        @Override
        public final ListenableFuture<MeetingState> goNext() {
            VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "actionBeforeGoNext");

            final SettableFuture<MeetingState> future = SettableFuture.create();
            AsyncHelper.addCallback(checkBeforeGoNext(), new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    handleResult(result);
                }

                public void handleResult(Boolean result) {
                    // Null is treated like false, so only an explicit true advances.
                    if (result != null && result) {
                        VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "actionBeforeGoNext success");
                        // The old worker is stopped before the successor is built, so the two
                        // states' worker threads do not both stay running.
                        release();
                        MeetingState nextState = createNextState();
                        future.set(nextState);
                    } else {
                        VideoConsultLog.warn("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "actionBeforeGoNext error");
                        future.setException(new RuntimeException("error"));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    future.setException(new RuntimeException(t));
                }
            }, CallingThread.MAIN);
            return future;
        }

        /**
         * Cancels subscriptions, stops the worker and can tell the server the user left. It
         * returns disposedState at once without waiting for the leave request, whose outcome is
         * only logged.
         */
        @Override
        public ListenableFuture<MeetingState> dispose(boolean sendNetworkRequest, DoNetworkCall.Products products, String recreationCreatorId) {
            VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "dispose");
            disposables.dispose();

            release();
            if (sendNetworkRequest) {
                leaveCall(products, recreationCreatorId);
            }

            MeetingState back = disposedState;
            return Futures.immediateFuture(back);
        }

        @Override
        public ListenableFuture<Integer> updateMedia(boolean isMuteEnabled, boolean isVideoDisabled) {
            // Without call data nothing is sent, and the future fails with "info is null".
            if (info != null) {
                VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "updateMedia");
                final SettableFuture<Integer> future = SettableFuture.create();
                // The second argument fills bit 4 as passed in, for example (false, true) gives
                // mask 4.
                final int streamMask = toStreamMask(isMuteEnabled, isVideoDisabled);
                DoNetworkCall.updateMedia(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, streamMask).then(new PromisedTask.TaskCallback<Void>() {
                    @Override
                    protected void onDone(Void result) {
                        VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "updateMedia success, streamMask: " + streamMask);
                        // The future completes with the mask that was sent, which callers can
                        // decode with isAudioEnabled and isVideoEnabled.
                        future.set(streamMask);
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "Update Media fail, task error: " + error);
                        future.setException(error);
                    }
                });
                return future;
            } else {
                return Futures.immediateFailedFuture(new RuntimeException("info is null"));
            }
        }

        /**
         * Fire-and-forget: nothing is sent when info is null or callId or callToken is empty, as
         * after clearCallInfo(true) sets them to "".
         */
        private void leaveCall(DoNetworkCall.Products products, String recreationCreatorId) {
            if (info != null && !TextUtils.isEmpty(info.callId) && !TextUtils.isEmpty(info.callToken)) {
                VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "LeaveCall");
                DoNetworkCall.leaveCall(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, products, recreationCreatorId).then(new PromisedTask.TaskCallback<DoNetworkCall.LeaveCallSummary>() {
                    @Override
                    protected void onDone(DoNetworkCall.LeaveCallSummary summary) {
                        VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "LeaveCall success: " + info.callId + ", " + info.participantId + ", " + info.userId);
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        VideoConsultLog.debug("PfMeetingStates", "[LIFECYCLE]" + getStateName() + "LeaveCall fail: " + error);
                    }
                });
            }
        }

        /**
         * A null token removes every pending callback and message. quitSafely then ends the
         * looper, so the handler can't be used after release.
         */
        private void release() {
            handler.removeCallbacksAndMessages(null);
            workerThread.quitSafely();
        }

        @Override
        public void onStatusCode(int statusCode) {
        }

        @Override
        public void onEvent(final String data, final String callToken) {
        }

        @Override
        public StateInfo getInfo() {
            return info;
        }
    }

    /**
     * Callers replace their current state with the one from each returned goNext or dispose
     * future, ending at disposedState.
     */
    public static interface MeetingState {
        public abstract ListenableFuture<MeetingState> goNext();

        public abstract ListenableFuture<MeetingState> dispose(boolean sendNetworkRequest, DoNetworkCall.Products products, String recreationCreatorId);

        public abstract ListenableFuture<Integer> updateMedia(boolean isMuteEnabled, boolean isVideoDisabled);

        public abstract void onStatusCode(int statusCode);

        public abstract void onEvent(String data, String callToken);

        StateInfo getInfo();
    }

    /**
     * Immutable snapshot of call data. To change a value, copy it with
     * StateInfoBuilder(StateInfo), set the new values, then build.
     */
    public static final class StateInfo {

        public static class StateInfoBuilder {
            private String accountToken;
            private String callId;
            private String callToken;
            private int participantId;
            private String brandId;
            private int joinType;
            private String msgDownloadUrl;
            private DoNetworkCall.MsgOffset msgOffset;
            private long userId;
            private String brandIds;
            private String stunPwd;
            private String fingerprint;
            private String joinToken;
            private String specificCalleeId;
            private boolean isGuest;

            public StateInfoBuilder() {

            }

            /**
             * Copies every field of an existing info, so a new info differs only in the setters
             * called afterwards; info must not be null.
             */
            public StateInfoBuilder(StateInfo info) {
                this.accountToken = info.accountToken;
                this.callId = info.callId;
                this.callToken = info.callToken;
                this.participantId = info.participantId;
                this.brandId = info.brandId;
                this.joinType = info.joinType;
                this.msgDownloadUrl = info.msgDownloadUrl;
                this.msgOffset = info.msgOffset;
                this.userId = info.userId;
                this.brandIds = info.brandIds;
                this.stunPwd = info.stunPwd;
                this.fingerprint = info.fingerprint;
                this.joinToken = info.joinToken;
                this.specificCalleeId = info.specificCalleeId;
                this.isGuest = info.isGuest;
            }

            public StateInfoBuilder setAccountToken(String val) {
                accountToken = val;
                return this;
            }

            public StateInfoBuilder setCallId(String val) {
                callId = val;
                return this;
            }

            public StateInfoBuilder setCallToken(String val) {
                callToken = val;
                return this;
            }

            public StateInfoBuilder setParticipantId(int val) {
                participantId = val;
                return this;
            }

            public StateInfoBuilder setBrandId(String val) {
                brandId = val;
                return this;
            }

            public StateInfoBuilder setJoinType(int val) {
                joinType = val;
                return this;
            }

            public StateInfoBuilder setMsgDownloadUrl(String val) {
                msgDownloadUrl = val;
                return this;
            }

            public StateInfoBuilder setMsgOffset(DoNetworkCall.MsgOffset val) {
                msgOffset = val;
                return this;
            }

            public StateInfoBuilder setUserId(long val) {
                userId = val;
                return this;
            }

            public StateInfoBuilder setBrandIds(String val) {
                brandIds = val;
                return this;
            }

            public StateInfoBuilder setStunPwd(String val) {
                stunPwd = val;
                return this;
            }

            public StateInfoBuilder setFingerprint(String val) {
                fingerprint = val;
                return this;
            }

            public StateInfoBuilder setJoinToken(String val) {
                joinToken = val;
                return this;
            }

            public StateInfoBuilder setSpecificCalleeId(String val) {
                this.specificCalleeId = val;
                return this;
            }

            /**
             * With true, clears callId, callToken and brandId to "" and participantId to 0 and
             * keeps the other fields; with false it changes nothing.
             */
            public StateInfoBuilder clearCallInfo(boolean clearInfo) {
                if (clearInfo) {
                    callId = "";
                    callToken = "";
                    brandId = "";
                    participantId = 0;
                }
                return this;
            }

            public StateInfoBuilder setGuest(boolean val) {
                this.isGuest = val;
                return this;
            }

            /**
             * Package-private, so only code in this package can create a StateInfo.
             */
            StateInfo build() {
                return new StateInfo(this);
            }
        }

        public final String accountToken;
        public final String callId;
        public final String callToken;
        public final int participantId;
        public final String brandId;
        public final int joinType;
        public final String msgDownloadUrl;
        public final DoNetworkCall.MsgOffset msgOffset;
        public final long userId;
        public final String brandIds;
        public final String stunPwd;
        public final String fingerprint;
        public final String joinToken;
        public final String specificCalleeId;
        public final boolean isGuest;

        private StateInfo(StateInfoBuilder builder) {
            this.accountToken = builder.accountToken;
            this.callId = builder.callId;
            this.callToken = builder.callToken;
            this.participantId = builder.participantId;
            this.brandId = builder.brandId;
            this.joinType = builder.joinType;
            this.msgDownloadUrl = builder.msgDownloadUrl;
            this.msgOffset = builder.msgOffset;
            this.userId = builder.userId;
            this.brandIds = builder.brandIds;
            this.stunPwd = builder.stunPwd;
            this.fingerprint = builder.fingerprint;
            this.joinToken = builder.joinToken;
            this.specificCalleeId = builder.specificCalleeId;
            this.isGuest = builder.isGuest;
        }

        @Override
        public String toString() {
            return "accountToken:" + accountToken
                    + ", callId:" + callId
                    + ", callToken:" + callToken
                    + ", participantId:" + participantId
                    + ", brandId:" + brandId
                    + ", joinType:" + joinType
                    + ", msgDownloadUrl:" + msgDownloadUrl
                    + ", msgOffset:" + msgOffset
                    + ",userId:" + userId
                    + ",brandIds:" + brandIds
                    + ",stunPwd:" + stunPwd
                    + ",fingerprint:" + fingerprint
                    + "joinToken:" + joinToken
                    + "specificCalleeId:" + specificCalleeId
                    + "isGuest:" + isGuest;
        }
    }

    /**
     * Wall-clock timer based on System.currentTimeMillis.
     */
    static class TimeoutTimer {

        private final long timeoutMillis;
        private long startTime;

        private TimeoutTimer(long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        void start() {
            startTime = System.currentTimeMillis();
        }

        boolean isExpired() {
            // A start time of 0 means start was never called, so the timer never counts as
            // expired.
            if (startTime == 0) {
                return false;
            }
            // Strictly greater: with 20000 ms, exactly 20000 ms after start is not expired, and
            // 20001 ms is.
            return System.currentTimeMillis() - startTime > timeoutMillis;
        }
    }
}
