/*
 * Defines one node of a binding tree: each definition carries how a value is read or written
 * (getter, setter, converter), its domain type, its orders, conditions, aggregation and many
 * behaviour flags, plus child bindings in bindings and keyed sub-bindings in subBindingsByKey. The
 * constructors chain to the target constructor with logging suppressed, so that, where an entry is
 * written, the outermost constructor writes it once after assigning its own fields. Several
 * methods walk the child tree recursively: numbering target paths, spreading the included index,
 * logging and deep copying through copy(). toString produces the log text and also serves as the
 * duplicate key in assertBindings. Nested types hold orders, single conditions, nested condition
 * groups and optional attribute and aggregate modifiers.
 */
package com.syvitra.framework.service.binding;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.dao.GETRequest;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.dom.IComponent;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.build.builder.RootBuilder;
import com.syvitra.framework.service.build.complete.CompleteCoalesce;
import com.syvitra.framework.service.build.complete.CompleteQueryBinding;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.AttrSetter;
import com.syvitra.framework.service.handlers.CachedAssociationGetter;
import com.syvitra.framework.service.handlers.CachedLinkedGetter;
import com.syvitra.framework.service.handlers.IGetter;
import com.syvitra.framework.service.handlers.ISetter;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.handlers.QuerySetter;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmEnum;
import com.syvitra.framework.service.metamodel.SdmParam;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.shared.domx.IFilterOption;
import com.syvitra.framework.service.util.DateIntervalUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

import net.sf.json.JSONArray;

/**
 * Natural ordering (compareTo) sorts by iIncluded and then by target ignoring case; this is
 * separate from the toString text that assertBindings uses to detect duplicates.
 */
public class BindingDef extends BaseBinding implements Comparable<BindingDef>
{
    /**
     * ENUM RootType
     */
    public enum RootType {
        REGULAR,
        EXTERNAL_COMPOUND, INTERNAL_COMPOUND,
        INCLUDED,
        COMPOUND
    }

    /**
     * ENUM Sort
     */
    public enum Sort {
        ASC, DESC
    }

    /**
     * Static switches shared by every instance; in this class IS_LOG gates the creation, add,
     * merge and condition log messages, so their text is only built when it is on.
     */
    public static boolean IS_LOG, IS_LOG_EXECUTE, IS_LOG_ORDER, IS_LOG_AGGREGATE;

    public static GETRequest[] TAG_NAME_REQUESTS;

    // OPTIMIZATION FLAGS
    public static boolean IS_COMBINE_FILTERS;

    /**
     * Source name passed to MessageController with every message logged here.
     */
    private static final String FQCN = BindingDef.class.getName();

    protected static final int I_STACK_TO = 0;
    protected static final int I_TO = I_STACK_TO + 1;

    protected static final int I_STACK_TOTAL = 1;

    public RootType rootType;
    /**
     * Index spread over a whole subtree by setIncluded; -1 means not set, and compareTo sorts such
     * bindings before any with a non-negative index.
     */
    public int iIncluded = -1;
    public AttrModifiers attrModifiers;
    public int skip;
    public String skipParamName;
    public int top;
    public String topParamName;
    public int defaultTop;
    public Order grandOrder;
    public Order[] orders;
    public boolean[] isDesc;
    public int nGroups;
    public String originalSdmTypeName;
    public String sdmAttrName;
    public SdmAttr sdmAttr;
    public String sdmSubAttrName;
    public MetamodelHelper.DomTypeExt domType;
    public Binding parentBinding;
    public Binding ancestorQueryBinding;
    public String attrName;
    public Class<?> attrCastJavaType;
    public String pathName;
    public Object qualifiers;
    public IGetter getter;
    public ISetter setter;
    public String[][] assignments;
    public Binding[] bindings;
    public Binding[] totalBindings;
    public Binding countBinding;
    protected Binding[][][] orderAttrBindings; // per order: ancestor binding paths of the attribute bindings

    // groups of sibling ancestor binding paths of attribute bindings without an order
    protected List<Binding[][]> nonOrderAttrBindings;
    public Binding idBinding;
    public boolean isCoalesce, isCoalesceBindings;
    public IFilterOption[] filterOptions;
    public ConditionGroup[] conditionGroups;
    public ResultFilter.ResultFilterDef resultFilterDef;
    public boolean isAttr, isComponent, isComponentDefaultAttr, isCollection;
    /**
     * Sub-binding arrays by key; the copy constructor shares this map by reference, so a key added
     * through addSubBindingsByKey on a copy also shows on the source.
     */
    public Map<String, Binding[]> subBindingsByKey = new HashMap<>();
    public String subBindingKey;
    public Enums.AggregateFunction aggregateFunction;
    public AggregateModifiers aggregateModifiers;
    public Integer[] iAverages;
    /**
     * Index into the parent's orders or totals, -1 when there is none; iParentOrder drives
     * addAttrBinding, getMinValue and isGroup.
     */
    public int iParentTotal = -1, iParentOrder = -1;
    public Class<?> propagatedRollupJavaType;
    public boolean isPropagatedRollup;
    public boolean isRollup;
    public boolean isNoDetails;
    public boolean isTotal, isDBTotal, isDBSort;
    public boolean isHidden;
    /**
     * -1 means the binding is tied to no result filter condition; toString prints the index only
     * when it is set.
     */
    public int iResultFilterCond = -1;
    public SdmParam condParam;
    public boolean isDefaultOrder;
    public boolean isAncestorCollectionHidden;
    public boolean isUp;
    public boolean isExt;
    public boolean isEmpty;
    public JSONArray header;
    public int size = -1;
    /**
     * -1 means unset; toString prints ordinal only when it is set.
     */
    public int ordinal = -1;
    public boolean isJoinFetch, isRelate, isUpsert, isUpsertMode, isCreateOnly, isEntityUpsertMode, isCurrentTime;
    public boolean isContextAttr;
    public boolean isDistinct;
    public String associationTarget;
    public boolean isShowContainer;
    public Set<String> filterOptionTypeNamesToShowOptionNames = new HashSet<>();

    // names of the external parameters added to this binding
    public Set<String> externalParamNames;
    public AttrGetter[] paramGetters;
    public Map<Integer, Method> convertersByParamOrdinal;
    public Map<String, Method> convertersByParamName;
    /**
     * Set only by the root constructor; the other constructors, the copy constructor included,
     * leave it null.
     */
    private RootBuilder.ResultStyle resultStyle;
    public String tagName;
    public Set<String> tagNames;
    public boolean isRestrictedTags, isUseAncestorQueryBindingAsParent, isResolved;
    public String entityUpdatePreprocessorDef;
    public AttrGetterExt<?, ?> entityUpdatePreprocessor;
    public String[] entityParamTargets;
    public int iEntityUpdatePreprocessorUseEntity = -1;
    public DateIntervalUtil.Interval fillInterval;
    public String fillKeyTarget, fillKeyAttrPathName;
    public boolean isStub;

    public NoSQLBinding noSqlBinding;

    /**
     * RootBinding constructor
     */
    public BindingDef(RootBuilder.ResultStyle resultStyle)
    {
        // Root definitions are REGULAR; the other constructors leave rootType null unless a caller
        // assigns it.
        this.rootType = RootType.REGULAR;
        this.resultStyle = resultStyle;

        log(false);
    }

    /**
     * target constructor
     */
    public BindingDef(String target, boolean isSuppressLog)
    {
        // The base class stores the target; the other full constructors chain here with
        // isSuppressLog true so that only they log, once their own fields are set.
        super(target);

        log(isSuppressLog);
    }

    /**
     * params constructor
     */
    public BindingDef(IGetter getter, MetamodelHelper.DomTypeExt domType, String subBindingKey,
                      boolean isAttr, boolean isCollection, boolean isJoinFetch, boolean isHidden, int iResultFilterCond, boolean isSuppressLog)
    {
        // Unlike the other full constructors, this one does not chain to the target constructor,
        // so it assigns no target.
        this.getter = getter;
        this.domType = domType;
        this.isAttr = isAttr;
        this.isCollection = isCollection;
        this.isJoinFetch = isJoinFetch;
        this.isHidden = isHidden;
        this.iResultFilterCond = iResultFilterCond;

        this.subBindingKey = subBindingKey;

        log(isSuppressLog);
    }

    /**
     * ALL() constructor
     */
    public BindingDef(boolean isSuppressLog)
    {
        // Chains to the main constructor with isAttr true, isCollection false and logging
        // suppressed; the name ALL is set afterwards, so the single entry written below shows it.
        this(null, null, null, null, null, null, null, null, true, false, true, null, null, null, null, null, false, false, false);

        this.attrName = "ALL";

        log(isSuppressLog);
    }

    /**
     * ALL() constructor
     */
    public BindingDef(NoSQLBinding noSqlBinding, boolean isSuppressLog)
    {
        // Reuses the ALL() constructor with logging suppressed and then attaches the NoSQL
        // binding, so isNoSql() is already true when the entry is written.
        this(true);

        this.noSqlBinding = noSqlBinding;

        log(isSuppressLog);
    }

    /**
     * attribute constructor with setter
     */
    public BindingDef(String attrName, String sdmAttrName, SdmAttr sdmAttr,
                      AttrGetter getter, AttrSetter setter, boolean isSuppressLog)
    {
        // target and attrName both take the attribute name, while domType and pathName stay null.
        this(attrName, getter, null, null, attrName, sdmAttrName, sdmAttr, null, true, false, isSuppressLog, null, null, null, null, null, false, false, false);

        this.setter = setter;
    }

    /**
     * NoSQL constructor
     */
    public BindingDef(NoSQLBinding noSqlBinding, String target,
                      boolean isAttr, boolean isCollection, boolean isSuppressLog, String sdmAttrName, SdmAttr sdmAttr, Enums.AggregateFunction aggregateFunction,
                      AggregateModifiers aggregateModifiers, Object qualifiers, AttrModifiers attrModifiers, boolean isExt)
    {
        // The getter, domain type, attribute name and path stay null here; isNoSql() becomes true
        // once noSqlBinding is assigned below.
        this(target, null, null, null, null, sdmAttrName, sdmAttr, null, isAttr, isCollection, isSuppressLog, null, aggregateFunction, aggregateModifiers, qualifiers, attrModifiers, false, false, isExt);

        this.noSqlBinding = noSqlBinding;
    }

    /**
     * main constructor
     */
    public BindingDef(String target, IGetter getter, String originalSdmTypeName,
                      MetamodelHelper.DomTypeExt domType, String attrName, String sdmAttrName, SdmAttr sdmAttr, String pathName,
                      boolean isAttr, boolean isCollection, boolean isSuppressLog, Class<?> converterJavaTypeParm,
                      Enums.AggregateFunction aggregateFunction, AggregateModifiers aggregateModifiers, Object qualifiers,
                      AttrModifiers attrModifiers, boolean isJoinFetch, boolean isShowContainer, boolean isExt)
    {
        this(target, true);

        this.getter = getter;
        this.originalSdmTypeName = originalSdmTypeName;
        this.domType = domType;
        this.attrName = attrName;
        this.sdmAttrName = sdmAttrName;
        this.sdmAttr = sdmAttr;
        this.pathName = pathName;

        this.isAttr = isAttr;
        this.isCollection = isCollection;
        // Only the requested target type is recorded; the converter itself is looked up later by
        // initConverter.
        this.converterJavaTypeParm = converterJavaTypeParm;

        this.aggregateFunction = aggregateFunction;
        this.aggregateModifiers = aggregateModifiers;
        this.qualifiers = qualifiers;
        this.attrModifiers = attrModifiers;

        this.isJoinFetch = isJoinFetch;
        this.isShowContainer = isShowContainer;

        this.isExt = isExt;

        log(isSuppressLog);
    }

    /**
     * main constructor
     */
    public BindingDef(String target, ISetter setter, IGetter getter,
                      MetamodelHelper.DomTypeExt domType, String attrName, boolean isAttr, String associationTarget,
                      boolean isCurrentTime, boolean isCreateOnly, boolean isContextAttr, boolean isSuppressLog)
    {
        // Carries both a setter and a getter together with the association target and the current
        // time, create-only and context flags.
        this(target, true);

        this.setter = setter;
        this.getter = getter;
        this.domType = domType;
        this.attrName = attrName;
        this.isAttr = isAttr;

        this.domType = domType;
        this.associationTarget = associationTarget;
        this.isCurrentTime = isCurrentTime;
        this.isCreateOnly = isCreateOnly;
        this.isContextAttr = isContextAttr;

        log(isSuppressLog);
    }

    /**
     * main constructor
     */
    public BindingDef(String target, MetamodelHelper.DomTypeExt domType, ISetter setter, String subBindingKey)
    {
        // Writes no creation log entry, unlike the other constructors.
        this(target, true);

        this.domType = domType;

        this.setter = setter;

        this.subBindingKey = subBindingKey;
    }

    /**
     * copy constructor
     */
    public BindingDef(BindingDef binding)
    {
        // Chaining with false writes the creation entry at this point, so when logging is on it
        // shows only the copied target.
        this(binding.target, false);

        this.iIncluded = binding.iIncluded;
        this.attrModifiers = binding.attrModifiers;
        this.skip = binding.skip;
        this.skipParamName = binding.skipParamName;
        this.top = binding.top;
        this.topParamName = binding.topParamName;
        this.defaultTop = binding.defaultTop;

        // Orders are cloned so that changing the value, sort or flags on the copy leaves the
        // source's orders intact; the shallow Order.clone is enough because its fields are
        // strings, an enum and booleans.
        if (binding.grandOrder != null) {
            this.grandOrder = (Order) binding.grandOrder.clone();
        }

        if (binding.orders != null) {
            int n = binding.orders.length;
            this.orders = new Order[n];
            for (int i = 0; i < n; i++) {
                this.orders[i] = (Order) binding.orders[i].clone();
            }
        }

        // Getter and setter go through their own copy(), so the new definition holds whatever
        // instances those return.
        this.getter = binding.getter != null ? binding.getter.copy() : null;
        this.setter = binding.setter != null ? binding.setter.copy() : null;

        this.converter = binding.converter;
        this.converterJavaTypeParm = binding.converterJavaTypeParm;

        // Child bindings are copied deeply through the static copy, which calls copy() on each
        // child and so on down the tree.
        this.bindings = copy(binding.bindings);

        // Only the array is cloned; the filter option objects in it are shared with the source.
        this.filterOptions = binding.filterOptions != null ? binding.filterOptions.clone() : null;
        // Each group is rebuilt through the ConditionGroup copy constructor, which recreates
        // nested groups but shares leaf conditions.
        if (binding.conditionGroups != null) {
            int n = binding.conditionGroups.length;
            this.conditionGroups = new ConditionGroup[n];
            for (int i = 0; i < n; i++) {
                this.conditionGroups[i] = new ConditionGroup(binding.conditionGroups[i]);
            }
        }

        this.isAttr = binding.isAttr;
        this.isComponent = binding.isComponent;
        this.isCollection = binding.isCollection;

        this.isCoalesce = binding.isCoalesce;
        this.isCoalesceBindings = binding.isCoalesceBindings;

        this.subBindingsByKey = binding.subBindingsByKey;
        this.subBindingKey = binding.subBindingKey;

        this.aggregateFunction = binding.aggregateFunction;
        this.aggregateModifiers = binding.aggregateModifiers;

        this.originalSdmTypeName = binding.originalSdmTypeName;
        this.sdmAttrName = binding.sdmAttrName;
        this.sdmAttr = binding.sdmAttr;
        this.domType = binding.domType;
        this.attrName = binding.attrName;
        this.pathName = binding.pathName;
        this.qualifiers = binding.qualifiers;

        this.isPropagatedRollup = binding.isPropagatedRollup;
        this.isRollup = binding.isRollup;
        this.isNoDetails = binding.isNoDetails;
        this.isTotal = binding.isTotal;
        this.isDBTotal = binding.isDBTotal;

        this.isHidden = binding.isHidden;
        this.iResultFilterCond = binding.iResultFilterCond;
        this.isUp = binding.isUp;
        this.isJoinFetch = binding.isJoinFetch;
        this.isRelate = binding.isRelate;
        this.isUpsert = binding.isUpsert;
        this.isEntityUpsertMode = binding.isEntityUpsertMode;
        this.isUpsertMode = binding.isUpsertMode;
        this.isShowContainer = binding.isShowContainer;
        this.isExt = binding.isExt;
        // These arrays and lists are shared by reference with the source binding, not copied.
        this.totalBindings = binding.totalBindings;
        this.countBinding = binding.countBinding;
        this.iParentOrder = binding.iParentOrder;
        this.iParentTotal = binding.iParentTotal;
        this.iAverages = binding.iAverages;
        this.isDBSort = binding.isDBSort;
        this.isCurrentTime = binding.isCurrentTime;
        this.isDistinct = binding.isDistinct;

        this.orderAttrBindings = binding.orderAttrBindings;
        this.nonOrderAttrBindings = binding.nonOrderAttrBindings;

        this.tagName = binding.tagName;
        this.isRestrictedTags = binding.isRestrictedTags;
        this.isUseAncestorQueryBindingAsParent = binding.isUseAncestorQueryBindingAsParent;
        this.sdmSubAttrName = binding.sdmSubAttrName;
        this.entityUpdatePreprocessorDef = binding.entityUpdatePreprocessorDef;

        this.fillInterval = binding.fillInterval;
        this.fillKeyTarget = binding.fillKeyTarget;
        this.isStub = binding.isStub;

        // The NoSQL part is copied through its own copy constructor rather than shared.
        if (binding.isNoSql()) {
            this.noSqlBinding = new NoSQLBinding(binding.noSqlBinding);
        }
    }

    /**
     * A count aggregate gets no converter and no target type. Otherwise the target type falls back
     * to the getter's own Java type, and a converter from the getter's type to that target type is
     * looked up with the attribute modifiers. If neither yields a type, any converter already set
     * is left unchanged.
     */
    public void initConverter()
    {
        if (aggregateFunction == Enums.AggregateFunction.count) {
            this.converter = null;
            this.converterJavaTypeParm = null;
        } else {
            if (converterJavaTypeParm == null) {
                converterJavaTypeParm = getAttrGetterReturnJavaType();
            }
            if (converterJavaTypeParm != null) {
                this.converter = ConverterHelper.getConverter(getAttrGetterReturnJavaType(), converterJavaTypeParm, attrModifiers);
            }
        }
    }

    /**
     * Non-null only for attribute bindings whose getter is an AttrGetter; initConverter uses this
     * both as the default target type and as the source type of the conversion.
     */
    public Class<?> getAttrGetterReturnJavaType()
    {
        return isAttr && getter != null && getter instanceof AttrGetter ? ((AttrGetter) getter).getJavaType() : null;
    }

    /**
     * Places the new children after the existing ones in the argument order passed to mergeArrays.
     */
    public void addBindings(Binding[] bindings)
    {

        if (IS_LOG) {
            MessageController.log(FQCN, 1000L, "Add bindings " + Arrays.toString(bindings) + " TO " + this, 10);
        }

        this.bindings = ArrayUtil.mergeArrays(Binding.class, this.bindings, bindings);
    }

    /**
     * Puts the array under the key, replacing any array stored before under the same key.
     */
    public void addSubBindingsByKey(String key, Binding[] bindings)
    {
        if (Binding.IS_LOG) {
            MessageController.log(FQCN, 1001L, "ADD SUB_BINDING key = " + key + " " + Arrays.toString(bindings) + " TO " + toString(), 10);
        }

        subBindingsByKey.put(key, bindings);
    }

    /**
     * Returns the position of the new getter; for example, with two getters already present it
     * returns 2.
     */
    public int addParamGetter(AttrGetter paramGetter)
    {
        paramGetters = ArrayUtil.appendElement(AttrGetter.class, paramGetters, paramGetter);

        return paramGetters.length - 1;
    }

    /**
     * Records the path of ancestor bindings for an attribute binding. A binding tied to an order
     * is appended under that order when isAllowOrder is set. Any other binding, when
     * isAllowNonOrder is set, joins the first group whose first path is a sibling, or else starts
     * a new group.
     */
    public void addAttrBinding(Binding binding, Binding[] ancestorNonQueryBindings, boolean isAllowOrder, boolean isAllowNonOrder)
    {
        // Resizes the per-order slots to the current number of orders before use, since orders may
        // have changed since the last call; with no orders the per-order array is dropped.
        initAttrBindings(orders != null ? orders.length : 0);
        Binding[] bindings = ancestorNonQueryBindings;
        // iParentOrder must be a valid index into orders here, because orderAttrBindings is sized
        // from orders.
        if (binding.iParentOrder != -1) {
            if (isAllowOrder) {
                orderAttrBindings[binding.iParentOrder] = ArrayUtil.appendElement(Binding[].class, orderAttrBindings[binding.iParentOrder], bindings);
            }
        } else if (isAllowNonOrder) {
            // For example, with an iRoot of 1 the paths [R,A,x] and [R,A,y] share R and A, so the
            // second joins the first's group, while [R,B,z] starts a new one.
            int n = nonOrderAttrBindings.size();
            for (int i = 0; i < n; i++) {
                Binding[][] nonOrderBindings = nonOrderAttrBindings.get(i);
                if (isSiblingBindings(nonOrderBindings, bindings)) {
                    nonOrderAttrBindings.set(i, ArrayUtil.appendElement(Binding[].class, nonOrderBindings, bindings));
                    return;
                }
            }
            nonOrderAttrBindings.add(new Binding[][] {bindings});
        }
    }

    /**
     * Compares the candidate path with the group's first path by reference, at every level from 0
     * up to iRoot, where CompleteCoalesce.getIRoot gives iRoot from that first path. A null first
     * path, or an iRoot past the end of either path, means they are not siblings.
     */
    private boolean isSiblingBindings(Binding[][] nonOrderBindings, Binding[] bindings)
    {
        if (nonOrderBindings[0] == null) {
            return false;
        } else {
            int iRoot = CompleteCoalesce.getIRoot(nonOrderBindings[0]);
            if (iRoot >= bindings.length || iRoot >= nonOrderBindings[0].length) {
                return false;
            } else {
                for (int iLevel = 0; iLevel <= iRoot; iLevel++) {
                    if (nonOrderBindings[0][iLevel] != bindings[iLevel]) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    /**
     * @return Min value for the parent order, or null if there is none
     */
    public Object getMinValue()
    {
        // When iParentOrder is set, orders must be set too, because the result is taken from the
        // array built by getMinValues.
        return iParentOrder != -1 ? getMinValues()[iParentOrder] : null;
    }

    /**
     * Builds one minimum per order, or returns null when there are no orders. For order i, the
     * first child tied to i decides: a ConstantBinding gives the String minimum, and an attribute
     * child gives the minimum known for its leaf's Java type. Non-constant, non-attribute children
     * are skipped, and slots with no match stay null.
     */
    public Object[] getMinValues()
    {
        if (orders == null) {
            return null;
        }
        int n = orders.length;
        Object[] minValues = new Object[n];
        for (int i = 0; i < n; i++) {
            // Children are scanned in order and the first match wins; bindings must be non-null
            // whenever orders is set.
            for (Binding binding : bindings) {
                if (binding instanceof ConstantBinding) {
                    if (binding.iParentOrder == i) {
                        minValues[i] = Enums.JavaTypes.get(String.class, false).minValue; // TODO: confirm the outcome with
                                                                                         // ConstantBinding is ok.
                        break;
                    }
                } else {
                    if (binding.isAttr) {
                        // Descends through first children down to a leaf; this only reassigns the
                        // loop variable and does not change the iteration over bindings.
                        while (binding.bindings != null) {
                            binding = binding.bindings[0]; // TODO: confirm that bindings[0] is adequate.
                        }
                        if (binding.iParentOrder == i) {
                            Enums.JavaTypes javaType = Enums.JavaTypes.get(binding.getAttrJavaType(), false);
                            // A type unknown to Enums.JavaTypes leaves the slot null but still
                            // ends the scan for this order.
                            if (javaType != null) {
                                minValues[i] = javaType.minValue;
                            }
                            break;
                        }
                    }
                }
            }
        }

        return minValues;
    }

    /**
     * Looks up the JPA attribute on the domain type by attrName; returns null when either of them
     * is missing.
     */
    public Attribute<?, ?> getAttr()
    {
        return attrName != null && domType != null ? domType.getAttribute(attrName) : null;
    }

    /**
     * For an AttrGetter, the converter's return type takes precedence over the getter method's
     * return type. Otherwise it searches the children depth first and returns the first non-null
     * type found, or null when there are no children.
     */
    public Class<?> getAttrJavaType()
    {
        if (getter instanceof AttrGetter) {
            if (converter != null) {
                return converter.getReturnType();
            } else {
                Method m = ((AttrGetter) getter).getter;

                return m != null ? m.getReturnType() : null;
            }
        }
        if (bindings == null) {
            return null;
        }
        for (Binding childBinding : bindings) {
            Class<?> javaType = childBinding.getAttrJavaType();
            if (javaType != null) {
                return javaType;
            }
        }
        return null;
    }

    /**
     * Arrays.copyOf keeps the existing per-order entries, padding with null when the count grows
     * and truncating when it shrinks. nonOrderAttrBindings is created once and then kept across
     * calls.
     */
    public void initAttrBindings(int nOrders)
    {
        if (nOrders == 0) {
            orderAttrBindings = null;
        } else {
            if (orderAttrBindings == null) {
                orderAttrBindings = new Binding[nOrders][][];
            } else {
                orderAttrBindings = Arrays.copyOf(orderAttrBindings, nOrders);
            }
        }
        if (nonOrderAttrBindings == null) {
            nonOrderAttrBindings = new ArrayList<>();
        }
    }

    /**
     * Returns the live structure rather than a copy, so changes made by a caller alter this
     * binding.
     */
    public Binding[][][] getOrderAttrBindings()
    {
        return orderAttrBindings;
    }

    public List<Binding[][]> getNonOrderAttrBindings()
    {
        return nonOrderAttrBindings;
    }

    public MetamodelHelper.DomTypeExt getDomType()
    {
        return getDomType(false);
    }

    /**
     * Unless the head type is asked for, a join-fetched binding uses its stored domType. Otherwise
     * the type comes from the getter: the accessor's domain class for a QueryGetter, the getter's
     * own type for a cached association or linked getter, and null for a QueryGetterExt, any other
     * getter, or no getter.
     */
    public MetamodelHelper.DomTypeExt getDomType(boolean isHeadDomType)
    {
        return !isHeadDomType && isJoinFetch ? domType : getter != null && !(getter instanceof QueryGetterExt) ?
                (getter instanceof QueryGetter ? MetamodelHelper.getDomType(((QueryGetter) getter).accessor.getDomJavaType()) :
                        (getter instanceof CachedAssociationGetter ? ((CachedAssociationGetter) getter).getDomType() :
                                (getter instanceof CachedLinkedGetter ? ((CachedLinkedGetter) getter).getDomType() : null))) :
                null;
    }

    public RootBuilder.ResultStyle getResultStyle()
    {
        return resultStyle;
    }

    /**
     * The container is also shown whenever some order is named CONTAINER, even if the flag is
     * false.
     */
    public boolean isShowContainer()
    {
        return isShowContainer || hasContainerOrder();
    }

    public boolean hasContainerOrder()
    {
        if (orders == null) {
            return false;
        }
        int n = orders.length;
        for (int i = 0; i < n; i++) {
            // The match ignores case, so an order named container or Container counts too.
            if ("CONTAINER".equalsIgnoreCase(orders[i].getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * An explicitly set tag name overrides the tag name of the domain type.
     */
    public String getTagName()
    {
        if (tagName != null) {
            return tagName;
        } else {
            MetamodelHelper.DomTypeExt domType = getDomType();
            return domType != null ? domType.tagName : null;
        }
    }

    /**
     * Assigns increasing numbers to the dotted target paths of the subtree and returns the next
     * unused number. Hidden children reuse the parent path, collections start a fresh path from
     * their own target and get no number of their own, and other children get parentPath.target
     * numbered in visit order.
     */
    public int createTargetPathSequenceNumbers(Binding ancestorCollectionBinding, String parentTargetPath, int i, Context context)
    {
        // Coalesced child bindings get no numbers here, and the counter passes through unchanged.
        if (bindings == null || isCoalesceBindings) {
            return i;
        }
        for (Binding binding : bindings) {
            // A rollup collection, or any collection under an ancestor that forces rollup, gets an
            // extra pass with itself as ancestor; that pass starts from the current counter and
            // its result is discarded, so the numbering does not advance.
            if (binding.isCollection && (binding.isRollup || ancestorCollectionBinding != null && CompleteQueryBinding.isForceRollup(ancestorCollectionBinding))) {
                binding.createTargetPathSequenceNumbers(binding, parentTargetPath, i, context);
            }
            String targetPath;
            if (binding.isHidden) {
                targetPath = parentTargetPath;
            } else if (binding.isCollection) {
                targetPath = binding.target;
            } else {
                targetPath = parentTargetPath + '.' + binding.target;
                // Post-increment: the path gets the current value and the counter moves on, so the
                // log line shows the next number rather than the one assigned.
                context.targetPathSequenceNumbers.put(targetPath, i++);
                if (Binding.IS_LOG) {
                    MessageController.log(FQCN, 1003L, "TARGET PATH SEQUENCE " + i + " " + targetPath, 10);
                }
            }
            // A collection becomes the ancestor collection of its subtree. Example: under root
            // with i=0, a plain child a gets root.a=0, a collection b with plain child c gets
            // b.c=1, and 2 is returned.
            i = binding.createTargetPathSequenceNumbers(binding.isCollection ? binding : ancestorCollectionBinding, targetPath, i, context);
        }

        return i;
    }

    /**
     * Sets the same included index on this binding and, recursively, on every descendant.
     */
    public void setIncluded(int iIncluded)
    {
        this.iIncluded = iIncluded;
        if (bindings == null) {
            return;
        }
        for (Binding childBinding : bindings) {
            childBinding.setIncluded(iIncluded);
        }
    }

    /**
     * Writes this binding and then its subtree, indenting each level by two more spaces; keyed
     * sub-bindings are listed under their keys only when isPreBinding is set.
     */
    public void log(String offset, boolean isPreBinding)
    {
        MessageController.log(FQCN, 1003L, offset + toString(), 10);
        if (isPreBinding) {
            for (Map.Entry<String, Binding[]> entry : subBindingsByKey.entrySet()) {
                MessageController.log(FQCN, 1003L, offset + "  " + entry.getKey(), 10);
                for (Binding binding : entry.getValue()) {
                    binding.log(offset + "   ", isPreBinding);
                }
            }
        }
        if (noSqlBinding != null) {
            noSqlBinding.log(offset + "  ", isPreBinding);
        }
        if (bindings == null) {
            return;
        }
        for (Binding binding : bindings) {
            binding.log(offset + "  ", isPreBinding);
        }
    }

    /**
     * Produces a Binding from this definition through Binding's constructor; the static
     * copy(Binding[]) relies on this for deep copies of children.
     */
    public Binding copy()
    {
        return new Binding(this);
    }

    /**
     * Besides the log text, this string is the key assertBindings uses to detect duplicates, so
     * adding or removing parts here changes which bindings count as the same.
     */
    @Override
    public String toString()
    {
        StringBuilder b = new StringBuilder("[");

        if (target != null) {
            b.append(target);
        }
        if (ordinal != -1) {
            b.append(" ").append(ordinal);
        }
        if (attrModifiers != null) {
            b.append(" ").append(attrModifiers);
        }
        if (grandOrder != null) {
            b.append(" ").append(grandOrder);
        }
        if (orders != null) {
            b.append(" ").append(Arrays.toString(orders));
        }
        if (domType != null) {
            b.append(" ").append(domType.getJavaTypeName());
        }
        if (attrName != null) {
            b.append(" ").append(attrName);
        }
        if (pathName != null) {
            b.append(" ").append(pathName);
        }
        if (qualifiers != null) {
            b.append(" ").append(qualifiers);
        }
        if (filterOptions != null) {
            b.append(" {");
            int n = filterOptions.length;
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    b.append(" ");
                }
                b.append(filterOptions[i] != null ? filterOptions[i].getName() : null);
            }
            b.append("}");
        }
        // Query getters and setters are shown by their accessor rather than by themselves.
        if (getter instanceof QueryGetter) {
            b.append(" ").append(((QueryGetter) getter).accessor);
        } else if (getter != null) {
            b.append(" ").append(getter);
        }
        if (setter instanceof QuerySetter) {
            b.append(" ").append(((QuerySetter) setter).accessor);
        } else if (setter != null) {
            b.append(" ").append(setter);
        }
        if (entityUpdatePreprocessor != null) {
            b.append(" ").append(entityUpdatePreprocessor);
        }
        if (isAttr) {
            b.append(" ").append(" ATTR");
        }
        // A variant index that is null or 0 is left out of the text.
        if (sdmAttr != null && sdmAttr.getVariantIndex() != null && sdmAttr.getVariantIndex() != 0) {
            b.append(" VARIANT ").append(sdmAttr.getVariantIndex());
        }
        if (isComponent) {
            b.append(" ").append(" COMPONENT");
        }
        if (isCoalesce) {
            b.append(" ").append(" COALESCE");
        }
        if (isCoalesceBindings) {
            b.append(" ").append(" COALESCE_BINDINGS");
        }
        if (isExt) {
            b.append(" ").append(" EXT");
        }
        if (isCollection) {
            b.append(" ").append(" COLLECTION");
        }
        if (isJoinFetch) {
            b.append(" ").append(" JOIN_FETCH");
        }
        if (isHidden) {
            b.append(" ").append(" HIDDEN");
        }
        if (iResultFilterCond != -1) {
            b.append(" ").append(" RESULT_FILTER_COND=").append(iResultFilterCond);
        }
        if (condParam != null) {
            b.append(" ").append(" COND_PARAM=").append(condParam.sdmName);
        }
        if (isUp) {
            b.append(" ").append(" UP");
        }
        if (isPropagatedRollup) {
            b.append(" ").append(" PROPAGATED_ROLLUP");
        }
        if (isTotal) {
            b.append(" ").append(" TOTAL");
        }
        if (isDBTotal) {
            b.append(" ").append(" DB_TOTAL");
        }
        if (isNoDetails) {
            b.append(" ").append(" NO_DETAILS");
        }
        if (isRollup) {
            b.append(" ").append(" ROLLUP");
        }
        if (isDBSort) {
            b.append(" ").append(" DB_SORT");
        }
        if (skip > 0) {
            b.append(" ").append("SKIP=" + skip);
        }
        if (top > 0) {
            b.append(" ").append("TOP=" + top);
        }
        if (defaultTop > 0) {
            b.append(" ").append("DEFAULT_TOP=" + defaultTop);
        }
        if (originalSdmTypeName != null) {
            b.append(" ").append(originalSdmTypeName);
        }
        if (sdmAttrName != null) {
            b.append(" ").append(sdmAttrName);
        }
        if (converter != null) {
            b.append(" ").append(converter);
        }
        if (converterJavaTypeParm != null) {
            b.append(" ").append(converterJavaTypeParm.getSimpleName());
        }
        if (aggregateModifiers != null) {
            b.append(" ").append(aggregateModifiers);
        }
        if (aggregateFunction != null) {
            b.append(" ").append(aggregateFunction.name());
        }
        if (iParentOrder != -1) {
            b.append(" ").append("ORDER=" + iParentOrder);
        }
        if (iParentTotal != -1) {
            b.append(" ").append("TOTAL=" + iParentTotal);
        }
        if (isRelate) {
            b.append(" ").append("RELATE");
        }
        if (isUpsert) {
            b.append(" ").append("UPSERT");
        }
        if (isUpsertMode) {
            b.append(" ").append("UPSERT");
        }
        if (isEntityUpsertMode) {
            b.append(" ").append("ENTITY_UPSERT");
        }
        if (associationTarget != null) {
            b.append(" ").append("ASSOCIATION_TARGET " + associationTarget);
        }
        if (isCurrentTime) {
            b.append(" ").append("CURRENT_TIME");
        }
        if (isDistinct) {
            b.append(" ").append("DISTINCT");
        }
        if (isContextAttr) {
            b.append(" ").append("CONTEXT_ATTR");
        }
        if (isShowContainer) {
            b.append(" ").append("SHOW_CONTAINER");
        }
        if (resultStyle != null) {
            b.append(" ").append("STYLE=" + resultStyle);
        }
        if (tagName != null) {
            b.append(" ").append("TAG=" + tagName);
        }
        if (fillInterval != null) {
            b.append(" ").append("FILL=" + fillInterval.name());
        }
        if (fillKeyTarget != null) {
            b.append(" ").append("FILL=" + fillKeyTarget);
        }
        if (isUseAncestorQueryBindingAsParent) {
            b.append(" ").append("USE_ANCESTOR_QUERY_AS_PARENT");
        }
        return b.append("]").toString();
    }

    /**
     * Writes the creation entry only when IS_LOG is on and the caller does not suppress it; child
     * bindings are appended when present.
     */
    protected void log(boolean isSuppressLog)
    {
        if (IS_LOG && !isSuppressLog) {
            MessageController.log(FQCN, 1003L, "Create binding " + this + (bindings != null ? " " + Arrays.toString(bindings) : ""), 10);
        }
    }

    /**
     * Every element must be non-null; the result keeps the same length and order, with each child
     * copied through copy().
     */
    public static Binding[] copy(Binding[] bindings)
    {
        if (bindings == null) {
            return null;
        } else {
            Binding[] copy = new Binding[bindings.length];
            int n = bindings.length;
            for (int i = 0; i < n; i++) {
                copy[i] = bindings[i].copy();
            }
            return copy;
        }
    }

    /**
     * Example: (0, "b") against (0, "A") is positive, because A comes before b ignoring case; at
     * equal iIncluded a null target sorts before a non-null one, and two null targets are equal.
     */
    @Override
    public int compareTo(BindingDef binding)
    {
        return iIncluded < binding.iIncluded ? -1 : (iIncluded > binding.iIncluded ? 1 :
                (target != null ? (binding.target != null ? target.compareToIgnoreCase(binding.target) : 1) : (binding.target == null ? 0 : -1)));
    }

    /**
     * Treats the first nGroups entries of the parent's orders as grouping orders, so the order
     * index must fall below that count.
     */
    public boolean isGroup(Binding parentBinding)
    {
        return iParentOrder != -1 && iParentOrder < parentBinding.nGroups;
    }

    /**
     * conditionGroups starts as null and grows by one element, at the end, on each call.
     */
    public void addConditionGroup(ConditionGroup conditionGroup)
    {
        conditionGroups = ArrayUtil.appendElement(ConditionGroup.class, conditionGroups, conditionGroup);
    }

    public void setAssignments(String[][] assignments)
    {
        this.assignments = assignments;
    }

    /**
     * Normalizes the name first and skips it when the context already holds it, so each external
     * parameter is recorded once across the context. The set is created lazily, and the name goes
     * into both this binding's set and the context.
     */
    public void addExternalParamName(String externalParamName, Context context)
    {
        externalParamName = parseExternalParamName(externalParamName);
        if (context.containsExternalParamName(externalParamName)) {
            return;
        } else if (externalParamNames == null) {
            externalParamNames = new HashSet<>();
        }
        if (IS_LOG) {
            MessageController.log(FQCN, 1004L, "ADD EXTERNAL PARAM " + externalParamName + " TO " + target, 10);
        }

        externalParamNames.add(externalParamName);
        context.addExternalParamName(externalParamName);
    }

    /**
     * Turns each & into a space and keeps the text after the first space, or drops the first
     * character when there is no space. Examples: "&id" gives "id", ":id" gives "id", and "a b c"
     * gives "b c".
     */
    public static String parseExternalParamName(String externalParamName)
    {
        externalParamName = externalParamName.replace("&", " ");
        int i = externalParamName.indexOf(" ");

        return externalParamName.substring(i != -1 ? i + 1 : 1);
    }

    /**
     * Arrays are rendered element by element in brackets, with each element shown through
     * getLogName; null gives null.
     */
    protected String logObject(Object o)
    {
        if (o == null) {
            return null;
        } else if (o.getClass().isArray()) {
            StringBuilder b = new StringBuilder("[");
            boolean isFirst = true;
            for (Object e : (Object[]) o) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    b.append(", ");
                }
                b.append(getLogName(e));
            }
            return b.append("]").toString();
        } else {
            return getLogName(o);
        }
    }

    /**
     * An entity whose class has a known domain type shows its simple class name and its id, read
     * by reflection through the id attribute's getter. Other entities use toString, components
     * show only their simple class name, and any other object uses toString.
     */
    private String getLogName(Object o)
    {
        return o == null ? null : (o instanceof IEntity ? (MetamodelHelper.getDomType(o.getClass(), false) != null ?
                o.getClass().getSimpleName() + " id = " + ReflectionUtil.invokeGetter((Method) MetamodelHelper.getIdAttribute(o.getClass()).getJavaMember(), o) :
                o.toString()) : (o instanceof IComponent ? o.getClass().getSimpleName() : o.toString()));
    }

    /**
     * Changes toBinding in place; with isInsertFirst the new children come before the existing
     * ones, otherwise after them. A null array leaves it unchanged.
     */
    public static void addBindings(Binding toBinding, Binding[] bindings, boolean isInsertFirst)
    {
        if (bindings == null) {
            return;
        }
        if (IS_LOG) {
            MessageController.log(FQCN, 1006L, "Add bindings " + Arrays.toString(bindings) + " TO " + toBinding, 10);
        }

        toBinding.bindings = isInsertFirst ? ArrayUtil.mergeArrays(Binding.class, bindings, toBinding.bindings) : ArrayUtil.mergeArrays(Binding.class, toBinding.bindings, bindings);
    }

    /**
     * Returns toBindings itself when there is nothing to add; otherwise isInsertFirst decides
     * whether fromBindings goes first or last in the merged array.
     */
    public static Binding[] addBindings(Binding[] toBindings, Binding[] fromBindings, boolean isInsertFirst)
    {
        if (fromBindings == null) {
            return toBindings;
        }
        if (IS_LOG) {
            MessageController.log(FQCN, 1007L, "Merge bindings " + Arrays.toString(fromBindings) + " TO " +
                    (toBindings != null ? Arrays.toString(toBindings) : "[]"), 10);
        }

        return isInsertFirst ? ArrayUtil.mergeArrays(Binding.class, fromBindings, toBindings) : ArrayUtil.mergeArrays(Binding.class, toBindings, fromBindings);
    }

    /**
     * A null binding returns toBindings unchanged; otherwise the binding is inserted at index 0 or
     * appended at the end.
     */
    public static Binding[] addBinding(Binding[] toBindings, Binding binding, boolean isInsertFirst)
    {
        if (binding == null) {
            return toBindings;
        }
        if (IS_LOG) {
            MessageController.log(FQCN, 1008L, "Add binding " + binding +
                    (toBindings != null ? " to bindings " + Arrays.toString(toBindings) : ""), 10);
        }

        return isInsertFirst ? ArrayUtil.insertElement(Binding.class, toBindings, binding, 0) : ArrayUtil.appendElement(Binding.class, toBindings, binding);
    }

    /**
     * Resolves the attribute by name from the given type on first use and caches it in sdmAttr;
     * when the type is null nothing is cached and null is returned.
     */
    public SdmAttr getSdmAttr(SdmType sdmType)
    {
        return sdmAttr != null ? sdmAttr : (sdmAttrName != null && sdmType != null ? (this.sdmAttr = sdmType.getAttr(sdmAttrName)) : null);
    }

    public boolean isNoSql()
    {
        return noSqlBinding != null;
    }

    /**
     * A join-fetched binding never counts as a query binding, even with a QueryGetter.
     */
    public boolean isQueryBinding()
    {
        return !isJoinFetch && (getter instanceof QueryGetter);
    }

    /**
     * Attribute bindings and keyed sub-bindings are exempt. Any other binding whose toString text
     * is already in the set causes an IllegalArgumentException; otherwise its text is added, so
     * the same set must be passed across the whole tree.
     */
    public void assertBindings(Set<String> bindingStrings)
    {
        if (bindingStrings == null || isAttr || subBindingKey != null) {
            return;
        }
        String bindingString = toString();
        if (bindingStrings.contains(bindingString)) {
            throw new IllegalArgumentException("Same Entity entered Multiple times");
        } else {
            bindingStrings.add(bindingString);
        }
    }

    /**
     * The name is fixed at construction and matched ignoring case; the value, derived header, sort
     * direction and flags are set later.
     */
    public static final class Order implements Cloneable
    {
        protected final String name;
        protected String value, header;
        protected Sort sort;
        protected boolean isCoalesce, isDBSort, isGroup, isTotal, isControlled;

        public Order(String name)
        {
            this.name = name;
        }

        public boolean isMatched(String target)
        {
            return name.equalsIgnoreCase(target);
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue(String value)
        {
            // Setting the value also rebuilds the header, so the two stay in step; for example
            // name region with value EU gives header region=EU.
            this.value = value;
            this.header = getHeader(value);
        }

        /**
         * Also accepts values other than the stored one; a null value yields name=null.
         */
        public String getHeader(Object value)
        {
            return name + "=" + value;
        }

        public Sort getSort()
        {
            return sort;
        }

        public void setSort(Sort sort)
        {
            this.sort = sort;
        }

        public boolean isGroup()
        {
            return isGroup;
        }

        /**
         * Both flags are always set together; the controlled flag has no getter here and does not
         * appear in toString.
         */
        public void setGroup(boolean isGroup, boolean isControlled)
        {
            this.isGroup = isGroup;
            this.isControlled = isControlled;
        }

        public boolean isTotal()
        {
            return isTotal;
        }

        public void setTotal(boolean isTotal)
        {
            this.isTotal = isTotal;
        }

        public boolean isDBSort()
        {
            return isDBSort;
        }

        public void setDBSort(boolean isDBSort)
        {
            this.isDBSort = isDBSort;
        }

        public boolean isCoalesce()
        {
            return isCoalesce;
        }

        public void setCoalesce(boolean isCoalesce)
        {
            this.isCoalesce = isCoalesce;
        }

        /**
         * Cloneable is implemented, so the exception branch does not occur in practice; the copy
         * is shallow.
         */
        @Override
        public Object clone()
        {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new UnsupportedOperationException(e);
            }
        }

        @Override
        public String toString()
        {
            // Fields print in a fixed order, separated by spaces: name, value, header, sort, DB
            // sort, group, total.
            StringBuilder b = new StringBuilder(name).append(" ").append(value).append(" ").append(header).
                    append(" ").append(sort).append(" ").append(isDBSort).
                    append(" ").append(isGroup).append(" ").append(isTotal);
            return b.toString();
        }
    }

    /**
     * One comparison within a condition group. Each constructor sets either op or dateOp and
     * leaves the other null; attr and sdmEnum are assigned later by the caller.
     */
    public static class Condition
    {
        public String logicalOp;
        public boolean isNegation;
        public Enums.Op op;
        public CalendarUtil.DateOp dateOp;
        public String[] operands;
        public Attribute<?, ?> attr;
        public SdmEnum sdmEnum;

        public Condition(String logicalOp, boolean isNegation, Enums.Op op, String[] operands)
        {
            // When logging is on, op must be non-null because its name is part of the message.
            if (IS_LOG) {
                MessageController.log(FQCN, 1009L, "ADD CONDITION " + logicalOp + " " + op.name() + " " + Arrays.toString(operands), 10);
            }

            this.logicalOp = logicalOp;
            this.isNegation = isNegation;
            this.op = op;
            this.operands = operands;
        }

        public Condition(String logicalOp, boolean isNegation, CalendarUtil.DateOp dateOp, String[] operands)
        {
            // When logging is on, dateOp must be non-null because its name is part of the message.
            if (IS_LOG) {
                MessageController.log(FQCN, 1010L, "ADD CONDITION " + logicalOp + " " + dateOp.name() + " " + Arrays.toString(operands), 10);
            }

            this.logicalOp = logicalOp;
            this.isNegation = isNegation;
            this.dateOp = dateOp;
            this.operands = operands;
        }
    }

    /**
     * Entries are a mix of conditions and nested ConditionGroup objects, combined under the
     * group's logical operator and optional negation.
     */
    public static class ConditionGroup
    {
        public String logicalOp;
        public boolean isNegation;
        public List<Object> entries = new ArrayList<>();

        public ConditionGroup(String logicalOp, boolean isNegation)
        {
            this.logicalOp = logicalOp;
            this.isNegation = isNegation;
        }

        /**
         * Nested groups are rebuilt recursively, while other entries, such as conditions, are
         * shared with the source group.
         */
        public ConditionGroup(ConditionGroup from)
        {
            this.logicalOp = from.logicalOp;
            this.isNegation = from.isNegation;
            for (Object fromEntry : from.entries) {
                if (fromEntry instanceof ConditionGroup) {
                    entries.add(new ConditionGroup((ConditionGroup) fromEntry));
                } else {
                    entries.add(fromEntry);
                }
            }
        }

        public void addEntry(Object entry)
        {
            entries.add(entry);
        }
    }

    public static class AttrModifiers
    {
        public String units, conversion;

        public AttrModifiers(String units, String conversion)
        {
            this.units = units;
            this.conversion = conversion;
        }

        /**
         * Returns null when neither units nor conversion is given, so a null reference stands for
         * no modifiers.
         */
        public static AttrModifiers getAttrModifiers(String units, String conversion)
        {
            return units == null && conversion == null ? null : new AttrModifiers(units, conversion);
        }
    }

    public static class AggregateModifiers
    {
        public boolean isRunning, isCross;

        public AggregateModifiers(boolean isRunning, boolean isCross)
        {
            this.isRunning = isRunning;
            this.isCross = isCross;
        }

        /**
         * Returns null when neither running nor cross is set, so a null reference stands for a
         * plain aggregate.
         */
        public static AggregateModifiers getAggregateModifiers(boolean isRunning, boolean isCross)
        {
            return !isRunning && !isCross ? null : new AggregateModifiers(isRunning, isCross);
        }
    }
}
