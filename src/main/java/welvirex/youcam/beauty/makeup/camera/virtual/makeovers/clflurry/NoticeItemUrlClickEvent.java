/*
 * Sends the YMK_Notice_item_url_Clicks event with the notice item id as a decimal string, e.g. 7
 * becomes "7".
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class NoticeItemUrlClickEvent extends FlurryEvent {

    public NoticeItemUrlClickEvent(final long id) {

        super("YMK_Notice_item_url_Clicks");

        final Map<String, String> params = new HashMap<>();
        params.put("Notice Item ID", String.valueOf(id));

        addCommonParams(params);
    }
}
