/*
 * Maps packed key tuples to arrays of entity indexes and turns lookups back into entities or
 * attribute values through a DAOMasterCache. Keys are packed either into one long with BitUtil and
 * keyShifts, or, in extended mode, into a String, a Keys wrapper or a SortUtil.Key. A HashMap
 * gives exact matches, and a TreeMap gives floor matches where the last key acts as a range start.
 * When a target cache is set, entity indexes are resolved in the target cache rather than the
 * entry's own. The DAO caches are transient, so initDaoCache must run after deserialization to
 * re-fetch them from the stored entity type indexes.
 */
package com.syvitra.framework.runtime.masterCache;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.BitUtil;
import com.syvitra.framework.common.util.SortUtil;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.persistence.metamodel.SingularAttribute;

public class L3CacheEntry implements Serializable {

  public static final String FQCN = L3CacheEntry.class.getName();

  private static final long serialVersionUID = 1L;

  /**
   * One definition per key position; a single non-long definition switches the entry to extended
   * packing in initExt.
   */
  public KeyDef[] loadKeyDefs;

  /**
   * Transient, so lost on serialization; initDaoCache restores these from the matching int type
   * index fields.
   */
  private transient DAOMasterCache daoCache;
  protected transient DAOMasterCache linkDaoCache;
  protected transient DAOMasterCache tgtDaoCache;
  
  private int iEntityType;
  /**
   * -1 means no link or target entity, and initDaoCache then leaves the matching cache unset.
   */
  private int iLinkEntityType = -1;
  private int iTgtEntityType = -1;
  
  // key has been associated to one or more entities
  private Map<Object, Integer[]> iEntityMap;
  
  // key can span a range entities
  private NavigableMap<Object, Integer[]> iEntityNavigableMap;
  
  // for keys that get values in chain from a link or back linked entity or a mapped entity
  
  protected String srcAttrName;
  protected String tgtAttrName;
  protected String viaAttrName;
  protected String condAttrName;
  
  protected String[] keyAttrNames;
  
  protected boolean isCobrand;
  /**
   * When true, keys are not bit-packed into a long; set by setKeyShifts(null), initCond or
   * initExt, and never reset in this class.
   */
  protected boolean isExt;
  protected boolean isLink;
  protected boolean isTgt;                // false -> src
  protected boolean isLast;
  
  /**
   * Position of tgtAttrName in the link entity's key array, read by getTgtEntityIndex.
   */
  private int iTgtAttr;
  
  /**
   * Bit layout passed to BitUtil.pack and unpack for multi-key, non-extended entries.
   */
  private int[] keyShifts;
  
  protected ReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  
  protected L3CacheEntry() {
  }
  
  /**
   * Re-fetches every transient cache by type index, including those of each KeyDef, and skips the
   * KeyDefs when there are none.
   */
  protected void initDaoCache() {
		daoCache = DAOMasterCache.getDaoCache(iEntityType);
		if (iLinkEntityType != -1) {
    		linkDaoCache = DAOMasterCache.getDaoCache(iLinkEntityType);
		}
		if (iTgtEntityType != -1) {
    		tgtDaoCache = DAOMasterCache.getDaoCache(iTgtEntityType);
		}
		if (loadKeyDefs == null) {
			return;
		}
	    for (KeyDef keyDef : loadKeyDefs) {
	    	keyDef.initDaoCaches();
	    }
  }
  
  protected L3CacheEntry(KeyDef[] loadKeyDefs, String[] keyAttrNames, SingularAttribute<?, ?> srcAttr, SingularAttribute<?, ?> tgtAttr, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> condAttr, boolean isTgtCond, boolean isCobrand, DAOMasterCache daoCache, DAOMasterCache linkDaoCache, boolean isNavigableMap) {

	this.loadKeyDefs = loadKeyDefs;

	// initLink and initCond call init again with false, which replaces the map with a new HashMap,
	// so a navigable map survives only when srcAttr and condAttr are both null.
	init(keyAttrNames, daoCache, isNavigableMap);

	if (srcAttr != null) {
	  // The target cache is found from the Java type of tgtAttr through its domain object name and
	  // type index.
	  initLink(keyAttrNames, srcAttr, tgtAttr, isTgtCond, daoCache, linkDaoCache, DAOMasterCache.getDaoCache(DAOMasterCache.getEntityTypeIndex(MetamodelHelper.getDomObjectName(tgtAttr.getJavaType()))));
	} 
	
	if (condAttr != null) {
	  initCond(keyAttrNames, viaAttr, condAttr, daoCache);
	}
	
	// Runs last, so an entry already marked extended by initCond returns at once.
	initExt();
	  
	log();
  }

	private void initExt() {
		// Example: with key definitions of types long, long and String, the loop stops at index 2
		// and sets isExt.
		if ((loadKeyDefs == null) || isExt == true) {
			return;
		}
		int n = loadKeyDefs.length;
		for (int i = 0; i < n; i++) {
			if (!loadKeyDefs[i].isLong()) {
				isExt = true;
				return;
			}
		}
	}
  
  private void init(String[] keyAttrNames, DAOMasterCache daoCache, boolean isNavigableMap) {
	  // An empty array is treated like null. Arrays.sort orders the passed array in place, so key
	  // positions follow attribute name order.
	  this.keyAttrNames = (keyAttrNames != null && keyAttrNames.length > 0) ? keyAttrNames : null;
	  if (this.keyAttrNames != null) {
	      Arrays.sort(this.keyAttrNames);
	  }

	  this.daoCache = daoCache;
	  iEntityType = DAOMasterCache.getEntityTypeIndex(daoCache.entityTypeName);

	  if (!isNavigableMap) {
		  iEntityMap = new HashMap<>();
	  } else {
		  iEntityNavigableMap = new TreeMap<>();
	  }
  }
  
  private void initCond(String[] keyAttrNames, SingularAttribute<?, ?> viaAttr, SingularAttribute<?, ?> viaCondAttr, DAOMasterCache daoCache) {
	  init(keyAttrNames, daoCache, false);
	  isExt = true;

	  viaAttrName = viaAttr != null ? viaAttr.getName() : null;
	  condAttrName = viaCondAttr.getName();
  }

  private void initLink(String[] keyAttrNames, SingularAttribute<?, ?> srcAttr, SingularAttribute<?, ?> tgtAttr, boolean isTgtCond, DAOMasterCache daoCache, DAOMasterCache linkDaoCache, DAOMasterCache tgtDaoCache) {

    init(keyAttrNames, daoCache, false);
    isLink = true;

    srcAttrName = srcAttr.getName();
    tgtAttrName = tgtAttr.getName();

    this.linkDaoCache = linkDaoCache;
    iLinkEntityType = DAOMasterCache.getEntityTypeIndex(linkDaoCache.entityTypeName);
    
    this.tgtDaoCache = tgtDaoCache;
    iTgtEntityType = DAOMasterCache.getEntityTypeIndex(tgtDaoCache.entityTypeName);
    iTgtAttr = L3CacheLoader.getAttrIndex(iLinkEntityType, tgtAttrName);
  }

  /**
   * A null argument switches the entry to extended packing instead of storing shifts.
   */
  public void setKeyShifts(int[] keyShifts) {

	if (keyShifts == null) {
		isExt = true;
		return;
	}

	this.keyShifts = keyShifts;
  }

  // add for multiple
  public void add(Object[] keys, int iEntity) {
	  Object packed = pack(keys);
	  if (iEntityMap != null) {
		  iEntityMap.put(packed, ArrayUtil.appendElement(Integer.class, iEntityMap.get(packed), iEntity));
	  } else {
		  iEntityNavigableMap.put(packed, ArrayUtil.appendElement(Integer.class, iEntityNavigableMap.get(packed), iEntity));
	  }
  }

  // just put, possible there is prev
  public void put(Object[] keys, int iEntity) {
	  Object packed = pack(keys);
	  if (iEntityMap != null) {
		  iEntityMap.put(packed, new Integer[] { iEntity });
	  } else {
		  iEntityNavigableMap.put(packed, new Integer[] { iEntity });
	  }
  }
  
  /**
   * keysByIAttr is indexed by the link entity's attribute positions; the target attribute's value
   * is looked up as an index in the target cache.
   */
  public Integer getTgtEntityIndex(Object[] keysByIAttr) {
	  return tgtDaoCache.getIndex(keysByIAttr[iTgtAttr]);
  }
  
  public List<? extends IEntity> get(Object... keys) {
	  if (DAOMasterCache.TEST_IS_LOG_ALL_L3_ENTRY_IDS) {
		logIds();
	  }
	  return getEntities(getValues(keys));
  }
  
  /**
   * A missing key yields an empty list rather than null.
   */
  private List getEntities(Integer[] iEntities) {
      List result = new ArrayList<>();
      if (iEntities == null) {
    	  return result;
      }
      int n = iEntities.length;
      for (int i = 0; i < n; i++) {
    	  result.add((tgtDaoCache != null ? tgtDaoCache : daoCache).getSingleByIndex(iEntities[i]));
      }
	  return result;
  }
  
  public Object getSingle(Object... keys) {
	  Integer[] iEntities = getValues(keys);
	  // Only the first stored index is used; a missing key or an empty array gives null.
	  return (iEntities != null && iEntities.length > 0) ? (tgtDaoCache != null ? tgtDaoCache : daoCache).getSingleByIndex(iEntities[0]) : null;
  }
  
  public <T> List<T> getAttr(SingularAttribute<?, T> attr, Object... keys) {
	  return (tgtDaoCache != null ? tgtDaoCache : daoCache).get(getValues(keys), attr);
  }

  public <T> T getSingleAttr(SingularAttribute<?, T> attr, Object... keys) {
	  List<T> list = getAttr(attr, keys);
	  return (!list.isEmpty()) ? list.get(0) : null;	  
  }

  public <T> List<T> getAttrIndirect(SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr, Object... keys) {
	  // Always resolves through the entry's own cache, even when a target cache is set.
	  return daoCache.getIndirect(getValues(keys), viaAttr, returnAttr);
  }

  public <T> T getSingleAttrIndirect(SingularAttribute<?, ?> viaAttr, SingularAttribute<?, T> returnAttr, Object... keys) {
	  List<T> list = getAttrIndirect(viaAttr, returnAttr, keys);
	  return (!list.isEmpty()) ? list.get(0) : null;	  
  }

  /**
   * Exact lookup for the HashMap; for the TreeMap, the greatest stored key not above the packed
   * lookup key.
   */
  private Integer[] getValues(Object[] keys) {
	Lock readLock = readWriteLock.readLock();
	readLock.lock();
    try {
	    if (iEntityMap != null) {
	    	return iEntityMap.get(pack(keys));
	    }
	    Object key = pack(keys);
	    Object floorKey = iEntityNavigableMap.floorKey(key);
	    if (floorKey == null) {
	    	return null;
	    }
	    // A non-exact floor is accepted only when every key but the last matches. Example: stored
	    // (5, 10) and lookup (5, 17) give floor (5, 10), whose leading 5 matches, so its entities
	    // are returned. Lookup (6, 1) with floor (5, 10) gives null.
	    if (!floorKey.equals(key)) {
	    	// the floor entry only matches if all leading keys are equal
	    	if (!isExt) {
				// Long keys are unpacked with the same shifts so the leading values can be
				// compared one by one.
				Object[] lastKeys = BitUtil.unpack((Long)floorKey, keyShifts);
				int n = keys.length - 1;
				for (int i = 0; i < n; i++) {
					if (!(keys[i].equals(lastKeys[i]))) {
						return null;
					}
				}
				return iEntityNavigableMap.get(floorKey);
	    	}
	    	// With one key, the floor entry is taken as is; with more, the SortUtil.Key comparison
	    	// over positions 0 to keys.length - 1 must report equality.
	    	if (keys.length > 1 && ((SortUtil.Key)key).compareTo((SortUtil.Key)floorKey, 0, keys.length - 1) != 0) {
	    		return null;
	    	}
	    }
	    return iEntityNavigableMap.get(floorKey);
	} finally {
		readLock.unlock();
	}
  }

  public void clear() {
	if (iEntityMap != null) {
		iEntityMap.clear();
	} else {
		iEntityNavigableMap.clear();
	}
  }

  /**
   * A single non-extended key is cast to long, so it must be a Long; a packed result of
   * Long.MIN_VALUE becomes a null key. Any failure is printed and rethrown as a RuntimeException.
   */
  private Object pack(Object[] keys) {
	  try {
		  int nKeys = keys.length;
		  if (isExt) {
			  // The HashMap uses Keys for content-based equality, and the TreeMap uses
			  // SortUtil.Key for ordering. A single extended key becomes its String form, so 5 and
			  // "5" give the same key.
			  return (nKeys > 1) ? (iEntityMap != null ? new Keys(keys) : getKey(keys)) : String.valueOf(keys[0]);
		  } else {
			  if (nKeys > 1) {
				  long packed = BitUtil.pack(keyShifts, keys);
				  return packed != Long.MIN_VALUE ? packed : null;
			  }
			  return keys[0] != null ? (long)keys[0] : null;
		  }
	  } catch (Throwable t) {
		  t.printStackTrace();
		  throw new RuntimeException(t);
	  }
  }

  /**
   * The caller's array becomes the key's contents as is, without copying.
   */
  private SortUtil.Key getKey(Object[] keys) {
	  SortUtil.Key key = new SortUtil.Key(keys.length, null, null);
	  key.keys = keys;
	  return key;
  }

	/**
	 * Prints each stored key, with its unpacked form when shifts are set, then passes the resolved
	 * entities to EntityDao.getIds.
	 */
	private void logIds() {
		if (iEntityMap != null) {
			for (Object key : iEntityMap.keySet()) {
				System.out.println("KEYS [" + key + (keyShifts != null ? "" + BitUtil.unpack((Long)key, keyShifts) : "") + "]");
				EntityDao.getIds(getEntities(iEntityMap.get(key)), (tgtDaoCache != null ? tgtDaoCache : daoCache).entityType.getJavaType(), true);
			}
		} else {
			for (Object key : iEntityNavigableMap.keySet()) {
				System.out.println("KEYS [" + key + (keyShifts != null ? "" + BitUtil.unpack((Long)key, keyShifts) : "") + "]");
				EntityDao.getIds(getEntities(iEntityNavigableMap.get(key)), (tgtDaoCache != null ? tgtDaoCache : daoCache).entityType.getJavaType(), true);
			}
		}
	}

	/**
	 * Logs the description only when DAOMasterCacheLoader.IS_LOG is set.
	 */
	private void log() {
        if (DAOMasterCacheLoader.IS_LOG) {
        	MessageController.log(FQCN, 1000L, toString(), 10);
        }
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder("L3 ENTRY [").append(daoCache.entityJavaType.getSimpleName()).append(']');
		if (isCobrand) {
			b.append(" COBRAND");
		}
		if (isLink) {
			b.append(" LINK");
		}
		if (viaAttrName != null) {
			b.append(" VIA [").append(viaAttrName).append(']');
		}
		if (condAttrName != null) {
			b.append(" COND");
			if (isTgt) {
				b.append(" TGT");
			}
			b.append(" [").append(condAttrName).append(']');
		}
		if (tgtAttrName != null) {
			b.append(" TGT [").append(tgtAttrName).append(']');
		}
		if (loadKeyDefs != null) {
			b.append(" KEYS");
			if (isExt) {
				b.append(" EXT");
			}
			b.append(" ").append(Arrays.toString(loadKeyDefs));
		}
		return b.toString();
	}
	
	/**
	 * One key column: reads position iAttr of an entity's key array. The type index is kept so the
	 * transient cache can be re-fetched.
	 */
	public static class KeyDef implements Serializable {
		
		private static final long serialVersionUID = 1L;
		
		private int iAttr;

		protected String attrName;
		protected transient DAOMasterCache daoCache;
		
		private int iEntityType;
		
		protected boolean isLong;

		public KeyDef() {
		}
		
		public KeyDef(int iAttr, String attrName, Class<?> javaType, DAOMasterCache daoCache) {
			this.iAttr = iAttr;
			this.attrName = attrName;
			this.daoCache = daoCache;
			this.iEntityType = DAOMasterCache.getEntityTypeIndex(daoCache.entityTypeName);
			// Only Long or long attributes count as long, and that decides whether the owning
			// entry can bit-pack.
			isLong = (javaType == Long.class || javaType == long.class);
		}
		
		public void initDaoCaches() {
			daoCache = DAOMasterCache.getDaoCache(iEntityType);
		}
		
		public Object getKey(Object[] entityKeys, L3CacheLoader l3CacheLoader) {
			return entityKeys != null ? entityKeys[iAttr] : null;
		}

		public DAOMasterCache getDaoCache() {
			return daoCache;
		}

		public String getAttrName() {
			return attrName;
		}

		public boolean isLong() {
			return isLong;
		}
		
		public int getEntityTypeIndex() {
			return iEntityType;
		}
		
		public String toString() {
			return daoCache.entityTypeName + "." + attrName;
		}
	}
	
	/**
	 * A key reached through a chain of KeyDefs, where each step's value is looked up as an entity
	 * index in the next step's cache.
	 */
	public static class KeyDefExt extends KeyDef {

		private static final long serialVersionUID = 1L;
		
		private KeyDef[] keyDefs;
		private int[] iEntityTypes;
		private transient DAOMasterCache[] daoCaches;
 		private String attrPathName;
		
		public KeyDefExt(KeyDef[] keyDefs, String attrPathName) {
			this.keyDefs = keyDefs;
			this.attrPathName = attrPathName;
			
			int n = keyDefs.length;
	        iEntityTypes = new int[n];
	        daoCaches = new DAOMasterCache[n];
	        for (int i = 0; i < n; i++) {
	        	iEntityTypes[i] = keyDefs[i].iEntityType;
	        	daoCaches[i] = DAOMasterCacheEntries.DAO_CACHES_FOR_ENTITY_TYPE_INDEX[keyDefs[i].iEntityType]; 
	        	attrPathName += ("." + keyDefs[i].attrName);
	        }
			// The definition's own cache is the one for the last step in the chain.
			daoCache = daoCaches[n - 1];
		}
		
		public void initDaoCaches() {
			super.initDaoCaches();
			for (KeyDef keyDef : keyDefs) {
				keyDef.initDaoCaches();
			}
			
			int n = iEntityTypes.length;
			daoCaches = new DAOMasterCache[n];
	        for (int i = 0; i < n; i++) {
	        	// Type index -1 leaves that step's cache null.
	        	if (iEntityTypes[i] != -1) {
	        		daoCaches[i] = DAOMasterCache.getDaoCache(iEntityTypes[i]);
	        	}
	        }
			daoCache = daoCaches[n - 1];
		}
		
		// follows the chain of key definitions through the linked entities
		public Object getKey(Object[] entityKeys, L3CacheLoader l3CacheLoader) {
			int i = 0;
			int n = keyDefs.length;
			for (; i < n - 1; i++) {
		        Integer iEntity = daoCaches[i + 1].getIndex(keyDefs[i].getKey(entityKeys, l3CacheLoader));
		        if (iEntity == null) {
		        	return null;
		        }
				entityKeys = l3CacheLoader.getEntityKeys(l3CacheLoader.keysForEntityTypeIndexAndEntityIndexAndAttrIndex[iEntityTypes[i + 1]], iEntity);
			}
	        return keyDefs[i].getKey(entityKeys, l3CacheLoader);
		}

		/**
		 * Long-ness comes from the last step, because that step yields the key value.
		 */
		public boolean isLong() {
			return keyDefs[keyDefs.length - 1].isLong();
		}

		public int[] getEntityTypeIndexes() {
			return iEntityTypes;
		}

		public String toString() {
			return attrPathName;
		}
	}
	
    /**
     * Wraps a key tuple so HashMap lookups compare contents through Arrays.equals and
     * Arrays.hashCode instead of array identity.
     */
    private static class Keys implements Serializable {
    	
		private static final long serialVersionUID = 1L;
		
		private Object[] keys;
    	
    	public Keys(Object[] keys) {
    		this.keys = keys;
    	}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + Arrays.hashCode(keys);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Keys other = (Keys) obj;
			if (!Arrays.equals(keys, other.keys))
				return false;
			return true;
		}
    }
}
