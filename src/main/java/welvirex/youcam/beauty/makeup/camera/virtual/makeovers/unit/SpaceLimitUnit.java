/*
 * Answers storage questions for saving media. Free space is read from the directory named by the
 * PHOTO_SAVE_PATH preference ("SD Card", or otherwise the data directory), converted to megabytes
 * and compared with fixed 50 MB figures. hasFreeSpaceForFile needs both the 50 MB video margin and
 * room for the given file, and estimateRemainingCount divides the spare space by a media count.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.unit;

import android.os.Environment;
import android.text.TextUtils;

import com.pf.common.utility.CapacityUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import java.io.File;
import java.util.Locale;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.masteraccess.Exporter;

public final class SpaceLimitUnit {
    public static long availableSpace(File dir, CapacityUnit unit) {
        // getUsableSpace returns 0 for a path that does not exist, so a missing directory reads as
        // full.
        long size = dir.getUsableSpace();
        return unit.convert(size, CapacityUnit.BYTES);
    }

    public static boolean hasEnoughSpace(long amountOfSpace, CapacityUnit unit) {
        File dir = Environment.getDataDirectory();
        // Only the internal data directory is checked here, whatever the save location preference
        // says.
        return availableSpace(dir, unit) >= amountOfSpace;
    }

    // 檢查空間 (影片 / 照片)
    public static boolean hasFreeSpaceForFile(String fileName) {
        // A null or empty name counts as a 0 MB file, so only the 50 MB margin is then tested.
        long expSize = !TextUtils.isEmpty(fileName) ?
                CapacityUnit.MBS.convert(new File(fileName).length(), CapacityUnit.BYTES) : 0;

        Exporter.prepare();
        String saveLocation = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        return hasFreeSpaceForVideo() && expSize <= getStorageMB(saveLocation);
    }

    // 是否有空間處理影片
    private static boolean hasFreeSpaceForVideo() {
        final int requestMB = 50;
        String saveLocation = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(saveLocation)) {
            Log.debug("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + saveLocation + ")");
        }

        long availableMB = getStorageMB(saveLocation);
        // The test is strictly greater, so exactly 50 MB available fails; on failure the same log
        // line is also shown as a toast.
        boolean hasSpace = availableMB > requestMB;

        String msg = String.format(Locale.US, "hasFreeSpaceForVideo Storage (%s): Request: %,dMB, Available: %,dMB, result: %s",
                saveLocation, requestMB, availableMB, hasSpace ? "PASS" : "FAIL");

        Log.debug("SpaceLimitUnit", msg);

        if (!hasSpace) {
            ToastUtils.show(msg);
        }
        return hasSpace;
    }

    private static long getStorageMB(String location) {
        try {
            File dir;
            // A null location throws inside the try and, like any other error, yields 0; any value
            // other than "SD Card", including unknown ones, uses the data directory.
            switch (location) {
                case "SD Card":
                    String tmpVideoPath = Exporter.getSdCardPath();
                    if (TextUtils.isEmpty(tmpVideoPath)) {
                        return 0;
                    }
                    dir = new File(tmpVideoPath);
                    break;
                case "Local":
                default:
                    dir = Environment.getDataDirectory();
                    break;
            }
            return availableSpace(dir, CapacityUnit.MBS);

        } catch (Throwable e) {
            Log.error("SpaceLimitUnit", "getStorageMB", e);
        }
        return 0;
    }

    private static long getSpareStorageMB() {
        final int needReservedMB = 50;
        String saveLocation = PreferenceHelper.getString("PHOTO_SAVE_PATH", "Local");
        if (!TextUtils.isEmpty(saveLocation)) {
            Log.debug("SpaceLimitUnit", "hasFreeSpaceForVideo Check Storage (" + saveLocation + ")");
        }

        long availableMB = getStorageMB(saveLocation);
        // This is half of what exceeds the reserve, e.g. 250 MB available gives (250 - 50) / 2 =
        // 100; below 50 MB the result is negative.
        long spareMB = (availableMB - needReservedMB) / 2;
        return spareMB;
    }

    //NOTE:It is a very crude algorithm.
    public static long estimateRemainingCount(int totalImage, int totalVideo) {
        int total = totalImage + totalVideo;
        if (total > 0) {
            // The spare megabytes are turned into bytes and divided by the combined count, e.g.
            // 100 MB with 3 images and 1 video gives 100 MB in bytes / 4; a total of 0 or less
            // returns 0.
            long spareMB = CapacityUnit.MBS.toBytes(getSpareStorageMB());
            long remaining = spareMB / (totalImage + totalVideo);
            return remaining;
        } else {
            return 0;
        }
    }

}
