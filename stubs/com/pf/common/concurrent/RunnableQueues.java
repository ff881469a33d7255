// Stand-in for the maker's com.pf.common.concurrent.RunnableQueues: drains a queue of runnables.
package com.pf.common.concurrent;

import java.util.Queue;

public final class RunnableQueues {
    private RunnableQueues() {
    }

    public static void runAll(Queue<? extends Runnable> queue) {
        Runnable r;
        while ((r = queue.poll()) != null) {
            r.run();
        }
    }
}
