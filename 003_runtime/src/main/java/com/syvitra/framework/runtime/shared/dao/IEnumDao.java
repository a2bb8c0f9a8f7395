package com.syvitra.framework.runtime.shared.dao;

import com.syvitra.framework.runtime.shared.dom.IEntity;

/**
 * Interface that any DAO implements for an Enum. It holds & encapsulates all the entity information
 * and provides some frequently used operations.
 *
 * @param <E> the object type that hold the enum data
 * @see IEntityDao
 */
public interface IEnumDao<E extends IEntity> extends IEntityDao<E> {

    /**
     * Maps an id back to its name; getId and getByName go the other way, optionally qualified by
     * nameSpace.
     */
    String getName(Long id);

    Long getId(String name);

    Long getId(String name, String nameSpace);

    E getByName(String name);

    E getByName(String name, String nameSpace);
}
