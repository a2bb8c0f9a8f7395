/*
 * Binds each enumeration entity type known to the metamodel to its IDomEnum constants. For each
 * type, it first runs a select of all rows in that type's EntityManager. It then finds each
 * constant's row by id and stores it on the constant, and finally clears the EntityManager. A
 * failing query skips the whole type with a warning, while a failing find skips just that one
 * constant.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.base.entity.EnumBase;
import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IDomEnum;

import javax.persistence.EntityManager;

/**
 * Enumeration loader
 */
public abstract class EnumLoader {

    //=================================================================================================================
    // CONSTANTS
    
    /** Fully-qualified class name */
    public static final String FQCN = EnumLoader.class.getName();
    
    
    //=================================================================================================================
    // SUPPORT METHODS

    /**
     * Loads all defined enumerations and initializes the enum values
     */
    public static void initEnumTypes() {
        for (MetamodelHelper.EntityTypeExt enumType : MetamodelHelper.getEnumTypes()) {
            @SuppressWarnings("unchecked")
            Class<? extends EnumBase<?>> enumJavaType = (Class<? extends EnumBase<?>>) enumType.getJavaType();
            // The EntityManager is chosen per entity name, so different enum types may live in
            // different persistence units.
            EntityManager em = EntityManagerHelper.getEntityManagerByEntityName(enumType.typeName);
            // The JPQL uses the simple class name as the entity name.
            String query = "select e from " + enumJavaType.getSimpleName() + " e";
            try {
                // The result list is discarded. Running the query loads every row into the
                // persistence context, so the later em.find calls by id can be answered from it.
                em.createQuery(query).getResultList();
            } catch (Exception e) {
                MessageController.log(FQCN, 1000L, "WARNING: Query [" + query + "] failed: " + e.getMessage(), 22);
                // Emit a warning and continue with the next enum type
                continue;
            }
            
            try {
                initEnumValues(enumJavaType, em);
            } finally {
                // Clearing in finally detaches the loaded entities even when binding throws. The
                // guard avoids calling clear on a missing or closed manager.
                if (em != null && em.isOpen()) {
                    em.clear();
                }
            }
        }
    }
    
    private static <E extends EnumBase<?>> void initEnumValues(Class<E> enumJavaType, EntityManager em) {
        
        // Fetches the constant array of the domain enum type that corresponds to this entity
        // class. A null result means there are no constants to bind.
        Object enumValues = MetamodelHelper.getEnumValues(MetamodelHelper.getEnumJavaType$(enumJavaType));
        if (enumValues == null) {
            return;
        }
        @SuppressWarnings("unchecked")
        IDomEnum<E>[] domEnums = (IDomEnum<E>[]) enumValues;
        for (IDomEnum<E> domEnum : domEnums) {
            E entity;
            try {
                // em.find returns null for an id with no row, and that null is then set on the
                // constant.
                entity = em.find(enumJavaType, domEnum.getId());
            } catch (Exception e) {
                MessageController.log(FQCN, 1001L, e.getMessage(), 22);
                // Skip values that can't be loaded
                continue;
            }
            domEnum.set(entity);
        }
    }
    
}
