/*
 * A DAO for enumeration entities that translates between a row's numeric id and its name using the
 * inherited EntityDao lookups get and getSingle. Name lookups filter on the EnumBase_.name
 * attribute. The two-argument forms fall back to a default name when the first name yields no
 * entity. The id variants unwrap the entity found by the matching name variant.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.base.entity.EnumBase;
import com.syvitra.framework.runtime.base.entity.EnumBase_;
import com.syvitra.framework.runtime.shared.dao.IEnumDao;

/**
 * Enum DAO
 * 
 * @param <E> enum type
 */
public class EnumDao<E extends EnumBase<E>> extends EntityDao<E> implements IEnumDao<E> {

    //=================================================================================================================
    // ADDITIONAL CONSTRUCTORS
    
    public EnumDao(Class<E> entityType) {
        super(entityType);
    }

    //=================================================================================================================
    // IEnumDao IMPLEMENTAION
    
    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.shared.dao.IEnumDao#getName(java.lang.Long)
     */
    @Override
    public String getName(Long id) {
        // A null id short-circuits to null without touching the database.
        return (id == null ? null : get(id).getName());
    }

    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.shared.dao.IEnumDao#getId(java.lang.String)
     */
    @Override
    public Long getId(String name) {
        E entity = getByName(name);
        // A null entity from the name lookup maps to a null id instead of throwing.
        return (entity != null ? entity.getId() : null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.shared.dao.IEnumDao#getId(java.lang.String, java.lang.String)
     */
    @Override
    public Long getId(String name, String defaultName) {
        E entity = getByName(name, defaultName);
        return (entity != null ? entity.getId() : null);
    }
    
    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.shared.dao.IEnumDao#getByName(java.lang.String)
     */
    @Override
    public E getByName(String name) {
        // Single-row lookup on the metamodel name attribute, so enum names are expected to
        // identify one row.
        return getSingle(EnumBase_.name, name);
    }
        
    /*
     * (non-Javadoc)
     * @see com.syvitra.framework.runtime.shared.dao.IEnumDao#getByName(java.lang.String, java.lang.String)
     */
    @Override
    public E getByName(String name, String defaultName) {
        // A null name skips the first lookup and goes straight to the default.
        E entity = (name != null ? getByName(name) : null);
        // For example, name "X" with no row and defaultName "Y" returns the Y row. If both miss,
        // the result is whatever the default lookup returns.
        return (entity != null ? entity : getByName(defaultName));
    }
        
}
