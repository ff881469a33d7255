/*
 * Builds the live-camera photo event from its only operation, LiveCam, whose name "livecam" fills
 * the operation parameter before the common parameters are added; constructing it does not send
 * it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * A photo taken from the live camera.
 */
public class YMKLivePhotoEvent extends FlurryEvent {
    public enum Operation {
        LiveCam("livecam");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public YMKLivePhotoEvent(Operation operation) {
        super("YMK_Live_Photo", "1");
        final Map<String, String> params = paramsWithOperation(operation.name);
        addCommonParams(params);
    }
}
