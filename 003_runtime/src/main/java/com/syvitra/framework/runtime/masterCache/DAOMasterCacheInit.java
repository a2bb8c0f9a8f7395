/*
 * Builds a static registry of master caches for entity types and hands out the per-type caches.
 * Settings come in through config/doConfig and enable. init(String) then sets up the distributed
 * cache and either deserializes (load mode) or, in create mode, reads the cache definition and
 * splits group-root ids into local and distributed sets from a count query. init(Collection) picks
 * the cacheable types, adds each entity type they reach through getters, orders them with a
 * topological sort and fills the name-to-index map and the per-index cache arrays. Lookups go from
 * type name to index to array slot.
 */
package com.syvitra.framework.runtime.masterCache;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.db.DBBinding;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.SerializationUtil;
import com.syvitra.framework.runtime.util.TopologicalSortUtil;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.hibernate.StatelessSession;

public abstract class DAOMasterCacheInit extends DAOMasterCacheLoader {

	public final static String FQCN = DAOMasterCacheInit.class.getName();
	
	/**
	 * Every static entry point returns early while this is false, and getMasterCache and
	 * getCobrandMasterCache then return null.
	 */
	public static boolean IS_ENABLE = false;
	
	protected static int I_ENTITY_TYPE;
	
	protected static String COUNT_ENTITY_JAVA_TYPE_NAME;
	
	protected static String[] GROUP_ROOT_ENTITY_JAVA_TYPE_NAMES;
	
	/**
	 * Slot of this cache's entity type in the per-index arrays, passed on to the distributed
	 * cache.
	 */
	protected int iEntityType;
	
	/**
	 * isCache reads this, so it must be assigned before init(Collection) runs in create mode;
	 * init(String) assigns it only when given a definition path.
	 */
	protected static DAOMasterCacheDef def;
	
	/**
	 * Volatile so a flag set by onPostInitEnd is seen by other threads without locking.
	 */
	public static volatile boolean IS_INITED = false;
	
	protected DAOMasterCacheInit(Class<?> entityJavaType, int iEntityType) {
		super(entityJavaType);
		this.iEntityType = iEntityType;
	}
	
	public static void init(Collection<EntityTypeExt> entityTypes) {

		if (!IS_ENABLE) {
			return;
		}
		
		/*
		 * Load only
		 */
		if (!IS_CREATE) {
			// Load mode assigns no indexes here and sizes the arrays from the existing
			// ENTITY_TYPE_INDEXES_BY_TYPE_NAME contents, so that map must already be filled.
			createDaoCaches(ENTITY_TYPE_INDEXES_BY_TYPE_NAME.size());
			return;
		}
		
		int iEntityType = 0;
		Map<String, Integer> seedEntityTypeIndexesByTypeName = new HashMap<String, Integer>();
		for (EntityTypeExt entityType : entityTypes) {
			if (!isCache(entityType)) {
				continue;
			}
			
			// Seed indexes are dense in encounter order, e.g. three cacheable types get 0, 1 and
			// 2.
			String entityTypeName = PathNameUtil.getCanonicalName(entityType.getJavaTypeName());					
			seedEntityTypeIndexesByTypeName.put(entityTypeName, iEntityType++);
		}			
		int nEntityTypes = seedEntityTypeIndexesByTypeName.size();
		
		/*
		 * Add dependent on.
		 */
		Map<String, Integer> entityTypeIndexesByTypeName = new HashMap<String, Integer>();
		// Copied so the seed map stays fixed while dependents are appended to the working map
		// during the walk below.
		entityTypeIndexesByTypeName.putAll(seedEntityTypeIndexesByTypeName);
		
		TopologicalSortUtil ts = new TopologicalSortUtil(nEntityTypes);
		for (Map.Entry<String, Integer> entry : seedEntityTypeIndexesByTypeName.entrySet()) {
			addDependentEntityTypes(entry.getKey(), entry.getValue(), ts, entityTypeIndexesByTypeName);
		}
				
		/*
		 * Order
		 */
		ts.sort();
		// Maps each index given during the walk to its position in the sorted order, which becomes
		// the final index.
		Map<Integer, Integer> reorderMap = ts.getReorderMap();		
		/*
		 * Final
		 */
		nEntityTypes = entityTypeIndexesByTypeName.size();
		// Indexed by final position, so it lists the type names in sorted order for the log line
		// only.
		String[] orderedEntityTypeNames = IS_LOG ? new String[nEntityTypes] : null;
		for (Map.Entry<String, Integer> entry : entityTypeIndexesByTypeName.entrySet()) {
			int iOrder = reorderMap.get(entry.getValue());
			String entityTypeName = entry.getKey();
			
			ENTITY_TYPE_INDEXES_BY_TYPE_NAME.put(entityTypeName, iOrder);
			if (IS_LOG) {
				orderedEntityTypeNames[iOrder] = entityTypeName;
			}
		}
		if (IS_LOG) {
			MessageController.log(FQCN, 
								  1002L, 
								  "CACHED " + Arrays.toString(orderedEntityTypeNames),
								  10);
		}
		// Hands the final name-to-index map to the database binding so both layers use the same
		// indexes.
		DBBinding.setTypeBindingIndexesByName(ENTITY_TYPE_INDEXES_BY_TYPE_NAME);
		
		createDaoCaches(nEntityTypes);		
	}
		
	protected static void createDaoCaches(int nEntityTypes) {			
		// All arrays below are parallel and indexed by entity type index, so every index in the
		// map must be below nEntityTypes.
		DAO_CACHES_FOR_ENTITY_TYPE_INDEX = new DAOMasterCache[nEntityTypes];		
		COBRAND_DAO_CACHES_FOR_ENTITY_TYPE_INDEX = new CobrandCache[nEntityTypes];

		L3_ATTR_INDEXES_BY_ATTR_NAME_FOR_ENTITY_TYPE_INDEX = new Map[nEntityTypes];
		L3_ATTR_NAMES_BY_ENTITY_TYPE_INDEX = new String[nEntityTypes][];
		L3_KEYS_BY_ENTITY_TYPE_INDEX = new Object[nEntityTypes][][];			      						
		for (Map.Entry<String, Integer> entry : ENTITY_TYPE_INDEXES_BY_TYPE_NAME.entrySet()) {					
			addDaoCache(entry.getKey(), entry.getValue());			
		}
	}
	
	private static boolean isCache(EntityTypeExt entityType) {
		// A type must pass three checks: flagged cacheable, not found in NON_CACHE_ENTITIES, and
		// either named in the definition or listed by simple name in TEST_LOAD_NAMES.
		if (!entityType.isCacheable) {
			return false;
		}
		
		Class<?> entityJavaType = entityType.getJavaType();
		if (NON_CACHE_ENTITIES.indexOf(entityJavaType.getName()) != -1) {
			return false;
		}
		
		return (def.hasEntityType(entityType.typeName) || (TEST_LOAD_NAMES != null && TEST_LOAD_NAMES.contains(entityJavaType.getSimpleName())));
	}
		   
	public static void config(String dirPathName, 
							  String distributedDirPathName,
							  boolean isCreate, 
							  int extDensityRatioThreshold,
							  int topPercent,
							  String countEntityJavaTypeName,
							  String... groupRootEntityJavaTypeNames) {
		
		doConfig(dirPathName,
				 distributedDirPathName,
				 isCreate, 
				 extDensityRatioThreshold, 
				 topPercent, 
				 countEntityJavaTypeName,
				 groupRootEntityJavaTypeNames);
	}
	
	public static void doConfig(String dirPathName, 
								String distributedDirPathName,
					 			boolean isCreate, 
								int extDensityRatioThreshold,
								int topPercent,
								String countEntityJavaTypeName,
								String[] groupRootEntityJavaTypeNames) {
		
		DIR_PATH_NAME = dirPathName;
		IS_CREATE = isCreate;
		EXT_DENSITY_RATIO_THRESHOLD = extDensityRatioThreshold;
	
		// Without a distributed directory the method returns here, so TOP_PERCENT, the count type,
		// the group roots and the distributed directory keep whatever values they had.
		if (distributedDirPathName == null) {
			return;
		}
		
		TOP_PERCENT = topPercent;
		COUNT_ENTITY_JAVA_TYPE_NAME = countEntityJavaTypeName;
		GROUP_ROOT_ENTITY_JAVA_TYPE_NAMES = groupRootEntityJavaTypeNames;
		
		DAODistributedCache.DIR_PATH_NAME = distributedDirPathName;
	}

	public static void init(String defPathName) {
		
		if (!IS_ENABLE) {
				return;
		}
		
		// Runs in both create and load mode once caching is enabled.
		DAODistributedCache.init();
	/*
	 * Create
	 */		
		if (IS_CREATE) {
		/*
		 * Presets are used in create mode for partitioned caches
		 */
			if (defPathName != null) {
				def = (DAOMasterCacheDef)SerializationUtil.deserialize(defPathName);
			}
			
			// Needs the settings from doConfig; it does nothing unless a distributed directory, a
			// count type and a top percent other than 0 or 100 are set.
			initGroups();
		
	/*
	 *Serialize
	 */
			if (DIR_PATH_NAME != null) {
				enableSerialization();
			}
			
			return;
		}
	
	/*
	 * Load
	 */
		if (DIR_PATH_NAME != null) {
			deserialize();			
		}		
	}
	
	public static void onPostInitEnd() {
	
		if (!IS_ENABLE) {
			return;
		}
		
		// Set before the sessions are closed; entries stay in the map after closing.
		IS_INITED = true;
		
		for (Map.Entry<String, StatelessSession> entry : STATELESS_SESSION_BY_PERSISTENCE_UNIT_NAME.entrySet()) {
			entry.getValue().close();
			PersistenceContext.getInstance().closeEntityManager(entry.getKey());
		}
	}
	
	private static void initGroups() {
		// At 0 or 100 percent everything lands on one side, so there is nothing to split.
		if ((TOP_PERCENT == 0) 
			|| (TOP_PERCENT == 100)			
			|| (DAODistributedCache.DIR_PATH_NAME == null)
		    || (COUNT_ENTITY_JAVA_TYPE_NAME == null)) {
			return;
		}
			
	/*
	 * Group root entities
	 */		
		String countEntityTypeName = PathNameUtil.getCanonicalName(COUNT_ENTITY_JAVA_TYPE_NAME);
		EntityTypeExt countEntityType = MetamodelHelper.getEntityType(countEntityTypeName);
		Class<?> countEntityJavaType = countEntityType.getJavaType();
		int nGroups = GROUP_ROOT_ENTITY_JAVA_TYPE_NAMES.length;		
		EntityTypeExt[] groupRootEntityTypes = new EntityTypeExt[nGroups];
		Class<?>[] groupRootEntityJavaTypes = new Class[nGroups];
		GROUP_ID_NAMES = new String[nGroups];
		for (int iGroup = 0; iGroup < nGroups; ++iGroup) {
			groupRootEntityTypes[iGroup] = MetamodelHelper.getEntityType(PathNameUtil.getCanonicalName(GROUP_ROOT_ENTITY_JAVA_TYPE_NAMES[iGroup]));
			groupRootEntityJavaTypes[iGroup] = groupRootEntityTypes[iGroup].getJavaType();
			// GROUP_ID_NAMES must be filled before getPartitionQuery, which reads it.
			GROUP_ID_NAMES[iGroup] = MetamodelHelper.getIdAttribute(groupRootEntityJavaTypes[iGroup]).getName();					
		}	
		
		EntityManager entityManagerByEntityName = null;
		
		try {
			
			entityManagerByEntityName = PersistenceContext.getInstance().getEntityManagerByEntityName(countEntityTypeName);
			
			@SuppressWarnings("rawtypes")
			List results = entityManagerByEntityName.createQuery(getPartitionQuery(countEntityJavaType, groupRootEntityJavaTypes, nGroups)).getResultList();		
			// Rows arrive sorted by descending count, so the first nTop rows are the busiest
			// groups. Integer division rounds down: 57 rows at 20 percent gives 1140 / 100 = 11
			// local rows and 46 distributed ones.
			int nTop = results.size()*TOP_PERCENT/100;
			GROUP_LOCAL_ENTITY_IDS = new Set[nGroups];
			GROUP_DISTRIBUTED_ENTITY_IDS = new Set[nGroups];
			for (int iGroup = 0; iGroup < nGroups; ++iGroup) {
				GROUP_LOCAL_ENTITY_IDS[iGroup] = new HashSet<Object>();
				for (int iTop = 0; iTop < nTop; ++iTop) {
					Object result = results.get(iTop);
					// With a single group the query selects one column and each row is a bare
					// value, so it is wrapped to keep the [iGroup] access uniform.
					if (!result.getClass().isArray()) {
						result = new Object[]{result};
					} 
					GROUP_LOCAL_ENTITY_IDS[iGroup].add(((Object[])result)[iGroup]);
				}
				
				GROUP_DISTRIBUTED_ENTITY_IDS[iGroup] = new HashSet<Object>();
				int nAll = results.size();
				for (int iBottom = nTop; iBottom < nAll; ++iBottom) {
					Object result = results.get(iBottom);
					if (!result.getClass().isArray()) {
						result = new Object[]{result};
					} 
					GROUP_DISTRIBUTED_ENTITY_IDS[iGroup].add(((Object[])result)[iGroup]);				
				}
			}
		} catch (Exception e) {
			// Any failure leaves the group sets as far as they were built, possibly still null.
			e.printStackTrace();
			return;
		} finally {
			if (entityManagerByEntityName != null && entityManagerByEntityName.isOpen()) {
				// The entity manager is only cleared here, not closed.
				entityManagerByEntityName.clear();
			}
		}
	}
	
	public void init() {
		typeBinding = DBBinding.ensureTypeBinding(entityType.typeName);
		// An L2 distributed cache is only needed when part of the data is distributed, i.e. below
		// 100 percent and with a distributed directory set.
		if ((TOP_PERCENT != 100) && (DAODistributedCache.DIR_PATH_NAME != null)) {
			l2DistributedCache = new DAODistributedCache(entityJavaType, iEntityType, typeBinding);
		}
	}

	public static DAOMasterCache getMasterCache(String entityTypeName) {
		
		if (!IS_ENABLE) {
			return null;
		}
		
		Integer iEntityType = getEntityTypeIndex(entityTypeName);
		
		// Returns null for a name that was never indexed.
		return iEntityType != null ? getDaoCache(iEntityType) : null;
	}
	
	public static CobrandCache getCobrandMasterCache(String entityTypeName) {
		
		if (!IS_ENABLE) {
			return null;
		}
		
		Integer iEntityType = getEntityTypeIndex(entityTypeName);
		
		return iEntityType != null ? getCobrandDaoCache(iEntityType) : null;
	}
	
	public static DAOMasterCache getDaoCache(int iEntityType) {
		// No bounds or null check: an unknown index throws, and so does any call before
		// createDaoCaches has built the arrays.
		return DAO_CACHES_FOR_ENTITY_TYPE_INDEX[iEntityType];
	}
	
	public static CobrandCache getCobrandDaoCache(int iEntityType) {
		return COBRAND_DAO_CACHES_FOR_ENTITY_TYPE_INDEX[iEntityType];
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void addDaoCache(String entityTypeName, Integer iEntityType) {
		
		Class<?> entityJavaType = MetamodelHelper.getEntityType(entityTypeName).getJavaType();
					
		// The slot comes from the index now mapped to the name, so the name must already be in
		// ENTITY_TYPE_INDEXES_BY_TYPE_NAME.
		DAOMasterCache daoCache = new DAOMasterCache(entityJavaType, getEntityTypeIndex(entityTypeName));
		DAO_CACHES_FOR_ENTITY_TYPE_INDEX[getEntityTypeIndex(entityTypeName)] = daoCache;
		COBRAND_DAO_CACHES_FOR_ENTITY_TYPE_INDEX[getEntityTypeIndex(entityTypeName)] = new CobrandCache();
	}	
	
	public static Integer getEntityTypeIndex(String entityTypeName) {
		return ENTITY_TYPE_INDEXES_BY_TYPE_NAME.get(entityTypeName);		
	}
	
	protected static void addDependentEntityTypes(String entityTypeName, 
												  int iEntityType,
											      TopologicalSortUtil ts,
											      Map<String, Integer> entityTypeIndexesByTypeName) {
		
		Class<?> entityJavaType = MetamodelHelper.getJavaType(entityTypeName);
		
		// getMethods includes inherited public methods. Only zero-argument methods whose return
		// type is an IEntity type count as references, so collection getters are not followed.
		for (Method method : entityJavaType.getMethods()) {			
			
			Class<?> associatedJavaType = method.getReturnType();
				
			if ((associatedJavaType == null) || ((method.getParameterTypes().length != 0))
												  || (!IEntity.class.isAssignableFrom(associatedJavaType))) { // fail-fast
				continue;
			}
			
			String dependentOnEntityTypeName = MetamodelHelper.getDomType(associatedJavaType).typeName;
			Integer iDependentOnEntityType = entityTypeIndexesByTypeName.get(dependentOnEntityTypeName);
			if (iDependentOnEntityType == null) {				
				
				if (IS_LOG) {
					MessageController.log(FQCN, 
							  			  1000L, 
							  			  "Add dependent on [" + dependentOnEntityTypeName +"]",
							  			  10);
				}

				// Taking the current map size keeps indexes dense: with seeds 0 to 2, the first
				// new type gets 3.
				iDependentOnEntityType = entityTypeIndexesByTypeName.size();
				// The name is stored before recursing, so cycles and self-references end because
				// the type is already found next time.
				entityTypeIndexesByTypeName.put(dependentOnEntityTypeName, iDependentOnEntityType);

				/*
				* Recursive further down
				*/
				addDependentEntityTypes(dependentOnEntityTypeName, 
												iDependentOnEntityType, 
												ts, 
												entityTypeIndexesByTypeName);
			}
			/*
			* Dependent on adjacency
			 */
			ts.addAdjacent(iEntityType, iDependentOnEntityType);			
		}		
	}
		
	public static void enable() {
		IS_ENABLE = true;
	}
	
	private static String getPartitionQuery(Class<?> countEntityJavaType, Class<?>[] groupRootEntityJavaTypes, int n) {
		
		String countId = MetamodelHelper.getIdAttribute(countEntityJavaType).getName();
		/*
		 * select e0.acctStatusEnum, e1.applicationId
		 */
		StringBuilder b = new StringBuilder("select ");
		// n must be at least 1, because the where clause below always reads GROUP_ID_NAMES[0].
		for (int i = 0; i < n; ++i) {			
			if (i > 0) {
				b.append(", ");
			}
			b.append("e").append(i).append(".").append(GROUP_ID_NAMES[i]);
		}
		/*
		 * from  AcctStatus e0, Application e1, 
		 */
		b.append(" from ");
		for (int i = 0; i < n; ++i) {			
			b.append(groupRootEntityJavaTypes[i].getSimpleName()).append(" e").append(i).append(", ");
		}
		b.append(countEntityJavaType.getSimpleName()).append(" c");
		/*
		 * where e0.name = e1.name
		 */
		b.append(" where");
		for (int i = 1; i < n; ++i) {
			// Each earlier root is joined to the next one on the next root's id name, so root i-1
			// needs an attribute with that name. The count entity must likewise have an attribute
			// named like the first root's id.
			b.append(" e").append(i-1).append(".").append(GROUP_ID_NAMES[i]).append(" = e").append(i).append(".").append(GROUP_ID_NAMES[i]).append(" and");
		}
		// With two roots R0 and R1 with ids a and b and count entity C with id x, the result is
		// "select e0.a, e1.b from R0 e0, R1 e1, C c where e0.b = e1.b and e0.a = c.a group by e0,
		// e1 order by count(c.x) desc".
		b.append(" e0.").append(GROUP_ID_NAMES[0]).append(" = c.").append(GROUP_ID_NAMES[0]).append("");
		
		if (TEST_LOAD_LIMIT > 0) {
			// Added after the join conditions and before group by, so it narrows the rows being
			// counted.
			setLimitCondition(groupRootEntityJavaTypes[0], 0, b);
		}
		/*
		 * group by e0, e1
		 */
		b.append(" group by ");
		for (int i = 0; i < n; ++i) {			
			if (i > 0) {
				b.append(", ");
			}
			b.append("e").append(i);
		}
		/*
		 * order by count(c.id) desc
		 */
		b.append(" order by count(c.").append(countId).append(") desc");
		
		return b.toString();
	}
	
	private static void setLimitCondition(Class<?> entityJavaType, int i, StringBuilder b) {
		
		String id = MetamodelHelper.getIdAttribute(entityJavaType).getName();
		/*
		* and e0.profileId in (select profileId from Profile where rownum <= N)
		 */
		b.append(" and ").append(" e").append(i).append(".").
		append(id).append(" in (select ").
		append(id).append(" from ").
		append(entityJavaType.getSimpleName()).append(" where rownum <= ").
		append(TEST_LOAD_LIMIT).append(")");
	}
}
