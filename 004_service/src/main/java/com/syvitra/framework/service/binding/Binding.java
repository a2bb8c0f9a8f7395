/*
 * Turns a tree of bindings into one of two operations on an object graph: building a JSON view
 * from fetched objects, or applying entity upserts and query-based updates. convert picks the
 * mode, and then each binding recurses into its child bindings, checking view or update permission
 * first. In view mode, children that share a target collect into one JSON array or key-indexed
 * object. That collection is then paged by skip and top, reordered by sort keys, split into nested
 * groups and given totals, averages and rollups. A Context passes state between the steps: the
 * last-instance flag, whether an entity is updated or created, objects registered by target, and
 * the active result filter.
 */
package com.syvitra.framework.service.binding;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.SortUtil.Key;
import com.syvitra.framework.runtime.dao.Params;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.defaults.Defaults;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.ResultFilter.Condition;
import com.syvitra.framework.service.binding.ResultFilter.ConditionDef;
import com.syvitra.framework.service.build.builder.RootBuilder.ResultStyle;
import com.syvitra.framework.service.build.complete.CompleteBuild;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.AttrSetter;
import com.syvitra.framework.service.handlers.IGetter;
import com.syvitra.framework.service.handlers.ISetter;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetter.QueryGetterChild;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.handlers.QuerySetter;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.nosql.json.JSONToJSONConverter;
import com.syvitra.framework.service.nosql.mongoDB.MongoDBToJSONConverter;
import com.syvitra.framework.service.permission.Permissions;
import com.syvitra.framework.service.permission.Permissions.Access;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Stack;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * A binding represents a piece of the object graph mapped to either a part of the input JSON tree or the agreegated collection elements.
 */
public class Binding extends BindingDef {
	/**
	 * Class name passed to MessageController.log for every log line written here.
	 */
	private static final String FQCN = Binding.class.getName();

	/**
	 * Marker that entityUpdatePreprocess returns when no preprocessor is configured;
	 * convertEntityUpdate compares it with equals and then creates a new instance instead of
	 * updating one.
	 */
	private static final String USE_NEW = "USE_NEW";

	public Binding(ResultStyle resultStyle) {
		super(resultStyle);
	}

	public Binding(String target, boolean isSuppressLog) {
		super(target, isSuppressLog);
	}

	public Binding(IGetter getter, DomTypeExt domType, String subBindingKey, boolean isAttr, boolean isCollection, boolean isJoinFetch, boolean isHidden, int iResultFilterCond, boolean isSuppressLog) {
		super(getter, domType, subBindingKey, isAttr, isCollection, isJoinFetch, isHidden, iResultFilterCond, isSuppressLog);
	}

	/**
	 * Builds a NoSQL collection binding: the delegated constructor gets no getter and no domain
	 * type, isCollection true and result filter condition -1, and then target and noSqlBinding are
	 * set on this instance.
	 */
	public Binding(NoSQLBinding noSqlBinding, String target, String subBindingKey, boolean isSuppressLog) {
		this(null, null, subBindingKey, false, true, false, false, -1, isSuppressLog);
		this.target = target;
		this.noSqlBinding = noSqlBinding;
	}

	public Binding(boolean isSuppressLog) {
		super(isSuppressLog);
	}

	public Binding(NoSQLBinding noSqlBinding, boolean isSuppressLog) {
		super(noSqlBinding, isSuppressLog);
	}

	public Binding(String attrName, String sdmAttrName, SdmAttr sdmAttr, AttrGetter getter, AttrSetter setter, boolean isSuppressLog) {
		super(attrName, sdmAttrName, sdmAttr, getter, setter, isSuppressLog);
	}

	public Binding(NoSQLBinding noSqlBinding, String target, boolean isAttr, boolean isCollection, boolean isSuppressLog, String sdmAttrName, SdmAttr sdmAttr, AggregateFunction aggregateFunction, AggregateModifiers aggregateModifiers, Object qualifiers, AttrModifiers attrModifiers, boolean isExt) {
		super(noSqlBinding, target, isAttr, isCollection, isSuppressLog, sdmAttrName, sdmAttr, aggregateFunction, aggregateModifiers, qualifiers, attrModifiers, isExt);
	}

	public Binding(String target, IGetter getter, String originalSdmTypeName, DomTypeExt domType, String attrName, String sdmAttrName, SdmAttr sdmAttr, String pathName, boolean isAttr, boolean isCollection, boolean isSuppressLog, Class<?> converterJavaTypeParm, AggregateFunction aggregateFunction, AggregateModifiers aggregateModifiers, Object qualifiers, AttrModifiers attrModifiers, boolean isJoinFetch, boolean isShowContainer, boolean isExt) {
		super(target, getter, originalSdmTypeName, domType, attrName, sdmAttrName, sdmAttr, pathName, isAttr, isCollection, isSuppressLog, converterJavaTypeParm, aggregateFunction, aggregateModifiers, qualifiers, attrModifiers, isJoinFetch, isShowContainer, isExt);
	}

	public Binding(String target, ISetter setter, IGetter getter, DomTypeExt domType, String attrName, boolean isAttr, String associationTarget, boolean isCurrentTime, boolean isCreateOnly, boolean isContextAttr, boolean isSuppressLog) {
		super(target, setter, getter, domType, attrName, isAttr, associationTarget, isCurrentTime, isCreateOnly, isContextAttr, isSuppressLog);
	}

	public Binding(String target, DomTypeExt domType, ISetter setter, String subBindingKey) {
		super(target, domType, setter, subBindingKey);
	}

	public Binding(BindingDef binding) {
		super(binding);
	}

	/**
	 * Entry point on the root binding. The upsert flag is copied to the context first because
	 * convertUpdate reads it back from there at every level. In either upsert mode each child runs
	 * against a null source object and nothing is returned; otherwise the view is built and, when
	 * header is set, rewrapped positionally.
	 */
	public JSON convert(Context context) {
		context.setEntityUpsertMode(isEntityUpsertMode);
		if (isUpsertMode || isEntityUpsertMode) {
			for (Binding child : bindings){
				child.convertUpdate(null, null, context, 0);
			}
			return null;
		}
		JSON result = (JSON)convertView(null, null, null, null, context);
		return (header == null) ? result : getPositionalResult((JSONArray)result);
	}

	/**
	 * Returns false when update access is refused, which convertEntityUpdateChildren counts as not
	 * the last instance. In entity mode, an attribute with a setter is assigned, an attribute
	 * without one counts as done (true), and any other binding recurses into its entity. Outside
	 * entity mode the binding runs as a query update and reports true.
	 */
	private boolean convertUpdate(Object from, Object fromParent, Context context, int iInstance) {
		if (!Permissions.hasPermission(domType, filterOptions, attrName, context.getContext(), Access.UPDATE, context.iVariant)) {
			return false;
		}
		if (context.isEntityUpsertMode()) {
			return isAttr ? setter != null ? convertEntityUpdateAttr(from, fromParent, context, iInstance) : true : convertEntityUpdate(from, fromParent, context, iInstance);
		}
		convertQueryUpdate(from, fromParent, context);
		return true;
	}

	/**
	 * Both this and convertEntityUpdate convert the context's external parameter values for this
	 * binding before doing any work.
	 */
	private void convertQueryUpdate(Object from, Object fromParent, Context context) {
		context.convertExternalParamValues(this);
		doConvertQueryUpdate(from, context);
	}

	/**
	 * Expects setter to be a QuerySetter and getter a QueryGetter, otherwise the casts throw
	 * ClassCastException. The update context is prepared for the domain type before the two
	 * accessors are handed to context.update.
	 */
	private void doConvertQueryUpdate(Object from, Context context) {
		Class<?> domJavaType = getDomType().getJavaType();
		context.ensureUpdateContext(domJavaType);
		context.update(((QuerySetter)setter).accessor, ((QueryGetter)getter).accessor);
	}

	private boolean convertEntityUpdate(Object from, Object fromParent, Context context, int iInstance) {
		context.convertExternalParamValues(this);
		doConvertEntityUpdate(from, context);
		return true;
	}

	/**
	 * Sets one attribute of the object being created or updated for instance iInstance. It returns
	 * context.isLastInstance, which starts out true here, so a false result can only come from a
	 * call made in between that clears it. Create-only attributes are left alone when
	 * context.isUpdate is set.
	 */
	private boolean convertEntityUpdateAttr(Object from, Object fromParent, Context context, int iInstance) {
		context.isLastInstance = true;
		if (isCreateOnly && context.isUpdate)  {
			return context.isLastInstance;
		}
		Object value;
		if (getter != null) {
			boolean isAttrGetterExt = false;
			String paramName;
			// A parameter name or an AttrGetterExt means the value comes from request data rather
			// than from the object, and an array value supplies one element per instance. Example:
			// with a three-element array, instances 0 to 2 get elements 0 to 2, and instance 3
			// returns true without calling the setter.
			if ((paramName = ((AttrGetter)getter).getParamName()) != null || (isAttrGetterExt = getter instanceof AttrGetterExt)) {
				value = isAttrGetterExt ? ((AttrGetterExt)getter).getValue(from, entityParamTargets, iInstance, context) : context.getParamValue(paramName);
				if (value != null && value.getClass().isArray()) {
					if (((Object[])value).length > iInstance) {
						value = ((Object[])value)[iInstance];
					} else {
						context.isLastInstance = true;
						return true;
					}
				}
			} else {
				value = getter.get(from, context);
			}
		} else {
			// Without a getter the value is generated, and the setter's first parameter type
			// decides between Date and seconds for time values.
			value = getAttrValue(setter != null ? ((AttrSetter)setter).setter.getParameterTypes()[0] : null, context);
		}
		// For association targets only the class name of the value is logged.
		if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1000L, "SET " + attrName + " = " + (associationTarget != null ? value.getClass().getSimpleName() : value) + " BINDING " + this, 10);
		setter.set(from, value, context);
		return context.isLastInstance;
	}

	/**
	 * Asks the preprocessor which entity instance iInstance should use. Its answer is an array
	 * matching getReturnNames, and the element at iEntityUpdatePreprocessorUseEntity is taken; if
	 * that index lies outside the array the result is null, which ends the upsert loop.
	 * context.isLastInstance is reset to true before the call, and convertEntityUpdate reads it
	 * right after, so any change the preprocessor makes is what counts.
	 */
	private Object entityUpdatePreprocess(Object from, int iInstance, Context context) {
		context.isLastInstance = true;
		if (entityUpdatePreprocessor == null) {
			return USE_NEW;
		}
		Object[] result =  (Object[])entityUpdatePreprocessor.getValue(from, entityParamTargets, iInstance, context);
		String[] returnNames = entityUpdatePreprocessor.getReturnNames();
		int n = returnNames.length;
		Object use = null;
		for (int i = 0; i < n; i++){
			if (i == iEntityUpdatePreprocessorUseEntity) {
				use = result[i];
			}
		}
		return use;
	}

	/**
	 * There are two paths. Upsert bindings loop over instances from 0 and create or update one
	 * entity per pass, stopping when a pass reports null (nothing to use) or true (last instance).
	 * Other bindings walk existing objects and apply the child bindings to each with instance 0.
	 */
	private void doConvertEntityUpdate(Object from, Context context) {
		DomTypeExt domType = getDomType();
		Class<?> domJavaType = domType.getJavaType();
		context.ensureUpdateContext(domJavaType);
		if (isUpsert) {
			for (int iInstance = 0; ; iInstance++){
				Boolean isLastInstance =  convertEntityUpdate(from, iInstance, context);
				if (isLastInstance == null) {
					return;
				}
				if (isLastInstance) {
					return;
				}
			}
		}
		// Without upsert, the object to update is the source itself for a join fetch, otherwise
		// whatever the getter returns; a null object stops here.
		Object o = isJoinFetch ? from : getter.get(from, context);
		if (o == null) {
			return;
		}
		if (isCollection) {
			// Ids of the whole collection are stored on the context before any child runs.
			createIdList(o, context);
			// Rows of a collection may be Object[] tuples, in which case the entity is taken from
			// the first column.
			for (Object entry : (List)o) {
				convertEntityUpdateChildren(entry instanceof Object[] ? ((Object[])entry)[0] : entry, from, context, 0);
			}
		} else {
			convertEntityUpdateChildren(o, from, context, 0);
		}
	}

	/**
	 * Returns null to stop the loop, or whether this instance was the last. For a single entity,
	 * the flag read after preprocessing is ANDed with the children's result. A List answer holds
	 * [Boolean isUpdate, entity] pairs; the result is true if the children of any pair report the
	 * last instance, and an empty list yields false.
	 */
	private Boolean convertEntityUpdate(Object from, int iInstance, Context context) {
		Object use = entityUpdatePreprocess(from, iInstance, context);
		Boolean isLastInstance = context.isLastInstance;
		if (use == null) {
			return null;
		}
		if (USE_NEW.equals(use)) {
			return convertEntityUpdate(from, createInstance(domType), false, iInstance, context) && isLastInstance;
		}
		if (!(use instanceof List)) {
			return convertEntityUpdate(from, use, true, iInstance, context) && isLastInstance;
		}
		isLastInstance = false;
		for (Object[] e : (List<Object[]>)use) {
			Boolean isUpdate = (Boolean)e[0];
			Object o = e[1];
			if (convertEntityUpdate(from, o, isUpdate, iInstance, context)) {
				isLastInstance = true;
			}
		}
		return isLastInstance;
	}

	/**
	 * Order matters here. context.isUpdate is set before the children run because
	 * convertEntityUpdateAttr skips create-only attributes when it is true. The entity is
	 * registered with the update context, as new when isUpdate is false, before its attributes are
	 * set, and updated entities are marked writable.
	 */
	private Boolean convertEntityUpdate(Object from, Object o, boolean isUpdate, int iInstance, Context context) {
		if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1001L, (isUpdate ? "UPDATE " : "CREATE ") + o.getClass().getSimpleName(), 10);
		context.isUpdate = isUpdate;
		setEntityCreatedAndUpdateTime((EntityTypeExt)domType, o, isUpdate);
		context.getUpdateContext().registerUpsert((EntityTypeExt)domType, o, !isUpdate, false);
		if (isUpdate) {
			context.getUpdateContext().setReadOnly(o, false);
		}
		return convertEntityUpdateChildren(o, from, context, iInstance);
	}

	/**
	 * Timestamp attribute names come from the dom defaults as comma-separated lists, and names the
	 * type has no setter for are skipped. Created-time attributes are set only for new entities,
	 * last-updated attributes every time. Each setter gets a Date when its parameter type is Date,
	 * otherwise the current time in seconds; a failing invocation is printed and the next name is
	 * tried.
	 */
	private void setEntityCreatedAndUpdateTime(EntityTypeExt domType, Object o, boolean isUpdate) {
		Defaults defaults = MetamodelHelper.getDefaults("dom");
		Date date = new Date(CalendarUtil.getCurrentTimeMills());
		long timeInSecs = CalendarUtil.getCurrentTimeInSeconds();
		if (!isUpdate) {
			List<String> createdAttrNames = Arrays.asList(defaults.getTimeCreatedAttrName().split(","));
			for(String createdAttrName : createdAttrNames) {
				AttrSetter createdAttrSetter = CompleteBuild.getAttrSetter(domType, createdAttrName);
				if (createdAttrSetter == null) {
					continue;
				}
				Object value = createdAttrSetter.setter.getParameterTypes()[0] == Date.class ? date : timeInSecs;
				try {
					createdAttrSetter.setter.invoke(o, value);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
		List<String> lastUpdatedAttrNames = Arrays.asList(defaults.getTimeLastUpdatedAttrName().split(","));
		for(String lastUpdatedAttrName : lastUpdatedAttrNames) {
			AttrSetter lastUpdatedAttrSetter = CompleteBuild.getAttrSetter(domType, lastUpdatedAttrName);
			if (lastUpdatedAttrSetter == null) {
				continue;
			}
			Object value = lastUpdatedAttrSetter.setter.getParameterTypes()[0] == Date.class ? date : timeInSecs;
			try {
				lastUpdatedAttrSetter.setter.invoke(o, value);
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}

	private Object createInstance(DomTypeExt domType) {
		return createInstance(domType.getJavaType());
	}

	/**
	 * Creates an instance by reflection, then passes Boolean.FALSE to every setter listed in the
	 * type's booleanAttrSetters, so those attributes start as false.
	 */
	public static Object createInstance(Class<?> domJavaType) {
		Object o = ReflectionUtil.createInstance(domJavaType);
		initBooleanAttrsWorkaround(o, MetamodelHelper.getDomType(domJavaType));
		return o;
	}

	/**
	 * domType must be an EntityTypeExt or the cast fails; a null setter list leaves the object
	 * untouched.
	 */
	private static void initBooleanAttrsWorkaround(Object o, DomTypeExt domType) {
		List<Method> booleanAttrSetters = ((EntityTypeExt)domType).booleanAttrSetters;
		if (booleanAttrSetters == null) {
			return;
		}
		for(Method setter : booleanAttrSetters) {
			ReflectionUtil.invokeMethod(setter, o, new Object[] { Boolean.FALSE });
		}
	}

	/**
	 * Registers the current object under this binding's target before the children run, so an
	 * attribute child with an associationTarget can fetch it through getObjectByTarget.
	 * ConstantBinding children are skipped. The result is true only if every other child returned
	 * true, so a single refused or unfinished child keeps the upsert loop going.
	 */
	private boolean convertEntityUpdateChildren(Object from, Object fromParent, Context context, int iInstance) {
		context.addObjectByTarget(target, from);
		boolean isLastInstance = true;
		for (Binding child : bindings) {
			if ((child instanceof ConstantBinding) || child.convertUpdate(from, fromParent, context, iInstance)){
				continue;
			}
			isLastInstance = false;
		}
		return isLastInstance;
	}

	/**
	 * Chooses in this order: the current time when isCurrentTime (a Date for Date attributes,
	 * otherwise seconds), the context attribute value when isContextAttr, the object registered
	 * under associationTarget, and otherwise null.
	 */
	private Object getAttrValue(Class<?> attrJavaType, Context context) {
		return isCurrentTime ? attrJavaType == Date.class ? new Date(CalendarUtil.getCurrentTimeMills()) : CalendarUtil.getCurrentTimeInSeconds() : (isContextAttr ? ContextAccessorUtil.getContextAccessor().getValue(attrName) : (associationTarget != null ? context.getObjectByTarget(associationTarget) : null));
	}

	/**
	 * For a collection the to argument is not used and a fresh array is returned; a single object
	 * gets no keys and writes into to.
	 */
	public Object convertView(Object from, List<Key> keys, Map<String, Object> toKeys, JSON to, Context context) {
		return isCollection ? convertViewCollection(from, keys, context) : convertViewSingle(from, null, null, to, context);
	}

	/**
	 * Stores restrictor ids for the whole collection first, then converts each element into a new
	 * array. Arrays are iterated only for QueryGetterExt getters; any other non-collection value
	 * is converted as one element and wrapped in a one-element array.
	 */
	public JSON convertViewCollection(Object from, List<Key> toKeys, Context context) {
		createIdList(from, context);
		JSONArray toArray = createJSONArray();
		boolean isArray = false;
		if ((from instanceof Collection<?>) || (isArray = (from.getClass().isArray() && getter instanceof QueryGetterExt))){
			if (isArray) {
				for (int i = 0, n = Array.getLength(from); i < n; i++) {
					convertViewSingle(Array.get(from, i), toKeys, context, toArray);
				}
			} else {
				for (Object e : (Collection<?>)from) {
					convertViewSingle(e, toKeys, context, toArray);
				}
			}
			return toArray;
		}
		toArray.add(convertViewSingle(from, toKeys, null, null, context));
		return toArray;
	}

	/**
	 * Non-domain values from a QueryGetterExt are added as they are. An element whose conversion
	 * is empty is left out, and the sort key that addKey just appended for it is removed, which
	 * keeps keys and array positions aligned. Example: with 3 elements kept, the next key gets ref
	 * 3; if that element is empty its key is dropped, and the following element takes ref 3
	 * instead.
	 */
	private void convertViewSingle(Object from, List<Key> toKeys, Context context, JSONArray toArray) {
		if ((getter instanceof QueryGetterExt) && !((QueryGetterExt)getter).isDomOrDomxType){
			toArray.add(from);
			return;
		}
		JSON toResult = (JSON)convertViewSingle(from, toKeys, null, null, context);
		if (toResult.isEmpty()){
			if (toKeys != null && toKeys.size() > 0){
				toKeys.remove(toKeys.size() - 1);
			}
		} else {
			toArray.add(toResult);
		}
	}

	/**
	 * Converts one object into JSON. NoSQL bindings delegate to their converter, and attribute
	 * bindings return their value directly. For the others, a sort key is appended when the
	 * binding has orders, and then the children fill a new JSON, or a new nested JSON that is
	 * afterwards put into to under target and ordinal. A binding with no children returns to
	 * unchanged, which may be null.
	 */
	public Object convertViewSingle(Object from, List<Key> keys, Map<String, Object> toKeys, JSON to, Context context) {
		if (noSqlBinding != null) {
			return convertViewNoSQL(to);
		}
		if (isAttr) {
			return convert(from);
		}
		Key key = addKey(keys);
		if (bindings == null) {
			return to;
		}
		JSON parentTo = null;
		if (to == null){
			to = createJSON();
		} else if (!isAttr && !isHidden && !isUp && sdmAttrName != null) {
			parentTo = to;
			to = createJSON();
		}
		to = convertViewChildren(from, toKeys, to, key, context);
		// After the children are done, the QueryGetterChild kept for this getter has its query
		// string and ancestor restrictor cleared, so the next object starts with both unset.
		if (getter instanceof QueryGetter) {
			QueryGetterChild queryGetterChild = context.getQueryGetterChild((QueryGetter)getter);
			if (queryGetterChild != null) {
				queryGetterChild.queryStr = null;
				queryGetterChild.ancestorRestrictor = null;
			}
		}
		if (parentTo != null) {
			putTo(parentTo, target, ordinal, to);
		}
		return parentTo != null ? parentTo : to;
	}

	/**
	 * Expects to to be a JSONObject. A hidden binding whose result is an object has its keys
	 * copied into to; any other result is stored under target.
	 */
	private Object convertViewNoSQL(JSON to) {
		Object result = convertNoSql(noSqlBinding);
		if (isAttr){
			return result;
		}
		if (noSqlBinding.isHidden && result instanceof JSONObject){
			for(Object key : ((JSONObject)result).keySet()){
				putTo((JSONObject)to, (String)key, ((JSONObject)result).get(key));
			}
		} else {
			putTo((JSONObject)to, target, result);
		}
		return to;
	}

	/**
	 * MongoDB bindings use the MongoDB converter, all others the JSON-to-JSON converter.
	 */
	public static Object convertNoSql(NoSQLBinding noSqlBinding) {
		return noSqlBinding.isMongoDB ? MongoDBToJSONConverter.convert(noSqlBinding) : JSONToJSONConverter.convert(noSqlBinding);
	}

	/**
	 * Converts one child binding for the parent object from. Returns false when view access is
	 * refused or when convertViiewCompositeAttr returns false. The cases are tried in order: join
	 * fetch, hidden collection, composite attribute, collection under a hidden ancestor
	 * collection, NoSQL, and the general case. toKeys, resultKeys and result hold maps and a
	 * JSONObject in the hidden-ancestor case, and a map, a list and a JSONArray in the general
	 * case.
	 */
	public boolean convertView(Object from, Object toKeys, JSON to, Object resultKeys, JSON result, Key key, Binding parentBinding, Context context) {
		if (!Permissions.hasPermission(domType, filterOptions, attrName, context.getContext(), Access.VIEW, context.iVariant)) {
			return false;
		}
		if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1003L, "CONVERT VIEW FROM " + logObject(from) + " BINDING " + this + " TO: " + to, 10);
		// Join-fetched children read from the same source object; unless the binding is hidden,
		// their output is nested under target.
		if (isJoinFetch) {
			JSON parentTo = to;
			if (!isHidden) {
				to = createJSON();
			} else {
				parentTo = null;
			}
			to = convertViewChildren(from, toKeys, to, key, context);
			if (parentTo != null) {
				putTo(parentTo, target, ordinal, to);
			}
			return true;
		}
		// A hidden collection, or a singular binding under a hidden ancestor collection, produces
		// no level of its own. A QueryGetter is called with its return value unused, and the
		// children write directly into to.
		if (((isCollection && isHidden) || (!isCollection && isAncestorCollectionHidden)) && noSqlBinding == null) {
			if (getter instanceof QueryGetter) {
				((QueryGetter)getter).get(context, false, true);
			}
			convertViewChildren(from, toKeys, to, key, context);
			return true;
		}
		if (isAttr && bindings != null) {
			return convertViiewCompositeAttr(from, toKeys, to, resultKeys, result, key, context);
		}
		if (isAncestorCollectionHidden && isCollection) {
			return convertCollectionWithHiddenAncestorCollection(from, toKeys, to, resultKeys, result, key, parentBinding, context);
		}
		if (noSqlBinding != null) {
			convertViewNoSQL(to);
		} else {
			// The result filter built for this binding replaces the context's filter only while
			// its chunk is processed; the previous filter is restored afterwards.
			ResultFilter saveResultFilter = context.resultFilter;
			createResultFilter(context);
			processViewChunk(from, getter != null ? getter.get(from, context) : from, (Map<String, Object>)toKeys, to, (List<Key>)resultKeys, (JSONArray)result, key, parentBinding, context);
			context.resultFilter = saveResultFilter;
		}
		return true;
	}

	/**
	 * Each condition compares a child binding, picked by its index in bindings, with its Java type
	 * and operator against the request parameter named in the condition definition. The new filter
	 * goes on the context.
	 */
	private void createResultFilter(Context context) {
		if (resultFilterDef == null){
			return;
		}
		int nConditions = resultFilterDef.conditionDefs.length;
		ResultFilter.Condition[] conditions = new ResultFilter.Condition[nConditions];
		for(int iCondition = 0; iCondition < nConditions; iCondition++){
			ConditionDef condDef = resultFilterDef.conditionDefs[iCondition];
			Binding condAttrBinding = bindings[condDef.iCondAttrBinding];
			conditions[iCondition] = new ResultFilter.Condition(condAttrBinding, condAttrBinding.getAttrJavaType(), condDef.op, context.getParamValue(condDef.paramName));
		}
		context.resultFilter = new ResultFilter(conditions);
	}

	/**
	 * Runs every child against from. Consecutive non-attribute children with the same target share
	 * one accumulator; when the target changes, the binding that opened the finished accumulator
	 * flushes it into to. Example: targets a, a, b give one array that both a bindings fill and
	 * that is put into to when b starts, and b's array is put after the loop. Attribute children
	 * write into to themselves.
	 */
	private JSON convertViewChildren(Object from, Object toKeys, JSON to, Key key, Context context) {
		if (bindings == null) {
			return to;
		}
		String target = null; 
		Object resultKeys = null; 
		JSON result = null;
		Binding b = null;
		for (Binding binding : bindings){
			// Children carrying a result filter condition index are not converted here.
			if (binding.iResultFilterCond != -1) {
				continue;
			}
			// Attribute and constant children under a hidden ancestor collection produce nothing
			// at this level.
			if (((binding instanceof ConstantBinding) || binding.isAttr) && binding.isAncestorCollectionHidden) {
				continue;
			}
			if (!binding.isAttr && !binding.target.equals(target)) {
				if (target != null) {
					b.putToJSON(resultKeys, result, to, context);
				}
				target = binding.target;
				b = binding;
				// A visible collection below a hidden ancestor collection collects its results per
				// ancestor key in a JSONObject, with a map of key lists when ordered. Every other
				// group uses a JSONArray, with a key list when ordered.
				if (binding.isAncestorCollectionHidden && binding.isCollection && !binding.isHidden) {
					if (binding.orders != null){
						resultKeys = new HashMap<String, List<Key>>();
					}
					result = createJSONObject();
				} else {
					if (binding.orders != null){
						resultKeys = new ArrayList<Key>();
					}
					result = createJSONArray();
				}
			}
			binding.convertView(from, toKeys, to, resultKeys, result, key, this, context);
		}
		if (target != null) {
			to = b.putToJSON(resultKeys, result, to, context);
		}
		return to;
	}

	/**
	 * Composite attributes first navigate with their getter, and a null value returns false.
	 * Unless the binding is hidden, coalescing or positional, its children write into a new object
	 * nested under target. In coalesce mode the first child that returns true ends the loop with
	 * true, and false is returned if none does; otherwise all children run and true is returned.
	 */
	private boolean convertViiewCompositeAttr(Object from, Object toKeys, JSON to, Object resultKeys, JSON result, Key key, Context context) {
		if (getter != null) {
			from = getter.get(from, context);
			if (from == null) {
				return false;
			}
		}
		if (!isHidden && !isCoalesceBindings && ordinal == -1){
			JSONObject childTo = createJSONObject();
			putTo(to, target, -1, childTo);
			to = ((JSONObject)to).getJSONObject(target);
		}
		for (Binding binding : bindings){
			if (binding.convertView(from, toKeys, to, resultKeys, result, key, this, context) && isCoalesceBindings) {
				return true;
			}
		}
		return !isCoalesceBindings;
	}

	/**
	 * Uses the results the QueryGetterChild holds per ancestor key. When to is an array, its first
	 * element (or a new object when the array is empty) is filled and then stored back at index 0.
	 */
	private boolean convertCollectionWithHiddenAncestorCollection(Object from, 
			Object toKeys, 
			JSON to, 
			Object resultKeys, 
			JSON result, 
			Key key, 
			Binding parentBinding, 
			Context context) {
		JSONObject toJSON;
		if (to instanceof JSONArray) {
			toJSON = ((JSONArray)to).isEmpty() ? createJSONObject() : ((JSONObject)((JSONArray)to).get(0));
		} else {
			toJSON = (JSONObject)to;
		}
		processViewChunk(from,
				((QueryGetterChild)((QueryGetter)getter).get(context, false, false)).resultsByKey, 
				(Map<Object, Map<String, Object>>)toKeys, 
				toJSON, 
				(Map<Object, List<Key>>)resultKeys, 
				(JSONObject)result, 
				key, 
				parentBinding,
				context);
		if (to instanceof JSONArray) {
			if (((JSONArray)to).isEmpty()) {
				((JSONArray)to).add(toJSON);
			} else {
				((JSONArray)to).set(0, toJSON);
			}
		}
		return true;
	}

	/**
	 * Map form, where each entry of chunk belongs to one ancestor key. The entry is converted with
	 * its own toKeys, result array and key list, each looked up by that key and created when
	 * missing. The result array and the key list are then stored back under the key.
	 */
	private void processViewChunk(Object from, Object chunk, Map<Object, Map<String, Object>> toKeys, JSONObject to, Map<Object, List<Key>> resultKeys, JSONObject result, Key key, Binding parentBinding, Context context) {
		Object entryKey;
		JSONArray entryTo;
		JSONArray entryResult;
		for (Entry<Object, Object> entry : ((Map<Object, Object>)chunk).entrySet()) {
			entryTo = (JSONArray)to.get((entryKey = entry.getKey()));
			if (entryTo == null) {
				entryTo = createJSONArray();
			}
			Map<String, Object> entryToKeys = toKeys != null ? toKeys.get(entryKey) : null;
			entryResult = (JSONArray)result.get(entryKey);
			if (entryResult == null) {
				entryResult = createJSONArray();
			}
			List<Key> entryResultKeys; 
			if (resultKeys != null) {
				entryResultKeys = resultKeys.get(entryKey);
				if (entryResultKeys == null) {
					entryResultKeys = new ArrayList<Key>();
				}
			} else {
				entryResultKeys = null;
			}
			processViewChunk(from, entry.getValue(), entryToKeys, entryTo, entryResultKeys, entryResult, key, parentBinding, context);
			result.put(entryKey, entryResult);
			if (resultKeys != null) {
				resultKeys.put(entryKey, entryResultKeys);
			}
			if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1004L, "ENTRY KEY " + entryKey + " TARGET " + target + " VALUE " + entryResult + " TO: " + to + " RESULT " + result, 10);
		}
	}

	/**
	 * List form: converts chunk with this binding and collects sort keys when it is an ordered
	 * collection. Attributes are then written through putAttrTo, and non-empty collections are
	 * appended to result. Single objects were already written into to by the conversion, and a
	 * null chunk adds nothing.
	 */
	private void processViewChunk(Object from, Object chunk, Map<String, Object> toKeys, JSON to, List<Key> resultKeys, JSONArray result, Key key, Binding parentBinding, Context context) {
		if (chunk == null) {
			return;
		}
		List<Key> chunkKeys = (isCollection && orders != null) ? new ArrayList<Key>() : null;
		chunk = convertView(chunk, chunkKeys, toKeys, to, context);
		if (isFlattenHiddenSingularCollection(chunk, to)) {
			return;
		}
		if (isAttr || isCollection) {
			if (isAttr) {
				putAttrTo(from, key, chunk, to, parentBinding, context);
			} else if (chunk != null && !((JSONArray)chunk).isEmpty()){
				mergeJSONArrays(chunkKeys, (JSONArray)chunk, resultKeys, result);
			}
		}
	}

	/**
	 * Applies only to restrictor QueryGetters whose accessor works on ancestor ids and which have
	 * an id getter. The id of from, or of each element when from is a collection, is stored on the
	 * context for that getter in source order, without filtering. The log calls these ids the
	 * restrictor IN parameter.
	 */
	private void createIdList(Object from, Context context) {
		if (!(getter instanceof QueryGetter)) {
			return;
		}
		DataAccessor accessor = ((QueryGetter)getter).accessor;
		if (((QueryGetter)getter).isRestrictorQueryGetter && accessor.isAncestorIds()) {
			IGetter idGetter = ((QueryGetter)getter).getIdGetter();
			if (idGetter == null) {
				return;
			}
			List<Object> ids = new ArrayList<Object>();
			if (!(from instanceof Collection<?>)){
				ids.add(idGetter.get(from, context));
			} else {
				for (Object e : (Collection<?>)from) {
					ids.add(idGetter.get(e, context));
				}
			}
			context.setIds((QueryGetter)getter, ids);
			if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1005L, "RESTRICTOR IN PARM " + ids.toString() + " BINDING " + this, 10);
		}
	}

	/**
	 * Wraps the result under the keys of the header objects, in header order; each key gets {HDR:
	 * header value, BDY: next result element}. Once the elements run out, BDY is the whole result
	 * array. Example: headers {a} and {b} with a one-element result give a with element 0 and b
	 * with the full array.
	 */
	private JSON getPositionalResult(JSONArray result) {
		JSONObject wrapper = createJSONObject();
		int i = 0;
		int n = result.size();
		for (Object hdr : header) {
			for(Object key : ((JSONObject)hdr).keySet()){
				JSONObject value = createJSONObject();			
				value.put("HDR", ((JSONObject)hdr).get(key));
				value.put("BDY", i < n ? result.get(i++) : result);
				wrapper.put(key, value);
			}	
		}
		return wrapper;
	}

	/**
	 * Hidden or up collections whose converted chunk has exactly one element are flattened into
	 * to. An inner array is spread positionally from 0, and an inner object is copied key by key.
	 * Any other size returns false, and the caller merges the chunk as usual.
	 */
	private boolean isFlattenHiddenSingularCollection(Object chunk, JSON to) {
		if ((!isHidden && !isUp) || !isCollection) {
			return false;
		}
		JSONArray aChunk = (JSONArray)chunk;
		if (aChunk.size() == 1) {
			Object oChunk = aChunk.get(0);
			if (oChunk instanceof JSONArray) {
				int i = 0;
				for(Object value : (JSONArray)oChunk) {
					putTo(to, null, i++, value);
				}
			} else {
				JSONObject joChunk = (JSONObject)oChunk;
				for(Object k : joChunk.keySet()) {
					putTo(to, (String)k, -1, joChunk.get(k));
				}

			}
			return true;
		}
		return false;
	}

	/**
	 * Flushes a finished accumulator. Root bindings place it into the root array, arrays go
	 * through paging and grouping, and per-key objects are merged key by key.
	 */
	private JSON putToJSON(Object resultKeys, JSON result, JSON to, Context context) {
		if (rootType != null) {
			return putToRootJSON(result, to);
		}
		if (result instanceof JSONArray) {
			return putCollectionToJSON((List<Key>)resultKeys, (JSONArray)result, to, context);
		}
		return putJSONObjectToJSON(resultKeys, (JSONObject)result, to, context);
	}

	/**
	 * to must be a JSONArray. A sole empty element (an empty object or array) is replaced by
	 * result; otherwise result is appended.
	 */
	private JSON putToRootJSON(Object result, JSON to) {
		JSONArray toArray = (JSONArray)to; 
		if (toArray.size() == 1) {
			Object toChild = toArray.get(0);
			if ((toChild instanceof JSONObject) && ((JSONObject)toChild).isEmpty()
					||
					(toChild instanceof JSONArray) && ((JSONArray)toChild).isEmpty()
					) {
				toArray.set(0, result);
				return to;
			}
		}
		addTo(toArray, result);
		return to;
	}

	/**
	 * When to is an array, its first element must be a JSONObject. Under a hidden ancestor
	 * collection, each key's array is stored as it is. Otherwise it is paged and grouped into the
	 * array already under that key, using that key's sort keys.
	 */
	private JSON putJSONObjectToJSON(Object resultKeys, JSONObject result, JSON to, Context context) {
		JSONArray entryResult;
		JSON entryToJSON;
		JSONObject toJSON = (to instanceof JSONArray) ? ((JSONArray)to).getJSONObject(0) : (JSONObject)to; 
		for(Object key : result.keySet()) {
			entryResult = (JSONArray)result.get(key);
			if (isAncestorCollectionHidden) {
				entryToJSON = (JSON)toJSON.get(key);
				if (entryToJSON != null) {
					throw new UnsupportedOperationException("sjr TODO");
				}
				toJSON.put(key, entryResult);
			} else {
				entryToJSON = (JSON)toJSON.get(key);
				if (entryToJSON == null) {
					entryToJSON = createJSONArray();
				}
				putCollectionToJSON(resultKeys != null ? ((Map<Object, List<Key>>)resultKeys).get(key) : null, entryResult, entryToJSON, context);
				toJSON.put(key, entryToJSON);
			}
		}
		return to;
	}

	/**
	 * Applies skip and top, taken from request parameters when they are named and from the fields
	 * otherwise, then orders the rows by sort keys. Example: 10 rows with skip 2 and top 3 give
	 * limit 5, so the 3 rows at indexes 2 to 4 are kept; skip 0 and top 0 keep all rows. If there
	 * are no more rows than skip, to is returned unchanged.
	 */
	private JSON putCollectionToJSON(List<Key> resultKeys, JSONArray result, JSON to, Context context) {
		int skip = skipParamName != null ? Params.getSkipTopValue(skipParamName, context.getExternalParameterValues(), false) : this.skip;
		int top = topParamName != null ? Params.getSkipTopValue(topParamName, context.getExternalParameterValues(), false) : this.top;
		if (result.size() <= skip) {
			return to;
		}
		int limit = skip + top;
		int n = (limit <= 0 || limit >= result.size()) ? result.size() : limit;
		boolean isLimited = skip > 0 || (limit > 0 && limit < result.size()); 
		Key[] keys;
		if (resultKeys != null) {
			keys = resultKeys.toArray(new Key[resultKeys.size()]);
			// Each key's ref still points at its row in result, so after sorting, getByKeys can
			// reorder the rows to match.
			Arrays.sort(keys);
			if (isLimited) {
				keys = Arrays.copyOfRange(keys, skip, n);
			}
		} else {
			keys = null;
			if (isLimited) {
				JSONArray r = new JSONArray();
				for(int i = skip; i < n; i++){
					r.add(result.get(i));
				}
				result = r;
			}
		}
		return putCollectionToJSON(keys, getByKeys(keys, result, true), to);
	}

	/**
	 * Builds nested groups from rows sorted by key. jsonGroups is a stack of [container, totals]
	 * pairs with to at the bottom; the container at depth k holds entries named by the header of
	 * orders[k-1]. Rows sharing the first nGroups key values are output as one run. Example with
	 * two groups and keys (A,x),(A,x),(A,y),(B,z): rows 0-1 are flushed at index 2 with diff 1,
	 * row 2 at index 3 with diff 0, and row 3 after the loop with -1.
	 */
	private JSON putCollectionToJSON(Key[] resultKeys, JSONArray result, JSON to) {
		Stack<JSON[]> jsonGroups = new Stack<JSON[]>();
		jsonGroups.push(new JSON[] {to, null});
		if (nGroups > 0) {
			int iStart = 0;
			int iStartNext = 0;
			int n = resultKeys.length;
			Key key = resultKeys[0];
			for (; iStartNext < n; iStartNext++){
				int iDiff;
				if ((iDiff = resultKeys[iStartNext].getFirstDiffIndex(key, nGroups)) != -1) {
					if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1020L, "BY KEY " + key + " NEXT KEY " + resultKeys[iStartNext] + " DIFF " + iDiff + " [" + iStart + "-" + (iStartNext - 1) + "]", 10);
					to = putCollectionGroupsToJSON(iStart, iStartNext, resultKeys, result, jsonGroups);
					completeByKey(jsonGroups, iDiff, key);
					key = resultKeys[iStartNext];
					iStart = iStartNext;
				}
			}
			if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1021L, "BY KEY " + key + " [" + iStart + "-" + (iStartNext - 1) + "]", 10);
			to = putCollectionGroupsToJSON(iStart, iStartNext, resultKeys, result, jsonGroups);
			completeByKey(jsonGroups, -1, resultKeys[iStart]);
			return to;
		}
		// Without groups, all rows go out as a single run.
		if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1006L, "NO KEY "  + " [" + 0 + "-" + (result.size()) + "]", 10);
		return putCollectionGroupsToJSON(0, result.size(), null, result, jsonGroups);
	}

	/**
	 * Outputs one run of rows. With keys, the run's slice of keys selects its rows and the stack
	 * is topped up to nGroups+1 levels. Without groups, a rollup merges its totals into the bottom
	 * object and anything else goes under target. With groups, the run goes into the top container
	 * under the header of its last group value. Returns the bottom container.
	 */
	private JSON putCollectionGroupsToJSON(int iStart, int iEnd, Key[] keys, JSONArray result, Stack<JSON[]> jsonGroups) {
		if (keys != null) {
			keys = Arrays.copyOfRange(keys, iStart, iEnd);
			ensureStack(jsonGroups);
		}
		JSONArray details = keys != null ? getByKeys(keys, result, false) : result ;
		JSON totals = aggregateJSON(details, keys, jsonGroups);
		JSON aggregatedResult = getResult(details, totals);
		if (!aggregatedResult.isEmpty()) {
			if (jsonGroups.size() == 1) {
				if (isRollup) {
					for(Object key : ((JSONObject)aggregatedResult).keySet()){
						((JSONObject)jsonGroups.lastElement()[0]).put(key, (((JSONObject)aggregatedResult).get(key)));
					}
				} else {
					putTo(jsonGroups.lastElement()[0], target, ordinal, aggregatedResult);
				}
			} else {
				int iLastGroup = nGroups - 1;
				putTo(jsonGroups.lastElement()[0], orders[iLastGroup].getHeader(keys[0].keys[iLastGroup]), -1, aggregatedResult);
			}
		}
		return jsonGroups.firstElement()[0];
	}

	/**
	 * Pushes empty containers until there is one per group level plus the bottom, refilling the
	 * levels that completeByKey popped.
	 */
	private void ensureStack(Stack<JSON[]> jsonGroups) {
		for (int i = jsonGroups.size(), n = nGroups + 1; i < n; i++) {
			jsonGroups.push(new JSON[] {new JSONObject(), null});
		}
	}

	/**
	 * Runs from the deepest level down to iDiff, where -1 means all levels. Levels deeper than
	 * iDiff are popped, and level iDiff is only peeked, so it stays open for the next run. A
	 * popped controlled level is first turned into an array, pending totals are averaged and
	 * written as TOTAL entries, and each container is stored again in its parent under the
	 * enclosing group header, or under target at level 0.
	 */
	private void completeByKey(Stack<JSON[]> jsonGroups, int iDiff, Key key) {
		for (int iOrder = nGroups - 1; iOrder >= iDiff; iOrder--) {
			JSON[] group = iOrder > iDiff ? jsonGroups.pop() : jsonGroups.peek();
			if (iOrder != -1 && iOrder > iDiff && orders[iOrder].isControlled) {
				group[0] = modifyControlledGroup((JSONObject)group[0]);
			}
			if (!(group[1] == null || group[1].isEmpty())) {
				if (iAverages != null) {
					averageJSON(group[1]);
				}
				if (iOrder >= iDiff) {
					putTotalToJSON(group);
				}
			}
			if (iOrder != -1) {
				String name = iOrder == 0 ? target : orders[iOrder  - 1].getHeader(key.keys[iOrder-1]);
				group[0] = (JSON)putTo(jsonGroups.get(iOrder)[0], name, 0, group[0]);
			}
		}
	}

	/**
	 * Turns a controlled group's object into an array with one element per entry, in the group's
	 * entry order.
	 */
	private JSON modifyControlledGroup(JSONObject group) {
		JSONArray modifiedGroup =  createJSONArray();
		if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1008L, "GROUP" + group, 10);
		for(Object entry : group.entrySet()){
			Object key = ((Entry<?, ?>)entry).getKey();
			Object value = ((Entry<?, ?>)entry).getValue();
			if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1007L, "    ENTRY " + key + " -> ", 10);
			Object useKey =  getUseKey(key);
			addModifiedGroup(modifiedGroup, useKey, value);
		}
		if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1009L, "MODIFIED GROUP" + modifiedGroup, 10);
		return modifiedGroup;
	}

	/**
	 * Example: key "2 East" becomes {"East": value}. A key without a space is dropped and its
	 * value added on its own, with a one-element array unwrapped to its element.
	 */
	private void addModifiedGroup(JSONArray array,Object key, Object value) {
		if ("".equals(key)) {
			if (value instanceof JSONArray && ((JSONArray)value).size() == 1) {
				array.add(((JSONArray)value).get(0));
			} else { 
				array.add(value);
			}
			return;
		}
		JSONObject o = createJSONObject();
		o.put(key, value);
		array.add(o);
	}

	/**
	 * String keys keep the text after the first space, or become empty when there is no space;
	 * keys of other types are used as they are.
	 */
	private Object getUseKey(Object key) {
		if (key instanceof String){
			String s = (String)key;
			int i = s.indexOf(" ");
			return i == -1 ? "" : s.substring(i + 1);
		} else {
			return key;
		}
	}

	/**
	 * group[1] maps each group name to its totals. Each non-empty one is added as TOTAL inside
	 * that name's entry in group[0], or inside the first element when group[0] is an array.
	 */
	private void putTotalToJSON(JSON[] group) {
		JSONObject totalsWrapper = (JSONObject)group[1];
		for(Object key : totalsWrapper.keySet()) {
			JSON totals = (JSON)totalsWrapper.get(key);
			if (!totals.isEmpty()){
				boolean isJSONObject = group[0] instanceof JSONObject;
				JSONObject to = (JSONObject)(isJSONObject ? ((JSONObject)group[0]).get(key) : ((JSONArray)group[0]).get(0));
				to.put("TOTAL", totals);
				if (isJSONObject) {
					((JSONObject)group[0]).put(key, to);
				} else {
					((JSONArray)group[0]).set(0, to);
				}
			}
		}
	}

	/**
	 * Chooses what a run outputs: the details alone when there are no totals; the totals alone for
	 * rollups, unaveraged, or for isNoDetails, after averaging; otherwise the details with a final
	 * {TOTAL: totals} row.
	 */
	private JSON getResult(JSONArray details, JSON totals) {
		if (totals == null || totals.isEmpty()) {
			return details;
		}
		if (isRollup) {
			return totals;
		}
		if (iAverages != null) {
			totals = doAverageJSON(totals);
		}
		if (isNoDetails) {
			return totals;
		}
		JSONObject total = new JSONObject();
		total.put("TOTAL", totals);
		details.add(total);
		return details;
	}

	/**
	 * Writes an attribute value for the current object, and does nothing for a propagated rollup.
	 * The value is first copied into the parent's sort key at iParentOrder, and when
	 * isGroup(parentBinding) is true the method stops there. With a countBinding the output is
	 * [value, count], the pair form that aggregateValue reads. Hidden attributes are recorded in
	 * the key but not output.
	 */
	protected void putAttrTo(Object from, Key key, Object value, JSON to, Binding parentBinding, Context context) {
		if (isPropagatedRollup){
			return;
		}
		if (key != null && iParentOrder != -1) {
			key.keys[iParentOrder] = value;
		}
		if (isGroup(parentBinding)) {
			return;
		}
		if (countBinding == null) {
			if (!isHidden){
				putTo(to, target, ordinal, value);
			}
		} else {
			JSONArray values = new JSONArray();
			values.add(value);
			values.add(countBinding.getter.get(from, context));
			if (!isHidden){
				putTo(to, target, ordinal, values);
			}
		}
	}

	/**
	 * Positional containers are padded with empty strings up to ordinal, and the value is set
	 * there; ordinal -1 appends. Example: size 1 and ordinal 3 add blanks at 1 to 3, then set 3.
	 * Objects store the value under target. Either way the stored element is read back and
	 * returned, and completeByKey keeps it as the group's container.
	 */
	private Object putTo(Object to, String target, int ordinal, Object value) {
		if (to instanceof JSONArray) {
			JSONArray toJSONArray = (JSONArray)to;
			for (int i = toJSONArray.size(), n = ordinal; i <= n; i++){
				toJSONArray.add(i, "");
			}
			if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1010L, "PUT ORDINAL " + ordinal + " TARGET " + target + " VALUE " + value + " TO: " + to, 10);
			if (ordinal != -1) {
				toJSONArray.set(ordinal, value);
				return toJSONArray.get(ordinal);
			}
			toJSONArray.add(value);
			return toJSONArray.get(toJSONArray.size() - 1);
		}
		putTo((JSONObject)to, target, value);
		return ((JSONObject)to).get(target);
	}

	private void putTo(JSONObject to, String target, Object value) {
		if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1011L, "PUT TARGET " + target +  " VALUE " + value + " TO: " + to, 10);
		to.put(target, value);
	}

	private void addTo(JSONArray to, Object value) {
		if (IS_LOG_EXECUTE) MessageController.log(FQCN, 1012L, "ADD VALUE " + value + " TO: " + to, 10);
		to.add(value);
	}

	/**
	 * A positional binding (ordinal other than -1) renders as an array, any other as an object.
	 */
	private JSON createJSON() {
		return (ordinal != -1) ? createJSONArray() : createJSONObject();
	}

	private JSONObject createJSONObject() {
		return new JSONObject();
	}

	private JSONArray createJSONArray() {
		return new JSONArray();
	}

	/**
	 * Appends a sort key for the next row, or returns null when the binding has no orders. ref is
	 * the list size before the add, which is the position the row takes in the result array. The
	 * slots start at each order's value, and putAttrTo may overwrite them.
	 */
	private Key addKey(List<Key> keys) {
		if (this.orders == null) {
			return null;
		}
		int nOrders = this.orders.length;
		Key key = new Key(nOrders, isDesc, getMinValues());
		key.keys= new Object[nOrders];
		key.setRef(keys.size());
		keys.add(key);
		for(int i = 0; i < nOrders; i++) {
			key.keys[i] = orders[i].value;
		}
		return key;
	}

	/**
	 * Appends chunk rows to result. With keys, a row whose key is found by binary search in
	 * resultKeys is skipped, and a row is added without any lookup when either list is missing or
	 * shorter than its index. Each added key gets a ref equal to its row's new position: with 4
	 * rows already in result, three new rows get 4, 5 and 6.
	 */
	private void mergeJSONArrays(List<Key> chunkKeys, JSONArray chunk, List<Key> resultKeys, JSONArray result) {
		int shift = result.size();
		int k = 0;
		for(int i = 0, n = chunk.size(); i < n; i++) {
			if (resultKeys == null || chunkKeys == null || resultKeys.size() <= i || chunkKeys.size() <= i || Collections.binarySearch(resultKeys, chunkKeys.get(i)) < 0) {
				result.add(chunk.get(i));
				if (chunkKeys != null) {
					int ref = shift + k++;
					chunkKeys.get(i).setRef(ref);
					resultKeys.add(chunkKeys.get(i));
				}
			}
		}
	}

	/**
	 * Builds the rows in key order from each key's ref, keeping only the first top rows when top
	 * is positive. Each ref is then reset to the row's new position, so later slices of the keys
	 * index this array.
	 */
	private JSONArray getByKeys(Key[] keys, JSONArray original, boolean isReorder) {
		if (keys == null) {
			return original;
		}
		JSONArray result = createJSONArray();
		for(int n = keys.length, i = 0; i < n; i++) {
			if (top <= 0 || i < top) {
				result.add(original.get(keys[i].getRef()));
				keys[i].setRef(i);
				if (IS_LOG_ORDER) MessageController.log(FQCN, 1013L, (isReorder ? "REORDERED " : " INCLUDED ") + Arrays.toString(keys[i].keys) + " " + result.get(i), 10);
			}
		}
		return result;
	}

	/**
	 * Totals the run, then folds those totals into the running totals of each enclosing level that
	 * keeps totals, from nGroups-2 down to -1. Level -1 is the bottom container, keyed by target.
	 * The run's own level gets its totals through getResult instead.
	 */
	private JSON aggregateJSON(JSONArray details, Key[] keys, Stack<JSON[]> jsonGroups) {
		JSON totals = aggregateJSON(details);
		for (int iGroup = nGroups - 2; iGroup >= -1; iGroup--){
			if (totals != null && ((iGroup >= 0 && orders[iGroup].isTotal) || ((iGroup == -1 && isRollup) ||  grandOrder != null && grandOrder.isTotal))) {
				aggregateGroupToJSON(jsonGroups.get(iGroup + 1), totals, iGroup == -1 ? target : orders[iGroup].getHeader(keys[0].keys[iGroup]));
			}
		}
		return totals;	
	}

	/**
	 * Returns null unless totals or a rollup are wanted. Otherwise folds every row into one
	 * object, or into one array for positional bindings.
	 */
	private JSON aggregateJSON(JSONArray details) {
		if (!isTotal && !isRollup) {
			return null;
		}
		JSON totals = ordinal == -1 ? new JSONObject() : new JSONArray();
		for(Object values : details) {
			aggregateJSON(values, totals);
		}
		return totals;
	}

	private void aggregateJSON(Object values, Object totals) {
		if (IS_LOG_AGGREGATE) MessageController.log(FQCN, 1014L, "    START AGGREGATE " + values + " " + totals, 10);
		if (ordinal == -1) {
			aggregateJSONObject((JSONObject)values, (JSONObject)totals, true);
		} else {
			aggregateJSONArray((JSONArray)values, (JSONArray)totals);
		}
		if (IS_LOG_AGGREGATE) MessageController.log(FQCN, 1015L, "    END AGGREGATE " + values + " " + totals, 10);
	}

	/**
	 * A composite attribute with a single child is totalled by that child. Counts are added up
	 * rather than counted when the values are already aggregated (isDetailValues false) or
	 * isDBTotal is set. Example: group counts 3 and 2 give 5 in the enclosing total, not 2.
	 */
	private void aggregateJSONObject(JSONObject values, JSONObject totals, boolean isDetailValues) {
		if (totalBindings == null) {
			return;
		}
		for(int i = 0; i < totalBindings.length; i++) {
			Binding totalBinding = totalBindings[i].isAttr && totalBindings[i].bindings != null && totalBindings[i].bindings.length == 1 ? totalBindings[i].bindings[0] : totalBindings[i];
			String target = totalBinding.target;
			totals.put(target, aggregateValue(values.get(target), totals.get(target), (AggregateFunction.count == totalBinding.aggregateFunction) && (!isDetailValues || isDBTotal) ? AggregateFunction.sum : totalBinding.aggregateFunction, values, target, -1));
		}
	}

	/**
	 * Positional form, where each total binding's ordinal indexes both values and totals. Rows
	 * shorter than the ordinal are skipped, and totals is padded with empty strings up to it.
	 */
	private void aggregateJSONArray(JSONArray values, JSONArray totals) {
		if (totalBindings == null) {
			return;
		}
		for(int i = 0; i < totalBindings.length; i++) {
			int index = totalBindings[i].ordinal; 
			if (index < values.size()) {
				for (int j = totals.size(); j <= index; j++) {
					totals.add("");
				}
				totals.set(index, aggregateValue(values.get(index), totals.get(index), totalBindings[i].aggregateFunction, values, null, index));
			}
		}
	}

	/**
	 * jsonGroup[1] is created on first use and keyed by group name, and the run's totals are
	 * folded into the entry for that name.
	 */
	private void aggregateGroupToJSON(JSON[] jsonGroup, JSON totals, String name) {
		JSON json;
		if (jsonGroup[1] != null) {
			json = jsonGroup[1];
		} else {
			jsonGroup[1] = json = new JSONObject();
		}
		JSONObject groupTotals = (JSONObject)json;
		if (ordinal != -1) {
			JSONArray groupTotalsByKey = (JSONArray)groupTotals.get(name);
			if (groupTotalsByKey == null) {
				groupTotalsByKey = new JSONArray();
			}
			aggregateJSONArray((JSONArray)totals, groupTotalsByKey);
			groupTotals.put(name, groupTotalsByKey);
		} else {
			JSONObject groupTotalsByKey = (JSONObject)groupTotals.get(name);
			if (groupTotalsByKey == null) {
				groupTotalsByKey = new JSONObject();
			}
			aggregateJSONObject((JSONObject)totals, groupTotalsByKey, false);
			groupTotals.put(name, groupTotalsByKey);
		}
	}

	/**
	 * Replaces each group's [sum, count] pairs with averages before TOTAL is written.
	 */
	private void averageJSON(JSON totalsWrapper) {
		for(Object key : ((JSONObject)totalsWrapper).keySet()) {
			JSON totals = (JSON)((JSONObject)totalsWrapper).get(key);
			doAverageJSON(totals);
			((JSONObject)totalsWrapper).put(key, totals);
		}
	}

	/**
	 * Averages in place and returns the same totals object.
	 */
	private JSON doAverageJSON(JSON totals) {
		if (IS_LOG_AGGREGATE) MessageController.log(FQCN, 1016L, "    START AVERAGE " + totals, 10);
		if (ordinal == -1) {
			averageJSONObject((JSONObject)totals);
		} else {
			averageJSONArray((JSONArray)totals);
		}
		if (IS_LOG_AGGREGATE) MessageController.log(FQCN, 1017L, "    END AVERAGE " + totals, 10);
		return totals;
	}

	/**
	 * Only total bindings listed in iAverages are touched. Missing or blank totals are skipped,
	 * and a value that is not a pair is kept.
	 */
	private void averageJSONObject(JSONObject totals) {
		int nAverages = iAverages.length;
		for (int iAverage = 0; iAverage < nAverages; iAverage++) {
			int iTotal = iAverages[iAverage];
			String target = totalBindings[iTotal].target;
			Object total = totals.get(target);
			if (total == null || "".equals(total)) {
				continue;
			}
			totals.put(target, total instanceof JSONArray ? getAverage((JSONArray)total) : total);
		}
	}

	/**
	 * Same as averageJSONObject for positional totals; ordinals beyond the end of the totals array
	 * are skipped.
	 */
	private void averageJSONArray(JSONArray totals) {
		int nAverages = iAverages.length;
		for (int iAverage = 0; iAverage < nAverages; iAverage++) {
			int iTotal = iAverages[iAverage];
			int ordinal = totalBindings[iTotal].ordinal;
			if (ordinal < totals.size()) {
				Object total = totals.get(ordinal);
				if (total == null || "".equals(total)) {
					continue;
				}
				totals.set(ordinal, total instanceof JSONArray ? getAverage((JSONArray)total) : total);
			}
		}
	}

	/**
	 * Folds one value into a running total, and a null value leaves the total unchanged. A [value,
	 * count] pair is split, and a plain value counts as 1. The first value starts the total:
	 * itself, 1 for count, or a [value, count] pair for avg. Later values are summed, compared or
	 * counted, and avg adds both parts: 4 then 6 gives [4, 1], then [10, 2]. For avg, the row's
	 * cell is overwritten with the plain value.
	 */
	private static Object aggregateValue(Object value, Object total, AggregateFunction aggregateFunction, JSON values, String target, int index) {
		if (value == null) {
			return total;
		}
		boolean isAvg = aggregateFunction == AggregateFunction.avg;
		Object averageValue;
		Object count;
		if (value instanceof JSONArray) {
			averageValue = ((JSONArray)value).get(0);
			count = ((JSONArray)value).get(1);
		} else {
			averageValue = value;
			count = (long)1;
		}
		if (total == null || "".equals(total)) {
			if (!isAvg) {
				return aggregateFunction != AggregateFunction.count ? value : ((Integer)(value != null ? 1 : 0));
			}
			JSONArray totalJSON = new JSONArray();
			totalJSON.add(averageValue);
			totalJSON.add(count);
			setAverageValue(values, averageValue, target, index);
			return totalJSON;
		}
		if (isAvg) {
			((JSONArray)total).set(0, aggregateValue(averageValue, ((JSONArray)total).get(0), AggregateFunction.sum, values, target, index));
			((JSONArray)total).set(1, aggregateValue(count, ((JSONArray)total).get(1), AggregateFunction.sum, values, target, index));
			setAverageValue(values, averageValue, target, index);
			return total;
		}
		boolean isMin;
		return aggregateFunction == AggregateFunction.sum ? sum(value, total) :
			(isMin = aggregateFunction == AggregateFunction.min) || aggregateFunction == AggregateFunction.max ? 
					minMax(value, total, isMin) :
						aggregateFunction == AggregateFunction.count ? (value != null ? ((Integer)total) + 1 : total) :
							error(aggregateFunction);
	}

	/**
	 * A target names a JSONObject cell; a null target means a positional JSONArray at index.
	 */
	private static void setAverageValue(JSON values, Object value, String target, int index) {
		if (target != null) {
			((JSONObject)values).put(target, value);
		} else {
			((JSONArray)values).set(index, value);
		}
	}

	/**
	 * Adds by the value's type: BigDecimal, Long (an Integer total is widened), Integer, and the
	 * smaller integral types. A null or empty total yields the value, and a null or empty value
	 * yields the total. Other value types throw UnsupportedOperationException, and a
	 * ClassCastException is printed and rethrown.
	 */
	public static Object sum(Object value, Object total) {
		if(total == null || "".equals(total)) {
			return value;
		}
		if (value == null || "".equals(value)) {
			return total;
		}
		try {
			return (value instanceof BigDecimal) ? ((BigDecimal)total).add((BigDecimal)value) :
				(value instanceof Long) ? ((total instanceof Integer ? new Long(((Integer)total)) : (Long)total) + (Long)value) :
					(value instanceof Integer) ? (Integer)total + (Integer)value :
						(value instanceof Short) ? (Integer)total + (Short)value : 
							(value instanceof Byte) ? (Short)total + (Byte)value : error(value) ;
		} catch(ClassCastException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Compares Strings and BigDecimals with compareTo and the integral types with <; other types
	 * throw UnsupportedOperationException.
	 */
	private static Object minMax(Object value, Object total, boolean isMin) {
		try {
			return (value instanceof String) ? minMax(value, total, isMin, ((String)value).compareTo((String)total)) :
				(value instanceof BigDecimal) ? minMax(value, total, isMin, ((BigDecimal)value).compareTo((BigDecimal)total) ) :
					(value instanceof Long) ? minMax(value, total, isMin, ((Long)value < (Long)total ? -1 : 0)) :
						(value instanceof Integer) ? minMax(value, total, isMin, ((Integer)value < (Integer)total ? -1 : 0)) : 
							((value instanceof Short) ? minMax(value, total, isMin, ((Short)value < (Short)total ? -1 : 0)) : 
								(value instanceof Byte) ? minMax(value, total, isMin, ((Byte)value < (Byte)total ? -1 : 0)) : 
									error(value));
		} catch(ClassCastException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * A negative compareResult means value is smaller, so min keeps value and max keeps total.
	 * Otherwise min keeps total and max takes value, so on a tie max gets value. Example: min of 3
	 * against 5 gives 3.
	 */
	private static Object minMax(Object value, Object total, boolean isMin, int compareResult) {
		return compareResult < 0 ? isMin ? value : total : isMin ? total : value;
	}

	/**
	 * Always throws, for value types no aggregate handles; it never returns.
	 */
	private static Object error(Object value) {
		throw new UnsupportedOperationException("sjr TODO " + value.getClass().getName());
	}

	/**
	 * Always throws, for aggregate functions that aggregateValue does not handle.
	 */
	private static Object error(AggregateFunction aggregateFunction) {
		throw new UnsupportedOperationException("sjr TODO " + aggregateFunction.name());
	}

	/**
	 * Divides the summed first element, widened to BigDecimal, by the count in the second element:
	 * [10, 2] gives 5.
	 */
	private static Object getAverage(JSONArray values) {
		Object value = values.get(0);
		BigDecimal sum = (value instanceof Long) ? new BigDecimal((Long)value) :
			(value instanceof Integer) ?  new BigDecimal((Integer)value) :
				(value instanceof Short) ?  new BigDecimal((Short)value) : 
					(value instanceof Byte) ?  new BigDecimal((Byte)value) : (BigDecimal)value;  
					BigDecimal count = new BigDecimal(values.getLong(1));
					return sum.divide(count, sum.scale() + 2);
	}
}
