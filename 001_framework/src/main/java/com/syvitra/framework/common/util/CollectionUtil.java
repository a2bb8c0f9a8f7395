/*
 * Set comparison, and a type check for collection-like classes.
 */
package com.syvitra.framework.common.util;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class CollectionUtil {

    /**
     * Result order is [0] common elements, [1] only in set1, [2] only in set2. Each is a new
     * TreeSet in natural order, so {1,2} against {2,3} gives {2}, {1}, {3}.
     */
    public static <T extends Comparable<?>> SortedSet<T>[] compare(Set<T> set1, Set<T> set2) {
        // return array of intersect, difference-set1-toSet2, difference-set2-to-set1
        SortedSet<T>[] result = new SortedSet[3];

        SortedSet<T> set;
        set = new TreeSet<T>(set1); set.retainAll(set2); result[0] = set;
        set = new TreeSet<T>(set1); set.removeAll(set2); result[1] = set;
        set = new TreeSet<T>(set2); set.removeAll(set1); result[2] = set;

        return result;
    }

    /**
     * Maps count as collections here, although Map does not extend Collection.
     */
    public static boolean isCollectionClass(Class<?> javaType) {
        return Collection.class.isAssignableFrom(javaType) || Map.class.isAssignableFrom(javaType);
    }
}
