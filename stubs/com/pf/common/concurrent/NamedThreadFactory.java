// Stand-in for the maker's com.pf.common.concurrent.NamedThreadFactory (also called as ThreadFactories.named):
// a ThreadFactory whose threads are named prefix + number.
package com.pf.common.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class NamedThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger();

    protected abstract String getNamePrefix();

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, getNamePrefix() + count.incrementAndGet());
    }

    public static NamedThreadFactory create(final String name) {
        return new NamedThreadFactory() {
            @Override
            protected String getNamePrefix() {
                return name + "#";
            }
        };
    }
}
