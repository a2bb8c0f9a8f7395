package com.syvitra.framework.runtime.shared.dom;

/**
 * This class provides various helper methods for domain objects.
 */
public abstract class DomEnumHelper {

    /**
     * Linear scan by id. Returns null when values is empty or no id matches.
     */
    public static <T extends IEntity> IDomEnum<T> getValue(IDomEnum<T>[] values, long id) {
        for (IDomEnum<T> value : values) {
            if (value.getId() == id) {
                return value;
            }
        }
        return null;
    }
}
