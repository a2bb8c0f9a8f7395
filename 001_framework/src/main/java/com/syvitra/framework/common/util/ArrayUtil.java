/*
 * Copy-style edits on generic object arrays: merging, appending, inserting, removing, growing and
 * trimming, plus boxing primitive arrays into lists and a sparse string form. Most edits allocate
 * a new array through Array.newInstance with the given component class, so the result has that
 * runtime type rather than Object[]. The input array is never changed in place, so callers must
 * keep the returned array; mergeArrays and ensureSize may hand back an input array itself.
 */
package com.syvitra.framework.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayUtil {

    public static <T> T[] createArray(Class<T> type, int l) {
        return (T[]) Array.newInstance(type, l);
    }

    /**
     * When one side is null the other array itself is returned, not a copy; both null gives null.
     * Lengths 2 and 3 give a length-5 array with array2 starting at index 2.
     */
    public static <T> T[] mergeArrays(Class<T> type, T[] array1, T[] array2) {
        if (array2 == null) {
            return array1;
        }
        if (array1 == null) {
            return array2;
        }
        int l = array1.length + array2.length;
        T[] resultArray = (T[]) Array.newInstance(type, l);
        System.arraycopy(array1, 0, resultArray, 0, array1.length);
        System.arraycopy(array2, 0, resultArray, array1.length, array2.length);
        return resultArray;
    }

    /**
     * A null array is treated as empty: l becomes 1 and only the element is stored. For length 3,
     * l is 4, three elements are copied and the element lands at index 3.
     */
    public static <T> T[] appendElement(Class<T> type, T[] array, T element) {
        int l = (array != null ? array.length + 1 : 1);
        T[] resultArray = (T[]) Array.newInstance(type, l);
        if (l > 1) {
            System.arraycopy(array, 0, resultArray, 0, l - 1);
        }
        resultArray[l-1] = element;
        return resultArray;
    }
    /**
     * iBefore is the index the new element will have, and later values shift right by one. [a,b,c]
     * with iBefore 1 gives [a,x,b,c]: copy 1, set index 1, then copy l-iBefore-1 = 2 values from
     * index 1 to index 2. iBefore equal to the length appends.
     */
    public static <T> T[] insertElement(Class<T> type, T[] array, T element, int iBefore) {
        if (array == null && iBefore == 0) {
            T[] resultArray = (T[]) Array.newInstance(type, 1);
            resultArray[0] = element;
            return resultArray;
        }
        if (iBefore > array.length) {
            throw new ArrayIndexOutOfBoundsException(""+iBefore);
        }
        int l = (array != null ? array.length + 1 : 1);
        T[] resultArray = (T[]) Array.newInstance(type, l);
        if (iBefore > 0) {
            System.arraycopy(array, 0, resultArray, 0, iBefore);
        }
        resultArray[iBefore] = element;
        System.arraycopy(array, iBefore, resultArray, iBefore+1, l-iBefore-1);
        return resultArray;

    }

    /**
     * Drops index i. For length 4 and i=1, index 0 is copied, then indices 2..3 go to 1..2. The
     * guards skip an empty copy at either end.
     */
    public static <T> T[] removeElement(Class<T> type, T[] array, int i) {
        T[] resultArray = (T[]) Array.newInstance(type, array.length - 1);
        if (i > 0) {
            System.arraycopy(array, 0, resultArray, 0, i);
        }
        if (i < array.length - 1){
            System.arraycopy(array, i + 1, resultArray, i, array.length - (i + 1));
        }
        return resultArray;
    }

    /**
     * Only grows: a larger size pads the new slots with filler, or leaves them null when filler is
     * null. An equal or smaller size returns the same array unchanged.
     */
    public static <T> T[] ensureSize(Class<T> type, T[] array, int size, T filler) {
        if (array == null) {
            array = (T[]) Array.newInstance(type, size);
            if (filler != null) {
                Arrays.fill(array, filler);
            }
        } else {
            int oldSize = array.length;
            if (size > oldSize) {
                array = Arrays.copyOf(array, size);
                if (filler != null) {
                    Arrays.fill(array, oldSize, size, filler);
                }
            }
        }
        return array;
    }

    public static <T> T[] trim(Class<T> type, T[] array, int n){
        T[] resultArray = (T[]) Array.newInstance(type, n);
        System.arraycopy(array, 0, resultArray, 0, n);
        return resultArray;
    }

    /**
     * Null input gives null, not an empty list.
     */
    public static List<Long> asList(long[] values) {
        if (values == null) {
            return null;
        }
        List<Long> l = new ArrayList<Long>(values.length);
        for (long value : values) {
            l.add(value);
        }
        return l;
    }

    public static List<Integer> asList(int[] values) {
        if (values == null) {
            return null;
        }
        List<Integer> l = new ArrayList<Integer>(values.length);
        for (int value : values) {
            l.add(value);
        }
        return l;
    }

    /**
     * Null slots are skipped, but each printed index is the original one, so [x,null,y] gives "[
     * 0:x 2:y ]".
     */
    public static String toString(Object[] values) {
        if (values == null) {
            return null;
        }
        StringBuilder b = new StringBuilder("[");
        for (int i = 0, n = values.length; i < n; i++) {
            if (values[i] != null) {
                b.append(" ").append(i).append(":").append(values[i]);
            }
        }
        return b.append(" ]").toString();
    }
}
