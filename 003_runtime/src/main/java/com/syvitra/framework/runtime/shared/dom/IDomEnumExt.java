package com.syvitra.framework.runtime.shared.dom;

/**
 * This class is used to provide the extended enum object with associate actions of entity object.
 *
 * @see IDomEnum
 */
public interface IDomEnumExt<T extends IEntity> extends IDomEnum<T> {

    /**
     * Adds only a description to the IDomEnum contract; everything else is inherited.
     */
    String getDescription();

}
