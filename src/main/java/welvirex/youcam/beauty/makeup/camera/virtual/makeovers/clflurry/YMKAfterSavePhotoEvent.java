package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * What the user did with a photo right after saving it.
 */
public class YMKAfterSavePhotoEvent extends FlurryEvent {
    public enum FeatureName {
        BeautyCircle,
        Share,
        U,
        ddCropMakeupCollage
    }

    public YMKAfterSavePhotoEvent(FeatureName featureName) {
        super("YMK_After_Save_Photo", "1");
        final Map<String, String> params = defaultParams();
        params.put("FeatureName", featureName.name());
        addCommonParams(params);
    }
}
