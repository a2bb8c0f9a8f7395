/*
 * Keeps static registries and per-entity state for a two-level entity cache: L2 arrays of entities
 * with their index maps, and L3 keyed lookup entries. It writes them to two serialized files in
 * one directory and reads them back. When IS_CREATE is set, enableSerialization creates the static
 * maps, each instance registers its arrays with addL2Cache and addL3Cache, and
 * serializeL2/serializeL3 write Object arrays laid out by the slot constants. deserialize reads
 * both files back in the same layout. L3 lookups scan the entry list, and a miss returns null,
 * logged only when DAOMasterCache.IS_LOG is on.
 */
package com.syvitra.framework.runtime.masterCache;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.db.DBBinding;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.SerializationUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.SingularAttribute;

public abstract class DAOMasterCacheEntries
{
    public static final String FQCN = DAOMasterCacheEntries.class.getName();
    /**
     * System property name; serializeL2 writes only when IS_CREATE is set and Boolean.getBoolean
     * finds this property equal to "true", so the L2 file is off by default.
     */
    public static final String IS_SERIALIZE_L2_PROPERTY = "com.syvitra.DAOCache.serializeL2";

    /**
     * Slot positions in the L2 file's Object array; serializeL2 and deserializeL2 must use the
     * same positions, and BLOB_FLAG is the highest slot, so the array has BLOB_FLAG + 1 = 6
     * elements.
     */
    protected static final int I_ENTITY_TYPE_INDEXES = 0;
    protected static final int I_L2_LOCAL_CACHE = 1;
    protected static final int I_L2_CACHE_INDEXES = 2;
    protected static final int I_L2_CACHE_INDEXES_BY_ID = 3;

    protected static final int I_L2_BLOB_CACHE = 4;
    protected static final int BLOB_FLAG = 5;

    public static boolean LOAD_BLOB;
    protected static Set<String> BLOB_ENTITY_NAMES;

    protected static boolean IS_DESERIALIZE;

    /**
     * Slot positions in the L3 file's Object array, shared by serializeL3 and deserializeL3, which
     * sizes the array I_L3_CACHE + 1 = 4.
     */
    protected static final int I_L3_CACHE_DEFS = 0;
    protected static final int I_L3_ATTR_INDEXES = 0;
    protected static final int I_L3_ATTR_NAMES = 1;
    protected static final int I_L3_KEYS = 2;
    protected static final int I_L3_CACHE = 3;

    protected static final String L2_FILE_NAME = "cache2";
    protected static final String L3_FILE_NAME = "cache3";

    protected static final int IGNORE = Integer.MIN_VALUE;
    protected static final String[] EMPTY_ATTR_NAMES = new String[0];

    /**
     * Directory holding both cache files; the serialize methods skip writing when it is null,
     * while the deserialize methods append the file name to it unchecked.
     */
    protected static String DIR_PATH_NAME;
    /**
     * When false, serializeL2 and serializeL3 return without writing anything.
     */
    public static boolean IS_CREATE;

    // L2 Indexes
    protected static Map<String, Integer> ENTITY_TYPE_INDEXES_BY_TYPE_NAME;
    /**
     * L2 registries keyed by entity type name, filled by addL2Cache and replaced wholesale by
     * deserializeL2.
     */
    protected static Map<String, Object> L2_LOCAL_ENTITIES_BY_ENTITY_TYPE_NAME;
    protected static Map<String, int[]> L2_ENTITY_INDEXES_BY_ENTITY_TYPE_NAME;
    /**
     * Each value is a two-element array {isExt, index}, where index is a Map<Object, Integer> when
     * isExt is true and an int[] otherwise.
     */
    protected static Map<String, Object[]> L2_ENTITY_INDEXES_BY_ID_BY_ENTITY_TYPE_NAME;

    // L3 Cache Defs indexed by Entity cache index
    protected static Map<String, Integer>[] L3_ATTR_INDEXES_BY_ATTR_NAME_FOR_ENTITY_TYPE_INDEX;
    /**
     * L3 definitions are arrays indexed by entity type index rather than maps keyed by name, and
     * only deserializeL3 assigns them here.
     */
    protected static String[][] L3_ATTR_NAMES_BY_ENTITY_TYPE_INDEX;
    protected static Object[][][] L3_KEYS_BY_ENTITY_TYPE_INDEX;

    protected static Map<String, List<L3CacheEntry>> L3_ENTITY_CACHE_BY_ENTITY_TYPE_NAME;

    protected static DAOMasterCache[] DAO_CACHES_FOR_ENTITY_TYPE_INDEX;
    protected static CobrandCache[] COBRAND_DAO_CACHES_FOR_ENTITY_TYPE_INDEX;

    /**
     * Read once at class load; an unset property becomes the empty string, so this field is never
     * null.
     */
    protected static String NON_CACHE_ENTITIES = System.getProperty("com.syvitra.cache.nonCacheEntities") == null ? "" : System.getProperty("com.syvitra.cache.nonCacheEntities");

    // L2 cache Entries
    protected int[] entityIndexes;
    /**
     * Used instead of entityIndexesById when isExt is true; addL2Cache stores whichever of the two
     * matches the flag.
     */
    protected Map<Object, Integer> entityIndexesByIdExt; // ID is not identity column
    protected int[] entityIndexesById; // ID is identity column
    protected IEntity[] localEntities;
    protected DAODistributedCache l2DistributedCache;

    // L3 cache Entries
    protected List<L3CacheEntry> l3Cache;
    protected Object[][] keysForEntityIndexAndAttrIndex;

    protected final MetamodelHelper.EntityTypeExt entityType;
    protected final String entityTypeName;
    protected final Class<?> entityJavaType;
    protected DBBinding.TypeBinding typeBinding;

    protected boolean isExt;

    /**
     * Resolves the metamodel entity type once and caches its type name for the registry keys.
     */
    protected DAOMasterCacheEntries(Class<?> entityJavaType)
    {
        this.entityJavaType = entityJavaType;
        this.entityType = MetamodelHelper.getEntityType(entityJavaType);
        this.entityTypeName = this.entityType.typeName;
    }

    /**
     * L2 is read before L3, and IS_DESERIALIZE is set only after both calls have returned.
     */
    public static void deserialize()
    {
        deserializeL2();
        deserializeL3();
        IS_DESERIALIZE = true;
    }

    public static void deserializeL2()
    {
        MessageController.log(FQCN, 1003L, "Start L2 deserialization", 10);
        long t = System.currentTimeMillis();

        // The file must hold an Object[] laid out by the L2 slot constants; each slot is cast to
        // its map or set type without checks.
        Object[] serialized = (Object[]) SerializationUtil.deserialize(DIR_PATH_NAME + File.separator + L2_FILE_NAME);
        ENTITY_TYPE_INDEXES_BY_TYPE_NAME = (Map<String, Integer>) serialized[I_ENTITY_TYPE_INDEXES];
        L2_LOCAL_ENTITIES_BY_ENTITY_TYPE_NAME = (Map<String, Object>) serialized[I_L2_LOCAL_CACHE];

        L2_ENTITY_INDEXES_BY_ENTITY_TYPE_NAME = (Map<String, int[]>) serialized[I_L2_CACHE_INDEXES];
        L2_ENTITY_INDEXES_BY_ID_BY_ENTITY_TYPE_NAME = (Map<String, Object[]>) serialized[I_L2_CACHE_INDEXES_BY_ID];
        BLOB_ENTITY_NAMES = (Set<String>) serialized[I_L2_BLOB_CACHE];
        // Unboxing the stored Boolean throws NullPointerException if the slot holds null.
        LOAD_BLOB = (Boolean) serialized[BLOB_FLAG];

        MessageController.log(FQCN, 1004L, "End L2 deserialization = " + (System.currentTimeMillis() - t), 10);
    }

    public static void deserializeL3()
    {
        MessageController.log(FQCN, 1004L, "Start L3 deserialization", 10);
        long t = System.currentTimeMillis();

        Object[] serialized = (Object[]) SerializationUtil.deserialize(DIR_PATH_NAME + File.separator + L3_FILE_NAME);
        L3_ATTR_INDEXES_BY_ATTR_NAME_FOR_ENTITY_TYPE_INDEX = (Map<String, Integer>[]) serialized[I_L3_ATTR_INDEXES];
        L3_ATTR_NAMES_BY_ENTITY_TYPE_INDEX = (String[][]) serialized[I_L3_ATTR_NAMES];
        L3_KEYS_BY_ENTITY_TYPE_INDEX = (Object[][][]) serialized[I_L3_KEYS];
        L3_ENTITY_CACHE_BY_ENTITY_TYPE_NAME = (Map<String, List<L3CacheEntry>>) serialized[I_L3_CACHE];

        MessageController.log(FQCN, 1004L, "End L3 deserialization = " + (System.currentTimeMillis() - t), 10);
    }

    /**
     * The end-of-serialization log runs even when DIR_PATH_NAME is null and nothing was written.
     */
    protected static void serializeL2()
    {
        if (IS_CREATE && Boolean.getBoolean(IS_SERIALIZE_L2_PROPERTY))
        {
            MessageController.log(FQCN, 1006L, "Start L2 serialization", 10);
            long t = System.currentTimeMillis();
            if (null != DIR_PATH_NAME)
            {
                // Every slot from I_ENTITY_TYPE_INDEXES to BLOB_FLAG is filled, so deserializeL2
                // finds all six.
                Object[] serialized = new Object[BLOB_FLAG + 1];
                serialized[I_ENTITY_TYPE_INDEXES] = ENTITY_TYPE_INDEXES_BY_TYPE_NAME;
                serialized[I_L2_LOCAL_CACHE] = L2_LOCAL_ENTITIES_BY_ENTITY_TYPE_NAME;

                serialized[I_L2_CACHE_INDEXES] = L2_ENTITY_INDEXES_BY_ENTITY_TYPE_NAME;
                serialized[I_L2_CACHE_INDEXES_BY_ID] = L2_ENTITY_INDEXES_BY_ID_BY_ENTITY_TYPE_NAME;
                serialized[I_L2_BLOB_CACHE] = BLOB_ENTITY_NAMES;
                serialized[BLOB_FLAG] = LOAD_BLOB;
                SerializationUtil.serialize(DIR_PATH_NAME + File.separator + L2_FILE_NAME, serialized);
            }
            MessageController.log(FQCN, 1004L, "End L2 serialization = " + (System.currentTimeMillis() - t), 10);
        }
    }

    /**
     * Unlike serializeL2, this needs only IS_CREATE and not the system property.
     */
    protected static void serializeL3()
    {
        if (!IS_CREATE)
        {
            return;
        }
        MessageController.log(FQCN, 1006L, "Start L3 serialization", 10);
        long t = System.currentTimeMillis();
        if (null != DIR_PATH_NAME)
        {
            Object[] serialized = new Object[I_L3_CACHE + 1];
            serialized[I_L3_ATTR_INDEXES] = L3_ATTR_INDEXES_BY_ATTR_NAME_FOR_ENTITY_TYPE_INDEX;
            serialized[I_L3_ATTR_NAMES] = L3_ATTR_NAMES_BY_ENTITY_TYPE_INDEX;
            serialized[I_L3_KEYS] = L3_KEYS_BY_ENTITY_TYPE_INDEX;
            serialized[I_L3_CACHE] = L3_ENTITY_CACHE_BY_ENTITY_TYPE_NAME;
            SerializationUtil.serialize(DIR_PATH_NAME + File.separator + L3_FILE_NAME, serialized);
        }
        MessageController.log(FQCN, 1004L, "End L3 serialisation = " + (System.currentTimeMillis() - t), 10);
    }

    /**
     * Replaces any existing maps with empty ones. addL2Cache and addL3Cache store only into
     * non-null maps, so they record nothing unless this or a deserialize call has run first. The
     * L3 attribute and key arrays are not created here.
     */
    public static void enableSerialization()
    {
        ENTITY_TYPE_INDEXES_BY_TYPE_NAME = new java.util.HashMap<String, Integer>();
        L2_ENTITY_INDEXES_BY_ENTITY_TYPE_NAME = new java.util.HashMap<String, int[]>();
        L2_ENTITY_INDEXES_BY_ID_BY_ENTITY_TYPE_NAME = new java.util.HashMap<String, Object[]>();
        L2_LOCAL_ENTITIES_BY_ENTITY_TYPE_NAME = new java.util.HashMap<String, Object>();
        L3_ENTITY_CACHE_BY_ENTITY_TYPE_NAME = new java.util.HashMap<String, List<L3CacheEntry>>();
        BLOB_ENTITY_NAMES = new HashSet<String>();
    }

    /**
     * Registers this instance's arrays under its type name; a second call for the same type
     * overwrites the earlier entry.
     */
    public void addL2Cache()
    {
        String entityTypeName = this.entityType.typeName;
        if (null != L2_ENTITY_INDEXES_BY_ENTITY_TYPE_NAME)
        {
            L2_ENTITY_INDEXES_BY_ENTITY_TYPE_NAME.put(entityTypeName, entityIndexes);
        }
        if (null != L2_ENTITY_INDEXES_BY_ID_BY_ENTITY_TYPE_NAME)
        {
            // The leading isExt flag tells the reader whether the second element is the
            // external-id map or the identity-column int array.
            L2_ENTITY_INDEXES_BY_ID_BY_ENTITY_TYPE_NAME.put(entityTypeName, new Object[] { isExt, isExt ? entityIndexesByIdExt : entityIndexesById });
        }
        if (null != L2_LOCAL_ENTITIES_BY_ENTITY_TYPE_NAME)
        {
            L2_LOCAL_ENTITIES_BY_ENTITY_TYPE_NAME.put(entityTypeName, localEntities);
        }
    }

    public void addL3Cache()
    {
        if (null != L3_ENTITY_CACHE_BY_ENTITY_TYPE_NAME)
        {
            L3_ENTITY_CACHE_BY_ENTITY_TYPE_NAME.put(this.entityType.typeName, l3Cache);
        }
    }

    /**
     * The getCacheEntry, getCacheEntryLast, getCacheEntryVia and getCacheEntryLinked overloads all
     * funnel into doGetCacheEntry. Only the Linked forms set isLink, and only getCacheEntryLast
     * sets isLast.
     */
    protected L3CacheEntry getCacheEntry(SingularAttribute<?, ?>... attrs)
    {
        return getCacheEntry(getAttrNames(attrs));
    }

    protected L3CacheEntry getCacheEntry(String... attrNames)
    {
        return doGetCacheEntry(null, null, null, null, false, false, false, attrNames);
    }

    protected L3CacheEntry getCacheEntryLast(SingularAttribute<?, ?>... attrs)
    {
        return getCacheEntryLast(getAttrNames(attrs));
    }

    private L3CacheEntry getCacheEntryLast(String[] attrNames)
    {
        return doGetCacheEntry(null, null, null, null, false, false, true, attrNames);
    }

    protected L3CacheEntry getCacheEntryVia(SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> viaCondAttr, SingularAttribute<?, ?>... attrs)
    {
        return doGetCacheEntry(null, null, viaAttr, viaCondAttr, false, false, false, getAttrNames(attrs));
    }

    protected L3CacheEntry getCacheEntryVia(SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> viaCondAttr, String... attrNames)
    {
        return doGetCacheEntry(null, null, viaAttr, viaCondAttr, false, false, false, attrNames);
    }

    protected L3CacheEntry getCacheEntryLinked(SingularAttribute<?, ?> srcAttr, SingularAttribute<?, ?> tgtAttr, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> condAttr, boolean isTgtCond, L3CacheLoader.AttrDetails... attrDtls)
    {
        return doGetCacheEntry(srcAttr, tgtAttr, viaAttr, condAttr, true, isTgtCond, false, getAttrNames(attrDtls));
    }

    protected L3CacheEntry getCacheEntryLinked(SingularAttribute<?, ?> srcAttr, SingularAttribute<?, ?> tgtAttr, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> condAttr, boolean isTgtCond, String... attrNames)
    {
        return doGetCacheEntry(srcAttr, tgtAttr, viaAttr, condAttr, true, isTgtCond, false, attrNames);
    }

    /**
     * Scans entries in creation order and returns the first match, so an earlier entry wins when
     * two would both match. isTgtCond and isLast do not affect matching; they only shape the miss
     * log.
     */
    protected L3CacheEntry doGetCacheEntry(SingularAttribute<?, ?> srcAttr, SingularAttribute<?, ?> tgtAttr, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> condAttr, boolean isLink, boolean isTgtCond, boolean isLast, String... attrNames)
    {
        if (l3Cache != null)
        {
            if (null != attrNames && attrNames.length > 1)
            {
                // Sorts the caller's array in place, so ("code","name") and ("name","code") both
                // become [code, name]. Matching therefore relies on entry.keyAttrNames being in
                // the same sorted order. Sorting an array with a null element and more than one
                // name throws NullPointerException.
                Arrays.sort(attrNames);
            }
            for (int i = 0, n = l3Cache.size(); i < n; i++)
            {
                L3CacheEntry entry = l3Cache.get(i);
                // Names must be equal. A link entry needs a non-null srcAttr with matching source
                // and target names, while a non-link entry accepts any source. For the via part,
                // both null matches whatever the conditions are. Otherwise both via attributes
                // must be non-null and share a name, and then the conditions must both be null or
                // share a name.
                if (Arrays.equals(entry.keyAttrNames, attrNames)
                        && (!entry.isLink || (srcAttr == null ? false : (entry.srcAttrName.equals(srcAttr.getName()) && entry.tgtAttrName.equals(tgtAttr.getName()))))
                        && ((entry.viaAttrName == null && viaAttr == null) ? true : (entry.viaAttrName != null && viaAttr != null && entry.viaAttrName.equals(viaAttr.getName())
                                && ((entry.condAttrName == null && condAttr == null) ? true : (entry.condAttrName != null && condAttr != null && entry.condAttrName.equals(condAttr.getName()))))))
                {
                    return entry;
                }
            }
        }
        // On a miss the result is always null; logCacheNotFound only decides whether a message is
        // written first.
        return logCacheNotFound(srcAttr, tgtAttr, viaAttr, condAttr, isLink, isTgtCond, isLast, attrNames);

    }

    /**
     * Appends "(via.cond)" or, with no via attribute, "(cond)"; condAttr must be non-null.
     */
    private void logLinkedCond(SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> condAttr, StringBuilder b)
    {
        b.append("(");
        if (viaAttr != null)
        {
            b.append(viaAttr.getName()).append(".");
        }
        b.append(condAttr.getName());
        b.append(")");
    }

    /**
     * Returns null and adds nothing when any name is the entity's id attribute. The casts of this
     * to DAOMasterCache require the concrete instance to be one. A link target cache is looked up
     * through its entity type index. The entry list is created lazily and appended to, so creation
     * order decides lookup precedence.
     */
    protected L3CacheEntry createCacheEntry(L3CacheEntry.KeyDef[] loadKeyDefs, SingularAttribute<?, ?> srcAttr, SingularAttribute<?, ?> tgtAttr, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> condAttr,
            boolean isTgtCond, boolean isCobrand, String linkEntityTypeName, boolean isNavigableMap, String... attrNames)
    {
        if (!assertAttrNames(attrNames))
        {
            return null;
        }

        L3CacheEntry entry = new L3CacheEntry(loadKeyDefs, attrNames, srcAttr, tgtAttr, viaAttr, condAttr, isTgtCond, isCobrand, (DAOMasterCache) this, (linkEntityTypeName != null ? DAOMasterCache
                .getDaoCache(DAOMasterCache.getEntityTypeIndex(linkEntityTypeName)) : null), isNavigableMap);
        if (null == l3Cache)
        {
            l3Cache = new ArrayList<L3CacheEntry>();
        }
        l3Cache.add(entry);
        return entry;
    }

    /**
     * Throws NullPointerException on a null element, unlike the SingularAttribute overload, which
     * leaves a null slot.
     */
    public static String[] getAttrNames(L3CacheLoader.AttrDetails... attrs)
    {
        int n = attrs.length;
        String[] attrNames = new String[n];

        for (int i = 0; i < n; i++)
        {
            attrNames[i] = attrs[i].attr.getName();
        }
        return attrNames;
    }

    /**
     * A null attribute leaves a null name at its position, so the result keeps the input's length
     * and order.
     */
    public static String[] getAttrNames(SingularAttribute<?, ?>... attrs)
    {
        int n = attrs.length;
        String[] attrNames = new String[n];

        for (int i = 0; i < n; i++)
        {
            if (attrs[i] != null)
            {
                attrNames[i] = attrs[i].getName();
            }
        }
        return attrNames;
    }

    /**
     * A null array passes. The id attribute is looked up again for each name, and a null name
     * throws NullPointerException when equals is called on it.
     */
    private boolean assertAttrNames(String[] attrNames)
    {
        if (attrNames == null)
        {
            return true;
        }
        for (String attrName : attrNames)
        {
            if (attrName.equals(MetamodelHelper.getIdAttribute(this.entityJavaType).getName()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a message such as "L3 Cache entry not found com.x.Order [code, type] VIA
     * Customer.region.active". For links, the condition goes before "->" when isTgtCond is false
     * and after the target name when it is true.
     */
    private L3CacheEntry logCacheNotFound(SingularAttribute<?, ?> srcAttr, SingularAttribute<?, ?> tgtAttr, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> condAttr, boolean isLink, boolean isTgtCond,
            boolean isLast, String... attrNames)
    {
        if (!DAOMasterCache.IS_LOG)
        {
            return null;
        }

        StringBuilder b = new StringBuilder("L3 Cache entry not found ").append(PathNameUtil.getCanonicalName(entityType.getJavaTypeName()));
        if (attrNames != null && attrNames.length > 0)
        {
            b.append(" ").append(Arrays.toString(attrNames));
        }

        if (isLink)
        {
            // srcAttr and tgtAttr must be non-null here whenever isLink is true.
            b.append(" LINKED ").append(srcAttr.getDeclaringType().getJavaType().getSimpleName()).append(".").append(srcAttr.getName());
            if (condAttr != null && !isTgtCond)
            {
                logLinkedCond(viaAttr, condAttr, b);
            }
            b.append("->").append(tgtAttr.getName());
            if (condAttr != null && isTgtCond)
            {
                logLinkedCond(viaAttr, condAttr, b);
            }
        }
        else if (viaAttr != null)
        {
            b.append(" VIA ").append(viaAttr.getDeclaringType().getJavaType().getSimpleName()).append(".").append(viaAttr.getName());
            if (condAttr != null)
            {
                b.append(".").append(condAttr.getName());
            }
        }
        MessageController.log(FQCN, 1001L, b.toString(), 10);

        return null;

    }
}
