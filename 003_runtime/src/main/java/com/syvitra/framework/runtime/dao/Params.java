/*
 * Binds query parameters, either onto a JPA Query or into a plain Object[] "value cache" array
 * whose slots follow the rows of getValueParamDetails(). There are four kinds of parameters:
 * internal ones given in request order, external ones given by name or by ordinal, derived ones
 * resolved per ParamCategory, and an optional ancestor-ids parameter. The public and protected
 * entry points first normalize the external values, then route each value through setExternalParm
 * or getValue, and finally bind it with setParameter. When the external value for a parameter is
 * null, setExternalParm and processParameterValues can instead rewrite " = :name" in the query
 * text to " is null ". Subclasses supply the cache layout, the logging switch and query
 * decoration.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilderExt;
import com.syvitra.framework.runtime.jpqlgen.QueryGenerator;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil.SimpleType;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.persistence.Query;

/**
 * Subclasses must implement getValueParamDetails, isLog and decorateQuery; the first of these is
 * already called while this constructor runs.
 */
public abstract class Params
{
    
    /**
     * getValue resolves CONTEXT, DOMX and CALENDAR values and returns the others unchanged.
     * EXTERNAL entries never reach getValue, because setParameters sends them to setExternalParm
     * instead.
     */
    public enum ParamCategory {
    	INTERNAL,
    	CONTEXT,
    	DOMX,//DOMX functions
    	CALENDAR,
    	EXTERNAL,
    	ANCESTOR
    } 
        
    /**
     * The surrounding spaces matter: this text replaces " = :name", so the tokens on either side
     * stay separated.
     */
    protected static final CharSequence IS_NULL = " is null ";
    /**
     * Only this exact lowercase spelling, with its spaces, marks where the null rewriting may
     * start.
     */
    protected static final String WHERE = " where ";

    protected final String[] internalParmNamesByRequestParmOrder;
    protected final Class<?>[] internalParmTypesByRequestParmOrder;
    protected final String ancestorIdsParmName;
    protected final Map<ParamCategory,Entry<String,Object>[]> derivedParameterAttrNamesByName;
    protected final Entry<String,SimpleType>[] externalParmSimpleTypesByName;
    protected final String[] externalParamNamesByOrdinal;
    /**
     * Each row holds the entity attribute name in [0] and the parameter name in [1], and the row
     * index is the slot in the value-cache array. It is null when there is no value cache.
     */
    protected final String[][] valueCacheParmDetails;
    /**
     * Filled only when valueCacheParmDetails is non-null. getUseParamValue uses it to pick a
     * conversion target when no Query is present.
     */
    protected final Map<String,Class<?>>  valueCacheParamTypesByName;
    protected final String[] sortedParamNames;
    
    /**
     * When set, getSkipTopValue returns -1 without looking at the supplied values.
     */
    protected final boolean isUseStubValuesForSkipTopParms;

    public static final String FQCN = Params.class.getName();
    
	/**
	 * Order matters here: getValueParamDetails is abstract and runs inside this constructor,
	 * before any subclass field initializers. The type map needs resultEntityName to resolve to a
	 * metamodel entity that has every attribute named in column 0.
	 */
	public Params(String resultEntityName,
			String[] internalParmNamesByRequestParmOrder,
			Class<?>[] internalParmTypesByRequestParmOrder,
			String ancestorIdsParmName,
			Map<ParamCategory,Entry<String,Object>[]> derivedParameterAttrNamesByName,
			Entry<String,SimpleType>[] externalParmSimpleTypesByName,
			String[] externalParamNamesByOrdinal,
			boolean isUseStubValuesForSkipTopParms
			) 
	{    	

		this.internalParmNamesByRequestParmOrder = internalParmNamesByRequestParmOrder;
		this.internalParmTypesByRequestParmOrder = internalParmTypesByRequestParmOrder;
		this.ancestorIdsParmName = ancestorIdsParmName;
		this.derivedParameterAttrNamesByName = derivedParameterAttrNamesByName;
        this.externalParmSimpleTypesByName = externalParmSimpleTypesByName;
		this.externalParamNamesByOrdinal = externalParamNamesByOrdinal;
		
        // This reads the name fields assigned just above, so it must stay after them;
        // derivedParameterAttrNamesByName must be non-null.
        this.sortedParamNames = getSortedParamNames();
		this.valueCacheParmDetails = getValueParamDetails();
		
        MetamodelHelper.EntityTypeExt entityType;
		if(valueCacheParmDetails != null){
        	entityType = MetamodelHelper.getEntityType(resultEntityName);
        	valueCacheParamTypesByName = new HashMap<String,Class<?>>();
        	for(String[] details : valueCacheParmDetails){
        		// Keyed by the parameter name in [1], with the type taken from the attribute named
        		// in [0].
        		valueCacheParamTypesByName.put(details[1], entityType.getAttribute(details[0]).getJavaType());
        	}
        } else {
        	entityType = null;
        	valueCacheParamTypesByName = null;
        }
		
		this.isUseStubValuesForSkipTopParms = isUseStubValuesForSkipTopParms;
	}
	
	/**
	 * Null names are skipped, so the array is sized for the worst case and then trimmed. Example:
	 * internal ["a", null], external ["x"], one derived "d" and ancestor "anc" give a 5-slot array
	 * with 4 filled, which is trimmed and sorted to ["a","anc","d","x"].
	 */
	protected String[] getSortedParamNames() {
		int nInternalParam = (internalParmNamesByRequestParmOrder != null ? internalParmNamesByRequestParmOrder.length : 0);
		int nExternalParam =externalParamNamesByOrdinal != null ? externalParamNamesByOrdinal.length : 0; 
		int nDerivedParam = 0;
        for(Entry<String,Object>[] derivedParms : derivedParameterAttrNamesByName.values()){
        	nDerivedParam = nDerivedParam + (derivedParms != null ? derivedParms.length : 0);
        }
		String[] paramNames = new String[nInternalParam + nExternalParam + nDerivedParam + (ancestorIdsParmName != null ? 1 : 0)];
		int iParam = 0;
		for(int i = 0; i < nInternalParam; ++i){
			if(internalParmNamesByRequestParmOrder[i] != null){
				paramNames[iParam++] = internalParmNamesByRequestParmOrder[i];
			}
		}
		for(int i = 0; i < nExternalParam; ++i){
			if(externalParamNamesByOrdinal[i] != null){
				paramNames[iParam++] = externalParamNamesByOrdinal[i];
			}
		}
        for(Entry<String,Object>[] derivedParms : derivedParameterAttrNamesByName.values()){
            for(int i = 0, n = (derivedParms != null ? derivedParms.length : 0); i < n; ++i){
            	// The entries themselves must be non-null; only their keys may be null.
            	if(derivedParms[i].getKey() != null){
                	paramNames[iParam++] = derivedParms[i].getKey();
            	} 
            }
        }
        if(ancestorIdsParmName != null){
        	paramNames[iParam++] = ancestorIdsParmName;
        }
        if(iParam < paramNames.length){
        	paramNames = Arrays.copyOfRange(paramNames,0,iParam);
        }
        if(paramNames.length > 0){
        	Arrays.sort(paramNames);
        }
		return(paramNames);
	}
	
	/**
	 * Varargs variant: external values are positional. Extra values are never ignored here, and
	 * the internal values are written into the same array afterwards.
	 */
	protected Object[] getValueCacheParmValues(QueryDef queryDef,
            List<Object> internalParmValuesByRequestParmOrder,
			boolean isUseValueCache,
        	String strQuery,
            Object... externalParmValues)
    {        
		Object[] values = getValueCacheParmValues(externalParmValues, false, isUseValueCache, strQuery);
		setInternalParmValues(queryDef,
                null,
                internalParmValuesByRequestParmOrder,
				values,
                null);
		return(values);
	}
	
	/**
	 * The query text that processParameterValue returns is not kept. The array is filled by the
	 * setParameters call, which passes a null query string, so setExternalParm stores values
	 * instead of rewriting text.
	 */
	protected Object[] getValueCacheParmValues(Entry<String,Object>[] externalParmValues, boolean isPositionalExternalParameters, boolean isIgnoreExtraParameters, String strQuery) {		
        Object[] values = getValueCacheParmValues();
        processParameterValue(values, externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, strQuery);
		setParameters(null, false, values, externalParmValues, isPositionalExternalParameters, ParamCategory.EXTERNAL, isIgnoreExtraParameters, null);
		setValueCacheNonInternalParameters(values);
        return(values);
	}	

	/**
	 * In cache mode the ancestor-ids slot is cleared to null. Each derived parameter is resolved
	 * per category and stored in its slot; a name that is missing from valueCacheParmDetails
	 * raises DAOException.
	 */
	private void setValueCacheNonInternalParameters(Object[] values) {
		if(ancestorIdsParmName != null){
			setParameter(null, values, ancestorIdsParmName, null);
		}
		//set derived parameters
		for(Entry<ParamCategory,Entry<String,Object>[]> entry : derivedParameterAttrNamesByName.entrySet()){
			setParameters(null, false, values, entry.getValue(), false, entry.getKey(), false, null);
		}
	}
	
	/**
	 * processParameterValues replaces the elements of the caller's array in place, so the caller
	 * sees converted values such as entity ids.
	 */
	public Object[] getValueCacheParmValues(Object[] externalParmValues, boolean isIgnoreExtraParameters, boolean isUseValueCache, String strQuery)
	{
		processParameterValues(externalParmValues, strQuery, isUseValueCache);
		Object[] values = getValueCacheParmValues();
		setExternalPositionalParameters(null, false, values, externalParmValues, isIgnoreExtraParameters, strQuery);
		setValueCacheNonInternalParameters(values);
		return(values);
	}

	protected Object[] getValueCacheParmValues(QueryDef queryDef,
            List<Object> internalParmValuesByRequestParmOrder,
			Entry<String,Object>[] externalParmValues,
			boolean isPositionalExternalParameters,
			boolean isIgnoreExtraParameters,
        	String strQuery)
    {        
		Object[] values = getValueCacheParmValues(externalParmValues, isPositionalExternalParameters, isIgnoreExtraParameters, strQuery);
		setInternalParmValues(queryDef,
                null,
                internalParmValuesByRequestParmOrder,
				values,
                null);
		return(values);
	}
	
    /**
     * Binds onto a live Query in this order: ancestor ids, external values by name or ordinal,
     * then derived values per category. Decoration runs last, with the same external values.
     */
    public void setNonInternalParameters(Query query,
            List<?> ancestorIds,
            Entry<String,Object>[] externalParmValues,
			boolean isPositionalExternalParameters,
            boolean isIgnoreExtraParameters,
			boolean isUseOperationalCache,
			boolean isDecorateQuery)
    {
        if(ancestorIdsParmName != null){
            setParameter(query, null, ancestorIdsParmName, ancestorIds);
        }
		//set external parameters
        setParameters(query, isUseOperationalCache, null, externalParmValues, isPositionalExternalParameters, 
				ParamCategory.EXTERNAL, isIgnoreExtraParameters, null);
        
		//set derived parameters
		for(Entry<ParamCategory,Entry<String,Object>[]> entry : derivedParameterAttrNamesByName.entrySet()){
			setParameters(query, isUseOperationalCache, null, entry.getValue(), false, entry.getKey(), false, null);
		}
        if(isDecorateQuery){
        	decorateQuery(query, true, externalParmValues, isPositionalExternalParameters);
        }
    }
	
	/**
	 * Unlike the Entry variant, derived values go into paramValuesByName when that map is given,
	 * and are not bound. Decoration then gets no external values.
	 */
	public void setNonInternalParameters(Query query,
            List<?> ancestorIds,
			Object[] externalParmValues,
			Map<String,Object> paramValuesByName,
            boolean isIgnoreExtraParameters,
			boolean isUseOperationalCache,
			boolean isDecorateQuery,
			String strQuery)
    {
        if(ancestorIdsParmName != null){
            setParameter(query, null, ancestorIdsParmName, ancestorIds);
        }
        
		setExternalPositionalParameters(query, isUseOperationalCache, null, externalParmValues, isIgnoreExtraParameters, strQuery);
		
		//set derived parameters
		for(Entry<ParamCategory,Entry<String,Object>[]> entry : derivedParameterAttrNamesByName.entrySet()){
			setParameters(query, isUseOperationalCache, null, entry.getValue(), false, entry.getKey(), false, paramValuesByName);
		}
		
        if(isDecorateQuery){
        	decorateQuery(query, true, null, false);
        }
    }
	
    /**
     * A null array is a no-op. EXTERNAL entries go through setExternalParm with index -1, so in
     * positional mode the ordinal comes from the entry key. Other categories are resolved through
     * getValue, then stored in the map if one is given, otherwise bound.
     */
    protected void setParameters(Query query,
			boolean isUseOperationalCache,
    		Object[] valueCacheParmValues,
            Entry<String,Object>[] parameterMap,
            boolean isPositionalExternalParameters,
            ParamCategory paramCategory,
            boolean isIgnoreExtraParameters,
            Map<String,Object> paramValuesByName)
    {
        if(parameterMap == null){return;}
        
		for(Entry<String,Object> entry : parameterMap){
			String name = entry.getKey();
			Object value = entry.getValue();
			if(paramCategory == ParamCategory.EXTERNAL) {
				setExternalParm(null, query, isUseOperationalCache, valueCacheParmValues, -1, name, value,
						isPositionalExternalParameters, isIgnoreExtraParameters);
			} else {
				Object useValue = getValue(paramCategory, value);
				if(paramValuesByName != null)
					paramValuesByName.put(name, useValue);
				else
					setParameter(query, valueCacheParmValues, name, useValue);
			}
		}
	}
	
	/**
	 * if isUseStubValuesForSkipTopParms the function return -1
	 * if isPositionalExternalParameters then will get from relevant place
	 */
	protected int getSkipTopValue(String paramName, int i,
			Entry<String, Object>[] externalParmValues,
			boolean isPositionalExternalParameters) {
		// In stub mode, -1 stands in for any skip/top value.
		if(isUseStubValuesForSkipTopParms){
			return(-1);
		}
		if(isPositionalExternalParameters){
			paramName = getPositionalParameterName(paramName, i);
		}
		return(getSkipTopValue(paramName, externalParmValues, isPositionalExternalParameters));
	}
	
	/**
	 * Matching ignores case, and the value must be a String that parses to a non-negative int. For
	 * example, "10" returns 10, while "-1", "abc" or a missing name throws
	 * IllegalArgumentException.
	 */
	public static int getSkipTopValue(String paramName, 
			Entry<String,Object>[] externalParmValues,
    		boolean isPositionalExternalParameters) {
		for(Entry<String,Object> entry : externalParmValues) {
			if(paramName.equalsIgnoreCase(entry.getKey())) {
				try {
	            	int ret = Integer.parseInt((String)entry.getValue());
		            if(ret < 0){
	    	            throw new IllegalArgumentException("Wrong parameter value ["+paramName+","+entry.getValue()+"]");
		            }
		            return(ret);
        		}catch(NumberFormatException e){
        			throw new IllegalArgumentException("Wrong parameter value ["+paramName+","+entry.getValue()+"]");
        		}
			}
		}
		throw new IllegalArgumentException("Value not found parameter["+paramName+"]");
	}
    
    /**
     * For CONTEXT, DOMX and CALENDAR the stored value is a String key or expression that gets
     * resolved now; any other category returns the value itself.
     */
    public static Object getValue(ParamCategory paramCategory, Object value){
    	if(paramCategory == ParamCategory.CONTEXT) {
    		return(ContextAccessorUtil.getContextAccessor().getValue((String)value));
    	} else if(paramCategory == ParamCategory.DOMX) {
			return(QueryGenerator.doGetDOMXValue((String)value, true));
		} else if(paramCategory == ParamCategory.CALENDAR) {
			return(QueryGenerator.doGetCalendarValue((String)value));			
    	} else {
    		return(value);
    	}
    }
    
    /**
     * Ordinals start at 1, so the first element binds to externalParamNamesByOrdinal[1]. A null
     * element is bound only when hasNullParm allows it. strQuery must be non-null whenever an
     * element is null.
     */
    public void setExternalPositionalParameters(Query query,
			boolean isUseOperationalCache,
    		Object[] valueCacheParmValues,
        	Object[] parmValues,
            boolean isIgnoreExtraParameters,
        	String strQuery
    	)
    { 
        if(parmValues == null){
            return;
        } 
        int i = 1;
        for(Object value : parmValues){
        	if(value != null || hasNullParm(strQuery, getPositionalParameterName(null, i))){
        		setExternalParm(null, query, isUseOperationalCache, valueCacheParmValues, i, null, value,
        				true, isIgnoreExtraParameters);
        	}
        	++i;
        }
    }

    /**any strQuery change string (sets is null)*/
    protected String setExternalParm(String strQuery, Query query,
			boolean isUseOperationalCache,
            Object[] valueCacheParmValues,
            int i,
            String name,
            Object value,
            boolean isPositionalExternalParameters,
            boolean isIgnoreExtraParameters)
    {
        boolean isFound = false;
        //positional parameters are resolved to their named counterparts
        if(externalParmSimpleTypesByName != null){
            if(isPositionalExternalParameters){
                // In positional mode a non-null name is read as an ordinal, and i is used only
                // when the name is null.
                name = getPositionalParameterName(name, i);
            }
            for(Entry<String,SimpleType> externalParm : externalParmSimpleTypesByName){
				if (name.equals(externalParm.getKey())) {
					// A Date given for a date_ parameter is kept as is. Every other value is
					// re-parsed from its String form into the declared simple type.
					if (!(SimpleType.date_.equals(externalParm.getValue()) && value instanceof Date)) {
						value = SimpleTypeUtil.parseSimpleTypeValue(externalParm.getValue(), String.valueOf(value));
					}
					// Parameters whose names begin with "$$" receive lowercased values, which
					// requires the parsed value to be a String.
					if (value != null && name.startsWith("$$")) {
						value = ((String) value).toLowerCase();
					}
					isFound = true;
					break;
				}
            }
        }
        if(!isFound){
            if(!isIgnoreExtraParameters){
                throw new DAOException("Wrong parameter ["+name+"]");
            } else {
            	return(strQuery);
            }
        }
        if(strQuery != null) {
        	if(value == null) {
        		strQuery = setIsNull(strQuery, " = :"+name); 
        	} else {
        		value = getUseValue(value);    		
        	}
        } else if(value != null || isExistParameter(query, isUseOperationalCache, name)) {
			setParameter(query, valueCacheParmValues, name, value);
		}
		return(strQuery);
    }

	protected boolean isExistParameter(Query query,
			boolean isUseOperationalCache, String name) {
		try {
			// JPA's getParameter throws IllegalArgumentException for an unknown name, and that is
			// treated here as "not present".
			return(query != null && query.getParameter(name) != null);
		} catch (IllegalArgumentException e) {
			return(false);
		}
	}
    
    /**
     * Example: a name of "2" selects externalParamNamesByOrdinal[2]. A null name uses i instead. A
     * non-numeric name throws NumberFormatException.
     */
    protected String getPositionalParameterName(String name, int i) {
        return(externalParamNamesByOrdinal[name != null ? Integer.parseInt(name) : i]);
    }

    /**
     * any strQuery change string (sets is null)
     */
    protected String processParameterValues(Object[] externalParmValues, String strQuery, boolean isUseValueCache){
        // In value-cache mode the query text is never rewritten, and the method returns null.
        String useStrQuery = isUseValueCache ? null : strQuery;
    	if(externalParmValues != null){
    		for(int i = 0, n = externalParmValues.length; i < n; ++i){
        		// In value-cache mode every element, null included, is passed to getUseValue.
        		// Otherwise only non-null elements are converted, and the parameter name for a
        		// null element (ordinal i+1) is replaced in the text.
        		if(isUseValueCache || externalParmValues[i] != null){  
        			externalParmValues[i] = getUseValue(externalParmValues[i]);
        		} else {
                    useStrQuery = setIsNull(useStrQuery, QueryBuilderExt.getQueryParamNameExt(i+1));
        		}
        	}
        }
    	return(useStrQuery);
    }

    /**
     * any strQuery change string (sets is null)
     */
    protected String processParameterValue(Object[] valueCacheParmValues,
    		Entry<String,Object>[] externalParmValues,
    		boolean isPositionalExternalParameters,
    		boolean isIgnoreExtraParameters,
    		String strQuery){
        // Each entry is passed the text returned for the previous one, so the null rewrites build
        // on each other.
        String useStrQuery = strQuery;
        if(externalParmValues != null){
            for(int i = 0, n = externalParmValues.length; i < n; ++i){
            	Entry<String,Object> e = externalParmValues[i];
            	useStrQuery = setExternalParm(useStrQuery, null,
			    			false, valueCacheParmValues,i,
			            e.getKey(), e.getValue(), isPositionalExternalParameters, isIgnoreExtraParameters);
            }
        }
        return(useStrQuery);
    }
    
    public abstract void decorateQuery(Query query,
            boolean isDecorate,
            Entry<String,Object>[] externalParmValues,
            boolean isPositionalExternalParameters);
    
    /**
     * Static, and it reads its name/type arrays and its setParameter target from queryDef rather
     * than from this. The value list must be at least as long as the name array, and extra values
     * are ignored. Names that are null are skipped, while a name that is the very
     * Criteria.NONE_VALUE instance (compared with ==) throws.
     */
    protected static void setInternalParmValues(QueryDef queryDef,
            Query query,
            List<Object> internalParmValuesByRequestParmOrder,
        	Object[] valueCacheParmValues,
            Map<String,Object> paramValuesByName){
        if(queryDef.internalParmNamesByRequestParmOrder != null){
            int n = queryDef.internalParmNamesByRequestParmOrder.length;
            if(internalParmValuesByRequestParmOrder == null || internalParmValuesByRequestParmOrder.size() < n){
                throw new DAOException("Internal parameter length mismatch");
            }
            if(queryDef.isLog()){
            	MessageController.log(FQCN, 1002L, "Internal parameter mappings: ", 10);
            	MessageController.log(FQCN, 1002L,  "    "+Arrays.toString(queryDef.internalParmNamesByRequestParmOrder), 10);
            	MessageController.log(FQCN, 1002L,  "    "+Arrays.toString(queryDef.internalParmTypesByRequestParmOrder), 10);
            	MessageController.log(FQCN, 1002L,  "    "+Arrays.toString(internalParmValuesByRequestParmOrder.toArray()), 10);
            }
            for(int i = 0; i < n; ++i){
                if(queryDef.internalParmNamesByRequestParmOrder[i] != null){
                	if(queryDef.internalParmNamesByRequestParmOrder[i] == Criteria.NONE_VALUE){
                        throw new DAOException("Value is not set for internal parameter ["+
                        		queryDef.internalParmNamesByRequestParmOrder[i]+"]");
                	} else {
        				String paramName = queryDef.internalParmNamesByRequestParmOrder[i];
        				// Every value is converted to the declared type before it is stored in the
        				// map or bound.
        				Object useParamValue = queryDef.getUseParamValue(query, paramName, 
        						queryDef.internalParmTypesByRequestParmOrder[i], internalParmValuesByRequestParmOrder.get(i));
    					if(paramValuesByName != null)
    						paramValuesByName.put(paramName, useParamValue);
    					else
    						queryDef.setParameter(query, valueCacheParmValues, paramName, useParamValue);
                	}
                }
            }
        }
    }
    
    /**
     * Cache mode (null query) does a linear search of column [1] for the name and writes the
     * matching slot, throwing DAOException when the name is not there. Query mode wraps an
     * IllegalArgumentException in DAOException.
     */
    protected void setParameter(Query query,
        	Object[] valueCacheParmValues,
        	String paramName,
            Object paramValue){
    	if(isLog()){
    		MessageController.log(FQCN, 1001L, "Parameter "+paramName+" = "+paramValue, 10);
        }
    	if(query == null){
            for(int i = 0, n = valueCacheParmDetails.length; i < n; ++i){
            	if(paramName.equals(valueCacheParmDetails[i][1])) {
	            	valueCacheParmValues[i] = paramValue;
	            	return;
            	}
            }
            throw new DAOException("Parameter ["+paramName+"] not found");
    	} else {
    		try {
    			setParameter(query, paramName, paramValue);
    		} catch (IllegalArgumentException e){
    			e.printStackTrace();
    			throw new DAOException(e);
    		}
    	}
        
    }
    
	protected abstract boolean isLog();

    /**
     * Any failure from the JPA setParameter becomes a DAOException that carries only the message.
     */
    protected void setParameter(Query query, String name, Object value) {
		try {
            query.setParameter(name, value);
        } catch(Exception e){
			e.printStackTrace();
            throw new DAOException(e.getMessage());                	
        }
	}

	/**
	 * Lists and arrays pass through unconverted. Any other value, which must be non-null, is
	 * converted by To.toType to the declared type. With no Query the target type comes from the
	 * entity attribute type recorded at construction.
	 */
	protected Object getUseParamValue(Query query, String paramName, Class<?> paramType,
            Object paramValue){
        if(!(paramValue instanceof List || paramValue.getClass().isArray())){
        	paramType = query != null ? paramType : valueCacheParamTypesByName.get(paramName);
            paramValue = To.toType(paramType, paramValue, true);
        }
        return(paramValue);
    }
    
	/**
	 * One null slot per details row; the setParameter calls fill it later.
	 */
	protected Object[] getValueCacheParmValues() {
		return(new Object[valueCacheParmDetails.length]);
	}

	protected abstract String[][] getValueParamDetails();    
	
	/**
	 * Entity instances are replaced by their id, read through the metamodel's id getter. Other
	 * values go through the marker-prefix conversion.
	 */
	protected Object getUseValue(Object value){
		Class<?> javaType = value.getClass();
		value = IEntity.class.isAssignableFrom(javaType) ?
				ReflectionUtil.invokeGetter(MetamodelHelper.getIdGetter((Class)javaType),
						value) :
				convertExternalParmLikeValue(value, false);
		return(value);
	}
	
	/**
	 * Only Strings that start with the marker prefix are changed. Example: the marker followed by
	 * "Abc" becomes "abc", or "%abc%" when isEnclose is true. Any other value is returned
	 * unchanged.
	 */
	public static Object convertExternalParmLikeValue(Object value, boolean isEnclose){
		if(value instanceof String && ((String)value).startsWith("^!!@$$##56**")){ 
			value = ((String)value).substring("^!!@$$##56**".length()).toLowerCase();
			value = isEnclose ? "%"+value+"%" : value;
		} 
		return(value);
	}
	
    /**
     * Only the part from the first " where " onward is rewritten, and every occurrence of parm in
     * that part is replaced. Example: "... where e.a = :p" with parm " = :p" becomes "... where
     * e.a is null ". Text without " where " is returned unchanged.
     */
    protected String setIsNull(String strQuery, String parm){
    	int iWhere;
        if((iWhere = strQuery.indexOf(WHERE)) != -1){
        	strQuery = strQuery.substring(0, iWhere)+strQuery.substring(iWhere).replace(parm, IS_NULL);
        }
    	return(strQuery);
    }

    /**
     * This is true when there is no " where ", or when the name's last occurrence comes before it
     * (or not at all, since lastIndexOf gives -1). Example: in "select e from E e where e.x =
     * :p1", p1 occurs after the where, so this is false and a null value for p1 is not bound.
     */
    protected boolean hasNullParm(String strQuery, String parm) {
       	int iWhere;
        return (iWhere = strQuery.indexOf(WHERE)) == -1 || iWhere > strQuery.lastIndexOf(parm);
	}
}
