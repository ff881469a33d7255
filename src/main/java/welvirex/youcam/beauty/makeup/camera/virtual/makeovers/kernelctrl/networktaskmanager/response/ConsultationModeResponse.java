/*
 * Collects consultation settings from a reply by handing the whole parsed object to
 * ConsultationModeUnit.ConsultationData.parseBrandSettings. For a status other than OK the list
 * simply stays empty rather than null.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.response;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.networktaskmanager.YMKNetworkAPI;
import welvirex.youcam.beauty.makeup.camera.virtual.makeoversconsultation.ConsultationModeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class ConsultationModeResponse extends ApiResponse {

    /**
     * Created before the constructor body runs, so a non-OK reply leaves it empty;
     * getConsultationData returns this same list, so a caller's changes show here.
     */
    private final List<ConsultationModeUnit.ConsultationData> consultationData = new LinkedList<>();

    public ConsultationModeResponse(String response) throws IOException, JSONException {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK) {
        } else {
            JSONObject result = json;

            consultationData.addAll(ConsultationModeUnit.ConsultationData.parseBrandSettings(result));
        }
    }

    public List<ConsultationModeUnit.ConsultationData> getConsultationData() {
        return consultationData;
    }

}
