/*
 * Caches entity instances per entity class, keyed by id, so repeated query results reuse the same
 * objects; for projection queries it also builds entity shells whose listed attributes are kept in
 * per-attribute value arrays. The static get methods fetch the cache for a type from the
 * PersistenceContext, run the JPA Query and pass the raw result list to EntityTypeCache, falling
 * back to the raw list when the context returns no cache. EntityTypeCache maps each result row to
 * an entity slot, grows its entity array, swaps in or creates the cached instances, then fills
 * attribute values. EntityTypeCacheDef, built from the metamodel and a static getAttributeOrdinals
 * string, decides which attributes go into value arrays and which are set through setters.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.base.entity.EntityBase;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Query;
import javax.persistence.metamodel.Attribute;

public final class DAOOperationalCache
{

   public static final String FQCN = DAOOperationalCache.class.getName();

   public static boolean IS_ENABLE;

   /**
    * When true, setValues logs each projected attribute name and its values through
    * MessageController.
    */
   public static boolean IS_LOG;

   public static void enable()
   {
      IS_ENABLE = true;
   }

   /**
    * One EntityTypeCache per entity class, created on first use by ensureEntityTypeCache; nothing
    * in this class removes an entry.
    */
   private Map<Class<?>, EntityTypeCache<?>> entityTypeCaches = new HashMap<Class<?>, EntityTypeCache<?>>();

   public DAOOperationalCache()
   {
   }

   /**
    * Returns null when no query has yet created a cache for the class; unlike
    * ensureEntityTypeCache it never adds one.
    */
   @SuppressWarnings("unchecked")
   private <E extends IEntity> EntityTypeCache<E> getEntityTypeCache(Class<E> entityJavaType)
   {
      return (EntityTypeCache<E>)entityTypeCaches.get(entityJavaType);
   }

   @SuppressWarnings("unchecked")
   private <E extends IEntity> EntityTypeCache<E> ensureEntityTypeCache(Class<E> entityJavaType)
   {
      EntityTypeCache<E> cache = (EntityTypeCache<E>)entityTypeCaches.get(entityJavaType);
      if (cache == null)
      {
         cache = new EntityTypeCache<E>(entityJavaType);
         entityTypeCaches.put(entityJavaType, cache);
      }
      return cache;
   }

   /**
    * Looks up an already cached instance by id; null when the class has no cache yet or the id has
    * not appeared in any result cached so far.
    */
   public <E extends IEntity> E get(Class<E> entityJavaType, Object id)
   {
      EntityTypeCache<E> cache = getEntityTypeCache(entityJavaType);
      return cache != null ? cache.get(id) : null;
   }

   /**
    * Single-type entry point: the context decides whether an operational cache exists for the
    * type, and without one the query simply runs uncached.
    */
   public static List<?> get(Class<? extends IEntity> entityJavaType, Query query, int iQueryDef, String... attrNames)
   {
      DAOOperationalCache operationalCache = (DAOOperationalCache)PersistenceContext.getInstance().getOperationalCache(
         entityJavaType);
      if (operationalCache != null)
      {
         return operationalCache.ensureEntityTypeCache(entityJavaType).get(query, iQueryDef, attrNames);
      }
      else
      {
         return query.getResultList();
      }
   }

   /**
    * Handles queries that select several entity types per row: each type's column goes through its
    * own cache, then the per-type lists are zipped back into Object[n] rows. The query runs at
    * most once, since queryResult is reused for every type; aggregate queries and types without a
    * cache or cache definition take the raw result unchanged.
    */
   @SuppressWarnings("unchecked")
   public static List<?> get(Class<? extends IEntity>[] entityJavaTypes, Query query, int iQueryDef, boolean isAggregateQuery, String[][] attrNames)
   {
      int n = entityJavaTypes.length;
      List result = null;
      List<?> typeResult;
      List<?> queryResult = null;
      boolean isProjection = attrNames != null && attrNames.length > 0;
      int iId = -1;
      for (int i = 0; i < n; i++)
      {
         DAOOperationalCache operationalCache = (DAOOperationalCache)PersistenceContext.getInstance().getOperationalCache(
            entityJavaTypes[i]);
         EntityTypeCache<?> cache = operationalCache != null ? operationalCache.ensureEntityTypeCache(entityJavaTypes[i])
            : null;
         if (cache != null && cache.def != null && !isAggregateQuery)
         {
            if (queryResult == null)
            {
               queryResult = (List<?>)query.getResultList();
            }

            // For projections the id column is found by name among this type's selected
            // attributes, and getIdIndex throws DAOException if the id is not selected.
            if (isProjection)
            {
               iId = isProjection ? cache.def.getIdIndex(attrNames[i]) : -1;
            }

            typeResult = cache.get(queryResult, iId, isProjection, isProjection ? attrNames[i] : null);
         }
         else
         {
            typeResult = queryResult != null ? queryResult : (queryResult = (List<?>)query.getResultList());
         }

         // With one type the list is returned as is; with several, the first type allocates one
         // Object[n] row per entry and later types fill column i of those same rows, so every
         // type's list must have the same length, as checked below.
         if (n == 1)
         {
            result = typeResult;
         }
         else if (i == 0)
         {
            result = new ArrayList();
            for (Object entry : typeResult)
            {
               Object[] array = new Object[n];
               array[0] = entry;
               result.add(array);
            }
         }
         else
         {
            if (typeResult.size() != result.size())
            {
               throw new RuntimeException("Type result size " + typeResult.size()
                  + " !=  result size " + result.size());
            }

            int iEntry = 0;
            for (Object entry : typeResult)
            {
               ((Object[])result.get(iEntry++))[i] = entry;
            }
         }
      }

      return result;
   }

   /**
    * Per-class store: iEntitiesById gives each distinct id a slot index, entities[slot] holds the
    * shared instance, and valuesByIAttrAndIEntity[iAttr][slot] holds projected values of
    * attributes listed in the definition's ordinals.
    */
   public class EntityTypeCache<E extends IEntity>
   {
      private EntityTypeCacheDef<E> def;

      private Map<Object, Integer> iEntitiesById = new HashMap<Object, Integer>();

      private E[] entities;

      /**
       * One array per attribute ordinal, each indexed by entity slot and allocated lazily in
       * getValuesByIEntity; null when the type has no definition or no ordinals.
       */
      private Object[] valuesByIAttrAndIEntity;

      @SuppressWarnings("unchecked")
      private EntityTypeCache(Class<E> entityJavaType)
      {
         def = (EntityTypeCacheDef<E>)MetamodelHelper.getEntityType(entityJavaType).opValueCacheDef;
         valuesByIAttrAndIEntity = def != null && def.attrNames != null ? new Object[def.attrNames.length]
            : null;
      }

      public E get(Object id)
      {
         Integer iEntity = iEntitiesById.get(id);
         return iEntity != null ? entities[iEntity] : null;
      }

      public List<?> get(Query query, int iQueryDef, String... attrNames)
      {
         boolean isProjection = attrNames != null && attrNames.length > 0;
         // For projections the id is located by name among the selected attributes, so a
         // projection that does not select the id fails with DAOException.
         return get((List<?>)query.getResultList(), isProjection ? def.getIdIndex(attrNames) : -1, isProjection, attrNames);
      }

      /**
       * Rows count as arrays if the first row is one, and a full-entity result made of array rows
       * comes back untouched. Otherwise a projection yields a new list of cached entities, while a
       * full-entity result list is modified in place so its elements become the cached instances;
       * empty input gives an empty list for projections or the input list itself.
       */
      public List<?> get(List<?> entries, int iId, boolean isProjection, String... attrNames)
      {
         int nEntries = entries.size();
         boolean isArray = nEntries > 0 ? entries.get(0).getClass().isArray() : false;
         if (!isProjection && isArray)
         {
            return entries;
         }
         else
         {
            List<E> result;
            if (isProjection)
            {
               result = new ArrayList<E>();
            }
            else
            {
               result = (List<E>)entries;
            }

            if (nEntries != 0)
            {
               get(result, entries, nEntries, iId, attrNames, isArray, isProjection);
            }

            return result;
         }
      }

      /**
       * Order matters: slots must be assigned before the entity array is grown to cover them, and
       * entities must exist before setValues writes attribute values onto or for them.
       */
      private void get(List<E> result, List<?> entries, int nEntries, int iId,
         String[] attrNames, boolean isArray, boolean isProjection)
      {
         List<Object[]> arrayEntries = isArray ? (List<Object[]>)entries : null;

         // Note: more than one entry may be associated to the same entity (as in case of joins)
         int[] iEntityByListIndex = new int[nEntries];

         // Process the list of entries to map each entry to the corresponding entity
         int nEntities = createIEntitiesByIEntryMap(iEntityByListIndex, nEntries,
            entries, arrayEntries, iId, isArray, isProjection);

         ensureNumberOfEntities(nEntities);

         setEntities(result, nEntries, iEntityByListIndex, isProjection);

         if (isProjection)
         {
            setValues(attrNames, nEntities, entries, arrayEntries, nEntries,
               iEntityByListIndex, isArray);
         }
      }

      /**
       * For full entities, the first time a slot is seen the loaded object becomes the cached one,
       * and later results for that id are replaced by it, so callers see one instance per id. For
       * projections an empty instance is created by reflection, EntityBase instances are bound to
       * this cache and slot via initCached, and rows sharing an id yield the same instance
       * repeated in the result.
       */
      @SuppressWarnings("unchecked")
      private void setEntities(List<E> result, int nEntries, int[] iEntityByListIndex,
         boolean isProjection)
      {
         for (int iEntry = 0; iEntry < nEntries; iEntry++)
         {
            int iEntity = iEntityByListIndex[iEntry];
            E entity = entities[iEntity];
            if (!isProjection)
            {
               if (entity == null)
               {
                  entities[iEntity] = result.get(iEntry);
               }
               else
               {
                  result.set(iEntry, entity);
               }
            }
            else
            {
               if (entity == null)
               {
                  entity = ReflectionUtil.createInstance(def.entityJavaType);
                  if (entity instanceof EntityBase) ((EntityBase)entity).initCached(this, iEntity);
                  entities[iEntity] = entity;
               }

               result.add(entity);
            }
         }
      }

      /**
       * The id comes from the entity's id getter, from column iId of an array row, or, for a
       * single-column projection, from the row itself. New ids get consecutive slots starting at
       * the current array length: with entities of length 3 and ids A (new), B (slot 1), A, the
       * slots are 3, 1, 3 and the method returns 4.
       */
      private int createIEntitiesByIEntryMap(int[] iEntityByListIndex, int nEntries,
         List<?> entries, List<Object[]> arrayEntries, int iId, boolean isArray, boolean isProjection)
      {
         int nEntities = entities != null ? entities.length : 0;

         // For each entry in the list of entries, find the mapping index for the corresponding entity
         for (int iEntry = 0; iEntry < nEntries; iEntry++)
         {
            // Get the ID of the current entry
            Object id = !isProjection ? ReflectionUtil.invokeGetter(def.idGetter, entries
               .get(iEntry)) : isArray ? arrayEntries.get(iEntry)[iId] : entries.get(iEntry);

            // Get the mapped index, or the next free index for a new ID
            int iEntity = getEntityIndex(id, nEntities);

            // If the index is greater than the entities count, increase
            // the count and mark the index as used
            if (iEntity > nEntities - 1)
            {
               nEntities++;
            }

            iEntityByListIndex[iEntry] = iEntity;
         }

         return nEntities;
      }

      /**
       * Grows only; new trailing slots stay null until setEntities fills them, and a fresh array
       * is created with the entity class as its element type.
       */
      public void ensureNumberOfEntities(int nEntities)
      {
         if (entities == null)
         {
            entities = ArrayUtil.createArray(def.entityJavaType, nEntities);
         }
         else if (nEntities > entities.length)
         {
            entities = Arrays.copyOfRange(entities, 0, nEntities);
         }
      }

      /**
       * Reads a projected value by slot and attribute ordinal; null when no value array exists yet
       * for that ordinal.
       */
      @SuppressWarnings("unchecked")
      public <T> T getValue(Class<T> javaType, int iEntity, int iAttr)
      {
         T[] values;
         return (values = (T[])valuesByIAttrAndIEntity[iAttr]) != null ? values[iEntity] : null;
      }

      /**
       * pAttr is the column position in the result row, while iAttr is the ordinal from the
       * definition. A path such as "address.city" is reduced to "city" before lookup. Ordinal
       * attributes go to per-slot value arrays, other attributes with a setter are written onto
       * the entity, and null names or names matching neither are skipped.
       */
      private void setValues(String[] attrNames, int nEntities, List<?> entries,
         List<Object[]> arrayEntries, int nEntries, int[] iEntityByListIndex, boolean isArray)
      {
         if (IS_LOG)
         {
            MessageController.log(FQCN, 1000L, "OP CACHE [" + def.entityJavaType.getSimpleName()
               + "]", 10);
         }
         int nAttrs = attrNames.length;
         for (int pAttr = 0; pAttr < nAttrs; pAttr++)
         {
            String attrName = attrNames[pAttr];
            if (attrName != null)
            {
               int i = attrName.lastIndexOf(".");
               if (i != -1)
               {
                  attrName = attrName.substring(i + 1);
               }
               if (IS_LOG)
               {
                  MessageController.logInline(FQCN, 1001L, "OP CACHE ATTR [" + attrName
                     + "] VALUES [", 10);
               }
               Integer iAttr = def.attrOrdinalsByName.get(attrName);
               if (iAttr == null)
               {
                  Method setter = def.attrSettersByName.get(attrName);
                  if (setter != null)
                  {
                     setValue(setter, pAttr, entries, arrayEntries, nEntries,
                        iEntityByListIndex, isArray);
                  }
               }
               else
               {
                  Class javaType = def.attrJavaTypes[iAttr];
                  // Primitive types are wrapped, for example int to Integer, because the value
                  // array is a T[] that must hold objects.
                  if (javaType.isPrimitive())
                  {
                     javaType = SimpleTypeUtil.wrap(javaType);
                  }
                  setValue(javaType, pAttr, getValuesByIEntity(javaType, iAttr, nEntities),
                     entries, arrayEntries, nEntries, iEntityByListIndex, isArray);
               }
               if (IS_LOG)
               {
                  MessageController.log(FQCN, 1002L, "]", 10);
               }
            }
         }
      }

      /**
       * A row that is not an array is itself the value; when several rows map to one slot, the
       * last row's value is the one kept.
       */
      private <T> void setValue(Method attrSetter, int pAttr, List<?> entries,
         List<Object[]> arrayEntries, int nEntries, int[] iEntityByListIndex, boolean isArray)
      {
         for (int iEntry = 0; iEntry < nEntries; iEntry++)
         {
            Object value = isArray ? arrayEntries.get(iEntry)[pAttr] : entries.get(iEntry);
            if (IS_LOG)
            {
               MessageController.logInline(FQCN, 1003L, " " + value, 10);
            }
            ReflectionUtil.invokeSetter(attrSetter, entities[iEntityByListIndex[iEntry]], value);
         }
      }

      private <T> void setValue(Class<T> attrJavaType, int pAttr, T[] valuesByIEntity,
         List<?> entries, List<Object[]> arrayEntries, int nEntries, int[] iEntityByListIndex,
         boolean isArray)
      {
         for (int iEntry = 0; iEntry < nEntries; iEntry++)
         {
            Object value = isArray ? arrayEntries.get(iEntry)[pAttr] : entries.get(iEntry);
            if (IS_LOG)
            {
               MessageController.logInline(FQCN, 1004L, " " + value, 10);
            }
            // Rows that share a slot overwrite each other here as well, so the last row wins.
            valuesByIEntity[iEntityByListIndex[iEntry]] = (T)value;
         }
      }

      /**
       * Creates or grows the array for this ordinal to nEntities slots and stores it back, since
       * copyOfRange returns a new array that getValue must see.
       */
      @SuppressWarnings("unchecked")
      private <T> T[] getValuesByIEntity(Class<T> attrJavaType, int iAttr, int nEntities)
      {
         T[] valuesByIEntity = (T[])valuesByIAttrAndIEntity[iAttr];

         if (valuesByIEntity == null)
         {
            valuesByIEntity = ArrayUtil.createArray(attrJavaType, nEntities);
            valuesByIAttrAndIEntity[iAttr] = valuesByIEntity;
         }
         else if (nEntities > valuesByIEntity.length)
         {
            valuesByIEntity = Arrays.copyOfRange(valuesByIEntity, 0, nEntities);
            valuesByIAttrAndIEntity[iAttr] = valuesByIEntity;
         }

         return valuesByIEntity;
      }

      // Get the entity index of the current ID, and in
      // case it is not mapped, use the passed in index
      private int getEntityIndex(Object id, int nEntities)
      {
         // Check whether entity with the current ID has been mapped
         Integer iEntity = iEntitiesById.get(id);
         if (iEntity == null)
         {
            iEntity = Integer.valueOf(nEntities);
            iEntitiesById.put(id, iEntity);
         }

         return iEntity;
      }
   }

   /**
    * Builds the definition from the entity class's static getAttributeOrdinals method, looked up
    * by reflection with no parameters.
    */
   public static <E extends IEntity> EntityTypeCacheDef<E> getEntityTypeCacheDef(MetamodelHelper.EntityTypeExt entityType,
      Class<E> entityJavaType)
   {
      return new EntityTypeCacheDef<E>(entityType, entityJavaType,
         ReflectionUtil.getMethod(entityJavaType, "getAttributeOrdinals", false, new Class[0]));
   }

   /**
    * Describes, for one entity class, which attributes are kept in value arrays by ordinal, the
    * setters for the remaining attributes, and how to read and name the id.
    */
   public static class EntityTypeCacheDef<E extends IEntity>
   {
      private Class<E> entityJavaType;

      private Class<?>[] attrJavaTypes;

      private String[] attrNames;

      private Map<String, Integer> attrOrdinalsByName = new HashMap<String, Integer>();

      private Map<String, Method> attrSettersByName = new HashMap<String, Method>();

      private Method idGetter;

      private String idName;

      public EntityTypeCacheDef(MetamodelHelper.EntityTypeExt entityType, Class<E> entityJavaType,
         Method attrOrdinalsGetter)
      {
         this.entityJavaType = entityJavaType;
         this.idGetter = MetamodelHelper.getIdGetter(entityJavaType);
         this.idName = MetamodelHelper.getEntityIdName(entityType.typeName);

         // The ordinals string is comma separated; without the getter the definition has no
         // ordinals, so every metamodel attribute is handled through a setter.
         String[] attrOrdinals = attrOrdinalsGetter == null ? new String[0]
            : ((String)ReflectionUtil.invokeStatic(attrOrdinalsGetter)).split(",");
         int nAttrs = attrOrdinals.length;
         int pAttr;
         String[] split;
         String attrName;
         attrNames = new String[nAttrs];
         attrJavaTypes = new Class[nAttrs];
         int iAttr = 0;
         for (pAttr = 0; pAttr < nAttrs; pAttr++)
         {
            // From an ordinal entry such as "lastName +5", remove
            // the beginning and ending spaces;
            // split into two tokens such as "lastName" and "+5";
            // get the attr name "lastName" (split[0]), and
            // ignore the "+5" (split[1]) because we use array indexes
            // to order the attributes
            split = attrOrdinals[pAttr].replaceAll("^\\s+|\\s+$", "").split(" ");

            // Get the attribute name
            attrName = split[0];

            // Set attr name
            attrNames[iAttr] = attrName;

            // Set attr ordinal
            attrOrdinalsByName.put(attrName, iAttr);

            // Set attr java type
            if (entityType.getAttribute(attrName) != null)
            {
               // Names absent from the metamodel keep a null Java type in attrJavaTypes.
               attrJavaTypes[iAttr] = MetamodelHelper.getAttributeJavaType(entityType
                  .getAttribute(attrName));
            }

            iAttr++;
         }

         // Collect the setters of the attrs that are not in the ordinals list
         for (Attribute<?, ?> attr : entityType.type.getAttributes())
         {
            attrName = attr.getName();
            // Setter names are "set" plus the capitalized attribute name with the attribute's Java
            // type as parameter, so firstName of type String gives setFirstName(String).
            if (!attrOrdinalsByName.containsKey(attrName))
            {
               attrSettersByName.put(attrName, ReflectionUtil.getMethod(entityJavaType, "set"
                  + PathNameUtil.capitalizeFirst(attrName), new Class[] { attr.getJavaType() }));
            }
         }
      }

      /**
       * Returns the first position whose name equals the id name, so id name "id" in {"name",
       * "id"} gives 1; throws DAOException when the id is absent.
       */
      public int getIdIndex(String[] attrNames)
      {
         int n = attrNames.length;
         for (int i = 0; i < n; i++)
         {
            if (idName.equals(attrNames[i]))
            {
               return i;
            }
         }

         throw new DAOException("Id index not found");
      }

   }
}
