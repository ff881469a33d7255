/*
 * Gson model for one polled batch: a timestamp and a list of envelope messages. parse turns
 * malformed JSON into InvalidObjectException, and getMessages exposes the envelopes as a read-only
 * iterable. The fields are final with defaults, and Gson writes them reflectively after
 * construction.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg;

import com.pf.common.utility.CollectionUtils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.JsonModel;

import java.io.InvalidObjectException;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import ycl.socket.msg.MessageJson;
import ycl.socket.msg.model.Envelope;

@JsonModel
@SuppressWarnings({"unused", "WeakerAccess"})
public final class MessagePack {
    // Boxed so the compiler does not inline the value that Gson overwrites.
    @SerializedName("timestamp")
    public final long timeMs = Long.valueOf(Long.MIN_VALUE);

    // When the "message" key is missing from the JSON, this empty list is kept, so getMessages
    // yields nothing.
    private final List<Envelope.Message> message = Collections.emptyList();

    // Gson can still call this private constructor reflectively, and doing so runs the field
    // initializers that supply the defaults above.
    private MessagePack() {
    }

    public static MessagePack parse(@Nonnull final String json) throws InvalidObjectException {
        try {
            return MessageJson.GSON.fromJson(json, MessagePack.class);
        } catch (final JsonSyntaxException e) {
            // The JsonSyntaxException is not kept as the cause, so callers see only the message
            // "invalid JSON".
            throw new InvalidObjectException("invalid JSON");
        }
    }

    @Nonnull
    Iterable<? extends Envelope<?>> getMessages() {
        // concat receives a single list here, so the result is that list's envelopes wrapped so
        // they cannot be modified.
        return CollectionUtils.unmodifiable(CollectionUtils.concat(message));
    }

    @Nonnull
    @Override
    public String toString() {
        return "\"MessagePack\":" + MessageJson.GSON.toJson(this);
    }
}
