package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

/** The product ids that the perfect-color finder may offer in the user's country. */
@JsonModel
public class PerfectColorProductsResponse extends GsonBaseResponse {
    private final List<String> products = Collections.emptyList();

    public List<String> getProducts() {
        return products;
    }
}
