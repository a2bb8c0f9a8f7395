/*
 * Records every JPQL parameter that entity query generation creates, so its names, values, types
 * and ordinals are known when the query runs. For each request value, isExternalParm is called
 * first and leaves the detected ordinal and name in externalParmOrdinal and externalParmName. The
 * next getValue call uses that state and then resets it, so the two calls must come in that order.
 * getValue goes through setQueryParam, which either forwards to a parent builder or files the
 * parameter as ancestor, external, internal or derived. addParameters folds nested builders in,
 * and the getters return the collected data as arrays.
 */
package com.syvitra.framework.runtime.jpqlgen;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.dao.Params;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Used during entity query generation. The main purpose of this class is to keep track of JPQL query parameter values
 * and types for use later at execution time.
 */
public class QueryBuilderExt extends QueryBuilder {
    /**
     * Prefix of generated external parameter names: getQueryParamName(int) builds names with it
     * and isExternalParm parses the ordinal back from any value starting with it, so ordinal 5
     * round-trips through "pArM5".
     */
    private static final String QUERY_PARAM_PREFIX = "pArM";

    /**
     * getQueryParamNameExt completes this fragment with an ordinal, giving an equality test
     * against an external parameter.
     */
    private static final String QUERY_PARAM_PREFIX_EXT = " = :" + QUERY_PARAM_PREFIX;

    /**
     * Prepended to internal names registered with isSetParam, so a set-parameter "x" gets a JPQL
     * name "set__x", apart from a condition parameter "x".
     */
    private static final String SET_INTERNAL_PARAM_PREFIX = "set__";

    /**
     * Only one ancestor-ids name is kept; each ancestor registration overwrites it.
     */
    private String                                      queryAncestorIdsParmName;
    /**
     * Internal parameter name to its typed value; a name is made unique against these keys before
     * it is inserted.
     */
    private Map<String, Object>                         queryInternalParmValues;
    /**
     * Internal names indexed by request parm order, with null at positions held by other kinds of
     * parameters; always grown in step with the types list below.
     */
    private List<String>                                queryInternalParmNamesByRequestParmOrder;
    private List<Class<?>>                              queryInternalParmTypesByRequestParmOrder;
    /**
     * Per derived category, JPQL name to the part of the source name after a dot; created up
     * front, so it is never null.
     */
    private Map<Params.ParamCategory, Map<String, Object> >   queryDerivedParmValues   = new HashMap<Params.ParamCategory, Map<String, Object> >();
    /**
     * External parameter name to its simple type; a taken name gets a numeric suffix.
     */
    private Map<String, SimpleTypeUtil.SimpleType>      queryExternalParms;
    /**
     * Sorted by ordinal; only parameters registered with an ordinal other than -1 appear.
     */
    private SortedMap<Integer, String>                  queryExternalParmNamesByOrdinal;

    /**Ordinal of the external parm currently being processed, -1 if none*/
    private int                                         externalParmOrdinal;
    /**Name of the external parm currently being processed*/
    private String                                      externalParmName;
    /**
     * Largest ordinal registered so far; sizes the array returned by
     * getQueryExternalParmNamesByOrdinal.
     */
    private int                                         maxExternalParmOrdinal;


    public QueryBuilderExt(DAORequest request, String resultNameSuffix, boolean isInsertOmitted) {
        super(request, resultNameSuffix, isInsertOmitted);
    }

    /**
     * Three encodings are tried in turn: the generated prefix, where the rest is parsed as the
     * ordinal and the whole value is kept as the name; the explicit dollar form; and the
     * type-specific implicit form. A non-numeric rest after the prefix makes Integer.parseInt
     * throw. The state is reset to -1 and null first, so a failed explicit or implicit check
     * leaves no stale ordinal for getValue.
     */
    @Override
    public boolean isExternalParm(SimpleTypeUtil.SimpleType parmType, String parmValue) {
        if ( parmValue.startsWith(QUERY_PARAM_PREFIX) ) {
            externalParmOrdinal = Integer.parseInt(parmValue.substring(QUERY_PARAM_PREFIX.length()));
            externalParmName = parmValue;
            return true;
        }
        externalParmOrdinal   = -1;
        externalParmName      = null;
        return isExplicitExternalParm(parmValue) || isImplicitExternalParm(parmType, parmValue);
    }

    /**
     * Example: "$$2 total" gives ordinal 2 and name "total". "$3" has no space, so indexOf returns
     * -1 and substring(0) keeps the whole "$3" as the name. A non-numeric ordinal part, or an
     * ordinal of -1, returns false.
     */
    private boolean isExplicitExternalParm(String parmValue) {
        // Explicit external parms have the form $<ordinal> or $$<ordinal>, optionally followed by a space and a name
        boolean isDoubleDollar;
        // The assignment inside the condition records which prefix matched, so offset skips one or
        // two dollar signs.
        if ( (isDoubleDollar = parmValue.startsWith("$$")) || parmValue.startsWith("$") ) {
            int offset = isDoubleDollar ? "$$".length() : "$".length();
            int iEnd = parmValue.indexOf(" ");
            String s = iEnd != -1 ? parmValue.substring(offset, iEnd) : parmValue.substring(offset);
            try {
                externalParmOrdinal = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return false;
            }
            if ( externalParmOrdinal == -1 )
                return false;
            externalParmName = parmValue.substring(iEnd+1);
            return true;
        }
        return false;
    }

    /**
     * Each branch parses the value in its own type and, above that type's threshold, takes the
     * excess as the ordinal and swaps the name for the generated prefix name. A value that does
     * not parse in its type throws the parser's NumberFormatException; other types, or values at
     * or below the threshold, return false.
     */
    private boolean isImplicitExternalParm(SimpleTypeUtil.SimpleType parmType, String parmValue) {
        // Implicit external parms are encoded as values above a type specific threshold
        if ( parmType == SimpleTypeUtil.SimpleType.string_ ) {
            // The digits after the marker are the ordinal; the name read here is only an
            // intermediate and is replaced by the generated name.
            if ( parmValue.startsWith("$#PaRm") ) {
                externalParmName = parmValue.substring("$#PaRm".length());
                externalParmOrdinal = Integer.parseInt(externalParmName);
                externalParmName = getQueryParamName(externalParmOrdinal);
                return true;
            }

        } else if ( parmType == SimpleTypeUtil.SimpleType.long_ ) {
            // Example: 9223372036854775760 is 3 above the threshold, so the ordinal is 3 and the
            // name "pArM3".
            long l = Long.parseLong(parmValue);
            if ( l > 9223372036854775757L ) {
                externalParmOrdinal = (int)(l - 9223372036854775757L);
                externalParmName = getQueryParamName(externalParmOrdinal);
                return true;
            }

        } else if ( parmType == SimpleTypeUtil.SimpleType.int_ ) {
            int i = Integer.parseInt(parmValue);
            // Example: 2147483600 exceeds 2147483597 by 3, giving ordinal 3.
            if ( i > 2147483597 ) {
                externalParmOrdinal = i - 2147483597;
                externalParmName = getQueryParamName(externalParmOrdinal);
                return true;
            }

        } else if ( parmType == SimpleTypeUtil.SimpleType.float_ ) {
            float f = Float.parseFloat(parmValue);
            // The float and double branches use the type's maximum value as threshold and cast the
            // difference to int.
            if ( f > Float.MAX_VALUE ) {
                externalParmOrdinal = (int)(f - Float.MAX_VALUE);
                externalParmName = getQueryParamName(externalParmOrdinal);
                return true;
            }

        } else if ( parmType == SimpleTypeUtil.SimpleType.double_ ) {
            double d = Double.parseDouble(parmValue);
            if ( d > Double.MAX_VALUE ) {
                externalParmOrdinal = (int)(d - Double.MAX_VALUE);
                externalParmName = getQueryParamName(externalParmOrdinal);
                return true;
            }

        } else if ( parmType == SimpleTypeUtil.SimpleType.bigDecimal_ ) {
            BigDecimal bd = new BigDecimal(parmValue);
            // BigDecimal compares against Criteria.PARM_BIG_DECIMAL and takes intValue of the
            // difference as the ordinal.
            if ( bd.compareTo(Criteria.PARM_BIG_DECIMAL) > 0 ) {
                externalParmOrdinal = bd.subtract(Criteria.PARM_BIG_DECIMAL).intValue();
                externalParmName = getQueryParamName(externalParmOrdinal);
                return true;
            }
        }
        return false;
    }

    /**
     * Registers a query parameter for the given value and returns its JPQL placeholder.
     * If an external parm was detected by isExternalParm, an external parameter is registered,
     * otherwise an internal one.
     *
     * @param isInOpEntry whether the value will be used as part of "value in (...)"
     * @param isInOpResult whether the result of the returned string is also "in (...)"
     */
    @Override
    public String getValue(String name, String value, Object typedValue, SimpleTypeUtil.SimpleType paramType, String typeName, SimpleDateFormat dateFormat, boolean isInOpEntry, boolean isInOpResult, boolean isSetParam) {
        if ( isInOpEntry ) {
            // Entries of an IN op value list are returned as they are
            return value;
        }
        // An ordinal left by isExternalParm makes this an external parameter with no typed value,
        // so it is never wrapped in parentheses. Clearing the state afterwards makes the next
        // value be judged afresh.
        if ( externalParmOrdinal != -1 ) {
            value = setQueryParam(externalParmName, externalParmOrdinal, value, null, paramType, Params.ParamCategory.EXTERNAL, isSetParam);
            externalParmOrdinal = -1;
            externalParmName = null;
        } else {
            // Otherwise the request field name seeds an internal parameter that carries the typed
            // value.
            value = setQueryParam(name, -1, value, getUseTypedValue(typedValue, typeName, dateFormat), paramType, Params.ParamCategory.INTERNAL, isSetParam);
        }
        return value;
    }

    /**
     * With a parent builder, every registration is forwarded, so one root builder holds the
     * parameters of nested queries and names stay unique across them. An internal NONE_VALUE
     * creates no parameter and returns the original value text.
     */
    @Override
    public String setQueryParam(String name, int ordinal, String value, Object typedValue, SimpleTypeUtil.SimpleType paramType, Params.ParamCategory paramCategory, boolean isSetParam) {
        if ( parentQueryBuilder != null )
            return parentQueryBuilder.setQueryParam(name, ordinal, value, typedValue, paramType, paramCategory, isSetParam);
        if ( paramCategory == Params.ParamCategory.INTERNAL && typedValue == Criteria.NONE_VALUE) {
            // NONE value: no parameter is generated
            return value;
        }
        // The category picks the registry: ANCESTOR, EXTERNAL and INTERNAL each have their own,
        // and any other category is stored as a derived parameter under that category.
        String returnValue = ":" + (paramCategory == Params.ParamCategory.ANCESTOR ? setQueryAncestorIdsParam(name)
                : paramCategory == Params.ParamCategory.EXTERNAL ? setQueryExternalParam(name, ordinal, paramType)
                : paramCategory == Params.ParamCategory.INTERNAL ? setQueryInternalParam(isSetParam ? SET_INTERNAL_PARAM_PREFIX+name : name, typedValue, paramType.javaType)
                : setQueryDerivedParam(paramCategory, name));
        // A List or array typed value is wrapped to serve as an IN operand; for example, "ids"
        // bound to a List returns "(:ids)".
        return typedValue != null && (typedValue instanceof List || typedValue.getClass().isArray()) ? "("+returnValue+")" : returnValue;
    }

    /**
     * Example: name "a.b" becomes "in_a_b", with dots turned into underscores.
     */
    private String setQueryAncestorIdsParam(String name) {
        queryAncestorIdsParmName = "in_"+name.replace(".", "_");
        return queryAncestorIdsParmName;
    }

    /**The name like "id" is used as input to create a JPQL param name which will be based on that and not the value.
     *So, if there are multiple JPQL params "id" they will be named differently like id, id1, id2
     */
    private String setQueryInternalParam(String paramName, Object paramValue, Class<?> valueJavaType) {
        paramName                  = getQueryParamName(paramName, queryInternalParmValues);
        if ( queryInternalParmValues == null)
            queryInternalParmValues = new HashMap<String, Object>();
        queryInternalParmValues.put(paramName, paramValue);

        if ( queryInternalParmNamesByRequestParmOrder == null ) {
            queryInternalParmNamesByRequestParmOrder = new ArrayList<String>();
            queryInternalParmTypesByRequestParmOrder = new ArrayList<Class<?> >();
        }
        // The padding puts this name at index requestParmOrder, keeping it aligned with the
        // request's parameter positions. For example, order 3 on empty lists adds nulls at 0 to 2
        // and the name at 3. With order 0 the name is simply appended.
        if  ( requestParmOrder != 0 )
            addPlaceholdersForNonInternalParmsByRequestParmOrders();
        queryInternalParmNamesByRequestParmOrder.add(paramName);
        queryInternalParmTypesByRequestParmOrder.add(valueJavaType);
        return paramName;
    }

    /**Pads the lists by request parm order with nulls up to the current request parm order
     */
    private void addPlaceholdersForNonInternalParmsByRequestParmOrders() {
        // Missing lists are created before padding; lists already as long as requestParmOrder or
        // longer are left as they are.
        if ( requestParmOrder == 0 )
            return;
        if (queryInternalParmNamesByRequestParmOrder == null) {
            queryInternalParmNamesByRequestParmOrder = new ArrayList<String>();
        }
        if (queryInternalParmTypesByRequestParmOrder == null) {
            queryInternalParmTypesByRequestParmOrder = new ArrayList<Class<?> >();
        }

        // Inject nulls for positions of non-internalparm's
        for ( int i = queryInternalParmNamesByRequestParmOrder.size() ; i < requestParmOrder ; i++ ) {
            queryInternalParmNamesByRequestParmOrder.add(null);
            queryInternalParmTypesByRequestParmOrder.add(null);
        }
    }

    // Represents search criteria used to calculate an attribute/property
    private String setQueryDerivedParam(Params.ParamCategory paramCategory, String name) {
        Map<String, Object> parmValues   = queryDerivedParmValues.get(paramCategory);
        // The name is computed before the category map exists, so the first parameter of a
        // category keeps its base name.
        String paramName           = getQueryParamName(name, parmValues);
        if ( parmValues == null ) {
            parmValues = new HashMap<String, Object>();
            queryDerivedParmValues.put(paramCategory, parmValues);
        }
        // Example: "a.b.c" stores "b.c" for DOMX and "c" for other categories. A name without a
        // dot is stored whole, since indexOf returns -1 and -1 + 1 is 0.
        parmValues.put(paramName, name.substring(Params.ParamCategory.DOMX.equals(paramCategory) ? name.indexOf(".") +1 : name.lastIndexOf(".") +1));
        return paramName;
    }

    private String setQueryExternalParam(String paramName, int paramOrdinal, SimpleTypeUtil.SimpleType paramType) {
        if ( queryExternalParms == null ) {
            queryExternalParms = new HashMap<String, SimpleTypeUtil.SimpleType>();
        } else {
            String originalParamName = paramName;
            // The loop body is empty; the update step tries the original name plus 1, 2, and so on
            // until the key is free, so a second "pArM2" becomes "pArM21".
            for ( int i = 1; queryExternalParms.containsKey(paramName); paramName = originalParamName + i++ ) {}
        }
        queryExternalParms.put(paramName, paramType);
        if ( paramOrdinal != -1 ) {
            if ( paramOrdinal > maxExternalParmOrdinal ) {
                maxExternalParmOrdinal = paramOrdinal;
            }
            if ( queryExternalParmNamesByOrdinal == null ) {
                queryExternalParmNamesByOrdinal = new TreeMap<Integer, String>();
            }
            // Registering an ordinal again overwrites its entry with the latest name.
            queryExternalParmNamesByOrdinal.put(paramOrdinal, paramName);
        }
        return paramName;
    }

    public static String getQueryParamName(String name, Map<String, Object> queryParameterValues) {
        // Then suffixes 1, 2, and so on are appended while the name is already a key. For example,
        // "id" becomes "id1" when "id" exists, and "id2" when both exist. A null map skips this
        // check. The name is not reserved here; callers insert it.
        String paramName = name.replace('.', '_').replace(',', '_');   // fix name s.probe.getStatus() -> s_probe_getStatus
        if ( queryParameterValues != null ) {
            String originalParamName = paramName;
            for ( int i = 1; queryParameterValues.containsKey(paramName); paramName = originalParamName + i++ ) {}
        }
        return paramName;
    }

    private Object getUseTypedValue(Object typedValue, String typeName, SimpleDateFormat dateFormat) {
        return typedValue;
    }

    /**
     * Each category map becomes an array of its entries; a null map gives null for its category.
     */
    public Map<Params.ParamCategory, Map.Entry<String, Object> []> getQueryDerivedParameterValues() {
        Map<Params.ParamCategory, Map.Entry<String, Object> []> result = new HashMap<Params.ParamCategory, Map.Entry<String, Object> []>();
        for( Map.Entry<Params.ParamCategory, Map<String, Object> > entry : queryDerivedParmValues.entrySet() ) {
            result.put(entry.getKey(),
                       entry.getValue() != null ? entry.getValue().entrySet()
                                                        .toArray(new Map.Entry [entry.getValue().size()])
                                                : null);
        }
        return result;
    }
    /**
     * Null when no internal parameter was registered; positions of other parameter kinds hold
     * null, and the types array below lines up with it.
     */
    public String [] getInternalParmNamesByRequestParmOrder() {
        return queryInternalParmNamesByRequestParmOrder != null ? queryInternalParmNamesByRequestParmOrder.toArray(new String [queryInternalParmNamesByRequestParmOrder.size()]) : null;
    }
    public Class<?> [] getInternalParmTypesByRequestParmOrder() {
        return queryInternalParmTypesByRequestParmOrder != null ? queryInternalParmTypesByRequestParmOrder.toArray(new Class [queryInternalParmTypesByRequestParmOrder.size() ]) : null;
    }
    public String getQueryAncestorIdsParmName() {
        return queryAncestorIdsParmName;
    }
    public Map.Entry<String, SimpleTypeUtil.SimpleType> [] getQueryExternalParms() {
        if ( queryExternalParms == null ) {
            return null;
        }
        // Entry order follows HashMap iteration, not registration order.
        return queryExternalParms.entrySet().toArray(new Map.Entry [queryExternalParms.size()]);
    }
    public String [] getQueryExternalParmNamesByOrdinal() {
        if ( queryExternalParmNamesByOrdinal == null ) {
            return null;
        }
        // Indexed by ordinal, with gaps left null: ordinals 1 and 3 give four slots, with names at
        // 1 and 3.
        String [] result = new String [maxExternalParmOrdinal + 1];
        for ( Map.Entry<Integer, String> entry : queryExternalParmNamesByOrdinal.entrySet() ) {
            if ( entry.getKey() < result.length ) {
                result[entry.getKey()] = entry.getValue();
            }
        }
        return result;
    }

    /**
     * Merges the query parameters of the given query builder into this one.
     */
    @Override
    protected void addParameters(QueryBuilder from) {
        // Builders of other classes carry none of this bookkeeping and are ignored.
        if( !(from instanceof QueryBuilderExt) )
            return;
        QueryBuilderExt fromQb = (QueryBuilderExt)from;
        // Padding this builder's order lists first makes the merged builder's entries, its own
        // nulls included, follow the current request parm order position.
        addPlaceholdersForNonInternalParmsByRequestParmOrders();
        if ( fromQb.queryInternalParmValues != null ) {
            if (queryInternalParmValues != null)
                queryInternalParmValues.putAll(fromQb.queryInternalParmValues);
            else queryInternalParmValues = fromQb.queryInternalParmValues; // Direct use w/o copy
        }

        // When this builder has none, the other builder's lists and maps are adopted by reference,
        // so later changes through either builder show in both.
        if ( fromQb.queryInternalParmNamesByRequestParmOrder != null ) {
            if ( queryInternalParmNamesByRequestParmOrder != null )
                queryInternalParmNamesByRequestParmOrder.addAll(fromQb.queryInternalParmNamesByRequestParmOrder);
            else queryInternalParmNamesByRequestParmOrder = fromQb.queryInternalParmNamesByRequestParmOrder;
        }
        if ( fromQb.queryInternalParmTypesByRequestParmOrder != null ) {
            if ( queryInternalParmTypesByRequestParmOrder != null )
                queryInternalParmTypesByRequestParmOrder.addAll(fromQb.queryInternalParmTypesByRequestParmOrder);
            else queryInternalParmTypesByRequestParmOrder = fromQb.queryInternalParmTypesByRequestParmOrder;
        }
        if ( fromQb.queryDerivedParmValues != null ) {
            // Per category, values are added to the existing map, or the other builder's map is
            // adopted as it is.
            for( Params.ParamCategory paramCategory : fromQb.queryDerivedParmValues.keySet() ) {
                Map<String, Object> fromQbParmValues = fromQb.queryDerivedParmValues.get(paramCategory);
                Map<String, Object> parmValues = queryDerivedParmValues.get(paramCategory);
                if ( parmValues != null)
                    parmValues.putAll(fromQbParmValues);
                else queryDerivedParmValues.put(paramCategory, fromQbParmValues);
            }
        }

        if ( fromQb.queryExternalParms != null ) {
            if ( queryExternalParms != null )
                queryExternalParms.putAll(fromQb.queryExternalParms);
            else queryExternalParms = fromQb.queryExternalParms;
        }
        if ( fromQb.queryExternalParmNamesByOrdinal != null ) {
            if ( queryExternalParmNamesByOrdinal != null )
                queryExternalParmNamesByOrdinal.putAll(fromQb.queryExternalParmNamesByOrdinal);
            else queryExternalParmNamesByOrdinal = fromQb.queryExternalParmNamesByOrdinal;
            // The maximum is only ever raised, so the ordinal array stays large enough for both
            // builders.
            if ( fromQb.maxExternalParmOrdinal > maxExternalParmOrdinal )
                maxExternalParmOrdinal = fromQb.maxExternalParmOrdinal;
        }
    }

    public static String getQueryParamName(int ordinal) {
        return QUERY_PARAM_PREFIX + ordinal;
    }

    /**
     * Example: ordinal 4 gives " = :pArM4".
     */
    public static String getQueryParamNameExt(int ordinal) {
        return QUERY_PARAM_PREFIX_EXT + ordinal;
    }
}
