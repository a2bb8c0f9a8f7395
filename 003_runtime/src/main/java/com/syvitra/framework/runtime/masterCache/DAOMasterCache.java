/*
 * Serves cached master data for one entity type by combining a local array of entities with a
 * distributed cache and keyed lookup entries. Id lookups go through getIndex, which turns an id
 * into an entity index using either a map or an array indexed by numeric id. That index then reads
 * from the local array or the distributed cache, depending on isLocal. Attribute-keyed lookups
 * first resolve an L3CacheEntry through the inherited getCacheEntry methods and then delegate to
 * it; a null entry gives an empty list or null. The constructor runs init() after the superclass
 * is set up, before any lookup.
 */
package com.syvitra.framework.runtime.masterCache;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

public final class DAOMasterCache extends DAOMasterCacheInit {
    public static final String FQCN = DAOMasterCache.class.getName();
    
    public static boolean TEST_IS_LOG_ALL_L3_ENTRY_IDS;
    
    public static boolean TEST_IS_BYPASS_CACHE;
    
    public static boolean LOADING_MASTER_DATA;
    
    public DAOMasterCache(Class<?> entityJavaType, int iEntityType) {
        super(entityJavaType, iEntityType);
        // init() runs only after the superclass constructor has returned, so it can rely on
        // whatever that constructor set up from entityJavaType and iEntityType.
        init();
    }
    
    public EntityManager getEntityManager() {
        // entityJavaType is cast to the raw Class type so that it fits the parameter type of
        // getEntityManager.
        return PersistenceContext.getInstance().getEntityManager((Class)entityJavaType);
    }
    
    public List<?> get() {
        // Copies into an ArrayList because the fixed-size list from Arrays.asList would throw
        // UnsupportedOperationException on removeAll.
        List<?> result = new ArrayList<>(Arrays.asList(localEntities));
        // Null slots in localEntities are empty entries and are dropped before the local list is
        // combined with the distributed cache by DAODistributedCache.get.
        result.removeAll(Collections.singleton(null));
        return DAODistributedCache.get(l2DistributedCache, result);
    }
    
    /**
     * The id is assumed to be the Primary Key
     * @param id
     * @return
     */
    public Object getSingle(Object id) {
        // An unknown or null id gives a null index, and then null is returned without touching
        // either store.
        Integer iEntity = getIndex(id);
        return iEntity != null ? getSingleByIndex(iEntity) : null;
    }
    
    //Returns null if there's no such Entity with given ID
    public Integer getIndex(Object id) {
        if (id == null) {
            return null;
        }
        
        Integer iEntity;
        // With isExt set, ids are looked up in a map, so they need not be numbers; otherwise they
        // index an array directly.
        if (isExt) {
            iEntity = entityIndexesByIdExt.get(id);
        } else {
            // In the array branch the id must be a Number, or this cast throws ClassCastException.
            int iId = ((Number)id).intValue();
            // An id at or beyond the array length, or a missing array, yields null rather than an
            // exception. For example, with a 10-slot array, id 12 gives null, and id 3 whose slot
            // holds Integer.MIN_VALUE also gives null below.
            iEntity = entityIndexesById != null && iId < entityIndexesById.length ? entityIndexesById[iId] : null;
        }
        //Integer.MIN_VALUE marks an empty slot
        return iEntity == null || iEntity == Integer.MIN_VALUE ? null : iEntity;
    }
    
    /**
     * 
     * @param iEntity
     * @return - returns the entity stored at the given index
     */
    public Object getSingleByIndex(Integer iEntity) {
        try {
            // isLocal decides which store holds the index, and the index is translated into a
            // local array position or a distributed index. A null local array yields null instead
            // of failing.
            return iEntity == null ? null : isLocal(iEntity) ? 
                    localEntities != null ? localEntities[getLocalIndex(iEntity)] : null :
                        l2DistributedCache.get(getDistributedIndex(iEntity));
        } catch (ArrayIndexOutOfBoundsException e) {
            // The stack trace is printed and the exception rethrown, so callers still see an
            // out-of-range index.
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * Reads one attribute for each entity index and skips null values, so the list can be shorter
     * than iEntities and its positions need not match the input.
     */
    public <T> List<T> get(Integer[] iEntities, SingularAttribute<?, T> returnAttr) {
        if (iEntities == null) {
            return new ArrayList<>();
        }

        // The getter serves entities held locally and iAttr serves entities in the distributed
        // cache; both are resolved once, outside the loop.
        Method getter = (Method)returnAttr.getJavaMember();
        int iAttr = DAODistributedCache.getAttrIndex(l2DistributedCache, returnAttr.getName());
        List<T> result = new ArrayList<>();
        for (Integer iEntity : iEntities) {
            T value = (T)getAttr(iEntity, iAttr, getter);
            if (value != null) {
                result.add(value);
            }
        }
        return result;
    }

    /**
     * 
     * @param iEntities
     * @param viaAttr
     * @param returnAttr
     * @return
     */
    public <T> List<T> getIndirect(Integer[] iEntities, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr) {
        if (iEntities == null) {
            return new ArrayList<>();
        }

        // Follows an association. For each entity, the foreign id is read from this cache, the
        // referenced entity is found in the target type's master cache, and returnAttr is read
        // there.
        Method getter = (Method)returnAttr.getJavaMember();
        DAOMasterCache viaDaoCache = getMasterCache(MetamodelHelper.getDomType(viaAttr).typeName);
        // The attribute index comes from the target cache's distributed store, because returnAttr
        // is read from that cache and not this one.
        int iAttr = DAODistributedCache.getAttrIndex(viaDaoCache.l2DistributedCache, returnAttr.getName());
        SingularAttribute<?, ?> viaForeignIdAttr = MetamodelHelper.getForeignIdAttrByAssocAttr((SingularAttribute) viaAttr);
        Method viaForeignIdGetter = (Method)viaForeignIdAttr.getJavaMember();
        // The foreign-id attribute belongs to this entity type, so its index is taken from this
        // cache's own distributed store.
        int iViaForeignIdAttr = DAODistributedCache.getAttrIndex(l2DistributedCache, viaForeignIdAttr.getName());
        List<T> result = new ArrayList<>();
        for (Integer iEntity : iEntities) {
            Object viaForeignId = getAttr(iEntity, iViaForeignIdAttr, viaForeignIdGetter);
            if (viaForeignId != null) {
                // A foreign id unknown to the target cache gives a null index, which getAttr turns
                // into null, so that entity is silently skipped.
                T value = (T)viaDaoCache.getAttr(viaDaoCache.getIndex(viaForeignId), iAttr, getter);
                if (value != null) {
                    result.add(value);
                }
            }
        }
        return result;
    }
    
    /**
     * Entities in the distributed cache are read one attribute at a time by index, while local
     * entities have the getter invoked on them by reflection.
     */
    private Object getAttr(Integer iEntity, int iAttr, Method getter) {
        if (iEntity == null) {
            return null;
        }

        if (!isLocal(iEntity)) {
            return l2DistributedCache.get(getDistributedIndex(iEntity), iAttr);
        }
        
        if (localEntities == null) {
            return null;
        }
        try {
            // An index that isLocal accepts but that falls outside the local array throws
            // ArrayIndexOutOfBoundsException; it is printed below and rethrown.
            return ReflectionUtil.invokeGetter(getter, localEntities[getLocalIndex(iEntity)]);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            throw e;
        }
    }
    
    public <T> T getSingle(Object id, SingularAttribute<?, T> returnAttr) {
        // A null or unknown id flows through getIndex as null, so getAttr returns null.
        return (T)getAttr(getIndex(id), DAODistributedCache.getAttrIndex(l2DistributedCache, returnAttr.getName()), (Method)returnAttr.getJavaMember());
    }
    
    /**
     * The overloads from here on only choose an L3CacheEntry from the given attributes or names
     * and pass the keys, in the same order as those attributes, to the private helpers at the end.
     */
    public List<?> get(SingularAttribute attr) {
        return get(getCacheEntry(attr));
    }

    public List<?> get(String attrName) {
        return get(getCacheEntry(attrName));
    }

    
    public <T> List<T> get(SingularAttribute attr, SingularAttribute<?, T> returnAttr) {
        return getAttr(getCacheEntry(attr), returnAttr);
    }
    
    public List<?> get(SingularAttribute attr, Object key) {
        return get(getCacheEntry(attr), key);
    }
    
    public List<?> get(String attrName, Object key) {
        return get(getCacheEntry(attrName), key);
    }
    
    public Object getSingle(SingularAttribute attr, Object key) {
        return getSingle(getCacheEntry(attr), key);
    }
    
    public Object getSingle(String attrName, Object key) {
        return getSingle(getCacheEntry(attrName), key);
    }

    public <T> List<T> get(SingularAttribute attr, Object key, SingularAttribute<?, T> returnAttr) {
        return getAttr(getCacheEntry(attr), returnAttr, key);
    }
    
    public <T> T getSingle(SingularAttribute attr, Object key, SingularAttribute<?, T> returnAttr) {
        return getSingleAttr(getCacheEntry(attr), returnAttr, key);
    }

    public <T> List<T> get(SingularAttribute attr1, Object key1, SingularAttribute<?, T> viaAttr, SingularAttribute<?, T> returnAttr) {
        return getAttrIndirect(getCacheEntry(attr1), viaAttr, returnAttr, key1);
    }

    public <T> T getSingle(SingularAttribute attr1, Object key1, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr) {
        return getSingleAttrIndirect(getCacheEntry(attr1), viaAttr, returnAttr, key1);
    }

    /**
     * The two attributes form a composite key, and key1 and key2 must be given in the same order
     * as attr1 and attr2.
     */
    public List<?> get(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2) {
        return get(getCacheEntry(attr1, attr2), key1, key2);
    }
    
    public List<?> get(String attrName1, Object key1, String attrName2, Object key2) {
        return get(getCacheEntry(attrName1, attrName2), key1, key2);
    }
    
    public Object getSingle(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2) {
        return getSingle(getCacheEntry(attr1, attr2), key1, key2);
    }
    
    public Object getSingle(String attrName1, Object key1, String attrName2, Object key2) {
        return getSingle(getCacheEntry(attrName1, attrName2), key1, key2);
    }

    public <T> List<T> get(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute<?, T> returnAttr) {
        return getAttr(getCacheEntry(attr1, attr2), returnAttr, key1, key2);
    }
    
    public <T> T getSingle(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute<?, T> returnAttr) {
        return getSingleAttr(getCacheEntry(attr1, attr2), returnAttr, key1, key2);
    }
    
    public <T> List<T> get(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr) {
        return getAttrIndirect(getCacheEntry(attr1, attr2), viaAttr, returnAttr, key1, key2);
    }

    public <T> T getSingle(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr) {
        return getSingleAttrIndirect(getCacheEntry(attr1, attr2), viaAttr, returnAttr, key1, key2);
    }

    public List<?> get(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute attr3, Object key3) {
        return get(getCacheEntry(attr1, attr2, attr3), key1, key2, key3);
    }
    
    public List<?> get(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute attr3, Object key3, SingularAttribute attr4, Object key4) {
        return get(getCacheEntry(attr1, attr2, attr3, attr4), key1, key2, key3, key4);
    }
    
    public List<?> get(String attrName1, Object key1, String attrName2, Object key2, String attrName3, Object key3) {
        return get(getCacheEntry(attrName1, attrName2, attrName3), key1, key2, key3);
    }
    
    public Object getSingle(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute attr3, Object key3) {
        return getSingle(getCacheEntry(attr1, attr2, attr3), key1, key2, key3);
    }
    
    public Object getSingle(String attrName1, Object key1, String attrName2, Object key2, String attrName3, Object key3) {
        return getSingle(getCacheEntry(attrName1, attrName2, attrName3), key1, key2, key3);
    }
    
    public Object getLast(SingularAttribute condAttr, Object condValue, 
                          SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, 
                          SingularAttribute ceilingAttr, Object ceilingValue) {
        // The condition value comes first, then the two keys, then the ceiling value, matching the
        // attribute order given to getCacheEntryLast.
        return getSingle(getCacheEntryLast(condAttr, attr1, attr2, ceilingAttr), condValue, key1, key2, ceilingValue);
    }

    public <T> List<T> get(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute attr3, Object key3, SingularAttribute<?, T> returnAttr) {
        return getAttr(getCacheEntry(attr1, attr2, attr3), returnAttr, key1, key2, key3);
    }
    
    public <T> T getSingle(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute attr3, Object key3, SingularAttribute<?, T> returnAttr) {
        return getSingleAttr(getCacheEntry(attr1, attr2, attr3), returnAttr, key1, key2, key3);
    }
    
    public <T> List<T> get(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute attr3, Object key3, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr) {
        return getAttrIndirect(getCacheEntry(attr1, attr2, attr3), viaAttr, returnAttr, key1, key2, key3);
    }

    public <T> T getSingle(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, SingularAttribute attr3, Object key3, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr) {
        return getSingleAttrIndirect(getCacheEntry(attr1, attr2, attr3), viaAttr, returnAttr, key1, key2, key3);
    }

    public List<?> get(SingularAttribute viaAttr, SingularAttribute viaCondAttr, Object viaCondValue) {
        // The (String[]) null cast selects the varargs getCacheEntryVia overload with no extra key
        // attributes, so viaCondValue is the only key.
        return get(getCacheEntryVia(viaAttr, viaCondAttr, (String[])null), viaCondValue);
    }

    public Object getSingle(SingularAttribute viaAttr, SingularAttribute viaCondAttr, Object viaCondKey) {
        return getSingle(getCacheEntryVia(viaAttr, viaCondAttr, (String[])null), viaCondKey);
    }

    public <T> List<T> get(SingularAttribute viaAttr, SingularAttribute viaCondAttr, Object viaCondKey, SingularAttribute<?, T> returnAttr) {
        return getAttr(getCacheEntryVia(viaAttr, viaCondAttr, (String[])null), returnAttr, viaCondKey);
    }
    
    public <T> T getSingle(SingularAttribute viaAttr, SingularAttribute viaCondAttr, Object viaCondKey, SingularAttribute<?, T> returnAttr) {
        return getSingleAttr(getCacheEntryVia(viaAttr, viaCondAttr, (String[])null), returnAttr, viaCondKey);
    }

    public List<?> get(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, 
                       SingularAttribute viaAttr, SingularAttribute viaCondAttr, Object viaCondKey) {
        // When attr2 is null the entry is built on attr1 alone, and key2 is not passed to the
        // entry.
        return attr2 != null 
                  ? get(getCacheEntryVia(viaAttr, viaCondAttr, attr1, attr2), key1, key2, viaCondKey)
                  : get(getCacheEntryVia(viaAttr, viaCondAttr, attr1), key1, viaCondKey);
    }
    
    public Object getSingle(SingularAttribute attr1, Object key1, SingularAttribute attr2, Object key2, 
                       SingularAttribute viaAttr, SingularAttribute viaCondAttr, Object viaCondKey) {
        // This follows the same attr2 null check as the list form, so key2 is dropped when attr2
        // is null.
        return attr2 != null 
                ? getSingle(getCacheEntryVia(viaAttr, viaCondAttr, attr1, attr2), key1, key2, viaCondKey)
                : getSingle(getCacheEntryVia(viaAttr, viaCondAttr, attr1), key1, viaCondKey);
    }

    public List<?> getLinked(SingularAttribute srcAttr, SingularAttribute tgtAttr, Object key) {
        // Builds a linked entry with no via attribute and no condition attribute, so key is the
        // only lookup value.
        return get(getCacheEntryLinked(srcAttr, tgtAttr, null, null, false, (String[])null), key);
    }
    
    public Object getSingleLinked(SingularAttribute srcAttr, SingularAttribute tgtAttr, Object key) {
        return getSingle(getCacheEntryLinked(srcAttr, tgtAttr, null, null, false, (String[])null), key);
    }
    
    public List<?> getLinked(SingularAttribute srcAttr, SingularAttribute tgtAttr, SingularAttribute condAttr, Object key, Object condKey, boolean isTgtCond) {
        // condKey is passed after key, in the same order as the entry is built from srcAttr and
        // then condAttr; isTgtCond is handed straight to getCacheEntryLinked.
        return get(getCacheEntryLinked(srcAttr, tgtAttr, null, condAttr, isTgtCond, (String[])null), key, condKey); 
    }
    
    /**
     * Return single matched linkedAttr linked to a given attr
     * 
     * @param srcAttr
     * @param tgtAttr
     * @param condAttr
     * @param key
     * @param condKey
     * @param isTgtCond
     * @return
     */
    public Object getSingleLinked(SingularAttribute srcAttr, SingularAttribute tgtAttr, SingularAttribute condAttr, Object key, Object condKey, boolean isTgtCond) {
        return getSingle(getCacheEntryLinked(srcAttr, tgtAttr, null, condAttr, isTgtCond, (String[])null), key, condKey);
    }
    
    public List<?> getLinked(SingularAttribute srcAttr, SingularAttribute tgtAttr, SingularAttribute viaAttr, SingularAttribute viaCondAttr, Object key, Object viaCondKey, boolean isTgtCond) {
        // Same as the conditional form above, but the condition is taken through viaAttr and
        // viaCondAttr, with viaCondKey as the second key.
        return get(getCacheEntryLinked(srcAttr, tgtAttr, viaAttr, viaCondAttr, isTgtCond, (String[])null), key, viaCondKey);
    }
    
    public Object getSingleLinked(SingularAttribute srcAttr, SingularAttribute tgtAttr, SingularAttribute viaAttr, SingularAttribute viaCondAttr, Object key, Object viaCondKey, boolean isTgtCond) {
        return getSingle(getCacheEntryLinked(srcAttr, tgtAttr, viaAttr, viaCondAttr, isTgtCond, (String[])null), key, viaCondKey);
    }
    
    /**
     * A null entry yields a new empty list rather than null, so callers can iterate without a null
     * check; the keys reach the entry as one array.
     */
    private List<?> get(L3CacheEntry l3CacheEntry, Object... key) {
        return l3CacheEntry != null ? l3CacheEntry.get(key) : new ArrayList<>();
    }
    
    /**
     * A null entry yields null here, just as a missing match does.
     */
    private Object getSingle(L3CacheEntry l3CacheEntry, Object... key) {
        return l3CacheEntry != null ? l3CacheEntry.getSingle(key) : null;
    }
    
    private <T> List<T> getAttr(L3CacheEntry l3CacheEntry, SingularAttribute<?, T> returnAttr, Object... key) {
        return l3CacheEntry != null ? l3CacheEntry.getAttr(returnAttr, key) : new ArrayList<>();
    }
    
    private <T> List<T> getAttrIndirect(L3CacheEntry l3CacheEntry, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr, Object... key) {
        return l3CacheEntry != null ? l3CacheEntry.getAttrIndirect(viaAttr, returnAttr, key) : new ArrayList<>();
    }
    
    private <T> T getSingleAttr(L3CacheEntry l3CacheEntry, SingularAttribute<?, T> returnAttr, Object... key) {
        return l3CacheEntry != null ? l3CacheEntry.getSingleAttr(returnAttr, key) : null;
    }
    
    private <T> T getSingleAttrIndirect(L3CacheEntry l3CacheEntry, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr, Object... key) {
        return l3CacheEntry != null ? l3CacheEntry.getSingleAttrIndirect(viaAttr, returnAttr, key) : null;
    }
    
    public Method getGetter(String attrName) {
        // The entity's own getter is tried first, after the name has been mapped by
        // getUseAttrName.
        Method getter = getGetter(attrName, entityJavaType);
        if (getter != null) {
            return getter;
        }
        
        // A dotted name ending in ".cobrandId" with no getter of its own, for example
        // "store.cobrandId", is answered by the entity's own cobrandId getter. If that getter is
        // also absent, the recursive call returns null.
        if (attrName.endsWith(".cobrandId")) {
            //Fall back to the entity's own cobrandId getter
            return getGetter("cobrandId");
        }
        
        return null;
    }
    
    private Method getGetter(String attrName, Class<?> entityJavaType) {
        return MetamodelHelper.getGetter(ReflectionUtil.getGetterName(getUseAttrName(attrName, entityJavaType)), entityJavaType, false);
    }
    
    private String getUseAttrName(String attrName, Class<?> entityJavaType) {
        // For an association attribute, the foreign-id attribute name is used instead, so the
        // resulting getter reads the stored id and not the associated object.
        Attribute<?,?> attr = entityType.getAttribute(attrName);
        return attr != null && MetamodelHelper.isAssociation(attr) ? MetamodelHelper.getForeignIdAttrNameByAssocAttrName(attrName) : attrName;
    }
    
    public static void enable() {
        // IS_ENABLE is static, so enabling it applies to every master cache at once.
        IS_ENABLE = true;
    }
    
    public static MetamodelHelper.EntityTypeExt[] getEntityTypesByIndex() {
        // The array is sized by the number of entries and each entry's index is used as its slot,
        // so the indexes must run from 0 to n-1 without gaps; an index of n or more throws.
        int n = DAOMasterCacheEntries.ENTITY_TYPE_INDEXES_BY_TYPE_NAME.size();
        MetamodelHelper.EntityTypeExt[] entityTypes = new MetamodelHelper.EntityTypeExt[n];
        for (Map.Entry<String, Integer> entry : DAOMasterCacheEntries.ENTITY_TYPE_INDEXES_BY_TYPE_NAME.entrySet()) {
            entityTypes[entry.getValue()] = MetamodelHelper.getEntityType(entry.getKey());
        }
        return entityTypes;
    }

}
