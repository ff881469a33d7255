// Stand-in for the maker's com.pf.common.utility.References: an empty (cleared) reference.
package com.pf.common.utility;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

public final class References {
    private References() {
    }

    public static <T> Reference<T> empty() {
        return new WeakReference<>(null);
    }
}
