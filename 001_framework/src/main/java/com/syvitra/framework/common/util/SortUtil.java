/*
 * Supplies Key, a comparable sort key over several attributes. Each position of keys holds one
 * attribute, and positions are compared in order over a from/to range. Each position can carry a
 * descending flag and a minimum value that sorts ahead of other values. A new Key starts as a copy
 * of the minimum values; callers then fill keys and tag the key with ref. clone copies keys but
 * shares the flag and minimum arrays, and equals and hashCode cover every field except ref.
 */
package com.syvitra.framework.common.util;

import com.syvitra.framework.common.log.MessageController;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 
 * Utility for low level sort manipulation. Currently supports only Key sorting for multiple attributes.
 *
 */
public abstract class SortUtil
{
    
    /**
     * Used as the logger name when a key logs itself.
     */
    public static final String FQCN = SortUtil.class.getName();

    public static class Key implements Cloneable, Serializable, Comparable<Key>
    {
        protected int fromKey;
        protected int toKey;
        public int ref;
        public Object[] keys;
        protected int size;
        protected boolean[] isDesc;
        public Object[] minValues;
        
        /**
         * depth sets both the compared range 0..depth and the number of entries a copy keeps. keys
         * starts as a copy of minValues, or null when minValues is null, and such a key sorts
         * after any key that has values.
         */
        public Key(int depth, boolean[] isDesc, Object[] minValues)
        {
            fromKey = 0;
            toKey = depth;
            size = depth;
            this.isDesc = isDesc;
            this.minValues = minValues;
            keys = minValues != null ? Arrays.copyOf(minValues, minValues.length) : minValues;
        }

        /**
         * isDesc and minValues are shared rather than copied, and ref is not copied, so a clone
         * starts with ref 0; keys is copied to size entries, which drops any entries past size.
         */
        protected Key(Key key)
        {
            this.fromKey = key.fromKey;
            this.toKey = key.toKey;
            this.size = key.size;
            this.isDesc = key.isDesc;
            this.minValues = key.minValues;
            if(key.keys != null)
                this.keys = Arrays.copyOf(key.keys, key.size);
        }
        
        @Override
        public Object clone()
        {
            return new Key(this);
        }
        
        @Override
        public int compareTo(Key otherKey)
        {
            // Uses the other key's from/to range, not this key's own.
            return compareTo(otherKey, otherKey.fromKey, otherKey.toKey);
        }
        
        /**
         * A key with null keys sorts after one with values, and two keys whose keys are both null
         * are equal. Positions are checked from from up to, but not including, to, and the first
         * differing position decides the result.
         */
        public int compareTo(Key otherKey, int from, int to)
        {
            int ret;
            if(keys == null)
                return otherKey != null && otherKey.keys != null ? 1 : 0;
            if(otherKey == null || otherKey.keys == null)
                return -1;
            for(int index = from; index < to; index++)
            {
                // Inside a position, a null value sorts after a non-null one.
                if(keys[index] == null)
                {
                    if(otherKey.keys[index] != null)
                        return 1;
                }
                else if(otherKey.keys[index] == null)
                {
                    return -1;
                }
                else if(!keys[index].equals(otherKey.keys[index]))
                {    
                    // A minimum value sorts first even when isDesc is set, and this is checked
                    // only after the two values are known to differ.
                    if(minValues != null && keys[index].equals(minValues[index]))
                        return -1;
                    if(minValues != null && otherKey.keys[index].equals(minValues[index]))
                        return 1;
                    // key values are assumed to be Comparable
                    ret = ((Comparable<Object>)keys[index]).compareTo(otherKey.keys[index]);
                    // With isDesc[index] true, comparing 3 with 5 gives a negative ret, which is
                    // negated to a positive result, so 3 sorts after 5.
                    return isDesc != null && isDesc[index] ? -ret : ret;
                }
            }
            return 0;
        }

        /**
         * Returns 0 when either side has null keys, the first position among the first min(depth,
         * keys.length) whose values differ (nulls count as equal to each other), or -1 when all of
         * them match. For example, [a,b,c] against [a,x,c] with depth 3 gives 1.
         */
        public int getFirstDiffIndex(Key otherKey, int depth)
        {
            if(keys == null || otherKey == null || otherKey.keys == null)
            {
                return 0;
            }
            // otherKey.keys must be at least as long as the scanned range.
            for(int index = 0, n = Math.min(depth, keys.length); index < n; index++)
            {
                if(keys[index] == null ? otherKey.keys[index] == null : keys[index].equals(otherKey.keys[index]))
                {
                    continue;
                }
                return index;
            }
            return -1;
        }
        
        public int getRef()
        {
            return ref;
        }
        
        public void setRef(int ref)
        {
            this.ref = ref;
        }
        
        @Override
        public String toString()
        {
            return new StringBuilder().append(fromKey).append(" ").append(toKey).append(" ").append(Arrays.toString(keys)).toString();
        }
        
        public void log(int level)
        {
            // Writes the level, the key values and ref.
            MessageController.log(FQCN, 1000L, "      KEY: [" + level + "] " + Arrays.toString(keys) + " " + ref, 10);
        }

        /**
         * Compares every field except ref, which matches hashCode below.
         */
        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            Key other = (Key) obj;
            if (fromKey != other.fromKey) {
                return false;
            }
            if (!Arrays.equals(isDesc, other.isDesc)) {
                return false;
            }
            if (!Arrays.equals(keys, other.keys)) {
                return false;
            }
            if (!Arrays.equals(minValues, other.minValues)) {
                return false;
            }
            if (size != other.size) {
                return false;
            }
            if (toKey != other.toKey) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            int result = fromKey;
            result = 31 * result + toKey;
            result = 31 * result + size;
            result = 31 * result + Arrays.hashCode(isDesc);
            result = 31 * result + Arrays.hashCode(keys);
            result = 31 * result + Arrays.hashCode(minValues);
            return result;
        }
        
        
    }
}
