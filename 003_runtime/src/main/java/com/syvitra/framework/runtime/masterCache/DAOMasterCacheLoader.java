/*
 * Fills each entity type's master cache, either from the database or from previously serialized
 * static maps, and keeps it current afterwards. The static load, loadDeltas and loadBlobs walk the
 * entity types in index order and call the per-instance full, delta or blob reload on each
 * DAOMasterCache, then rebuild the shared L3CacheLoader. Per instance, a Loader receives rows
 * through addRow and gives each row a position in entityIndexes. It records id to position in
 * either a dense int array or a map, and builds the entity into local storage or the distributed
 * L2 cache. A full load has to come before any delta, because a delta reuses the indexes, count
 * and lastLoadedTime that the full load leaves behind.
 */
package com.syvitra.framework.runtime.masterCache;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.annotation.NoDeltaRequired;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.db.DBBinding;
import com.syvitra.framework.runtime.db.DBTypeContext;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.EntityManager;
import javax.persistence.metamodel.SingularAttribute;
import javax.sql.rowset.serial.SerialBlob;

import org.hibernate.StatelessSession;

public abstract class DAOMasterCacheLoader extends DAOMasterCacheEntries {

    public static final String FQCN = DAOMasterCacheLoader.class.getName();

    public static boolean IS_LOG;
    public static int MAX_LOG = 50;

    /**
     * Sentinel for an unused slot in entityIndexes and entityIndexesById. Being negative, it makes
     * isLocal(int) answer false.
     */
    protected static final int NOT_LOADED = Integer.MIN_VALUE;
    protected static final Integer NOT_LOADED_OBJ = NOT_LOADED;

    public static final int MAX_LOG_IN_LINE = 8;

    /**
     * Growth step for every buffer grown here: entityIndexes, deltaIds, the key table,
     * localEntities and the dense id array.
     */
    public static final int SIZE_DELTA = 10;

    /**
     * Share of entities kept locally. 100 keeps every row local and 0 sends every row to the
     * distributed cache; other values are decided per row by its group ids.
     */
    protected static int TOP_PERCENT;
    /**
     * When 0, loadL2FromDB always uses the map-based id index. Otherwise it is the allowed ratio
     * of id gaps to rows before the dense array is abandoned.
     */
    protected static long EXT_DENSITY_RATIO_THRESHOLD;

    /**
     * Positionally aligned with GROUP_LOCAL_ENTITY_IDS and GROUP_DISTRIBUTED_ENTITY_IDS, so index
     * i in one refers to the same group column in the others.
     */
    protected static String[] GROUP_ID_NAMES;

    protected static Set<Object>[] GROUP_LOCAL_ENTITY_IDS;
    protected static Set<Object>[] GROUP_DISTRIBUTED_ENTITY_IDS;

    /**
     * Next free position in entityIndexes, advanced by nextEntityIndex.
     */
    private int iEntity;
    /**
     * Running ordinals of local and distributed entities. They become the positive and negative
     * values stored in entityIndexes.
     */
    protected int iLocalEntity;
    protected int iDistributedEntity;
    /**
     * Row count from the last count query. Loader.init sizes entityIndexes and the key table to
     * count + 1.
     */
    protected int count;
    protected long maxId;
    protected int deltaCount;
    /**
     * Column positions of the GROUP_ID_NAMES columns in a row, at the same index as the name. A
     * slot is null where this entity type lacks that column.
     */
    protected Integer[] iGroupIds;

    protected static Map<String, StatelessSession> STATELESS_SESSION_BY_PERSISTENCE_UNIT_NAME = new HashMap<String, StatelessSession>();

    /**
     * Start time of the last full or delta read. The next date-based delta passes it to the
     * reader.
     */
    protected Long lastLoadedTime;
    public boolean isDelta;
    /**
     * Ids touched by the last delta load. Only the first deltaCount entries are valid, and the
     * rest of the buffer is spare capacity.
     */
    public Object[] deltaIds;
    /**
     * Set as soon as any row arrives during a delta load, even a row that is later skipped.
     */
    public boolean hasDelta;

    public static int TEST_LOAD_LIMIT = 0;
    public static Set<String> TEST_LOAD_NAMES = null;

    public static L3CacheLoader l3CacheLoader;

    protected DAOMasterCacheLoader(Class<?> entityJavaType) {
        super(entityJavaType);
    }

    /**
     * Any call with IS_CREATE set dereferences l3CacheLoader, so createL3CacheLoader has to have
     * run first. While not deserializing, blob columns are switched off for the bulk pass and
     * become empty placeholders in createEntity. The saved flag is put back after the L3 rebuild.
     */
    public static void load(String persitenceUnitName) {
        if (!DAOMasterCache.IS_ENABLE) return;
        boolean blobTemp = false;
        if (IS_CREATE) {
            initL3CacheLoader();
        }
        if (IS_DESERIALIZE == false) {
            blobTemp = LOAD_BLOB;
            LOAD_BLOB = false;
        }
        // Types are processed in index order, so an association's target type needs a lower index
        // to be resolvable when createEntity runs.
        for (MetamodelHelper.EntityTypeExt entityType : DAOMasterCache.getEntityTypesByIndex()) {
            DAOMasterCache daoCache = EntityDao.getDAOMasterCache(entityType);
            if (daoCache == null) continue;
            daoCache.load();
        }
        // Entities restored from serialized maps need no L3 rebuild or re-serialization.
        if (IS_CREATE==false) return;
        l3CacheLoader.load();
        LOAD_BLOB = blobTemp;
        onLoadEnd();
    }
    public static Map<Long, Set<Long>> cobrandEnabledSitesCache = new ConcurrentHashMap<Long, Set<Long>>();

    /**
     * Synchronized, so two delta passes never interleave on the shared counters and buffers. Any
     * exception is logged and swallowed, and the "dom" entity manager is closed on every path.
     */
    public static synchronized void loadDeltas() {
        try {
            if (!DAOMasterCache.IS_ENABLE) return;
            for (MetamodelHelper.EntityTypeExt entityType : DAOMasterCache.getEntityTypesByIndex()) {
                DAOMasterCache daoCache = EntityDao.getDAOMasterCache(entityType);
                if (daoCache == null) continue;
                // Types listed with a date column reload only rows since lastLoadedTime. Types
                // listed without a date column and without NoDeltaRequired use the id-based delta
                // instead.
                for (String entityWithDateColumn : DBBinding.entitiesWithDateColumns) {
                    if (entityWithDateColumn.equals(entityType.getJavaTypeName()))
                        daoCache.loadDeltaFromDB();
                }
                for (String entityWithDateColumn : DBBinding.entitiesWithNoDateColumns) {
                    NoDeltaRequired noDeltaRequired = entityType.getJavaType().getAnnotation(NoDeltaRequired.class);
                    if (entityWithDateColumn.equals(entityType.getJavaTypeName()) && noDeltaRequired == null)
                        daoCache.loadDeltaForNoDateFromDB();
                    if (noDeltaRequired != null)
                        daoCache.loadFullDataFromDB();
                }
            }
            l3CacheLoader.load();
            onLoadEnd();
        } catch (Exception e) {
            MessageController.log(FQCN, 144L, "Exception while thread sleep period for cache : ", 22);
            e.printStackTrace();
        } finally {
            PersistenceContext.getInstance().closeEntityManager("dom");
        }
    }

    /**
     * Re-reads only the types that createEntity recorded as having placeholder blobs, then
     * rebuilds L3 from the refreshed entities.
     */
    public static void loadBlobs() {
        if (!DAOMasterCache.IS_ENABLE) return;
        for (MetamodelHelper.EntityTypeExt entityType : DAOMasterCache.getEntityTypesByIndex()) {
            if(BLOB_ENTITY_NAMES.contains(entityType.getJavaTypeName())){
                DAOMasterCache daoCache = EntityDao.getDAOMasterCache(entityType);
                if (daoCache == null) continue;
                daoCache.loadBlobFromDB();
            }
        }
        l3CacheLoader.load();
    }

    /**
     * Has to run before load or initL3CacheLoader. Otherwise the static l3CacheLoader they use is
     * still null.
     */
    public static void createL3CacheLoader(Collection<MetamodelHelper.EntityTypeExt> entityTypes) {
        if (!DAOMasterCache.IS_ENABLE) return;
        l3CacheLoader = new L3CacheLoader(entityTypes);
    }

    public static void initL3CacheLoader() {
        l3CacheLoader.init();
    }

    /**
     * Boolean.getBoolean reads a JVM system property. Serialization happens only when that
     * property is set to "true".
     */
    public static void onLoadEnd() {
        if (Boolean.getBoolean("com.syvitra.DAOCache.serializeL2") == false) return;
        serializeL2();
        serializeL3();
    }

    /**
     * Builds a bare entity with only its id set. createEntity uses it to point an association at
     * an entity that lives in the distributed cache.
     */
    public Object createEntityStub(Object id) {
        IEntity entity = (IEntity)ReflectionUtil.createInstance(entityJavaType);
        ReflectionUtil.invokeSetter(typeBinding.columnBindings[typeBinding.iIdCol].attrSetter, entity, id);
        return entity;
    }

    /**
     * In create mode, reads from the database. Otherwise restores L2 and L3 from the static
     * serialized maps and starts the distributed cache in cached mode. Timing is printed only when
     * the named system property is true.
     */
    public void load(){
        long startTime = System.currentTimeMillis();
       if(IS_CREATE) {
           loadL2FromDB();
       }else {
           loadL2FromCache();
           loadL3FromCache();
           if(l2DistributedCache != null) l2DistributedCache.cachedStart();
       }
        if(Boolean.getBoolean("com.syvitra.cache.logStartupTimes"))
            System.out.println("Loaded Cache for: "+entityJavaType.getSimpleName()+" in (ms) "+(System.currentTimeMillis()-startTime));
    }

    private void loadL2FromDB(){
        // Resets the id index left by any previous run before deciding dense or sparse again.
        clear();
        EntityManager em = null;
        try {
            em = PersistenceContext.getInstance().getEntityManager((Class) entityJavaType);
            SingularAttribute<?, ?> idAttr = MetamodelHelper.getIdAttribute(entityJavaType);
            // String ids cannot index an array, so they always use the sparse map.
            if (EXT_DENSITY_RATIO_THRESHOLD != 0 && idAttr.getJavaType() != String.class) {
                initDenseCandidate(em, idAttr);
            } else {
                initSparse(em);
            }
            if (isExt) entityIndexesByIdExt = new HashMap<Object, Integer>();
            // In test mode, count is capped, so arrays sized from it are no larger than the rows
            // read.
            if (TEST_LOAD_LIMIT > 0) count = Math.min(count, TEST_LOAD_LIMIT);
            // Stamped before the read. The next delta therefore also sees rows changed while this
            // read was running.
            lastLoadedTime = System.currentTimeMillis();
            Loader loader = new Loader();
            loader.init();
            // loadDeltaFromDB passes lastLoadedTime in the third position, where this full read
            // passes -1L.
            loader.read(-1, TEST_LOAD_LIMIT > 0 ? TEST_LOAD_LIMIT : -1, -1L);
            if (IS_LOG) MessageController.log(FQCN, 1002L, "", 10);
            if (TEST_LOAD_NAMES != null)
                MessageController.log(FQCN, 1003L, entityJavaType.getSimpleName() + " n = " + count
                    + " Time = "
                    + (System.currentTimeMillis() - lastLoadedTime), 10);
            // onEnd has to come before addL2Cache, because it publishes localEntities from the
            // collected list.
            loader.onEnd();
            addL2Cache();
            addL3Cache();
        } finally {
            PersistenceContext.getInstance().closeEntityManager(MetamodelHelper.getPersistenceUnitName(
                MetamodelHelper.getDomObjectName(entityJavaType)));
        }
    }

    /**
     * Runs without Loader.init, so entityIndexes and the id index from the full load are kept.
     * Rows with known ids overwrite their slot, and new rows are appended.
     */
    public void loadDeltaFromDB() {
        isDelta = true;
        hasDelta = false;
        deltaCount = 0;
        deltaIds = new Object[SIZE_DELTA];
        // Captured before the read and stored after it. A row changed during the read is fetched
        // again next time rather than missed.
        long currentTime = System.currentTimeMillis();
        Loader loader = new Loader();
        loader.read(TEST_LOAD_LIMIT > 0 ? TEST_LOAD_LIMIT + 1 : -1, TEST_LOAD_LIMIT > 0 ? TEST_LOAD_LIMIT + 6 : -1,
            TEST_LOAD_LIMIT > 0 || lastLoadedTime == null ? -1L : lastLoadedTime);
        lastLoadedTime = currentTime;
        if (IS_LOG) MessageController.log(FQCN, 1002L, "", 10);
        // lastLoadedTime was just set to the start time, so this difference is the duration of the
        // read.
        if (entityJavaType != null && deltaCount > 0) MessageController.log(FQCN, 1003L, "Entity: " + entityJavaType.getSimpleName()+" Delta Size = " + deltaCount
           + " Time = "
           + (System.currentTimeMillis() - lastLoadedTime), 18);
        addL2Cache();
        addL3Cache();
    }

    /**
     * Not a delta: init reallocates entityIndexes from the current count and the counters start
     * from zero. onEnd then replaces localEntities entirely.
     */
    public void loadFullDataFromDB() {
        isDelta = false;
        hasDelta = false;
        deltaCount = 0;
        deltaIds = new Object[SIZE_DELTA];
        iEntity = 0;
        iLocalEntity = 0;
        iDistributedEntity = 0;
        Loader loader = new Loader();
        loader.init();
        loader.read(TEST_LOAD_LIMIT > 0 ? TEST_LOAD_LIMIT + 1 : -1, TEST_LOAD_LIMIT > 0 ? TEST_LOAD_LIMIT + 6 : -1,
            TEST_LOAD_LIMIT > 0 ? -1L : -1L);
        if (IS_LOG) MessageController.log(FQCN, 1002L, "", 10);
        if (TEST_LOAD_NAMES != null)
            MessageController.log(FQCN, 1003L, entityJavaType.getSimpleName() + " n = " + deltaCount
                + " Time = "
                + (System.currentTimeMillis() - lastLoadedTime), 10);
        loader.onEnd();
        addL2Cache();
        addL3Cache();
    }

    /**
     * Tables without a date column are read from the stored maxId onward. String ids return right
     * after the delta buffers are reset, so nothing is read for them.
     */
    public void loadDeltaForNoDateFromDB() {
        isDelta = true;
        hasDelta = false;
        deltaCount = 0;
        deltaIds = new Object[SIZE_DELTA];
        EntityManager em;
        em = PersistenceContext.getInstance().getEntityManager((Class) entityJavaType);
        SingularAttribute<?, ?> idAttr = MetamodelHelper.getIdAttribute(entityJavaType);
        if (idAttr.getJavaType() == String.class) return;
        Loader loader = new Loader();
        loader.read(TEST_LOAD_LIMIT > 0 ? TEST_LOAD_LIMIT + 1 : -1, TEST_LOAD_LIMIT > 0 ? TEST_LOAD_LIMIT + 6 : -1,
            TEST_LOAD_LIMIT > 0 || lastLoadedTime == null ? -1L : lastLoadedTime, maxId);
        // Refreshed after the read, so the next delta starts from the new highest id.
        updateMaxId(em, idAttr);
        if (IS_LOG) MessageController.log(FQCN, 1002L, "", 10);
        if (TEST_LOAD_NAMES != null)
            MessageController.log(FQCN, 1003L, entityJavaType.getSimpleName() + " n = " + deltaCount
                + " Time = "
                + (System.currentTimeMillis() - lastLoadedTime), 10);
        addL2Cache();
        addL3Cache();
    }

    /**
     * On a failed query the error is logged and count and maxId keep their old values.
     */
    private void updateMaxId(EntityManager em, SingularAttribute<?, ?> idAttr) {
        Object[] result = null;
        String query = new StringBuilder("select count(*), max(e.").append(idAttr.getName()).append(") from ").append(
                entityJavaType.getSimpleName()).append(" e").toString();
        try {
            result = (Object[])em.createQuery(query).getSingleResult();
        } catch (Throwable e) {
            MessageController.log(FQCN, 1000L, "LOAD ERROR [" + query + "] " + e.getMessage(), 22);
            return;
        }
        if (result != null) {
            count = ((Long)result[0]).intValue();
            // maxId is never below count, and 0 for an empty table. With count 5 and max id 3,
            // maxId becomes 5; with count 5 and max id 900, it becomes 900.
            maxId = result[1] == null ? 0 : (((Number)result[1]).longValue() < (long)count ? count : ((Number)result[1]).longValue());
        }
    }

    /**
     * A full reload as in loadFullDataFromDB, but finished with onBlobEnd, which leaves the
     * distributed cache's creation phase untouched.
     */
    public void loadBlobFromDB() {
        isDelta = false;
        iEntity = 0;
        iLocalEntity = 0;
        iDistributedEntity = 0;
        Loader loader = new Loader();
        loader.init();
        loader.read(-1, TEST_LOAD_LIMIT > 0 ? TEST_LOAD_LIMIT : -1, -1L);
        if (IS_LOG) MessageController.log(FQCN, 1002L, "", 10);
        if (TEST_LOAD_NAMES != null)
            MessageController.log(FQCN, 1003L, " loading Blob data for entity" + entityJavaType.getSimpleName(), 10);
        loader.onBlobEnd();
        addL2Cache();
        addL3Cache();
    }

    /**
     * Sparse mode: ids are kept in the entityIndexesByIdExt map, and only the row count is needed.
     */
    private void initSparse(EntityManager em) {
        isExt = true;
        Object result = em.createQuery(new StringBuilder(new StringBuilder("select count(*) from ").append(
            entityJavaType.getSimpleName()).append(" e")).toString()).getSingleResult();
        count = ((Long)result).intValue();
    }

    /**
     * On a failed query, this logs and returns without setting count, maxId, isExt or the dense
     * array.
     */
    private  void initDenseCandidate(EntityManager em, SingularAttribute<?, ?> idAttr) {
        Object[] result = null;
        String query = new StringBuilder("select count(*), max(e.").append(idAttr.getName()).append(") from ").append(
                entityJavaType.getSimpleName()).append(" e").toString();
        try {
            result = (Object[])em.createQuery(query).getSingleResult();
        } catch (Throwable e) {
            MessageController.log(FQCN, 1000L, "LOAD ERROR [" + query + "] " + e.getMessage(), 22);
            return;
        }
        count = ((Long)result[0]).intValue();
        maxId = result[1] == null ? 0 : (((Number)result[1]).longValue() < (long)count ? count : ((Number)result[1]).longValue());
        // Example with threshold 3 and count 1000: maxId 5000 leaves 4000 gaps, which is more than
        // 3000, so the map is used. maxId 3500 leaves 2500 gaps, so the dense array is used. Ids
        // above Integer.MAX_VALUE always force the map.
        isExt = maxId > Integer.MAX_VALUE
                || (maxId - count > (long)count * EXT_DENSITY_RATIO_THRESHOLD);
        if (!isExt) {
            // Sized maxId + 1, so the highest id is a valid slot. Every slot starts as NOT_LOADED.
            entityIndexesById = new int[(int)maxId + 1];
            initEntityIndexesById();
        }
    }

    /**
     * Formats one log entry: W for a rejected id, N for a skipped row, otherwise the entity
     * position. It is followed by ":" for local or "|" for distributed, then the id and any L3
     * keys. For example "3:42" is local position 3 for id 42.
     */
    private int log(Object id, Object[] keys, int p, EntityLoadStatus status, int iEntityForKeys, boolean isDistributed, StringBuilder b){
        b.setLength(0);
        b.append(status == EntityLoadStatus.WRONG_ID ? "W" : ( status == EntityLoadStatus.NOT_LOADED ? "N" : String.valueOf(iEntityForKeys)))
                .append(isDistributed ? "|" : ":").append(String.valueOf(id));
        if (keys != null)  b.append(Arrays.toString(keys));
        return log(FQCN, 1001, b, p);
    }

    /**
     * p counts the entries already on the current line. Starting from 0, the first nine calls
     * append inline and return 1 to 9. The tenth call finds 9 above MAX_LOG_IN_LINE, ends the line
     * and returns 0.
     */
    public static int log(String callerFQCN, int locationId, StringBuilder b, int p) {
        if (p++ <= MAX_LOG_IN_LINE) {
            MessageController.logInline(callerFQCN, locationId, b.append(",").toString(), 10);
        } else {
            MessageController.log(callerFQCN, locationId, b.toString(), 10);
            p = 0;
        }
        return p;
    }

    private void loadL2FromCache() {
        // Restores from maps keyed by entity type name. With no id-index entry, only entityIndexes
        // is set.
        entityIndexes = L2_ENTITY_INDEXES_BY_ENTITY_TYPE_NAME.get(entityType.typeName);
        Object[] o = L2_ENTITY_INDEXES_BY_ID_BY_ENTITY_TYPE_NAME.get(entityType.typeName);
        if (o == null) return;
        // Element 0 says which id-index form was serialized, and element 1 holds that map or
        // array.
        isExt = (Boolean)o[0];
        if (isExt) {
            entityIndexesByIdExt = (Map<Object, Integer>)o[1];
        } else {
            entityIndexesById = (int[])o[1];
        }
        localEntities = (IEntity[])L2_LOCAL_ENTITIES_BY_ENTITY_TYPE_NAME.get(entityType.typeName);
    }

    private void loadL3FromCache() {
        l3Cache = L3_ENTITY_CACHE_BY_ENTITY_TYPE_NAME.get(entityType.typeName);
        // Replaces the static key attribute table with the deserialized one, so Loaders built
        // later resolve the same key columns.
        L3CacheLoader.attrNamesByEntityTypeIndex = L3_ATTR_NAMES_BY_ENTITY_TYPE_INDEX;
        if (l3Cache == null) return;
        for (L3CacheEntry l3CacheEntry : l3Cache) {
            l3CacheEntry.initDaoCache();
        }
    }

    /**
     * Returns a position in entityIndexes, or NOT_LOADED when isLocal gives null. In a delta,
     * every accepted new row goes to local storage whatever its group says.
     */
    private int getEntityIndex(Object[] data) {
        if (this.isDelta) {
            return isLocal(data) == null ? NOT_LOADED : nextEntityIndex(true);
        } else {
            Boolean isLocal = isLocal(data);
            return isLocal == null ? NOT_LOADED : (isLocal ? nextEntityIndex(true) : nextEntityIndex(false));
        }
    }

    // local entities get positive indexes from 1, distributed ones negative indexes from -1
    private int nextEntityIndex(boolean isLocal) {
        // Example: a first local row stores 1 at position 0, and a following distributed row
        // stores -1 at position 1. Both getLocalIndex(0) and getDistributedIndex(1) then give 0.
        int l;
        // Grows by SIZE_DELTA once the next position is past the end, which happens when deltas
        // add rows beyond the original count.
        if (this.entityIndexes.length <= this.iEntity) this.entityIndexes = Arrays.copyOf(this.entityIndexes, (l = this.entityIndexes.length) + SIZE_DELTA);
        this.entityIndexes[this.iEntity] = isLocal ? ++iLocalEntity : -(++iDistributedEntity);
        return this.iEntity++;
    }

    /**
     * Returns true for local, false for distributed, and null to skip the row.
     */
    private Boolean isLocal(Object[] data) {
        if (TOP_PERCENT == 100 || l2DistributedCache == null) return true;
        if (TOP_PERCENT == 0) return false;
        // A type with none of the group columns is kept locally.
        if (iGroupIds == null) return true;
        boolean hasGroupId = false;
        int n = iGroupIds.length;
        // The first group column with a non-null value found in either set decides. The local set
        // is checked before the distributed one.
        for (int i=0; i<n; i++) {
            Integer iGroupId = iGroupIds[i];
            if (iGroupId == null) continue;
            hasGroupId = true;
            Object groupId =  data[iGroupId];
            if (groupId == null) continue;
            if (GROUP_LOCAL_ENTITY_IDS[i].contains(groupId)) return true;
            if (GROUP_DISTRIBUTED_ENTITY_IDS[i].contains(groupId)) return false;
        }
        // The row has a group column but matched neither set. It is skipped, except in test mode,
        // where it is kept locally.
        if (hasGroupId && TEST_LOAD_LIMIT <= 0) return null;
        return true;
    }

    protected boolean isLocal(int iEntity) {
        // Positive ordinals are local. Both distributed ordinals and NOT_LOADED are negative, so
        // both give false.
        return this.entityIndexes[iEntity] > 0;
    }

    private void clear(){
        if (isExt) {
            entityIndexesByIdExt.clear();
        } else {
            initEntityIndexesById();
        }
    }

    /**
     * Keeps the dense array's size and marks every id as not loaded.
     */
    protected void initEntityIndexesById() {
        if (this.entityIndexesById != null) Arrays.fill(this.entityIndexesById, NOT_LOADED);
    }

    /**
     * Turns the stored ordinals into 0-based positions: local 1 maps to 0, and distributed -1 maps
     * to 0.
     */
    protected int getLocalIndex(int iEntity) { return this.entityIndexes[iEntity]-1; }
    protected int getDistributedIndex(int iEntity) { return -(this.entityIndexes[iEntity]+1); }

    /**
     * Caps every entity type at loadLimitPerEntityType rows. In this code, TEST_LOAD_NAMES is only
     * checked for null, as the switch for per-type timing log lines.
     */
    public static void setTestLoadConfig(int loadLimitPerEntityType, String... loadEntityJavaTypeNames){
        TEST_LOAD_LIMIT = loadLimitPerEntityType;
        TEST_LOAD_NAMES = new HashSet<String>();
        for (String name : loadEntityJavaTypeNames) TEST_LOAD_NAMES.add(name);
    }

    /**
     * Single-use reader for one load of the enclosing cache. It reads and writes that cache's
     * index arrays, counters and entities directly.
     */
    private class Loader extends DBTypeContext {

        private int pLogId;
        private StringBuilder b;
        private List<IEntity> entityList = new ArrayList<IEntity>();

        protected int[] iKeys;
        protected int iEntityType;

        private Loader() {
            // Binding, type index, key columns and group columns are resolved once in the
            // constructor, before any row arrives.
            this.typeBinding = DBBinding.ensureTypeBinding(DAOMasterCacheLoader.this.entityType.typeName);
            iEntityType = DAOMasterCacheInit.getEntityTypeIndex(DAOMasterCacheLoader.this.entityType.typeName);
            initKeyIndexes();
            initGroupIdIndexes();
            initLog();
        }

        /**
         * Needed before a full read. It allocates entityIndexes with count + 1 NOT_LOADED slots
         * and gets a matching key table from the L3 loader. Delta reads skip it so the existing
         * indexes survive.
         */
        private void init() {
            if (l2DistributedCache != null) l2DistributedCache.createStart(count);
            DAOMasterCacheLoader.this.entityIndexes = new int[count+1];
            Arrays.fill(DAOMasterCacheLoader.this.entityIndexes, NOT_LOADED);
            DAOMasterCacheLoader.this.keysForEntityIndexAndAttrIndex = iKeys != null ? l3CacheLoader.getEntityTypeKeys(iEntityType, count+1) : null;
        }
        /**
         * Maps each L3 key attribute name to its column position in a row. iKeys stays null when
         * the type has no L3 keys.
         */
        private void initKeyIndexes() {
            String[] keyAttrNames = L3CacheLoader.attrNamesByEntityTypeIndex[iEntityType];
            if (keyAttrNames == null) return;
            int n = keyAttrNames.length;
            iKeys = new int[n];
            for (int i=0; i<n; i++) {
                iKeys[i] = typeBinding.getIColByAttrPathName(keyAttrNames[i]);
            }
        }

        /**
         * i advances even for a missing column (-1), so each found column keeps the index of its
         * name. The array is created only when the first column is found, so with no columns
         * iGroupIds stays null.
         */
        private void initGroupIdIndexes() {
            if (GROUP_ID_NAMES == null) return;
            int i=0;
            for (String name : GROUP_ID_NAMES) {
                int iGroupId = typeBinding.getIColByAttrPathName(name);
                if (iGroupId == -1) {
                    i++;
                    continue;
                }
                if (DAOMasterCacheLoader.this.iGroupIds == null) DAOMasterCacheLoader.this.iGroupIds = new Integer[GROUP_ID_NAMES.length];
                DAOMasterCacheLoader.this.iGroupIds[i++] = iGroupId;
            }
        }
        private void initLog() {
            if (!IS_LOG) return;
            b = new StringBuilder();
            MessageController.log(FQCN, 1000L, (DAOMasterCacheLoader.this.isDelta ? "DELTA " : "")+"LOAD [" + DAOMasterCacheLoader.this.entityJavaType.getName() + "] "
                    + (L3CacheLoader.attrNamesByEntityTypeIndex[iEntityType] != null ? " KEY ATTRS " + Arrays.toString(L3CacheLoader.attrNamesByEntityTypeIndex[iEntityType]) : "") +
                    (iKeys != null ? " KEY INDEXES " + Arrays.toString(iKeys) : ""), 10);
        }

        private void onEnd() {
            if (IS_LOG) MessageController.log(FQCN, 1002L, "", 10);
            // Copies into an array of the concrete entity class. entityList is nulled, so this
            // Loader cannot take more rows afterwards.
            DAOMasterCacheLoader.this.localEntities = entityList.toArray(ensureEntitiesSize(entityList.size()));
            entityList = null;
            if (l2DistributedCache != null) l2DistributedCache.createEnd();
        }

        private void onBlobEnd(){
            if (IS_LOG) MessageController.log(FQCN, 1002L, "", 10);
            DAOMasterCacheLoader.this.localEntities = entityList.toArray(ensureEntitiesSize(entityList.size()));
            entityList = null;
        }

        /**
         * Array.newInstance creates an array of the entity class itself, not Object[], so the cast
         * to IEntity[] succeeds.
         */
        private IEntity[] ensureEntitiesSize(int size){
            return  (IEntity[]) Array.newInstance(entityJavaType, size);
        }

        @Override
        public void addRow(Object[][] row, Long parentId) {
           Object[] data = row[0];
            Object id = data[typeBinding.iIdCol];
            // Dense mode indexes an array by id, so a non-numeric or negative id is logged as
            // wrong and dropped.
            if (!DAOMasterCacheLoader.this.isExt) {
                if (!(id instanceof Number) || ((Number) id).longValue() < 0) {
                    if (IS_LOG) pLogId = DAOMasterCacheLoader.this.log(id, null, pLogId, EntityLoadStatus.WRONG_ID, -1, false, b);
                    return;
                }
            }

            int iEntity;
            if (DAOMasterCacheLoader.this.isDelta) {
                DAOMasterCacheLoader.this.hasDelta = true;
                // An id already in the cache keeps its position, so its entity is replaced in
                // place rather than duplicated.
                Integer iEntityOld = ((DAOMasterCache) DAOMasterCacheLoader.this).getIndex(id);
                iEntity = iEntityOld != null ? iEntityOld : DAOMasterCacheLoader.this.getEntityIndex(data);
            } else {
                iEntity = DAOMasterCacheLoader.this.getEntityIndex(data);
            }

            if (LOAD_BLOB && entityList.isEmpty()) {
                iLocalEntity = 0;
                iEntity = ++iLocalEntity;
            }

            if (iEntity == NOT_LOADED) {
                if (IS_LOG) pLogId = DAOMasterCacheLoader.this.log(id, null, pLogId, EntityLoadStatus.NOT_LOADED, -1, false, b);
                return;
            }
            if (DAOMasterCacheLoader.this.isDelta) {
                int l;
                // Grows the delta id buffer by SIZE_DELTA when full.
                if (( l = DAOMasterCacheLoader.this.deltaIds.length) <= DAOMasterCacheLoader.this.deltaCount)
                    DAOMasterCacheLoader.this.deltaIds = Arrays.copyOf(DAOMasterCacheLoader.this.deltaIds, l + SIZE_DELTA);
                DAOMasterCacheLoader.this.deltaIds[DAOMasterCacheLoader.this.deltaCount++] = id;
            }

            Object[] keys;
            if (iKeys != null) {
                int l;
                // When the key table grows, the new array is stored back into the L3 loader, so
                // both hold the same table.
                if (( l = DAOMasterCacheLoader.this.keysForEntityIndexAndAttrIndex.length) <= iEntity) {
                    DAOMasterCacheLoader.this.keysForEntityIndexAndAttrIndex = Arrays.copyOf(DAOMasterCacheLoader.this.keysForEntityIndexAndAttrIndex, l+DAOMasterCacheLoader.SIZE_DELTA);
                    l3CacheLoader.keysForEntityTypeIndexAndEntityIndexAndAttrIndex[iEntityType] = DAOMasterCacheLoader.this.keysForEntityIndexAndAttrIndex;
                }
                keys = l3CacheLoader.addEntity(iEntityType, iEntity, data, iKeys, DAOMasterCacheLoader.this.keysForEntityIndexAndAttrIndex);
            } else {
                keys = null;
            }

            if (IS_LOG) pLogId = DAOMasterCacheLoader.this.log(id, keys, pLogId, EntityLoadStatus.OK, iEntity, DAOMasterCacheLoader.this.entityIndexes[iEntity] <= 0, b);
            if (DAOMasterCacheLoader.this.isExt) {
                DAOMasterCacheLoader.this.entityIndexesByIdExt.put(id, iEntity);
            } else {
                // Dense array too short for this id: it grows so the id fits with room to spare.
                // Example: length 101 and id 150 give diff 49 and a new length 101 + 49 + 10 =
                // 160. Slots 101 to 159 become NOT_LOADED and slot 150 gets the position.
                if (DAOMasterCacheLoader.this.entityIndexesById.length <=((Number)id).intValue()) {
                    int diff = ((Number)id).intValue() - DAOMasterCacheLoader.this.entityIndexesById.length;
                    int tempEntityIndexesByIdSize = DAOMasterCacheLoader.this.entityIndexesById.length;
                    // grow past the new id, with spare room for later ids, and mark the new slots as not loaded
                    int increaseBufferSize = DAOMasterCacheLoader.this.entityIndexesById.length+(diff + DAOMasterCacheLoader.SIZE_DELTA);
                    DAOMasterCacheLoader.this.entityIndexesById = Arrays.copyOf(DAOMasterCacheLoader.this.entityIndexesById, increaseBufferSize);
                    Arrays.fill(DAOMasterCacheLoader.this.entityIndexesById, tempEntityIndexesByIdSize,  DAOMasterCacheLoader.this.entityIndexesById.length, NOT_LOADED);
                    DAOMasterCacheLoader.this.entityIndexesById[((Number)id).intValue()] = iEntity;
                } else {
                    DAOMasterCacheLoader.this.entityIndexesById[((Number)id).intValue()] = iEntity;
                }
            }
            storeEntity(iEntity, data);
        }

        /**
         * Distributed rows go straight to the L2 distributed cache at their 0-based distributed
         * index.
         */
        private void storeEntity(int iEntity, Object[] data) {
            if (!DAOMasterCacheLoader.this.isLocal(iEntity)) {
                DAOMasterCacheLoader.this.l2DistributedCache.put(data, DAOMasterCacheLoader.this.getDistributedIndex(iEntity));
                return;
            }
            if (!DAOMasterCacheLoader.this.isDelta) {
                // In a full load, local ordinals are handed out in the same order rows are
                // appended here. So list position k lines up with getLocalIndex k once onEnd turns
                // the list into localEntities.
                entityList.add(createEntity(data));
            } else {
                int iLocalEntity = DAOMasterCacheLoader.this.getLocalIndex(iEntity);
                int l;
                // In a delta, the entity is written at its local index, growing by SIZE_DELTA or
                // starting a SIZE_DELTA-sized array when none exists.
                if ((l = DAOMasterCacheLoader.this.localEntities != null ? DAOMasterCacheLoader.this.localEntities.length : 0) <= iLocalEntity) DAOMasterCacheLoader.this.localEntities = l != 0 ? Arrays.copyOf(DAOMasterCacheLoader.this.localEntities, l + SIZE_DELTA) : ensureEntitiesSize(SIZE_DELTA);
                DAOMasterCacheLoader.this.localEntities[iLocalEntity] = createEntity(data);
            }
        }

        /**
         * Fills a new entity from one row, one column binding at a time. It also records, at the
         * last binding, whether any blob was left as a placeholder.
         */
        private IEntity createEntity(Object[] data) {
            IEntity entity = (IEntity)ReflectionUtil.createInstance(entityJavaType);
            int nColumnBindings = typeBinding.columnBindings.length, i = 0;
            boolean isEntityWithBlob = false;
            for (DBBinding.ColumnBinding columnBinding : typeBinding.columnBindings) {
                if (columnBinding.iAssociation != -1) {
                    Method setter = columnBinding.associationSetter;
                    if (data[columnBinding.iCol] != null) {
                        // The target cache is found from the setter's parameter type. A local
                        // target is shared from that cache, a distributed target becomes an
                        // id-only stub, and an unknown foreign id leaves the association unset.
                        DAOMasterCache tgtDaoCache = DAOMasterCache.getDaoCache(DAOMasterCache.getEntityTypeIndex(MetamodelHelper.getDomType(columnBinding.associationSetter.getParameterTypes()[0]).typeName));
                        Object foreignId = data[columnBinding.iCol];
                        Integer iEntity = tgtDaoCache.getIndex(foreignId);
                        if (iEntity != null) {
                            Object tgtEntity = tgtDaoCache.isLocal(iEntity.intValue()) ? tgtDaoCache.getSingleByIndex(iEntity) : tgtDaoCache.createEntityStub(foreignId);
                            if (tgtEntity != null) ReflectionUtil.invokeSetter(setter, entity, tgtEntity);
                        }
                    }
                } else if(columnBinding.javaType.isAssignableFrom(Blob.class) && !LOAD_BLOB){
                   isEntityWithBlob = true;
                   byte[] emptyArray = new byte[0];
                   try {
                       ReflectionUtil.invokeSetter(columnBinding.attrSetter, entity, data[columnBinding.iCol] != null ? new SerialBlob(emptyArray) : null);
                   } catch (SQLException e) {
                       e.printStackTrace();
                   }
                } else if(columnBinding.javaType.isAssignableFrom(Clob.class)){
                    ReflectionUtil.invokeSetter(columnBinding.attrSetter, entity, data[columnBinding.iCol] != null ? data[columnBinding.iCol] : null);
                } else {
                    String componentName = columnBinding.attrSetter.getDeclaringClass().getSimpleName();
                    Object componentEntity = null;
                    // Columns whose setter belongs to a registered component are written into that
                    // embedded object. For example, a setter declared on Address is looked up
                    // under "address". The component is created and attached first if the entity's
                    // getter returns null.
                    if(MetamodelHelper.getComponentMap().containsKey(componentName.substring(0, 1).toLowerCase() + componentName.substring(1))) {
                        Object entityWithComponentGetter = ReflectionUtil.invokeGetter(columnBinding.entityWithComponentGetter, entity);
                        if(componentEntity == null && entityWithComponentGetter == null){
                            componentEntity = ReflectionUtil.createInstance(columnBinding.attrSetter.getDeclaringClass());
                            ReflectionUtil.invokeSetter(columnBinding.entityWithComponentSetter, entity, componentEntity);
                            entityWithComponentGetter = componentEntity;
                        }
                        ReflectionUtil.invokeSetter(columnBinding.attrSetter, entityWithComponentGetter, data[columnBinding.iCol]);
                        // This branch ends with continue and skips the shared check below, so it
                        // counts the binding and checks for the last one itself.
                        if( nColumnBindings ==  ++i && isEntityWithBlob){
                            BLOB_ENTITY_NAMES.add(entityJavaType.getSimpleName());
                        }
                        continue;
                    }
                     ReflectionUtil.invokeSetter(columnBinding.attrSetter, entity, data[columnBinding.iCol]);
                }
                // i counts processed bindings. The blob marker is recorded once, after the final
                // binding.
                if( nColumnBindings ==  ++i && isEntityWithBlob){
                    BLOB_ENTITY_NAMES.add(entityJavaType.getSimpleName());
                }
            }
            return entity;
        }
    }

    /**
     * Markers used by the entry log: WRONG_ID prints W, NOT_LOADED prints N, and OK prints the
     * entity position.
     */
    enum EntityLoadStatus {
        WRONG_ID,
        NOT_LOADED,
        OK
    }
}
