/*
 * Gson model for the skin-care list response, which carries a single last-modified stamp that
 * defaults to 0 when the JSON omits it.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.catalog;

import com.pf.common.annotation.JsonModel;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response.GsonBaseResponse;

@JsonModel
public final class SkinCareListResponse extends GsonBaseResponse {

    private final long skincareListLastModified;

    public SkinCareListResponse() {
        this.skincareListLastModified = 0L;
    }
    /** Returns the value in the 'skincareListLastModified' json field. */
    public long getSkincareListLastModified() {
        return this.skincareListLastModified;
    }
}
