/*
 * Carries a GUID in a control message; its reply is a new instance with the CONTROL ack action,
 * the same GUID and the given error code.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageHelper;

public class GuidControlMessage extends ResponseMessage
{
    public String guid;

    @Override
    public ResponseMessage createReply(int errorCode)
    {
        GuidControlMessage m = new GuidControlMessage();
        m.action = MessageHelper.Action.CONTROL.ack;
        m.guid = this.guid;
        m.errorCode = errorCode;
        return m;
    }
}
