/*
 * Builds the third-level lookup entries of the DAO master caches and fills them from per-entity
 * key arrays. init reads the getter definitions of each cacheable entity type and parses each one
 * into key definitions, which it registers through createCacheEntry on that type's DAO cache. load
 * later walks every entry held by each DAO cache and fills it under the entry's write lock. The
 * attribute-index tables and the key arrays are shared statics of DAOMasterCache: getAttrIndex
 * grows the tables, getEntityTypeKeys sizes rows from them, and addEntity fills those rows before
 * load reads them.
 */
package com.syvitra.framework.runtime.masterCache;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.BitUtil;
import com.syvitra.framework.common.util.SortUtil;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.SingularPathAttribute;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

public class L3CacheLoader extends L3CacheEntry {
	public static final String FQCN = L3CacheLoader.class.getName();
	/**
	 * Passed as the attribute-name list for entries whose keys carry no leading id attributes.
	 */
	private static final String[] EMPTY_ATTR_NAMES = new String[0];

	/**
	 * Pairs a canonical entity type name with one of its singular attributes; built from a
	 * "Type_.attr" parameter or from a cobrand marker.
	 */
	public static class AttrDetails {
		public String entityTypeName;
		public SingularAttribute<?, ?> attr;

		public AttrDetails(String entityTypeName, SingularAttribute<?, ?> attr) {
			this.entityTypeName = entityTypeName;
			this.attr = attr;
		}
	}

	/**
	 * Static and shared by all instances; the index a name maps to is the column of that attribute
	 * in each entity's key row.
	 */
	public static Map<String, Integer>[] attrIndexesByAttrNameForEntityTypeIndex;
	/**
	 * Kept in step with the maps above: because getAttrIndex appends in the same order as it
	 * assigns indexes, position k holds the name whose index is k.
	 */
	public static String[][] attrNamesByEntityTypeIndex;

	/** [entityTypeIndex][entityIndex][attrIndex] => key object */
	protected Object[][][] keysForEntityTypeIndexAndEntityIndexAndAttrIndex;

	/**
	 * Binds these fields to the DAOMasterCache arrays, so element writes made by getAttrIndex and
	 * getEntityTypeKeys land in those shared arrays.
	 */
	public L3CacheLoader(Collection<MetamodelHelper.EntityTypeExt> entityTypes) {
		attrIndexesByAttrNameForEntityTypeIndex = DAOMasterCache.L3_ATTR_INDEXES_BY_ATTR_NAME_FOR_ENTITY_TYPE_INDEX;
		attrNamesByEntityTypeIndex = DAOMasterCache.L3_ATTR_NAMES_BY_ENTITY_TYPE_INDEX;
		keysForEntityTypeIndexAndEntityIndexAndAttrIndex = DAOMasterCache.L3_KEYS_BY_ENTITY_TYPE_INDEX;
	}

	public void load() {
		for (DAOMasterCache daoCache : DAOMasterCacheEntries.DAO_CACHES_FOR_ENTITY_TYPE_INDEX) {
			if (daoCache == null || daoCache.l3Cache == null) {
				continue;
			}
			for (L3CacheEntry l3CacheEntry : daoCache.l3Cache) {
				// Key shifts are only derived for non-ext entries with at least two load keys;
				// they come from the max ids of the types the keys refer to.
				if (!l3CacheEntry.isExt && l3CacheEntry.loadKeyDefs.length > 1) {
					l3CacheEntry.setKeyShifts(getKeyShifts(l3CacheEntry.loadKeyDefs, daoCache));
				}
				// Link entries read their keys from the linked DAO cache rather than from the
				// cache that owns the entry.
				DAOMasterCache useDaoCache = l3CacheEntry.linkDaoCache != null ? l3CacheEntry.linkDaoCache : daoCache;
				// The write lock is held for the whole populate, so a reader taking the read lock
				// never sees a half-filled entry.
				Lock lock = l3CacheEntry.readWriteLock.writeLock();
				lock.lock();
				try {
					populate(useDaoCache, getEntityTypeKeys(useDaoCache.iEntityType), l3CacheEntry, this);
				} finally {
					lock.unlock();
				}
			}
		}
	}

	public void init() {
		for (String entityTypeName : DAOMasterCacheInit.def.defs.keySet()) {
			// Types whose dom type is not cacheable get no entries at all.
			if (!MetamodelHelper.getDomType(entityTypeName).isCacheable) {
				continue;
			}
			Integer iEntityType = DAOMasterCacheEntries.ENTITY_TYPE_INDEXES_BY_TYPE_NAME.get(entityTypeName);
			// A type without an entity type index has no DAO cache; its definitions are only
			// logged with an "L3 Skip" prefix.
			DAOMasterCache daoCache = iEntityType != null ? DAOMasterCacheEntries.DAO_CACHES_FOR_ENTITY_TYPE_INDEX[iEntityType] : null;
			for (String daoGetterDef : DAOMasterCacheInit.def.defs.get(entityTypeName)) {
				if (DAOMasterCache.IS_LOG) {
					MessageController.log(FQCN, 1001L, (daoCache == null ? "L3 Skip " : "") + daoGetterDef, 10);
				}
				if (daoCache != null) {
					createL3CacheEntry(daoGetterDef, daoCache);
				}
			}
		}
	}

	/**
	 * Expects a definition shaped like "<path>.DAO.<getter>(<Type_.attr>,...)"; for
	 * "x.DAO.get(A_.b,C_.d)" the getter is "get" and the parameters become two AttrDetails.
	 */
	public void createL3CacheEntry(String daoGetterDef, DAOMasterCache daoCache) {
		boolean isCobrand;
		AttrDetails cobrandAttrDetails = getCobrandAttrDetails(daoGetterDef);
		// A ".COBRAND." marker yields the cobrand id attribute of the type named before it; the
		// marker is rewritten to ".DAO." so the same parsing applies afterwards.
		if (cobrandAttrDetails != null) {
			daoGetterDef = daoGetterDef.replace(".COBRAND.", ".DAO.");
			isCobrand = true;
		} else {
			isCobrand = false;
		}
		String[] split = daoGetterDef.split(".DAO.")[1].split("\\(");
		String getterName = split[0];
		// Drops the closing parenthesis before splitting the parameter list.
		AttrDetails[] attrDetails = getAttrDetails(split[1].substring(0, split[1].length() - 1));
		if ("get".equals(getterName)) {// epath and id attr defined
			AttrDetails[] useAttrDetails = insert(cobrandAttrDetails, attrDetails);
			// Each attribute, with any cobrand attribute first, becomes one plain key definition.
			daoCache.createCacheEntry(getKeyDefs(useAttrDetails), null, null, null, null, false, isCobrand, null, false, DAOMasterCache.getAttrNames(useAttrDetails));
		} else if ("getLast".equals(getterName)) {// epath, id and join attr defined
			AttrDetails[] useAttrDetails = insert(cobrandAttrDetails, attrDetails);
			// The true flag and isLast make populate collect and sort the keys instead of adding
			// them directly.
			L3CacheEntry entry = daoCache.createCacheEntry(getKeyDefs(useAttrDetails), null, null, null, null, false, isCobrand, null, true, DAOMasterCache.getAttrNames(useAttrDetails));
			entry.isLast = true;
		} else if ("getVia".equals(getterName)) {// epath, 1+ via attrs and id/assoc attr defined
			// The last two attributes form a single path key and are also passed as the via pair;
			// only the leading attributes (plus cobrand) supply attribute names. With four
			// attributes, for example, there are two plain keys plus one path key over attributes
			// 2 and 3.
			daoCache.createCacheEntry(
					cobrandAttrDetails != null ? ArrayUtil.insertElement(KeyDef.class, getViaKeyDefs(attrDetails), getKeyDef(cobrandAttrDetails), 0) : getViaKeyDefs(attrDetails), null, null,
							attrDetails[attrDetails.length - 2].attr, attrDetails[attrDetails.length - 1].attr, false, isCobrand, null, false,
							attrDetails.length > 2 ? DAOMasterCache.getAttrNames(insert(cobrandAttrDetails, Arrays.copyOf(attrDetails, attrDetails.length - 2))) : 
							(cobrandAttrDetails != null ? DAOMasterCache.getAttrNames(cobrandAttrDetails) : EMPTY_ATTR_NAMES)); // epath and assoc attr defined
		} else if ("getLinked".equals(getterName)) { // epath, id and source/current entity attr defined
			// The single key is the foreign-id attribute behind the association attrDetails[0] on
			// the link entity type.
			daoCache.createCacheEntry(getLinkedKeyDefs(MetamodelHelper.getEntityType(attrDetails[0].entityTypeName), attrDetails[0].attr), attrDetails[0].attr, attrDetails[1].attr, null, null, false,
					isCobrand, attrDetails[0].entityTypeName, false, EMPTY_ATTR_NAMES);
		} else if ("getLinkedSrcCondition".equals(getterName)) { // epath, id, current entity and of source entity/condition defined
			// Needs four parameters: the association, then attrDetails[3], [1] and [2] fill the
			// attribute slots.
			daoCache.createCacheEntry(
					getLinkedKeyDefs(MetamodelHelper.getEntityType(attrDetails[0].entityTypeName), MetamodelHelper.getEntityType(attrDetails[0].attr), MetamodelHelper.getEntityType(attrDetails[1].attr),
							attrDetails, false), attrDetails[0].attr, attrDetails[3].attr, attrDetails[1].attr, attrDetails[2].attr, false, isCobrand, attrDetails[0].entityTypeName, false,
					EMPTY_ATTR_NAMES);
		} else if ("getLinkedTgtCondition".equals(getterName)) { // epath, via assoc, id, of source entity and of target entity/condition defined
			// Same as the source-condition form, but the true flag selects the target-condition
			// path in getLinkedKeyDefs and in the entry.
			daoCache.createCacheEntry(
					getLinkedKeyDefs(MetamodelHelper.getEntityType(attrDetails[0].entityTypeName), MetamodelHelper.getEntityType(attrDetails[0].attr), MetamodelHelper.getEntityType(attrDetails[1].attr), attrDetails, true), attrDetails[0].attr,
					attrDetails[1].attr, attrDetails[2].attr, attrDetails[3].attr, true, isCobrand, attrDetails[0].entityTypeName, false, EMPTY_ATTR_NAMES);
		}
	}

	/**
	 * Prepends the cobrand attribute at index 0 when present; otherwise the input array is
	 * returned unchanged.
	 */
	private static AttrDetails[] insert(AttrDetails cobrandAttrDetails, AttrDetails[] attrDetails) {
		return cobrandAttrDetails != null ? ArrayUtil.insertElement(AttrDetails.class, attrDetails, cobrandAttrDetails, 0) : attrDetails;
	}

	/**
	 * Returns null when the definition has no ".COBRAND." marker.
	 */
	private AttrDetails getCobrandAttrDetails(String daoGetterDef) {
		int iCobrand = daoGetterDef.indexOf(".COBRAND.");
		if (iCobrand != -1) {
			String entityTypeName = PathNameUtil.getCanonicalName(daoGetterDef.substring(0, iCobrand));
			MetamodelHelper.EntityTypeExt entityType = MetamodelHelper.getEntityType(entityTypeName);
			return new AttrDetails(entityTypeName, EntityDao.getCobrandId(entityType));
		}
		return null;
	}

	private KeyDef[] getKeyDefs(AttrDetails[] attrs) {
		int n = attrs.length;
		KeyDef[] keyDefs = new KeyDef[n];
		for (int i = 0; i < n; i++) {
			keyDefs[i] = getKeyDef(attrs[i]);
		}
		return keyDefs;
	}

	/**
	 * With exactly two attributes, keyDefs stays null before appending, so the result holds only
	 * the path key.
	 */
	private KeyDef[] getViaKeyDefs(AttrDetails[] attrs) {
		KeyDef[] keyDefs = null;
		int n = attrs.length;
		if (n > 2) { // all but last 2 attributes are id attrs
			keyDefs = getKeyDefs(Arrays.copyOf(attrs, n - 2));
		}
		keyDefs = ArrayUtil.appendElement(KeyDef.class, keyDefs, getKeyDefExt(Arrays.copyOfRange(attrs, attrs.length - 2, attrs.length)));
		return keyDefs;
	}

	private KeyDef[] getLinkedKeyDefs(MetamodelHelper.EntityTypeExt linkEntityType, SingularAttribute<?, ?> assocAttr) {
		return new KeyDef[] { getKeyDef(getForeignIdAttrDetails(linkEntityType.typeName, assocAttr)) };
	}

	/**
	 * Yields a plain key from attrDtls[0] and a path key from a root through an optional via
	 * attribute to the condition attribute. The target form uses root [1], via [2], condition [3];
	 * the source form uses root [0], via [1], condition [2].
	 */
	private KeyDef[] getLinkedKeyDefs(MetamodelHelper.EntityTypeExt linkEntityType, MetamodelHelper.EntityTypeExt srcEntityType, MetamodelHelper.EntityTypeExt tgtEntityType,
			AttrDetails[] attrDtls, boolean isTgtCond) {
		int iViaAttr = isTgtCond ? 2 : 1;
		int iCondAttr = isTgtCond ? 3 : 2;
		AttrDetails rootAttrDtls = isTgtCond ? attrDtls[1] : attrDtls[0];
		return new KeyDef[] { getKeyDef(attrDtls[0]), attrDtls[iViaAttr] == null ? getKeyDefExt(new AttrDetails[] { rootAttrDtls, attrDtls[iCondAttr] }) : 
			getKeyDefExt(new AttrDetails[] { rootAttrDtls, attrDtls[iViaAttr], attrDtls[iCondAttr] }) };
	}

	/**
	 * Lazily creates the type's map and assigns new names the current map size, so indexes stay
	 * dense. For example, "a" gets 0, "b" gets 1, and "a" again returns 0.
	 */
	public static int getAttrIndex(int iEntityType, String attrName) {
		Map<String, Integer> attrIndexesByAttrName = attrIndexesByAttrNameForEntityTypeIndex[iEntityType];
		if (attrIndexesByAttrName == null) {
			attrIndexesByAttrName = attrIndexesByAttrNameForEntityTypeIndex[iEntityType] = new HashMap<String, Integer>();
		}
		Integer iAttr = attrIndexesByAttrName.get(attrName);
		if (iAttr == null) {
			attrIndexesByAttrName.put(attrName, iAttr = attrIndexesByAttrName.size());
			attrNamesByEntityTypeIndex[iEntityType] = ArrayUtil.appendElement(String.class, attrNamesByEntityTypeIndex[iEntityType], attrName);
		}
		return iAttr;
	}

	/**
	 * Parameters are comma-separated with no surrounding whitespace handling; each is resolved
	 * through getAttr.
	 */
	private AttrDetails[] getAttrDetails(String paramStr) {
		String[] params = paramStr.split("\\,");
		int nParams = params.length;
		AttrDetails[] attrDtls = new AttrDetails[nParams];
		for (int i = 0; i < nParams; i++) {
			attrDtls[i] = getAttr(params[i]);
		}
		return attrDtls;
	}

	/**
	 * The part before "_." is canonicalised as the entity type name and the part after it is
	 * looked up as an attribute of that type.
	 */
	private AttrDetails getAttr(String param) {
		String[] split = param.split("_.");
		String entityTypeName = PathNameUtil.getCanonicalName(split[0]);
		String attrName = split[1];
		return new AttrDetails(entityTypeName, (SingularAttribute<?, ?>)MetamodelHelper.getAttribute(entityTypeName, attrName));
	}

	/**
	 * Returns null for no keys; a key whose attribute is not a foreign key contributes a null
	 * maximum.
	 */
	private int[] getKeyShifts(KeyDef[] loadKeyDefs, DAOMasterCache daoCache) {
		int nKeys = loadKeyDefs.length;
		if (nKeys == 0) {
			return null;
		}
		Object[] maxKeys = new Object[nKeys];
		for (int iKey = 0; iKey < nKeys; iKey++) {
			maxKeys[iKey] = getMaxKey(loadKeyDefs[iKey]);
		}
		return BitUtil.getShifts(maxKeys);
	}

	private static void populate(DAOMasterCache daoCache, Object[][] keysForEntityIndexAndAttrIndex, L3CacheEntry l3CacheEntry, L3CacheLoader l3CacheLoader) {
		// Only labels the log line; clearing below depends on the cache flag itself.
		boolean isDelta = isDelta(daoCache, l3CacheEntry);
		StringBuilder b = null;
		if (DAOMasterCacheLoader.IS_LOG) {
			MessageController.log(FQCN, 1001L, (isDelta ? "DELTA " : "") + "POPULATE " + l3CacheEntry, 10);
			b = new StringBuilder();
		}
		// In delta mode the entry is emptied and rebuilt in full from the current key rows.
		if (daoCache.isDelta) {
			l3CacheEntry.clear();
		}
		SortUtil.Key sortKey;
		List<SortUtil.Key> sortKeys;
		// For isLast entries one template key, sized by the number of key attribute names, is
		// cloned per entity and collected for sorting.
		if (l3CacheEntry.isLast) {
			sortKey = new SortUtil.Key(l3CacheEntry.keyAttrNames.length, null, null);
			sortKeys = new ArrayList<SortUtil.Key>();
		} else {
			sortKey = null;
			sortKeys = null;
		}
		int p = 0;
		// Ext caches iterate an id-to-index map and pass position and total so logging can be
		// limited; non-ext caches use the array position as the id.
		if (daoCache.isExt) {
			int i = 0;
			int n = daoCache.entityIndexesByIdExt.size();
			for (Map.Entry<Object, Integer> entry : daoCache.entityIndexesByIdExt.entrySet()) {
				int iEntity = entry.getValue();
				p = add(entry.getKey(), iEntity, keysForEntityIndexAndAttrIndex, l3CacheEntry, l3CacheLoader, p, b, i++, n, null, sortKey, sortKeys);
			}
		} else {
			int n = daoCache.entityIndexesById.length;
			for (int id = 0; id < n; id++) {
				Integer iEntity = daoCache.entityIndexesById[id];
				// Integer.MIN_VALUE marks an id slot with no entity.
				if (iEntity == Integer.MIN_VALUE) {
					continue;
				}
				p = add(id, iEntity, keysForEntityIndexAndAttrIndex, l3CacheEntry, l3CacheLoader, p, b, -1, -1, null, sortKey, sortKeys);
			}
		}
		if (l3CacheEntry.isLast) {
			// Compares all but the last key position; if no key was ever set, nCompare is 0.
			populateLast(l3CacheEntry, sortKeys, sortKey.keys != null ? sortKey.keys.length - 1 : 0);
		}
		if (DAOMasterCacheLoader.IS_LOG) {
			MessageController.log(FQCN, 1002L, "", 10);
		}
	}

	/**
	 * After sorting, each key whose leading positions match its predecessor but which is not fully
	 * equal to it is mapped to the predecessor's entity. The first key of each group is therefore
	 * never stored.
	 */
	private static void populateLast(L3CacheEntry l3CacheEntry, List<SortUtil.Key> sortKeys, int nCompare) {
		SortUtil.Key[] keys = sortKeys.toArray(new SortUtil.Key[sortKeys.size()]);
		Arrays.sort(keys);
		SortUtil.Key prevKey = null;
		for (SortUtil.Key key : keys) {
			if (prevKey != null && key.compareTo(prevKey, 0, nCompare) == 0 && key.compareTo(prevKey) != 0) { // equal except last key and join
				l3CacheEntry.put(key.keys, prevKey.ref);
			}
			prevKey = key;
		}
	}

	/**
	 * True only when the DAO cache is in delta mode and every entity type on every path key counts
	 * as delta.
	 */
	private static boolean isDelta(DAOMasterCache daoCache, L3CacheEntry l3CacheEntry) {
		if (!daoCache.isDelta) {
			return false;
		}
		for (KeyDef keyDef : l3CacheEntry.loadKeyDefs) {
			if (keyDef instanceof KeyDefExt) {
				for (int iEntityType : ((KeyDefExt)keyDef).getEntityTypeIndexes()) {
					if (!isDelta(daoCache, iEntityType)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private static boolean isDelta(DAOMasterCache daoCache, int iEntityType) {
		// Index -1 and the DAO cache's own type count as delta; otherwise the master cache's
		// hasDelta flag decides.
		return iEntityType == -1 || daoCache.iEntityType == iEntityType || DAOMasterCache.getMasterCache(daoCache.entityTypeName).hasDelta;
	}

	private static int add(Object id, int iEntity, Object[][] keysForEntityIndexAndAttrIndex, L3CacheEntry l3CacheEntry, L3CacheLoader l3CacheLoader, int p, StringBuilder b, int i, int n,
			String prefix, SortUtil.Key sortKey, List<SortUtil.Key> sortKeys) {
		// Entities marked with Integer.MIN_VALUE add nothing and leave the log position unchanged.
		if (iEntity == Integer.MIN_VALUE) {
			return p;
		}
		boolean isExt = l3CacheEntry.isExt;
		Object[] keys = getKeys(l3CacheEntry.loadKeyDefs, keysForEntityIndexAndAttrIndex[iEntity], isExt, l3CacheLoader);
		// Null means some key was not loaded, so the entity is skipped.
		if (keys == null) {
			return p;
		}
		// Link entries store the target entity index that the entry resolves from the key row;
		// when it resolves to null, the entity is skipped.
		if (l3CacheEntry.isLink) { //iEntity = -> tgt entity
			Integer iUseEntity = l3CacheEntry.getTgtEntityIndex(keysForEntityIndexAndAttrIndex[iEntity]);
			if (iUseEntity == null) {
				return p;
			}
			iEntity = iUseEntity;
		}
		// Non-ext loads (i of -1) are always logged; ext loads only log near the start and the end
		// of the iteration.
		if (DAOMasterCacheLoader.IS_LOG && (i == -1 || i <= DAOMasterCacheLoader.MAX_LOG || n - i < DAOMasterCacheLoader.MAX_LOG)) {
			p = log(b, prefix, id, iEntity, p, i, keys, isExt);
		}
		if (!l3CacheEntry.isLast) {
			l3CacheEntry.add(keys, iEntity);
		} else {
			// getKeys returns a fresh array on each call, so each clone keeps its own keys
			// together with its own ref.
			sortKey.keys = keys;
			SortUtil.Key useKey = (SortUtil.Key)sortKey.clone();
			useKey.ref = iEntity;
			sortKeys.add(useKey);
		}
		return p;
	}

	private static Object[] getKeys(KeyDef[] keyDefs, Object[] entityKeys, boolean isExt, L3CacheLoader l3CacheLoader) {
		int nKeys = keyDefs.length;
		Object[] keys = new Object[nKeys];
		for (int i = 0; i < nKeys; i++) {
			keys[i] = keyDefs[i].getKey(entityKeys, l3CacheLoader);
			// Compared by identity against the not-loaded marker; one such key discards the whole
			// key set.
			if (keys[i] == DAOMasterCache.NOT_LOADED_OBJ) {
				return null;
			}
		}
		return keys;
	}

	/**
	 * Copies the values at positions iKeys out of data into the key row for iEntityForKeys and
	 * returns that row.
	 */
	public Object[] addEntity(int iEntityType, int iEntityForKeys, Object[] data, int[] iKeys, Object[][] keysForEntityIndexAndAttrIndex) {
		int n = iKeys.length;
		Object[] keys = new Object[n];
		for (int i = 0; i < n; i++) {
			keys[i] = data[iKeys[i]];
		}
		keysForEntityIndexAndAttrIndex[iEntityForKeys] = keys;
		return keys;
	}

	/**
	 * A path attribute becomes a path key over its attributes, an embedded attribute becomes a key
	 * on its component's default attribute, and any other attribute becomes a plain key.
	 */
	private KeyDef getKeyDef(AttrDetails attrDtls) {
		return attrDtls.attr instanceof SingularPathAttribute ? getKeyDefExt(attrDtls.entityTypeName, ((SingularPathAttribute<?, ?, ?>)attrDtls.attr).getAttrPath())
				: (MetamodelHelper.isEmbedded(attrDtls.attr) ? getDefaultEmbeddedAttrKeyDef(attrDtls.entityTypeName, attrDtls.attr) : getKeyDef(attrDtls.entityTypeName, attrDtls.attr));
	}

	/**
	 * Fails with a RuntimeException when the embedded component type declares no default
	 * attribute.
	 */
	private KeyDef getDefaultEmbeddedAttrKeyDef(String entityTypeName, SingularAttribute<?, ?> attr) {
		Attribute<?, ?> defaultAttr = MetamodelHelper.getComponentType(attr.getJavaType()).defaultAttr;
		if (defaultAttr == null) {
			throw new RuntimeException("Default attribute not defined for [" + attr.getJavaType().getSimpleName() + "]");
		}
		return getKeyDef(entityTypeName, defaultAttr.getName(), defaultAttr.getJavaType());
	}

	private KeyDef getKeyDef(String entityTypeName, SingularAttribute<?, ?> attr) {
		return getKeyDef(entityTypeName, attr.getName(), attr.getJavaType());
	}

	/**
	 * Registers the attribute name for the type, which may widen later key rows, and binds the key
	 * to that type's DAO cache.
	 */
	private KeyDef getKeyDef(String entityTypeName, String attrPathName, Class<?> javaType) {
		Integer iEntityType = DAOMasterCacheInit.getEntityTypeIndex(entityTypeName);
		Integer iAttr = getAttrIndex(iEntityType, attrPathName);
		return new KeyDef(iAttr, attrPathName, javaType, DAOMasterCacheEntries.DAO_CACHES_FOR_ENTITY_TYPE_INDEX[iEntityType]);
	}

	private KeyDef getKeyDefExt(AttrDetails[] attrDtls) {
		int n = attrDtls.length;
		SingularAttribute<?, ?>[] attrPath = new SingularAttribute<?, ?>[n];
		for (int i = 0; i < n; i++) {
			attrPath[i] = attrDtls[i].attr;
		}
		return getKeyDefExt(attrDtls[0].entityTypeName, attrPath);
	}

	/**
	 * Each non-last association is keyed by its foreign-id attribute on the current type, and the
	 * walk then moves to the associated entity type. The name accumulates as "Type.a.b".
	 */
	private KeyDef getKeyDefExt(String entityTypeName, SingularAttribute<?, ?>[] attrPath) {
		int n = attrPath.length;
		KeyDef[] keyDefs = new KeyDef[n];
		int[] iEntityTypes = new int[n];
		iEntityTypes[0] = -1;
		StringBuilder attrPathName = new StringBuilder(entityTypeName);
		for (int i = 0; i < n; i++) {
			attrPathName.append(".").append(attrPath[i].getName());
			keyDefs[i] = getKeyDef(entityTypeName, attrPath[i]);
			if (i < n - 1) { // last is terminating attr, non-last assoc attrbutes
				keyDefs[i] = getKeyDef(entityTypeName, MetamodelHelper.getForeignIdAttrByAssocAttr((SingularAttribute) attrPath[i]));
				MetamodelHelper.EntityTypeExt entityType = MetamodelHelper.getEntityType(attrPath[i].getJavaType(), false);
				if (entityType != null) {
					entityTypeName = entityType.typeName;
				}
			}
		}
		return new KeyDefExt(keyDefs, attrPathName.toString());
	}

	private AttrDetails getForeignIdAttrDetails(String typeName, SingularAttribute<?, ?> assocAttr) {
		return new AttrDetails(typeName, MetamodelHelper.getForeignIdAttrByAssocAttr((SingularAttribute) assocAttr));
	}

	/**
	 * Rows are as wide as the attributes registered so far, so attributes registered after this
	 * call get indexes beyond the row width; returns null when the type has none registered.
	 */
	public Object[][] getEntityTypeKeys(int iEntityType, int count) {
		if (attrIndexesByAttrNameForEntityTypeIndex[iEntityType] == null) {
			return null;
		}
		return keysForEntityTypeIndexAndEntityIndexAndAttrIndex[iEntityType] = new Object[count][attrIndexesByAttrNameForEntityTypeIndex[iEntityType].size()];
	}

	public Object[][] getEntityTypeKeys(int iEntityType) {
		return keysForEntityTypeIndexAndEntityIndexAndAttrIndex[iEntityType];
	}

	protected Object[] getEntityKeys(Object[][] keysForEntityIndexAndAttrIndex, int iEntityForKeys) {
		// Indexes past the allocated rows have no key row.
		if (iEntityForKeys >= keysForEntityIndexAndAttrIndex.length) { // beyond initial same key list
			return null;
		}
		return iEntityForKeys != DAOMasterCache.NOT_LOADED_OBJ.intValue() ? keysForEntityIndexAndAttrIndex[iEntityForKeys] : null;
	}

	/**
	 * Uses the maxId of the DAO master cache of the type that the key's attribute references as a
	 * foreign key; returns null when there is no such type.
	 */
	private Long getMaxKey(L3CacheEntry.KeyDef loadKeyDef) {
		MetamodelHelper.DomTypeExt associatedDomType = loadKeyDef.getDaoCache().entityType.getAssociatedDomTypeByForeignKeyName(loadKeyDef.getAttrName());
		return associatedDomType != null ? EntityDao.getDAOMasterCache(associatedDomType.getJavaType().getName()).maxId : null;
	}

	private static int log(StringBuilder b, String prefix, Object id, Object tgtValue, int p, int i, Object keys, boolean isExt) {
		// The builder is reused for every line, so it is reset first.
		b.setLength(0);
		if (prefix != null) {
			b.append(prefix);
		}
		b.append(id).append(":");
		if (keys != null) {
			b.append(Arrays.toString((Object[])keys)).append("->").append(tgtValue);
		}
		// The entry at position MAX_LOG gets an ellipsis and a fixed level in place of p.
		boolean isEllipsis = i != -1 && i == DAOMasterCacheLoader.MAX_LOG;
		if (isEllipsis) {
			b.append("...");
		}
		return DAOMasterCacheLoader.log(FQCN, 1001, b, isEllipsis ? 9 : p);
	}
}
