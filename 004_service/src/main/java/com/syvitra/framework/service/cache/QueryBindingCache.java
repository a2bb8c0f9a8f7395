/*
 * Caches bindings per query in two steps. addToCache records the parameter names under a
 * variant-query key and stores the binding under that key plus the given parameter values.
 * getFromCache rebuilds the full key from the parameter values that are current at lookup time.
 * Each distinct query string gets an integer index in first-seen order, next to a BitSet that
 * marks which variant indexes have their own binding, and a requested variant without one falls
 * back through its parent chain to variant 0. Both public methods are synchronized, and the list
 * and index map are only reached through them.
 */
package com.syvitra.framework.service.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.custom.Variant;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches bindings keyed by query, SDM variant and the current values of the query parameters.
 *
 * @param <T> binding class
 */
public class QueryBindingCache<T> {

    private static final String FQCN = QueryBindingCache.class.getName();

    /**
     * Shared by every instance; when true, addToCache logs each stored key and query.
     */
    public static boolean IS_LOG = false;

    /**
     * Returns a new, independent cache on each call; javaType only fixes T.
     */
    public static <T> QueryBindingCache<T> getInstance(Class<T> javaType) {
        return new QueryBindingCache<T>();
    }

    private ConcurrentHashMap<String, Integer> QUERY_INDEXES_BY_QUERY = new ConcurrentHashMap<String, Integer>();
    /**
     * Position i holds the BitSet passed with the first addToCache of query index i; BitSets
     * passed later for the same query are ignored.
     */
    private List<BitSet> HAS_SDM_VARIANTS_BY_QUERY_INDEX = new ArrayList<BitSet>();
    /**
     * Guava evicts entries once more than 1000 are held, so a lookup can miss even after an add.
     */
    private Cache<String, T> BINDINGS_BY_VARIANT_QUERY_PARAM_KEY =
            CacheBuilder.newBuilder().maximumSize(1000L).build();
    /**
     * Stores the parameter names from the latest add for each variant-query key, in that params
     * set's iteration order, so lookups append values in the same order.
     */
    private ConcurrentHashMap<String, String[]> KEY_PARAM_NAMES_BY_VARIANT_QUERY = new ConcurrentHashMap<String, String[]>();

    private final String VARIANT_QUERY_DELIM = ":";
    private final String QUERY_KEY_DELIM = ";";

    public synchronized void addToCache(String query, Integer iVariant, BitSet hasVariants,
            Set<Misc.NameValue> params, T binding) {
        int iQuery = ensureQueryIndex(query, hasVariants);
        // The variant is resolved before storing, so a binding added for a variant that is not
        // marked is filed under its nearest marked ancestor or under 0.
        String variantQueryKey = getVariantQueryKey(iQuery, getUseVariantIndex(iQuery, iVariant));

        KEY_PARAM_NAMES_BY_VARIANT_QUERY.put(variantQueryKey, getParamNames(params));
        // For example, query index 2, variant 5 and param values "a" and "b" give the key
        // "5:2;a;b".
        BINDINGS_BY_VARIANT_QUERY_PARAM_KEY.put(getKey(variantQueryKey, params), binding);
        if (IS_LOG) {
            MessageController.log(FQCN, 1000L, "CACHE_BINDING: KEY [" + variantQueryKey
                    + "] QUERY [" + query + "]");
        }
    }

    public synchronized T getFromCache(String query, Integer iVariant) {
        Integer iQuery = getQueryIndex(query);
        if (iQuery == null) {
            return null;
        }

        String variantQueryKey = getVariantQueryKey(iQuery, getUseVariantIndex(iQuery, iVariant));
        // The values come from the current context or SDM parameters, not from the caller; null
        // means nothing was added for this variant-query key.
        String variantQueryParamKey = getVariantQueryParamKey(variantQueryKey);
        return variantQueryParamKey == null ? null : BINDINGS_BY_VARIANT_QUERY_PARAM_KEY
                .getIfPresent(variantQueryParamKey);
    }

    private int getUseVariantIndex(int iQuery, Integer iVariant) {

        // Null and 0 both mean the base variant.
        if (iVariant == null || iVariant == 0) {
            return 0;
        } else {
            BitSet hasVariants = HAS_SDM_VARIANTS_BY_QUERY_INDEX.get(iQuery);
            if (hasVariants.get(iVariant)) {
                return iVariant;
            } else {
                Integer iAncestorVariant = iVariant;
                // Climbs the parent chain until getParentVariantIndex returns null; for example,
                // an unmarked variant 7 whose parent 3 is marked resolves to 3.
                while ((iAncestorVariant = Variant.getParentVariantIndex(iAncestorVariant)) != null) {
                    if (hasVariants.get(iAncestorVariant)) {
                        return iAncestorVariant;
                    }
                }
                return 0;
            }
        }
    }

    private String getVariantQueryKey(int iQuery, Integer iVariant) {
        return iVariant == null ? String.valueOf(iQuery)
                : String.valueOf(iVariant) + VARIANT_QUERY_DELIM + iQuery;
    }

    /*
     * get or insert a new integer id to represent this query
     */
    private int ensureQueryIndex(String query, BitSet hasVariants) {
        Integer iQuery = getQueryIndex(query);
        if (iQuery == null) {
            // The new index equals the map size, so indexes run 0, 1, 2 and so on, matching the
            // list position appended next.
            QUERY_INDEXES_BY_QUERY.put(query, iQuery = QUERY_INDEXES_BY_QUERY.size());
            HAS_SDM_VARIANTS_BY_QUERY_INDEX.add(hasVariants);
        }
        return iQuery;
    }

    private Integer getQueryIndex(String query) {
        return QUERY_INDEXES_BY_QUERY.get(query);
    }

    /*
     * set up an array of parameter name from the set
     */
    private String[] getParamNames(Set<Misc.NameValue> params) {
        int nParams = params.size();
        String[] paramNames = new String[nParams];
        int iParam = 0;
        for (Misc.NameValue param : params) {
            paramNames[iParam++] = param.name;
        }
        return paramNames;
    }

    /*
     * form a key based on an initial key and a set of parameters. The initial key could be a
     * variant-query key.
     */
    private String getKey(String query, Set<Misc.NameValue> params) {
        StringBuilder k = new StringBuilder(query);
        for (Misc.NameValue param : params) {
            // Each value is cast to String; a null value is appended as the text "null".
            k.append(QUERY_KEY_DELIM).append((String) param.value);
        }
        return k.toString();
    }

    /*
     * get a hash-able key from the immutable variant-query key and the current parameter values
     */
    private String getVariantQueryParamKey(String query) {
        String[] paramNames = KEY_PARAM_NAMES_BY_VARIANT_QUERY.get(query);
        if (paramNames == null) {
            return null;
        }

        StringBuilder k = new StringBuilder(query);
        int nParams = paramNames.length;
        for (int iParam = 0; iParam < nParams; iParam++) {
            // For example, names [region, year] with current values EU and 2020 on key "0:2" give
            // "0:2;EU;2020", which must match the key built at add time for a hit.
            k.append(QUERY_KEY_DELIM).append(getUseParamValue(paramNames[iParam]));
        }
        return k.toString();
    }

    /*
     * get the paramValue from the context accessor or the SDM parameter
     */
    private Object getUseParamValue(String paramName) {
        String prefix = "CONTEXT$";
        // Names starting with CONTEXT$ are resolved through the context accessor from a substring
        // of the name; all others are resolved through the SDM parameter of the same name.
        return paramName.startsWith(prefix) ? ContextAccessorUtil.getContextAccessor().getValue(
                paramName.substring(prefix.length() + 1)) : ServiceMetamodelHelper.getSdmParam(
                paramName).getParamValue();
    }
}
