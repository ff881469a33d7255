// Stand-in for the maker's com.pf.common.permission.ActivityPermissions (also imported from the permissions, lang
// and checks packages): the null check and equality helpers the callers use under this name.
package com.pf.common.permission;

import java.util.Objects;

public final class ActivityPermissions {
    private ActivityPermissions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }

    public static boolean equal(Object a, Object b) {
        return Objects.equals(a, b);
    }

    public static int hashOf(Object o) {
        return Objects.hashCode(o);
    }
}
