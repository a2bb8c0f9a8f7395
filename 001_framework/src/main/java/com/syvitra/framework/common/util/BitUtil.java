package com.syvitra.framework.common.util;

public abstract class BitUtil {

    public static final int START_BIT = 63;
    public static final long IGNORE = Long.MIN_VALUE;

    public static int getBitSize(long n) {
        // Equals floor(log2 n) + 1, so 5 gives 3 and 255 gives 8.
        return Double.valueOf(Math.log(n) / Math.log(2) + 1).intValue();
    }

    /**
     * Budget (63) bits in a long among the keys, each key taking the bit size of its max value.
     * @return int array of shift values for the packed keys, or null if a key is null or the bits run out.
     */
    public static int[] getShifts(Object[] maxKeys) {
        int n = maxKeys.length;
        int[] keyShifts = new int[n];

        int size = 0;
        // Fields are placed from bit 62 downward, first key highest, and bit 63 stays clear. For
        // example, maxKeys {5, 255} take sizes 3 and 8, giving shifts 60 and 52.
        for (int i = 0, shift = START_BIT - size; i < n; i++, shift = START_BIT - size) {
            if (maxKeys[i] == null) {
                return null;
            }

            int keySize = getBitSize((Long)maxKeys[i]);
            size += keySize;
            if (size > START_BIT) {
                return null;
            }

            shift = shift - keySize;
            keyShifts[i] = shift;
        }

        return keyShifts;
    }

    public static long pack(int[] keyShifts, Object[] keys) {
        long packed = 0;

        for (int i = 0, n = keyShifts.length; i < n; i++) {
            if (keys[i] == null) {
                // A null key yields Long.MIN_VALUE, the same value as IGNORE.
                return Long.MIN_VALUE;
            }
            packed = pack(packed, keyShifts[i], (Long)keys[i]);
        }

        return packed;
    }

    public static long pack(long to, int shift, long from) {
        // from is not masked, so each key must fit the bit size of its max or it overlaps the next
        // field up.
        return to | (from << shift);
    }

    public static Object[] unpack(long from, int[] keyShifts) {
        Object[] keys = new Object[keyShifts.length];
        for (int i = 0, n = keys.length, shift = 0; i < n; i++, shift = START_BIT + 1 - keyShifts[i-1]) {
            keys[i] = (shift > 0 ? (from << shift) >>> (shift + keyShifts[i]) : from >> keyShifts[i]);
        }
        return keys;
    }

    public static long unpackLast(long from, int shift) {
        return (from << shift) >> shift;
    }
}
