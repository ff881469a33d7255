/*
 * Model for a vendor list reply, each vendor a brand name and a luxury flag.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

@JsonModel
public class VendorListResponse extends GsonBaseResponse {
    private final List<VendorItem> vendors = Collections.emptyList();

    @JsonModel
    public static final class VendorItem {
        private final String brand;
        private final boolean luxury;

        VendorItem() {
            brand = "";
            luxury = false;
        }

        public String getBrand() {
            return brand;
        }

        public boolean isLuxury() {
            return luxury;
        }
    }

    public List<VendorItem> getVendors() {
        // The null check covers a vendors value set to null during parsing; both branches return
        // an unmodifiable list.
        return vendors != null ? Collections.unmodifiableList(vendors) : Collections.<VendorItem>emptyList();
    }
}
