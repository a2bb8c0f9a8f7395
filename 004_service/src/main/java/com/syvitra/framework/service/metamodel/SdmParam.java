/*
 * Defines metamodel parameters and resolves their runtime values. Names starting with '<' declare
 * patterns, kept in a static map: a <QUERY> definition becomes a query-backed source, and any
 * other definition becomes an instance of an entity's DOMX extension. Other parameters bind in the
 * constructor either to a registered pattern whose name prefixes their mapping, with the rest of
 * the mapping as key, or to an explicit "<ENTITY>type<KEY>key" mapping. Patterns must be declared
 * before the parameters that use them, and initDAPI must run before query-backed values are read.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.base.entity.EntityBase;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIManager;
import com.syvitra.framework.service.shared.context.ContextAccessor;
import com.syvitra.framework.service.shared.domx.IParamSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class SdmParam {

    public static final String KEY = "KEY";


    /**
     * Shared by all parameters and keyed by pattern name, so a later pattern with the same name
     * replaces the earlier one.
     */
    private static Map<String, Pattern> PATTERNS = new HashMap<>();
    /**
     * Parameters bound to QUERY patterns; initUserQueryParams evaluates them.
     */
    private static List<SdmParam> USER_QUERY_PARAMS = new ArrayList<>();

    public String sdmName;
    public IParamSource src;
    public String key;
    /**
     * Maps raw source values to metamodel values; addValueMap fills it.
     */
    public Map<String, String> valuesByDBValues = new HashMap<>();

    /**
     * Returns null when the name declares a pattern, otherwise a parameter bound by the
     * constructor.
     */
    public static SdmParam process(String paramName, String domName) {
        return processParamPattern(paramName, domName) ? null : new SdmParam(paramName, domName);
    }

    private static boolean processParamPattern(String name, String def) {
        if (!name.startsWith("<")) {
            return false;
        }
        PATTERNS.put(name, def.startsWith("<QUERY>")
                ? new QUERYPattern(name, def.substring("<QUERY>".length())) : new DOMXPattern(name, getParamSource(def)));
        return true;
    }

    public static void initDAPI() {
        for (Pattern pattern : PATTERNS.values()) {
            if (pattern instanceof QUERYPattern) {
                ((QUERYPattern)pattern).initDapi();
            }
        }
    }

    /**
     * Evaluates each query-bound parameter once and discards the result; initDAPI must already
     * have set each pattern's dapi.
     */
    public static void initUserQueryParams() {
        for (SdmParam sdmParam : USER_QUERY_PARAMS) {
            sdmParam.getParamValue();
        }
    }

    /**
     * Resolves the DOM type from the canonical name, takes its DOMX extension Java type and
     * creates an instance of it, which must implement IParamSource.
     */
    private static IParamSource getParamSource(String domJavaTypeName) {
        DomxHelper domxHelper = DomxHelper.getDomxHelper(
                MetamodelHelper.getDomType(PathNameUtil.getCanonicalName(domJavaTypeName)));
        Class<?> extensionImplJavaType = domxHelper != null ? domxHelper.domxTypeDef.getExtensionJavaType(null) : null;
        if (extensionImplJavaType == null) {
            ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": entity  [" + domJavaTypeName
                    + "] doesn't have DOMX implementation");
        }
        if (!IParamSource.class.isAssignableFrom(extensionImplJavaType)) {
            ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": entity  [" + domJavaTypeName
                    + "] DOMX implementation doesn't support parameter");
        }
        return (IParamSource)
                ReflectionUtil.createInstance(extensionImplJavaType);
    }

    public SdmParam(String sdmName, String domMap) {
        this.sdmName = sdmName;
        // pattern name
        for (Map.Entry<String, Pattern> entry : PATTERNS.entrySet()) {
            String patternName = entry.getKey();
            if (domMap.startsWith(patternName)) {
                Pattern pattern = entry.getValue();
                boolean isDOMXPattern = pattern instanceof DOMXPattern;
                src = isDOMXPattern ? ((DOMXPattern)pattern).src : (QUERYPattern)pattern;
                key = domMap.substring(patternName.length());
                if (!isDOMXPattern) {
                    USER_QUERY_PARAMS.add(this);
                }
                return;
            }
        }
        // Without a matching pattern, the mapping must have the form "<ENTITY>type<KEY>key":
        // "<ENTITY> Order <KEY> status" gives source type "Order" and key "status".
        if (!domMap.startsWith("<ENTITY>") || !domMap.contains("<KEY>")) {
            ServiceMetamodelHelper.handleError("Line " + ServiceMetamodelHelper.iLine + ": wrong parameter  [" + domMap
                    + "]");
        }
        String[] split = domMap.replace("<ENTITY>", "").split("<KEY>");
        src = getParamSource(split[0].trim());
        key = split[1].trim();
    }

    public String getParamValue() {
        if (src == null) {
            throw new RuntimeException("Source not found for parameter [" + key + "]");
        }
        String dbValue = src.getParamValue(key, null);
        // Raw values without a mapping are returned as they are.
        String valueByDBValue = valuesByDBValues.get(dbValue);
        return (valueByDBValue != null) ? valueByDBValue : dbValue;
    }

    /**
     * Column iValue holds the metamodel value and column iDOM a semicolon list of raw values
     * mapped to it. For example, iDOM "Y;1" with value "TRUE" maps both Y and 1 to TRUE, and an
     * empty iDOM maps the value to itself.
     */
    public void addValueMap(String[] columns) {
        String value = columns[ServiceMetamodelHelper.iValue];
        if (columns[ServiceMetamodelHelper.iDOM].isEmpty()) {
            valuesByDBValues.put(value, value);
        }
        String[] dbValues = columns[ServiceMetamodelHelper.iDOM].split(";");
        for (String dbValue : dbValues) {
            valuesByDBValues.put(dbValue, value);
        }
    }

    /**
     * A key without a qualifier always passes. A qualified key passes only when domType is given
     * and matches it.
     */
    public static boolean assertParam(MetamodelHelper.DomTypeExt domType, Misc.NameValue key) {
        if (domType == null) {
            if (key.qualifier != null) {
                return false;
            }
        }
        else {
            if (key.qualifier != null) {
                if (!isMatchQualifier(domType, key)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Walks up from the DOM type's Java class through its superclasses, comparing simple names
     * while ignoring case. It always checks the first class and stops before EntityBase or before
     * any class that is not an EntityBase subtype.
     */
    public static boolean isMatchQualifier(MetamodelHelper.DomTypeExt domType, Misc.NameValue key) {
        Class<?> javaType = domType.getJavaType();
        do {
            if (javaType.getSimpleName().equalsIgnoreCase(key.qualifier)) {
                return true;
            }
        } while ((javaType = javaType.getSuperclass()) != null && javaType != EntityBase.class
                && EntityBase.class.isAssignableFrom(javaType));
        return false;
    }

    /**
     * DFT_DEFAULT matches by identity without reading any parameter. Any other key matches when
     * the named parameter and the key's value are both null or equal ignoring case.
     */
    public static boolean checkParamValue(Misc.NameValue key, Set<Misc.NameValue> queryParams) {
        if (key == ServiceMetamodelHelper.DFT_DEFAULT) {
            return true;
        }
        String paramValue = ServiceMetamodelHelper.getParamValue(key.name);
        if(paramValue == null && key.value == null || paramValue != null && paramValue.equalsIgnoreCase((String)key.value)) {
            if (queryParams != null) {
                queryParams.add(key);
            }
            return true;
        }
        return false;
    }

    public boolean check() {
        return "TRUE".equalsIgnoreCase(getParamValue());
    }

    /**
     * Accepts "[qualifier:]name[.value]". For example, "Order:mode.fast" gives (Order, mode, fast)
     * and "debug" gives (null, debug, TRUE). More than one ':' or '.' gives null.
     */
    public static Misc.NameValue parseParamKey(String source) {
        String[] split = source.split(":");
        if (split.length >= 3) {
            return null;
        }
        String qualifier;
        String body;
        if (split.length == 2) {
            qualifier = split[0];
            body = split[1];
        }
        else {
            qualifier = null;
            body = split[0];
        }

        split = body.split("\\.");
        if (split.length >= 3) {
            return null;
        }
        return new Misc.NameValue(qualifier, split[0], split.length == 2 ? split[1] : "TRUE");
    }

    private abstract static class Pattern {
        protected final String name;
        protected Pattern(String name) {
            this.name = name;
        }
    }

    // DOMX datasource pattern
    private static class DOMXPattern extends Pattern {
        private final IParamSource src;

        protected DOMXPattern(String name, IParamSource src) {
            super(name);
            this.src = src;
        }
    }

    // QUERY datasource pattern
    private static class QUERYPattern extends Pattern implements IParamSource {
        private final String srcQuery;
        private DAPI dapi;

        protected QUERYPattern(String name, String srcQuery) {
            super(name);
            // Empty brackets in the query become "[KEY]".
            this.srcQuery = srcQuery.replace("[]", "[" + KEY + "]");
        }

        /**
         * Gets the DAPI for the query, names it after the pattern and initializes it;
         * getParamValue depends on this.
         */
        private void initDapi() {
            dapi = DAPIManager.getDapi(srcQuery, false);
            dapi.name = name;
            dapi.init();
        }

        @Override
        public String getParamValue(String key, String bundleName) {
            return ContextAccessor.getParamValue(dapi, key);
        }
    }

}
