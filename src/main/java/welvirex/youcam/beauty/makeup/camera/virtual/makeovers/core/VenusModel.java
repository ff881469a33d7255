/*
 * Makes sure the model files the BaseVenus engine needs are present under the app's venus_model_6
 * directory, copying them from assets when they are missing. It also builds one shared, configured
 * engine. The first getVenusModel call loads VenusHolder, which triggers ModelPathsHolder. That
 * holder creates the engine, asks it for its model versions, and ensures each model file exists.
 * VenusHolder then passes the resulting paths back into the engine. The holder classes make this
 * happen once, lazily, under the JVM's class-initialization lock.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core;

import android.content.Context;

import com.cyberlink.youcammakeup.jniproxy.StringVector;
import com.pf.common.AppContext;
import com.pf.common.utility.AssetUtils;
import com.pf.common.debug.NotAnError;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.FileUtils;
import com.pf.common.utility.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.zip.ZipException;

/**
 * Each instance describes one kind of model file. namePrefix and nameSuffix match every version of
 * that kind on disk. keepName is the exact file name of the version the engine reports, and it is
 * used both under the assets' model/ folder and in the model directory.
 */
public class VenusModel {
    private final String namePrefix;
    private final String nameSuffix;
    private final String keepName;

    /**
     * Each subclass only binds a fixed prefix and suffix to one version string from ModelVersions.
     * For example, hair dye files start with "seg_init_net_" and end with "_android.bin".
     */
    private static final class VenusRegressorPaths extends VenusModel {
        VenusRegressorPaths(final ModelVersions info) {
            super("YMK_Venus_", ".regressor", info.regressorVersion);
        }
    }

    private static final class AcneSegPaths extends VenusModel {
        private AcneSegPaths(final ModelVersions info) {
            super("acne_seg_init_net_", ".bin", info.acneSegVersion);
        }
    }

    private static final class AcneLevelPaths extends VenusModel {
        private AcneLevelPaths(final ModelVersions info) {
            super("acne_level_init_net_", ".bin", info.acneLevelVersion);
        }
    }

    private static final class HairDyePaths extends VenusModel {
        private HairDyePaths(final ModelVersions info) {
            super("seg_init_net_", "_android.bin", info.hairDyeVersion);
        }
    }

    private static final class DavinciPaths extends VenusModel {
        DavinciPaths(final ModelVersions info) {
            super("YMK_Davinci_", ".cade", info.cadeVersion);
        }
    }

    private VenusModel(final String namePrefix, final String nameSuffix, final String keepName) {
        this.namePrefix = namePrefix;
        this.nameSuffix = nameSuffix;
        this.keepName = keepName;
    }

    /**
     * Returns the absolute path of the model file. An existing file is trusted as is, with no
     * content check. Otherwise the old copies are cleared and the asset is copied. An IOException
     * is wrapped with the file name, while other throwables pass through unchanged.
     */
    private static String ensureModel(final VenusModel model) {
        final Context context = AppContext.getContext();
        final String assetsPath = "model/" + model.keepName;
        final String modelPath = getModelDirectory(context) + model.keepName;

        final File file = new File(modelPath);
        if (file.exists()) {
            return modelPath;
        }

        deleteOldVersions(context, model);

        try {
            copyModelWithRetry(context, assetsPath, file);
        } catch (IOException e) {
            throw new RuntimeException("Cannot copy model. fileName=" + model.keepName, e);
        }

        return modelPath;
    }

    /**
     * The loop bounds remove venus_model_2 through venus_model_5, along with the unnumbered
     * venus_model/. After that, stale files of this kind inside the current directory are removed.
     */
    private static void deleteOldVersions(final Context context, final VenusModel model) {
        FileUtils.deleteRecursively(new File(getFilesPath(context, "venus_model/")));
        for (int i = 2; i < 6; ++i) {
            FileUtils.deleteRecursively(new File(getFilesPath(context, "venus_model_" + i)));
        }
        deleteStaleModels(context, model);
    }

    private static void deleteStaleModels(final Context context, final VenusModel model) {
        final File modelDir = new File(getModelDirectory(context));

        deleteMatching(modelDir, new FilenameFilter() {
            @Override
            public boolean accept(final File dir, final String name) {
                // Keeps every other model kind and the wanted version. It matches only same-kind
                // files whose name differs from keepName.
                return name.startsWith(model.namePrefix) &&
                        name.endsWith(model.nameSuffix) &&
                        !name.equals(model.keepName);
            }
        });
    }

    private static void deleteMatching(final File setDir, final FilenameFilter filenameFilter) {
        // listFiles returns null when the directory does not exist or cannot be read, and in that
        // case nothing is deleted.
        final File[] oldFiles = setDir.listFiles(filenameFilter);
        if (oldFiles != null) {
            deleteFiles(oldFiles);
        }
    }

    private static void deleteFiles(final File... files) {
        for (final File file : files) {
            Log.info("VenusModel", "deleteFile=" + file.getAbsolutePath());
            // A file that is already gone counts as deleted. A real failure is only logged, and
            // the copy still goes ahead.
            if (file.delete() || !file.exists()) {
                continue;
            }
            Log.debug("VenusModel", "Delete file failed. file=" + file.getAbsolutePath());
        }
    }

    private static String getModelDirectory(final Context context) {
        // The trailing slash lets ensureModel append keepName directly to form a file path.
        return getFilesPath(context, "venus_model_6/");
    }

    static String getFilesPath(final Context context, final String subdir) {
        return context.getFilesDir().getAbsolutePath() + "/" + subdir;
    }

    /**
     * Creates the parent directory, then tries the copy up to five times, ignoring only
     * ZipException. The post-increment check runs the body for now = 0 through 4. Any other
     * IOException escapes on the attempt where it happens. After five ZipExceptions, the unguarded
     * sixth call lets its exception reach the caller.
     */
    static void copyModelWithRetry(
            final Context context,
            final String fileName,
            final File file) throws IOException {
        final File directory = file.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not create directory at " + directory.getAbsolutePath());
        }
        int now = 0;
        while (now++ < 5) {
            try {
                AssetUtils.copyAssetToFile(context, fileName, file);
                return;
            } catch (ZipException ignore) {
            }
        }
        // It would be fail so just do again to throw the real exception.
        AssetUtils.copyAssetToFile(context, fileName, file);
    }

    /**
     * The shared engine is built only when getVenusModel first reads this holder.
     */
    private static class VenusHolder {
        static final BaseVenus instance = initModelPaths();

        private static BaseVenus initModelPaths() {
            final ModelPathsHolder paths = getModelPaths();
            final BaseVenus venus = paths.venusModel;

            try {
                venus.setInternalModelPaths(paths.cadePath, paths.regressorPath, paths.classifierPath);

                // Hair dye and acne setup failures are only logged, and the engine is still
                // returned and cached.
                if (!venus.setHairDyeModelPaths(paths.hairDyePath)) {
                    Log.error("VenusModel", "", new NotAnError("SetHairDyeModelPaths failed"
                            + paths.hairDyePath));
                }

                if (!venus.setAcneDetectionModelPaths(paths.acneSegPath, paths.acneLevelPath)) {
                    Log.error("VenusModel", "", new NotAnError("SetAcneDetectionModelPaths failed"
                            + paths.acneSegPath));
                }

                return venus;
            } catch (final Throwable th) {
                // Because this runs inside a static initializer, a rethrown exception fails class
                // initialization. The first access gets ExceptionInInitializerError, and later
                // accesses get NoClassDefFoundError.
                Log.error("VenusModel", "BaseVenus.SetInternalModelPaths()", th);
                throw ExceptionUtils.propagate(th);
            }
        }
    }

    private static class ModelPathsHolder {
        static final ModelPathsHolder instance = createPaths();
        final BaseVenus venusModel;
        final String cadePath;
        final String regressorPath;
        final String classifierPath;
        final String hairDyePath;
        final String acneSegPath;
        final String acneLevelPath;

        private ModelPathsHolder(
                final BaseVenus venusModel,
                final String cadePath,
                final String regressorPath,
                final String classifierPath,
                final String hairDyePath,
                final String acneSegPath,
                final String acneLevelPath) {
            this.venusModel = venusModel;
            this.cadePath = cadePath;
            this.regressorPath = regressorPath;
            this.classifierPath = classifierPath;
            this.hairDyePath = hairDyePath;
            this.acneSegPath = acneSegPath;
            this.acneLevelPath = acneLevelPath;
        }

        /**
         * Order matters: the versions come from the engine, and they choose which file names
         * ensureModel looks for. Any failure in ensureModel or the classifier lookup is propagated
         * and fails this holder's initialization.
         */
        private static ModelPathsHolder createPaths() {
            final BaseVenus venus = createVenusModel();
            final ModelVersions versions = new ModelVersions(venus);
            final String cadePath;
            final String regressorPath;
            final String classifierPath;
            final String hairDyePath;
            final String acneSegPath;
            final String acneLevelPath;

            try {
                cadePath = ensureModel(new DavinciPaths(versions));
                regressorPath = ensureModel(new VenusRegressorPaths(versions));
                classifierPath = getClassifierPath(venus, versions);
                hairDyePath = ensureModel(new HairDyePaths(versions));
                acneSegPath = ensureModel(new AcneSegPaths(versions));
                acneLevelPath = ensureModel(new AcneLevelPaths(versions));
            } catch (Throwable th) {
                throw ExceptionUtils.propagate(th);
            }

            return new ModelPathsHolder(
                    venus, cadePath, regressorPath, classifierPath, hairDyePath, acneSegPath,
                    acneLevelPath
            );
        }

        /**
         * Looks up a static newInstance on VenusFactory through reflection, so invoke takes a null
         * receiver. If the class or method is absent, or the call throws, the error is logged at
         * debug level and a plain BaseVenus is used instead.
         */
        private static BaseVenus createVenusModel() {
            try {
                final Class<?> clazz = Class.forName(
                        "welvirex.youcam.beauty.makeup.camera.virtual.makeovers.core" +
                                ".VenusFactory"
                );
                final Method method = clazz.getDeclaredMethod("newInstance");
                return (BaseVenus) method.invoke(null);
            } catch (Throwable th) {
                Log.debug("VenusModel", "newInstance", th);
            }

            return new BaseVenus();
        }

        /**
         * Only a ClassifierVenus supplies a classifier path. Any other engine gets an empty
         * string, which is still passed to setInternalModelPaths.
         */
        private static String getClassifierPath(final BaseVenus venus, final ModelVersions info) {
            return venus instanceof ClassifierVenus
                    ? ((ClassifierVenus) venus).getClassifierModelPath(info.classifierVersion) : "";
        }
    }

    private static final class ModelVersions {
        final String cadeVersion;
        final String regressorVersion;
        final String classifierVersion;
        final String hairDyeVersion;
        final String acneSegVersion;
        final String acneLevelVersion;

        /**
         * The outputs are read by position: internal versions at 0 cade, 1 regressor and 2
         * classifier; hair at 0; acne at 0 for segmentation and 1 for level. A nonzero result is
         * reported in hex, so 255 appears as "ff".
         */
        ModelVersions(final BaseVenus venus) {
            final StringVector output = new StringVector();
            final int result = venus.getInternalModelVersion(output);
            if (result != 0) {
                throw new RuntimeException(
                        "GetInternalModelVersion failed. result=" + Integer.toHexString(result));
            }

            this.cadeVersion = output.get(0);
            this.regressorVersion = output.get(1);
            this.classifierVersion = output.get(2);

            {
                final StringVector hairOutput = new StringVector();
                if (!venus.getHairColorModelVersion(hairOutput)) {
                    throw new RuntimeException("GetHairColorModelVersion failed.");
                }
                this.hairDyeVersion = hairOutput.get(0);
            }

            {
                final StringVector acneOutput = new StringVector();
                if (!venus.getAcneDetectionModelVersion(acneOutput)) {
                    throw new RuntimeException("GetAcneDetectionModelVersion failed.");
                }
                this.acneSegVersion = acneOutput.get(0);
                this.acneLevelVersion = acneOutput.get(1);
            }

            Log.info(
                    "VenusModel",
                    "cade=" + cadeVersion + ",  regressor=" + regressorVersion + ", classifier=" +
                            classifierVersion + ", hairDye=" + hairDyeVersion + ", acneSeg=" +
                            acneSegVersion + ", acneLevel=" + acneLevelVersion
            );
        }
    }

    /**
     * The first call runs createPaths, which creates the engine and may copy model files.
     */
    public static VenusModel.ModelPathsHolder getModelPaths() {
        return ModelPathsHolder.instance;
    }

    public static BaseVenus getVenusModel() {
        return VenusHolder.instance;
    }

    /**
     * Reuses the cached hair dye path and engine, initializing both holders if needed. A failed
     * setup is only logged.
     */
    public static void setHairDyeLivePaths() {
        final String hairDyePath = getModelPaths().hairDyePath;
        if (!getVenusModel().setHairDyeLiveModelPaths(hairDyePath)) {
            Log.error("VenusModel", "SetHairDyeLiveModelPaths failed: " + hairDyePath, new NotAnError());
        }
    }
}
