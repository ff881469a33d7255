/*
 * Reports get-photo card events. The Builder starts its map from buildVersionParams with an empty
 * operation and puts the type, and optional setters add guid, operation, target media and image.
 * send passes the map to a new event.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import java.util.Map;

/**
 * The get-photo card of the consultation mode: its card or QR code shown, or the card used to
 * print, send or share the photo.
 */
public class YMKGetPhotoEvent extends FlurryEvent {
    public enum Type {
        CARD_SHOW("card_show"),
        CARD_USED("card_used"),
        QRCODE_SHOW("qrcode_show");

        final String name;

        Type(String name) {
            this.name = name;
        }
    }

    public enum Operation {
        PRINT("print"),
        SEND("send"),
        SHARE("share"),
        /**
         * QRCODE_SHOW appears in both Type and Operation with the same text "qrcode_show".
         */
        QRCODE_SHOW("qrcode_show");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static final class Builder {
        /**
         * Initialised in the field declaration, before the constructor body adds the type.
         */
        private final Map<String, String> params = buildVersionParams("1", "");

        public Builder(Type type) {
            params.put("type", type.name);
        }

        public Builder setGuid(String guid) {
            params.put("guid", guid);
            return this;
        }

        public Builder setOperation(Operation operation) {
            params.put("operation", operation.name);
            return this;
        }

        public Builder setTargetMedia(String targetMedia) {
            params.put("target_media", targetMedia);
            return this;
        }

        /**
         * Sets both keys in one call, so this builder never records an image without its target
         * id.
         */
        public Builder setImage(String imageUri, String targetId) {
            params.put("image", imageUri);
            params.put("target_id", targetId);
            return this;
        }

        public void send() {
            new YMKGetPhotoEvent(params).send();
        }
    }

    private YMKGetPhotoEvent(Map<String, String> params) {
        super("YMK_Get_Photo", "1");
        addCommonParams(params);
    }
}
