/*
 * Holds one data-API definition: a source query, target queries chosen by CASE parameters, option
 * and parameter details, plus transient caches that init rebuilds after lookup or deserialization.
 * getQuery picks a target query by matching named parameter values against tgtQueryMap and, when
 * options exist, substitutes option placeholders once and caches the results. Row-type bindings
 * registered with addSQLRowType are turned by initSQLRowType into option value definitions,
 * gathered from each binding, its container tag and its owner bindings, with one cache entry per
 * binding. processExternalParams applies the supertype container rules, then splits caller
 * parameters into plain parameters and option selections and returns both with a DAPIContext.
 */
package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.dapiService.DAPIService;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.cache.UserCache;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.dao.OptionFilter;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.shared.context.ContextAccessor;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

public class DAPI implements DAPIService.IDAPI

{

private static final long serialVersionUID = 1L;

/**
 * Source name passed with every MessageController.log call of this class.
 */
private static final String FQCN = DAPI.class.getName();

//-----------------------------------------------------

public static boolean IS_DEMARCATE_FILTER_OPTION_CRITERIA;

//------------------------------------------------------------------------------

public String name;

private String summary;
private String description;

public String srcQuery;
public String[] tgtQueries;

public String[] tgtQueryMapParamNames;
public String[][] tgtQueryMap;

public String     rootDomTypeName;

private String persistenceUnitName;

/**
 * The same option details are indexed twice: by the option's parameter name as callers pass it,
 * and by the option's type name.
 */
public Map<String, DAPIOptionDetails> optionDetailsByOptionName = new HashMap<java.lang.String, DAPIOptionDetails>();
public Map<String, DAPIOptionDetails> optionDetailsByOptionDomTypeName = new HashMap<java.lang.String, DAPIOptionDetails>();

public   Set<String>                                                 optionTypeDomNames = new HashSet<String>();
public Map<Object, String[]>                                         headerParamNamesByParamValue = new java.util.HashMap<Object, String[]>();
public Map<String, DAPIParamDetails>  paramDetailsByParamName = new HashMap<java.lang.String, DAPIParamDetails>();

//------------------------------------------------------------------------------

private transient String[]                                             universalQueries;

/**
 * These transient caches are not serialized; init replaces them with empty maps, which is why
 * readObject calls init.
 */
private transient Map<Integer, Binding>                                    bindingsByIRowType;
private transient Map<Binding, Map<String, Object[]>>  optionValuesByBindingAndOptionDomTypeName;
protected transient Map<Integer, Map<String, DAPIOptionDetails.OptionValueDef[]>>             optionValueDefsByIRowTypeAndOptionType;

private transient MetamodelHelper.EntityTypeExt     supertype;

/**
 * Set by init to the key of a parameter whose init returns true while UserCache.IS_ENABLE is on;
 * with several such keys the last in map iteration order wins.
 */
public transient String supertypeIdParamName;

private transient Map<String, Integer>                             iAttrsByName;

private transient String SQLParamQuery;

//------------------------------------------------------------------------------

public static DAPI getDapi
(
String  query,
boolean isSdmRequired
)

	{
	// init runs on every lookup, so the returned instance starts with empty binding and option
	// caches and row types must be registered again afterwards.
	DAPI dapi = DAPIManager.getDapi(query, isSdmRequired);

	dapi.init();

	return dapi;
	}


//---------------

public void init()

	{
	MetamodelHelper.DomTypeExt rootDomType = rootDomTypeName != null ? MetamodelHelper.getDomType(rootDomTypeName) : null;

	// A supertype is resolved only for a mapped-superclass root type with a supertype association;
	// otherwise it stays null and getUseExternalParams returns caller parameters unchanged.
	if (rootDomType instanceof MetamodelHelper.MappedSuperclassTypeExt)
		{
		Attribute<?, ?> supertypeAssoc = ((MetamodelHelper.MappedSuperclassTypeExt) rootDomType).supertypeAssoc;

		if (supertypeAssoc != null)

			supertype = MetamodelHelper.getEntityType(supertypeAssoc);
		}

	// Each parameter's init runs whether or not the cache flag is on; only the recorded key
	// depends on both conditions.
	if (paramDetailsByParamName != null)

		for (Map.Entry<String, DAPIParamDetails> entry : paramDetailsByParamName.entrySet())

			if (entry.getValue().init())

			if (UserCache.IS_ENABLE)

				supertypeIdParamName = entry.getKey();

	// Runs before the log call so the logged option set already shows the expanded value lists.
	initOptionDetailsWithAllValues();

	if (Binding.IS_LOG)

		MessageController.log (FQCN, 1003L, toString(), 10);

	bindingsByIRowType = new HashMap<Integer, Binding>();
	optionValuesByBindingAndOptionDomTypeName = new HashMap<Binding, Map<String, Object[]>>();
	optionValueDefsByIRowTypeAndOptionType = new HashMap<Integer, Map<String, DAPIOptionDetails.OptionValueDef[]>>();
	iAttrsByName = new HashMap<String, Integer>();
	}



/**
 * For options marked isAllValues, the declared values are replaced by every value of the option's
 * filter-option type for each dom type the option covers, skipping duplicates: dom types A with
 * X,Y and B with Y,Z give X,Y,Z.
 */
private void initOptionDetailsWithAllValues()

	{

	for (DAPIOptionDetails optionDetails : optionDetailsByOptionName.values())

		if (optionDetails.isAllValues)
			{
			// Cleared so the list is rebuilt only from the type's own values.
			optionDetails.optionValues = null;

			for (String domTypeName : optionDetails.domTypeNames)

				for (Object optionValue : DAPIBuilder.getValues
				(
				FilterOptionHandler.getFilterOptionTypeByNameAndDomJavaType
				(
				optionDetails.optionTypeDomName,
				MetamodelHelper.getDomType(domTypeName).getJavaType()
				),
				optionDetails.optionTypeDomName
				)
				)

					if (!DAPIOptionDetails.isOptionValueExists(optionValue, optionDetails.optionValues))

					optionDetails.optionValues = ArrayUtil.appendElement(Object.class, optionDetails.optionValues, optionValue);
			}

	}


//---------------

public boolean hasOption
(
String optionTypeDomName
)

	{
	return optionTypeDomNames.contains(optionTypeDomName);
	}



public boolean hasOptionValue
(
String optionTypeDomName,
Object optionValue
)

	{
	DAPIOptionDetails optionDetails = optionDetailsByOptionDomTypeName.get(optionTypeDomName);

	// An unknown option type counts as not having the value.
	return optionDetails != null? optionDetails.hasOptionValue(optionValue) : false;
	}



//---------------
public String getSrcQuery()

	{
	return srcQuery;
	}


/**
 * Without options the raw target query is returned; otherwise every query is composed on the first
 * call and the cached array is reused afterwards.
 */
public String getQuery
(
Object[][] params
)

	{
	int iQuery = getIQuery(params);

	if (optionDetailsByOptionName.isEmpty())

		return tgtQueries[iQuery];

	if (universalQueries == null)

		composeQueries();

	return universalQueries[iQuery];
	}



/**
 * Example: with names mode and lang, params MODE=1 and lang=en give keys ["1","en"], and the index
 * of the tgtQueryMap row equal to that array is returned. Names match without regard to case,
 * other params are skipped, and a repeated name keeps its last value.
 */
private int getIQuery
(
Object[][] params
)

	{
	// No CASE parameters means a single target query at index 0.
	if (tgtQueryMapParamNames == null)

		return 0;

	int nKeys = tgtQueryMapParamNames.length;

	String[] keys = new String[nKeys];

	for (Object[] param : params)
		{
		int iKey = -1;

		for (int i = 0; i < nKeys; i++)

			if (param[0] instanceof String && tgtQueryMapParamNames[i].equalsIgnoreCase((String) param[0]))
				{
				iKey = i;

				break;
				}

		if (iKey != -1)

			// converting to a string makes the comparison with the map keys uniform
			keys[iKey] = String.valueOf(param[1]);
		}

	// A CASE parameter that was not supplied leaves null in its slot, so only a row holding null
	// there can match; otherwise the exception below is thrown.
	int nQueries = tgtQueryMap.length;

	for (int iQuery = 0; iQuery < nQueries; iQuery++)

		if (Arrays.equals(tgtQueryMap[iQuery], keys))

		return iQuery;

	throw new IllegalArgumentException("Not all CASE keys are specified");
	}



private void composeQueries()

	{
	// Works on a copy so tgtQueries keeps the unsubstituted text.
	universalQueries = Arrays.copyOf(tgtQueries, tgtQueries.length);

	int nQueries = tgtQueries.length;

	for (int iQuery = 0; iQuery < nQueries; iQuery++)

		composeQuery(iQuery);
	}



private void composeQuery
(
int iQuery
)

	{
	for (DAPIOptionDetails optionDetails : optionDetailsByOptionName.values())

		universalQueries[iQuery] = substituteOption(universalQueries[iQuery], optionDetails.paramName, optionDetails.getOptionValues());

	if (Processor.IS_LOG)

		for (String universalQuery : universalQueries)

			MessageController.log(FQCN, 1000L, "DAPI UNIVERSAL QUERY " + universalQuery, 10);
	}



private String substituteOption
(
String query,
Object paramName,
Object[] optionValues
)

	{
	// The placeholder is the lower-cased option name in braces, and every occurrence is replaced
	// with the lower-cased values separated by spaces: option Region with EU and US turns {region}
	// into "eu us".
	return query.replace("{" + getOptionName(paramName).toLowerCase() + "}", getValueString(optionValues));
	}



public static String getOptionName
(
Object paramName
)

	{
	// Accepts a filter option, whose name is used, or a plain string; any other type fails the
	// cast.
	return (paramName instanceof IFilterOption) ? ((IFilterOption) paramName).getName() : (String) paramName;
	}



private String getValueString
(
Object[] optionValues
)

	{
	StringBuilder b = new StringBuilder();

	for (Object optionValue : optionValues)

		{
		if (b.length() > 0)

			b.append(" ");

		b.append(getOptionName(optionValue).toLowerCase());
		}

	return b.toString();
	}



public boolean isOption
(
String paramName
)

	{
	return optionDetailsByOptionName.containsKey(paramName);
	}



public Object convertParamValue
(
Object[] param
)

	{
	// The value is returned unchanged.
	return param[1];
	}



//---------------
public void addSQLRowType
(
int     iRowType,
Binding binding
)

	{
	// The map exists only after init, and entries must be added before initSQLRowType reads them.
	bindingsByIRowType.put(iRowType, binding);
	}



public void initSQLRowType()

	{
	for (Map.Entry<Integer, Binding> entry : bindingsByIRowType.entrySet())
		{
		int iRowType = entry.getKey();
		Binding binding = entry.getValue();

		initOptionValues(iRowType, binding);
		}

	}



private void initOptionValues
(
int     iRowType,
Binding binding
)

	{
	// The builder is allocated only when logging is on, since the helper writes to it only in that
	// case.
	StringBuilder b = Binding.IS_LOG? new StringBuilder() : null;

	Map<String, DAPIOptionDetails.OptionValueDef[]> optionValueDefsByOptionType = initOptionValues(binding, b);

	if (Binding.IS_LOG)

		MessageController.log(FQCN, 1001L, "DAPI ROW TYPE " + iRowType + " OPTION VALUES " + b.toString(), 10);

	optionValueDefsByIRowTypeAndOptionType.put(iRowType, optionValueDefsByOptionType);
	}



// called by initOptionValues
private Map<String, DAPIOptionDetails.OptionValueDef[]> initOptionValues
(
Binding        binding,
StringBuilder b
)

	{
	// Each option type's values become OptionValueDefs; values without a definition are dropped,
	// and types with no definitions left are omitted.
	Map<String, DAPIOptionDetails.OptionValueDef[]> optionValueDefsByOptionType = new HashMap<String, DAPIOptionDetails.OptionValueDef[]>();

	Map<String, Object[]> optionValuesByOptionDomTypeName = getOptionValues(binding);

	// A binding without a target yields an empty map.
	if (optionValuesByOptionDomTypeName == null)

		return optionValueDefsByOptionType;

	for (Map.Entry<String, Object[]> optionValueEntry : optionValuesByOptionDomTypeName.entrySet())

		{
		String optionTypeDomName = optionValueEntry.getKey();
		Object[] optionValues = optionValueEntry.getValue();

		DAPIOptionDetails.OptionValueDef[] optionValueDefs = null;

		for (Object optionValue : optionValues)

			{
			DAPIOptionDetails.OptionValueDef optionValueDef = DAPIOptionDetails.OptionValueDef.getOptionValueDef
			(
			optionTypeDomName,
			optionValue,
			this
			);

			if (optionValueDef != null)

				optionValueDefs = ArrayUtil.appendElement(DAPIOptionDetails.OptionValueDef.class, optionValueDefs, optionValueDef);
			}

		if (optionValueDefs == null)

			continue;

		optionValueDefsByOptionType.put(optionTypeDomName, optionValueDefs);

		// Only types that kept definitions are logged, but with their raw values.
		if (Binding.IS_LOG)

			{
			if (b.length() > 0)

				b.append("; ");

			b.append(optionTypeDomName).append(":").append(Arrays.toString(optionValues));
			}
		}

	return optionValueDefsByOptionType;
	}



// called by initOptionValues
private Map<String, Object[]> getOptionValues
(
Binding binding
)

	{
	// A binding without a target contributes no option values, not even from its owners.
	if (binding.target == null)

		return null;

	// Results are cached per binding, so an owner shared by several bindings is computed once.
	Map<String, Object[]> optionValuesByOptionDomTypeName = optionValuesByBindingAndOptionDomTypeName.get(binding);

	if (optionValuesByOptionDomTypeName != null)

		return optionValuesByOptionDomTypeName;

	optionValuesByOptionDomTypeName = new HashMap<String, Object[]>();

	if (binding.filterOptions != null)

		for (IFilterOption filterOption : binding.filterOptions)

			{
			// Values are grouped under the canonical type name of each filter option, in binding
			// order.
			String optionTypeDomName = PathNameUtil.getCanonicalName
			(
			ServiceMetamodelHelper.getFilterOptionTypeNameByFilterOption(filterOption)
			);

			optionValuesByOptionDomTypeName.put
			(
			optionTypeDomName,
			ArrayUtil.appendElement
			(
			Object.class,
			optionValuesByOptionDomTypeName.get(optionTypeDomName),
			filterOption
			)
			);
			}

	// don't add the container if the option was directly specified
	if (optionTypeDomNames.contains("CONTAINER"))

		return optionValuesByOptionDomTypeName;

	// The container named by the dom type's tag is added to any CONTAINER values, and the array is
	// sorted so its order does not follow insertion.
	String tagName = binding.getDomType().tagName;

	if (tagName != null)

		{
		Object[] optionValues = ArrayUtil.appendElement(Object.class, optionValuesByOptionDomTypeName.get("CONTAINER"), ServiceMetamodelHelper.getContainerName(tagName));

		if (optionValues != null)

			Arrays.sort(optionValues);

		optionValuesByOptionDomTypeName.put("CONTAINER", optionValues);
		}

	// The owner is the parent binding, else the ancestor query binding; its values already include
	// its own owners', so a binding inherits every ancestor's option values.
	Binding ownerBinding = binding.parentBinding != null? binding.parentBinding : binding.ancestorQueryBinding;

	if (ownerBinding != null)

		optionValuesByOptionDomTypeName = mergeOptionValues(optionValuesByOptionDomTypeName, getOptionValues(ownerBinding));

	// Stored after the merge so cached entries already include inherited values.
	optionValuesByBindingAndOptionDomTypeName.put(binding, optionValuesByOptionDomTypeName);

	return optionValuesByOptionDomTypeName;
	}



// called by getOptionValues
private Map<String, Object[]> mergeOptionValues
(
Map<String, Object[]> toOptionValuesByOptionType,
Map<String, Object[]> fromOptionValuesByOptionType
)

	{
	// Merges per option type into the first map: values are unioned by equals, and types present
	// only in the source are added. Example: CONTAINER [a] merged with CONTAINER [a,b] and LANG
	// [en] gives CONTAINER [a,b] and LANG [en].
	if (fromOptionValuesByOptionType == null)

		return toOptionValuesByOptionType;

	if (toOptionValuesByOptionType == null)

		{
		// Arrays are cloned so the new map does not share the owner's cached arrays.
		toOptionValuesByOptionType = new HashMap<String, Object[]>();

		for (Map.Entry<String, Object[]> entry : fromOptionValuesByOptionType.entrySet())

			toOptionValuesByOptionType.put(entry.getKey(), entry.getValue().clone());

		return toOptionValuesByOptionType;
		}

	for (Map.Entry<String, Object[]> entry : fromOptionValuesByOptionType.entrySet())

		{
		Object[] toOptionValues = toOptionValuesByOptionType.get(entry.getKey());
		Object[] fromOptionValues = entry.getValue();

		int nTo = toOptionValues != null? toOptionValues.length : 0;

		boolean isFound;

		int nFrom = fromOptionValues.length;

		for (int iFrom = 0; iFrom < nFrom; iFrom++)

			{
			Object from = fromOptionValues[iFrom];

			isFound = false;

			for (int iTo = 0; iTo < nTo; iTo++)

				if (from.equals(toOptionValues[iTo]))

				{
				isFound = true;

				break;
				}

			if (!isFound)

				toOptionValues = ArrayUtil.appendElement(Object.class, toOptionValues, from);
			}

		toOptionValuesByOptionType.put(entry.getKey(), toOptionValues);
		}

	return toOptionValuesByOptionType;
	}



/**
 * Returns two elements: the plain parameters, or null, and the context. Integer-keyed parameters
 * and names that are not options pass through; option parameters become values plus a per-option
 * presence flag.
 */
public Object[] processExternalParams
(
Object[][] externalParams
)

	{
	DAPIContext dapiContext = new DAPIContext(this);

	externalParams = getUseExternalParams(externalParams, dapiContext);

	// When the supertype checks yield no parameters, only the context is returned.
	if (externalParams == null)

		return new Object[]{null, dapiContext};

	int nOptions = optionDetailsByOptionName.size();

	boolean[] hasOptionValues = new boolean[nOptions];

	String[]   optionValues = null;

	Object[][]  useExternalParams = null;

	for (Object[] externalParam : externalParams)
		{
		if (externalParam[0] instanceof Integer || !isOption((String) externalParam[0]))

			useExternalParams = ArrayUtil.appendElement(Object[].class, useExternalParams, externalParam);

		else

			optionValues = processOption(externalParam, optionValues, hasOptionValues);
		}

	// An empty flag array, meaning no options, is passed as null.
	dapiContext.init(optionValues, hasOptionValues.length != 0? hasOptionValues : null);

	return new Object[]{useExternalParams, dapiContext};
	}



// check if the supertype applies to the db and only one of the containers corresponds to the supertype ID
private Object[][] getUseExternalParams
(
Object[][] externalParams,
DAPIContext dapiContext
)

	{
	// With a supertype, default options are added first and ids by tag are computed. If the
	// supertype-id parameter names a container, CONTAINER options for other containers are
	// dropped: id resolving to c1 with CONTAINER=c1 and CONTAINER=c2 keeps only c1, and having no
	// match throws.
	if (supertype == null)

		return externalParams;

	externalParams = ensureSupertypeOptions(externalParams);

	if (externalParams == null)

		return null;

	dapiContext.idsByTag = ContextAccessor.getIdsByTag(supertype, externalParams, this);

	String useContainerName = getContainerName(externalParams);

	if (useContainerName == null)

		return externalParams;

	boolean hasUseContainerName = false;

	Object[][] useExternalParams = null;

	for (Object[] externalParam : externalParams)

		{
		if (!(externalParam[0] instanceof Integer) && isOption((String) externalParam[0]) && "CONTAINER".equalsIgnoreCase((String) externalParam[0]))

			if (!useContainerName.equalsIgnoreCase((String) externalParam[1]))

				continue;

			else

			hasUseContainerName = true;

		useExternalParams = ArrayUtil.appendElement(Object[].class, useExternalParams, externalParam);
		}

	if (!hasUseContainerName)

		assertExternalParamError("Wrong " + supertypeIdParamName);

	return useExternalParams;
	}



// add the default supertype option values, if not provided by the caller.
private Object[][] ensureSupertypeOptions
(
Object[][] externalParams
)

	{
	// For each filter-option type of the supertype that has defaults and a matching option here,
	// appends parameter name with the default option name unless the caller already passed that
	// name, matched without regard to case.
	for (Iterator iterator = FilterOptionHandler.getFilterOptionTypesExt(supertype.javaType).iterator(); iterator.hasNext();)
		{
		FilterOptionType filterOptionType = (FilterOptionType) iterator.next();

		OptionFilter.OptionFilters defaultOptionFilters = filterOptionType.getDefaultOptionFilters();

		if (defaultOptionFilters == null)

			continue;

		DAPIOptionDetails optionDetails = optionDetailsByOptionDomTypeName.get
		(
		PathNameUtil.getCanonicalName(filterOptionType.getFilterOptionJavaType().getSimpleName())
		);

		if (optionDetails == null)

			continue;

		String paramName = optionDetails.paramName;

		if  (!hasParamName(paramName, externalParams))

			externalParams = ArrayUtil.appendElement
			(
			Object[].class,
			externalParams,
			new Object[]{paramName, defaultOptionFilters.getFilterOption().getName()}
			);
		}

	return externalParams;
	}



private boolean hasParamName
(
String       paramName,
Object[][] externalParams
)

	{
	for (Object[] externalParam : externalParams)

		if (externalParam[0] instanceof String && paramName.equalsIgnoreCase((String) externalParam[0]))

		return true;

	return false;
	}



// called by getUseExternalParams
private String getContainerName
(
Object[][] externalParams
)

	{
	// Returns null when no supertype-id parameter is configured or supplied, and throws when the
	// supplied id maps to no tag; the name match here is case-sensitive.
	if (supertypeIdParamName == null)

		return null;

	for (Object[] externalParam : externalParams)

		if (supertypeIdParamName.equals(externalParam[0]))
			{
			String tagName = ContextAccessorUtil.getTagName(supertype.typeName, externalParam[1]);

			if (tagName == null)

				assertExternalParamError("Container not found");

			return ServiceMetamodelHelper.getContainerName(tagName);
			}

	return null;

	}



private void assertExternalParamError
(
String text
)

	{
	throw new IllegalArgumentException(text);
	}



// called by processExternalParams
private String[] processOption
(
Object[]                param,
String[]  optionValues,
boolean[]             hasOptionValues
)

	{
	// Marks the option's index as present and appends the value, so a repeated option parameter
	// adds several values; callers pass only names that isOption accepts.
	DAPIOptionDetails optionDetails = optionDetailsByOptionName.get(param[0]);

	hasOptionValues[optionDetails.iOption] = true;

	return optionDetails != null? ArrayUtil.appendElement(String.class, optionValues, (String) param[1]) : optionValues;
	}



// called at deserialization
private void readObject
(
ObjectInputStream in
) throws IOException, ClassNotFoundException

	{
	// Default fields are read first because init builds the transient caches from them.
	in.defaultReadObject();

	init();
	}



@Override
public String toString ()

	{return new StringBuilder
	("DAPI")

	 .append(":\n").append("    ")

	.append("name=").append(name)

	 .append("\n ").append("    ")

	 .append("summary=").append(summary)

	 .append("\n ").append("    ")

	 .append("description=").append(description)

	 .append("\n").append("    ")

	 .append("srcQuery=").append(srcQuery)

	 .append("\n ").append("    ")

	 .append("tgtQuery=").append(Arrays.toString(tgtQueries)).append("\n")

	 .append("    ")

	 .append("optionSet=").append(optionDetailsByOptionName).append("\n")

	 .append("    ")

	 .append("persistenceUnitName=").append(persistenceUnitName)

	 .toString();

	}



//---------------

public static class ProjectionDetails extends VariableDetails

	{

	private static final long serialVersionUID = 1L;

	}



/**
 * Empty serializable base of ProjectionDetails.
 */
public static abstract class VariableDetails
implements Serializable

	{

	private static final long serialVersionUID = 1L;

	}



/**
 * Returns the map created by init itself, so changes by callers are seen by this instance.
 */
public Map<java.lang.String, Integer> getIAttrMap() {

	return iAttrsByName;
}
}
