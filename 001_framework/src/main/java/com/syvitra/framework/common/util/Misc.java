package com.syvitra.framework.common.util;

import java.io.Serializable;

public abstract class Misc {

    /** A named value, optionally qualified; equal when qualifier, name and value are equal. */
    public static class NameValue implements Serializable {

        private static final long serialVersionUID = 1L;

        public final String qualifier;
        public final String name;
        public final Object value;

        public NameValue(String name, Object value) {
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
            return equals(qualifier, nv.qualifier) && equals(name, nv.name) && equals(value, nv.value);
        }

        private static boolean equals(Object o1, Object o2) {
            return o1 == null ? o2 == null : o1.equals(o2);
        }

        @Override
        public int hashCode() {
            return 31 * (31 * (qualifier == null ? 0 : qualifier.hashCode()) + (name == null ? 0 : name.hashCode()))
                    + (value == null ? 0 : value.hashCode());
        }

        @Override
        public String toString() {
            return (qualifier == null ? "" : qualifier + ".") + name + "=" + value;
        }
    }
}
