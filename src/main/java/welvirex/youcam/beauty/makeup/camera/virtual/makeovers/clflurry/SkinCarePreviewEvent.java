package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * Uses the one-argument constructor, so version stays null; "ver" is supplied by the builder
 * instead.
 */
public class SkinCarePreviewEvent extends FlurryEvent
{
    private SkinCarePreviewEvent(Map<String, String> paramMap)
    {
        super("YMK_Skincare_Preview");
        addCommonParams(paramMap);
    }

    public static PreviewEventBuilder setSource(String paramString)
    {
        return new PreviewEventBuilder(paramString);
    }

    public static class PreviewEventBuilder
    {
        private final Map<String, String> params = new HashMap();

        public PreviewEventBuilder(String paramString)
        {
            // Operation and a fixed "ver" of 7 are set first; setter calls cannot remove them but
            // a null page would later be dropped.
            this.params.put("operation", paramString);
            this.params.put("ver", "7");
        }

        public void send()
        {
            new SkinCarePreviewEvent(this.params).send();
        }

        public PreviewEventBuilder acneButtonShown(boolean paramBoolean)
        {
            this.params.put("acne_cam_show", FlurryEvent.yesNo(paramBoolean));
            return this;
        }

        public PreviewEventBuilder page(String paramString)
        {
            this.params.put("page", paramString);
            return this;
        }

        public PreviewEventBuilder captureCount(long paramLong)
        {
            this.params.put("pic_num", String.valueOf(paramLong));
            return this;
        }
    }
}
