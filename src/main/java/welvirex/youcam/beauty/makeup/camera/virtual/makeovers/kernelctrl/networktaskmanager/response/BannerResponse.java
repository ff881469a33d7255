/*
 * Holds a reply whose "result" member is a list of banner groups, read through the base class's
 * JSON mapping.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.database.banner.BannerGroup;

import com.pf.common.annotation.JsonModel;

@JsonModel
public class BannerResponse extends GsonBaseResponse {
    /**
     * Empty by default, and returned as is without the read-only wrapper the brand and resource
     * responses use.
     */
    private final List<BannerGroup> result = Collections.emptyList();

    public List<BannerGroup> getResult() {
        return result;
    }
}
