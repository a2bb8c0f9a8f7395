/*
 * Holds small shared value types; NameValue is a qualified name and value pair with final fields,
 * usable as a hash key.
 */
package com.syvitra.framework.common.util;

import java.io.Serializable;
import java.util.Objects;

public abstract class Misc {

    /** A named value, optionally qualified; equal when qualifier, name and value are equal. */
    public static class NameValue implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String qualifier;
        public final String name;
        public final Object value;

        public NameValue(String name, Object value) {
            // With no qualifier, toString prints just name=value.
            this(null, name, value);
        }

        public NameValue(String qualifier, String name, Object value) {
            this.qualifier = qualifier;
            this.name = name;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof NameValue)) {
                return false;
            }
            NameValue nv = (NameValue) o;
            // Objects.equals counts two nulls as equal, so new NameValue("a", 1) equals new
            // NameValue(null, "a", 1).
            return Objects.equals(qualifier, nv.qualifier) && Objects.equals(name, nv.name) && Objects.equals(value, nv.value);
        }

        @Override
        public int hashCode() {
            // Hashes the same three fields that equals compares, so equal pairs land in the same
            // hash bucket.
            return Objects.hash(qualifier, name, value);
        }

        @Override
        public String toString() {
            // For qualifier "mem", name "memId" and value 42 this gives "mem.memId=42".
            return (qualifier == null ? "" : qualifier + ".") + name + "=" + value;
        }
    }
}
