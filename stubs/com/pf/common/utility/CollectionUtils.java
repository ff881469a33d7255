// Stand-in for the maker's com.pf.common.utility.CollectionUtils: emptiness checks and concatenation.
package com.pf.common.utility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    @SafeVarargs
    public static <T> List<T> concat(Iterable<? extends T>... parts) {
        List<T> result = new ArrayList<>();
        for (Iterable<? extends T> part : parts) {
            for (T item : part) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T> List<T> unmodifiable(List<T> list) {
        return Collections.unmodifiableList(list);
    }
}
