/*
 * Sends the YMK_Notice_item_Clicks event with the notice item id written as a decimal string.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemClickEvent extends FlurryEvent {

    public NoticeItemClickEvent(final long id) {

        super("YMK_Notice_item_Clicks");

        final Map<String, String> params = new HashMap<>();
        params.put("Notice Item ID", String.valueOf(id));

        addCommonParams(params);
    }
}
