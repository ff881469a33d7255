// Stand-in for the maker's com.pf.common.utility.CapacityUnit: storage sizes in bytes, KB and MB (1024 steps),
// converted like TimeUnit; the one-argument convert gives the size in MB, the unit the app reports sizes in.
package com.pf.common.utility;

public enum CapacityUnit {
    BYTES(1L),
    KBS(1024L),
    MBS(1024L * 1024L);

    private final long bytes;

    CapacityUnit(long bytes) {
        this.bytes = bytes;
    }

    /** The given amount of {@code source} units, in this unit (truncated). */
    public long convert(long amount, CapacityUnit source) {
        return amount * source.bytes / bytes;
    }

    /** The given amount of this unit, in MB (truncated). */
    public long convert(long amount) {
        return MBS.convert(amount, this);
    }

    public long toBytes(long amount) {
        return amount * bytes;
    }
}
