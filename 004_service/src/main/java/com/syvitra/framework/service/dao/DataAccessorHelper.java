package com.syvitra.framework.service.dao;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.jpqlgen.CustomNavigationHelper;
import com.syvitra.framework.runtime.meta.DomNavigationHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Base class for helpers of data access requests, supporting:
 * <ul>
 * <li>Resolution of key attribute names linking a domain type to a parent type
 * <li>Resolution of key attributes for a domain type
 * <li>Resolution of key getters from given key attributes
 * <li>Populating an access request with given criteria
 * <li>Adding joins between entity types
 * </ul>
 * 
 * @see Criteria
 */
public abstract class DataAccessorHelper {

	private static final String FQCN = DataAccessorHelper.class.getName();

	/**
	 * Get key attribute names linking given domain type to given parent java type.
	 * 
	 * @param domType The domain type.
	 * @param parentDomJavaType The parent java type.
	 * @param isInverse If not null, receives whether the inverse relationship was used.
	 * 
	 * @return The key attribute names, or null if none could be resolved.
	 */
	public static String[] getKeyAttrNames(
		ManagedType<?> domType, Class<?> parentDomJavaType, boolean[] isInverse) {
		String[] keyAttrs = null;
		Attribute<?, ?> assocAttr = MetamodelHelper.getAssociation(domType, parentDomJavaType);
		// With no direct association, the key is taken from a custom via entity first, and only
		// then from a dotted navigation path, which yields one name per segment.
		if (assocAttr == null) {
			String domName = PathNameUtil.getCanonicalName(domType.getJavaType().getSimpleName());
			String parentDomName = PathNameUtil.getCanonicalName(parentDomJavaType.getSimpleName());
			String viaTypeName = CustomNavigationHelper.getViaEntityName(domName, parentDomName);
			if (viaTypeName != null) {
				keyAttrs = new String[] { viaTypeName };
			}
			else {
				String pathName = DomNavigationHelper.getPathName(domName, parentDomName);
				if (pathName != null) {
					keyAttrs = pathName.split("\\.");
				}
			}
			// This warning is logged whenever no direct association exists, even when a via entity
			// or path name was resolved.
			if (Binding.IS_LOG) MessageController.log(FQCN, 1000L, "WARNING: Association not found from [" + parentDomJavaType.getName() + "] to [" + domType.getJavaType().getSimpleName() + "]", 10);
		}
		else if (!(assocAttr instanceof SingularAttribute)) {
			// A collection-valued association is only an error when the caller cannot take the
			// inverse fallback. Otherwise keyAttrs stays null and the inverse branch below is
			// used.
			if (isInverse == null) {
				throw new RuntimeException("Attribute [" + assocAttr.getDeclaringType().getJavaType().getSimpleName() + "." + assocAttr.getName() + "] is not singular");
			}
		}
		else {
			keyAttrs = new String[] { assocAttr.getName() };
		}
		if (keyAttrs != null) {
			return keyAttrs;
		}
		if (isInverse != null) {
			// No usable association: fall back to the inverse single-valued relationship
			isInverse[0] = true;
			return getKeyAttrNamesForSingleValuedInverseRelationship(domType.getJavaType());
		}
		return null;
	}

	/**
	 * Get key attribute names for a single-valued inverse relationship,
	 * that is the canonical name of the given java type.
	 * 
	 * @param javaType The java type.
	 * 
	 * @return The key attribute names.
	 */
	public static String[] getKeyAttrNamesForSingleValuedInverseRelationship(Class<?> javaType) {
		return new String[] { PathNameUtil.getCanonicalName(javaType.getSimpleName()) };
	}

	/**
	 * Get key attributes for given key attribute names in given domain type.
	 * 
	 * @param domType The domain type.
	 * @param keyAttrNames The names of key attributes.
	 * 
	 * @return The key attributes along the path to the key.
	 */
	public static SingularAttribute<?, ?>[] getKeyAttrs(MetamodelHelper.DomTypeExt domType, String[] keyAttrNames) {
		// Only the first key name picks the target type. If the domain type already is, or
		// extends, that type, the key is its own id attribute in a one-element array.
		Class<?> firstKeyJavaType = MetamodelHelper.getDomType(keyAttrNames[0]).getJavaType();
		if (firstKeyJavaType.isAssignableFrom(domType.getJavaType())) {
			return getKeyAttrs(MetamodelHelper.getIdAttribute(domType.getJavaType()), new SingularAttribute<?, ?>[1], 0);
		}
		String pathName = DomNavigationHelper.getPathName(PathNameUtil.getCanonicalName(domType.getJavaTypeName()), PathNameUtil.getCanonicalName(firstKeyJavaType.getSimpleName()));
		if (pathName == null) {
			// Fallback for a single key name: an attribute named name + "Id" on the domain type
			// itself, e.g. "customer" gives "customerId".
			if (keyAttrNames.length == 1) {
				SingularAttribute<?, ?> keyAttr = (SingularAttribute<?, ?>)domType.getAttribute(keyAttrNames[0] + "Id");
				if (keyAttr != null) {
					return getKeyAttrs(keyAttr, new SingularAttribute<?, ?>[1], 0);
				}
			}
			throw new RuntimeException("Failed to resolve key attributes for " + Arrays.toString(keyAttrNames) + " of [" + domType.getJavaTypeName() + "]");
		}
		String[] names = pathName.split("\\.");
		// Every name except the last is navigated as an entity reference. The last is resolved as
		// name + "Id" on the entity reached.
		names = ArrayUtil.mergeArrays(String.class, ArrayUtil.trim(String.class, names, names.length - 1), keyAttrNames);
		int n = names.length;
		SingularAttribute<?, ?>[] keyAttrs = new SingularAttribute<?, ?>[n];
		MetamodelHelper.DomTypeExt type = domType;
		int i = 0;
		// Each intermediate name must be a singular attribute whose java type is an entity, or the
		// cast or lookup fails.
		for (; i < n - 1; i++) {
			keyAttrs[i] = (SingularAttribute<?, ?>)type.getAttribute(names[i]);
			type = MetamodelHelper.getEntityType(keyAttrs[i].getJavaType());
		}
		// The final slot holds the id attribute, so the array length equals the number of path
		// steps including the key.
		return
			getKeyAttrs((SingularAttribute<?, ?>)type.getAttribute(names[i] + "Id"), keyAttrs, i)
		;
	}

	/**
	 * Put given key attribute into given key attributes at given index.
	 * 
	 * @param keyAttr The key attribute.
	 * @param keyAttrs Key attributes.
	 * @param i Index at which to put the key attribute.
	 * 
	 * @return The given key attributes with given key attribute set.
	 */
	public static SingularAttribute<?, ?>[] getKeyAttrs(SingularAttribute<?, ?> keyAttr, SingularAttribute<?, ?>[] keyAttrs, int i) {
		// The given array is filled in place and returned, not copied.
		keyAttrs[i] = keyAttr;
		return keyAttrs;
	}

	/**
	 * Get key getters for given key attributes.
	 * 
	 * @param keyAttrs The key attributes.
	 * 
	 * @return The key getters for given key attributes.
	 */
	public static Method[] getKeyGetters(SingularAttribute<?, ?>[] keyAttrs) {
		int n = keyAttrs.length;
		Method[] keyGetters = new Method[n];
		for (int i=0; i<n; i++) {
			// This requires property access mapping: a field-mapped attribute returns a Field here
			// and the cast throws.
			keyGetters[i] = (Method)keyAttrs[i].getJavaMember();
		}
		return keyGetters;
	}

	/**
	 * Add given criteria to given data accessor and resolve filter options from query parameters.
	 * 
	 * @return The resolved filter options.
	 */
	public static IFilterOption[] setCriteria(DataAccessor dataAccessor, Criteria criteria, Class<?> parentDomJavaType, Set<Misc.NameValue> queryParams, boolean isJoinFetch, boolean isLog, Context context) {
		// with a parent type, criteria are needed even if empty
		if (parentDomJavaType != null && criteria == null) {
			criteria = new Criteria();
		}
		// Without a parent type, null criteria add no restriction.
		if (criteria != null) {
			dataAccessor.and(criteria);
		}

		// query parameters
		return
			FilterOptionHandler.resolveFilterOptions(dataAccessor, parentDomJavaType, queryParams, isJoinFetch, isLog, context);
	}

	/**
	 * Add joins along chain of entity names in given path name.
	 * 
	 * @param criteria The criteria to add join to.
	 * @param pathName Path name.
	 */
	public static void addJoin(Criteria criteria, String pathName) {
		// Joins each consecutive pair of entity names, e.g. "a.b.c" joins a to b and b to c. A
		// single name adds no join.
		String[] names = pathName.split("\\.");
		MetamodelHelper.EntityTypeExt entityType1 = null, entityType2;
		for (String name : names) {
			entityType2 = MetamodelHelper.getEntityType(name);
			if (entityType1 != null) {
				addJoin(criteria, entityType1.getJavaType(), entityType2.getJavaType(), false);
			}
			entityType1 = entityType2;
		}
	}

	/**
	 * Add join between two entity types to given criteria.
	 * 
	 * @param criteria The criteria to add join to.
	 * @param domJavaType1 The first type to join.
	 * @param domJavaType2 The second type to join.
	 * @param isIgnoreDirect Flag indicating whether to skip a direct association from the first type.
	 * 
	 * @return false if a direct association was ignored, true otherwise.
	 */
	public static boolean addJoin(Criteria criteria, Class<?> domJavaType1, Class<?> domJavaType2, boolean isIgnoreDirect) {
		MetamodelHelper.EntityTypeExt entityType1 = MetamodelHelper.getEntityType(domJavaType1);
		EntityType<?> type1 = entityType1.type;
		// The direct association from the first type is tried first, then the reverse one, then a
		// join by canonical names.
		Attribute joinAttr = MetamodelHelper.getAssociation(type1, domJavaType2);
		if (joinAttr != null) {
			if (isIgnoreDirect) {
				// Returns before touching the criteria, so the caller can pick another route.
				return false;
			}
			criteria.join((Class) domJavaType1, joinAttr);
			if (Binding.IS_LOG) MessageController.log(FQCN, 1001L, "Add join [" + domJavaType1.getSimpleName() + "] -> [" + domJavaType2.getSimpleName() + "]", 10);
		}
		else {
			EntityType<?> type2 = MetamodelHelper.getEntityType(domJavaType2).type;
			joinAttr = MetamodelHelper.getAssociation(type2, domJavaType1);
			if (joinAttr != null) {
				criteria.join((Class) domJavaType2, joinAttr);
				if (Binding.IS_LOG) MessageController.log(FQCN, 1001L, "Add join [" + domJavaType2.getSimpleName() + "] -> [" + domJavaType1.getSimpleName() + "]", 10);
			}
			else {
				String name1 = PathNameUtil.getCanonicalName(type1.getName());
				String name2 = PathNameUtil.getCanonicalName(type2.getName());
				// Last resort when neither type refers to the other: the join is keyed by
				// "name1.name2", with a join type from the metamodel.
				criteria.addJoin(new DAORequest.Join(new String[] { name1 + "." + name2 }, MetamodelHelper.getJoinType(type1, type2)));
				if (Binding.IS_LOG) MessageController.log(FQCN, 1001L, "Add join [" + name1 + "] [" + name2 + "]", 10);
			}
		}
		return true;
	}

}
