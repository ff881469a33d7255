package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.template.model;

import com.pf.common.annotation.JsonModel;

@JsonModel
public class ThumbnailItem {
    public final String attr_guid;
    public final String attr_thumbnail;

    public static final ThumbnailItem instance = new ThumbnailItem();

    // Assigned in the constructor so the fields are not compile-time constants and reads see deserialized values
    public ThumbnailItem() {
        attr_guid = "";
        attr_thumbnail = "";
    }
}
