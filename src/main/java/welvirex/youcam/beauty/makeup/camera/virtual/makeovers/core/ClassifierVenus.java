// Stand-in for the native face engine with a face classifier model (see BaseVenus).
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core;

import com.pf.common.AppContext;

public class ClassifierVenus extends BaseVenus {

    /** Where the classifier model of the given version is kept, beside the other models. */
    public String getClassifierModelPath(String version) {
        return AppContext.getContext().getFilesDir().getAbsolutePath() + "/venus_model_6/YMK_Venus_" + version + ".classifier";
    }
}
