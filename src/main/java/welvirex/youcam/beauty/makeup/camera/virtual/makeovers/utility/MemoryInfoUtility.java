/*
 * Builds short debug strings about Java heap, native heap, total device memory and account
 * details, and can toast the Java heap usage when the test configuration flag is set. Byte counts
 * are divided by 1024 squared and truncated to two decimal places before display.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.ToastUtils;

import java.util.Objects;

import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.Globals;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.TestConfigHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.preference.PreferenceHelper;
import welvirex.youcam.beauty.makeup.camera.virtual.makeovers.push.PushListener;

public final class MemoryInfoUtility {
    /**
     * Read once when the class loads; later changes to the test configuration are not seen.
     */
    private static final boolean enabled = TestConfigHelper.getInstance().isShowMemoryInfo();

    public static void logMemoryUsage() {
        if (enabled)
            ToastUtils.show(memoryUsageText());
    }

    private static CharSequence memoryUsageText() {
        // Used Java memory is the runtime's current heap size minus its free part, not the heap
        // limit.
        long jUsed=getUsedJavaMemory();
        String jInUsed="JVM InUsed:" + formatMegabytes(jUsed) + " MB";
        return jInUsed;
    }

    /**
     * Sections appear in a fixed order of Java heap, account, native heap and total memory, joined
     * by newlines.
     */
    public static String getDebugInfo() {
        StringBuilder info = new StringBuilder();
        info.append(javaMemoryText());
        info.append("\n");
        info.append(accountInfoText());
        info.append("\n");
        info.append(nativeMemoryText());
        info.append("\n");
        info.append(totalMemoryText());
        return info.toString();
    }

    private static String javaMemoryText() {
        StringBuilder javaMemory = new StringBuilder();
        javaMemory.append("JU:").append(formatMegabytes(getUsedJavaMemory())).append(" MB");
        javaMemory.append("\n");
        // JM is the runtime's maximum heap size, the limit the JU value can grow toward.
        javaMemory.append("JM:").append(formatMegabytes(getMaxJavaMemory())).append("MB");
        return javaMemory.toString();
    }

    public static String accountInfoText() {
        StringBuilder account = new StringBuilder();
        account.append("C:").append(AccountManager.getCountryCode());
        account.append("\n");
        // PQ is taken straight from PreferenceHelper.getPqValue and appended as returned.
        account.append("PQ:").append(PreferenceHelper.getPqValue());
        account.append("\n");
        account.append("PushID: ").append(PushListener.getPushToken());
        return account.toString();
    }

    public static String nativeMemoryText() {
        StringBuilder memoryText = new StringBuilder();
        // NA is native heap bytes in use, and NS is the total native heap size, which includes
        // free space.
        memoryText.append("NA:").append(formatMegabytes(Debug.getNativeHeapAllocatedSize())).append("MB");
        memoryText.append("\n");
        memoryText.append("NS:").append(formatMegabytes(Debug.getNativeHeapSize())).append("MB");
        return memoryText.toString();
    }

    private static String totalMemoryText(){
        StringBuilder totalMemory = new StringBuilder();
        totalMemory.append("TM:").append(getTotalMemoryText()).append(" MB");
        return totalMemory.toString();
    }

    public static String getTotalMemoryText(){
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // requireNonNull throws if the activity service is unavailable; totalMem is reported by
        // the system in bytes.
        Objects.requireNonNull((ActivityManager) Globals.getInstance().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return formatMegabytes(memoryInfo.totalMem);
    }

    // Truncates to two decimal places
    private static String formatMegabytes(long bytes) {
        float megabytes = bytesToMegabytes(bytes);
        // The int cast cuts off rather than rounds: 1.2399 MB becomes 123.99, then 123, then 1.23.
        megabytes = (int)(megabytes * 100.F) / 100.F;
        return "" + megabytes;
    }

    private static float bytesToMegabytes(long bytes) {
        // 1024 squared is 1,048,576, so 1,572,864 bytes gives 1.5 MB.
        return (float)((double)bytes / Math.pow(1024, 2));
    }

    private static long getUsedJavaMemory() {
        return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
    }

    private static long getMaxJavaMemory() {
        return Runtime.getRuntime().maxMemory();
    }
}
