/*
 * Describes how a SQL read result is turned into JSON. A root binding holds one TypeBinding per
 * builder, and each TypeBinding has ordered group bindings, per-subtype attribute and
 * derived-argument bindings, and aggregates. The root also holds the query's parameter bindings
 * and sort-key settings. The constructor either fills these from a build context, marking the last
 * and last real group of each type, or, for an EXTERNAL_COMPOUND root, builds one nested binding
 * per source binding from the matching included context. Column bindings choose a CachedResultSet
 * getter from the declared Java type and collect per-subtype column function names; Aggregate and
 * ConvertableTotal merge totals, summing counts and keeping post-converted totals per key.
 */
package com.syvitra.framework.service.sqltojson;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.BaseBinding;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.ConverterHelper;
import com.syvitra.framework.service.binding.ResultFilter;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.metamodel.SdmParam;
import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.sql.SQLBinding;
import com.syvitra.framework.service.sqltojsonbuild.SQLColumnFunction;
import com.syvitra.framework.service.sqltojsonbuild.SQLToJSONBuildContext;
import com.syvitra.framework.service.sqltojsonbuild.SQLToJSONBuilder;
import com.syvitra.framework.service.sqltojsonbuild.SQLUnionizer;
import com.syvitra.framework.service.util.AggregationUtil;
import com.syvitra.framework.service.util.RONUtil;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

/**
 * Binding for SQL to JSON read
 *
 */
public final class SQLToJSONBinding
    extends SQLBinding
{
    /**
     * Category name passed to MessageController when a CachedResultSet getter lookup fails.
     */
    private static final String FQCN = SQLBinding.class.getName();

    /**
     * Copied from the source binding; for EXTERNAL_COMPOUND it is the only state set besides
     * includedBindings.
     */
    public BindingDef.RootType rootType;

    /**
     * Set only for an EXTERNAL_COMPOUND root, with one entry per source binding in source order;
     * init sets it to null.
     */
    public SQLToJSONBinding[] includedBindings;

    /**
     * Array copy of the context's parameter list in list order; paramBindingsByName is the
     * context's map as given.
     */
    public ParamBinding[] paramBindings;
    public Map<String, ParamBinding[]> paramBindingsByName;

    /**
     * One entry per SQLToJSONBuilder in builder order; index 0 is treated as the first type and
     * the last index as the last type by complete.
     */
    public TypeBinding[] types;
    public boolean isInMemorySort;
    /**
     * Number of sort keys; isDescKeys then holds one flag per key, or is null when nKeys is 0.
     */
    public int nKeys;
    public boolean[] isDescKeys;
    public Object[] minKeyValues;
    /**
     * Taken from the domain type of the first source binding; null when the root has no source
     * bindings.
     */
    public String persistenceUnitName;

    /**
     * One result type: its groups in order, per-subtype details, total aggregates and the fill
     * binding or bindings used per included binding.
     */
    public static class TypeBinding
    {
        public final int iType;
        public final String joinFetchTarget;
        public SubtypeDetails[] subtypeDetails;
        public GroupBinding[] groups;
        public final Aggregate[] aggregates;
        public Aggregate[] aggregatesByIValue;
        public TypeBinding childType;
        public final boolean isDBTotal;
        public final boolean isRollup;
        public final boolean hasRunningAggregates;
        /**
         * Index of the type's first sort key, set by init through getFirstKey; -1 when the type
         * has no keys.
         */
        public int iFirstKey;
        
        public int nIncluded;
        public boolean isUseIncluded;
        public SQLToJSONBindingFill fillBinding;
        public SQLToJSONBindingFill[] fillBindings;

        public TypeBinding(int iType, String joinFetchTarget,
                           GroupBinding[] groups, SubtypeDetails[] subtypeDetails,
                           Aggregate[] aggregates, boolean hasRunningAggregates,
                           int nIncluded, SQLToJSONBindingFill[] fillBindings, 
                           boolean isDBTotal, boolean isRollup)
        {
            this.iType = iType;
            this.joinFetchTarget = joinFetchTarget;

            this.groups = groups;
            this.subtypeDetails = subtypeDetails;

            this.nIncluded = nIncluded;
            // True only when there is more than one included binding and fill bindings exist; in
            // that case fillBindings holds them all.
            this.isUseIncluded = nIncluded > 1 && fillBindings != null;

            if (fillBindings != null) {
                // With fewer than two included bindings only element 0 is kept, so the array needs
                // at least one element; for example, nIncluded 1 with [f] gives fillBinding f and
                // leaves fillBindings null.
                if (nIncluded < 2) {
                    this.fillBinding = fillBindings[0];
                } else {
                    this.fillBindings = fillBindings;
                }
            }

            // Total aggregates
            this.aggregates = aggregates;
            // Lookup of the same aggregates by their iValue, built by RONUtil.
            this.aggregatesByIValue = RONUtil.getAggregatesByIValue(aggregates);

            this.hasRunningAggregates = hasRunningAggregates;

            this.isDBTotal = isDBTotal;
            this.isRollup = isRollup;
        }

        @Override
        public String toString()
        {
            // Produces text such as "TYPE 2 DB_TOTAL GROUPS: [...]" followed by the subtype
            // details when present.
            StringBuilder b = new StringBuilder("TYPE ").append(iType);
            if (joinFetchTarget != null) {
                b.append(" " + joinFetchTarget + ".");
            }
            if (isDBTotal) b.append(" DB_TOTAL");
            if (isRollup) b.append(" ROLLUP");
            if (groups != null) {
                b.append(" GROUPS: " + Arrays.toString(groups));
            }
            if (subtypeDetails != null) {
                b.append(" " + Arrays.toString(subtypeDetails));
            }
            return b.toString();
        }
    }

    /**
     * Maps one result column to a JSON target: getter reads the column by type, cgetter is the
     * int-indexed method of the same name on CachedResultSet, and zero is the type's zero value.
     */
    public static abstract class ColumnBinding
        extends BaseBinding
    {
        public String targetPath;
        public Method getter;
        public Method cgetter;
        public Object zero;
        /**
         * Per subtype, the column function aliases for this column joined by dots; grown on demand
         * by ensureFunctionNames.
         */
        public String[] functionNamesByISubtype;
        /**
         * Result column index, -1 until assigned.
         */
        public int iCol = -1;

        public ColumnBinding(String target, String targetPath, String javaTypeName,
                             Method converter, Class<?> converterJavaTypeParm)
        {
            super(target, converter, converterJavaTypeParm);
            this.targetPath = targetPath;
            // The getter is looked up in Enums.JavaTypes by the name passed through
            // PathNameUtil.capitalizeFirst; a null type name leaves getter and cgetter null, and
            // an unknown name makes valueOf throw here, outside the try.
            this.getter = 
                    javaTypeName == null ? null :
                        Enums.JavaTypes.valueOf(PathNameUtil.capitalizeFirst(javaTypeName)).getter;
            // Only the CachedResultSet lookup is guarded: if it throws, a warning is logged and
            // cgetter stays null.
            try {
                if (this.getter != null) {
                    this.cgetter = 
                            ReflectionUtil.getMethod(SQLToJSONExecutor.CachedResultSet.class, 
                                                     getter.getName(), 
                                                     new Class[]{int.class});
                }
            }
            catch (Exception e) {
                MessageController.log(FQCN, 
                                      1000L,
                                      "WARNING: method [CachedResultSet." 
                                              + this.getter.getName() + "] not supported",
                                      18);
            }
            this.zero = getZero(javaTypeName);
        }

        /**
         * long, float, double and boolean are matched ignoring case and BigDecimal exactly; any
         * other name, null included, gives Integer 0.
         */
        private Object getZero(String javaTypeName)
        {
            if ("long".equalsIgnoreCase(javaTypeName)) {
                return 0l;
            }
            if ("BigDecimal".equals(javaTypeName)) {
                return BigDecimal.ZERO;
            }
            if ("float".equalsIgnoreCase(javaTypeName)) {
                return 0f;
            }
            if ("double".equalsIgnoreCase(javaTypeName)) {
                return 0d;
            }
            if ("boolean".equalsIgnoreCase(javaTypeName)) {
                return false;
            }
            return 0;
        }

        /**
         * Registers the column functions for the subtype and returns the
         * Java type the column is read as.
         */
        public Class<?> setFunctionName(int iSubtype,
                                     Class<?> javaType, Class<?> castJavaType, 
                                     Method converter, BindingDef.AttrModifiers attrModifiers)
        {
            // These flags are assigned inside the condition below, only when the String-cast test
            // is false and a converter exists; they then choose the epoch path over the
            // cast-to-char path.
            boolean isGetDateByEpoch = false;
            boolean isConvertDateByEpoch = false;

            // An explicit conversion modifier is appended as a function name. Otherwise, a
            // java.util.Date type or a converter whose name starts with convertDate gets
            // DATE_TO_LOCAL_DATE prepended, ahead of any name already registered for the subtype.
            if (attrModifiers != null 
                    && attrModifiers.conversion != null) {
                setFunctionName(iSubtype, attrModifiers.conversion, true);
            }
            else if (javaType == java.util.Date.class 
                    || (converter != null && converter.getName().startsWith("convertDate"))) {
                setFunctionName(iSubtype, SQLColumnFunction.ColumnFunction.DATE_TO_LOCAL_DATE.getAlias(), false);
            }

            // A cast to String from another type, or one of the two epoch converters, adds a
            // further function. Because of short-circuiting a String cast wins: the epoch flags
            // are never evaluated and CAST_TO_CHAR is used even when an epoch converter is set.
            if ((castJavaType == String.class && castJavaType != javaType) ||
                    (converter != null 
                    && ((isGetDateByEpoch = converter.equals(ConverterHelper.GET_DATE_BY_EPOCH))
                            || (isConvertDateByEpoch = converter.equals(ConverterHelper.CONVERT_DATE_BY_EPOCH))))) {
                // Combining this further function with a conversion modifier is rejected with
                // UnsupportedOperationException.
                if (attrModifiers != null 
                        && attrModifiers.conversion != null) {
                    throw new UnsupportedOperationException("sjr Support multiple column functions");
                }
                // Example: a java.util.Date column cast to String first gets DATE_TO_LOCAL_DATE,
                // then CAST_TO_CHAR appended, giving the two aliases joined by a dot in that
                // order.
                if (isGetDateByEpoch || isConvertDateByEpoch) {
                    setFunctionName(iSubtype, SQLColumnFunction.ColumnFunction.EPOCH_TO_DATE.getAlias(), true);
                }
                else {
                    setFunctionName(iSubtype, SQLColumnFunction.ColumnFunction.CAST_TO_CHAR.getAlias(), true);
                }
                // getter, cgetter and converter are single fields shared by all subtypes, so a
                // GroupBinding rewrites them only for subtype 0; any other binding rewrites them
                // on every such call.
                if (!(this instanceof GroupBinding) || iSubtype == 0) {
                    if (isGetDateByEpoch || isConvertDateByEpoch) {
                        // The epoch converters are replaced by their by-date counterparts, and the
                        // column is read with the Date getter, matching the java.util.Date type
                        // returned to the caller.
                        this.converter =
                                isGetDateByEpoch ?
                                        ConverterHelper.GET_DATE_BY_DATE :
                                            ConverterHelper.CONVERT_DATE_BY_DATE;
                        this.converterJavaTypeParm = java.util.Date.class;
                        this.getter = Enums.JavaTypes.valueOf("Date").getter;
                        this.cgetter =
                                ReflectionUtil.getMethod(SQLToJSONExecutor.CachedResultSet.class, 
                                                         getter.getName(),
                                                         new Class[]{int.class});
                    }
                    else {
                        // Cast-to-char columns are read with the String getter and its
                        // CachedResultSet counterpart.
                        this.getter = Enums.JavaTypes.valueOf("String").getter;
                        this.cgetter =
                                ReflectionUtil.getMethod(SQLToJSONExecutor.CachedResultSet.class, getter.getName(), new Class[]{int.class});
                    }
                }
                // The caller treats the column as java.util.Date on the epoch path or as String on
                // the cast path; without a further function, javaType is returned unchanged.
                return (isGetDateByEpoch || isConvertDateByEpoch) ? java.util.Date.class : String.class;
            }
            return javaType;
        }

        /**
         * Chains function names per subtype with a dot: isAfter appends, otherwise the name is
         * prepended. For example, an existing "a" plus "b" gives "a.b" after or "b.a" before, and
         * an empty slot simply takes "b".
         */
        private void setFunctionName(int iSubtype,
                                     String functionName,
                                     boolean isAfter)
        {
            ensureFunctionNames(iSubtype);
            String functionNames = functionNamesByISubtype[iSubtype];
            functionNamesByISubtype[iSubtype] = 
                    functionNames == null ?
                            functionName :
                                (isAfter ?
                                        functionNames + "." + functionName : functionName + "." + functionNames);
        }

        /**
         * Grows the per-subtype array to at least iSubtype + 1 slots, keeping existing names and
         * leaving new slots null; for example, iSubtype 3 on a 2-slot array yields 4 slots.
         */
        private void ensureFunctionNames(int iSubtype)
        {
            if (functionNamesByISubtype == null) {
                functionNamesByISubtype = new String[iSubtype + 1];
            }
            else if (functionNamesByISubtype.length <= iSubtype) {
                functionNamesByISubtype = Arrays.copyOf(functionNamesByISubtype, iSubtype + 1);                
            }
        }

        @Override
        public String toString()
        {
            // Renders target, column index, then getter and converter names when present.
            StringBuilder b = new StringBuilder(this.target).append(" ").append(this.iCol);
            if (this.getter != null) {
                b.append(" ").append(this.getter.getName());
            }
            if (this.converter != null) {
                b.append(" ").append(this.converter.getName());
            }
            return b.toString();
        }
    }

    /**
     * Column binding that also carries the attribute's extension binding and getter, nested
     * attribute bindings, aggregate modifiers and key index; iResult is not set by any constructor
     * here.
     */
    public static abstract class SyntheticBinding
        extends ColumnBinding
    {
        /**
         * Java wrapper type of the Enums.JavaTypes 
         * corresponding to javaTypeName
         */
        public Class<?> javaType;
        public final AttrExtBinding attrExtBinding;
        public final AttrGetter attrGetter;
        public NoSQLBinding noSqlBinding;
        public final AttrBinding[] attrBindings;
        public final boolean isComponent;
        public final boolean isCoalesce;
        public BindingDef.AggregateModifiers aggregateModifiers;
        public int iKey;
        public int iResult;

        public SyntheticBinding(String target, String targetPath, String javaTypeName,
                                AttrExtBinding attrExtBinding, AttrGetter attrGetter,
                                NoSQLBinding noSqlBinding,
                                AttrBinding[] attrBindings, boolean isComponent,
                                boolean isCoalesce,
                                BindingDef.AggregateModifiers aggregateModifiers, int iKey,
                                Method converter, Class<?> converterJavaTypeParm)
        {
            super(target, targetPath, javaTypeName, converter, converterJavaTypeParm);
            try {
                // Wrapper type from Enums.JavaTypes for the same type name; a null name leaves
                // javaType null.
                this.javaType = 
                        javaTypeName == null ? 
                                null : Enums.JavaTypes.valueOf(PathNameUtil.capitalizeFirst(javaTypeName)).javaWrapperType;
            }
            catch (Exception e) {
                throw new RuntimeException("[" + javaTypeName + "] not supported in ");
            }
            this.attrExtBinding = attrExtBinding;
            this.attrGetter = attrGetter;
            this.attrBindings = attrBindings;
            this.isComponent = isComponent;
            this.isCoalesce = isCoalesce;
            this.aggregateModifiers = aggregateModifiers;
            this.iKey = iKey;
        }

        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder(super.toString());
            if (this.isComponent) {
                b.append(" COMPONENT");
            }
            if (this.isCoalesce) {
                b.append(" COALESCE");
            }
            if (this.attrExtBinding != null) {
                b.append(" ").append(this.attrExtBinding);
            }
            if (this.attrGetter != null) {
                b.append(" ").append(this.attrGetter);
            }
            if (this.attrBindings != null) {
                b.append(" ").append(Arrays.toString(this.attrBindings));
            }
            return b.toString();
       }
    }

    /**
     * One grouping level of a type, linked to its neighbours through parentGroup and childGroup.
     * Its flags mark the root group, real groups, the type discriminator and detail levels;
     * isLastGroup and isLastRealGroup are set by complete.
     */
    public static final class GroupBinding
        extends SyntheticBinding
    {
        public final int iGroup;
        public final boolean isRootGroup;
        public final boolean isRealGroup;
        public boolean isLastGroup;
        public final boolean isType;
        public final boolean isDetail;
        public final boolean hasDetails;
        public final boolean hasTotals;        
        public boolean isDesc;
        public boolean isLastRealGroup;
        public boolean isResultAsArray;
        public boolean isInlineResultHeader;
        public boolean isRunningDescendant;
        /**
         * Indexed by iIncluded and consulted by isRunning and isRunningDescendant whenever
         * iIncluded is not -1.
         */
        public boolean[] isRunningIncluded;
        public boolean[] isRunningDescendants;
        public GroupBinding parentGroup;
        public GroupBinding childGroup;
        
        /**
         * Indexed by subtype
         */
        public AttrExtBinding[] attrExtBindings;

        public GroupBinding(String target, String targetPath, String javaTypeName, Class<?> javaType,
                            Method converter, Class<?> converterJavaTypeParm,
                            int iGroup, boolean isRootGroup, boolean isRealGroup, boolean isLastGroup,
                            BindingDef.AggregateModifiers aggregateModifiers, BindingDef.AggregateModifiers aggregateModifiersDescendant,
                            boolean isType, boolean isDetail, boolean hasDetails, boolean hasTotals, boolean isDesc,
                            AttrBinding[] attrBindings, boolean isCoalesce,
                            int iKey, AttrExtBinding attrExtBinding, AttrGetter attrGetter)
        {
            super(target, targetPath, javaTypeName, attrExtBinding, attrGetter,
                  null, attrBindings, false, isCoalesce, null, iKey,
                  converter, converterJavaTypeParm);
            this.iGroup = iGroup;
            // Replaces the wrapper type the superclass derived from javaTypeName with the type
            // passed in.
            this.javaType = javaType;
            this.isRootGroup = isRootGroup;
            this.isRealGroup = isRealGroup;
            this.isLastGroup = isLastGroup;

            // Assigned here because the superclass was given null aggregate modifiers.
            this.aggregateModifiers = aggregateModifiers;
            // Takes the running flag from the descendant modifiers, and is false when there are
            // none.
            this.isRunningDescendant = aggregateModifiersDescendant == null ? false : aggregateModifiersDescendant.isRunning;

            // Detail
            this.isType = isType;
            this.isDetail = isDetail;
            this.hasDetails = hasDetails;
            this.hasTotals = hasTotals;

            // Ordering
            this.isDesc = isDesc;

            // Slot 0 holds the constructor's extension binding; addAttrExtBinding fills the other
            // subtypes.
            this.attrExtBindings = new AttrExtBinding[] { attrExtBinding };
        }

        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder("[");

            if (this.isType) b.append(" ").append("TYPE ");
            b.append("GROUP ").append(this.iGroup).append(" ").append(super.toString());
            if (this.hasDetails) b.append(" ").append("DETAILS ");
            if (this.hasTotals) b.append(" ").append("TOTALS ");
            if (this.isDetail) b.append(" ").append("DETAIL ");
            if (this.isLastRealGroup) b.append(" ").append("LAST_REAL ");
            if (this.isLastGroup) b.append(" ").append("LAST ");
            if (this.aggregateModifiers != null) {
                b.append(" ").append(this.aggregateModifiers);
            }
            if (this.isRunningIncluded != null) {
                int n = this.isRunningIncluded.length;
                for (int i = 0; i < n; i++) {
                    if (this.isRunningIncluded[i]) {
                        b.append(" ").append(i).append("RUNNING ");
                    }
                }
            }
            return b.append("]").toString();
        }

        /**
         * Grows the array to iSubtype + 1 when needed, leaving skipped slots null, then stores the
         * binding; a later call for the same subtype replaces it.
         */
        public void addAttrExtBinding(int iSubtype, AttrExtBinding attrExtBinding)
        {
            if (iSubtype > (this.attrExtBindings.length - 1)) {
                this.attrExtBindings = Arrays.copyOf(this.attrExtBindings, iSubtype + 1);
            }
            this.attrExtBindings[iSubtype] = attrExtBinding;
        }

        /**
         * iIncluded -1 means no included binding, and the answer comes from aggregateModifiers;
         * otherwise it comes from isRunningIncluded and is false when that array is null.
         */
        public boolean isRunning(int iIncluded)
        {
            return (iIncluded != -1 && this.isRunningIncluded != null && this.isRunningIncluded[iIncluded]) 
                    || (iIncluded == -1 && this.aggregateModifiers != null && this.aggregateModifiers.isRunning);
        }

        /**
         * Same choice as isRunning: isRunningDescendants per included binding, or the single
         * descendant flag for -1.
         */
        public boolean isRunningDescendant(int iIncluded)
        {
            return 
                (iIncluded != -1 && 
                        this.isRunningDescendants != null && 
                        this.isRunningDescendants[iIncluded]) 
            || (iIncluded == -1 && this.isRunningDescendant);
        }
        
        /**
         * For a type group the target lists one name per included binding separated by commas; for
         * example, target "a,b" with iIncluded 1 gives "b". Other groups, or iIncluded -1, return
         * the whole target.
         */
        public String getTarget(int iIncluded)
        {
            return (iIncluded == -1 || !this.isType) ? this.target : this.target.split("\\,")[iIncluded];
        }
    }

    /**
     * A selected attribute, possibly reached through a join fetch, with an optional aggregate and
     * count binding, a hidden flag, and a result filter condition index and parameter.
     */
    public static final class AttrBinding
        extends SyntheticBinding
    {
        public final String joinFetchTarget;
        /**
         * Cached after the first lookup by getITargetPathSequence.
         */
        public Integer iTargetPathSequence;
        public Method postConverter;
        public Aggregate aggregate;
        public AttrBinding countBinding;
        public boolean isHidden;
        public int iResultFilterCond;
        public SdmParam condParam;
        public boolean isComponentDefault;

        public AttrBinding(String joinFetchTarget,
                           String target, String targetPath, String javaTypeName,
                           AttrExtBinding attrExtBinding, AttrGetter attrGetter,
                           NoSQLBinding noSqlBinding,
                           AttrBinding[] attrBindings, int iKey,
                           boolean isComponent, boolean isComponentDefault,
                           boolean isCoalesce,
                           BindingDef.AggregateModifiers aggregateModifiers, boolean isHidden,
                           int iResultFilterCond, SdmParam condParam,
                           Method converter, Method postConverter,
                           Class<?> converterJavaTypeParm, AttrBinding countBinding)
        {
            super(target, targetPath, javaTypeName, attrExtBinding, attrGetter,
                  noSqlBinding, attrBindings, isComponent, isCoalesce, aggregateModifiers,
                  iKey, converter, converterJavaTypeParm);
            this.joinFetchTarget = joinFetchTarget;
            this.postConverter = postConverter;
            this.countBinding = countBinding;
            this.isComponentDefault = isComponentDefault;
            this.isHidden = isHidden;
            this.iResultFilterCond = iResultFilterCond;
            this.condParam = condParam;
        }

        /**
         * A non-null value goes through the static converter when one is set. Without a converter,
         * a value whose javaType is java.sql.Date becomes its toString text; null and all other
         * values pass through unchanged.
         */
        @Override
        public Object convert(Object value)
        {
            return
                this.converter != null && value != null ?
                        ReflectionUtil.invokeStatic(this.converter, new Object[] { value }) :
                            value != null && this.javaType == Date.class ?
                                value.toString() : value;
        }

        @Override
        public String toString()
        {
            if (this.aggregate == null && this.joinFetchTarget == null) {
                return super.toString();
            }
            StringBuilder b = new StringBuilder(super.toString());
            if (this.aggregate != null && this.aggregate.function != null) {
                b.append(" ").append(this.aggregate.function.name());
            }
            if (this.joinFetchTarget != null) {
                b.append(" ").append(this.joinFetchTarget);
            }
            return b.toString();
        }

        /**
         * Looks up the context's sequence number using targetPath without its first character,
         * caches it and throws if it is absent; the cached value is then reused even when another
         * context is passed.
         */
        public int getITargetPathSequence(SQLToJSONBuildContext context)
        {
            if (this.iTargetPathSequence == null) {
                this.iTargetPathSequence = context.targetPathSequenceNumbers.get(this.targetPath.substring(1));
                if (this.iTargetPathSequence == null) {
                    throw new RuntimeException("Sequence number not found for target path [" + this.targetPath + "]");
                }
            }
            return this.iTargetPathSequence;
        }
    }

    /**
     * Extension access for an attribute: its domain Java type index and getter, plus the converter
     * kept by the base binding.
     */
    public static final class AttrExtBinding
        extends BaseBinding
    {
        /**
         * DomJavaType
         */
        public final int iDomJavaType;
        public final Method getter;
 
        public AttrExtBinding(String target, int iDomJavaType,
                              Method getter, Method converter,
                              Class<?> converterJavaTypeParm)
        {
            super(target, converter, converterJavaTypeParm);
            this.iDomJavaType = iDomJavaType;
            this.getter = getter;

        }        

        @Override
        public String toString()
        {
            return this.target;
        }
    }

    /**
     * Value fed to a derived attribute through setter, with no extension binding, getter, nested
     * bindings or converter, and with iKey fixed at -1.
     */
    public static class DerivedArgBinding
        extends SyntheticBinding
    {
        public final Method setter;
        public boolean isComponent;
        /**
         * DomJavaType
         */
        public final int iDomJavaType;

        public DerivedArgBinding(String target, String targetPath, String javaTypeName, int iDomJavaType, 
                                 Method setter, BindingDef.AggregateModifiers aggregateModifiers)
        {
            super(target, targetPath, javaTypeName, null,
                  null, null, null, false, false, aggregateModifiers, -1,
                  null, null);
            this.setter = setter;
            this.iDomJavaType = iDomJavaType;
        }
    }

    public static final class DerivedComponentArgBinding
        extends DerivedArgBinding
    {
        public final Class<?> componentJavaType;
        public final DerivedArgBinding[] bindings;

        /**
         * Component argument made of nested derived bindings. With a null type name, the column
         * getter and javaType are null and zero is Integer 0; isComponent is forced to true.
         */
        public DerivedComponentArgBinding(String name, Class<?> componentJavaType, int iDomJavaType,
                          Method setter, DerivedArgBinding[] bindings)
        {
            super(name, null, null, iDomJavaType, setter, null);
            this.componentJavaType = componentJavaType;
            this.bindings = bindings;
            this.isComponent = true;
        }

        @Override
        public String toString()
        {
            // componentJavaType must be non-null here, because its simple name is appended.
            return new StringBuilder(super.toString())
                        .append(" ").append(this.componentJavaType.getSimpleName())
                            .append(" ").append(Arrays.toString(this.bindings))
                                .toString();
        }
    }

    /**
     * Either a leaf with a function, Java type, optional count aggregate and post converter, or a
     * composite whose function is null and iValue -1 that passes modifiers to its children.
     * Modifiers are stored per included binding, or once in aggregateModifiers for iIncluded -1.
     */
    public static class Aggregate
    {
        public Aggregate[] aggregates;

        public final String target;
        public final Enums.AggregateFunction function;
        public final Class<?> javaType;
        public final boolean isHidden;
        public final Aggregate countAggregate;
        public Method postConverter;

        public int iValue;

        public BindingDef.AggregateModifiers[] aggregateModifiersIncluded;
        public BindingDef.AggregateModifiers aggregateModifiers;

        public Aggregate(String target, Enums.AggregateFunction function, Class<?> javaType, Aggregate countAggregate,
                         Method postConverter, boolean isHidden, int iValue)
        {
            this.target = target;
            this.function = function;
            this.javaType = javaType;
            this.countAggregate = countAggregate;
            this.postConverter = postConverter;
            this.isHidden = isHidden;
            this.aggregates = null;
            this.iValue = iValue;
        }

        public Aggregate(String target, boolean isHidden, Aggregate[] aggregates)
        {
            this.target = target;
            this.function = null;
            this.javaType = null;
            this.countAggregate = null;
            this.isHidden = isHidden;
            this.aggregates = aggregates;
            this.iValue = -1;
        }

        /**
         * Copies every field; the aggregates and aggregateModifiersIncluded arrays are shared with
         * the source, not cloned.
         */
        public Aggregate(Aggregate from)
        {
            this.target = from.target;
            this.function = from.function;
            this.javaType = from.javaType;
            this.countAggregate = from.countAggregate;
            this.postConverter = from.postConverter;
            this.isHidden = from.isHidden;
            this.aggregates = from.aggregates;
            this.aggregateModifiersIncluded = from.aggregateModifiersIncluded;
            this.aggregateModifiers = from.aggregateModifiers;
            this.iValue = from.iValue;
        }

        /**
         * A null incoming value leaves the total unchanged. With a post converter both totals must
         * be ConvertableTotal and are merged per key; otherwise doAggregate combines plain values.
         */
        public Object aggregate(Object to, Object from)
        {
            if (from == null) {
                return to;
            }

            return
                this.postConverter == null ? 
                        doAggregate(to, from) : 
                            ConvertableTotal.aggregate((ConvertableTotal)to, (ConvertableTotal)from, this);        
        }

        /**
         * count is merged as sum because partial counts add up: merging counts 3 and 4 gives 7.
         */
        public Object doAggregate(Object to, Object from)
        {
            return  
                AggregationUtil.aggregate(this.function == Enums.AggregateFunction.count ?
                                              Enums.AggregateFunction.sum : this.function,
                                          to, from, this.javaType);
        }

        /**
         * A composite hands the modifiers to each child and keeps none itself; a leaf stores them
         * directly.
         */
        public void setAggregateModifiers(int iIncluded, BindingDef.AggregateModifiers aggregateModifiers)
        {
            if (this.aggregates != null) {
                for (Aggregate childAggregate: this.aggregates) {
                    childAggregate.doSetAggregateModifiers(iIncluded, aggregateModifiers);
                }
            }
            else {
                doSetAggregateModifiers(iIncluded, aggregateModifiers);
            }            
        }

        /**
         * iIncluded -1 sets the shared modifiers. Any other index grows the per-included array to
         * iIncluded + 1 and fills that slot; for example, index 2 on a null array creates 3 slots,
         * with slots 0 and 1 null.
         */
        public void doSetAggregateModifiers(int iIncluded, BindingDef.AggregateModifiers aggregateModifiers)
        {
            if (iIncluded != -1) {
                if (this.aggregateModifiersIncluded == null) {
                    this.aggregateModifiersIncluded = new BindingDef.AggregateModifiers[iIncluded + 1];
                }
                else if (this.aggregateModifiersIncluded.length <= iIncluded) {
                        this.aggregateModifiersIncluded = 
                            Arrays.copyOf(this.aggregateModifiersIncluded, iIncluded + 1);
                }
                this.aggregateModifiersIncluded[iIncluded] = aggregateModifiers;
            }
            else {
                this.aggregateModifiers = aggregateModifiers;
            }
        }

        /**
         * Once any per-included modifiers exist, aggregateModifiers is ignored: an index past the
         * array or an empty slot yields false instead of falling back.
         */
        public boolean isRunning(int iIncluded)
        {
            return 
                (this.aggregateModifiersIncluded != null &&
                 iIncluded < this.aggregateModifiersIncluded.length &&
                 this.aggregateModifiersIncluded[iIncluded] != null &&
                 this.aggregateModifiersIncluded[iIncluded].isRunning) ||
                    (this.aggregateModifiersIncluded == null &&
                            this.aggregateModifiers != null &&
                            this.aggregateModifiers.isRunning);
        }

        /**
         * Same lookup rule as isRunning, reading the isCross flag instead.
         */
        public boolean isCross(int iIncluded)
        {
            return 
                (this.aggregateModifiersIncluded != null &&
                 iIncluded < this.aggregateModifiersIncluded.length &&
                 this.aggregateModifiersIncluded[iIncluded] != null &&
                 this.aggregateModifiersIncluded[iIncluded].isCross) ||
                    (this.aggregateModifiersIncluded == null &&
                            this.aggregateModifiers != null &&
                            this.aggregateModifiers.isCross);
        }
    }

    /**
     * Per-subtype settings: attribute and derived-argument bindings, entity and extension types
     * with their init methods, associations, skip and top values with their parameter names, a
     * default top and a result filter; iIncluded stays -1 until set.
     */
    public static class SubtypeDetails
    {
        public SubtypeDetails parentSubtypeDetails;

        public int iSubtype;

        public int iIncluded = -1;

        public AttrBinding[] attrBindings;

        public DerivedArgBinding[] derivedArgBindings;

        public Class<?>[] entityJavaTypes;
        public DataAccessor.Association[] associations;

        public Class<?>[] entityJavaTypesExt;
        public Method[] initEntitiesExt;

        public String skipParamName;
        public int skip;

        public String topParamName;
        public int top;

        public int defaultTop;

        public ResultFilter.ResultFilterDef resultFilterDef;

        @Override
        public String toString()
        {
            StringBuilder b = new StringBuilder("SUBTYPE ").append(this.iSubtype);
            if (this.attrBindings != null) {
                b.append(" ATTRS: " + Arrays.toString(this.attrBindings));
            }
            if (this.derivedArgBindings != null) {
                b.append(" DERIVED ARGS: " + Arrays.toString(this.derivedArgBindings));
            }
            return b.toString();
        }
    }

    /**
     * A total kept as parallel keys and values arrays with one value per distinct key, so that
     * each key's value can be post-converted on its own before the results are combined.
     */
    public static class ConvertableTotal
        implements Cloneable
    {
        public Object converterParam;
        public Object[] keys;
        public Object[] values;

        /**
         * Starts with one entry, or with none when the key or value is null; a null aggregate is
         * passed because set does not use it while the arrays are empty.
         */
        public ConvertableTotal(Object key, Object value, Object converterParam)
        {
            this.converterParam = converterParam;
            set(key, value, null);
        }

        public ConvertableTotal(ConvertableTotal from)
        {
            // A source without keys yields an empty copy; otherwise both arrays are cloned, so
            // later merges into the copy do not write into the source's arrays.
            if (from.keys == null) return;
            this.keys = from.keys.clone();
            this.values = from.values.clone();
        }

        /**
         * A null source returns the target unchanged; a null target becomes a clone of the source,
         * so the source is not modified by later merges; otherwise the source is merged into the
         * target.
         */
        public static ConvertableTotal aggregate(ConvertableTotal to,
                                                 ConvertableTotal from, Aggregate aggregate)
        {
            return
                (from == null) ? to :
                    (to == null) ? (ConvertableTotal)from.clone() :
                        to.aggregate(from, aggregate);
        }

        /**
         * Merges each key and value pair of the source through set; the result is this object.
         */
        public ConvertableTotal aggregate(ConvertableTotal from, Aggregate aggregate)
        {
            if (from.keys == null) return this;
            int n = from.keys.length;
            for (int i = 0; i < n; i++) {
                set(from.keys[i], from.values[i], aggregate);
            }
            return this;
        }

        /**
         * Runs the post converter on each value with its key and keeps the first result array,
         * folding element 0 of every later result into it with doAggregate. For example, results
         * [x1] and [x2] under sum or count give [x1 + x2]. The first returned array is modified in
         * place, and the method returns null when there are no keys.
         */
        public Object[] get(Aggregate aggregate, 
                            Method postConverter, Object converterParam)
        {
            if (this.keys == null) return null;
            Object[] results = null;
            Object[] res;
            int n = this.keys.length;
            for (int i = 0; i < n; i++) {
                res = callPostConverter(postConverter, converterParam, this.values[i], this.keys[i]);
                if (i == 0) {
                    results = res;
                }
                else {
                    results[0] = aggregate.doAggregate(results[0], res[0]);
                }
            }
            return results;
        }

        private void set(Object key, Object value, Aggregate aggregate)
        {
            // A null key or value is ignored. A key equal to an existing one has its value
            // combined, with count summed; a new key is appended to both arrays, keeping them the
            // same length.
            if (key == null || value == null) return;
            if (this.keys == null) {
                this.keys = new Object[] { key };
                this.values = new Object[] { value };
                return;
            }
            int n = this.keys.length;
            for (int i = 0; i < n; i++) {
                if (key.equals(this.keys[i])) {
                    this.values[i] = 
                        AggregationUtil.aggregate(aggregate.function == Enums.AggregateFunction.count ?
                                                      Enums.AggregateFunction.sum : aggregate.function,
                                                  this.values[i], value, aggregate.javaType);
                    return;
                }
            }
            this.keys = ArrayUtil.appendElement(Object.class, this.keys, key);
            this.values = ArrayUtil.appendElement(Object.class, this.values, value);
        }

        @Override
        public Object clone()
        {
            // Cloning goes through the copy constructor, not Object.clone.
            return new ConvertableTotal(this);
        }

        @Override
        public String toString()
        {
            // Returns null for an empty total; otherwise the keys array text followed by the
            // values array text.
            return this.keys == null ? null :
                "[" + Arrays.toString(this.keys) + Arrays.toString(this.values) + "]";
        }
    }

    /**
     * An EXTERNAL_COMPOUND root produces one included binding per source binding.
     */
    public SQLToJSONBinding(Binding rootSourceBinding, SQLToJSONBuildContext context)
    {
        // A non-compound root is built directly from the context; rootType is set inside init.
        if (rootSourceBinding.rootType != BindingDef.RootType.EXTERNAL_COMPOUND) {
            init(rootSourceBinding, context.sqlUnionizer,
                 context.paramBindings, context.paramBindingsByName,
                 context.builders,
                 context.nKeys, context.isDescKeys, context.iKeysByTypeAndOrder,
                 context.minKeyValues, context.isInMemorySort);
            return;
        }

        // The compound root keeps only rootType and includedBindings, and its types, paramBindings
        // and key settings stay at their defaults.
        this.rootType = rootSourceBinding.rootType;

        // Source binding i is paired with context.includedContexts[i], so that array needs at
        // least as many entries as there are source bindings.
        int n = rootSourceBinding.bindings.length;
        for (int i = 0; i < n; i++) {
            // Each nested binding is built by this same constructor and appended in source order.
            this.includedBindings = 
                ArrayUtil.appendElement(SQLToJSONBinding.class,
                                        this.includedBindings,
                                        new SQLToJSONBinding(rootSourceBinding.bindings[i], 
                                                             context.includedContexts[i]));
        }
    }

    private void init(Binding rootSourceBinding, 
                      SQLUnionizer unionizer,
                      List<ParamBinding> paramBindings, Map<String, ParamBinding[]> paramBindingsByName,
                      SQLToJSONBuilder[] builders,
                      int nKeys, BitSet isDescKeys, int[][] iKeysByTypeAndOrder, 
                      Object[] minKeyValues, boolean isInMemorySort) 
    {
        this.rootType = rootSourceBinding.rootType;

        // Stored in the field inherited from SQLBinding.
        this.unionizer = unionizer;
        this.includedBindings = null;
        this.paramBindings = 
            paramBindings.toArray(new ParamBinding[paramBindings.size()]);
        this.paramBindingsByName = paramBindingsByName;
        this.persistenceUnitName = 
         (rootSourceBinding.bindings != null && rootSourceBinding.bindings.length > 0) ? 
          rootSourceBinding.bindings[0].getDomType().persistenceUnitName : null;

        // Builder i yields type i; complete gets isFirstType for index 0 and isLastType for the
        // last index, both true when there is a single builder.
        int nTypes = builders.length;
        this.types = new TypeBinding[nTypes];
        for (int iType = 0; iType < nTypes; iType++) {
            TypeBinding type = this.types[iType] = 
                    complete(builders[iType].getTypeBinding(), 
                                (iType == 0), (iType == (nTypes - 1)));
            // iFirstKey is set before the fill bindings receive the type through setFillKey.
            type.iFirstKey = getFirstKey(iType, iKeysByTypeAndOrder);
            if (type.fillBindings != null) {
                for (SQLToJSONBindingFill fillBinding: type.fillBindings) {
                    fillBinding.setFillKey(type);
                }
            }
            else if (type.fillBinding != null) {
                type.fillBinding.setFillKey(type);
            }
        }

        this.nKeys = nKeys;
        // Bits not set in the BitSet read as false; for example, nKeys 3 with only bit 1 set gives
        // {false, true, false}.
        if (nKeys > 0) {
            this.isDescKeys = new boolean[nKeys];
            for (int i = 0; i < nKeys; i++) {
                this.isDescKeys[i] = isDescKeys.get(i);
            }
        }
        else {
            this.isDescKeys = null;
        }

        this.minKeyValues = minKeyValues;

        this.isInMemorySort = isInMemorySort;
    }

    /**
     * Returns the first entry of the type's key list, or -1 when the table, the row for iType or
     * its entries are missing.
     */
    private int getFirstKey(int iType, int[][] iKeysByTypeAndOrder)
    {
        return
            (iKeysByTypeAndOrder == null || 
                iType >= iKeysByTypeAndOrder.length ||
                iKeysByTypeAndOrder[iType] == null ||
                iKeysByTypeAndOrder[iType].length <= 0) ?
                    -1 : iKeysByTypeAndOrder[iType][0];
    }

    /**
     * Marks the last group and the last real group of the type; for the
     * last type a trailing non-real "id" group is dropped.
     */
    private TypeBinding complete(TypeBinding type, 
                                    boolean isFirstType, boolean isLastType)
    {
        // Types without groups are returned unchanged.
        if (type.groups == null) {
            return type;
        }

        int iLastGroup = type.groups.length - 1;

        int iLastRealGroup;
        if (isLastType) {
            // Arrays.copyOf receives the old iLastGroup as the new length, which drops the final
            // element; the postfix decrement then makes iLastGroup point at the new last group.
            // For example, groups [g0, id] become [g0] with iLastGroup 0, and a single dropped
            // group leaves -1.
            if (!type.groups[iLastGroup].isRealGroup &&
                    "id".equalsIgnoreCase(type.groups[iLastGroup].target)) {
                type.groups = Arrays.copyOf(type.groups, iLastGroup--);
            }
            iLastRealGroup = iLastGroup;
        }
        else {
            // For other types, the last group counts as the last real one only in the first type
            // and only when it is real; otherwise the group before it does, so 3 groups give last
            // real index 1.
            iLastRealGroup = isFirstType && type.groups[iLastGroup].isRealGroup ? 
                                iLastGroup : iLastGroup - 1;
        }

        // When every group was dropped, iLastGroup is -1 and no flags are set.
        if (iLastGroup != -1) {
            type.groups[iLastRealGroup].isLastRealGroup = true;
            type.groups[iLastGroup].isLastGroup = true;
        }

        return type;
    }

    /**
     * Invokes the static post converter with the arguments converterParam, value and key in that
     * order, as ConvertableTotal.get passes them, and casts the result to Object[].
     */
    public static Object[] callPostConverter(Method postConverter, 
                                             Object converterParam, Object param1, Object param2)
    {
        return (Object[])
                ReflectionUtil.invokeStatic(postConverter,
                                            new Object[] { converterParam, param1, param2 });
    }

    @Override
    public String toString()
    {
        // Renders only the type bindings; a compound root with null types gives an empty string.
        StringBuilder b = new StringBuilder();
        if (this.types != null) {
            b.append(Arrays.toString(this.types));
        }
        return b.toString();
    }
}
