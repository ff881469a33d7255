/*
 * Orders SKU tasks: the priority later in TaskPriority's enum order sorts first, and equal
 * priorities sort by creation time, earliest first.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.kernelctrl.sku;

import com.pf.common.network.NetworkTaskManager;

public abstract class SkuTask implements Comparable {
    private final NetworkTaskManager.TaskPriority priority;
    private final long createdAtNanos;

    @Override
    public int compareTo(Object obj) {
        return this.compareToTask((SkuTask)obj);
    }

    SkuTask(NetworkTaskManager.TaskPriority priority) {
        this.priority = priority;
        // System.nanoTime is only comparable within one process run, which the ordering relies on.
        this.createdAtNanos = System.nanoTime();
    }

    public int compareToTask(SkuTask another) {
        if (this.priority == another.priority) {
            return this.createdAtNanos == another.createdAtNanos ? 0 : (this.createdAtNanos > another.createdAtNanos ? 1 : -1);
        } else {
            // Reversed order: a later enum constant gives a negative result, so that task sorts
            // ahead.
            return another.priority.compareTo(this.priority);
        }
    }
}
