/*
 * Reports skin-care preview activity through a fluent builder. setSource starts one with the
 * operation and ver 7, optional setters add acne-button visibility, page and capture count, and
 * send wraps the map in the private event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

public class SkinCarePreviewEvent extends FlurryEvent
{
    private SkinCarePreviewEvent(Map<String, String> params)
    {
        super("YMK_Skincare_Preview");
        addCommonParams(params);
    }

    public static PreviewEventBuilder setSource(String operation)
    {
        return new PreviewEventBuilder(operation);
    }

    public static class PreviewEventBuilder
    {
        private final Map<String, String> params = new HashMap();

        public PreviewEventBuilder(String operation)
        {
            this.params.put("operation", operation);
            this.params.put("ver", "7");
        }

        public void send()
        {
            // The event keeps the builder's own map, so setter calls after send change that
            // event's params, and a second send produces another event sharing the same map.
            new SkinCarePreviewEvent(this.params).send();
        }

        public PreviewEventBuilder acneButtonShown(boolean shown)
        {
            this.params.put("acne_cam_show", FlurryEvent.yesNo(shown));
            return this;
        }

        public PreviewEventBuilder page(String page)
        {
            this.params.put("page", page);
            return this;
        }

        public PreviewEventBuilder captureCount(long count)
        {
            this.params.put("pic_num", String.valueOf(count));
            return this;
        }
    }
}
