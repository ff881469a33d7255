// Stand-in for the maker's com.pf.common.concurrent.ThreadFactoryBuilder: builds a ThreadFactory with a name
// and a priority (kept within Thread's priority range).
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;

public final class ThreadFactoryBuilder {
    private String name = "pool";
    private int priority = Thread.NORM_PRIORITY;

    public ThreadFactoryBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public ThreadFactoryBuilder setPriority(int priority) {
        this.priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, priority));
        return this;
    }

    public ThreadFactory build() {
        final String threadName = name;
        final int threadPriority = priority;
        return new NamedThreadFactory() {
            @Override
            protected String getNamePrefix() {
                return threadName + "#";
            }

            @Override
            public Thread newThread(Runnable r) {
                Thread thread = super.newThread(r);
                thread.setPriority(threadPriority);
                return thread;
            }
        };
    }
}
