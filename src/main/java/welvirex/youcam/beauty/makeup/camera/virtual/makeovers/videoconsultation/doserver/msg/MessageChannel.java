/*
 * Declares the channel that consultation code uses to send response messages and acks, to register
 * listeners per payload class, to report an applied effect, and to read connection, teaching and
 * readiness state along with the current SKU action and RTC session. NOP is a null object. Its
 * sends return futures that have already failed with IllegalStateException. Its state queries
 * return false, its getters return null, and its listener and effect calls do nothing. Callers can
 * therefore hold a non-null channel and see every send fail through its future.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.makeupcam.camera.ApplyEffectCtrl;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit.sku.SkuAction;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.clrtc.VideoConsultBaseUI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload.ResponseMessage;

public interface MessageChannel {
    @Nonnull
    MessageChannel NOP = new MessageChannel() {
        @Nonnull
        @Override
        public ListenableFuture<Void> sendMessage(@Nonnull final ResponseMessage msg) {
            // The failure is already set when the future is returned, so failure callbacks run as
            // soon as they are attached. Callers must handle the failure path and not wait for an
            // ack.
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Nonnull
        @Override
        public ListenableFuture<Void> sendAck(final MessageHelper.Error status) {
            return Futures.immediateFailedFuture(new IllegalStateException("Using NOP object"));
        }

        @Override
        public void onEffectApplied(final ListenableFuture<ApplyEffectCtrl.EffectTask> taskFuture) {
        }

        @Override
        public boolean isConnected() {
            return false;
        }

        @Override
        public boolean isTeaching() {
            return false;
        }

        @Override
        public boolean isReady() {
            return false;
        }

        @Nullable
        @Override
        public SkuAction getSkuAction() {
            return null;
        }

        @Nullable
        @Override
        public VideoConsultBaseUI getRtcSession() {
            return null;
        }

        @Override
        public void addListener(@Nonnull final Class<? extends ResponseMessage> clazz, @Nonnull final MessageHelper.MessageListener<? extends ResponseMessage> listener) {
        }

        @Override
        public void removeListener(@Nonnull final Class<? extends ResponseMessage> clazz, @Nonnull final MessageHelper.MessageListener<? extends ResponseMessage> listener) {
        }
    };

    @Nonnull
    ListenableFuture<Void> sendMessage(@Nonnull ResponseMessage message);

    @Nonnull
    ListenableFuture<Void> sendAck(MessageHelper.Error status);

    /**
     * Listeners are registered under a payload class and removed with the same class and listener
     * pair.
     */
    void addListener(@Nonnull final Class<? extends ResponseMessage> clazz, @Nonnull final MessageHelper.MessageListener<? extends ResponseMessage> listener);

    void removeListener(@Nonnull final Class<? extends ResponseMessage> clazz, @Nonnull final MessageHelper.MessageListener<? extends ResponseMessage> listener);

    void onEffectApplied(ListenableFuture<ApplyEffectCtrl.EffectTask> future);

    /**
     * All three state queries are false on NOP, so code guarded by them skips the NOP channel
     * without any null checks.
     */
    boolean isConnected();

    boolean isTeaching();

    boolean isReady();

    @Nullable
    SkuAction getSkuAction();

    @Nullable
    VideoConsultBaseUI getRtcSession();
}
