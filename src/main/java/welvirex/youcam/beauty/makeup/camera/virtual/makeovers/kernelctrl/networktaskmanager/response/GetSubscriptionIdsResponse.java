/*
 * Model holding a status string and a list of result strings in public fields.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import java.util.ArrayList;

public class GetSubscriptionIdsResponse extends Model {
    public String status;
    public ArrayList<String> result;
}
