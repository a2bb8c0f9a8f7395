package com.syvitra.framework.runtime.shared.dom;

/**
 * This class is used to provide the enum object with associate actions of entity object.
 *
 */
public interface IDomEnum<T extends IEntity> {

    /**
     * DomEnumHelper.getValue matches enum values by comparing this primitive id.
     */
    long getId();

    String getName();

    String getName$();

    String getTypeName();

    boolean isOther();

    boolean isUnknown();

    T get();

    void set(T object);
}
