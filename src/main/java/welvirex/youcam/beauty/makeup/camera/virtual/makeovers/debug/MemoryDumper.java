package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.debug;

import android.os.Debug;

import com.pf.common.utility.Log;

/**
 * Logs the process's memory use, before and after large buffers are allocated.
 */
public final class MemoryDumper {
    private MemoryDumper() {
    }

    public static void dump() {
        final Runtime runtime = Runtime.getRuntime();
        Log.debug("MemoryDumper", "java used=" + (runtime.totalMemory() - runtime.freeMemory()) / 1024
                + "K max=" + runtime.maxMemory() / 1024 + "K native=" + Debug.getNativeHeapAllocatedSize() / 1024 + "K");
    }
}
