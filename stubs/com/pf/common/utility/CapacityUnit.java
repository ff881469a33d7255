// Stand-in for the maker's com.pf.common.utility.CapacityUnit: byte sizes in binary units.
package com.pf.common.utility;

public enum CapacityUnit {
    BYTES(1L), KBS(1L << 10), MBS(1L << 20);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    /** The size given in sourceUnit, in this unit, truncated. */
    public long convert(long size, CapacityUnit sourceUnit) {
        return size * sourceUnit.bytes / bytes;
    }

    public long toBytes(long size) {
        return size * bytes;
    }
}
