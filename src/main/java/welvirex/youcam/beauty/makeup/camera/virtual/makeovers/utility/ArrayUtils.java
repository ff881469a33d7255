/*
 * Joins two arrays into a new array of a's runtime type: lengths 2 and 3 give length 5, with b
 * copied in from index 2.
 */
package welvirex.youcam.beauty.makeup.camera.virtual.makeovers.utility;

import java.util.Arrays;

public abstract class ArrayUtils {

    @SuppressWarnings("unchecked")
    public static <T> T[] concat(T[] a, T[] b) {
        final T[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
