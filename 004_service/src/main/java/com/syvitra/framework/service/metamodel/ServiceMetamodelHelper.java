/*
 * Reads a service data model from one directory and fills static registries with it: parameters,
 * enumerations, filters, container declarations, components, entities, compound types and locale
 * strings. init builds an instance named after the directory and calls doInit. doInit hands the
 * parameters, enumerations and components folders to the inherited process, then the entities
 * folder, then the locales folder; the overridden hooks receive each file's header and detail
 * rows. processHeader picks column positions and the row category, and processDetail sends each
 * row to the entity, parameter or enumeration handler. Those handlers share static cursors
 * (current type, attribute, enum, filter, value), so rows depend on the rows above them. Qualified
 * and reference rows of an entity are held back and replayed when that entity ends.
 */
package com.syvitra.framework.service.metamodel;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.custom.Variant;
import com.syvitra.framework.runtime.dao.QueryDef;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IComponent;
import com.syvitra.framework.runtime.shared.dom.IDomEnum;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.shared.domx.IFilterOption;
import com.syvitra.framework.service.util.CSVUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

/**
 * Each instance keeps only the model name and the current file's variant index; everything parsed
 * goes into static maps. A second init clears only the two pending-target maps, so the other
 * registries keep what earlier calls added.
 */
public final class ServiceMetamodelHelper extends CSVUtil {
    /**
     * Switches the debug logging in isLog and in the IS_LOG checks that wrap the MessageController
     * calls.
     */
    public static boolean IS_LOG = false;
    /**
     * Source name passed as the first argument of every MessageController.log call in this class.
     */
    final static String FQCN = ServiceMetamodelHelper.class.getName();

    /**
     * Public constant; this class does not read it.
     */
    public static final String ALL = "ALL";

    public static final String PARAMETER = "Parameter";
    public static final String DEFAULT = "Default";
    public static final String ENUMERATION = "Enumeration";
    public static final String COMPONENT = "Component";
    public static final String ENTITY = "Entity";

    public static final String ATTRIBUTE = "Attribute";
    public static final String VALUE = "Value";
    public static final String CONTAINER = "Container";
    public static final String QUALIFIER = "Qualifier";
    public static final String REFERENCE = "Reference";
    public static final String DOM = "DOM";
    public static final String DESCRIPTION = "Description";
    public static final String SECURITY = "Security";
    public static final String TYPE = "Type";

    /**
     * Type-column markers have the form "<NAME>", e.g. IS_ENUM is "<ENUM>" and IS_COLLECTION is
     * "<ENTITY>[]". Most are compared without regard to case, and some only as prefixes.
     */
    public static final String TAG_START = "<";

    public static final String COLLECTION = TAG_START + "COLLECTION>";
    public static final String PROVIDER = TAG_START + "PROVIDER>";
    public static final String RESOURCE = TAG_START + "RESOURCE>";
    public static final String IS_DOM_DEFINED = TAG_START + "DOM>";
    public static final String IS_JSON = TAG_START + "JSON>";
    public static final String IS_COMPOUND = TAG_START + "COMPOUND>";
    public static final String IS_ENTITY = TAG_START + "ENTITY>";
    public static final String IS_COLLECTION = IS_ENTITY + "[]";
    public static final String IS_COMPONENT = TAG_START + "COMPONENT>";
    public static final String IS_INVERSE = TAG_START + "INVERSE>";

    public static final String IS_FILTER = TAG_START + "FILTER>";
    public static final String IS_FILTER_OPTION = TAG_START + "FILTER_OPTION>";

    public static final String IS_PARAM = TAG_START + "PARAM>";

    public static final String IS_QUERY = TAG_START + "QUERY>";
    public static final String IS_ENUM = TAG_START + "ENUM>";
    public static final String IS_FORMAT = TAG_START + "FORMAT>";
    public static final String IS_VALUE_KEY = TAG_START + "KEY>";
    public static final String IS_VALUE = TAG_START + "VALUE>";
    public static final String IS_SKIP = TAG_START + "SKIP>";
    public static final String IS_DEFAULT = TAG_START + "DEFAULT>";
    public static final String IS_INCLUDE = TAG_START + "INCLUDE>";

    public static final String ORDER_BY = TAG_START + "ORDER BY>";
    public static final String DEFAULT_TOP = TAG_START + "TOP>";

    public static final String IS_USE_ANCESTOR_PREFIX = "..";

    /**
     * Separates a variant suffix from the file name: for "Orders#FR.csv", setVariantIndex asks
     * Variant for the index of "FR".
     */
    public static final String VALUE_KEY_VALUE_PREFIX = "#";

    public static final String HAS_COUNT = TAG_START + "COUNT>";

    /**
     * Type name that opens a container declaration block in an enumeration file;
     * processEnumOrFilter compares it without regard to case.
     */
    public static final String CONTAINER_TYPE = "containerType";

    public static final String CONSTANT = "Constant";
    public static final String STAR = "*";
    public static final Object[] AMBIGUOUS = new Object[0];

    private static final String PARAMETERS = "parameters";
    private static final String ENUMERATIONS = "enumerations";
    /**
     * Declared as Object, but equals still dispatches to String.equals, so doInit matches the
     * "entities" folder the same way as the other folders.
     */
    private static final Object ENTITIES = "entities";

    private static final String LOCALES = "locales";
    private static final String COMPONENTS = "components";

    /**
     * Slot indexes into deferredLines. Qualified rows (slot 0) are always replayed before
     * reference rows (slot 1).
     */
    private static final int I_QUALIFIED_LINES = 0;
    private static final int I_REFERENCE_LINES = 1;

    public static final char CSV_COMMA_ESCAPE = '"';

    /**************************************************************************************/
    public static final Misc.NameValue DFT_DEFAULT = new Misc.NameValue(null, null);

    /**
     * Includes of compound types waiting for their target entity name. They are filled outside
     * this class, consumed by resolveSdmTypeIncludeTargetSdmTypes and then cleared.
     */
    public static Map<SdmTypeInclude, String> targetSdmTypeNamesBySdmTypeInclude = new HashMap<SdmTypeInclude, String>();
    /**
     * Properties waiting for their target type name. An empty name means the property's own
     * sdmName is the target. The map is cleared after each resolution pass.
     */
    public static Map<SdmProperty, String> targetSdmTypeNamesBySdmProperty = new HashMap<SdmProperty, String>();

    /**
     * Several SDM types can share one DOM type. getSdmTypeByDomType returns element 0, and
     * isUniqueSdmTypeForDomType checks for exactly one.
     */
    public static Map<MetamodelHelper.DomTypeExt, SdmType[]> sdmTypesByDomType = new HashMap<MetamodelHelper.DomTypeExt, SdmType[]>();
    public static Map<Class<?>, SdmType> sdmTypesByDomxJavaType = new HashMap<Class<?>, SdmType>();
    public static Map<MetamodelHelper.DomTypeExt, List<String>> sdmAttrNamesByDomType = new HashMap<MetamodelHelper.DomTypeExt, List<String>>();
    public static Map<Class<?>, List<String>> sdmAttrNamesByDomxJavaType = new HashMap<Class<?>, List<String>>();
    public static Map<String, SdmCompoundType> sdmCompoundTypes = new HashMap<String, SdmCompoundType>();

    /**
     * Upper-cased last path segment of the model directory, e.g. "/conf/sdm/orders" gives
     * "ORDERS". It is used as the topic name and in the error total.
     */
    private String sdmName;
    /**
     * 0 for a base file (no '#' in its name); otherwise the index Variant returns for the suffix,
     * or null when Variant does not know it.
     */
    private Integer iVariant;

    // TOC START ------------------------------------------------------------
    //
    // Columns
    //
    public static int iSdmType;

    /**
     * Column positions are reset to -1 by processHeader for every file; -1 means the header lacks
     * that column.
     */
    public static int iAttr;
    public static int iParameter;
    public static int iDefault;
    public static int iValue;
    public static int iContainer;
    public static int iQualifier;
    public static int iReference;
    public static int iDOM;
    public static int iType;
    public static int iSecurity;
    public static int iDescription;

    //
    // Sdm Properties
    //
    public static Map<String, SdmType> sdmEntities = new HashMap<String, SdmType>();
    /**
     * Entities and components are kept in separate maps keyed by the type name as written in the
     * type column. Variant files reuse the type already stored under the same name.
     */
    public static Map<String, SdmType> sdmComponents = new HashMap<String, SdmType>();
    /**
     * Keyed by the name in the enumeration file's type column. A later block with the same name
     * replaces the earlier entry.
     */
    public static Map<String, SdmEnum> sdmEnums = new HashMap<String, SdmEnum>();
    public static Map<String, SdmFilter> sdmFilters = new HashMap<String, SdmFilter>();
    /**
     * Same filters as sdmFilters, keyed by the filter's DOM name instead of its SDM name.
     */
    public static Map<String, SdmFilter> sdmFiltersByDomName = new HashMap<String, SdmFilter>();
    private static Map<String, SdmParam> sdmParams = new HashMap<String, SdmParam>();
    /**
     * Built by addEnum only for enums that are not DOM-defined, keyed by each value's getName$().
     * Value rows look it up with the upper-cased DOM value.
     */
    public static Map<String, IDomEnum<?>> enumValuesByName;
    /**
     * Options of the current filter block, merged across all of its option types; row values must
     * name one of them. It is reset by each enumeration header.
     */
    public static Map<String, IFilterOption> filterOptions = null;

    //
    // Deferred
    //
    private static List<Object[]> deferredLines[] = new ArrayList[] { new ArrayList<Object[]>(),
            new ArrayList<Object[]>() };

    // ---------------------------
    // Containers
    // ---------------------------
    private static Map<String, String> containerByLowerCaseNames;
    /**
     * Container name to the DOM tag names from its row that the DOM knows. Names starting with '*'
     * are excluded.
     */
    static Map<String, String[]> tagNamesBySdmName;
    /**
     * DOM tag name to the container that claims it. A later container row claiming the same tag
     * replaces the earlier one.
     */
    private static Map<String, String> containersByTagName;
    /**
     * Container name to all of its tags, including the '*' extension names with the star removed.
     */
    private static Map<String, String[]> tagNameExtDomByContainerNames;
    /**
     * Every tag from the container rows, DOM-known or '*' extension, mapped to its container.
     */
    private static Map<String, String> containerExtByTagNames;

    //
    // others
    //
    public static String sdmTypeName;
    /**
     * Entity or component that the current rows belong to; null while the rows describe a compound
     * type.
     */
    public static SdmType sdmType;
    /**
     * Set only while the current block is a compound type. Its rows must then be include rows.
     */
    public static SdmCompoundType sdmCompoundType;

    public static String paramName;
    private static SdmParam sdmParam;
    /**
     * Name of the attribute the current rows describe. Setting it to null forces the next row with
     * a name to start a new attribute.
     */
    public static String attrName;
    public static String attrAlias;
    public static boolean isSkipAttr;
    /**
     * Attribute that receives the current row. It is baseSdmAttr itself in a base file, or a
     * variant copy attached to baseSdmAttr in a variant file.
     */
    public static SdmAttr sdmAttr;
    public static SdmAttr baseSdmAttr;

    public static SdmEnum sdmEnum;
    /**
     * Last value read in the current enum, filter or container block. A row repeating it is
     * ignored.
     */
    public static String value;

    /**
     * Category flags set by processHeader and cleared at the start of each file; together they
     * choose the handler in processDetail.
     */
    private static boolean isEntity = false;
    private static boolean isComponent = false;
    private static boolean isParameter = false;
    private static boolean isContainer;

    public static SdmFilter sdmFilter;
    /**
     * Whether the current enumeration-file block is a filter rather than an enum or a container
     * declaration.
     */
    public static boolean isFilter;
    /**
     * True only while deferred rows are replayed, so that processEntity does not defer them a
     * second time.
     */
    private static boolean isDeferred;
    // TOC END ---------------------------------------------------------

    private static Map<String, Map<String, String>> localeMap = new HashMap<String, Map<String, String>>();

    private ServiceMetamodelHelper(String sdmName) {
        this.sdmName = sdmName;
    }

    /**
     * Order matters here: the pending-target maps are cleared and Variant is set up from configMap
     * before any file is read, because setVariantIndex needs the variants.
     */
    public static void init(final String sdmPathName, boolean ignoreErrors, String[][] configMap) {

        IS_TO_CANONICAL = true;

        targetSdmTypeNamesBySdmTypeInclude.clear();
        targetSdmTypeNamesBySdmProperty.clear();
        Variant.initVariants(configMap);

        // With no '/', lastIndexOf returns -1 and the whole path is used: "orders" gives the name
        // "ORDERS".
        new ServiceMetamodelHelper(sdmPathName.substring(sdmPathName.lastIndexOf("/") + 1).toUpperCase()).doInit(
                sdmPathName, ignoreErrors);

    }

    /**
     * Fails at once if the path is not an existing directory. Otherwise it finds the five known
     * subfolders by exact name and ignores all other entries.
     */
    public void doInit(String sdmPathName, boolean ignoreErrors) {
        // Errors go through the inherited handleError; with ignoreErrors set, the total is logged
        // at the end.
        this.isIgnoreErrors = ignoreErrors;
        totalErrors = 0;

        File sdmDir = new File(sdmPathName);
        if (!sdmDir.exists() || !sdmDir.isDirectory()) {
            throw new IllegalArgumentException("SDM directory [" + sdmPathName + "] doesn't exist");
        }

        File paramDir = null;
        File enumDir = null;
        File componentDir = null;
        File entityDir = null;
        File localeDir = null;

        for (File dir : sdmDir.listFiles()) {
            if (dir.isDirectory()) {
                if (PARAMETERS.equals(dir.getName())) {
                    paramDir = dir;
                } else if (ENUMERATIONS.equals(dir.getName())) {
                    enumDir = dir;
                } else if (COMPONENTS.equals(dir.getName())) {
                    componentDir = dir;
                } else if (ENTITIES.equals(dir.getName())) {
                    entityDir = dir;
                } else if (LOCALES.equals(dir.getName())) {
                    localeDir = dir;
                }
            }
        }

        // Parameters and enumerations come first, so attribute types such as "<ENUM>Currency" or
        // "<FILTER>Status" in component and entity rows can find their enum or filter.
        process(paramDir);
        process(enumDir);
        process(componentDir);

        // This pass sees only properties registered so far. It looks in entities, then components,
        // and reports any target it cannot find.
        resolveSdmPropertyTargetSdmTypes();

        // The map was cleared by the first pass, so this second pass handles only properties added
        // while entities were read.
        process(entityDir);

        resolveSdmPropertyTargetSdmTypes();
        // Compound includes are resolved last because their targets are looked up only among
        // entities.
        resolveSdmTypeIncludeTargetSdmTypes();

        // A missing locales folder stays null; processLocales returns on null.
        processLocales(localeDir);

        // The summary is logged only when errors were tolerated; otherwise the count is not
        // reported.
        if (isIgnoreErrors) {
            MessageController.log(FQCN, 1000L, "", 10);
            MessageController.log(FQCN, 1000L, "TOTAL NUMBER OF " + sdmName + " ERRORS = " + totalErrors, 10);
        }
    }

    @Override
    protected String getTopicName() {
        return sdmName;
    }

    /**
     * Clears the category flags so nothing carries over from the previous file. The result is
     * false when the file's variant suffix is unknown to Variant.
     */
    @Override
    protected boolean onProcessFileStart(File file) {
        isEntity = false;
        isComponent = false;
        isParameter = false;

        String name = file.getName();

        // The extension is cut at the last dot. A name with no dot gives substring(0, -1), which
        // throws StringIndexOutOfBoundsException.
        return setVariantIndex(name.substring(0, name.lastIndexOf(".")));
    }

    /**
     * Without '#', the file is the base variant 0. "Orders#FR" looks up "FR", and a null index
     * makes the result false.
     */
    private boolean setVariantIndex(String name) {
        int i = name.indexOf(VALUE_KEY_VALUE_PREFIX);
        if (i == -1) {
            iVariant = 0;
            return true;
        }
        iVariant = Variant.getVariantIndex(name.substring(i + 1));
        return iVariant != null;
    }

    @Override
    protected void processHeader(String[] columns, int nColumns) {
        iSdmType = -1;

        iAttr = -1;
        iParameter = -1;
        iDefault = -1;
        iValue = -1;
        iContainer = -1;
        iQualifier = -1;
        iReference = -1;
        iDOM = -1;
        iType = -1;
        iSecurity = -1;
        iDescription = -1;

        // Stays null when no category title is found, and processHeader(category) then throws for
        // the header line.
        String category = null;
        String column;
        for (int iColumn = 0; iColumn < nColumns; iColumn++) {
            column = columns[iColumn];
            if (ENUMERATION.equalsIgnoreCase(column)) {
                iSdmType = iColumn;
                category = ENUMERATION;
            } else if (COMPONENT.equalsIgnoreCase(column)) {
                iSdmType = iColumn;
                category = COMPONENT;
            } else if (ENTITY.equalsIgnoreCase(column)) {
                iSdmType = iColumn;
                category = ENTITY;
            } else if (PARAMETER.equalsIgnoreCase(column)) {
                iParameter = iColumn;
                category = PARAMETER;
            } else if (ATTRIBUTE.equalsIgnoreCase(column)) {
                iAttr = iColumn;
            } else if (DEFAULT.equalsIgnoreCase(column)) {
                iDefault = iColumn;
            } else if (VALUE.equalsIgnoreCase(column)) {
                iValue = iColumn;
            } else if (QUALIFIER.equalsIgnoreCase(column)) {
                iQualifier = iColumn;
            } else if (CONTAINER.equalsIgnoreCase(column)) {
                iContainer = iColumn;
            } else if (REFERENCE.equalsIgnoreCase(column)) {
                iReference = iColumn;
            } else if (DOM.equalsIgnoreCase(column)) {
                iDOM = iColumn;
            } else if (TYPE.equalsIgnoreCase(column)) {
                iType = iColumn;
            } else if (SECURITY.equalsIgnoreCase(column)) {
                iSecurity = iColumn;
            } else if (DESCRIPTION.equalsIgnoreCase(column)) {
                iDescription = iColumn;
            }
        }

        processHeader(category);
    }

    /**
     * A new file always restarts the type and parameter cursors, so the first detail row of each
     * file must name its type or parameter.
     */
    private void processHeader(String category) {
        sdmTypeName = null;
        paramName = null;

        if (ENTITY.equals(category)) {
            isEntity = true;
        } else if (COMPONENT.equals(category)) {
            isComponent = true;
        } else {
            if (PARAMETER.equals(category)) {
                isParameter = true;
            } else if (ENUMERATION.equals(category)) {
                // ENUMERATION files also hold FILTER definitions
                isFilter = false;
                // Clears filter, enum and value state for an enumeration file. The early return
                // leaves the entity cursors as they were.
                sdmFilter = null;
                filterOptions = null;
                sdmEnum = null;
                enumValuesByName = null;
                value = null;
                return;
            } else {
                throw new IllegalArgumentException("ERROR Header line " + iLine);
            }
        }

        // Entity, component and parameter files also reset the type, compound and attribute
        // cursors.
        sdmType = null;
        sdmCompoundType = null;
        attrName = null;
        sdmAttr = null;
    }

    @Override
    protected void processDetail(final String[] columns) {
        // Entity and component rows share one handler; the flag tells it which registry to use.
        if (isEntity || isComponent) {
            processEntity(columns, isComponent);
        } else {
            if (isParameter) {
                processParam(columns);
            } else {
                processEnumOrFilter(columns);
            }
        }
    }

    @Override
    protected void onProcessFileEnd() {
        onEntityEnd(isComponent);
        completeFilters();
    }

    @Override
    protected boolean isLog() {
        return IS_LOG;
    }

    /**
     * Lookups here and in the next two methods use the canonical form of the given name.
     */
    public static SdmType getEntitySdmType(String name) {
        return sdmEntities.get(PathNameUtil.getCanonicalName(name));
    }

    public static SdmType getComponentSdmType(String name) {
        return sdmComponents.get(PathNameUtil.getCanonicalName(name));
    }

    public static SdmCompoundType getSdmCompoundType(String name) {
        return sdmCompoundTypes.get(PathNameUtil.getCanonicalName(name));
    }

    /**
     * For each include, the target is taken from entities only. When it is found, the compound's
     * default orders and default top are copied onto the target entity; otherwise an error is
     * reported.
     */
    private void resolveSdmTypeIncludeTargetSdmTypes() {
        SdmCompoundType compoundType;

        for (Map.Entry<SdmTypeInclude, String> entry : targetSdmTypeNamesBySdmTypeInclude.entrySet()) {
            SdmTypeInclude sdmTypeInclude = entry.getKey();

            sdmTypeInclude.sdmType = sdmEntities.get(entry.getValue());

            if (sdmTypeInclude.sdmType != null) {
                compoundType = getSdmCompoundType(sdmTypeInclude.sdmCompoundTypeName);
                // The compound is fetched by the canonical form of the name stored in the include.
                sdmTypeInclude.sdmType.initDefaultOrders(compoundType.strDefaultOrders);
                sdmTypeInclude.sdmType.setDefaultTop(compoundType.defaultTop);
            } else {
                handleError("Type include [" + entry.getValue() + "] not found for ["
                        + sdmTypeInclude.sdmCompoundTypeName + "]");
            }
        }

        targetSdmTypeNamesBySdmTypeInclude.clear();
    }

    /**
     * A target is searched among entities first and then among components. An attribute also takes
     * over the target type's relative path name.
     */
    private void resolveSdmPropertyTargetSdmTypes() {
        for (Map.Entry<SdmProperty, String> entry : targetSdmTypeNamesBySdmProperty.entrySet()) {
            SdmProperty sdmProperty = entry.getKey();

            String sdmTypeName = entry.getValue();
            // An empty target means the property's own name, e.g. a property "Customer" with no
            // target resolves to the type "Customer".
            if (sdmTypeName.isEmpty()) {
                sdmTypeName = sdmProperty.sdmName;
            }
            SdmType targetSdmType = sdmEntities.get(sdmTypeName);

            if (targetSdmType == null) {
                targetSdmType = sdmComponents.get(sdmTypeName);
                // The component flag is written only when no entity matched, so a property found
                // among entities keeps whatever flag it already had.
                sdmProperty.isComponent = targetSdmType != null;
            }

            if (targetSdmType != null) {
                sdmProperty.targetSdmType = targetSdmType;
                if (sdmProperty instanceof SdmAttr) {
                    ((SdmAttr) sdmProperty).setRelativePathName(targetSdmType.getRelativePathName());
                }
            } else {
                handleError("Target type [" + sdmTypeName
                        + "] not found for ["
                        + (sdmProperty instanceof SdmAttr ? ((SdmAttr) sdmProperty).sdmType.name + "." : "")
                        + sdmProperty.sdmName + "]");
            }
        }

        targetSdmTypeNamesBySdmProperty.clear();
    }

    /**
     * The checks run in a fixed order: a new type name, then rows inside a compound type, then
     * qualified rows to defer, then reference rows to defer, and only then normal attribute rows.
     */
    public void processEntity(String[] columns, boolean isComponent) {
        String newSdmTypeName = getColumn(columns, iSdmType);
        // An empty type column continues the current type. A different name starts a new one, and
        // the previous type's deferred rows are flushed first, while sdmType still points to it.
        if (!newSdmTypeName.isEmpty() && !newSdmTypeName.equals(sdmTypeName)) {
            onEntityEnd(isComponent);

            sdmTypeName = newSdmTypeName;
            // A "<COMPOUND>" type gets no SdmType. Its include rows follow and are handled by the
            // branch below.
            if (IS_COMPOUND.equals(getColumn(columns, iType))) {
                sdmCompoundType = new SdmCompoundType(sdmTypeName, columns[iDescription],
                        iDefault != -1 ? columns[iDefault] : null);
                sdmCompoundTypes.put(sdmTypeName, sdmCompoundType);
                sdmType = null;

                return;
            } else {
                // A type already stored under this name (e.g. by a base file) is reused, so a
                // variant file adds to it instead of replacing it.
                sdmType = isComponent ? sdmComponents.get(sdmTypeName) : sdmEntities.get(sdmTypeName);
                if (sdmType == null) {
                    sdmType = new SdmType(sdmTypeName, columns[iSdmType], getColumn(columns, iQualifier),
                            getColumn(columns, iDOM), isComponent, iDefault != -1 ? columns[iDefault] : null,
                            columns[iDescription], iLine);
                    if (isComponent) {
                        sdmComponents.put(sdmTypeName, sdmType);
                    } else {
                        sdmEntities.put(sdmTypeName, sdmType);
                    }
                }
            }

            attrName = null;
            sdmCompoundType = null;

            return;
        } else if (sdmCompoundType != null) {
            if (!IS_INCLUDE.equals(getColumn(columns, iType))) {
                handleError("Line " + iLine + " Missing" + IS_INCLUDE);
            } else {
                sdmCompoundType.addSdmTypeInclude(getColumn(columns, iReference),
                        getColumn(columns, iContainer).split(" "), getColumn(columns, iQualifier).split(" "));
            }

            return;
        } else if (!isDeferred && !getColumn(columns, iQualifier).isEmpty()) {
            // Qualified lines are processed at the end of the entity
            if (IS_LOG) {
                MessageController.log(FQCN, 1002L, "Deferred qualified line", 10);
            }
            deferredLines[I_QUALIFIED_LINES].add(new Object[] { Integer.valueOf(iLine - 1), line });

            return;
        } else if (!isDeferred && !getColumn(columns, iReference).isEmpty()) {
            // Reference lines are processed at the end of the entity, after the qualified lines
            if (IS_LOG) {
                MessageController.log(FQCN, 1003L, "Deferred reference line", 10);
            }
            deferredLines[I_REFERENCE_LINES].add(new Object[] { Integer.valueOf(iLine - 1), line });

            return;
        }

        // process Attributes
        String newAttrName = getColumn(columns, iAttr).trim();

        boolean isSkipAttr = false;
        String attrAlias = null;

        // "<SKIP>" and aliases are meant for variant files; a base file reports an error but the
        // row is still used. "Amount <SKIP>" gives the name "Amount" with the skip flag set.
        int iSkip = newAttrName.indexOf(IS_SKIP);
        if (iSkip != -1) {
            if (iVariant.intValue() == 0) {
                handleError("Line " + iLine + IS_SKIP + " is not allowed in a base SDM");
            }
            isSkipAttr = true;
            newAttrName = newAttrName.substring(0, iSkip).trim();
        } else {
            // A space splits name and alias: "Amount Total" gives the attribute "Amount" with the
            // alias "Total".
            int i = newAttrName.indexOf(" ");
            if (i != -1) {
                if (iVariant.intValue() == 0) {
                    handleError("Line " + iLine + "Alias is not allowed in a base SDM");
                }

                attrAlias = newAttrName.substring(i + 1).trim();
                newAttrName = newAttrName.substring(0, i).trim();
            }
        }

        // && binds tighter than ||. A new attribute starts when the name column is non-empty and
        // differs from the current name, or whenever the base attribute carries an enum Java type.
        if (!newAttrName.isEmpty() && !newAttrName.equals(attrName)
                || baseSdmAttr != null && baseSdmAttr.getEnumJavaType() != null) {
            attrName = newAttrName;
            // The local alias and skip values shadow the static fields, so they are copied out
            // explicitly here.
            ServiceMetamodelHelper.attrAlias = attrAlias;
            ServiceMetamodelHelper.isSkipAttr = isSkipAttr;

            String type = getColumn(columns, iType);

            SdmEnum sdmEnum;
            // When the named enum is missing, the attribute name is cleared and the row is
            // dropped. A following row with the same name will then try again.
            if (type.toUpperCase().startsWith(IS_ENUM)) {
                sdmEnum = (SdmEnum) getEnumOrFilter(attrName, type, IS_ENUM);
                if (sdmEnum == null) {
                    attrName = null;

                    return;
                }
            } else {
                sdmEnum = null;
            }

            // A filter row creates no attribute. It attaches the filter to the type and, for
            // entities, maps each filter value to the DOM attribute.
            if (type.toUpperCase().startsWith(IS_FILTER)) {
                SdmFilter sdmFilter = (SdmFilter) getEnumOrFilter(attrName, type, IS_FILTER);
                if (sdmFilter != null) {
                    sdmType.addFilter(sdmFilter);

                    if (!isComponent) {
                        addAttrAndSdmPropertyBySdmFilterValue(sdmFilter, getColumn(columns, iDOM));
                    }
                }
                attrName = null;

                return;
            }

            // Runs only for a new attribute; otherwise the row keeps adding to the current
            // sdmAttr.
            createSdmAttr(columns, sdmEnum);
        }

        // columns[iDOM] is passed as written, not through getColumn. When init rejects the row,
        // nothing is added to the type.
        if (!sdmAttr.init(sdmType, attrName, getColumn(columns, iContainer),
                getColumn(columns, iQualifier, false), getColumn(columns, iReference), columns[iDOM],
                getColumn(columns, iType))) {
            return;
        }
        // The base attribute is always the one added to the type; variant copies reach the type
        // only through baseSdmAttr.addVariant.
        sdmType.addAttr(baseSdmAttr);

        // The special names "<KEY>" and "<VALUE>" bind the type's value-key or value slot to the
        // mapped DOM attribute.
        if (IS_VALUE_KEY.equalsIgnoreCase(attrName)) {
            sdmType.valueKeyAttr = getDomAttr();
        } else if (IS_VALUE.equalsIgnoreCase(attrName)) {
            sdmType.valueAttr = getDomAttr();
        }
    }

    /**
     * Reuses an attribute of the same name already on the type. A new enum replaces the old one
     * only when this row names one.
     */
    private void createSdmAttr(String[] columns, SdmEnum sdmEnum) {
        baseSdmAttr = sdmType.getAttr(attrName);
        if (baseSdmAttr == null) {
            baseSdmAttr = new SdmAttr(attrName, columns[iDescription], sdmEnum);
        } else if (sdmEnum != null) {
            // Do not override [v.Column, d.Currency] with [v.Amount (Money)]
            // but override [v.Column, d.Currency] with [v.Price (Money)]
            // [Price.Column] has no Enumeration
            baseSdmAttr.setSdmEnum(sdmEnum);
        }

        // In a base file the row edits the base attribute directly. A variant file gets its own
        // copy with alias, skip flag and variant index, linked to the base.
        if (iVariant.intValue() == 0) {
            sdmAttr = baseSdmAttr;
        } else {
            sdmAttr = new SdmAttr(attrName, attrAlias, columns[iDescription], isSkipAttr, sdmEnum, iVariant);
            baseSdmAttr.addVariant(sdmAttr);
        }
    }

    /**
     * The attribute entry's DOM name is cast to String and looked up on the type's DOM type. An
     * unmapped name is reported and null is returned.
     */
    private Attribute<?, ?> getDomAttr() {
        Attribute<?, ?> attr = sdmType.domType.getAttribute((String) sdmAttr.getAttrEntry().domNames);
        if (attr == null) {
            handleError("Line " + iLine + ": Enumeration [" + sdmAttr.sdmName + "] not mapped in [" + sdmType.name
                    + "]");
        }

        return attr;
    }

    /**
     * Default orders are set up only for entities; components skip that step.
     */
    public void onEntityEnd(boolean isComponent) {
        processEntityDeferredLines(isComponent);

        if (sdmType != null && !isComponent) {
            sdmType.initDefaultOrders(sdmType.strDefaultOrders);
        }
    }

    /**
     * The flag makes the replayed rows bypass the deferral checks in processEntity and reach the
     * attribute code.
     */
    public void processEntityDeferredLines(boolean isComponent) {
        isDeferred = true;

        processEntityDeferredLines(I_QUALIFIED_LINES, isComponent);
        processEntityDeferredLines(I_REFERENCE_LINES, isComponent);

        isDeferred = false;
    }

    /**
     * Replays one slot in the order the rows were stored, then empties it so the next type starts
     * with no deferred rows.
     */
    private void processEntityDeferredLines(final int i, boolean isComponent) {
        if (deferredLines[i].isEmpty()) {
            return;
        }

        if (IS_LOG) {
            MessageController.log(FQCN, 1002L, i == I_REFERENCE_LINES ? "REFERENCE LINES:"
                    : "QUALIFIED LINES:", 10);
        }

        int iLine;
        String line;
        for (final Object[] entry : deferredLines[i]) {
            iLine = ((Integer) entry[0]).intValue();
            line = (String) entry[1];

            if (IS_LOG) {
                MessageController.log(FQCN, 1005L, "Line " + iLine + ": " + line, 10);
            }

            processEntity(getColumns(line), isComponent);
        }

        deferredLines[i].clear();
    }

    /**
     * The DOM name defaults to the current attribute name, which is the filter's row name here. A
     * missing DOM attribute is stored as null in the shared pair.
     */
    private static void addAttrAndSdmPropertyBySdmFilterValue(SdmProperty sdmProperty, String domName) {
        if (domName.isEmpty()) {
            domName = attrName;
        }
        Attribute<?, ?> attr = sdmType.domType.getAttribute(domName);

        Object[] attrAndSdmProperty = { attr, sdmProperty };

        if (IS_LOG) {
            StringBuilder b = new StringBuilder("ENTITY ENUM VALUES (");
            if (attr != null) {
                b.append(attr.getName()).append(",");
            }
            b.append(sdmProperty instanceof SdmFilter ? ((SdmFilter) sdmProperty).sdmName
                    : ((SdmEnum) sdmProperty).sdmName).append(") ");
            MessageController.logInline(FQCN, 1006L, b.toString(), 10);
        }

        // Every SDM value of the filter points to the same [attribute, property] array.
        for (String sdmValue : sdmProperty.getSdmValues()) {
            sdmType.addAttrAndSdmPropertyBySdmFilterValue(sdmValue, attrAndSdmProperty);
        }

        if (IS_LOG) {
            MessageController.log(FQCN, 1007L, "", 10);
        }
    }

    /**
     * A row with an empty or repeated name adds a value map to the most recent parameter. A new
     * name creates the next parameter and registers it only when SdmParam.process returns one.
     */
    public void processParam(String[] columns) {
        String newParamName = getColumn(columns, iParameter, false);
        if (newParamName.isEmpty() || newParamName.equals(paramName)) {
            sdmParam.addValueMap(columns);
        } else {
            paramName = newParamName;
            sdmParam = SdmParam.process(paramName, columns[iDOM]);
            if (sdmParam != null) {
                sdmParams.put(paramName, sdmParam);
            }
        }
    }

    /**
     * Enumeration files hold three kinds of blocks: a "containerType" declaration, filters and
     * enums. A row with a new type name opens a block; the rows after it add values to that block.
     */
    public void processEnumOrFilter(String[] columns) {
        String newSdmTypeName = getColumn(columns, iSdmType);
        if (newSdmTypeName.isEmpty() || newSdmTypeName.equals(sdmTypeName)) {
            String newValue = getColumn(columns, iValue, false);
            // Rows whose value is empty or equals the previous value are skipped, so a value can
            // span several rows.
            if (newValue.isEmpty() || newValue.equals(value)) {
                return;
            }
            value = newValue;

            // The DOM value defaults to the SDM value, e.g. value "EUR" with an empty DOM column
            // looks up "EUR".
            String domValue = getColumn(columns, iDOM, false);
            if (domValue.isEmpty()) {
                domValue = value;
            }

            // For value "Shop" with DOM "store *web": "store" must be a DOM tag and goes into both
            // tag maps; "web" goes only into the extension maps. Shop then maps to [store] and, in
            // the extension map, to [store, web].
            if (isContainer) {
                String[] domValues = domValue.split(" ");
                String[] containerDomValues = null;

                Set<String> tagNames = MetamodelHelper.getTagNames();

                String domVal;
                String[] containerExtDomValues = null;

                for (int i = 0, n = domValues.length; i < n; i++) {
                    domVal = domValues[i];
                    if (domVal.startsWith(STAR)) {
                        domVal = domVal.substring(1);
                        containerExtByTagNames.put(domVal, value);
                        containerExtDomValues = ArrayUtil.appendElement(String.class,
                                containerExtDomValues, domVal);
                    } else if (!tagNames.contains(domVal)) {
                        handleError("Line " + iLine + " Container [" + domVal + "] is not defined in DOM");
                    } else {
                        containersByTagName.put(domVal, value);
                        containerDomValues = ArrayUtil.appendElement(String.class, containerDomValues,
                                domVal);

                        containerExtByTagNames.put(domVal, value);
                        containerExtDomValues = ArrayUtil.appendElement(String.class,
                                containerExtDomValues, domVal);
                    }
                }

                // When a row has no valid DOM tag, the tag arrays stored for the container stay
                // null.
                containerByLowerCaseNames.put(value.toLowerCase(), value);
                tagNamesBySdmName.put(value, containerDomValues);
                tagNameExtDomByContainerNames.put(value, containerExtDomValues);
            } else if (isFilter) {
                // The DOM value must name an option collected for this filter. A non-empty
                // qualifier that getUseQualifier turns into null drops the row.
                IFilterOption filterOption = filterOptions.get(domValue);
                if (filterOption != null) {
                    String qualifier = getColumn(columns, iQualifier, false);
                    if (!qualifier.isEmpty()) {
                        qualifier = SdmAttr.getUseQualifier(null, domValue, null, qualifier, true);
                        if (qualifier == null) {
                            return;
                        }
                    }

                    sdmFilter
                            .addValue(value, domValue, new SdmFilter.SdmFilterValueDef(value, domValue, qualifier));
                    return;
                }
                handleError("Line " + iLine + ": Wrong filter option name [" + domValue + "]");
                handleError("Line " + iLine + "");
            } else {
                // enumValuesByName keys are getName$() as returned, and the lookup upper-cases the
                // DOM value, so "eur" finds "EUR". When the map is null, only the bare "Line n"
                // error is reported.
                if (enumValuesByName != null) {
                    IDomEnum<?> enumValue = enumValuesByName.get(domValue.toUpperCase());
                    if (enumValue != null) {
                        sdmEnum.addValue(value, enumValue);
                        return;
                    }
                    handleError("Line " + iLine + ": Wrong DOM enumeration value name [" + domValue + "]");
                }
                handleError("Line " + iLine + "");
            }
        } else {
            sdmTypeName = newSdmTypeName;

            // A "containerType" block starts fresh container maps, which drops any container set
            // from an earlier block.
            isContainer = CONTAINER_TYPE.equalsIgnoreCase(sdmTypeName);
            if (isContainer) { // this is a declaration of container types
                containerByLowerCaseNames = new HashMap<String, String>();
                tagNamesBySdmName = new HashMap<String, String[]>();
                containersByTagName = new HashMap<String, String>();
                tagNameExtDomByContainerNames = new HashMap<String, String[]>();
                containerExtByTagNames = new HashMap<String, String>();

                // "<DOM>" in the value column declares each DOM tag name as a container of the
                // same name.
                if (IS_DOM_DEFINED.equalsIgnoreCase(columns[iValue])) {
                    for (final String name : MetamodelHelper.getTagNames()) {
                        containerByLowerCaseNames.put(name.toLowerCase(), name);
                        tagNamesBySdmName.put(name, new String[] { name });
                        containersByTagName.put(name, name);
                        tagNameExtDomByContainerNames.put(name, new String[] { name });
                        containerExtByTagNames.put(name, name);
                    }
                }
            } else {
                isFilter = IS_FILTER.equalsIgnoreCase(getColumn(columns, iType));
                if (isFilter) {
                    // A value column of "<DOM>" makes the filter take every option of its option
                    // types as a value.
                    sdmFilter = addFilter(sdmTypeName, columns[iDOM], columns[iDescription],
                            IS_DOM_DEFINED.equalsIgnoreCase(columns[iValue]), columns[iValue],
                            iDefault != -1 ? columns[iDefault] : null);
                    if (sdmFilter != null) {
                        sdmFilters.put(sdmTypeName, sdmFilter);
                        sdmFiltersByDomName.put(sdmFilter.domName, sdmFilter);
                    }
                } else {
                    // Cleared first, so a DOM-defined or missing enum leaves no stale value map
                    // for the rows that follow.
                    enumValuesByName = null;
                    sdmEnum = addEnum(sdmTypeName, columns[iType], columns[iDOM], columns[iDescription],
                            IS_DOM_DEFINED.equalsIgnoreCase(columns[iValue]));
                    sdmEnums.put(sdmTypeName, sdmEnum); // Overriding created enum
                }
            }

            // Cleared so the first value row of the new block is not mistaken for a repeat.
            value = null;
        }
    }

    /**
     * A "<JSON>" DOM name gives an enum with no DOM type. Otherwise the DOM name (defaulting to
     * the SDM name) must be canonical and must be an enum both as a DOM type and as an entity
     * type.
     */
    private SdmEnum addEnum(final String enumSdmName, final String enumTargetSdmTypeName, String enumDomName,
            String description, boolean isDomDefined) {

        if (enumDomName.startsWith(IS_JSON)) {
            return addEnum(enumSdmName, enumTargetSdmTypeName, null, null, description, false);
        }

        if (enumDomName.isEmpty()) {
            enumDomName = enumSdmName;
        }
        enumDomName = PathNameUtil.getCanonicalName(enumDomName);

        MetamodelHelper.DomTypeExt domType = MetamodelHelper.getDomType(enumDomName, false);
        if (domType != null && MetamodelHelper.getEnumTypes().contains(domType)) {
            MetamodelHelper.EntityTypeExt enumDomType = MetamodelHelper.getEntityType(enumDomName, false);
            if (MetamodelHelper.getEnumTypes().contains(enumDomType)) {
                return addEnum(enumSdmName, null, enumDomName, enumDomType.getJavaType(), description, isDomDefined);
            }
        }

        handleError("Line " + iLine + ": Enumeration [" + enumSdmName + "] not found");

        return null;
    }

    /**
     * The converter class's static getEnum returns the enum class, and that class's static
     * getValues$ returns the values. Query logging is switched off around these calls and then
     * restored.
     */
    private SdmEnum addEnum(final String enumSdmName, final String enumTargetSdmTypeName, final String enumDomName,
            Class<?> converterJavaTypeParm, String description, boolean isDomDefined) {

        SdmEnum sdmEnum = new SdmEnum(enumSdmName, enumDomName, description, converterJavaTypeParm);

        // A JSON enum has no converter. It is set up from the target type name and gets no values
        // here.
        if (converterJavaTypeParm == null) {
            sdmEnum.init(enumTargetSdmTypeName, null);

            return sdmEnum;
        }

        boolean isLogQuery = QueryDef.isLogQuery();
        QueryDef.setLogQuery(false);

        Class<?> converterJavaType = (Class<?>) ReflectionUtil.invokeStatic(ReflectionUtil.getMethod(
                converterJavaTypeParm, "getEnum"));

        Object[] enumValues = (Object[]) ReflectionUtil.invokeStatic(ReflectionUtil.getMethod(
                converterJavaType, "getValues$"));

        QueryDef.setLogQuery(isLogQuery);

        // A DOM-defined enum takes every value under its own getName$() name, and no row lookup
        // map is built.
        if (isDomDefined) {

            IDomEnum<?> value;
            for (Object enumValue : enumValues) {
                value = (IDomEnum<?>) enumValue;
                sdmEnum.addValue(value.getName$(), value);
            }

            if (IS_LOG) {
                MessageController.log(FQCN, 1007L, "", 10);
            }

            return sdmEnum;
        }

        // Otherwise the values are indexed by name, so the rows below the header can pick and
        // rename them.
        enumValuesByName = new HashMap<String, IDomEnum<?>>();

        for (Object enumValue : enumValues) {
            enumValuesByName.put(((IDomEnum<?>) enumValue).getName$(), (IDomEnum<?>) enumValue);
        }

        return sdmEnum;

    }

    /**
     * The token prefix ("<ENUM>" or "<FILTER>", any case) picks the registry. Any other token is
     * reported and gives null.
     */
    private static SdmProperty getEnumOrFilter(String name, String token) {
        if (token.toUpperCase().startsWith(IS_ENUM)) {
            return getEnumOrFilter(name, token, IS_ENUM);
        } else if (token.toUpperCase().startsWith(IS_FILTER)) {
            return getEnumOrFilter(name, token, IS_FILTER);
        }

        handleError("Line " + iLine + ": [" + token + "] is not enumeration or filter");

        return null;
    }

    /**
     * A bare marker looks up the given name unchanged, e.g. "<ENUM>" on attribute "Currency" finds
     * "Currency". Otherwise the text after the marker is made canonical, e.g. "<enum>Money" looks
     * up the canonical "Money".
     */
    private static SdmProperty getEnumOrFilter(String name, String token, String isEnumOrFilter) {
        boolean isFilter = IS_FILTER.equals(isEnumOrFilter);
        if (!token.equalsIgnoreCase(isEnumOrFilter)) {
            name = PathNameUtil.getCanonicalName(token.substring(isEnumOrFilter.length()));
        }

        Object result = isFilter ? getFilter(name) : getEnum(name);
        if (result != null) {
            return (SdmProperty) result;
        }

        handleError("Line " + iLine + ": " + isEnumOrFilter + "  [" + name + "] doesn't exist");
        return null;
    }

    public static SdmEnum getEnum(String name) {
        return sdmEnums.get(name);
    }

    public static SdmFilter getFilter(String name) {
        return sdmFilters.get(name);
    }

    public static SdmFilter getFilterByDomName(String domName) {
        return sdmFiltersByDomName.get(domName);
    }

    /**
     * The option's runtime class simple name serves as its type name.
     */
    public static String getFilterOptionTypeNameByFilterOption(IFilterOption filterOption) {
        return filterOption.getClass().getSimpleName();
    }

    /**
     * The DOM name defaults to the SDM name, and option types are looked up by its canonical form.
     * The filter is created on the first option type; an empty map of option types returns null
     * with no error.
     */
    private SdmFilter addFilter(String filterSdmName, String filterDomName, String description, boolean isDomDefined,
            String values, String defaults) {
        if (filterDomName.isEmpty()) {
            filterDomName = filterSdmName;
        }

        Map<Class<?>, FilterOptionType> filterOptionTypes = FilterOptionHandler
                .getFilterOptionTypesByName(PathNameUtil.getCanonicalName(filterDomName));
        if (filterOptionTypes != null) {
            SdmFilter filter = null;

            for (FilterOptionType filterOptionType : filterOptionTypes.values()) {
                if (filter == null) {
                    filter = new SdmFilter(filterSdmName, filterDomName, description, values, defaults);
                }

                addFilterOptions(filter, filterOptionType, isDomDefined, values, defaults);
            }

            return filter;
        }

        handleError("Line " + iLine + ": Filter  [" + filterDomName + "] doesn't exist");
        return null;
    }

    /**
     * DOM-defined filters add each option name as a value mapped to itself with an empty
     * qualifier. Otherwise the option types' name maps are merged into filterOptions for the value
     * rows.
     */
    private void addFilterOptions(SdmFilter filter, FilterOptionType filterOptionType, boolean isDomDefined,
            String values, String defaults) {
        if (isDomDefined) {
            for (IFilterOption filterOption : filterOptionType.getFilterOptions()) {
                String value = filterOption.getName();
                filter.addValue(value, value, new SdmFilter.SdmFilterValueDef(value, value, ""));
            }

            if (IS_LOG) {
                MessageController.log(FQCN, 1007L, "", 10);
            }

            return;
        }

        if (filterOptions == null) {
            filterOptions = filterOptionType.getFilterOptionsByFilterOptionName();
        } else {
            filterOptions.putAll(filterOptionType.getFilterOptionsByFilterOptionName());
        }

    }

    /**
     * Called after every file, so each filter's option defaults are completed again each time.
     */
    public static void completeFilters() {
        for (SdmFilter sdmFilter : sdmFilters.values()) {
            sdmFilter.completeFilterOptionDefaults();
        }
    }

    /**
     * With several SDM types for one DOM type, only the first stored one is returned.
     */
    public static SdmType getSdmTypeByDomType(MetamodelHelper.DomTypeExt domType) {
        SdmType[] sdmTypes = getSdmTypesByDomType(domType);

        return sdmTypes != null ? sdmTypes[0] : null;
    }

    public static SdmType[] getSdmTypesByDomType(MetamodelHelper.DomTypeExt domType) {
        return sdmTypesByDomType.get(domType);
    }

    public static SdmType getSdmTypeByDomxJavaType(Class<?> domxJavaType) {
        return sdmTypesByDomxJavaType.get(domxJavaType);
    }

    public static List<String> getSdmAttrNamesByDomType(MetamodelHelper.DomTypeExt domType) {
        return domType != null ? sdmAttrNamesByDomType.get(domType) : null;
    }

    public static List<String> getSdmAttrNamesByDomxJavaType(Class<?> domxJavaType) {
        return domxJavaType != null ? sdmAttrNamesByDomxJavaType.get(domxJavaType) : null;
    }

    /**
     * An empty qualifier means none and gives null; anything else must be an enum or filter token.
     */
    public static SdmProperty getQualifier(String name, String qualifierName) {
        if (qualifierName.isEmpty()) {
            return null;
        }

        return getEnumOrFilter(name, qualifierName);
    }

    /**
     * A tag name is returned only for a container with exactly one DOM tag; none or several give
     * null.
     */
    public static String getTagName(String containerName) {
        if (containerName == null) {
            return null;
        }

        String[] tagNames = getTagNames(containerName);

        return tagNames != null && tagNames.length == 1 ? tagNames[0] : null;
    }

    /**
     * Returns null before any "containerType" block has been read.
     */
    public static String[] getTagNames(String containerName) {
        return tagNamesBySdmName != null ? tagNamesBySdmName.get(containerName) : null;
    }

    public static Map<String, String> getContainersByTagName() {
        return containersByTagName;
    }

    public static String getContainerName(String tagName) {
        return containersByTagName != null ? containersByTagName.get(tagName) : null;
    }

    public static String getContainerNameByLowerCaseName(String containerName) {
        return containerByLowerCaseNames != null ? containerByLowerCaseNames.get(containerName) : null;
    }

    /**
     * The keys are lower-cased container names, e.g. "shop" for "Shop".
     */
    public static Collection<String> getContainerNames() {
        return containerByLowerCaseNames.keySet();
    }

    public static Map<String, String> getContainerNameByLowerCaseName() {
        return containerByLowerCaseNames;
    }

    public static String[] getTagNamesExt(String containerName) {
        return tagNameExtDomByContainerNames != null ? tagNameExtDomByContainerNames.get(containerName) : null;
    }

    public static String getContainerExtName(String tagName) {
        return containerExtByTagNames != null ? containerExtByTagNames.get(tagName) : null;
    }

    public static Map<String, String> getContainerExtName() {
        return containerExtByTagNames;
    }

    /**
     * For a component Java type, returns the Java type of the DOM attribute behind the first SDM
     * attribute. Non-component types come back unchanged; null is returned when no DOM or SDM type
     * matches.
     */
    public static Class<?> getFirstAttrJavaTypeByComponentJavaType(Class<?> javaType) {
        if (javaType != null && IComponent.class.isAssignableFrom(javaType)) {
            MetamodelHelper.DomTypeExt domType = MetamodelHelper.getDomType(javaType);
            if (domType == null) {
                return null;
            }

            SdmType sdmType = getSdmTypeByDomType(domType);
            return sdmType == null ? null : domType.getAttribute(
                    (String) sdmType.getFirstAttr().getAttrEntry().domNames).getJavaType();

        } else {
            return javaType;
        }
    }

    /**
     * The filter is found by the canonical form of filterName; an unknown filter gives null.
     */
    public static IFilterOption[] getDefaultFilterOptions(MetamodelHelper.DomTypeExt domType, String filterName,
            Set<Misc.NameValue> queryParams) {
        SdmFilter sdmFilter = getFilter(PathNameUtil.getCanonicalName(filterName));

        return sdmFilter == null ? null : sdmFilter.getDefaultFilterOptions(domType, queryParams);
    }

    /**
     * Throws through getSdmParam when the parameter is not registered.
     */
    public static String getParamValue(final String paramName) {
        return getSdmParam(paramName).getParamValue();
    }

    public static Map<String, Map<String, String>> getLocaleMap() {
        return localeMap;
    }

    public static void setLocaleMap(final Map<String, Map<String, String>> localeMap) {
        ServiceMetamodelHelper.localeMap = localeMap;
    }

    public static SdmParam getSdmParam(final String paramName) {
        SdmParam sdmParam = sdmParams != null ? sdmParams.get(paramName) : null;

        if (sdmParam == null) {
            throw new RuntimeException("Cannot find parameter [" + paramName + "]");
        }

        return sdmParam;
    }

    /**
     * Walks a dotted path such as "customer.address" one segment at a time. Each segment is tried
     * as an attribute, then as a getter, then as an inverse link, and the current type moves to
     * the segment's target. The result is [attribute or getter, final type], or null when the last
     * segment fails.
     */
    public static Object[] getAttrOrAttrGetterExtByPathName(MetamodelHelper.DomTypeExt domType, String attrPathName) {
        String[] names = attrPathName.split("\\.");

        Attribute<?, ?> attr;
        Method attrGetterExt;
        MetamodelHelper.DomTypeExt targetType;
        boolean isFailed;

        for (int i = 0, n = names.length; i < n; i++) {
            attr = domType.getAttribute(names[i]);
            attrGetterExt = null;
            if (attr == null) {
                attrGetterExt = DomxHelper.getGetter(domType, names[i], null, null, false);
            }
            targetType = null;
            if (attr == null && attrGetterExt == null) {
                // Inverse link: the segment is treated as a type name, and that type must have an
                // attribute named by the canonical form of the current type's Java type name. When
                // it has one, the walk continues from that type.
                attr = (targetType = MetamodelHelper.getDomType(names[i], false)) == null ? null : targetType
                        .getAttribute(PathNameUtil.getCanonicalName(domType.getJavaTypeName()));
                if (attr != null) {
                    domType = targetType;
                }
            }
            // A failed middle segment leaves the type unchanged, and the next segment is tried on
            // the same type.
            isFailed = attr == null && attrGetterExt == null;
            if (!isFailed && targetType == null) {
                domType = attr != null ? MetamodelHelper.getDomType(attr, false)
                        : MetamodelHelper.getDomType(attrGetterExt.getReturnType(), false);
            }

            if (i == n - 1) {
                return isFailed ? null : new Object[] { attr != null ? attr : attrGetterExt, domType };
            }
        }

        // Reached only when split yields no segments, e.g. for the path ".", which split("\\.")
        // turns into an empty array.
        throw new RuntimeException("Failed to process attribute path name " + attrPathName);
    }

    public static boolean isUniqueSdmTypeForDomType(MetamodelHelper.DomTypeExt domType) {
        SdmType[] sdmTypes = getSdmTypesByDomType(domType);

        return sdmTypes != null && sdmTypes.length == 1;
    }

    /**
     * Walks subfolders recursively. A file that cannot be opened is printed and skipped.
     */
    public static void processLocales(File dir) {
        if (dir == null) {
            return;
        }

        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                processLocales(file);
            } else {
                try {
                    processLocale(file);
                } catch (FileNotFoundException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Loads one properties file into a new map. The locale key is cut from the path:
     * ".../LookupStrings_fr_FR.properties" gives "fr_FR" (14 is the length of "LookupStrings_").
     * Any other file is stored as "base".
     */
    public static void processLocale(File file) throws FileNotFoundException {
        MessageController.log(FQCN, 840L, "", 10);

        MessageController.log(FQCN, 841L, "FILE: " + file.getName(), 10);

        Map<String, String> tempMap = new HashMap<String, String>();

        String fileName = file.toString();
        try (FileInputStream fileInput = new FileInputStream(file)) {
            Properties properties = new Properties();
            properties.load(fileInput);

            Enumeration<?> enumKeys = properties.keys();
            while (enumKeys.hasMoreElements()) {
                String key = (String) enumKeys.nextElement();
                String value = properties.getProperty(key);
                tempMap.put(key, value);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String outerKey;

        // indexOf searches the whole path, folders included. When the marker is found but
        // ".properties" is not, the substring end is -1 and it throws.
        if (fileName.indexOf("LookupStrings_") == -1)
            outerKey = "base";
        else
            outerKey = fileName.substring(fileName.indexOf("LookupStrings_") + 14, fileName.indexOf(".properties"));

        // A later file with the same key replaces the earlier map, so several "base" files leave
        // only the last one read.
        localeMap.put(outerKey, tempMap);
    }
}
