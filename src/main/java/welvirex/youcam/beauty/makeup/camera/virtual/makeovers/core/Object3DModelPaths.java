/*
 * Returns the directory holding the 3D occluder model and copies that model out of the app assets
 * when it is missing. The presence of mean_face_occluder.obb decides whether a copy is needed.
 * Before copying, the object_3d_ directories are removed. Any copy failure is rethrown as a
 * RuntimeException.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core;

import android.content.Context;

import com.pf.common.AppContext;
import com.pf.common.utility.FileUtils;

import java.io.File;

public class Object3DModelPaths {
    public static String getObject3DModelPath() {
        final Context context = AppContext.getContext();
        final String subdir = getFilesSubdir(context, "object_3d_1/");
        final File file = new File(subdir + "/mean_face_occluder.obb");
        if (file.exists()) {
            return subdir;
        }

        // Clears the object_3d_ directory before the fresh copy. The loop bounds 1..1 cover only
        // object_3d_1.
        deleteObject3DModels(context);

        try {
            VenusModel.copyModelWithRetry(context, "object_3d/mean_face_occluder.obb", file);
        } catch (Throwable e) {
            throw new RuntimeException("Cannot copy object 3d.", e);
        }

        return subdir;
    }

    private static String getFilesSubdir(final Context context, final String name) {
        return VenusModel.getFilesPath(context, name);
    }

    private static void deleteObject3DModels(final Context context) {
        // The name built here has no trailing slash, while the lookup above uses "object_3d_1/".
        // Both resolve to the same directory.
        for (int i = 1; i <= 1; ++i) {
            FileUtils.deleteRecursively(new File(getFilesSubdir(context, "object_3d_" + i)));
        }
    }
}
