package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.common.util.StringUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Data Accessor Object (DAO) used to get/set entities in persistent storage.
 */
public abstract class DAO {
    /**
     * Get all the entities of the given type.
     * 
     * @param entityJavaType : Return type. For example:EntityType.class
     * @return List of entities.
     */
    public static <T extends IEntity> List<T> get(Class<T> entityJavaType) {
        GETRequest request = new GETRequest(entityJavaType);
        return request.getTypedResult(entityJavaType);
    }

    /**
     * Get the entity by primary key (id).
     * 
     * @param <T>
     * @param entityJavaType Type of entity to retrieve
     * @param idValue the id value to retrieve by
     * @return The entity, or null if the id is null or nothing is found.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IEntity> T get(Class<T> entityJavaType, Long idValue) {
        // A null id returns null before reaching the entity manager, because JPA's find rejects a
        // null primary key with IllegalArgumentException.
        if (idValue == null) {
            return null;
        }

        EntityManager em = getEntityManager(entityJavaType);
        return em.find(entityJavaType, idValue);
    }

    /**
     * Get the entity by primary key (id).
     * 
     * @param <T>
     * @param entityJavaType Type of entity to retrieve
     * @param idValue the id value to retrieve by
     * @return The entity, or null if nothing is found.
     */
    @SuppressWarnings("unchecked")
    public static <T extends IEntity> T get(Class<T> entityJavaType, String idValue) {
        // Unlike the Long overload there is no null guard here, so a null id goes straight to
        // find.
        EntityManager em = getEntityManager(entityJavaType);
        return em.find(entityJavaType, idValue);
    }

    /**
     * Returns single attribute of an entity by primary id
     * 
     * @param <T> Type of entity
     * @param entityJavaType Class for the type
     * @param idValue Primary Id
     * @param returnAttr attribute on the Entity
     * @return Attribute value or null if the entity is not found
     */
    public static <T extends IEntity, R> R getSingle(Class<T> entityJavaType, Long idValue,
            SingularAttribute<? super T, R> returnAttr) {
        // A null result means either that no entity has this id or that the attribute itself is
        // null.
        T entity = get(entityJavaType, idValue);

        if (entity != null) {
            return MetamodelHelper.getValue(entity, returnAttr);
        }
        return null;
    }

    /**
     * Returns the values of a set-valued attribute, or null rather than an empty list when no
     * entity has the id.
     */
    public static <T extends IEntity, R> List<R> get(Class<T> entityJavaType, Long idValue,
            SetAttribute<? super T, R> returnAttr) {
        T entity = get(entityJavaType, idValue);

        // If a valid entity is found, return entity attribute value
        if (entity != null) {
            return MetamodelHelper.getValues(entity, returnAttr);
        }
        return null;

    }

    @SuppressWarnings("unchecked")
    public static <T extends IEntity, T1> T getSingle(Class<T> entityJavaType, SingularAttribute<? super T, T1> attr,
            T1 attrValue) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(new Criteria(entityJavaType, attr, attrValue));

        // The cast is unchecked, and a type mismatch only surfaces where the caller uses the
        // result.
        return (T) getReq.getSingleResult();
    }

    public static <T extends IEntity, T1, T2> List<T> get(Class<T> entityJavaType, SingularAttribute<? super T, T1> attr1,
            T1 attr1Value, SingularAttribute<? super T, T2> attr2, T2 attr2Value) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(new Criteria(entityJavaType, attr1, attr1Value).and(entityJavaType, attr2, attr2Value));

        return getReq.getTypedResult(entityJavaType);
    }

    @SuppressWarnings("unchecked")
    public static <T extends IEntity, T1, T2> T getSingle(Class<T> entityJavaType, SingularAttribute<? super T, T1> attr1,
            T1 attr1Value, SingularAttribute<? super T, T2> attr2, T2 attr2Value) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(new Criteria(entityJavaType, attr1, attr1Value).and(entityJavaType, attr2, attr2Value));

        return (T) getReq.getSingleResult();
    }

    public static <T extends IEntity, T1, T2, T3> List<T> get(Class<T> entityJavaType,
            SingularAttribute<? super T, T1> attr1, T1 attr1Value, SingularAttribute<? super T, T2> attr2, T2 attr2Value,
            SingularAttribute<? super T, T3> attr3, T3 attr3Value) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(new Criteria(entityJavaType, attr1, attr1Value).and(entityJavaType, attr2, attr2Value).and(
                entityJavaType, attr3, attr3Value));

        return getReq.getTypedResult(entityJavaType);
    }

    @SuppressWarnings("unchecked")
    public static <T extends IEntity, T1, T2, T3> T getSingle(Class<T> entityJavaType,
            SingularAttribute<? super T, T1> attr1, T1 attr1Value, SingularAttribute<? super T, T2> attr2, T2 attr2Value,
            SingularAttribute<? super T, T3> attr3, T3 attr3Value) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(new Criteria(entityJavaType, attr1, attr1Value).and(entityJavaType, attr2, attr2Value).and(
                entityJavaType, attr3, attr3Value));

        return (T) getReq.getSingleResult();
    }

    public static <T extends IEntity, T1> List<T> get(Class<T> entityJavaType, SingularAttribute<? super T, T1> attr,
            T1 attrValue) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(new Criteria(entityJavaType, attr, attrValue));

        return getReq.getTypedResult(entityJavaType);
    }

    @SuppressWarnings("unchecked")
    public static <T extends IEntity, T1, R> R getSingle(Class<T> entityJavaType,
            SingularAttribute<? super T, R> returnAttr, SingularAttribute<? super T, T1> attr, T1 attrValue) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(new Criteria(entityJavaType, attr, attrValue));

        T entity = (T) getReq.getSingleResult();

        if (entity != null) {
            return MetamodelHelper.getValue(entity, returnAttr);
        }
        return null;

    }

    public static <T extends IEntity, T1, R> List<R> get(Class<T> entityJavaType, SingularAttribute<? super T, T1> attr,
            T1 attrValue, SingularAttribute<? super T, R> returnAttr) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(new Criteria(entityJavaType, attr, attrValue));

        List<T> entities = getReq.getTypedResult(entityJavaType);

        // If a valid entity is found, return entity attribute value
        if (entities != null) {
            List<R> returnList = new ArrayList<R>();
            for (T entity : entities) {
                returnList.add(MetamodelHelper.getValue(entity, returnAttr));
            }
            return returnList;
        }

        return null;
    }

    public static <T extends IEntity, T2 extends IEntity, T1, R extends IEntity> List<R> get(Class<T> entityJavaType,
            SingularAttribute<? super T, T1> attr, T1 attrValue, SingularAttribute<? super T, T2> viaAttr,
            SingularAttribute<? super T2, R> returnAttr) {

        // The query is typed on the Java type of returnAttr, so rows are returned as R, not T.
        Class<R> returnAttrJavaType = returnAttr.getJavaType();

        GETRequest getReq = new GETRequest(returnAttrJavaType);
        // The filter is on T's attribute, and the join through viaAttr connects the T rows to the
        // returned rows.
        getReq.and(new Criteria(entityJavaType, attr, attrValue)).join(entityJavaType, viaAttr);

        return getReq.getTypedResult(returnAttrJavaType);
    }

    public static <T extends IEntity, R extends IEntity, T1, R1> List<R> get(Class<T> entityJavaType,
            SingularAttribute<? super T, T1> attr, T1 attrValue, SingularAttribute<? super T, R> returnAttr,
            SingularAttribute<? super R, R1> returnAttrAttr, R1 returnAttrAttrValue) {

        // Rows of the related type R are returned, reached through returnAttr and filtered on both
        // sides.
        Class<R> returnJavaType = returnAttr.getJavaType();

        GETRequest getReq = new GETRequest(returnJavaType);
        getReq.and(
                new Criteria(entityJavaType, attr, attrValue).join(entityJavaType, returnAttr).and(returnJavaType,
                        returnAttrAttr, returnAttrAttrValue));
        return getReq.getTypedResult(returnJavaType);
    }

    /**
     * Find all instances of the named DOM object that meet the criteria.
     * 
     * @param metamodelDomObjectName Name of the DOM Object, for example: ENTITY_TYPE
     * @param criteria
     * @return List of objects that meet the criteria.
     */
    public static List<?> select(String metamodelDomObjectName, Criteria criteria) {
        // Untyped variant; the DOM object name selects the entity, so the caller must cast the
        // elements.
        GETRequest getReq = new GETRequest(metamodelDomObjectName);
        getReq.and(criteria);

        return getReq.getResult();
    }

    public static <T extends IEntity> List<T> select(Class<T> entityJavaType, Criteria criteria) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(criteria);

        return getReq.getTypedResult(entityJavaType);
    }

    public static <T extends IEntity> List<Record> selectRecords(Class<T> entityJavaType, Criteria criteria) {
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(criteria);
        // Returns Record rows instead of entity instances.
        return getReq.getRecords();
    }

    @SuppressWarnings("unchecked")
    public static <T extends IEntity> void delete(Class<T> entityJavaType, Criteria criteria) {
        // The cache is cleared before the bulk delete, and the GETRequest only selects which rows
        // the DELETE affects.
        invalidateOperationalCache(entityJavaType);

        DELETERequest delete = new DELETERequest(entityJavaType);
        GETRequest get = new GETRequest(entityJavaType, criteria);

        QueryDef.update(delete, get);
    }

    /**
     * Get metaClass name by a table name. Convert the table name <CODE>UPPER_CASE_WITH_UNDERSCORE</CODE> to <br>
     * <CODE>UpperCamelCase</CODE> Meta class name.
     * 
     * @param tableName rdb table name, like, <CODE>RDB_CHANGE_LOG</CODE>
     * @return The Meta class name like, <CODE>RdbChangeLog</CODE>
     */
    public static String getMetaClassNameByTableName(String tableName) {
        return StringUtil.convertUpperCaseUnderscoredToCamelCase(tableName);
    }

    public static void set(UPDATERequest request) {
        // The handler registers the new data under the request's result entity name.
        new UPDATERequestHandler(request).registerNew(request.getResultEntityName());
    }

    /**
     * Update entity using the update criteria and id from the update criteria. The updateCriteria MUST have only one
     * conditional criteria and it has to be for the id attribute of the entity. It also assumes that there is 1
     * attribute for the id
     * 
     * @param entityJavaType
     * @param updateCriteria Can be one predicate of e.criteria(id == SeqIdManager....)
     */
    @SuppressWarnings("unchecked")
    public static <T extends IEntity> void update(Class<T> entityJavaType, Criteria updateCriteria) {
        invalidateOperationalCache(entityJavaType);

        MetamodelHelper.EntityTypeExt mmType = MetamodelHelper.getEntityType(MetamodelHelper
                .getDomObjectName(entityJavaType));

        // Only a single id attribute is supported, because the loop below matches one parameter by
        // the id name.
        if (!mmType.type.hasSingleIdAttribute()) {
            throw new DAOException("Entity type [" + entityJavaType + "] has "
                    + mmType.type.getIdClassAttributes().size() + "id attributes");
        }

        String idName = MetamodelHelper.getIdAttribute(mmType.type).getName();

        // The first simple parameter named like the id is moved into a new selection criteria, and
        // every other parameter is kept as a value to write. For example, {id=5, status=X} selects
        // id=5 and sets status=X. Non-simple parameters are never treated as the id. The caller's
        // updateCriteria is modified.
        for (DAORequest.Parm parm : updateCriteria.getParameters()) {
            if (parm instanceof DAORequest.SimpleParm) {
                DAORequest.SimpleParm simpleParm = (DAORequest.SimpleParm) parm;
                if (simpleParm.getName().equals(idName)) {
                    Criteria selectCriteria = new Criteria();
                    selectCriteria.addParameter(parm);
                    // Removing the id parameter keeps the id from also being written as an update
                    // value.
                    updateCriteria.deleteParameter(parm);

                    update(entityJavaType, selectCriteria, updateCriteria);
                    return;
                }
            }
        }

        // Reached when no simple parameter names the id attribute.
        throw new DAOException("Failed to extract id condition");
    }

    /**
     * 
     * @param entityJavaType
     * @param selectCriteria
     * @param updateCriteria
     */
    @SuppressWarnings("unchecked")
    public static <T extends IEntity> void update(Class<T> entityJavaType, Criteria selectCriteria,
            Criteria updateCriteria) {
        // The cache is cleared first, so cached copies of the rows about to change are not served
        // afterwards.
        invalidateOperationalCache(entityJavaType);
        QueryDef.update(new UPDATERequest(entityJavaType, updateCriteria), new GETRequest(
                entityJavaType, selectCriteria));
    }

    /**
     * Update an entity by merging it into the persistence context.
     * 
     * @param entityJavaType
     * @param entity
     */
    @SuppressWarnings("unchecked")
    public static <T extends IEntity> void update(Class<T> entityJavaType, T entity) {
        // The cache is keyed by the entity's runtime class, and save clears it again.
        invalidateOperationalCache(entity.getClass());
        save(entity);
    }

    /**
     * Delete an entity through its entity manager.
     * 
     * @param entityJavaType
     * @param entity
     */
    public static <T extends IEntity> void delete(Class<T> entityJavaType, T entity) {
        invalidateOperationalCache(entity.getClass());
        EntityManager em = getEntityManager(entity.getClass());
        // JPA remove requires a managed instance; a detached entity makes it throw
        // IllegalArgumentException.
        em.remove(entity);

    }

    public static <T extends IEntity> void delete(T entity) {
        invalidateOperationalCache(entity.getClass());
        EntityManager em = getEntityManager(entity.getClass());
        em.remove(entity);

    }

    @SuppressWarnings("unchecked")
    public static <T extends IEntity> void save(T entity) {
        invalidateOperationalCache(entity.getClass());
        EntityManager em = getEntityManager(entity.getClass());
        // merge copies the state onto a managed instance, and the instance passed in stays
        // detached. Later changes to it are not tracked, because the returned managed copy is
        // discarded.
        em.merge(entity);
    }

    /**
     * select records with LockModeType.PESSIMISTIC_READ.
     * 
     * @param entityJavaType EntityType e.g. ProviderAccount.class
     * @param criteria
     * @return List of records in EntityType.class
     */
    public static <T extends IEntity> List<T> selectForUpdate(Class<T> entityJavaType, Criteria criteria) {
        GETRequest request = new GETRequest(entityJavaType);
        request.and(criteria);
        // A shared pessimistic lock is requested on the selected rows, so the query must run
        // inside an active transaction.
        request.setLockModeType(LockModeType.PESSIMISTIC_READ);
        return request.getTypedResult(entityJavaType);
    }

    /**
     * Counts the records for all records passed in criteria
     * 
     * @param entityJavaType
     * @param criteria
     * @return Number of matching records
     * 
     */
    public static <T extends IEntity> int count(Class<T> entityJavaType, Criteria criteria) {
        // count is applied to the caller's criteria object before it is added, so reusing that
        // criteria afterwards gives a count query.
        criteria.count(entityJavaType);
        GETRequest getReq = new GETRequest(entityJavaType);
        getReq.and(criteria);

        // The single result is expected to be a Number and is narrowed to int. A long count of
        // 2147483648 becomes -2147483648.
        return ((Number) getReq.getSingleResult()).intValue();
    }

    private static EntityManager getEntityManager(Class<? extends IEntity> entityJavaType) {
        // Each entity type may map to its own entity manager, so lookups always go through the
        // persistence context.
        PersistenceContext pc = PersistenceContext.getInstance();
        return pc.getEntityManager(entityJavaType);
    }

    protected static void invalidateOperationalCache(Class<? extends IEntity> entityJavaType) {
        PersistenceContext pc = PersistenceContext.getInstance();
        // Invalidation targets the cache of the entity manager that serves this type, so other
        // managers' caches are untouched.
        pc.invalidateOperationalCache(getEntityManager(entityJavaType));
    }

}
