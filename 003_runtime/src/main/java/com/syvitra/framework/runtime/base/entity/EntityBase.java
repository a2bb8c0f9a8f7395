package com.syvitra.framework.runtime.base.entity;

import com.syvitra.framework.runtime.dao.DAO;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.DAOOperationalCache;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.lang.reflect.Field;
import java.util.Collection;

import javax.persistence.EntityManager;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Base class for entities, providing persistence support through the DAO and
 * access to values held by the current context.
 * 
 * 
 */
@XmlRootElement
public abstract class EntityBase implements IEntity {

	/**
	 * Get an entity manager associated with the given persistence unit.  This is
	 * a utility method for sub classes.
	 * 
	 * @return The entity manager
	 */
	protected EntityManager getEntityManager(String persistenceUnitName) {
		return PersistenceContext.getInstance().getEntityManager(persistenceUnitName);
	}

	/**
	 * Retrieves a String through the context accessor.
	 */
	protected String getString(String attributeName, String attributeValue) {
		return ContextAccessorUtil.getContextAccessor().getString(this, attributeName, attributeValue);
	}

	protected Long getContextCobrandId() {
		return ContextAccessorUtil.getContextAccessor().getCobrandId();
	}
	
	/** {@inheritDoc} */

	public void save() {
	    DAO.save(this);
	}
		
	/** {@inheritDoc} */

	public void delete() {
	    DAO.delete(this);
	}
	
	/**
	 * Copies the public non-collection, non-array fields of this entity into the
	 * given entity of the same type and returns it.
	 */
	public EntityBase shallowCopyInto(EntityBase copyInto) {
	    // A null target gets this entity back unchanged, not a copy, so callers can chain on a
	    // possibly-null result.
	    if (copyInto == null) { // This is for methods that have an entity that might return null
	    	return this;
	    }

	    // Exact class match only, so a subclass instance is rejected even though it would have the
	    // same fields.
	    if (!this.getClass().equals(copyInto.getClass())) {
	    	throw new DAOException("Can only use shallow copy with in objects of same type");
	    }

	    // Iterate all fields of the calling object and get/set them:
	    // TODO: private fields need to be recursively handeled
	    Class<?> thisClz = this.getClass();
	    // getFields yields only public fields, including inherited ones; private and protected
	    // state is not copied.
	    for (Field field : thisClz.getFields()) {
	        // Collections and arrays are not copied
	        if (Collection.class.isAssignableFrom(field.getType())
	                || field.getType().isArray()) {
	            // Skipped so that copyInto keeps its own collections and arrays instead of sharing
	            // this entity's.
	            continue;
	        }
	        try {
	        	field.set(copyInto, field.get(this));
	        } catch (IllegalAccessException e) {
	        	// Setting a public final field ends up here, because Field.set refuses final
	        	// fields unless they are made accessible.
	        	throw new DAOException("Error while getting/setting field value", e);
	        }
	    }
	    return copyInto; // A method for chaining
	}

	/**
	 * Stores the entity type cache and the index of this entity in it.
	 */
	private transient DAOOperationalCache.EntityTypeCache<?> entityTypeCache;
	/**
	 * Transient, so after deserialization the cache reference is null and initCached must run
	 * again.
	 */
	private transient int iEntity;

	public void initCached(DAOOperationalCache.EntityTypeCache<?> typeCache, int iEntity) {
		this.entityTypeCache = typeCache;
		this.iEntity = iEntity;
	}

	/** Retrieves the stashed field in the entity. */
	protected <T> T getCachedValue(Class<T> javaType, int iAttr) {
		// Throws NullPointerException unless initCached has been called on this instance.
		return entityTypeCache.getValue(javaType, iEntity, iAttr);
	}

}
