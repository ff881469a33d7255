/*
 * Model for a barcode lookup reply: a list of entries, each tying a barcode string to SKU and SKU
 * item GUIDs and a type.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

@JsonModel
public class BarcodeListResponse extends GsonBaseResponse {
    private final List<Barcode> barcodes;
    private final String message;

    /**
     * Empty defaults stand for any field the JSON does not fill, so getBarcodes gives an empty
     * list when the key is absent.
     */
    public BarcodeListResponse() {
        message = "";
        barcodes = Collections.emptyList();
    }

    @JsonModel
    public static final class Barcode {
        public final String barcode;
        public final String skuGUID;
        public final String skuItemGUID;
        public final String type;

        private Barcode() {
            barcode = "";
            skuGUID = "";
            skuItemGUID = "";
            type = "";
        }
    }

    public List<Barcode> getBarcodes() {
        return barcodes;
    }
}
