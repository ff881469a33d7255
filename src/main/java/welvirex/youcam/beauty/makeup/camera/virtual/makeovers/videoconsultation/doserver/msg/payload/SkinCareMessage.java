/*
 * Carries a skin-care product ID; its reply copies prodId onto a CONTROL ack with the given error
 * code. SkinCareProduct pairs brand and product IDs for LookSyncMessage.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload;

import com.pf.common.annotation.JsonModel;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageHelper;

public class SkinCareMessage extends ResponseMessage
{
    public String prodId;

    @Override
    public ResponseMessage createReply(int errorCode)
    {
        SkinCareMessage m = new SkinCareMessage();
        m.action = MessageHelper.Action.CONTROL.ack;
        m.prodId = this.prodId;
        m.errorCode = errorCode;
        return m;
    }

    @JsonModel
    public static class SkinCareProduct
    {
        public String brandId;
        public String prodId;
    }
}
