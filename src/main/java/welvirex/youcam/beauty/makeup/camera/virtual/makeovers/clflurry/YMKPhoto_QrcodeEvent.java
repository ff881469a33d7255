package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.clflurry;

import android.content.Intent;

import java.util.Map;

/**
 * The QR code of a saved photo was shown, with the button or card it was opened from.
 */
public class YMKPhoto_QrcodeEvent extends FlurryEvent {
    private static final String EXTRA_SOURCE = "YMKPhoto_QrcodeEvent.Source";

    public enum Operation {
        SHOW("show");

        final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public enum Source {
        RESULT_PAGE_QR_CODE("result_page_qr_code"),
        RESULT_PAGE_CLICK("result_page_click"),
        B_A_CARD("b_a_card");

        final String name;

        Source(String name) {
            this.name = name;
        }

        /** Tells the QR code screen that this intent opens it from here. */
        public void putTo(Intent intent) {
            intent.putExtra(EXTRA_SOURCE, name());
        }

        /** The source the intent names, or null. */
        public static Source fromIntent(Intent intent) {
            final String value = intent.getStringExtra(EXTRA_SOURCE);
            for (Source source : values()) {
                if (source.name().equals(value)) {
                    return source;
                }
            }
            return null;
        }
    }

    public static final class Builder {
        private final Operation operation;
        private final Source source;

        public Builder(Operation operation, Source source) {
            this.operation = operation;
            this.source = source;
        }

        public void send() {
            new YMKPhoto_QrcodeEvent(this).send();
        }
    }

    private YMKPhoto_QrcodeEvent(Builder builder) {
        super("YMK_Photo_Qrcode", "1");
        final Map<String, String> params = paramsWithOperation(builder.operation.name);
        params.put("source", builder.source.name);
        addCommonParams(params);
    }
}
