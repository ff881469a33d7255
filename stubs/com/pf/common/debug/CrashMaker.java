// Stand-in for the maker's com.pf.common.debug.CrashMaker: the debug screen's deliberate crashes. JAVA throws;
// there is no native library here, so C throws from Java too.
package com.pf.common.debug;

public enum CrashMaker {
    JAVA,
    C;

    public void crash() {
        throw new RuntimeException("Crash test (" + name() + ")");
    }
}
