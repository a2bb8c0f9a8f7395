/*
 * Completes query bindings after they are built. Each query binding is resolved against its domain
 * type, and a mapped superclass type is expanded into one binding per entity type. The binding is
 * then linked to its parent query through key getters, criteria, joins and a restrictor getter,
 * and its attribute bindings are resolved to attribute entries. The top entry point completes each
 * resulting binding's child bindings and conditions and appends them to a growing result array. It
 * completes their orders only after all of them are done. Helpers add id or model default orders,
 * hidden count bindings for averages and an implicit grand-total order.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.domx.DomxMethodDef;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataAccessorHelper;
import com.syvitra.framework.service.dao.DataUpdateAccessor;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.handlers.QuerySetter;
import com.syvitra.framework.service.metamodel.AttrEntry;
import com.syvitra.framework.service.metamodel.DefaultOrder;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.persistence.metamodel.SingularAttribute;

/**
 * Has no fields and only static methods, so the steps share data only through the Binding and
 * Context arguments they pass each other.
 */
public abstract class CompleteQueryBinding {
	/* Completes a query BindingsDef, Top or non-Top */
	public static Object[] completeQueryBinding(Binding anyParentBinding, Binding[] origAnyParentBindings,
			Binding parentQueryBinding, Binding ancestorCollectionQueryBinding,
			DataAccessor parentDataAccessor, DataUpdateAccessor parentDataUpdateAccessor, DataAccessor origDataAccessor,
			Binding[] queryBindingsResult, int queryBindingsLen, Binding originalBinding, Context context) {
		// Add implicit grand total
		createImplicitGrandTotal(ancestorCollectionQueryBinding, originalBinding);
		// The original binding is replaced by one or more completed bindings. A null result adds
		// nothing, and the array and length come back unchanged. The grand-total order set just
		// above still stays on the original binding.
		Binding[] innerQueryBindings = completeQueryBinding(originalBinding, anyParentBinding, origAnyParentBindings,
				parentQueryBinding, ancestorCollectionQueryBinding, parentDataAccessor, parentDataUpdateAccessor,
				origDataAccessor, context);
		if (innerQueryBindings != null) {
			// Grows the caller's array only as far as needed. With length 4, 3 slots used and 2
			// new bindings, 3 + 2 = 5 > 4, so the array is copied to length 5.
			if (queryBindingsLen + innerQueryBindings.length > queryBindingsResult.length)
				queryBindingsResult = Arrays.copyOf(queryBindingsResult, queryBindingsLen + innerQueryBindings.length);
			for (Binding afterComplOrigQueryBinding : innerQueryBindings) {
				// May be null; child bindings are then completed without a reading accessor and
				// the condition step below is skipped.
				DataAccessor dataAccessor = Builder.getAccessor(afterComplOrigQueryBinding);
				// Children are completed when present, or for an upsert even without any. A
				// join-fetch binding is completed against the original binding, any other against
				// itself. The last accessor argument is passed only when that accessor does not
				// read through the entity.
				if (afterComplOrigQueryBinding.bindings != null || afterComplOrigQueryBinding.isUpsert) {
					// A join fetch binding is completed against the original binding
					CompleteBuild.completeBindings(afterComplOrigQueryBinding, afterComplOrigQueryBinding, afterComplOrigQueryBinding.isJoinFetch ?
							originalBinding: afterComplOrigQueryBinding, null, dataAccessor, parentDataUpdateAccessor,
							dataAccessor != null && !dataAccessor.isUseEntity() ? dataAccessor: null, context);
				}
				// OK to have no accessor
				if (dataAccessor != null) {
					// The same accessor serves as both reading and filtering accessor here, typed
					// by its domain java type.
					CompleteConditionOrAssignment.completeConditions(afterComplOrigQueryBinding, afterComplOrigQueryBinding,
							dataAccessor, dataAccessor, MetamodelHelper.getDomType(dataAccessor.getDomJavaType()), context);
				}
				// Cannot overrun, because the array was sized above for every inner binding.
				queryBindingsResult[queryBindingsLen ++] = afterComplOrigQueryBinding;
			}
			// All completion done; now complete the orders,
			// using results of earlier completion.
			CompleteOrders.completeOrders(innerQueryBindings);
		}

		// The array and its used length go back together because the array may have been
		// reallocated. Index 0 holds the Binding[] and index 1 the Integer length, and callers
		// must use both.
		return new Object[] {queryBindingsResult, queryBindingsLen};
	}

	/**
	 * Returns one completed binding per entity type when the domain type is a mapped superclass,
	 * otherwise a one-element array. Null comes only from the mapped-superclass branch when no
	 * entity type bindings exist.
	 */
	public static Binding[] completeQueryBinding(Binding queryBinding, Binding parentBinding,
			Binding[] origParentBindings, Binding parentQueryBinding, Binding ancestorCollectionQueryBinding,
			DataAccessor parentDataAccessor, DataUpdateAccessor parentDataUpdateAccessor, DataAccessor queryBindingDataAccessor, Context context) {
		MetamodelHelper.DomTypeExt domType = queryBinding.getDomType();
		if (domType instanceof MetamodelHelper.MappedSuperclassTypeExt) {
			// A JPA mapped superclass is not an entity and cannot be queried itself, so
			// CompleteEntity builds the entity type bindings that take its place.
			Binding[] entityTypeQueryBindings = CompleteEntity.getEntityTypeBindings(
					queryBinding, parentBinding, parentQueryBinding, origParentBindings,
					Builder.getAccessor(queryBinding), parentDataAccessor,
					(MetamodelHelper.MappedSuperclassTypeExt)domType, context);
			if (entityTypeQueryBindings == null)
				return null;
			// Each binding goes through the same three steps in order. Completion first sets
			// accessors, criteria and joins. Attribute processing then resolves the attributes,
			// and the post step comes last because it decides whether the accessor uses the
			// entity.
			for (Binding entityTypeQueryBinding: entityTypeQueryBindings) {
				completeEntityTypeQueryBinding(entityTypeQueryBinding,
						parentBinding, parentQueryBinding, ancestorCollectionQueryBinding, parentDataAccessor, parentDataUpdateAccessor, queryBindingDataAccessor, context);
				processAttrBindings(entityTypeQueryBinding, null, null, entityTypeQueryBinding, context);
				postCompleteEntityTypeQueryBinding(entityTypeQueryBinding, context);
			}
			return entityTypeQueryBindings;
		}
		// Completion runs on the incoming binding before any replacement below, so keys, criteria
		// and joins are set on it.
		completeEntityTypeQueryBinding(queryBinding, parentBinding, parentQueryBinding, ancestorCollectionQueryBinding, parentDataAccessor, parentDataUpdateAccessor, queryBindingDataAccessor, context);
		// An unresolved binding is swapped for CompleteEntity's entity type binding when
		// ServiceMetamodelHelper reports its domain type as having a unique service type.
		// Attribute processing, the post step and the returned array all use the replacement.
		if (!queryBinding.isResolved && ServiceMetamodelHelper.isUniqueSdmTypeForDomType(domType)) {
			queryBinding = CompleteEntity.getEntityTypeBinding(parentQueryBinding, queryBinding, context);
		}
		processAttrBindings(queryBinding, null, null, queryBinding, context);
		postCompleteEntityTypeQueryBinding(queryBinding, context);
		return new Binding[] {queryBinding};
	}

	/**
	 * Walks the attribute bindings under anyParentBinding and recurses into join-fetch children
	 * while keeping parentQueryBinding as the owning query. Tag name and filter options travel
	 * down so nested levels can inherit the query's values.
	 */
	private static void processAttrBindings(Binding parentQueryBinding, String parentTagName, IFilterOption[] parentFilterOptions,
			Binding anyParentBinding, Context context) {
		if (anyParentBinding.bindings == null) return;
		// With an ext getter the domain type is left null and the service type is looked up by the
		// getter's domx java type.
		QueryGetterExt queryGetterExt = anyParentBinding.getter instanceof QueryGetterExt ? (QueryGetterExt)anyParentBinding.getter:
			null;
		MetamodelHelper.DomTypeExt domType = queryGetterExt == null ? anyParentBinding.getDomType(): null;
		SdmType sdmType;
		SdmType domxSdmType;
		// The service type is picked in order. The entity service type named by
		// originalSdmTypeName wins when it resolves, and this branch assigns sdmType inside its
		// condition with an empty body. Otherwise the domx type for the ext getter is used, and
		// failing that the type for the domain type.
		if (anyParentBinding.originalSdmTypeName != null && (sdmType = ServiceMetamodelHelper.getEntitySdmType(anyParentBinding.originalSdmTypeName)) != null);
		else if (queryGetterExt == null || (domxSdmType = ServiceMetamodelHelper.getSdmTypeByDomxJavaType(queryGetterExt.javaType)) == null)
			sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
		else sdmType = domxSdmType;
		// Only at the top level, where the query is its own parent, do the query's own tag name
		// and filter options become the inherited values. Recursive calls keep what they were
		// passed.
		String parentTagName0 = parentTagName;
		if (parentQueryBinding == anyParentBinding) {
			parentTagName0 = domType != null ? domType.tagName: null;
			parentFilterOptions = anyParentBinding.filterOptions;
		}
		for (int i = 0, n = anyParentBinding.bindings.length; i < n; i++) {
			Binding binding = anyParentBinding.bindings[i];
			// Join-fetch children are flattened into the same query: their attributes are
			// processed under the same owning query with the inherited tag and filters, and they
			// are not resolved as attributes themselves.
			if (binding.isJoinFetch) {
				processAttrBindings(parentQueryBinding, parentTagName0, parentFilterOptions, binding, context);
				continue;
			}
			// Bindings without a service attribute name have nothing to resolve.
			if (binding.sdmAttrName == null) continue;
			SdmAttr sdmAttr = binding.getSdmAttr(sdmType);
			// Service type flags choose between the inherited tag name and filters and this
			// level's own.
			String tagName = sdmType.isUseAncestorQueryBindingTagName ? parentTagName0: domType != null ? domType.tagName: null;
			IFilterOption[] filterOptions = sdmType.isUseAncestorQueryBindingFilterOptions ? parentFilterOptions:
				anyParentBinding.filterOptions;
			// If stub attr binding, complete it, else resolve binding
			if (binding.isStub && binding.isAttr && domType instanceof MetamodelHelper.EntityTypeExt) {
				// The length is recorded so growth of the array during completion can be detected.
				int len = anyParentBinding.bindings.length;
				boolean isOK = CompleteEntity.completeEntityTypeAttrBinding(binding,
						anyParentBinding, anyParentBinding.getter != null ? ((QueryGetter)anyParentBinding.getter).accessor: null,
						parentQueryBinding, (MetamodelHelper.EntityTypeExt)domType, tagName, filterOptions, false, i, context);
				// On failure i and n both drop by one, so the next pass looks at position i again
				// with one fewer entry to scan.
				if (!isOK) {
					i --;
					n --;
				} else {
					binding.isStub = false;
					// Growth is handled as in the attribute-entry case below, by shifting both the
					// index and the bound.
					if (anyParentBinding.bindings.length > len) {
						i ++;
						n ++;
					}
				}
				continue;
			}
			// Resolves the attribute for this service attribute, tag and filters; the entry
			// supplies the cast java type and any count attribute.
			AttrEntry attrEntry = AttrEntry.getAttrEntry(sdmAttr,
					domType != null ? domType: null, tagName, filterOptions, context, false);
			if (attrEntry != null) {
				binding.attrCastJavaType = attrEntry.castJavaType;
				int len = anyParentBinding.bindings.length;
				ensureAttrCountBinding(anyParentBinding, binding, attrEntry, context);
				// ensureAttrCountBinding inserts at index 0, so the current binding moves one
				// place right. With [a, b] at i = 1, inserting c gives [c, a, b]. Then i becomes 2
				// and n becomes 3, so b is not visited twice and the loop ends after it.
				if (anyParentBinding.bindings.length > len) {
					i ++;
					n ++;
				}
			}
		}
	}

	/**
	 * Links one query binding into its context. Upsert modes are copied from the parent and setter
	 * assignments are completed. For readable bindings it then sets key getters, select keys, the
	 * key value, criteria, the join to the ancestor, merged default filters and finally the
	 * restrictor link.
	 */
	public static void completeEntityTypeQueryBinding(Binding entityTypeQueryBinding,
			Binding parentBinding, Binding parentQueryBinding, Binding ancestorCollectionQueryBinding, DataAccessor parentDataAccessor, 
			DataUpdateAccessor parentDataUpdateAccessor, DataAccessor queryBindingDataAccessor, Context context) {
		if (parentBinding.isEntityUpsertMode) {
			entityTypeQueryBinding.isEntityUpsertMode = true;
			// The context's entity attribute assignment bindings are initialised here, before
			// assignments are completed and addImplicitAssignments looks bindings up in it by
			// attribute name.
			context.initEntityAttrAssignmentBindings();
		}
		if (parentBinding.isUpsertMode)
			entityTypeQueryBinding.isUpsertMode = true;
		if (entityTypeQueryBinding.setter != null) {
			DataUpdateAccessor dataUpdateAccessor = Builder.getUpdateAccessor(entityTypeQueryBinding);
			DataAccessor dataAccessor = Builder.getAccessor(entityTypeQueryBinding);
			// When the update accessor serves a different domain type than the query accessor, a
			// new update accessor for the query's domain type replaces the setter's accessor.
			if (dataUpdateAccessor != null && dataAccessor != null && dataUpdateAccessor.domType != dataAccessor.domType) {
				// Update accessor must be for the same dom type as the query accessor
				((QuerySetter)entityTypeQueryBinding.setter).accessor = dataUpdateAccessor = Builder.createUpdateAccessor(dataAccessor.domType, dataUpdateAccessor, context.iVariant);
			}
			CompleteConditionOrAssignment.completeAssignments(parentQueryBinding, entityTypeQueryBinding, dataUpdateAccessor,
					entityTypeQueryBinding.assignments, MetamodelHelper.getDomType(dataUpdateAccessor.getDomJavaType()), context);
			if (entityTypeQueryBinding.isEntityUpsertMode)
				addImplicitAssignments(parentQueryBinding, entityTypeQueryBinding, context);
		}
		// Upserts and bindings without a getter stop after assignments, with no keys, criteria or
		// joins.
		if (entityTypeQueryBinding.getter == null || entityTypeQueryBinding.isUpsert) return;
		DataAccessor dataAccessor = Builder.getAccessor(entityTypeQueryBinding);
		if (dataAccessor == null) return;
		// The ancestor is ignored when there is no parent query, when a non-join-fetch parent has
		// no accessor, or when the parent query is a relate. Only otherwise are key getters,
		// ancestor criteria, the join and the restrictor link set up.
		boolean isIgnoreAncestor = parentQueryBinding == null || (!parentBinding.isJoinFetch && parentDataAccessor == null) || parentQueryBinding.isRelate;
		// A join-fetch parent supplies its domain type's java type, and any other parent supplies
		// its accessor's domain java type.
		if (!isIgnoreAncestor) {
			((QueryGetter)entityTypeQueryBinding.getter).setKeyGetters(parentDataAccessor,
					parentBinding.isJoinFetch ? parentBinding.getDomType().getJavaType(): parentDataAccessor.getDomJavaType(), entityTypeQueryBinding.pathName,
					new boolean[1]);
		}
		// Select keys are set before the key value getters, which point at target plus ".id"
		// (target "order" gives "order.id").
		CompleteBuild.setSelectKeys(entityTypeQueryBinding, parentQueryBinding, queryBindingDataAccessor, true);
		setKeyValue(entityTypeQueryBinding);
		// Criteria are filtered by the ancestor's java type only when the ancestor is linked. Any
		// default filter options returned are merged into the binding's own below.
		IFilterOption[] defaultFilterOptions = DataAccessorHelper.setCriteria(dataAccessor, null,
				!isIgnoreAncestor ? parentDataAccessor.getDomJavaType(): null,
						context.queryParams, false, Binding.IS_LOG, context);
		if (!isIgnoreAncestor) {
			addJoin(parentQueryBinding, parentBinding, entityTypeQueryBinding, dataAccessor);
		}
		if (defaultFilterOptions != null) {
			// Merges the binding's existing options with the returned defaults into one array.
			entityTypeQueryBinding.filterOptions = ArrayUtil.mergeArrays(IFilterOption.class,
					entityTypeQueryBinding.filterOptions, defaultFilterOptions);
		}
		// Link the restrictor query getter last
		if (!isIgnoreAncestor) {
			((QueryGetter)entityTypeQueryBinding.getter).restrictorQueryGetter = (QueryGetter)parentQueryBinding.getter;
			((QueryGetter)parentQueryBinding.getter).isRestrictorQueryGetter = true;
			((QueryGetter)parentQueryBinding.getter).setIdGetter(parentDataAccessor.getDomJavaType());
		}
	}

	/**
	 * Adds or updates assignments from domx ext methods whose names carry a mode prefix, for each
	 * such method whose attribute exists on the domain type.
	 */
	private static void addImplicitAssignments(Binding entityUpsertBinding, Binding entityTypeQueryBinding,
			Context context) {
		MetamodelHelper.DomTypeExt domType = entityTypeQueryBinding.getDomType();
		DomxHelper domxHelper = DomxHelper.getDomxHelper(domType);
		// No domx helper or no method variants means no implicit assignments.
		if (domxHelper == null || domxHelper.domxMethodVariantDefsByName == null)
			return;
		for (DomxMethodDef domxMethodDef: domxHelper.domxMethodVariantDefsByName.values()) {
			String methodName = domxMethodDef.getMethodDef().getMethod().getName();
			// Methods whose names give no mode are not implicit assignment sources.
			String mode = AttrGetterExt.parseModeFromMethodName(methodName);
			if (mode == null)
				continue;
			// Drops mode.length() characters from the front and three from the end, then
			// canonicalises. A name made of the mode, "Price" and "Ext" yields the canonical form
			// of "Price".
			String attrName = PathNameUtil.getCanonicalName(methodName.substring(mode.length(), methodName.length() - "Ext".length()));
			// Only attributes present on the domain type get an assignment.
			if (domType.getAttribute(attrName) == null) {
				continue;
			}
			// Picks the method variant matching the context's variant index and variant presence.
			ReflectionUtil.MethodDef methodDef = domxMethodDef.getUseVariant(context.iVariant, context.hasVariants).getMethodDef();
			Binding binding = context.getEntityAttrAssignmentBinding(attrName);
			// With no assignment for the attribute yet, one is added with an ext getter built from
			// this method.
			if (binding == null) {
				binding = CompleteConditionOrAssignment.addAssignmentBinding(entityUpsertBinding, entityTypeQueryBinding, domType, attrName, context);
				binding.getter = CompleteConditionOrAssignment.getAttrGetterExt(entityTypeQueryBinding, binding,
						domType, methodDef, methodName,
						null, null, context);
			} else if (!(binding.getter instanceof AttrGetterExt))
				continue;
			else {
				// An existing ext getter whose method name yields no mode is kept. A null getter
				// or a mode-named one is switched to this method and mode.
				Method getter = ((AttrGetterExt)binding.getter).getter;
				if (getter != null) {
					String getterMode = AttrGetterExt.parseModeFromMethodName(getter.getName());
					if (getterMode == null) {
						continue;
					}
				}
				((AttrGetterExt)binding.getter).setGetter(methodDef.getMethod(), mode);
			}
		}
	}

	/**
	 * The final step for a completed query binding, run after its attributes are processed.
	 */
	private static void postCompleteEntityTypeQueryBinding(
			Binding entityTypeQueryBinding, Context context) {
		// Join-fetch bindings are not given a DB total.
		if (!entityTypeQueryBinding.isJoinFetch)
			CompleteOrders.setDBTotal(entityTypeQueryBinding);
		// Set accessor to use the entity if applicable
		if (isUseEntity(entityTypeQueryBinding, context))
			((QueryGetter)entityTypeQueryBinding.getter).accessor.setUseEntity();
	}

	/**
	 * Adds the join from the binding's accessor back to the parent query's type.
	 */
	private static void addJoin(Binding parentQueryBinding,
			Binding parentBinding, Binding entityTypeQueryBinding, DataAccessor entityTypeQueryBindingAccessor) {
		if (parentQueryBinding == null) return;
		// A collection with a path joins through a path string. With parent java type name "Order"
		// and path "lines", it is the canonical name of "Order", then ".lines.", then that
		// canonical name again.
		if (entityTypeQueryBinding.isCollection && entityTypeQueryBinding.pathName != null) {
			DataAccessorHelper.addJoin(entityTypeQueryBindingAccessor,
				new StringBuilder(PathNameUtil.getCanonicalName(parentQueryBinding.getDomType().getJavaTypeName())).append(".")
					.append(entityTypeQueryBinding.pathName).append(".")
					.append(PathNameUtil.getCanonicalName(parentQueryBinding.getDomType().getJavaTypeName())).toString());
		} else if (Processor.isSQLToJSON() && !parentBinding.isEntityUpsertMode || parentQueryBinding != parentBinding) {
			// && binds tighter than ||. This branch runs when SQL-to-JSON output is on and the
			// parent is not in entity upsert mode, or whenever the parent query binding is not the
			// direct parent.
			DataAccessorHelper.addJoin(entityTypeQueryBindingAccessor, parentQueryBinding.getDomType().getJavaType(),
					parentBinding.getDomType().getJavaType(), false);
		}
	}

	/**
	 * Returns false without joining when the getter is not a QueryGetter. Otherwise the join
	 * starts from the parent query's domain type or the direct parent's, depending on
	 * isUseAncestorQueryBindingAsParent.
	 */
	public static boolean addJoin(Binding parentQueryBinding,
			Binding parentBinding, Binding entityTypeQueryBinding) {
		if (!(entityTypeQueryBinding.getter instanceof QueryGetter)) return false;
		return addJoin(((QueryGetter)entityTypeQueryBinding.getter).accessor, entityTypeQueryBinding.isUseAncestorQueryBindingAsParent ?
				parentQueryBinding.getDomType(): parentBinding.getDomType(), entityTypeQueryBinding.getDomType());
	}
	/**
	 * Reports true when a join to the target already exists; otherwise returns what
	 * DataAccessorHelper.addJoin returns.
	 */
	public static boolean addJoin(DataAccessor dataAccessor, MetamodelHelper.DomTypeExt domType,
			MetamodelHelper.DomTypeExt targetDomType) {
		// Nothing to add if a join to the target already exists
		if (Criteria.getExistingJoinType(dataAccessor, domType, targetDomType) != null)
			return true;
		return DataAccessorHelper.addJoin(dataAccessor, domType.getJavaType(),
				targetDomType.getJavaType(), true);
	}

	/**
	 * Upsert mode always reads through the entity.
	 */
	public static boolean isUseEntity(Binding entityTypeQueryBinding, Context context) {
		if (entityTypeQueryBinding.isUpsertMode) return true;
		// Otherwise the entity is used only outside SQL-to-JSON, without a DB total, without an
		// ext getter, and when the getter's domain type is cacheable.
		return !context.isSQLToJSON && !entityTypeQueryBinding.isDBTotal &&
				!(entityTypeQueryBinding.getter instanceof QueryGetterExt) && ((QueryGetter)entityTypeQueryBinding.getter).getDomType().isCacheable;
	}

	/**
	 * Returns queryOrders unchanged for upserts, attribute-less bindings, DB totals, totals
	 * without details, fill-key targets, distinct queries and bindings without a domain type.
	 * Otherwise it makes sure the id is selected and appends default orders.
	 */
	public static Binding[] ensureIdDefaultOrders(Binding ancestorCollectionQueryBinding, Binding queryBinding,
			Binding[] queryOrders, Context context) {
		if (queryBinding.isUpsertMode || queryBinding.bindings == null || queryBinding.isDBTotal || (queryBinding.isTotal && queryBinding.isNoDetails))
			return queryOrders;

		if (queryBinding.fillKeyTarget != null || queryBinding.isDistinct)
			return queryOrders;

		MetamodelHelper.DomTypeExt domType = queryBinding.getDomType();
		if (domType == null) return queryOrders;

		// Ensure 'id' is selected
		ensureId(queryBinding);

		return ensureDefaultOrders(ancestorCollectionQueryBinding, queryBinding, queryOrders, context);
	}

	public static void ensureId(Binding queryBinding) {
		// Sub query bindings whose type has no id attribute are left alone.
		SingularAttribute<?, ?> idAttribute = MetamodelHelper.getIdAttribute(queryBinding.getDomType().getJavaType(), false);
		if (idAttribute == null) return; // sub queryBindings without 'id'
		// Get attr index, not needed when the accessor uses the entity
		DataAccessor dataAccessor;
		// Registers the id column in the accessor under the label target plus ".id", such as
		// "customer.id". An accessor reading through the entity needs no index.
		if (!(dataAccessor = ((QueryGetter)queryBinding.getter).accessor).isUseEntity()) {
			dataAccessor.getIndex(idAttribute.getName(), null,
					new StringBuilder().append(queryBinding.target).append(".").append("id").toString());
		}
	}
	/**
	 * Without model default orders the query is ordered by id. Otherwise each default order whose
	 * attribute resolves is applied, and an unresolvable "id" order falls back to the id
	 * attribute.
	 */
	public static Binding[] ensureDefaultOrders(Binding ancestorCollectionQueryBinding, Binding queryBinding,
			Binding[] queryOrders, Context context) {
		MetamodelHelper.DomTypeExt domType = queryBinding.getDomType();
		SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
		DefaultOrder[] defaultOrders = sdmType != null ? sdmType.getDefaultOrders(): null;
		SingularAttribute<?, ?> idAttribute = MetamodelHelper.getIdAttribute(domType.getJavaType(), false);
		// Add default order by id if no default orders in the model
		if (defaultOrders == null) {
			// Boolean.TRUE here is isDesc, so the implicit id order is descending.
			queryOrders = ensureDefaultOrder(sdmType, domType, null, idAttribute,
					Boolean.TRUE, ancestorCollectionQueryBinding, queryBinding, queryOrders, context);
		} else {
			for (DefaultOrder defaultOrder: defaultOrders) {
				// An "id" service attribute that has no attribute entry still gets ordered through
				// the JPA id attribute.
				boolean isSdmId = "id".equals(defaultOrder.sdmAttr.sdmName);
				AttrEntry attrEntry = AttrEntry.getAttrEntry(defaultOrder.sdmAttr, domType, null, queryBinding.filterOptions, context, false);
				if (attrEntry != null) {
					queryOrders = ensureDefaultOrder(sdmType, domType, defaultOrder.sdmAttr, null, defaultOrder.isDesc,
							ancestorCollectionQueryBinding, queryBinding, queryOrders, context);
				} else if (isSdmId) {
					queryOrders = ensureDefaultOrder(sdmType, domType, null, idAttribute, defaultOrder.isDesc,
							ancestorCollectionQueryBinding, queryBinding, queryOrders, context);
				}
			}
		}

		return queryOrders;
	}

	/**
	 * Adds one default order. A matching selected binding is reused unless it is already ordered.
	 * Otherwise a hidden binding is built and appended to queryOrders, not to the query's
	 * bindings, and the order is then set on its target.
	 */
	private static Binding[] ensureDefaultOrder(SdmType sdmType, MetamodelHelper.DomTypeExt domType, SdmAttr sdmAttr,
			SingularAttribute<?, ?> idAttr, Boolean isDesc, Binding ancestorCollectionQueryBinding, Binding queryBinding,
			Binding[] queryOrders, Context context) {
		Binding defaultIdBinding = null;
		for (Binding binding: queryBinding.bindings) {
			// A binding matches by service attribute name, or for the id by attribute name or by
			// the attribute name of its AttrGetter.
			if (sdmAttr != null && sdmAttr.sdmName.equals(binding.sdmAttrName) ||
					idAttr != null && (idAttr.getName().equals(binding.attrName) || binding.getter instanceof AttrGetter && idAttr.getName().equals(((AttrGetter)binding.getter).getAttrName()))) {
				// An attribute that is already ordered keeps its order, and nothing is added.
				if (isOrdered(queryBinding, binding))
					return queryOrders;
				defaultIdBinding = binding;
				break;
			}
		}

		if (defaultIdBinding == null) {
			// Nothing to add if a value key getter is set
			QueryGetter queryGetter = (QueryGetter)queryBinding.getter;
			// A value key getter on the query means no default order binding is added.
			if (queryGetter.getValueKeyGetter() != null)
				return queryOrders;
			if (sdmAttr != null) {
				// The order binding is built from the model when a service attribute is given.
				defaultIdBinding = (Binding)Builder.getAttrBindingOrBuilders(null, sdmType, domType,
						null, null, sdmAttr, sdmAttr.sdmName,
						sdmAttr.sdmName, null, false,
						null, null, queryBinding.filterOptions, queryBinding.tagName, context, false, false, true, null, queryBinding.isJoinFetch,
						true, false, false);
			}

			// The fallback is a plain id binding read through an AttrGetter on the id attribute's
			// java member.
			if (defaultIdBinding == null)
				defaultIdBinding = new Binding("id", new AttrGetter(domType, idAttr.getName(),
						(Method)idAttr.getJavaMember(), null), null, domType, idAttr.getName(),
						null, sdmAttr, null, true, false, false, null, null, null, null, null, queryBinding.isJoinFetch, false, false);
			queryOrders = ArrayUtil.appendElement(Binding.class, queryOrders, defaultIdBinding);
			// Descends to the leaf attribute, marking each binding on the way hidden, so the order
			// targets a column.
			defaultIdBinding = getAttrBinding(defaultIdBinding);
			// A component leaf is ordered by the first attribute of its target service type,
			// through a hidden child binding.
			if (defaultIdBinding.isComponent && sdmAttr.getTargetSdmType() != null) {
				sdmType = sdmAttr.getTargetSdmType();
				sdmAttr = sdmType.getFirstAttr();
				defaultIdBinding = CompleteComponent.getComponentChildBinding(null, defaultIdBinding, defaultIdBinding.domType, sdmType, sdmAttr, false, context);
				defaultIdBinding.isHidden = true;
			}
			defaultIdBinding.isDefaultOrder = true;
		}
		// A null isDesc leaves the binding added but sets no order.
		if (isDesc != null) {
			Builder.setOrder(queryBinding, defaultIdBinding.target, isDesc.booleanValue() ? BindingDef.Sort.DESC: BindingDef.Sort.ASC, false, false, null, queryBinding.isRollup);
			CompleteOrders.completeParentOrders(ancestorCollectionQueryBinding, queryBinding, defaultIdBinding, defaultIdBinding.target);
		}
		return queryOrders;
	}

	/**
	 * Marks the binding hidden and follows first children down to a leaf. The recursion never
	 * returns null, so only the first child is ever visited, and a binding with an empty child
	 * array is itself returned.
	 */
	private static Binding getAttrBinding(Binding queryBinding) {
		queryBinding.isHidden = true;
		// If attr binding, return it directly
		if (queryBinding.bindings == null) return queryBinding;
		for (Binding binding : queryBinding.bindings) {
			Binding result = getAttrBinding(binding);
			if (result != null) return result;
		}
		return queryBinding;
	}

	/**
	 * True when any of the query's orders matches the binding's target.
	 */
	private static boolean isOrdered(Binding queryBinding, Binding binding) {
		if (queryBinding.orders == null) return false;
		for (BindingDef.Order order: queryBinding.orders) {
			if (order.isMatched(binding.target))
				return true;
		}

		return false;
	}

	/**
	 * An avg aggregate needs a count, so a hidden sum binding over the entry's count attribute is
	 * attached once per binding.
	 */
	public static void ensureAttrCountBinding(Binding parentBinding, Binding binding,
			AttrEntry attrEntry, Context context) {
		if (attrEntry.countAttrName == null) return;
		if (binding.aggregateFunction != Enums.AggregateFunction.avg)
			return;
		if (binding.countBinding != null) return;
		// Named count attribute, '@', then target: count attribute "cnt" and target "price" give
		// "cnt@price".
		binding.countBinding = new Binding(attrEntry.countAttrName + '@' + binding.target, null, null, parentBinding.getDomType(),
				null, null, (SdmAttr)null, null, true, false, false, null, Enums.AggregateFunction.sum, null,
				null, null, parentBinding.isJoinFetch, false, false);
		// by default this binding is hidden, just a sub binding for avg aggregate function
		binding.countBinding.isHidden = true;
		binding.countBinding.getter = AttrGetterExt.getAttrGetterExt(parentBinding.getDomType(), null, attrEntry.countAttrName, null,
				true, context);
		// Insertion at index 0 shifts every existing binding right by one, which
		// processAttrBindings compensates for.
		parentBinding.bindings = ArrayUtil.insertElement(Binding.class,
				parentBinding.bindings, binding.countBinding, 0);
	}
	/**
	 * Builds a getter from the parent getter, with a new accessor for the given domain type
	 * created from the parent's accessor.
	 */
	public static QueryGetter getQueryGetter(QueryGetter anyParentQueryGetter, MetamodelHelper.DomTypeExt domType, Integer iVariant) {
		QueryGetter queryGetter = new QueryGetter(anyParentQueryGetter);
		queryGetter.accessor = createAccessor(domType, anyParentQueryGetter.accessor, iVariant);
		return queryGetter;
	}
	public static DataAccessor createAccessor(MetamodelHelper.DomTypeExt domType, DataAccessor copyFrom, Integer iVariant) {
		return new DataAccessor(domType, copyFrom, iVariant);
	}
	public static void createImplicitGrandTotal(Binding ancestorCollectionQueryBinding, Binding queryBinding) {
		// Adds the "GRAND" order and forces rollup when the ancestor collection query shows no
		// details.
		if (isCreateImplicitGrandTotal(queryBinding))
			Builder.setOrder(queryBinding, "GRAND", null, false, false, Boolean.TRUE, isForceRollup(ancestorCollectionQueryBinding));
	}

	public static boolean isForceRollup(Binding ancestorCollectionQueryBinding) {
		return ancestorCollectionQueryBinding != null && ancestorCollectionQueryBinding.isNoDetails;
	}

	/**
	 * A grand total is implied only for a plain query: no grand order, total, rollup, orders or
	 * container display. Its bindings must be attributes or join fetches of attributes.
	 */
	public static boolean isCreateImplicitGrandTotal(Binding queryBinding) {
		if (queryBinding.bindings == null || queryBinding.grandOrder != null ||
			queryBinding.isTotal || queryBinding.isRollup || queryBinding.orders != null || queryBinding.isShowContainer)
			return false;
		if (!isAttrOnly(queryBinding))
			return false;
		// A grand total is needed if any binding or child binding is aggregated
		for (Binding binding : queryBinding.bindings) {
			// Aggregates are checked on direct bindings and their direct children only.
			if (binding.aggregateFunction != null) return true;
			if (binding.bindings == null) continue;
			for (Binding childBinding: binding.bindings)
				if (childBinding.aggregateFunction != null)
					return true;
		}
		return false;
	}
	/**
	 * True when every child is an attribute or a join fetch whose own children pass the same test;
	 * no children counts as true.
	 */
	private static boolean isAttrOnly(Binding queryBinding) {
		if (queryBinding.bindings == null) return true;
		for (Binding childBinding : queryBinding.bindings) {
			if (childBinding.isAttr) continue;
			if (!childBinding.isJoinFetch) return false;
			if (!isAttrOnly(childBinding)) return false;
		}
		return true;
	}

	/** Sets the key value getters to the binding's target id */
	public static void setKeyValue(Binding queryBinding) {
		((QueryGetter)queryBinding.getter).setKeyValueGetters(new StringBuilder().append(queryBinding.target).append(".").append(
				"id").toString());
	}

}
