/*
 * Maps a reply whose "result" lists resources by guid, type and change time, and hands the list
 * out as a read-only view.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.util.Collections;
import java.util.List;

import com.pf.common.annotation.JsonModel;

@JsonModel
public final class ResourceListResponse extends GsonBaseResponse {
    /**
     * Empty by default, so getResult has a list to wrap when no resources are given.
     */
    private final List<ResourceEntry> result = Collections.emptyList();

    public List<ResourceEntry> getResult() {
        return Collections.unmodifiableList(result);
    }

    @JsonModel
    public static final class ResourceEntry {
        public final String guid;
        public final String type;
        public final long lastModified;

        /**
         * Empty texts and 0 stand for members an entry leaves out.
         */
        public ResourceEntry() {
            guid = "";
            type = "";
            lastModified = 0;
        }
    }
}
