/*
 * Maps a reply whose "result" member lists brands, each as a BrandInfo, and hands the list out as
 * a read-only view.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonModel;

@JsonModel
public final class BrandListResponse extends GsonBaseResponse {
    /**
     * Empty by default, so getResult has a list to wrap when no brands are given.
     */
    private final List<BrandInfo> result = Collections.emptyList();

    public List<BrandInfo> getResult() {
        // Callers get a view over the same list, not a copy, and it throws
        // UnsupportedOperationException on any change.
        return Collections.unmodifiableList(result);
    }

    @JsonModel
    public static class BrandInfo {
        public final String brandId;
        public final String brandName;
        public final List<String> seevice;
        public final String description;
        public final boolean testbed;
        public final boolean production;

        /**
         * Empty strings, an empty list and false are the values a field keeps when nothing
         * replaces them.
         */
        public BrandInfo() {
            brandId = "";
            brandName = "";
            seevice = Collections.emptyList();
            description = "";
            testbed = false;
            production = false;
        }
    }

}
