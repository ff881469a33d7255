/*
 * Holds the server's clock value, read through getServerTimestamp; it stays 0 when the reply sets
 * none.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.JsonModel;

/** The server's clock: {"status": "OK", "timestamp": millis}. */
@JsonModel
public class ServerTimestampResponse extends GsonBaseResponse {
    private long timestamp;

    public long getServerTimestamp() {
        return timestamp;
    }
}
