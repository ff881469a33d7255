package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload;

import com.pf.common.annotation.JsonModel;

import ycl.socket.msg.MessageSerializer;

@JsonModel
public abstract class ResponseMessage
{
    public String action;

    public int errorCode;

    /**
     * Each payload builds its own ack; the error code passed in is copied onto the
     * reply.
     */
    public abstract ResponseMessage createReply(int errorCode);

    @Override
    public final String toString()
    {
        // toString is final so every payload logs as the same serialized form it is sent in.
        return MessageSerializer.INSTANCE.serialize(this);
    }
}
