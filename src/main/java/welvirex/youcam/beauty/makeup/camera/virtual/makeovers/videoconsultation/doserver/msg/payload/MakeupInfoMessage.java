/*
 * Carries a makeup snapshot (the current type plus a list of entries) as a control message. Its
 * reply uses the CONTROL ack and the given error code, and points to the same info object instead
 * of a copy. MakeupEntry is also how LookSyncMessage sends and reads the per-mode makeups.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.payload;

import com.pf.common.annotation.JsonModel;

import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.videoconsultation.doserver.msg.MessageHelper;

public class MakeupInfoMessage extends ResponseMessage
{
    public MakeupInfo info;

    @Override
    public ResponseMessage createReply(int errorCode)
    {
        MakeupInfoMessage m = new MakeupInfoMessage();
        m.action = MessageHelper.Action.CONTROL.ack;
        m.info = this.info;
        m.errorCode = errorCode;
        return m;
    }

    @JsonModel
    public static class MakeupInfo
    {
        public String currentType;
        public List<MakeupEntry> makeups;
    }

    /**
     * When LookSyncMessage fills or reads an entry, skuItemGuid holds the pattern GUID for
     * template modes.
     */
    @JsonModel
    public static class MakeupEntry
    {
        public String type;
        public String subtype;
        public String skuGuid;
        public String skuItemGuid;
        public String subPalette;

        public String patternGuid;
    }
}
