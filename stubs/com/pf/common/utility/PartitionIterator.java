// Stand-in for the maker's com.pf.common.utility.PartitionIterator: splits [0, size) into ranges of at most
// blockSize, in order.
package com.pf.common.utility;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PartitionIterator implements Iterator<PartitionIterator.Range> {
    private final int size;
    private final int blockSize;
    private int next;

    public PartitionIterator(int size, int blockSize) {
        this.size = size;
        this.blockSize = blockSize;
    }

    @Override
    public boolean hasNext() {
        return next < size;
    }

    @Override
    public Range next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        Range range = new Range(next, Math.min(size, next + blockSize));
        next = range.end;
        return range;
    }

    public static final class Range {
        public final int start;
        public final int end;

        Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }
}
