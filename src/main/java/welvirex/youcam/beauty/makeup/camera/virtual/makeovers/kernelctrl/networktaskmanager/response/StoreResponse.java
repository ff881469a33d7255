/*
 * A reply model whose store info holds the list of devices bound to the store, each with its id,
 * name and device id.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

import java.util.Collections;
import java.util.List;

/** A store's settings, with the devices bound to it. */
@JsonModel
public class StoreResponse extends GsonBaseResponse {
    /**
     * Starts as an empty StoreInfo, so getStoreInfo never gives null even when the reply has no
     * store part.
     */
    private final StoreInfo storeInfo = new StoreInfo();

    public StoreInfo getStoreInfo() {
        return storeInfo;
    }

    @JsonModel
    public static final class StoreInfo {
        /**
         * Starts as an empty, unmodifiable list: a store with no devices yields an empty list, not
         * null.
         */
        private final List<BindDevice> bindDevices = Collections.emptyList();

        public List<BindDevice> getBindDevices() {
            return bindDevices;
        }
    }

    @JsonModel
    public static final class BindDevice {
        /**
         * Id and deviceId are separate fields, read through separate getters; null when not set.
         */
        private String id;
        private String deviceName;
        private String deviceId;

        public String getId() {
            return id;
        }

        public String getDeviceName() {
            return deviceName;
        }

        public String getDeviceId() {
            return deviceId;
        }
    }
}
