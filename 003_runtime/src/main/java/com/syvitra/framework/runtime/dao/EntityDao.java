/*
 * Provides typed read and write access for one persistent entity class, resolving each lookup
 * through up to three sources in turn. When getCobrandCache yields a per-cobrand cache, that cache
 * is tried first; its misses fall through to a query whose result is then stored back. Otherwise a
 * master value cache, if present, answers alone. Otherwise a query definition, obtained from
 * DAOQueryDefCache per attribute combination, is executed. Writes clear the entity manager's
 * operational cache before acting. Static init methods create one DAO per entity class, store it
 * in the class's static DAO field and in a name-keyed registry, and load the master caches
 * afterwards.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.test.TestFlags;
import com.syvitra.framework.runtime.annotation.CacheMissRequired;
import com.syvitra.framework.runtime.base.entity.EnumBase;
import com.syvitra.framework.runtime.db.DBBinding;
import com.syvitra.framework.runtime.masterCache.CobrandCache;
import com.syvitra.framework.runtime.masterCache.DAOMasterCache;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dao.IEntityDao;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.EntityManager;
import javax.persistence.LockModeType;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Data Access Object (DAO) for a specific persistent entity type.
 * 
 * Lookups are served from the cobrand cache or the master value cache where
 * available, otherwise from cached query definitions.
 * 
 * @param <E> the entity class to access via this DAO
 */
public class EntityDao<E extends IEntity> implements IEntityDao<E> {

	/** Qualified class name for logging support */
	public static final String FQCN = EntityDao.class.getName();

	public static final String GET = "get";

	/** name of get single convenience method */
	public static final String GET_SINGLE = "getSingle";

	public static final String GET_CRITERIA = "getCriteria";

	/** Data-driven access to entity DAO via full java type name */
	public static final Map<String, EntityDao<?>> ENTITY_DAOS_BY_JAVA_TYPE_FULL_NAME = //
	new HashMap<String, EntityDao<?>>();

	/** Cache of the {@link QueryDef} entries used by this DAO */
	private final DAOQueryDefCache<E> queryDefCache;

	/** The entity java type */
	protected final Class<E> entityJavaType;

	/**
	 * cache miss value is "required" unless the type is Cacheable without a
	 * CacheMissRequired annotation, in which case it is null
	 */

	protected final String cacheMissRequired;

	/** Simple typeName for persistent entity */
	protected final String entityTypeName;

	/** Reference to target types value cache utility, null if entity type not
	 * cached */
	private final DAOMasterCache valueCache;

	/** The COBRAND cache for this Dao */
	private final CobrandCache cobrandCache;

	/** Do we have an CacheMissRequired annotation */
	private boolean hasCacheMissAnnotation = false;

	/**
	 * @param entityJavaType the persistent entity class
	 */

	public EntityDao(Class<E> entityJavaType) {
		// The constructor derives every cache reference from the class once. Each field below is
		// fixed for the life of the DAO, and hasCacheMissAnnotation is assigned only here.
		this.entityJavaType = entityJavaType;

		// The simple type name, not the Java class name, is the key used further down to fetch
		// both the master value cache and the cobrand cache.
		entityTypeName = MetamodelHelper.getDomType(entityJavaType).typeName;

		// Evaluates to "required" when the class lacks @Cacheable or carries @CacheMissRequired.
		// It is null only for a @Cacheable class without @CacheMissRequired. For example,
		// @Cacheable together with @CacheMissRequired still gives "required", and an unannotated
		// class also gives "required".
		cacheMissRequired = (this.entityJavaType.getAnnotation(Cacheable.class) == null || this.entityJavaType
				.getAnnotation(CacheMissRequired.class) != null) ? "required"
				: null;

		// Kept apart from cacheMissRequired because getCobrandCache depends on this annotation
		// alone, whatever @Cacheable says. A DAO for a class without @CacheMissRequired never uses
		// the cobrand cache.
		hasCacheMissAnnotation = this.entityJavaType
				.isAnnotationPresent(CacheMissRequired.class);

		// Query definitions are held per DAO instance. The same attribute combination on two
		// entity types therefore lives in two different DAOQueryDefCache objects.
		queryDefCache = new DAOQueryDefCache<E>(entityJavaType);

		// Assigned before the registry entry is written, so a DAO reached through
		// ENTITY_DAOS_BY_JAVA_TYPE_FULL_NAME already has its value cache. The cobrand cache field
		// is assigned only after that put.
		valueCache = DAOMasterCache.getMasterCache(entityTypeName);
		// Registers under the fully qualified class name. Constructing a second DAO for the same
		// class replaces the earlier entry, and getDAOMasterCache and the static get(String,
		// Serializable) then use the newer one.
		ENTITY_DAOS_BY_JAVA_TYPE_FULL_NAME.put(entityJavaType.getName(), this);

		cobrandCache = DAOMasterCache.getCobrandMasterCache(entityTypeName);

	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// DAO: independent methods of IEntityDao
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public boolean isProxy() {
		return false;
	}

	/**
	 * Parent-bound initialization does not apply to this DAO; every call ends in a DAOException,
	 * whatever the arguments.
	 */
	@Override
	public void init(Object parentEntityId, Object parentEntity, Object context) {
		throw new DAOException("Method not supported");
	}

	/**
	 * Get the DAO stored in the static DAO field of the entity class
	 */
	@SuppressWarnings("unchecked")
	public static <E extends IEntity> EntityDao<E> getEntityDao(
			Class<E> entityJavaType) {
		// Reads the public static field named DAO of the entity class, which the static
		// init(EntityTypeExt) fills. The unchecked cast relies on that field holding a DAO for the
		// same entity class.
		return (EntityDao<E>) ReflectionUtil
				.getStaticFieldValue((ReflectionUtil.getField(entityJavaType,
						"DAO")));
	}

	/** Get the entity type for this instance */
	@Override
	public Class<E> getEntityType() {
		return entityJavaType;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// DAO: convenience methods
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/** get all entities of this type */
	@SuppressWarnings("unchecked")
	@Override
	public List<E> get() {

		// The cobrand id comes from the context accessor, and is null when no accessor is set. A
		// null id never yields a cobrand cache, because checkCobrandIdExists returns 1 or -1 for
		// it, never 0.
		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();

		// The local variable shadows the field: it holds the field value only when getCobrandCache
		// accepts this cobrand id, and is null otherwise. That choice decides the path taken:
		// cobrand cache with query fallback, value cache alone, or query alone.
		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			List<E> list = cobrandCache.getList(cobrandId,
					new String[] { entityJavaType.getName() });
			// A null or empty cached list counts as a miss. An entity type with no rows for this
			// cobrand is therefore queried again on every call.
			if (list != null && list.size() > 0)
				return list;
		} else if (getValueCache() != null)
			return (List<E>) getValueCache().get();

		// An unconditioned request rooted at the entity class, so the typed result holds every row
		// of the type.
		List<E> result = new GETRequest(entityJavaType)
				.getTypedResult(entityJavaType);

		// The list is stored under the class-name key, the same key read above. The next call for
		// this cobrand id can then be served from the cache, provided the list is non-empty.
		if (cobrandCache != null)
			cobrandCache.putList(cobrandId, new String[] { entityJavaType.getName() }, result);

		return result;
	}

	/** get the first entity of this type */
	@Override
	public E getSingle() {
		// Takes the first element in whatever order the chosen source delivered the list. A null
		// or empty list gives null.
		List<E> list = get();
		return list != null && !list.isEmpty() ? list.get(0) : null;
	}

	@Override
	public E get(Object id) {
		// The public lookup by id always permits the database fallback. Only the static
		// get(String, Serializable) passes true to ask for cache-only behaviour.
		return get(id, false);
	}

	@SuppressWarnings("unchecked")
	private E get(Object id, boolean isCacheOnly) {
		// A null id returns null before any cache or database access, so no cache entry is ever
		// keyed by the string "null" here.
		if (id == null)
			return null;

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();

		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			// The cobrand key is the string form of the id, so a Long 42 and a String "42" both
			// map to the key "42".
			E entity = (E) cobrandCache.get(cobrandId,
					new String[] { String.valueOf(id) });
			if (entity != null)
				return entity;
		} else if (getValueCache() != null)
			return (E) getValueCache().getSingle(id);

		// Unless cache bypass is on, a miss ends here with null in two cases. One is when the
		// caller asked for cache only. The other is when the master cache is enabled and
		// TEST_LOAD_NAMES is non-empty. With bypass on, the database is always reached.
		if (!DAOMasterCache.TEST_IS_BYPASS_CACHE) {
			if (isCacheOnly || DAOMasterCache.IS_ENABLE
					&& DAOMasterCache.TEST_LOAD_NAMES != null
					&& !DAOMasterCache.TEST_LOAD_NAMES.isEmpty())
				return null;
		}

		// Primary-key lookup through the entity manager chosen for this class. Per JPA, find
		// returns null when no row has that id.
		E entity = getEntityManager().find(entityJavaType, id);

		// The result is handed to the cobrand cache even when find returned null. It is stored
		// under the same id-string key that was read above.
		if (cobrandCache != null)
			cobrandCache.put(cobrandId, new String[] { String.valueOf(id) }, entity);

		return entity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <R> R getSingle(Object id,
			SingularAttribute<? super E, R> returnAttr) {

		if (id == null)
			return null;

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();

		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			// Attribute values are read through getReturnAttr, with the name list from
			// DAOMasterCache.getAttrNames as an extra key part beside the id string. This keeps
			// them separate from the whole-entity lookup by id.
			R returnAttrValue = (R) cobrandCache.getReturnAttr(cobrandId,
					DAOMasterCache.getAttrNames(returnAttr), String.valueOf(id));
			// A cached null cannot be told apart from a miss. An attribute whose value is null
			// therefore leads to the entity lookup on every call.
			if (returnAttrValue != null)
				return returnAttrValue;
		} else if (getValueCache() != null)
			return getValueCache().getSingle(id, returnAttr);

		// Goes through get(id), which may itself find the whole entity in the cobrand cache. A
		// miss on the attribute therefore need not reach the database.
		E entityResult = get(id);
		// Reads the attribute from the loaded entity through the metamodel. A missing entity gives
		// null, which is then stored like any other value.
		R returnAttrValue = entityResult != null ? MetamodelHelper.getValue(
				entityResult, returnAttr) : null;

		if (cobrandCache != null)
			cobrandCache.putReturnAttr(cobrandId, DAOMasterCache.getAttrNames(returnAttr),
					String.valueOf(id), returnAttrValue);

		return returnAttrValue;
	}

	/**
	 * Get all entities of type with attr with value
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E1> List<E> get(SingularAttribute<? super E, E1> attr, E1 value) {

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();

		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		// The cobrand cache is used only for a non-null value, because the key is
		// String.valueOf(value). With a null value and a cobrand cache at hand, control drops to
		// the value-cache branch instead, unlike the sibling methods.
		if (value != null && cobrandCache != null) {
			if (value != null) {
				List<E> list = cobrandCache.getList(cobrandId,
						DAOMasterCache.getAttrNames(attr), String.valueOf(value));
				if (list != null && list.size() > 0)
					return list;
			}
		} else if (getValueCache() != null)
			return (List<E>) getValueCache().get(attr, value);

		// Obtains the single-attribute definition from queryDefCache. QueryDef.getResult then
		// binds value as its one parameter.
		QueryDef queryDef = queryDefCache.ensureQueryDef(attr);
		List<E> list = (List<E>) QueryDef.getResult(queryDef, value);

		// Stored under the attribute-name key plus the value string. For example, attribute status
		// with value 3 uses the value key "3", matching the read above.
		if (value != null && cobrandCache != null)
			cobrandCache.putList(cobrandId, DAOMasterCache.getAttrNames(attr),
					String.valueOf(value), list);
		return list;
	}

	/** @see #get(SingularAttribute, Object) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1> E getSingle(SingularAttribute<? super E, E1> attr, E1 value) {

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();

		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			// Here a null value skips the cobrand read but never switches to the value cache,
			// because the outer cobrand branch was already taken. It falls straight to the query.
			if (value != null) {
				E entity = (E) cobrandCache.get(cobrandId, DAOMasterCache.getAttrNames(attr),
						String.valueOf(value));
				if (entity != null)
					return entity;
			}
		} else if (getValueCache() != null)
			return (E) getValueCache().getSingle(attr, value);

		// Uses the same single-attribute definition as the list variant. getSingleResult takes one
		// entity from it for the bound value.
		QueryDef queryDef = queryDefCache.ensureQueryDef(attr);
		E entity = (E) QueryDef.getSingleResult(queryDef, value);

		// A non-null cobrandCache already implies a non-null cobrandId, since checkCobrandIdExists
		// returns 0 only for a non-null id.
		if (cobrandId != null && value != null && cobrandCache != null)
			cobrandCache.put(cobrandId, DAOMasterCache.getAttrNames(attr),
					String.valueOf(value), entity);
		return entity;
	}

	/** @see #get(SingularAttribute, Object) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2> List<E> get(SingularAttribute<? super E, E1> attr1,
			E1 value1, SingularAttribute<? super E, E2> attr2, E2 value2) {

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();

		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			// Both values must be non-null for the cobrand cache to be used. If either is null,
			// the read is skipped, the query runs, and the result is not stored.
			if (value1 != null && value2 != null) {
				// The composite value key joins the string forms with an underscore; for example,
				// value1 12 and value2 "EUR" give "12_EUR". It is paired with the joined names of
				// both attributes.
				List<E> list = cobrandCache.getList(cobrandId,
						DAOMasterCache.getAttrNames(attr1, attr2),
						String.valueOf(value1) + "_" + String.valueOf(value2));
				if (list != null && list.size() > 0)
					return list;
			}
		} else if (getValueCache() != null)
			return (List<E>) getValueCache().get(attr1, value1, attr2, value2);

		// Parameters bind value1 and then value2, in the order the attributes are given to
		// ensureQueryDef.
		QueryDef queryDef = queryDefCache.ensureQueryDef(attr1, attr2);
		List<E> list = (List<E>) QueryDef.getResult(queryDef, value1, value2);
		// The store uses the same non-null conditions and the same key as the read, so reads and
		// writes stay paired.
		if (value1 != null && value2 != null && cobrandCache != null)
			cobrandCache.putList(cobrandId, DAOMasterCache.getAttrNames(attr1, attr2),
					String.valueOf(value1) + "_" + String.valueOf(value2), list);

		return list;
	}

	/** @see #get(SingularAttribute, Object) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2> E getSingle(SingularAttribute<? super E, E1> attr1,
			E1 value1, SingularAttribute<? super E, E2> attr2, E2 value2) {

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();
		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			// The same two-value rule as the list variant applies, but here a single entity is
			// cached under the joined key rather than a list.
			if (value1 != null && value2 != null) {
				E entity = (E) cobrandCache.get(cobrandId,
						DAOMasterCache.getAttrNames(attr1, attr2),
						String.valueOf(value1) + "_" + String.valueOf(value2));
				if (entity != null)
					return entity;
			}
		} else if (getValueCache() != null)
			return (E) getValueCache().getSingle(attr1, value1, attr2, value2);

		// Shares its two-attribute definition with the list variant; only the result extraction
		// differs.
		QueryDef queryDef = queryDefCache.ensureQueryDef(attr1, attr2);
		E entity = (E) QueryDef.getSingleResult(queryDef, value1, value2);
		if (value1 != null && value2 != null && cobrandCache != null)
			cobrandCache.put(cobrandId, DAOMasterCache.getAttrNames(attr1, attr2),
					String.valueOf(value1) + "_" + String.valueOf(value2),
					entity);

		return entity;
	}

	/** @see #get(SingularAttribute, Object) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3> List<E> get(SingularAttribute<? super E, E1> attr1,
			E1 value1, SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> attr3, E3 value3) {

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();
		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			// All three values must be non-null to read or write the cobrand entry. The key joins
			// them in order, for example 1, "A" and true give "1_A_true".
			if (value1 != null && value2 != null && value3 != null) {
				List<E> list = cobrandCache.getList(cobrandId,
						DAOMasterCache.getAttrNames(attr1, attr2, attr3), String
								.valueOf(value1)
								+ "_"
								+ String.valueOf(value2)
								+ "_"
								+ String.valueOf(value3));
				if (list != null && list.size() > 0)
					return list;
			}
		} else if (getValueCache() != null)
			return (List<E>) getValueCache().get(attr1, value1, attr2, value2, attr3,
					value3);

		// Three-attribute definition, with value1 to value3 bound in argument order.
		QueryDef queryDef = queryDefCache.ensureQueryDef(attr1, attr2, attr3);
		List<E> lst = (List<E>) QueryDef.getResult(queryDef, value1, value2, value3);
		if (value1 != null && value2 != null && value3 != null
				&& cobrandCache != null)
			cobrandCache.putList(cobrandId, DAOMasterCache.getAttrNames(attr1, attr2, attr3),
					String.valueOf(value1) + "_" + String.valueOf(value2) + "_"
							+ String.valueOf(value3), lst);
		return lst;
	}

	/** @see #get(SingularAttribute, Object) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3, E4> List<E> get(SingularAttribute<? super E, E1> attr1,
			E1 value1, SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> attr3, E3 value3,
			SingularAttribute<? super E, E4> attr4, Object value4) {

		// value4 is declared as Object rather than E4, so the compiler does not tie it to attr4's
		// type as it does for the first three pairs.
		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();
		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			// All four values must be non-null for the cobrand entry to be read or stored. With 1,
			// 2, 3 and 4 the value key is "1_2_3_4".
			if (value1 != null && value2 != null && value3 != null
					&& value4 != null) {
				List<E> list = cobrandCache.getList(cobrandId, DAOMasterCache.getAttrNames(
						attr1, attr2, attr3, attr4), String.valueOf(value1)
						+ "_" + String.valueOf(value2) + "_"
						+ String.valueOf(value3) + "_" + String.valueOf(value4));
				if (list != null && list.size() > 0)
					return list;
			}
		} else if (getValueCache() != null)
			return (List<E>) getValueCache().get(attr1, value1, attr2, value2, attr3,
					value3, attr4, value4);

		// Four-attribute definition, with value1 to value4 bound in argument order.
		QueryDef queryDef = queryDefCache.ensureQueryDef(attr1, attr2, attr3,
				attr4);
		List<E> lst = (List<E>) QueryDef.getResult(queryDef, value1, value2, value3,
				value4);
		if (value1 != null && value2 != null && value3 != null && value4 != null
				&& cobrandCache != null)
			cobrandCache.putList(cobrandId, DAOMasterCache.getAttrNames(attr1, attr2, attr3,
					attr4), String.valueOf(value1) + "_" + String.valueOf(value2)
					+ "_" + String.valueOf(value3) + "_" + String.valueOf(value4),
					lst);
		return lst;
	}

	/** @see #get(SingularAttribute, Object) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3> E getSingle(SingularAttribute<? super E, E1> attr1,
			E1 value1, SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> attr3, E3 value3) {

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();
		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		if (cobrandCache != null) {
			// The three-value key is built exactly as in the list variant, but it holds a single
			// entity.
			if (value1 != null && value2 != null && value3 != null) {
				E entity = (E) cobrandCache.get(cobrandId, DAOMasterCache.getAttrNames(attr1,
						attr2, attr3), String.valueOf(value1) + "_"
						+ String.valueOf(value2) + "_" + String.valueOf(value3));
				if (entity != null)
					return entity;
			}
		} else if (getValueCache() != null)
			return (E) getValueCache().getSingle(attr1, value1, attr2, value2, attr3,
					value3);

		// Shares its three-attribute definition with the list variant.
		QueryDef queryDef = queryDefCache.ensureQueryDef(attr1, attr2, attr3);
		E entity = (E) QueryDef.getSingleResult(queryDef, value1, value2, value3);
		if (value1 != null && value2 != null && value3 != null
				&& cobrandCache != null)
			cobrandCache.put(cobrandId, DAOMasterCache.getAttrNames(attr1, attr2, attr3),
					String.valueOf(value1) + "_" + String.valueOf(value2) + "_"
							+ String.valueOf(value3), entity);
		return entity;
	}

	/** Only supported from the value cache; returns null in SJR unit tests */
	@SuppressWarnings("unchecked")
	@Override
	public <E0, E1, E2, E3> E getLast(SingularAttribute<? super E, E0> condAttr,
			E0 condValue, SingularAttribute<? super E, E1> attr1, E1 value1,
			SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> ceilingAttr, Object ceilingValue) {

		// The cobrand cache is never consulted here. A DAO without a value cache reaches the test
		// flag check even when a cobrand cache exists.
		if (getValueCache() != null) {
			return (E) getValueCache().getLast(condAttr, condValue, attr1, value1,
					attr2, value2, ceilingAttr, ceilingValue);
		}
		if (TestFlags.IS_SJR_UNIT_TEST)
			return null;
		else
			throw new UnsupportedOperationException("Method not supported");
	}

	/** Get entities joined via viaAttr whose viaCondAttr equals viaCondValue */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2> List<E> get(
			SingularAttribute<? super E, E1> viaAttr,
			SingularAttribute<? super E1, E2> viaCondAttr, E2 viaCondValue) {

		// Via lookups do not use the cobrand cache: the value cache answers when present,
		// otherwise the join query runs.
		if (getValueCache() != null)
			return (List<E>) getValueCache().get(viaAttr, viaCondAttr, viaCondValue);
		// The definition joins this class over viaAttr, and viaCondValue is its only parameter.
		QueryDef queryDef = getViaQueryDef(viaAttr, viaCondAttr);
		return (List<E>) QueryDef.getResult(queryDef, viaCondValue);
	}

	/** @see #get(SingularAttribute, SingularAttribute, Object) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2> E getSingle(
			SingularAttribute<? super E, E1> viaAttr,
			SingularAttribute<? super E1, E2> viaCondAttr, E2 viaCondValue) {

		if (getValueCache() != null)
			return (E) getValueCache().getSingle(viaAttr, viaCondAttr, viaCondValue);
		QueryDef queryDef = getViaQueryDef(viaAttr, viaCondAttr);
		// Uses the same via definition as the list variant, taking one entity from the result.
		return (E) QueryDef.getSingleResult(queryDef, viaCondValue);
	}

	/**
	 * Looks up the VIA-region definition keyed by the two attributes. On a miss it builds a
	 * request joining this entity class over viaAttr, with viaCondAttr bound at position 1. It
	 * then passes that builder together with the same key attributes to getQueryDef.
	 */
	private <E1 extends IEntity, E2> QueryDef getViaQueryDef(
			SingularAttribute<? super E, E1> viaAttr,
			SingularAttribute<? super E1, E2> viaCondAttr) {
		QueryDef queryDef = queryDefCache.getQueryDef(
				DAOQueryDefCache.REGION.VIA, viaAttr, viaCondAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(entityJavaType);
			getRequestBuilder.join(entityJavaType, viaAttr);
			// Position 1 must match the single value the callers pass, viaCondValue.
			getRequestBuilder.andParam(viaCondAttr, 1);
			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.VIA,
					getRequestBuilder, viaAttr, viaCondAttr);
		}
		return queryDef;
	}

	/**
	 * Get entities matching attr1 (and attr2 unless it is null), joined via
	 * viaAttr whose viaCondAttr equals viaCondValue
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3 extends IEntity, E4> List<E> get(
			SingularAttribute<? super E, E1> attr1, E1 value1,
			SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> viaAttr,
			SingularAttribute<? super E3, E4> viaCondAttr, E4 viaCondValue) {
		// The value cache answers first; the cobrand cache takes no part in via lookups.
		if (getValueCache() != null)
			return (List<E>) getValueCache().get(attr1, value1, attr2, value2,
					viaAttr, viaCondAttr, viaCondValue);
		QueryDef queryDef = getViaQueryDef(attr1, attr2, viaAttr, viaCondAttr);
		// With attr2 present, three values are bound in the order value1, value2, viaCondValue.
		// With attr2 null, only value1 and viaCondValue are bound, and a non-null value2 is
		// rejected because it has no parameter. For example, attr2 null with value2 5 ends in
		// DAOException.
		if (attr2 != null)
			return (List<E>) QueryDef.getResult(queryDef, value1, value2,
					viaCondValue);
		if (value2 == null)
			return (List<E>) QueryDef.getResult(queryDef, value1, viaCondValue);
		throw new DAOException("Number of values doesn't match number of attributes");
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute, Object,
	 *      SingularAttribute, SingularAttribute, Object) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3 extends IEntity, E4> E getSingle(
			SingularAttribute<? super E, E1> attr1, E1 value1,
			SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> viaAttr,
			SingularAttribute<? super E3, E4> viaCondAttr, E4 viaCondValue) {
		if (getValueCache() != null)
			return (E) getValueCache().getSingle(attr1, value1, attr2, value2,
					viaAttr, viaCondAttr, viaCondValue);
		QueryDef queryDef = getViaQueryDef(attr1, attr2, viaAttr, viaCondAttr);
		// Follows the same attr2/value2 rules as the list variant; only the single-result
		// extraction differs.
		if (attr2 != null)
			return (E) QueryDef.getSingleResult(queryDef, value1, value2,
					viaCondValue);
		if (value2 == null)
			return (E) QueryDef.getSingleResult(queryDef, value1, viaCondValue);
		throw new DAOException("Number of values doesn't match number of attributes");
	}

	/**
	 * Two shapes are used. With attr2, attr1, attr2 and viaCondAttr are bound at positions 1 to 3
	 * and attr2 is part of the lookup key. Without attr2, attr1 and viaCondAttr are bound at 1 and
	 * 2 and the key omits attr2.
	 */
	private <E1, E2, E3 extends IEntity, E4> QueryDef getViaQueryDef(
			SingularAttribute<? super E, E1> attr1,
			SingularAttribute<? super E, E2> attr2,
			SingularAttribute<? super E, E3> viaAttr,
			SingularAttribute<? super E3, E4> viaCondAttr) {
		QueryDef queryDef;
		if (attr2 != null) {
			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.VIA,
					attr1, attr2, viaAttr, viaCondAttr);
			if (queryDef == null) {
				GETRequest getRequestBuilder = new GETRequest(entityJavaType);
				// Positions 1, 2 and 3 correspond to value1, value2 and viaCondValue in the
				// callers' getResult and getSingleResult calls.
				getRequestBuilder.andParam(attr1, 1).andParam(attr2, 2)
						.join(entityJavaType, viaAttr).andParam(viaCondAttr, 3);
				queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.VIA,
						getRequestBuilder, attr1, attr2, viaAttr, viaCondAttr);
			}
		} else {
			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.VIA,
					attr1, viaAttr, viaCondAttr);
			if (queryDef == null) {
				GETRequest getRequestBuilder = new GETRequest(entityJavaType);
				// Two-parameter shape: value1 binds position 1 and viaCondValue position 2.
				getRequestBuilder.andParam(attr1, 1)
						.join(entityJavaType, viaAttr).andParam(viaCondAttr, 2);
				queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.VIA,
						getRequestBuilder, attr1, viaAttr, viaCondAttr);
			}
		}
		return queryDef;
	}

	/**
	 * Get the distinct tgtAttr values of the link entities whose srcAttr
	 * references the given id <br>
	 * also see {@link #getLinkedSingle(SingularAttribute, Long, SingularAttribute)}
	 */

	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity> List<E2> getLinked(
			SingularAttribute<? super E1, ? super E> srcAttr, Long id,
			SingularAttribute<? super E1, E2> tgtAttr) {
		// Linked lookups pass through a link entity E1: srcAttr is an attribute of E1 pointing to
		// this type, and tgtAttr points from E1 to the result type E2.
		if (getValueCache() != null)
			return (List<E2>) getValueCache().getLinked(srcAttr, tgtAttr, id);
		QueryDef queryDef = getLinkedQueryDef(srcAttr, tgtAttr);
		// The id is the single bound parameter, matched against srcAttr.
		return (List<E2>) QueryDef.getResult(queryDef, id);
	}

	/** @see #getLinked(SingularAttribute, Long, SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity> E2 getLinkedSingle(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E1, E2> tgtAttr) {
		if (getValueCache() != null)
			return (E2) getValueCache().getSingleLinked(srcAttr, tgtAttr, srcAttrId);
		QueryDef queryDef = getLinkedQueryDef(srcAttr, tgtAttr);
		return (E2) QueryDef.getSingleResult(queryDef, srcAttrId);
	}

	/**
	 * The query is rooted at the target type. It is made distinct so a target reached through
	 * several link rows appears once. It joins tgtAttr and srcAttr, with srcAttr bound at position
	 * 1.
	 */
	private <E1 extends IEntity, E2 extends IEntity> QueryDef getLinkedQueryDef(
			SingularAttribute<? super E1, ? super E> srcAttr,
			SingularAttribute<? super E1, E2> tgtAttr) {
		QueryDef queryDef = queryDefCache.getQueryDef(
				DAOQueryDefCache.REGION.LINKED, srcAttr, tgtAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(tgtAttr.getJavaType());
			getRequestBuilder.distinct();
			getRequestBuilder.join((SingularAttribute) tgtAttr);
			getRequestBuilder.join((SingularAttribute) srcAttr).andParam(srcAttr, 1);
			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.LINKED,
					getRequestBuilder, srcAttr, tgtAttr);
		}
		return queryDef;
	}

	/** get linked entities with tgt condition */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity, E3> List<E2> getLinkedTgtCondition(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E1, E2> tgtAttr,
			SingularAttribute<? super E2, E3> tgtCondAttr, E3 tgtCondValue) {
		// The trailing flag is true for the target-condition variants and false for the
		// source-condition variants of the shared value-cache getLinked signature.
		if (getValueCache() != null)
			return (List<E2>) getValueCache().getLinked(srcAttr, tgtAttr, tgtCondAttr,
					srcAttrId, tgtCondValue, true);
		QueryDef queryDef = getLinkedQueryDefTgtCondition(srcAttr, tgtAttr,
				tgtCondAttr);
		// srcAttrId binds position 1 and tgtCondValue position 2, matching
		// getLinkedQueryDefTgtCondition.
		return (List<E2>) QueryDef.getResult(queryDef, srcAttrId, tgtCondValue);
	}

	/** get single linked entity with tgt condition */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity, E3> E2 getLinkedSingleTgtCondition(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E1, E2> tgtAttr,
			SingularAttribute<? super E2, E3> tgtCondAttr, E3 tgtCondValue) {
		if (getValueCache() != null)
			return (E2) getValueCache().getSingleLinked(srcAttr, tgtAttr, tgtCondAttr,
					srcAttrId, tgtCondValue, true);
		QueryDef queryDef = getLinkedQueryDefTgtCondition(srcAttr, tgtAttr,
				tgtCondAttr);
		return (E2) QueryDef.getSingleResult(queryDef, srcAttrId, tgtCondValue);
	}

	/**
	 * Builds the same distinct, target-rooted join as getLinkedQueryDef, adding tgtCondAttr, an
	 * attribute of the target type E2, as parameter 2.
	 */
	private <E1 extends IEntity, E2 extends IEntity, E3> QueryDef getLinkedQueryDefTgtCondition(
			SingularAttribute<? super E1, ? super E> srcAttr,
			SingularAttribute<? super E1, E2> tgtAttr,
			SingularAttribute<? super E2, E3> tgtCondAttr) {
		QueryDef queryDef = queryDefCache.getQueryDef(
				DAOQueryDefCache.REGION.LINKED, srcAttr, tgtAttr, tgtCondAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(tgtAttr.getJavaType());
			getRequestBuilder.distinct();
			getRequestBuilder.join((SingularAttribute) tgtAttr);
			getRequestBuilder.join((SingularAttribute) srcAttr).andParam(srcAttr, 1)
					.andParam(tgtCondAttr, 2);

			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.LINKED,
					getRequestBuilder, srcAttr, tgtAttr, tgtCondAttr);
		}
		return queryDef;
	}

	/** get linked entities with src condition */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity, E3> List<E2> getLinkedSrcCondition(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E, E3> srcCondAttr, E3 srcCondValue,
			SingularAttribute<? super E1, E2> tgtAttr) {
		// srcCondAttr belongs to this type E, unlike tgtCondAttr in the target variants, so the
		// extra condition filters the source side of the link.
		if (getValueCache() != null)
			return (List<E2>) getValueCache().getLinked(srcAttr, tgtAttr, srcCondAttr,
					srcAttrId, srcCondValue, false);
		QueryDef queryDef = getLinkedQueryDefSrcCondition(srcAttr, tgtAttr,
				srcCondAttr);
		// srcAttrId binds position 1 and srcCondValue position 2.
		return (List<E2>) QueryDef.getResult(queryDef, srcAttrId, srcCondValue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity, E3> E2 getLinkedSingleSrcCondition(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E, E3> srcCondAttr, E3 srcCondValue,
			SingularAttribute<? super E1, E2> tgtAttr) {
		if (getValueCache() != null)
			return (E2) getValueCache().getSingleLinked(srcAttr, tgtAttr, srcCondAttr,
					srcAttrId, srcCondValue, false);
		QueryDef queryDef = getLinkedQueryDefSrcCondition(srcAttr, tgtAttr,
				srcCondAttr);
		return (E2) QueryDef.getSingleResult(queryDef, srcAttrId, srcCondValue);
	}

	/**
	 * Same distinct join as the other linked definitions, with srcCondAttr bound at position 2.
	 */
	private <E1 extends IEntity, E2 extends IEntity, E3> QueryDef getLinkedQueryDefSrcCondition(
			SingularAttribute<? super E1, ? super E> srcAttr,
			SingularAttribute<? super E1, E2> tgtAttr,
			SingularAttribute<? super E, E3> srcCondAttr) {
		QueryDef queryDef = queryDefCache.getQueryDef(
				DAOQueryDefCache.REGION.LINKED, srcAttr, tgtAttr, srcCondAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(tgtAttr.getJavaType());
			getRequestBuilder.distinct();
			getRequestBuilder.join((SingularAttribute) tgtAttr);
			getRequestBuilder.join((SingularAttribute) srcAttr).andParam(srcAttr, 1)
					.andParam(srcCondAttr, 2);
			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.LINKED,
					getRequestBuilder, srcAttr, tgtAttr, srcCondAttr);
		}
		return queryDef;
	}

	/** get linked entities with tgt via condition */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity, E3 extends IEntity, E4> List<E2> getLinkedTgtCondition(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E1, E2> tgtAttr,
			SingularAttribute<? super E2, E3> tgtViaAttr,
			SingularAttribute<? super E3, E4> tgtViaCondAttr, E4 tgtViaCondValue) {

		// The value cache receives both via attributes, with the flag set to true for the target
		// side.
		if (getValueCache() != null)
			return (List<E2>) getValueCache().getLinked(srcAttr, tgtAttr, tgtViaAttr,
					tgtViaCondAttr, srcAttrId, tgtViaCondValue, true);
		QueryDef queryDef = getLinkedQueryDefTgtCondition(srcAttr, tgtAttr,
				tgtViaAttr, tgtViaCondAttr);
		return (List<E2>) QueryDef.getResult(queryDef, srcAttrId, tgtViaCondValue);
	}

	/** get single linked entity with tgt via condition */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity, E3 extends IEntity, E4> E2 getLinkedSingleTgtCondition(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E1, E2> tgtAttr,
			SingularAttribute<? super E2, E3> tgtViaAttr,
			SingularAttribute<? super E3, E4> tgtViaCondAttr, E4 tgtViaCondValue) {

		if (getValueCache() != null)
			return (E2) getValueCache().getSingleLinked(srcAttr, tgtAttr, tgtViaAttr,
					tgtViaCondAttr, srcAttrId, tgtViaCondValue, true);
		QueryDef queryDef = getLinkedQueryDefTgtCondition(srcAttr, tgtAttr,
				tgtViaAttr, tgtViaCondAttr);
		return (E2) QueryDef.getSingleResult(queryDef, srcAttrId, tgtViaCondValue);
	}

	/**
	 * Joins the target, the source link and tgtViaAttr, then binds srcAttr at 1 and tgtViaCondAttr
	 * at 2. The condition value is thus matched on the entity reached from the target.
	 */
	private <E1 extends IEntity, E2 extends IEntity, E3 extends IEntity, E4>
			QueryDef getLinkedQueryDefTgtCondition(
					SingularAttribute<? super E1, ? super E> srcAttr,
					SingularAttribute<? super E1, E2> tgtAttr,
					SingularAttribute<? super E2, E3> tgtViaAttr,
					SingularAttribute<? super E3, E4> tgtViaCondAttr) {

		QueryDef queryDef = queryDefCache.getQueryDef(
				DAOQueryDefCache.REGION.LINKED, srcAttr, tgtAttr, tgtViaAttr,
				tgtViaCondAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(tgtAttr.getJavaType());
			getRequestBuilder.distinct();
			getRequestBuilder.join((SingularAttribute) tgtAttr);
			getRequestBuilder.join((SingularAttribute) srcAttr);
			getRequestBuilder.join((SingularAttribute) tgtViaAttr).andParam(srcAttr, 1)
					.andParam(tgtViaCondAttr, 2);
			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.LINKED,
					getRequestBuilder, srcAttr, tgtAttr, tgtViaAttr, tgtViaCondAttr);
		}
		return queryDef;
	}

	/** get linked entities with src via condition */
	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity, E3 extends IEntity, E4> List<E2> getLinkedSrcCondition(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E, E3> srcViaAttr,
			SingularAttribute<? super E3, E4> srcViaCondAttr, E4 srcViaCondValue,
			SingularAttribute<? super E1, E2> tgtAttr) {
		// Source-side via variant: the value cache gets the flag false, and the query matches
		// srcViaCondValue on the entity reached from this type.
		if (getValueCache() != null)
			return (List<E2>) getValueCache().getLinked(srcAttr, tgtAttr, srcViaAttr,
					srcViaCondAttr, srcAttrId, srcViaCondValue, false);
		QueryDef queryDef = getLinkedQueryDefSrcCondition(srcAttr, tgtAttr,
				srcViaAttr, srcViaCondAttr);
		return (List<E2>) QueryDef.getResult(queryDef, srcAttrId, srcViaCondValue);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <E1 extends IEntity, E2 extends IEntity, E3 extends IEntity, E4> E2 getLinkedSingleSrcCondition(
			SingularAttribute<? super E1, ? super E> srcAttr, Long srcAttrId,
			SingularAttribute<? super E, E3> srcViaAttr,
			SingularAttribute<? super E3, E4> srcViaCondAttr, E4 srcViaCondValue,
			SingularAttribute<? super E1, E2> tgtAttr) {
		if (getValueCache() != null)
			return (E2) getValueCache().getSingleLinked(srcAttr, tgtAttr, srcViaAttr,
					srcViaCondAttr, srcAttrId, srcViaCondValue, false);
		QueryDef queryDef = getLinkedQueryDefSrcCondition(srcAttr, tgtAttr,
				srcViaAttr, srcViaCondAttr);
		return (E2) QueryDef.getSingleResult(queryDef, srcAttrId, srcViaCondValue);
	}

	/**
	 * Joins the target, the source link and srcViaAttr, then binds srcAttr at 1 and srcViaCondAttr
	 * at 2.
	 */
	private <E1 extends IEntity, E2 extends IEntity, E3 extends IEntity, E4>
			QueryDef getLinkedQueryDefSrcCondition(
					SingularAttribute<? super E1, ? super E> srcAttr,
					SingularAttribute<? super E1, E2> tgtAttr,
					SingularAttribute<? super E, E3> srcViaAttr,
					SingularAttribute<? super E3, E4> srcViaCondAttr) {
		QueryDef queryDef = queryDefCache.getQueryDef(
				DAOQueryDefCache.REGION.LINKED, srcAttr, tgtAttr, srcViaAttr,
				srcViaCondAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(tgtAttr.getJavaType());
			getRequestBuilder.distinct();
			getRequestBuilder.join((SingularAttribute) tgtAttr);
			getRequestBuilder.join((SingularAttribute) srcAttr);
			getRequestBuilder.join((SingularAttribute) srcViaAttr).andParam(srcAttr, 1)
					.andParam(srcViaCondAttr, 2);

			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.LINKED,
					getRequestBuilder, srcAttr, tgtAttr, srcViaAttr, srcViaCondAttr);
		}
		return queryDef;
	}

	/**
	 * @param <R> Attr type
	 * @return the returnAttr values of all entities of this type
	 */
	@Override
	public <R> List<R> get(SingularAttribute<? super E, R> returnAttr) {
		// Loads every entity through get() and reads returnAttr from each. The value list
		// therefore follows get()'s caching path and ordering.
		return getReturnAttrs(get(), returnAttr);
	}

	/** @see #get(SingularAttribute)
	 * @return the returnAttr value of the first entity, or null if none */
	@Override
	public <R> R getSingle(SingularAttribute<? super E, R> returnAttr) {
		// Reads the attribute from the first entity returned by get() only, or gives null when
		// there is none.
		return getReturnAttr(get(), returnAttr);
	}

	/** @return the returnAttr values of the entities whose attr equals value;
	 *         association values are read from the loaded entities */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, R> List<R> get(SingularAttribute<? super E, E1> attr,
			E1 value, SingularAttribute<? super E, R> returnAttr) {

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();
		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		List<R> rList = null;

		if (cobrandCache != null) {
			if (value != null) {
				// The key includes the names of both attr and returnAttr plus the value string.
				// Different return attributes for the same condition are therefore stored under
				// different attribute keys.
				rList = cobrandCache.getRList(cobrandId, DAOMasterCache.getAttrNames(attr,
						returnAttr), String.valueOf(value));
				if (rList != null && rList.size() > 0)
					return rList;
			}
		} else if (getValueCache() != null)
			return getValueCache().get(attr, value, returnAttr);

		// A basic attribute is fetched with a projection query selecting returnAttr by name. An
		// association is read instead from the entities loaded by the single-attribute definition.
		// For example, a basic name attribute runs a select of name, while an owner association
		// loads the matching entities and passes them to getReturnAttrs.
		rList = !MetamodelHelper.isAssociation(returnAttr) ? (List<R>) QueryDef.getResult(
				getReturnQueryDef(attr, returnAttr), value) : getReturnAttrs(
				(List<E>) QueryDef.getResult(queryDefCache.ensureQueryDef(attr), value),
				returnAttr);

		// Stored under the same attribute-and-value key as the read, and only for a non-null
		// value.
		if (value != null && cobrandCache != null)
			cobrandCache.putRList(cobrandId, DAOMasterCache.getAttrNames(attr, returnAttr),
					String.valueOf(value), rList);

		return rList;
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, R> R getSingle(SingularAttribute<? super E, E1> attr,
			E1 value, SingularAttribute<? super E, R> returnAttr) {

		Long cobrandId = ContextAccessorUtil.getContextAccessor() == null ? null
				: ContextAccessorUtil.getContextAccessor().getCobrandId();
		CobrandCache cobrandCache = getCobrandCache(cobrandId);
		R retAttr = null;
		if (cobrandCache != null) {
			if (value != null) {
				retAttr = (R) cobrandCache.getReturnAttr(cobrandId, DAOMasterCache.getAttrNames(
						attr, returnAttr), String.valueOf(value));
				if (retAttr != null)
					return retAttr;
			}
		} else if (getValueCache() != null)
			return getValueCache().getSingle(attr, value, returnAttr);

		// For an association, getReturnAttr reads the value from the first loaded entity only;
		// other matches are ignored.
		retAttr = !MetamodelHelper.isAssociation(returnAttr) ? (R) QueryDef
				.getSingleResult(getReturnQueryDef(attr, returnAttr), value)
				: getReturnAttr(
						(List<E>) QueryDef.getResult(queryDefCache.ensureQueryDef(attr),
								value), returnAttr);

		// A null retAttr is stored too, but reads treat a cached null as a miss.
		if (value != null && cobrandCache != null)
			cobrandCache.putReturnAttr(cobrandId, DAOMasterCache.getAttrNames(attr, returnAttr),
					String.valueOf(value), retAttr);

		return retAttr;
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, R> List<R> get(SingularAttribute<? super E, E1> attr,
			E1 value, SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, R> returnAttr) {
		// Return-attribute lookups with two or more conditions skip the cobrand cache. The value
		// cache is used if present, otherwise a projection query or an entity query, as in the
		// one-condition case.
		if (getValueCache() != null)
			return getValueCache().get(attr, value, attr2, value2, returnAttr);
		if (!MetamodelHelper.isAssociation(returnAttr))
			return (List<R>) QueryDef.getResult(getReturnQueryDef(attr, attr2, returnAttr),
					value, value2);
		else
			return getReturnAttrs(
					(List<E>) QueryDef.getResult(
							queryDefCache.ensureQueryDef(attr, attr2), value,
							value2), returnAttr);
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, R> R getSingle(SingularAttribute<? super E, E1> attr,
			E1 value, SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, R> returnAttr) {
		if (getValueCache() != null)
			return getValueCache().getSingle(attr, value, attr2, value2, returnAttr);
		if (!MetamodelHelper.isAssociation(returnAttr))
			return (R) QueryDef.getSingleResult(getReturnQueryDef(attr, attr2,
					returnAttr), value, value2);
		else
			return getReturnAttr(
					(List<E>) QueryDef.getResult(
							queryDefCache.ensureQueryDef(attr, attr2), value,
							value2), returnAttr);
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3, R> List<R> get(SingularAttribute<? super E, E1> attr,
			E1 value, SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> attr3, E3 value3,
			SingularAttribute<? super E, R> returnAttr) {
		if (getValueCache() != null)

			return getValueCache().get(attr, value, attr2, value2, attr3, value3, returnAttr);

		if (!MetamodelHelper.isAssociation(returnAttr))
			return (List<R>) QueryDef.getResult(getReturnQueryDef(attr, attr2, attr3,
					returnAttr), value, value2, value3);
		else {
			// The association path loads full entities with the three-attribute definition and
			// maps each to its returnAttr value.
			List<E> rList = (List<E>) QueryDef.getResult(queryDefCache.ensureQueryDef(attr,
					attr2, attr3), value, value2, value3);
			return getReturnAttrs(rList, returnAttr);
		}
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3, R> R getSingle(SingularAttribute<? super E, E1> attr,
			E1 value, SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> attr3, E3 value3,
			SingularAttribute<? super E, R> returnAttr) {
		if (getValueCache() != null)
			return getValueCache().getSingle(attr, value, attr2, value2, attr3, value3, returnAttr);
		if (!MetamodelHelper.isAssociation(returnAttr))
			return (R) QueryDef.getSingleResult(getReturnQueryDef(attr, attr2,
					attr3, returnAttr), value, value2, value3);
		else
			return getReturnAttr(
					(List<E>) QueryDef.getResult(queryDefCache.ensureQueryDef(attr, attr2,
							attr3), value, value2, value3), returnAttr);
	}

	/**
	 * Get the returnAttr values of the entity referenced by viaAttr, for the
	 * entities whose attr equals value
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2 extends IEntity, R extends IEntity> List<R> get(
			SingularAttribute<? super E, E1> attr, E1 value,
			SingularAttribute<? super E, E2> viaAttr,
			SingularAttribute<? super E2, R> returnAttr) {

		// Via-return lookups have no cobrand caching; the value cache or the query from
		// getReturnViaQueryDef answers.
		if (getValueCache() != null)
			return (List<R>) getValueCache().get(attr, value, viaAttr, (Object) returnAttr);
		// The definition selects the path viaAttr.returnAttr, with value bound against attr at
		// position 1.
		QueryDef queryDef = getReturnViaQueryDef(attr, viaAttr, returnAttr);
		return (List<R>) QueryDef.getResult(queryDef, value);
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute,
	 *      SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2 extends IEntity, R extends IEntity> R getSingle(
			SingularAttribute<? super E, E1> attr, E1 value,
			SingularAttribute<? super E, E2> viaAttr,
			SingularAttribute<? super E2, R> returnAttr) {
		if (getValueCache() != null)
			return getValueCache().getSingle(attr, value, viaAttr, returnAttr);
		QueryDef queryDef = getReturnViaQueryDef(attr, viaAttr, returnAttr);
		return (R) QueryDef.getSingleResult(queryDef, value);
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute,
	 *      SingularAttribute) */

	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3 extends IEntity, R> List<R> get(
			SingularAttribute<? super E, E1> attr, E1 value,
			SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> viaAttr,
			SingularAttribute<? super E3, R> returnAttr) {
		if (getValueCache() != null)

			return getValueCache().get(attr, value, attr2, value2, viaAttr,
					returnAttr);
		// Two conditions on this class are bound at positions 1 and 2 before the dotted select.
		QueryDef queryDef = getReturnViaQueryDef(attr, attr2, viaAttr, returnAttr);
		return (List<R>) QueryDef.getResult(queryDef, value, value2);
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute,
	 *      SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3 extends IEntity, R> R getSingle(
			SingularAttribute<? super E, E1> attr, E1 value,
			SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> viaAttr,
			SingularAttribute<? super E3, R> returnAttr) {
		if (getValueCache() != null)
			return getValueCache().getSingle(attr, value, attr2, value2, viaAttr,
					returnAttr);
		QueryDef queryDef = getReturnViaQueryDef(attr, attr2, viaAttr, returnAttr);

		return (R) QueryDef.getSingleResult(queryDef, value, value2);
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute,
	 *      SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3, E4 extends IEntity, R> List<R> get(
			SingularAttribute<? super E, E1> attr, E1 value,
			SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> attr3, E3 value3,
			SingularAttribute<? super E, E4> viaAttr,
			SingularAttribute<? super E4, R> returnAttr) {
		if (getValueCache() != null)
			return getValueCache().get(attr, value, attr2, value2, attr3, value3,
					viaAttr, returnAttr);
		// Three conditions on this class are bound at positions 1 to 3, and the result is the via
		// entity's returnAttr values.
		QueryDef queryDef = getReturnViaQueryDef(attr, attr2, attr3, viaAttr,
				returnAttr);
		return (List<R>) QueryDef.getResult(queryDef, value, value2, value3);
	}

	/** @see #get(SingularAttribute, Object, SingularAttribute,
	 *      SingularAttribute) */
	@SuppressWarnings("unchecked")
	@Override
	public <E1, E2, E3, E4 extends IEntity, R> R getSingle(
			SingularAttribute<? super E, E1> attr, E1 value,
			SingularAttribute<? super E, E2> attr2, E2 value2,
			SingularAttribute<? super E, E3> attr3, E3 value3,
			SingularAttribute<? super E, E4> viaAttr,
			SingularAttribute<? super E4, R> returnAttr) {
		if (getValueCache() != null)
			return getValueCache().getSingle(attr, value, attr2, value2, attr3,
					value3, viaAttr, returnAttr);
		QueryDef queryDef = getReturnViaQueryDef(attr, attr2, attr3, viaAttr,
				returnAttr);

		return (R) QueryDef.getSingleResult(queryDef, value, value2, value3);
	}

	/**
	 * Get the entities referenced by returnAttr from the entities whose attr
	 * equals attrValue, restricted to those whose returnCondAttr equals
	 * returnCondValue
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <R extends IEntity, E1, R1> List<R> get(
			SingularAttribute<? super E, E1> attr, E1 attrValue,
			SingularAttribute<? super E, R> returnAttr,
			SingularAttribute<? super R, R1> returnCondAttr, R1 returnCondValue) {
		// No cache layer is consulted. The definition from getReturnWithCondQueryDef runs with
		// attrValue at position 1 and returnCondValue at position 2.
		return (List<R>) QueryDef.getResult(getReturnWithCondQueryDef(attr, returnAttr,
				returnCondAttr), attrValue, returnCondValue);
	}

	/**
	 * @see #get(SingularAttribute, Object, SingularAttribute,
	 *      SingularAttribute, Object)
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	public <R extends IEntity, E1, R1> R getSingle(
			SingularAttribute<? super E, E1> attr, E1 attrValue,
			SingularAttribute<? super E, R> returnAttr,
			SingularAttribute<? super R, R1> returnCondAttr, R1 returnCondValue) {
		return (R) QueryDef.getSingleResult(getReturnWithCondQueryDef(attr,
				returnAttr, returnCondAttr), attrValue, returnCondValue);
	}

	@SuppressWarnings({ "unchecked" })
	private <R extends IEntity, E1, R1> QueryDef getReturnWithCondQueryDef(
			SingularAttribute<? super E, E1> attr,
			SingularAttribute<? super E, R> returnAttr,
			SingularAttribute<? super R, R1> returnCondAttr) {

		// Rooted at the returned entity type and joined back to this class over returnAttr. attr
		// is bound at 1, and returnCondAttr at 2 through the andParam overload that names
		// returnAttr's Java type, since returnCondAttr belongs to that type rather than to this
		// class.
		QueryDef queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
				attr, returnAttr, returnCondAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(returnAttr.getJavaType());
			getRequestBuilder.join(this.entityJavaType, returnAttr);
			getRequestBuilder.andParam(attr, 1)
					.andParam(returnAttr.getJavaType(), returnCondAttr, 2);
			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
					getRequestBuilder, attr, returnAttr, returnCondAttr);
		}
		return queryDef;
	}

	/**
	 * @return a QueryDef selecting returnAttr of the entities whose attr
	 *         equals the bound parameter
	 */
	@SuppressWarnings("unchecked")
	private <E1, R> QueryDef getReturnQueryDef(SingularAttribute<? super E, E1> attr,
			SingularAttribute<? super E, R> returnAttr) {
		// On a miss, builds a request on this class with attr bound at 1 and a select of
		// returnAttr's name. Results are then attribute values rather than entities.
		QueryDef queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
				attr, returnAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(entityJavaType);

			getRequestBuilder.andParam(attr, 1);
			getRequestBuilder.addSelect(returnAttr.getName());

			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
					getRequestBuilder, attr, returnAttr);

		}
		return queryDef;
	}

	@SuppressWarnings("unchecked")
	private <E1, E2, R> QueryDef getReturnQueryDef(
			SingularAttribute<? super E, E1> attr,
			SingularAttribute<? super E, E2> attr2,
			SingularAttribute<? super E, R> returnAttr) {
		QueryDef queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
				attr, attr2, returnAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(entityJavaType);

			// Positions 1 and 2 match value and value2 as passed by the two-condition return
			// methods.
			getRequestBuilder.andParam(attr, 1).andParam(attr2, 2);
			getRequestBuilder.addSelect(returnAttr.getName());

			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
					getRequestBuilder, attr, attr2, returnAttr);

		}
		return queryDef;
	}

	@SuppressWarnings("unchecked")
	private <E1, E2, E3, R> QueryDef getReturnQueryDef(
			SingularAttribute<? super E, E1> attr,
			SingularAttribute<? super E, E2> attr2,
			SingularAttribute<? super E, E3> attr3,
			SingularAttribute<? super E, R> returnAttr) {

		QueryDef queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
				attr, attr2, attr3, returnAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(entityJavaType);
			// Positions 1 to 3 match value, value2 and value3 in the three-condition return
			// methods.
			getRequestBuilder.andParam(attr, 1).andParam(attr2, 2)
					.andParam(attr3, 3);
			getRequestBuilder.addSelect(returnAttr.getName());

			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
					getRequestBuilder, attr, attr2, attr3, returnAttr);

		}
		return queryDef;
	}

	/**
	 * @return a QueryDef selecting viaAttr.returnAttr of the entities whose attr
	 *         equals the bound parameter
	 */
	private <E1, E2 extends IEntity, R> QueryDef getReturnViaQueryDef(
			SingularAttribute<? super E, E1> attr,
			SingularAttribute<? super E, E2> viaAttr,
			SingularAttribute<? super E2, R> returnAttr) {
		// Roots the request at viaAttr's type, joins this class over viaAttr, and selects the
		// dotted path. For viaAttr account and returnAttr owner the select is "account.owner".
		QueryDef queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
				attr, viaAttr, returnAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(viaAttr.getJavaType());
			getRequestBuilder.join(entityJavaType, viaAttr).andParam(attr, 1);
			getRequestBuilder.addSelect(viaAttr.getName() + "." + returnAttr.getName());

			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
					getRequestBuilder, attr, viaAttr, returnAttr);
		}
		return queryDef;
	}

	private <E1, E2, E3 extends IEntity, R> QueryDef getReturnViaQueryDef(
			SingularAttribute<? super E, E1> attr,
			SingularAttribute<? super E, E2> attr2,
			SingularAttribute<? super E, E3> viaAttr,
			SingularAttribute<? super E3, R> returnAttr) {
		QueryDef queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
				attr, attr2, viaAttr, returnAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(viaAttr.getJavaType());
			// Two conditions on this class are bound at 1 and 2 before the dotted select is added.
			getRequestBuilder.join(entityJavaType, viaAttr).andParam(attr, 1)
					.andParam(attr2, 2);
			getRequestBuilder.addSelect(viaAttr.getName() + "." + returnAttr.getName());

			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
					getRequestBuilder, attr, attr2, viaAttr, returnAttr);
		}
		return queryDef;
	}

	private <E1, E2, E3, E4 extends IEntity, R> QueryDef getReturnViaQueryDef(
			SingularAttribute<? super E, E1> attr,
			SingularAttribute<? super E, E2> attr2,
			SingularAttribute<? super E, E3> attr3,
			SingularAttribute<? super E, E4> viaAttr,
			SingularAttribute<? super E4, R> returnAttr) {
		QueryDef queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
				attr, attr2, attr3, viaAttr, returnAttr);
		if (queryDef == null) {
			GETRequest getRequestBuilder = new GETRequest(viaAttr.getJavaType());
			// Three conditions on this class are bound at 1 to 3 before the dotted select is
			// added.
			getRequestBuilder.join(entityJavaType, viaAttr).andParam(attr, 1)
					.andParam(attr2, 2).andParam(attr3, 3);
			getRequestBuilder.addSelect(viaAttr.getName() + "." + returnAttr.getName());

			queryDef = queryDefCache.getQueryDef(DAOQueryDefCache.REGION.RETURN,
					getRequestBuilder, attr, attr2, attr3, viaAttr, returnAttr);
		}
		return queryDef;
	}

	/**
	 * Get the raw query result for the given criteria on this entity type
	 */
	@Override
	public List<?> getResult(Criteria criteria) {
		// Returns the raw rows of the wrapped request. select gives typed entities and
		// selectRecords gives Record objects for the same wrapper.
		return getCriteriaWrapper(criteria).getResult();
	}

	/**
	 * Get all entities matching the given criteria
	 */
	@Override
	public List<E> select(Criteria criteria) {
		return getCriteriaWrapper(criteria).getTypedResult(entityJavaType);

	}

	/**
	 * Get the records matching the given criteria
	 */
	@Override
	public List<Record> selectRecords(Criteria criteria) {
		Criteria getRequestBuilder = getCriteriaWrapper(criteria);
		return getRequestBuilder.getRecords();
	}

	/**
	 * Wraps the caller's criteria in a request rooted at this entity class. It copies the distinct
	 * flag and the first-result offset from the caller's criteria onto the wrapper explicitly.
	 */
	private Criteria getCriteriaWrapper(Criteria criteria) {
		Criteria getRequestBuilder = new GETRequest(entityJavaType).and(criteria);
		if (criteria.isDistinct())
			getRequestBuilder.setDistinct();
		getRequestBuilder.setFirstResult(criteria.getFirstResult());
		return getRequestBuilder;
	}

	@Override
	public void delete(Criteria criteria) {
		// Invalidation happens before the statement is built, so the operational cache is cleared
		// even if the delete then fails.
		invalidateOperationalCache();
		DELETERequest deleteRequest = new DELETERequest(entityJavaType);

		// The delete request is combined with a select built from the criteria; that select
		// decides which rows are affected.
		QueryDef.update(deleteRequest, new GETRequest(entityJavaType,
				criteria));
	}

	/**
	 * Update the single instance identified by the id condition contained in
	 * updateCriteria; the id condition is moved into a separate select criteria
	 * and the remaining parameters are the new values.
	 * 
	 * @param updateCriteria
	 */
	@Override
	public void update(Criteria updateCriteria) {
		// Invalidated up front, before the id check, so a DAOException below still leaves the
		// operational cache cleared.
		invalidateOperationalCache();
		MetamodelHelper.EntityTypeExt entityTypeExt = MetamodelHelper.getEntityType(MetamodelHelper
				.getDomObjectName(entityJavaType));

		// Types with a composite id are rejected, because the row must be identified by one simple
		// id parameter.
		if (!entityTypeExt.type.hasSingleIdAttribute()) {
			throw new DAOException("Entity type [" + entityTypeExt + "] has "
					+ entityTypeExt.type.getIdClassAttributes().size() + "id attributes");
		}

		String idName = MetamodelHelper.getIdAttribute(entityTypeExt.type).getName();

		Criteria selectCriteria = null;

		// Scans for the first simple parameter named after the id attribute and moves it from
		// updateCriteria into a new select criteria, changing the caller's updateCriteria in
		// place. Example: parameters id=42 and status="X" become select id=42 and update
		// status="X".
		for (DAORequest.Parm parm : updateCriteria.getParameters()) {
			if (parm instanceof DAORequest.SimpleParm
					&& ((DAORequest.SimpleParm) parm).getName().equals(idName)) {

				selectCriteria = new Criteria();
				selectCriteria.addParameter(parm);
				updateCriteria.deleteParameter(parm);
				update(selectCriteria, updateCriteria);
				// Returning right after deleteParameter means the loop never resumes over the
				// changed parameter list.
				return;
			}
		}
		// Reached when no simple parameter carries the id name, for instance when the id condition
		// is not a SimpleParm.
		throw new DAOException("Failed to extract id condition");
	}

	/**
	 * Update all instances that match selectCriteria with the new attr values
	 * given by updateCriteria.
	 * 
	 * @param updateCriteria
	 */
	@Override
	public void update(Criteria selectCriteria, Criteria updateCriteria) {
		invalidateOperationalCache();
		// The update request carries the new values, while the GETRequest built from
		// selectCriteria chooses the rows to change.
		UPDATERequest updateHqlBuilder = new UPDATERequest(entityJavaType,
				updateCriteria);
		QueryDef.update(updateHqlBuilder, new GETRequest(entityJavaType,
				selectCriteria));
	}

	@Override
	public void update(E entity) {
		invalidateOperationalCache();
		// Saving goes through DAO.save rather than through this class's own entity manager; only
		// the invalidation is done here.
		DAO.save(entity);
	}

	@Override
	public void delete(E entity) {
		invalidateOperationalCache();
		// Per JPA, remove expects a managed instance; a detached entity makes the entity manager
		// throw IllegalArgumentException.
		getEntityManager().remove(entity);
	}

	@Override
	public void save(E entity) {
		invalidateOperationalCache();
		// persist schedules the insert in the entity manager for this class, after the operational
		// cache has been cleared.
		getEntityManager().persist(entity);
	}

	@Override
	public List<E> selectForUpdate(Criteria criteria, boolean skipLocked) {
		throw new UnsupportedOperationException("TODO");

	}

	@Override
	public List<E> selectForUpdate(Criteria criteria) {

		GETRequest queryBuilder = new GETRequest(entityJavaType);
		queryBuilder.and(criteria);

		// PESSIMISTIC_READ asks the persistence provider for a shared lock on the returned rows,
		// held until the enclosing transaction ends.
		queryBuilder.setLockModeType(LockModeType.PESSIMISTIC_READ);

		return queryBuilder.getTypedResult(entityJavaType);
	}

	@Override
	public int count(Criteria criteria) {
		GETRequest getRequestBuilder = new GETRequest(entityJavaType);
		// count turns the request into a count over this class. The Number result is narrowed with
		// intValue, so a Long count keeps only its low 32 bits.
		return ((Number) getRequestBuilder.and(criteria)
				.count(this.entityJavaType).getSingleResult()).intValue();
	}

	protected EntityManager getEntityManager() {
		// The entity manager is chosen per entity class, so each class's reads and writes go to
		// the manager PersistenceContext assigns to it.
		return PersistenceContext.getInstance().getEntityManager(entityJavaType);
	}

	/** Invalidate the operational cache of this type's entity manager */
	protected void invalidateOperationalCache() {
		// Operational cache invalidation is keyed by the entity manager, not the entity class. The
		// call clears whatever that manager's operational cache holds.
		PersistenceContext.getInstance().invalidateOperationalCache(
				getEntityManager());
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Useful statics
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Collect the returnAttr value of each entity; empty list for null input
	 */
	public static <E extends IEntity, R> List<R> getReturnAttrs(List<E> entities,
			SingularAttribute<? super E, R> returnAttr) {
		// A null list gives a new empty list rather than null. An entity whose attribute is null
		// contributes a null element, keeping positions aligned with the input.
		if (entities == null)
			return new ArrayList<R>();
		List<R> rList = new ArrayList<R>();
		for (E entity : entities) {
			rList.add(MetamodelHelper.getValue(entity, returnAttr));
		}
		return rList;
	}

	public static <E extends IEntity, R> R getReturnAttr(List<E> entities,
			SingularAttribute<? super E, R> returnAttr) {
		// Only the first entity is read; a null or empty list gives null.
		return entities != null && !entities.isEmpty() ? MetamodelHelper.getValue(
				entities.get(0), returnAttr) : null;
	}

	/**
	 * Look up an entity by id via the DAO registered for the full java type
	 * name, from the caches only; null until the master cache is initialized
	 * 
	 * @param javaTypeFullName
	 * @param id
	 * @return
	 */
	public static Object get(String javaTypeFullName,
			Serializable id) {
		// Works only after master cache initialization, and the name must be registered because
		// the map result is dereferenced directly. get(id, true) returns null on a cache miss
		// instead of querying, unless TEST_IS_BYPASS_CACHE is set.
		return DAOMasterCache.IS_INITED ? EntityDao.ENTITY_DAOS_BY_JAVA_TYPE_FULL_NAME
				.get(javaTypeFullName).get(id, true) : null;
	}

	/**
	 * Get the value cache of the DAO for the given entity type
	 */
	public static DAOMasterCache getDAOMasterCache(MetamodelHelper.EntityTypeExt entityType) {
		return getDAOMasterCache(entityType.getJavaType().getName());
	}

	public static DAOMasterCache getDAOMasterCache(String javaTypeFullName) {
		// An unregistered name gives null rather than an exception.
		EntityDao<?> entityDao = ENTITY_DAOS_BY_JAVA_TYPE_FULL_NAME.get(javaTypeFullName);
		return entityDao != null ? entityDao.getValueCache() : null;
	}

	public DAOMasterCache getValueCache() {
		// TEST_IS_BYPASS_CACHE hides the value cache from every caller, which sends every
		// value-cache branch above to its query path.
		return !DAOMasterCache.TEST_IS_BYPASS_CACHE ? valueCache : null;
	}

	public CobrandCache getCobrandCache(Long cobrandId) {
		// Returns the cobrand cache only for a type with @CacheMissRequired and a non-null cobrand
		// id that is not in the current cobrand context, or when there is no context. Example: id
		// 7 with context {3} gives 0 and the cache; context {3, 7} gives 1 and null; a null id
		// gives 1 or -1 and null.
		if (hasCacheMissAnnotation == true
				&& checkCobrandIdExists(cobrandId) == 0)
			return cobrandCache;
		else
			return null;
	}

	/** Init the data access objects for the entity types of the given
	 * persistence unit and load the master caches
	 * 
	 * @param entityTypes The types to be DAO access enabled
	 * @param persitenceUnitName
	 **/
	public static void init(Collection<MetamodelHelper.EntityTypeExt> entityTypes, String persitenceUnitName) {
		// Steps run in order. Component types and master cache structures are set up for all given
		// types, whatever their unit. Then the DAOs of the named unit are installed. Only after
		// that is the unit's data loaded, with blobs as well if LOAD_BLOB is set.
		try {
			DBBinding.initComponentTypes();
			DAOMasterCache.init(entityTypes);
			DAOMasterCache.createL3CacheLoader(entityTypes);
			for (MetamodelHelper.EntityTypeExt entityTypeExt : entityTypes) {
				// Types from other persistence units are skipped here; initOtherDoms installs DAOs
				// for a unit without touching the master caches.
				if (entityTypeExt.persistenceUnitName.equals(persitenceUnitName) == true)
					init(entityTypeExt);
			}

			DAOMasterCache.load(persitenceUnitName);
			if (DAOMasterCache.LOAD_BLOB)
				DAOMasterCache.loadBlobs();
		} catch (Exception e) {

			// Any exception stops the remaining steps; it is logged with code 1003 and printed,
			// not rethrown. Callers cannot tell from the return that initialization failed.
			MessageController.log(FQCN, 1003L,
					"DAO initialization failed", 22);
			e.printStackTrace();
		}
	}

	/**
	 * Installs the DAOs of the named unit only, without component type, master cache, loader or
	 * blob setup.
	 */
	public static void initOtherDoms(Collection<MetamodelHelper.EntityTypeExt> entityTypes,
			String persitenceUnitName) {
		for (MetamodelHelper.EntityTypeExt entityTypeExt : entityTypes) {
			if (entityTypeExt.persistenceUnitName.equals(persitenceUnitName) == true) {
				init(entityTypeExt);
			}
		}
	}

	public static void onPostInitEnd() {
		// Forwards the end-of-initialization signal to DAOMasterCache; this class keeps no state
		// of its own for it.
		DAOMasterCache.onPostInitEnd();
	}

	/**
	 * Creates and installs the DAO for one entity class that declares a static DAO field; classes
	 * without one are left alone. EnumBase subclasses get an EnumDao and others a plain EntityDao.
	 * The instance is written to the DAO field and to the EntityTypeExt, together with its value
	 * cache.
	 */
	private static void init(MetamodelHelper.EntityTypeExt entityType) {
		try {
			@SuppressWarnings("unchecked")
			Class<? extends IEntity> entityJavaType = (Class<? extends IEntity>) entityType
					.getJavaType();
			Field daoField = getDAOField(entityJavaType);
			// init treats a null field as the class not taking part in DAO access.
			if (daoField == null)
				return;
			// Either constructor path runs the EntityDao constructor, so creating the DAO also
			// registers it in ENTITY_DAOS_BY_JAVA_TYPE_FULL_NAME.
			EntityDao<?> dao = EnumBase.class.isAssignableFrom(entityJavaType) ? new EnumDao(
					entityJavaType) : new EntityDao<>(entityJavaType);
			ReflectionUtil.setStaticFieldValue(daoField, dao);
			entityType.entityDao = dao;
			entityType.valueCache = dao.getValueCache();

			// operational cache definition only for non-cacheable types with an id attribute
			entityType.opValueCacheDef = !entityType.isCacheable
					&& MetamodelHelper.getIdAttribute(entityJavaType, false) != null ? DAOOperationalCache
					.getEntityTypeCacheDef(entityType, entityJavaType) : null;

			// mark a COBRAND DAO
			Field cobrandField = getCOBRANDField(entityJavaType);
			// A class without a COBRAND field ends setup here. With one, a CobrandDao wrapping
			// this DAO and the cobrandId attribute is stored in that field.
			if (cobrandField == null)
				return;

			SingularAttribute<?, ?> cobrandId = getCobrandId(entityType);
			// A missing cobrandId attribute is logged with code 1002, and the COBRAND field keeps
			// whatever its declaration set.
			if (cobrandId == null) {
				MessageController.log(FQCN, 1002L,
						"CobrandId attribute not found for [" + entityJavaType.getName()
								+ "]", 10);
			} else {
				ReflectionUtil.setStaticFieldValue(cobrandField, new CobrandDao(dao,
						cobrandId));
			}
		} catch (DAOException e) {
			// Both catch branches print the stack trace and return normally, so one failing class
			// does not stop the caller's loop. Anything already set for the class, such as the DAO
			// field, stays set.
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static SingularAttribute<?, ?> getCobrandId(MetamodelHelper.EntityTypeExt entityType) {
		// Looks up the attribute literally named cobrandId; the cast assumes it is a singular
		// attribute when present.
		return (SingularAttribute<?, ?>) entityType.getAttributeExt("cobrandId");
	}

	public static Field getDAOField(Class<?> entityJavaType) {
		// Called with false as the last argument; init treats a null result as a class without a
		// DAO field.
		return ReflectionUtil.getField(entityJavaType, "DAO", false);
	}

	public static Field getCOBRANDField(Class<?> entityJavaType) {
		// Looked up the same way as the DAO field; init treats a null result as a class without
		// cobrand support.
		return ReflectionUtil.getField(entityJavaType, "COBRAND", false);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Object getIds(Object result, Class<?> entityJavaType, boolean isLog) {
		Method idGetter = MetamodelHelper.getIdGetter((Class) entityJavaType);

		// A non-list result is treated as one entity, and only its id is returned, unsorted.
		if (!(result instanceof List)) {
			Object id = ReflectionUtil.invokeGetter(idGetter, result);
			if (isLog == true)
				System.out.println(" " + id);
			return id;
		}
		List<?> entities = (List<?>) result;
		int n = entities.size();
		Object[] ids = new Object[n];
		for (int i = 0; i < n; i++) {
			ids[i] = ReflectionUtil.invokeGetter(idGetter, entities.get(i));
		}
		// Sorting requires mutually comparable ids; ids of mixed types make Arrays.sort throw
		// ClassCastException.
		Arrays.sort(ids);
		if (isLog == false)
			return ids;
		// Prints ids ten per line: the counter p reaches 10 on every tenth id, which is printed
		// with println, and p is reset. For 12 ids, ids 1 to 9 share a line, the tenth ends it,
		// ids 11 and 12 start the next, then a newline and "Size = 12" follow.
		int p = 0;
		for (int i = 0; i < n; i++) {
			p++;
			if (p == 10) {
				System.out.println(" " + ids[i]);
				p = 0;
			} else
				System.out.print("  " + ids[i]);
		}
		System.out.println();
		System.out.println("Size = " + (n));
		return ids;
	}

	private boolean isLoadingMasterData() {
		// Reads the global loading flag. For a null cobrand id, checkCobrandIdExists therefore
		// depends only on whether master data is being loaded.
		return DAOMasterCache.LOADING_MASTER_DATA;
	}

	/**
	 * if cobrandId is not null: 1 if it is in the cobrand context, else 0 <br>
	 * if cobrandId is null: 1 while loading master data, else -1
	 */
	private int checkCobrandIdExists(Long cobrandId) {

		// Of the three outcomes, getCobrandCache accepts only 0: a non-null id with no cobrand
		// context or with the id absent from it. 1 means the id is in the context, or master data
		// is loading for a null id; -1 means a null id outside loading.
		Set<Long> cobrandContext;
		if (cobrandId != null)
			return (((cobrandContext = PersistenceContext.getCobrandContext()) != null) && cobrandContext
					.contains(cobrandId)) ? 1 : 0;
		else
			return isLoadingMasterData() ? 1 : -1;
	}
}
