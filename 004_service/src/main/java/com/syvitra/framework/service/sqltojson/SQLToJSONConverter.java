package com.syvitra.framework.service.sqltojson;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.test.TestFlags;
import com.syvitra.framework.common.util.SortUtil.Key;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.ResultFilter;
import com.syvitra.framework.service.dao.DataAccessor.Association;
import com.syvitra.framework.service.dapi.DAPIContext;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.Aggregate;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.AttrBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.AttrExtBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.ConvertableTotal;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.GroupBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.SubtypeDetails;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.TypeBinding;
import com.syvitra.framework.service.util.AggregationUtil;
import com.syvitra.framework.service.util.JSONUtil;
import com.syvitra.framework.service.util.RONUtil;
import com.syvitra.framework.service.util.RONUtil.IRON;
import com.syvitra.framework.service.util.RONUtil.MergeContext;
import com.syvitra.framework.service.util.RONUtil.RONDetail;
import com.syvitra.framework.service.util.RONUtil.RONGroup;
import com.syvitra.framework.service.util.RONUtil.RONTotal;

import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public final class SQLToJSONConverter
{
    /**
     *  the fully-qualified class name of this class
     */
    static final String FQCN = SQLToJSONConverter.class.getName();

    // binding
    public SQLToJSONBinding         binding;
    public Group[]                  groups;
    public Type[]                   types;
    public int                      iCountCol;
    public int                      nKeys;
    private Key                     key;
    private SQLToJSONExecutor.ConvertedRowSet convertedRowSet;
    private boolean                 isPrepass;
    private boolean                 isPostpass;
    public int                      skip;
    public int                      top;
    public Long                     primaryKeyValue;
    protected SQLToJSONConverterFill fillConverter;
    private boolean                 isRON;
    // totals
    private Aggregate[]             aggregates;

    private int iIncluded;

    private MergeContext mergeContext;

    public DAPIContext dapiContext;
    
    /**
     *  convert SQL object rows to resulting JSON or RON object
     *
     *  @param binding              the binding
     *  @param iIncluded            the index of the included attr
     *  @param isRON
     *  @param iCountCol
     *  @param nKeys
     *  @param skip
     *  @param top
     */
    public SQLToJSONConverter(SQLToJSONBinding binding, int iIncluded, 
        boolean isRON, int iCountCol, int nKeys, Key key, int skip, int top, DAPIContext dapiContext)
    {
        this.iIncluded = -1;
        if(SQLToJSONExecutor.IS_LOG_BINDING) { MessageController.log(
            FQCN, 1000, "CONVERTER", 10); }
        this.binding = binding;
        this.iIncluded = iIncluded;

        // initialize types
        int nTypes = binding.types.length;

        this.isRON = isRON;
        this.iCountCol = iCountCol;
        this.nKeys = nKeys;
        // The converter works on its own clone of the key, because setKey writes into it on every
        // row.
        this.key = key != null ? (Key) key.clone() : null;
        this.skip = skip;
        this.top = top;
        this.dapiContext=dapiContext;
        // create types
        this.types = new Type[nTypes];
        for(int iType = 0; iType < nTypes; iType++)
        {
            Type parentType = iType > 0 ? types[iType - 1] : null;
            SQLToJSONBinding.TypeBinding typeBinding = binding.types[iType];
            types[iType] = new Type(typeBinding, parentType, iType);

            if(parentType != null) { parentType.childType = types[iType]; }

            // fillBindings is indexed by the included attr; an index past its end means no fill
            // binding. Without fillBindings the single fillBinding applies. When several types
            // have a fill binding, the last type's converter is kept.
            SQLToJSONBindingFill fillBinding = typeBinding.fillBindings != null
                ? typeBinding.fillBindings.length > iIncluded
                    ? typeBinding.fillBindings[iIncluded]
                    : null
                : typeBinding.fillBinding;

            if(fillBinding != null)
            {
                fillConverter = new SQLToJSONConverterFill(iIncluded, types[iType],
                    fillBinding, isRON);
            }
        }

        // Logging reads groups, which the Type constructors above create.
        log();
    }

    /**
     *  begin conversion
     *
     *  @param convertedRowSet  the converted row set to hold converted rows, or null in the case of post-pass
     *  @param isPrepass        true to pre-pass
     *  @param isPostpass       true to post-pass
     */
    public void init(
        SQLToJSONExecutor.ConvertedRowSet convertedRowSet, boolean isPrepass, boolean isPostpass)
    {
        this.convertedRowSet = convertedRowSet;
        this.isPrepass = isPrepass;
        this.isPostpass = isPostpass;
    }

    /**
     *  end conversion
     *
     *  @return the JSON result if isRON = false and the RON result if isRON = true
     */
    public Object end()
    {
        complete(0, true);

        return isRON ? wrapRONResult() : wrapJSONResult();
    }

    /**
     *  wrap the JSON result of the top group under its target
     */
    private StringBuilder wrapJSONResult()
    {
        // A rollup top type returns its result as is, without the target wrapper.
        if(binding.types[0].isRollup)
        { return groups[0].JSONresult; }

        StringBuilder result = JSONUtil.createJSONObject();

        // An empty top result yields an empty object instead of an empty entry under the target.
        if(groups[0].JSONresult != null && !JSONUtil.isEmpty(groups[0].JSONresult))
        {
            JSONUtil.put(result, groups[0].binding.getTarget(iIncluded),
                groups[0].JSONresult);
        }

        return result;
    }

    /**
     *  wrap the RON result of the top group under its target
     */
    private RONGroup wrapRONResult()
    {
        if(binding.types[0].isRollup) { return groups[0].RONresult; }

        RONGroup result = new RONGroup(false);
        
        // The top result is wrapped only when it differs from a freshly created empty group.
        if(groups[0].RONresult != null && !groups[0].RONresult.equals(result))
        {
            result.addGroup(groups[0].binding.getTarget(iIncluded),
                groups[0].RONresult);
        }

        return result;
    }

    /**
     *  convert a row
     *
     *  @param rs       the row set with the raw SQL object arrays
     *  @param iRow     the row index
     *  @param iRowType the row type
     *  @param iRowSubtype  the row subtype
     *  @param resultFilters    array of result filters by subtype, to filter out rows the
     *      do not match conditions, or null if no filters
     */
    public void convertRow(SQLToJSONExecutor.IRowSet rs, int iRow, int iRowType,
        int iRowSubtype, ResultFilter[] resultFilters) throws SQLException
    {
        // On the first row every group is new. On later rows the current row is compared with the
        // previous group keys.
        int iFirstChangedGroup = iRow == 0 ? 0 : getFirstChangedGroup(rs, iRowType, iRowSubtype);

        if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(
            FQCN, 1007, " CONVERT ROW FROM " + iFirstChangedGroup, 10); }

        // Pre-pass only collects keys and details into convertedRowSet, so it never completes
        // groups. The completion must run before the tail keys are reset, because completing
        // writes each group's current key as its header.
        if(!isPrepass)
        {
            //  complete top changed group and all groups below it
            complete(iFirstChangedGroup, false);
        }

        //  init keys for current groups that are below the current group
        initTailGroupKeys(iFirstChangedGroup + 1);

        //  convert top changed group and all groups below it
        convertChanged(rs, iRowType, iRowSubtype, iFirstChangedGroup, resultFilters);

        if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(
            FQCN, 1008, "END ROW " + iRow, 10); }
    }

    private void initTailGroupKeys(int iGroup)
    {
        int nGroups = groups.length;

        for(; iGroup < nGroups; iGroup++)
        { groups[iGroup].initKey(); }
    }

    /**
     *  get the first group that has value that has changed
     */
    public int getFirstChangedGroup(SQLToJSONExecutor.IRowSet rs, int iRowType, int iRowSubtype) throws SQLException
    {
        int iGroup, nGroups = groups.length;

        for(iGroup = 0; iGroup < nGroups; iGroup++)
        {
            Group group = groups[iGroup];

            initGroupRow(group, iRowType, iRowSubtype);

            rs.setDerivedArgs(group.type);

            if(rs.isChanged(group)) { return iGroup; }
        }

        // Returns nGroups when no group key changed, meaning the row adds another detail to the
        // current leaf.
        return iGroup;
    }

    /**
     *  convert from the top changed group
     */
    private void convertChanged(SQLToJSONExecutor.IRowSet rs, int iRowType, int iRowSubtype,
        int iFirstChangedGroup, ResultFilter[] resultFilters) throws SQLException
    {
        int nGroups = groups.length;

        // When nothing changed, the loop still visits the last group so the row's attrs reach the
        // leaf. The iFirstChangedGroup < nGroups checks below then skip group init and key
        // setting.
        for(int iGroup = iFirstChangedGroup < nGroups ? iFirstChangedGroup : nGroups - 1; iGroup < nGroups; iGroup++)
        {
            Group group = groups[iGroup];

            if(!initGroup(rs, iRowType, iRowSubtype, group, iGroup, iFirstChangedGroup, nGroups))
            { break; }

            // getFirstChangedGroup already set the derived args for the changed group and all
            // groups above it. They are set again only on the first row, where it is not called,
            // and for groups below.
            if(iFirstChangedGroup == 0 || iGroup > iFirstChangedGroup)
            { rs.setDerivedArgs(group.type); }

            if(iFirstChangedGroup < nGroups)
            {
                if(!isPrepass)
                { group.init(iGroup > iFirstChangedGroup); }
                if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(
                    FQCN, 1008, "    START CONVERT CHANGED GROUP " + iGroup + " " + group.getTarget(),
                    10); }

                rs.setGroupKey(group);
            }

            if(group.binding.isLastGroup)
            {
                // In pre-pass, a detail that received attrs stores a snapshot of the sort key. Key
                // positions below this group are first reset to their minimum values, and the key
                // is cloned because it is overwritten on every row.
                if(group.type.addAttrsToDetail(rs, resultFilters) && isPrepass)
                {
                    if(iGroup < nGroups - 1) { initTailKeys(rs, iGroup, nGroups); }
                    convertedRowSet.addKey((Key) key.clone(), groups);
                }

                // Detail groups are added in complete(). Inline-header and DB-total leaves read
                // the accumulated type detail directly through getUseJSONResult and
                // getUseRONResult, so they are not added here.
                if(!isPrepass && !group.binding.isDetail && !group.binding.isInlineResultHeader && !group.type.binding.isDBTotal)
                {
                    group.type.addDetailToDetails(group);
                }
            }

            if(iFirstChangedGroup < nGroups && SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(
                FQCN, 1009, "    END CONVERT CHANGED GROUP " + iGroup, 10); }
        }
    }

    /**
     *  init group and return false if can stop init/convert
     */
    private boolean initGroup(SQLToJSONExecutor.IRowSet rs, int iRowType, int iRowSubtype,
        Group group, int iGroup, int iFirstChangedGroup, int nGroups)
    {
        if(group.type.iType == -1) { return true; }

        // The group belongs to a type deeper than the row's type, so the row has no values for it
        // and conversion stops. Conversion clears the tail groups, and pre-pass resets their keys
        // to minimum.
        if(group.type.iType > iRowType)
        {
            if(iFirstChangedGroup < nGroups)
            {
                if(!isPrepass)
                {
                    //  init all tail groups
                    for(; iGroup < nGroups; iGroup++)
                    { groups[iGroup].init(true); }
                }
                else
                { initTailKeys(rs, iGroup, nGroups); }
            }

            return false;
        }

        initGroupRow(group, iRowType, iRowSubtype);

        return true;
    }

    private void initTailKeys(SQLToJSONExecutor.IRowSet rs, int iGroup, int nGroups)
    {
        int iKey = -1;

        // Key positions after this group are reset. If the group has a key, they start right after
        // it. Otherwise they start at the first key of this type or of the nearest deeper type
        // that has one.
        if(groups[iGroup].binding.iKey == -1)
        {
            for(int iType = groups[iGroup].type.iType, nTypes = types.length;
                iType < nTypes; iType++)
            {
                if((iKey = types[iType].binding.iFirstKey) != -1)
                { break; }
            }
        }
        else
        { iKey = groups[iGroup].binding.iKey + 1; }

        //  no tail keys
        if(iKey == -1) { return; }

        // Minimum values keep a stored key from carrying values left over from the previous row.
        for(; iKey < nKeys; iKey++)
        { rs.setKey(key, iKey, key.minValues[iKey]); }
    }

    private void initGroupRow(Group group, int iRowType, int iRowSubtype)
    {
        //  group type is current type
        group.type.iRowType = iRowType;
        // Maps the row's subtype onto the group's type. The same type uses it as is. A deeper, not
        // yet reached type gets -1. An ancestor type gets the subtype found by walking up
        // parentSubtypeDetails.
        group.type.iRowSubtype = iRowType == group.type.iType
            //  the current type, so init row subtype
            ? iRowSubtype
            : group.type.iType > iRowType
                //  type not reached in row yet
                ? -1
                //  set row subtype to ancestor subtype
                : getAncestorSubtype(iRowSubtype, iRowType, group.type.iType);
    }

    /**
     *  get the subtype of the current type's ancestor
     */
    private int getAncestorSubtype(int iSubtype, int iType, int iAncestorType)
    {
        // One step per type level. Example: a row of type 2, subtype 3, viewed from type 0 takes
        // types[2].subtypeDetails[3]'s parent subtype, then that subtype's parent in type 1.
        for(; iType > iAncestorType; iType--)
        { iSubtype = types[iType].binding.subtypeDetails[iSubtype].parentSubtypeDetails.iSubtype; }

        return iSubtype;
    }

    /**
     *  build and wrap results JSON for changed groups
     */
    private void complete(int iFirstChanged, boolean isEnd)
    {
        // Groups complete from the deepest upward, so each child result is put into its parent
        // before the parent completes. Only groups strictly below the first changed group have
        // their running totals cleaned. The changed group keeps its running totals for the next
        // sibling.
        for(int iGroup = groups.length - 1; iGroup >= iFirstChanged; iGroup--)
        {
            if(SQLToJSONExecutor.IS_LOG_ROW)
            { MessageController.log(FQCN, 1010,
                "    COMPLETE GROUP " + iGroup + " " + groups[iGroup].getTarget() + " = " + groups[iGroup].key,
                10); }

            Group group = groups[iGroup];

            if(group.binding.isDetail)
            { group.type.addDetailToDetails(group); }
            else
            {
                boolean isCleanRunning = iGroup > iFirstChanged;

                if(isRON)
                { group.completeRONGroup(isEnd, isCleanRunning); }
                else
                { group.completeJSONGroup(isEnd, isCleanRunning); }
            }
        }
    }

    /**
     *  get result wrapped with inline header for distinct
     *
     *  @param target   the target
     *  @param key      the key value
     *  @param result   the result
     *
     *  @return JSON StringBuilder or merged RON totals
     */
    public Object getResultWithInlineHeader(String target, Object key, Object result)
    {
        if(isRON)
        {
            // The inline header becomes a total holding a single max aggregate of String, with the
            // key in slot 0. It is then merged with the group's totals.
            RONTotal toTotals = createTotalsForInlineHeader(target);

            toTotals.values[0] = key;

            return RONUtil.mergeTotals(toTotals, result instanceof RONGroup ? ((RONGroup) result).totals : (RONTotal) result,
                mergeContext, -1, false);
        }

        StringBuilder useResult = JSONUtil.createJSONObject();

        JSONUtil.putx(useResult, target, key);

        JSONUtil.merge(useResult, (StringBuilder) result);

        return useResult;
    }

    private RONTotal createTotalsForInlineHeader(String target)
    {
        // mergeContext and the header aggregate are created on first use and reused afterwards.
        // The aggregate's target is therefore the one passed on the first call.
        if(mergeContext == null)
        {
            mergeContext = new MergeContext();
            Aggregate aggregate = new Aggregate(
                target, Enums.AggregateFunction.max, String.class, null, null, false, 0);
            aggregates = new Aggregate[]{aggregate};
        }

        return new RONTotal(aggregates, aggregates);
    }

    /**
     *  put result to parent for JSON
     *
     *  @param parentGroup  the parent group
     *  @param group        the group
     *  @param keyValue     the key value
     *  @param result       the result
     */
    public void putToParentJSON(Group parentGroup, Group group, Object keyValue, Object result)
    {
        //  check for empty in case group was not completed yet
        if(JSONUtil.isEmpty((StringBuilder) result)) { return; }

        if(group.binding.isInlineResultHeader)
        { JSONUtil.add(parentGroup.JSONresult, getResultWithInlineHeader(group.getTarget(), keyValue, result)); }
        else
        { JSONUtil.put(parentGroup.JSONresult, (String) keyValue, result); }
    }

    /**
     *  put result to parent for RON
     *
     *  @param group        the group
     *  @param keyValue     the key value
     *  @param result       the result
     *  @param parentRONresult  the parent RON result
     */
    public void putToParentRON(Group group, Object keyValue, Object result, RONGroup parentRONresult)
    {
        if(group.binding.isInlineResultHeader)
        {
            // The detail key sorts in the group's isDesc direction, so inline-header details keep
            // the group order.
            Key key = new Key(1, new boolean[] {group.binding.isDesc}, null);

            key.keys = new Object[] {keyValue};

            parentRONresult.addDetail(key, (IRON)
                getResultWithInlineHeader(
                    group.getTarget(), keyValue, ((RONGroup) result).totals.clone()));
        }
        else
        { parentRONresult.addGroup((String) keyValue, (RONGroup) ((RONGroup) result).clone()); }
    }

	/**
	 * aggregate totals with postconverter this method works for total from db
	 * and from input and result has no component
	 *
	 * @param toTotals
	 *            the totals to
	 * @param totals
	 *            the totals from
	 * @param iTotal
	 *            the total index
	 * @param aggregate
	 *            the aggregate
	 */
    protected void aggregate(Object toKey, Object[] toTotals, Object key, Object[] totals,
        int iTotal, Aggregate aggregate, boolean isRunning)
    {
        if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.logInline(FQCN, 1014,
            new StringBuilder("        AGGREGATE").
                append(isRunning ? " RUNNING " : " UP ").
                append(key).
                append(" : ").
                append(totals[iTotal]).append(" TO ").append(toKey).append(" : ").
                append(toTotals[iTotal]).toString(),
            10); }

        // The aggregate is combined into toTotals in place, and that array belongs to the
        // receiving group.
        toTotals[iTotal] = aggregate.aggregate(toTotals[iTotal], totals[iTotal]);
        
        if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1015,
            " RESULT " + toTotals[iTotal],
            10); }
    }

    protected void logAddRunning(Object key, Object[] totals,
        TypeBinding typeBinding)
    {
        if(!SQLToJSONExecutor.IS_LOG_ROW) { return; }

        int nTotals = totals.length;

        for(int iTotal = 0; iTotal < nTotals; iTotal++)
        {
            Aggregate aggregate = typeBinding.aggregatesByIValue[iTotal];
            if(aggregate.isRunning(iIncluded) &&
                totals[iTotal] != null)
            {
                MessageController.log(FQCN, 1016,
                    new StringBuilder("        ADD RUNNING ").
                        append(key).append(" : ").append(totals[iTotal]).toString(),
                    10);
            }
        }
    }

    /**
     *  log conversion
     */
    private void log()
    {
        if(SQLToJSONExecutor.IS_LOG_BINDING)
        {
            for(Type type : types)
            { MessageController.log(FQCN, 1002, "Type:" + type, 10); }
            for(Group group : groups)
            { MessageController.log(FQCN, 1003, "Group:" + group, 10); }
        }
    }

    /**
     *  root total
     */
    protected class TotalsExt implements Cloneable
    {
        protected Object key;
        protected Object[] totals;
        protected List<Key> childKeys;
        protected List<TotalsExt> childTotalsExt;

        protected TotalsExt(Object[] totals)
        { this.totals = totals; }

        /**
         * Copy constructor. The totals array is copied and each child TotalsExt is cloned
         * recursively. The childKeys list is new, but it holds the same Key objects.
         */
        protected TotalsExt(TotalsExt from)
        {
            this.key = from.key;
            totals = Arrays.copyOf(from.totals, from.totals.length);

            if(from.childKeys != null)
            {
                childKeys = new ArrayList<Key>(from.childKeys);
                childTotalsExt = new ArrayList<TotalsExt>();
                for(TotalsExt childTotalsExt : from.childTotalsExt)
                { this.childTotalsExt.add((TotalsExt) childTotalsExt.clone()); }
            }
        }

        protected void addChildTotalsExt(int iChildKey, Key childKey, TotalsExt childTotalsExt,
            TypeBinding typeBinding)
        {
            if(childKeys == null)
            {
                childKeys = new ArrayList<Key>();
                this.childTotalsExt = new ArrayList<TotalsExt>();
            }

            // Inserting at the walk position keeps childKeys and childTotalsExt parallel and in
            // key order. A clone is stored so that later changes to the child's totals do not
            // reach the stored copy.
            childKeys.add(iChildKey, childKey);
            this.childTotalsExt.add(iChildKey, (TotalsExt) childTotalsExt.clone());
            logAddRunning(childKey, childTotalsExt.totals, typeBinding);
        }

        protected void aggregateChildTotalsExt(Group group, int iChildKey, Key childKey,
            TotalsExt childTotalsExt, TypeBinding typeBinding)
        {
            //  add new running totals
            TotalsExt prevChildTotalsExt = this.childTotalsExt.get(iChildKey);

            // The previous running totals are aggregated into the new child totals, then a clone
            // of the result replaces the stored entry. The stored entry therefore always holds the
            // accumulation so far.
            aggregate(group, childKey, childTotalsExt.totals, prevChildTotalsExt.totals, typeBinding);
            this.childTotalsExt.set(iChildKey, (TotalsExt) childTotalsExt.clone());
        }

        /**
         *  aggregate running totals
         */
        private void aggregate(Group group, Object key, Object[] toTotals, Object[] totals, TypeBinding typeBinding)
        {
            // Only running aggregates that have a value are accumulated. Other totals are
            // restarted each cycle.
            for(int iTotal = 0, nTotals = toTotals.length; iTotal < nTotals; iTotal++)
            {
                Aggregate aggregate = typeBinding.aggregatesByIValue[iTotal];
                if(aggregate.isRunning(iIncluded) &&
                    totals[iTotal] != null)
                { SQLToJSONConverter.this.aggregate(key,
                    toTotals, key, totals, iTotal, aggregate, true); }
            }
        }

        public Object clone()
        {
            return new TotalsExt(this);
        }
    }

    /**
     *  a specific group class
     */
    public final class Group
    {
        private int                     iGroup;
        public final GroupBinding       binding;
        public boolean                  isLastRealGroup;
        public final Type               type;
        public Group                    parentGroup;
        public Group                    childGroup;
        public StringBuilder            JSONresult;
        public RONGroup                 RONresult;
        public Object                   key;
        public Group                    ancestorTotalGroup;
        public Object[]                 totals;
        public TotalsExt                totalsExt;
        public Integer                  count;
        public boolean                  isRON;
        public boolean                  isFilled;
        //  idx of child key in parent rowset state
        public int                      iChildKey;


        public Group(GroupBinding binding, Type type, int iGroup, boolean isRON)
        {
        	                           
            this.binding = binding;
            this.type = type;
            this.iGroup = iGroup;
            this.isRON = isRON;
            initKey();
        }

        public String getTarget()
        {
            return binding.getTarget(iIncluded);
        }

        /**
         * The key starts at the minimum value of the group's java type, so it holds no value from
         * the previous row.
         */
        public void initKey()
        { key = Enums.JavaTypes.get(binding.javaType).minValue; }

        /**
         * Complete JSON group.
         *
         * @param isEnd flag indicating whether this is call is from the end method.
         * @param isCleanRunning
         */
        protected void completeJSONGroup(boolean isEnd, boolean isCleanRunning)
        {
            StringBuilder result = getUseJSONResult();

            // An empty result is skipped, except for rollups, whose totals must still move up when
            // there are no details.
            if(result != null && (JSONUtil.isEmpty(result) == false || type.binding.isRollup == true))
            {
                aggregate(result);

                //  put totals
                putTotalsToParent(getHeader(), getUseTotals(), isEnd);

                cleanTotals(isCleanRunning);
            }

            // The running-child cursor restarts for the next cycle of this group.
            iChildKey = 0;

            // Flushes the stored child running totals that this cycle did not reach.
            if(ancestorTotalGroup != null)
            { ancestorTotalGroup.completeChildTotalsExt(this, result); }

            // DB-total and inline-header leaves used the accumulated type detail as their result.
            // It is cleared so the next group starts empty.
            if(type.JSONdetail != null &&
                isLastRealGroup && (type.binding.isDBTotal || binding.isInlineResultHeader))
            { JSONUtil.clear(type.JSONdetail); }
        }

        /**
         * Complete RON group.
         *
         * @param isEnd flag indicating whether this is call is from the end method.
         * @param isCleanRunning
         */
        protected void completeRONGroup(boolean isEnd, boolean isCleanRunning)
        {
            Object result = getUseRONResult();

            // Without a result there is nothing to complete, so totals are not cleaned and the
            // child cursor is not reset.
            if(result == null) { return; }

            IRON useResult = (IRON) result;

            if(useResult.isEmpty() == false || type.binding.isRollup == true)
            {
                aggregate(useResult);

                //  put totals
                putTotalsToParent(getHeader(), getUseTotals(), isEnd);

                cleanTotals(isCleanRunning);
            }

            iChildKey = 0;

            if(ancestorTotalGroup != null)
            { ancestorTotalGroup.completeChildTotalsExt(this, result); }

            // The RON detail of a DB-total leaf is dropped after use for the same reason.
            if(type.RONdetail != null &&
                isLastRealGroup && type.binding.isDBTotal)
            { type.RONdetail = null; }
        }

        /**
         *  add total to a group
         *
         *  @param result   the result
         *  @param totals   the totals
         */
        public StringBuilder putJSONTotals(StringBuilder result, Object[] totals)
        {
            if(totals == null || totals.length == 0) { return result; }

            StringBuilder jsonTotals = JSONUtil.createJSONObject();


            for(Aggregate aggregate : this.type.binding.aggregates)
            {
                if(!putJSONTotalComponent(jsonTotals, aggregate, totals))
                {
                    putJSONTotal(jsonTotals, aggregate, totals, null, -1);
                }
            }

            //  do not add total object to rows for rollup
            if(type.binding.isRollup)
            { return jsonTotals; }

            //  total object belongs to leaf node of results
            if(isLastRealGroup)
            {
                //  total belongs to previous type
                if(!JSONUtil.isEmpty(jsonTotals))
                {
                    //  no detail, so return total wrapped as "TOTAL"
                    if(!binding.hasDetails || JSONUtil.isEmpty(type.JSONdetails))
                    {
                        // don't need TOTAL wrapper for SJR tests
                        if(TestFlags.IS_SJR_UNIT_TEST) { return jsonTotals; }

                        StringBuilder wrapper = JSONUtil.createJSONObject();

                        JSONUtil.put(wrapper, "TOTAL", jsonTotals);

                        return wrapper;
                    }
                    else
                    { putTotalWrapper(type.JSONdetails, jsonTotals); }
                }

                // When there are details, the totals were appended to them as an extra {"TOTAL":
                // ...} element. The details array is the result.
                return type.JSONdetails;
            }

            //  total belongs to parent node
            if(!JSONUtil.isEmpty(jsonTotals))
            {
                // Array results get totals as an extra {"TOTAL": ...} element. Object results get
                // a "TOTAL" member.
                if(binding.isResultAsArray)
                { putTotalWrapper(result, jsonTotals); }
                else
                { JSONUtil.put(result, "TOTAL", jsonTotals); }
            }

            return result;
        }

        private void putTotalWrapper(StringBuilder result, StringBuilder totals)
        {
            StringBuilder wrapper = JSONUtil.createJSONObject();

            JSONUtil.put(wrapper, "TOTAL", totals);

            JSONUtil.add(result, wrapper);
        }

        private boolean putJSONTotalComponent(StringBuilder jsonTotals,
            Aggregate aggregate, Object[] totals)
        {
            // Returning false means the aggregate has no components and is written as one plain
            // value.
            if(aggregate.aggregates == null) { return false; }

            StringBuilder totalComponent = JSONUtil.createJSONObject();

            //  there are component aggregates, so put each
            Object[] convertedComponentTotal = null;
            // The first component that has a post-converter converts the ConvertableTotal once.
            // The following components read their value from that array by index. Example: with 3
            // components, child 0 converts to [a, b, c] and writes a, then children 1 and 2 write
            // b and c.
            for(int iComponentChild = 0, n = aggregate.aggregates.length;
                iComponentChild < n; iComponentChild++)
            {
                Aggregate childAggregate = aggregate.aggregates[iComponentChild];
                convertedComponentTotal = putJSONTotal(totalComponent, childAggregate,
                    totals, convertedComponentTotal, iComponentChild);
            }

            JSONUtil.put(jsonTotals, aggregate.target, totalComponent);

            return true;
        }

        private Object[] putJSONTotal(StringBuilder json, Aggregate aggregate,
            Object[] totals, Object[] convertedComponentTotal, int iComponentChild)
        {
            //  if there is a component total, get it
            Object value;
            if(convertedComponentTotal != null)
            { value = convertedComponentTotal[iComponentChild]; }
            //  there is no component total, so get or convert total value
            else
            {
                value = totals[aggregate.iValue];
                //  if total is a convertable total, convert it
                if(aggregate.postConverter != null && value != null)
                {
                    convertedComponentTotal =
                        ((ConvertableTotal) value).get(aggregate, aggregate.postConverter,
                        getConverterParam());
                    value = convertedComponentTotal[iComponentChild];
                }
            }

            // Hidden aggregates are still computed and converted but not written.
            if(value != null && aggregate.isHidden == false)
            { JSONUtil.putx(json, aggregate.target, value); }

            return convertedComponentTotal;
        }

        /**
         *  add total to a ron group
         *
         *  @param result   the result
         *  @param totals   the totals
         */
        public IRON putRONTotals(IRON result, Object[] totals)
        {
            if(totals == null || totals.length == 0) { return result; }

            RONTotal RONTotals = new RONTotal(type.binding.aggregates, type.binding.aggregatesByIValue);


            for(Aggregate aggregate : this.type.binding.aggregates)
            {
                if(!putRONTotalComponent(RONTotals, totals, aggregate))
                {
                    putRONTotal(RONTotals, totals, aggregate, null, -1);
                }
            }

            //  do not add total object to rows for rollup
            if(type.binding.isRollup)
            { return RONTotals; }

            //  total object belongs to leaf node of results
            if(isLastRealGroup)
            {
                // With no details, the totals go into a new RONGroup(true). Otherwise they are
                // attached to the details result.
                RONGroup wrapper = !binding.hasDetails
                    //  there is no detail, so insert into root total must
                    ? new RONGroup(true)
                    : (RONGroup) result;

                wrapper.createTotals(RONTotals);

                return wrapper;
            }

            ((RONGroup) result).createTotals(RONTotals);

            //  total belongs to parent node
            return result;
        }

        private boolean putRONTotalComponent(RONTotal RONTotals,
            Object[] totals, Aggregate aggregate)
        {
            if(aggregate.aggregates == null) { return false; }

            //  there are component aggregates, so put each
            Object[] convertedComponentTotal = null;
            for(int iComponentChild = 0, n = aggregate.aggregates.length;
                iComponentChild < n; iComponentChild++)
            {
                Aggregate childAggregate = aggregate.aggregates[iComponentChild];
                convertedComponentTotal = putRONTotal(RONTotals, totals,
                    childAggregate, convertedComponentTotal, iComponentChild);
            }

            return true;
        }

        private Object[] putRONTotal(RONTotal RONTotals, Object[] totals, Aggregate aggregate,
            Object[] convertedComponentTotal, int iComponentChild)
        {
            //  if there is a component total, get it
            Object value;
            if(convertedComponentTotal != null)
            { value = convertedComponentTotal[iComponentChild]; }
            //  there is no component total, so get or convert total value
            else
            {
                value = totals[aggregate.iValue];
                //  if total is a convertable total, convert it
                if(aggregate.postConverter != null && value != null)
                {
                    convertedComponentTotal =
                        ((ConvertableTotal) value).get(aggregate, aggregate.postConverter,
                        getConverterParam());
                    // The RON variant tolerates a null conversion result and then writes nothing.
                    value = convertedComponentTotal != null ? convertedComponentTotal[iComponentChild] : null;
                }
            }

            if(value != null && aggregate.isHidden == false)
            { RONTotals.addValue(aggregate.iValue, value); }

            return convertedComponentTotal;
        }

        private void aggregate(Object result)
        {
            Object[] totals = getUseTotals();

            if(totals == null) { return; }

            // With neither an ancestor total group nor a count there is nothing to roll up. The
            // avg division is skipped as well.
            if(ancestorTotalGroup == null && count == null) { return; }

            // The ancestor's totals are forced into existence even when its binding does not
            // declare totals.
            Object[] ancestorTotals = ancestorTotalGroup == null ?
                null : ancestorTotalGroup.ensureTotals(true, key, totalsExt);

            for(int iTotal = 0, nTotals = totals.length; iTotal < nTotals; iTotal++)
            {
                Aggregate aggregate = type.binding.aggregatesByIValue[iTotal];

                //  need to test if totals and ancestor totals from non-companion types
                //  because these can share the same values when there is a top-level
                //  total above
                if(ancestorTotals != null)
                {
                    // Ancestors are aggregated before the avg division below. The ancestor
                    // therefore receives the sum, because avg is accumulated as sum, and divides
                    // by its own count later. Example: children with sums 10 over 2 rows and 20
                    // over 3 rows give the ancestor 30 over 5, so 6; the children show 5 and 6.67.
                    SQLToJSONConverter.this.aggregate(
                        ancestorTotalGroup.key,
                        ancestorTotals, key, totals, iTotal, aggregate, false);
                }
            }

            if(ancestorTotalGroup != null)
            { ancestorTotalGroup.aggregateRunning(this, key, totalsExt); }

            //  finish all avg op
            for(int iTotal = 0, nTotals = totals.length; iTotal < nTotals; iTotal++)
            {
                Aggregate aggregate = type.binding.aggregatesByIValue[iTotal];
                if(aggregate.function == Enums.AggregateFunction.avg && totals[iTotal] != null)
                {
                    ////////////////////////////////////////////////////////////////
                    //  divide totals by number of rows in detail if AVG
                    //  can support nested avg here by seeing avg and setting
                    //  avg to false, but leaving the avg attr, so can have
                    //  component attrs for all or some of them instead of
                    //  just values for the old avg op
                    ////////////////////////////////////////////////////////////////

                    totals[iTotal] = AggregationUtil.getAverage(totals[iTotal],
                        type.getUseCount(type.binding.aggregatesByIValue[iTotal], count, totals),
                        aggregate.javaType);
                }
            }

            // The row count moves up after this group's own averages are done, so the ancestor's
            // count covers every row under it.
            if(ancestorTotalGroup != null && count != null)
            {
                if(ancestorTotalGroup.count == null)
                { ancestorTotalGroup.count = count; }
                else
                { ancestorTotalGroup.count += count; }
            }
        }

        private Object getConverterParam()
        {
            // The post-converter parameter is the key of the nearest Date-typed group at or above
            // this one, or null.
            return binding.javaType == Date.class ? key :
                parentGroup != null ? parentGroup.getConverterParam() : null;
        }

        public Integer getConverterParamGroupIndex()
        {
            if(binding.javaType == Date.class) { return binding.iGroup; }

            if(parentGroup != null) { return parentGroup.getConverterParamGroupIndex(); }

            return null;
        }

        /**
         *  aggregate child total
         *
         *  @param childGroup       the child group
         *  @param childKey         the key of the child tree
         *  @param childTotalsExt   the running totals of the child tree
         */
        private void aggregateRunning(Group childGroup, Object childKey, TotalsExt childTotalsExt)
        {
            // Only a group with running totals keeps a per-child list. A null child key has no
            // position in it.
            if(totalsExt == null || childKey == null) { return; }

            Key useChildKey = getUseKey(childKey);

            int n;

            if(totalsExt.childKeys != null)
            {
                // Merge walk over the stored child keys. They are kept in ascending order, and
                // child keys are expected to arrive in ascending order within one parent cycle.
                // Stored keys smaller than the current key had no row in this cycle, so their
                // carried running totals are written to the output. An equal key is aggregated in
                // place. A greater key stops the walk, and the new key is inserted at that
                // position. Example: stored [A, C] with current B writes A, inserts B at index 1,
                // and leaves iChildKey at 2.
                for(n = totalsExt.childKeys.size(); iChildKey < n; )
                {
                    int c = totalsExt.childKeys.get(iChildKey).compareTo(useChildKey);

                    if(c == 0)
                    {
                        totalsExt.aggregateChildTotalsExt(this,
                            iChildKey++, useChildKey, childTotalsExt, type.binding);
                        return;
                    }

                    if(c > 0) { break; }

                    childGroup.putTotalsToParent(totalsExt.childKeys.get(iChildKey).keys[0],
                        totalsExt.childTotalsExt.get(iChildKey).totals, false);
                    iChildKey++;
                }
            }

            // The insert position is iChildKey, so the list stays sorted. The cursor then moves
            // past the new entry.
            totalsExt.addChildTotalsExt(iChildKey++, useChildKey, childTotalsExt, type.binding);
        }

        /**
         *  complete child total and put it to parent
         *
         *  @param childGroup       the child group
         *  @param result           the result
         */
        public void completeChildTotalsExt(Group childGroup, Object result)
        {
            if(totalsExt == null) { return; }

            if(totalsExt.childKeys != null)
            {
                for(int n = totalsExt.childKeys.size(); iChildKey < n;)
                {
                    childGroup.putTotalsToParent(totalsExt.childKeys.get(iChildKey).keys[0],
                        totalsExt.childTotalsExt.get(iChildKey).totals, true);

                    iChildKey++;
                }
            }
        }

        private Key getUseKey(Object key)
        {
            // Running child keys always sort ascending on a single value, whatever the group's
            // isDesc.
            Key useKey = new Key(1, new boolean[] {false}, null);

            useKey.keys = new Object[] {key};

            return useKey;
        }

        public void putTotalsToParent(Object header, Object[] totals, boolean isEnd)
        {
            if(isRON)
            {
                putToParent(putRONTotals(getUseRONResult(), totals),
                    header, isEnd);
            }
            else
            {
                putToParent(putJSONTotals(getUseJSONResult(), totals),
                    header, isEnd);
            }
        }

        public void putToParent(Object result, Object header, boolean isEnd)
        {
            if(result == null) { return; }

            // A group that is both root and leaf keeps its completed result itself.
            if(binding.isRootGroup && binding.isLastRealGroup)
            {
                if(isRON)
                { RONresult = (RONGroup) result; }
                else
                { JSONresult = (StringBuilder) result; }
            }

            // A type's first group hands its result to the parent type's current detail. Every
            // other group puts it into its parent group.
            if(iGroup == type.iRootGroup)
            {
                if(type.parentType != null)
                {
                    if(isRON)
                    {
                        type.parentType.putRONChildTypeToDetail(getTarget(),
                            type.binding.joinFetchTarget,
                            (RONGroup) result);
                    }
                    else
                    {
                        type.parentType.putJSONChildTypeToDetail(getTarget(),
                            type.binding.joinFetchTarget,
                            (StringBuilder) result);
                    }
                }
            }
            else { doPutToParent(result, header); }
        }

        private void doPutToParent(Object result, Object header)
        {
            if(parentGroup == null) { return; }

            if(binding.isInlineResultHeader)
            {
                if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1013,
                    "        ADD " + header + ":" + result + " TO " + parentGroup.JSONresult,
                    10); }
            }
            else
            {
                if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1013,
                    "        PUT " + header + " " + result + " TO " + parentGroup.JSONresult,
                    10); }
            }

            if(isRON)
            { putToParentRON(this, header, result, parentGroup.RONresult); }
            else
            { putToParentJSON(parentGroup, this, header, result); }

            if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1014, "iType="+type.iType, 10); }
        }

        /**
         * Header rules: a type group uses its target, an inline header uses the raw key, and any
         * other group uses "target=key". Example: target year with key 2020 gives "year=2020".
         */
        private Object getHeader()
        { return binding.isType ? getTarget() : binding.isInlineResultHeader ? key : binding.target + "=" + key; }

        private StringBuilder getUseJSONResult()
        {
            // Middle groups use their own result. Plain leaves use the type's completed details.
            // DB-total and inline-header leaves use the type's running detail.
            return !binding.isLastRealGroup ?
                //  middle group, so return middle result
                JSONresult : !type.binding.isDBTotal && !binding.isInlineResultHeader ?
                    //  leaf group, so return completed details
                    type.JSONdetails :
                    //  leaf group with total, so return running details
                    type.JSONdetail;
        }

        private IRON getUseRONResult()
        {
            return !binding.isLastRealGroup ?
                //  middle group, so return middle result
                RONresult : !type.binding.isDBTotal && !binding.isInlineResultHeader ?
                    //  leaf group, so return completed details
                    type.RONdetails :
                    //  leaf group with total
                    type.RONdetail != null ?
                        //  return running details if present
                        getRONDetailWrapper() : null;
        }

        /**
         * The running RON detail moves into the wrapper and is cleared, so it is not emitted
         * twice.
         */
        private RONGroup getRONDetailWrapper()
        {
            RONGroup wrapper = new RONGroup(type.RONdetail);

            type.RONdetail = null;

            return wrapper;
        }

        private void init(boolean isForceClear)
        {
            if(isRON)
            { initRON(isForceClear); }
            else
            { initJSON(isForceClear); }
        }

        /**
         *  init JSON group, or clear JSON details and totals for leaf
         */
        private void initJSON(boolean isForceClear)
        {
            if(binding.isDetail) { return; }

            // A root group keeps its accumulated result across rows unless it is forced clear or
            // has no result yet. Every other group is reset whenever init is called.
            if(isForceClear || binding.isRootGroup == false || (JSONresult == null && type.JSONdetails == null))
            {
                if(binding.isLastRealGroup)
                {
                    //  create or clear json details
                    if(type.JSONdetails == null)
                    { type.JSONdetails = JSONUtil.createJSONArray(); }
                    else
                    { JSONUtil.clear(type.JSONdetails); }
                }
                else
                {
                    if(JSONresult == null)
                    { JSONresult = binding.isResultAsArray ?
                        JSONUtil.createJSONArray() : JSONUtil.createJSONObject(); }
                    else
                    { JSONUtil.clear(JSONresult); }
                }

                // Totals are created only when the binding has totals, not forced, and the count
                // restarts.
                ensureTotals(false, null, null);

                count = null;
            }
        }

        /**
         *  init RON group, or clear RON details and totals for leaf
         */
        private void initRON(boolean isForceClear)
        {
            if(binding.isDetail) { return; }

            if(isForceClear || binding.isRootGroup == false || (RONresult == null && type.RONdetails == null))
            {
                if(binding.isLastRealGroup)
                { type.ensureRONDetails(); }
                else
                { RONresult = new RONGroup(false); }

                ensureTotals(false, null, null);

                count = null;
            }
        }

        /**
         *  ensure totals for group exist for the given total index
         */
        private Object[] ensureTotals(boolean isForce, Object childKey, TotalsExt childTotalsExt)
        {
            // Running groups, and groups with running descendants, keep totals in a TotalsExt that
            // also tracks children. Others use a plain array. getUseTotals prefers the TotalsExt.
            boolean isUseTotalsExt = binding.isRunning(iIncluded) ||
                binding.isRunningDescendant(iIncluded);

            // Totals are created once and later only cleaned.
            if((isUseTotalsExt ? totalsExt : totals) == null && 
                (isForce || binding.hasTotals) && type.binding.aggregatesByIValue != null)
            {
                Object[] totals = new Object[type.binding.aggregatesByIValue.length];

                if(isUseTotalsExt)
                { totalsExt = new TotalsExt(totals); }
                else
                { this.totals = totals; }
            }

            return getUseTotals();
        }

        private Object[] getUseTotals()
        { return totalsExt != null ? totalsExt.totals : totals; }

        /**
         *  clean totals for group
         *
         *  @param isCleanRunning  true to clean running totals too
         */
        public void cleanTotals(boolean isCleanRunning)
        {
            Object[] totals = getUseTotals();

            if(totals == null) { return; }

            for(Aggregate aggregate : type.binding.aggregates)
            {
                if(aggregate.aggregates != null)
                {
                    //  add or clean each component of total
                    for(Aggregate childAggregate : aggregate.aggregates)
                    {
                        // Component totals live in each component's own slot, so each one is
                        // cleaned by itself.
                        cleanTotal(totals, childAggregate, isCleanRunning);
                    }
                }
                else
                { cleanTotal(totals, aggregate, isCleanRunning); }
            }
        }

        /**
         *  clean total or remove dead running total if necessary
         */
        private void cleanTotal(Object[] totals, Aggregate aggregate, boolean isCleanRunning)
        {
            //  clean all non running and all running totals
            //  when not deep running
            if(isCleanRunning ||
                aggregate.isRunning(iIncluded) == false ||
                (totalsExt != null && !binding.isRunning(iIncluded)))
            { totals[aggregate.iValue] = null; }
        }

        public String toString()
        {
            StringBuilder b = new StringBuilder("GROUP: ").append(iGroup).append(" ").
                append(type.iType).append(" ").append(isLastRealGroup).
                append(" ").append(binding);

            if(parentGroup != null)
            { b.append(" PARENT ").append(parentGroup.iGroup); }
            if(childGroup != null)
            { b.append(" CHILD ").append(childGroup.iGroup); }

            return b.toString();
        }
    }

    /**
     *  a specific type class
     */
    public final class Type
    {
        //  cra type index
        public final int            iType;
        public final TypeBinding    binding;
        public final Type           parentType;
        public Type                 childType;
        //  index of first child group
        public final int            iRootGroup;
        //  json details
        public StringBuilder        JSONdetails;
        //  ron details
        public RONGroup             RONdetails;
        //  detail built up values for type
        public StringBuilder        JSONdetail;
        public RONDetail            RONdetail;
        //  temporary for join fetch attrs
        public StringBuilder        JSONjoinFetchDetail;
        private String              joinFetchTarget;
        //  per detail running grand total
        public Group                ancestorTotalGroup;
        //  entities object array for current row, indexed same as SQLToJSONBinding.TypeBinding.subtypeDetails
        //  los subtype details null if no entities
        public Object[][]          entities;
        //  entities ext object array for current row, indexed same as SQLToJSONBinding.TypeBinding.subtypeDetails
        //  ent ext null if no ext
        public Object[][]          entitiesExt;
        //  type row type
        public int                  iRowType;
        //  type row subtype
        public int                  iRowSubtype;
        //  per type per subtype per key value existence
        private boolean[][]        isIKeyExistForSubtype;

        //  postconverter parameter value, indexed by groups
        public Integer              iPostConverterParamGroup;
        //  postconverter parameter attr target if iPostConverterParamGroup is null indicating using an attr value as a parameter
        public String               postConverterParamAttrTarget;
        //  postconverter parameter attr value if postConverterParamAttrTarget is not null
        public Object               postConverterParamAttrValue;

        public Type(TypeBinding binding, Type parentType, int iType)
        {
            this.binding = binding;
            this.parentType = parentType;
            this.iType = iType;
            // iRootGroup is the number of groups already created by earlier types. Each Type's
            // createGroups appends its groups to the shared groups array, so types must be built
            // in order, as the converter constructor does. Example: type 0 with 2 groups gets
            // iRootGroup 0 and leaves groups.length at 2; type 1 with 3 groups then gets
            // iRootGroup 2 and leaves groups.length at 5.
            this.iRootGroup = groups != null ? groups.length : 0;

            createGroups();

            createEntities();

            initKeyDetails();
        }

        /**
         *  init type to key details
         */
        private void initKeyDetails()
        {
            //  init subtype to key value existence
            int nSubtypes = binding.subtypeDetails.length;

            // isIKeyExistForSubtype[s][k] is true when subtype s has an attr bound to key k.
            // doAttrs uses it to choose between a null key value and the minimum.
            isIKeyExistForSubtype = new boolean[nSubtypes][nKeys];

            for(int iSubtype = 0; iSubtype < nSubtypes; iSubtype++)
            {
                AttrBinding[] attrBindings = binding.subtypeDetails[iSubtype].attrBindings;

                if(attrBindings != null)
                {
                    for(int iAttr = 0, nAttrs = attrBindings.length; iAttr < nAttrs; iAttr++)
                    {
                        int iKey = attrBindings[iAttr].iKey;

                        if(iKey != -1) { isIKeyExistForSubtype[iSubtype][iKey] = true; }
                    }
                }
            }
        }

        /**
         *  create entities
         */
        private void createEntities()
        {
            int nSubtypes = binding.subtypeDetails.length;
            entities = new Object[nSubtypes][];
            entitiesExt = new Object[nSubtypes][];

            for(int iSubtype = 0; iSubtype < nSubtypes; iSubtype++)
            {
                SubtypeDetails details = binding.subtypeDetails[iSubtype];
                createEntities(details.entityJavaTypes, details.entityJavaTypesExt,
                    details.initEntitiesExt, iSubtype);
                setAssociations(entities[iSubtype], binding.subtypeDetails[iSubtype].
                    associations, iSubtype);
            }
        }

        /**
         *  create entities, if there are entities
         */
        private void createEntities(Class<?>[] entityJavaTypes,
            Class<?>[] entityJavaTypesExt, Method[] initEntitiesExt, int iSubtype)
        {
            if(entityJavaTypes == null) { return; }

            int nEntities = entityJavaTypes.length;
            // Subtypes with no entity types leave their entities and entitiesExt slots null. An
            // ext slot is null where there is no ext type.
            Object[] entities = this.entities[iSubtype] = new Object[nEntities];
            Object[] entitiesExt = this.entitiesExt[iSubtype] = new Object[nEntities];

            for(int iEntity = 0; iEntity < nEntities; iEntity++)
            {
                if(SQLToJSONExecutor.IS_LOG_BINDING) { MessageController.log(FQCN, 1015,
                    "CREATE ENTITY " + entityJavaTypes[iEntity], 10); }

                entities[iEntity] = ReflectionUtil.createInstance(entityJavaTypes[iEntity]);

                if(entityJavaTypesExt[iEntity] != null)
                {
                    entitiesExt[iEntity] = ReflectionUtil.createInstance(
                        entityJavaTypesExt[iEntity]);
                    // The ext init method receives its base entity and null.
                    ReflectionUtil.invokeMethod(
                        initEntitiesExt[iEntity], entitiesExt[iEntity],
                        new Object[] {entities[iEntity], null});
                }
            }
        }

        /**
         *  set associations when there are associations
         */
        private void setAssociations(Object[] entities, Association[] associations, int iSubtype)
        {
            if(associations == null) { return; }

            for(int iAssoc = 0, nAssocs = associations.length; iAssoc < nAssocs; iAssoc++)
            {
                Association association = associations[iAssoc];

                if(SQLToJSONExecutor.IS_LOG_BINDING) { MessageController.log(FQCN, 1016,
                    "SET ASSOCIATION " + binding.subtypeDetails[iSubtype].
                        entityJavaTypes[association.iSrcJavaType].getSimpleName() +
                        " -> " + binding.subtypeDetails[iSubtype].entityJavaTypes[
                        association.iTgtJavaType].getSimpleName(), 10); }

                // The source and target indexes both refer to the same subtype's entity array.
                ReflectionUtil.invokeSetter(
                    association.associationSetter,
                    entities[association.iSrcJavaType],
                    entities[association.iTgtJavaType]);
            }
        }

        /**
         *  create detail and add attrs to detail if it is new
         */
        public boolean addAttrsToDetail(SQLToJSONExecutor.IRowSet rs, ResultFilter[] resultFilters)
            throws SQLException
        {
            initDetail(false);

            return addAttrs(rs, resultFilters);
        }

        //  reuse cached details and aggregatable values
        private void initDetail(boolean isWhenNull)
        {
            if(isRON)
            {
                // In post-pass each row starts from a new detail, because postPassProcess may
                // replace it with the cached copy. Elsewhere an existing detail is kept.
                // isWhenNull only creates a detail when none exists.
                if(RONdetail == null || (isWhenNull == false &&
                    isPostpass))
                {
                    // The RON detail carries the row subtype's attr bindings and the target of the
                    // child type's first group, if any.
                    RONdetail = new RONDetail(iType,
                        binding.subtypeDetails[iRowSubtype].attrBindings,
                        binding.childType != null ?
                            binding.childType.groups[0].getTarget(iIncluded) : null);
                }
            }
            else if(JSONdetail == null || (isWhenNull == false &&
                isPostpass))
            { JSONdetail = JSONUtil.createJSONObject(); }
        }

        //  putToParent details, determine whether to add to root details or leaf details
        public void addDetailToDetails(Group group)
        {
            if(isRON)
            { group.type.addRONDetailToDetails(); }
            else
            { group.type.addJSONDetailToDetails(); }
        }

        /**
         *  add JSON ron to root or leaf details
         */
        public void addJSONDetailToDetails()
        {
            //  no details to add
            if(JSONdetail == null || binding.isRollup) { return; }

            // A pending join-fetch detail is flushed first, because its attrs can make an
            // empty-looking detail non-empty.
            addJSONJoinFetchDetailToDetail();

            //  no details to add
            if(JSONUtil.isEmpty(JSONdetail)) { return; }

            addJSONDetailToDetails(JSONdetail);

            // The detail is cleared, not dropped, so the next row reuses the same builder.
            JSONUtil.clear(JSONdetail);
        }

        public void addRONDetailToDetails()
        {
            //  no details to add
            if(RONdetail == null || binding.isRollup) { return; }

            addJSONJoinFetchDetailToDetail();

            //  no details to add
            if(RONdetail.isEmpty()) { return; }

            // The key is cloned because it keeps changing with later rows.
            addRONDetailToDetails((Key) key.clone(), RONdetail);

            RONdetail = null;
        }

        public void addJSONDetailToDetails(StringBuilder detail)
        {
            if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1016,
                "        ADD " + detail + " TO " + JSONdetails, 10); }

            if(JSONdetails == null)
            { JSONdetails = new StringBuilder(detail); }
            else
            { JSONUtil.add(JSONdetails, detail); }
        }

        public void addRONDetailToDetails(Key key, RONDetail RONdetail)
        {
            if(RONdetails == null) { ensureRONDetails(); }

            if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1016,
                "        ADD " + RONdetail + " TO" +
                    (iIncluded != -1 ? "(" + iIncluded + ") " : " ") +
                    RONdetails, 10); }

	 		//  reset the child type's keys to their minimum values
            if (childType  != null){
            	for(int i=childType.binding.iFirstKey,n=key.keys.length;i<n;i++)
            	{
            		key.keys[i]=key.minValues[i];
            	}
            }

            RONdetails.addDetail(key, RONdetail);
        }

        /**
         *  add child to detail for json
         *
         *  @param target   the target
         *  @param childTypeResult  the child type result
         */
        public void putJSONChildTypeToDetail(String target, String joinFetchTarget,
            StringBuilder childTypeResult)
        {
            //  ensure the detail exists
            initDetail(true);

            // A rollup child's values merge into this detail's attrs instead of being nested under
            // the target. The child result is then cleared so it is not output a second time.
            if(childType.binding.isRollup)
            {
                if(JSONUtil.isEmpty(childTypeResult) == false)
                {
                    if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1016,
                        "         ROLLUP " + childTypeResult + " TO " + JSONdetail,
                        10); }

                    rollupAttrs(JSONdetail, childTypeResult, ancestorTotalGroup);
                    JSONUtil.clear(childTypeResult);
                }
            }
            else
            {
                if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1016,
                    "        PUT " + target + " " + childTypeResult + " TO " + JSONdetail,
                    10); }

                JSONUtil.put((StringBuilder) getUseDetail(joinFetchTarget),
                    target, childTypeResult);
            }
        }

        public void putRONChildTypeToDetail(String target, String joinFetchTarget,
            RONGroup childTypeResult)
        {
            //  ensure the detail exists
            initDetail(true);

            if(childType.binding.isRollup)
            {
                if(childTypeResult.isEmpty() == false)
                {
                    if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1016,
                        "         ROLLUP " + childTypeResult + " TO " + JSONdetail,
                        10); }

                    rollupAttrs(RONdetail, childTypeResult, ancestorTotalGroup);
                }
            }
            else
            {
                if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1016,
                    "        PUT " + target + " " + childTypeResult + " TO " + JSONdetail,
                    10); }

                ((RONDetail) getUseDetail(joinFetchTarget)).addChildTypeValue(childTypeResult);
            }
        }

        private void ensureRONDetails()
        {
            RONdetails = new RONGroup(true);
        }

        public void createGroups()
        {
            //  leaf or child group(s)
            if(binding.groups == null) { return; }

            int nTypeGroups = binding.groups.length;
            int nGroups = iRootGroup + nTypeGroups;
            // Starting at iRootGroup - 1 links this type's first group to the last group of the
            // previous type. For the first type it is -1, so the root group gets no parent.
            int iParentGroup = iRootGroup - 1;
            int iAncestorTotalGroup = -1;

            // The first type with groups allocates exactly its own groups, because iRootGroup is 0
            // and so nGroups equals nTypeGroups. Later types copy the array and extend it.
            // Arrays.copyOf keeps the earlier Group references, so parent and child links to
            // groups of earlier types stay valid.
            groups = groups == null ?
                new Group[nTypeGroups] : Arrays.copyOf(groups, nGroups);
            for(int iGroup = iRootGroup; iGroup < nGroups; iGroup++)
            {
                Group group = groups[iGroup] = new Group(binding.groups[iGroup - iRootGroup],
                    this, iGroup, isRON);

                if(iParentGroup != -1)
                {
                    groups[iParentGroup].childGroup = group;
                    group.parentGroup = groups[iParentGroup];
                }

                // When the last binding is a detail group, the real leaf is the group before it.
                // iParentGroup still holds that index here because it is only advanced below.
                if(group.binding.isLastGroup)
                { groups[group.binding.isDetail ? iParentGroup : iGroup].isLastRealGroup = true; }

                iParentGroup = iGroup;

                // A group's ancestorTotalGroup is the nearest earlier group of this type whose
                // binding has totals. It is assigned before iAncestorTotalGroup is updated, so a
                // group is never its own ancestor total group.
                if(iAncestorTotalGroup != -1)
                { group.ancestorTotalGroup = groups[iAncestorTotalGroup]; }

                if(binding.groups[iGroup - iRootGroup].hasTotals)
                { iAncestorTotalGroup = iGroup; }

                group.init(false);
            }

            // The type's ancestorTotalGroup is the last group in the type that has totals, or
            // stays null if none has.
            if(iAncestorTotalGroup != -1)
            { ancestorTotalGroup = groups[iAncestorTotalGroup]; }

            // A rollup type sends its totals into the parent type's ancestor total group. If the
            // parent type has none, its last group is used. That group's type also takes it as its
            // own ancestorTotalGroup when it has none yet.
            if(iRootGroup > 0 && binding.isRollup)
            {
                Type parentType = groups[iRootGroup - 1].type;

                if(parentType.ancestorTotalGroup == null)
                {
                    parentType.ancestorTotalGroup =
                        groups[parentType.iRootGroup +
                        parentType.binding.groups.length - 1];
                }

                groups[iRootGroup].ancestorTotalGroup = parentType.ancestorTotalGroup;
                if(groups[iRootGroup].ancestorTotalGroup.type.ancestorTotalGroup == null)
                {
                    groups[iRootGroup].ancestorTotalGroup.type.ancestorTotalGroup =
                        groups[iRootGroup].ancestorTotalGroup;
                }
            }
        }

        /**
         *  add attrs to JSON details to detail
         *
         *  @param rs   the sql row array
         *  @param resultFilters    the result filters by subtype, or null
         *  @return true if any attrs were added and detail was not empty
         */
        public boolean addAttrs(SQLToJSONExecutor.IRowSet rs, ResultFilter[] resultFilters) throws SQLException
        {
            // Ancestor totals are forced to exist so each detail can accumulate into them.
            Object[] totals = null;
            //  create per detail running totals for running or running deep totals
            if(ancestorTotalGroup != null)
            { totals = ancestorTotalGroup.ensureTotals(true, null, null); }

            // In post-pass the subtype comes from the cached row, not from the current row
            // position.
            if(isPostpass)
            { iRowSubtype = convertedRowSet.convertedRow.iSubtype; }

            // A subtype outside the binding has no attrs, so the row adds nothing.
            SubtypeDetails subtypeDetails = iRowSubtype < binding.subtypeDetails.length ?
                binding.subtypeDetails[iRowSubtype] : null;

            AttrBinding[] attrBindings = subtypeDetails != null
                ? subtypeDetails.attrBindings : null;

            if(attrBindings == null) { return false; }

            int count = rs.getCount();

            //  add count
            if(!isPrepass && ancestorTotalGroup != null)
            {
                if(ancestorTotalGroup.count == null)
                { ancestorTotalGroup.count = count; }
                else
                { ancestorTotalGroup.count += count; }
            }

            if(isPostpass)
            {
                postPassProcess(totals, attrBindings);
                // Post-pass only restores cached values and aggregates, so it never reports new
                // attrs.
                return false;
            }

            ResultFilter resultFilter = resultFilters != null && iRowSubtype < resultFilters.length ?
                resultFilters[iRowSubtype] : null;

            // A row that fails its subtype's filter is dropped entirely.
            if(resultFilter != null && !checkRow(rs, attrBindings, resultFilter))
            { return false; }

            if(addAttrs(rs, attrBindings, totals, count,
                types[iType].isIKeyExistForSubtype[iRowSubtype]) == false)
            { return false; }

            if(isPrepass) { prePassProcess(totals, count); }

            return true;
        }

        private void prePassProcess(Object[] totals, int count)
        {
            // Pre-pass stores the row's detail, a clone of its totals, its count and its subtype.
            // Rollup types store no detail. The live detail is then released so the stored one is
            // not changed by the next row.
            convertedRowSet.add(convertedRowSet.getRow(iType,
                !binding.isRollup ? (isRON ? RONdetail : JSONdetail) : null,
                null,
                totals != null ? totals.clone() : null,
                count,
                iRowSubtype));
            if(isRON)
            { RONdetail = null; }
            else
            { JSONdetail = null; }

            // Pre-pass totals hold single-row values, so the plain ancestor totals are cleared
            // after each stored row.
            if(ancestorTotalGroup != null && ancestorTotalGroup.totals != null)
            { Arrays.fill(ancestorTotalGroup.totals, null); }
        }

        private void postPassProcess(Object[] totals, AttrBinding[] attrBindings)
        {
            // The cached detail is restored only for rows of this type that have one. A rollup
            // type restores it into its parent type's detail.
            if(convertedRowSet.convertedRow.iType == iType &&
                convertedRowSet.convertedRow.detail != null)
            {
                if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1017,
                    "        SET " + (binding.isRollup ? "PARENT " : "") +
                    convertedRowSet.convertedRow.detail, 10); }

                if(isRON)
                { initRONDetail(); }
                else
                { initJSONDetail(); }
            }

            if(binding.isRollup)
            { addRollupAttrs(convertedRowSet.convertedRow.aggregatableValues,
                convertedRowSet.convertedRow.iSubtype); }

            postPassProcessAggregates(totals, attrBindings);
        }

        private void initJSONDetail()
        {
            //  copy the cached detail
            StringBuilder detail = new StringBuilder(
                (StringBuilder) convertedRowSet.convertedRow.detail);

            if(binding.isRollup)
            { parentType.JSONdetail = detail; }
            else
            { JSONdetail = detail; }
        }

        private void initRONDetail()
        {
            RONDetail detail = (RONDetail) ((RONDetail)
                convertedRowSet.convertedRow.detail).clone();

            if(binding.isRollup)
            { parentType.RONdetail = detail; }
            else
            { RONdetail = detail; }
        }

        /**
         *  check row, and return false on fail
         *
         *  @param rs   the object array
         *  @param attrBindings the object bindings
         *  @param resultFilter the result filter to check
         */
        public boolean checkRow(SQLToJSONExecutor.IRowSet rs, AttrBinding[] attrBindings,
            ResultFilter resultFilter)
            throws SQLException
        {
            // The filter is reset, then fed every condition value by doAttrs, which returns before
            // anything is added to the detail.
            resultFilter.init();

            //  add values for all checks
            for(int iCondition = 0, nConditions = resultFilter.conditions.length; iCondition < nConditions;
                iCondition++)
            {
                doAttrs(rs, (AttrBinding) resultFilter.conditions[iCondition].attrBinding, null, -1,
                    null, false, resultFilter, iCondition);
            }

            //  return true for pass (or nothing to check) and false for no pass
            return resultFilter.check();
        }

        /**
         *  add attrs to JSON details to detail
         *
         *  @param rs   the sql row array
         *  @param attrBindings the attr bindings
         *  @param totals   the totals for the group
         *  @param count    the row count
         *  @param isIKeyExist  per key index, true if the subtype has an attr for that key
         *  @return true if any attrs were added and detail was not empty
         */
        public boolean addAttrs(SQLToJSONExecutor.IRowSet rs, AttrBinding[] attrBindings, Object[] totals,
            int count, boolean[] isIKeyExist) throws SQLException
        {
            boolean isEmpty = true;

            for(int iAttr = 0, nAttrs = attrBindings.length; iAttr < nAttrs; iAttr++)
            {
                AttrBinding attrBinding = attrBindings[iAttr];

                //  ignore ResultFilter conditions here
                if(attrBinding.iResultFilterCond == -1 &&
                   (attrBinding.condParam == null ||
                    attrBinding.condParam.check()))
                { isEmpty = doAttrs(rs, attrBinding, totals, count, isIKeyExist, isEmpty, null, -1); }
            }

            //  return true if not empty
            return !isEmpty;
        }

        private boolean doAttrs(SQLToJSONExecutor.IRowSet rs, AttrBinding attrBinding,
            Object[] totals, int count, boolean[] isIKeyExist, boolean isEmpty, ResultFilter resultFilter,
            int iCondition) throws SQLException
        {
            Object value = attrBinding.attrBindings != null ? rs.getNestedValue(this, attrBinding) :
                rs.getValue(this, attrBinding);

            //  do not add null
            if(value == null) { return isEmpty; }

            // The raw value is kept for aggregation, because component aggregates need the
            // RONDetail before getUseValue turns it into JSON.
            Object aggregatableValue = value;

            value = getUseValue(attrBinding, value);

            if(resultFilter != null)
            {
                resultFilter.checkCondition(iCondition, value);
                return isEmpty;
            }

            // Only pre-pass and RON read the sort key, through convertedRowSet.addKey and
            // addRONDetailToDetails.
            if(isPrepass || isRON)
            { 
                // Java attr, so get key value and set key array
                // there may only be one key for nested values or the first one
                if(attrBinding.iKey != -1)
                {
                    // For nested attrs, the key value comes from the first nested binding.
                    Object useValue = attrBinding.attrBindings != null ?
                                                   rs.getValue(this, attrBinding.attrBindings[0]) : value;
                                                   
                    // A null key value becomes the minimum only when the subtype has no attr for
                    // that key. Otherwise the null is stored.
                    rs.setKey(key, attrBinding.iKey, useValue == null && !isIKeyExist[attrBinding.iKey] ?
                                                    key.minValues[attrBinding.iKey]: useValue );
                }
            }

            // Any non-null value makes the detail non-empty, even when the attr is hidden.
            isEmpty = false;

            value = getUseValue(attrBinding,
                processAggregates(attrBinding, count, aggregatableValue, totals));

            if(!attrBinding.isHidden)
            {
                if(isRON)
                {
                    addRONAttr(attrBinding, value);
                }
                else
                { addJSONAttr(attrBinding, value); }
            }

            return isEmpty;
        }

        private Object getUseValue(AttrBinding attrBinding, Object value)
        {
            // In JSON mode, nested aggregate values arrive as RONDetail and are rendered to JSON.
            return !isRON && attrBinding.attrBindings != null && (attrBinding.aggregate != null ||
                    attrBinding.attrBindings[0].aggregate != null) ?
                ((RONDetail) value).getJSON() : value;
        }

        private void addJSONAttr(AttrBinding attrBinding, Object value)
        {
            JSONUtil.putx((StringBuilder) getUseDetail(attrBinding.joinFetchTarget),
                attrBinding.target, value);
        }

        private void addRONAttr(AttrBinding attrBinding, Object value)
        {
            RONDetail detail = (RONDetail) getUseDetail(attrBinding.joinFetchTarget);

            if(detail != null)
            { detail.addValue(attrBinding.iResult, value); }
        }

        private Object getUseDetail(String joinFetchTarget)
        {
            //  for RON always use RONdetail, because JSONjoinFetchDetail is never initialized
            if(isRON) { return RONdetail; }

            //  join fetch target changed
            if((this.joinFetchTarget == null && joinFetchTarget != null) ||
                (this.joinFetchTarget != null && this.joinFetchTarget.equals(joinFetchTarget) == false))
            {
                //  nested attr changed, so flush temp join attr detail
                if(isRON == false) { addJSONJoinFetchDetailToDetail(); }
                // When the join-fetch target changes, the previous temporary detail is flushed
                // into the main detail first.
                if(joinFetchTarget != null)
                {
                    //  assign new temp join attr detail and attr
                    initJSONJoinFetchDetail(joinFetchTarget);
                    return JSONjoinFetchDetail;
                }

                return JSONdetail;
            }

            return JSONjoinFetchDetail != null ?
                //  nested attr, so add attr to temp join attr detail
                JSONjoinFetchDetail :
                //  detail, so add attr to detail
                JSONdetail;
        }

        /**
         *  init temp detail to add join fetch attrs
         */
        private void initJSONJoinFetchDetail(String joinFetchTarget)
        {
            JSONjoinFetchDetail = JSONUtil.createJSONObject();
            this.joinFetchTarget = joinFetchTarget;
        }

        /**
         *  flush any join fetch detail to detail, and clear join fetch detail
         */
        private void addJSONJoinFetchDetailToDetail()
        {
            //  there is a join fetch detail, so add it to detail, and clear state
            if(JSONjoinFetchDetail != null && JSONUtil.isEmpty(JSONjoinFetchDetail) == false)
            {
                // The join-fetch detail is written as text under its target, then the temporary
                // state is reset.
                JSONUtil.put(JSONdetail, joinFetchTarget, JSONjoinFetchDetail.toString());
                joinFetchTarget = null;
                JSONjoinFetchDetail = null;
            }
        }

        /**
         *  add component total attributes for sub type
         *
         *  @param values   the aggregatable values
         *  @param iSubtype the subtype index
         */
        public void addRollupAttrs(Object[] values, int iSubtype)
        {
            if(values == null) { return; }

            AttrBinding[] attrBindings = binding.subtypeDetails[iSubtype].attrBindings;
            if(attrBindings == null) { return; }

            for(int iAttr = 0, nAttrs = attrBindings.length; iAttr < nAttrs; iAttr++)
            {
                AttrBinding attrBinding = attrBindings[iAttr];
                // Only visible aggregate attrs are copied, and the detail is created on demand.
                if(attrBinding.aggregate != null && attrBinding.isHidden == false)
                {
                    initDetail(true);

                    if(isRON)
                    { RONdetail.addValue(attrBinding.iResult, values[attrBinding.aggregate.iValue]); }
                    else
                    { JSONUtil.put(JSONdetail, attrBinding.target,
                        values[attrBinding.aggregate.iValue]); }
                }
            }
        }

        /**
         *  roll up attr value from child into this
         *
         *  @param detail   current json detail for this type
         *  @param rollup   the result values for the type child type
         *  @param ancestorTotalGroup the descendent total group in which to add the totals
         */
        public void rollupAttrs(Object detail, Object rollup, Group ancestorTotalGroup)
        {
            Object[] totals = ancestorTotalGroup != null ? ancestorTotalGroup.totals : null;

            AttrBinding[] attrBindings = binding.subtypeDetails[iRowSubtype].attrBindings;
            if(attrBindings == null) { return; }

            // In JSON mode, string copies are edited and then written back by rollupJSON. Example:
            // detail amount 5 and rollup amount 3 become detail amount 8, and amount is deleted
            // from the rollup so the merge does not overwrite it.
            Object useDetail = isRON ? detail : detail.toString();
            Object useRollup = isRON ? rollup : rollup.toString();

            for(int iAttr = 0, nAttrs = attrBindings.length; iAttr < nAttrs; iAttr++)
            {
                AttrBinding attrBinding = attrBindings[iAttr];

                if(attrBinding.aggregate != null)
                {
                    Object rollupValue = getValue(rollup, attrBinding);

                    if(rollupValue != null)
                    {
                        Object detailValue = getValue(detail, attrBinding);

                        if(detailValue != null)
                        {
                            useDetail = JSONUtil.replaceValue((String) useDetail,
                                attrBinding.target, AggregationUtil.sum(detailValue,
                                rollupValue, attrBinding.javaType), attrBinding.javaType);

                            useRollup = JSONUtil.delete((String) useRollup, attrBinding.target);
                        }

                        // A count of 1 means the rolled-up value is never averaged here.
                        processAggregates(attrBinding, 1, rollupValue, totals);
                    }
                }
            }

            if(isRON)
            {
                rollupRON((RONDetail) detail, (RONDetail) useDetail,
                    (RONDetail) rollup, (RONDetail) useRollup);
            }
            else
            { rollupJSON((StringBuilder) detail, (String) useDetail,
                (StringBuilder) rollup, (String) useRollup); }
        }

        private void rollupJSON(StringBuilder detail, String useDetail,
            StringBuilder rollup, String useRollup)
        {
            // Both builders are overwritten in place, so holders of these references see the
            // change.
            detail.setLength(0);
            detail.append(useDetail);

            //  extract detail
            rollup.setLength(0);
            rollup.append(useRollup);
            JSONUtil.merge(detail, rollup);
        }

        private void rollupRON(RONDetail detail, RONDetail useDetail,
            RONDetail rollup, RONDetail useRollup)
        {
            detail = (RONDetail) useDetail.clone();
            rollup = (RONDetail) useRollup.clone();

            throw new UnsupportedOperationException("sjr TODO!!! RON");
        }

        /**
         *  get value from JSON doc
         */
        private Object getValue(Object rollup, AttrBinding attrBinding)
        {
            return isRON ?
                ((RONDetail) rollup).getValue(attrBinding) : JSONUtil.getValue(rollup.toString(),
                    attrBinding.target, attrBinding.javaType);
        }

        /**
         *  aggregate current totals up one level to running previous values
         *
         *  @param attrBinding  the attrs to process aggregates for
         *  @param count        the count of rows in the details, or 1 to ignore this count
         *  @param value        the value to process aggregates for
         *  @param totals       the totals array
         *
         */
        private Object processAggregates(AttrBinding attrBinding, int count, Object value,
            Object[] totals)
        {
            if(attrBinding.aggregate != null)
            {
                // Pre-pass stores the single row's value without accumulating. Post-pass
                // accumulates the cached values.
                if(isPrepass)
                { totals[attrBinding.aggregate.iValue] = value; }
                else
                {
                    aggregate(attrBinding.aggregate, value, totals);
                    // With a count of 1 there is only one row, so the value is used as is.
                    if(count != 1 && attrBinding.aggregate.function == Enums.AggregateFunction.avg)
                    { value = AggregationUtil.getAverage(value, getUseCount(attrBinding, count, totals),
                        attrBinding.javaType); }
                }

                return value;
            }

            if(attrBinding.attrBindings != null &&
                attrBinding.attrBindings[0].aggregate != null)
            {
                for(AttrBinding childAttrBinding : attrBinding.attrBindings)
                { aggregateComponentValue(childAttrBinding.aggregate, (RONDetail) value, totals); }
            }

            return value;
        }

        public void postPassProcessAggregates(Object[] totals, AttrBinding[] attrBindings)
        {
            Object[] values = convertedRowSet.convertedRow.aggregatableValues;

            if(values == null) { return; }

            for(int iAttr = 0, nAttrs = attrBindings.length; iAttr < nAttrs; iAttr++)
            {
                AttrBinding attrBinding = attrBindings[iAttr];
                // Aggregates whose slot lies beyond the cached values array are skipped.
                if(attrBinding.aggregate != null &&
                    attrBinding.aggregate.iValue < values.length)
                { aggregate(attrBinding.aggregate, values[attrBinding.aggregate.iValue], totals); }
            }
        }

        private void aggregate(Aggregate aggregate, Object value, Object[] totals)
        {
            if(totals == null) { return; }

            if(aggregate.aggregates == null)
            {
                if(aggregate.postConverter != null)
                { totals[aggregate.iValue] =
                    ConvertableTotal.aggregate((ConvertableTotal) totals[aggregate.iValue],
                    (ConvertableTotal) value, aggregate); }
                else
                {
                    // avg accumulates as a sum and is divided later. For DB totals, count is
                    // summed because each DB row already carries a count. Example: DB rows
                    // counting 4 and 6 give 10.
                    totals[aggregate.iValue] = AggregationUtil.aggregate(
                        (Enums.AggregateFunction.avg == aggregate.function ||
                        (Enums.AggregateFunction.count == aggregate.function && binding.isDBTotal)) ?
                            //  use the sum here of sub totals, which will be rolled up,
                            //  then it will be divided out because for avg
                            Enums.AggregateFunction.sum : aggregate.function,
                        totals[aggregate.iValue], value, aggregate.javaType);
                }
            }
            else { aggregateComponent(aggregate, (RONDetail) value, totals); }
        }

        private void aggregateComponent(Aggregate aggregate, RONDetail valueRON, Object[] totals)
        {
            for(Aggregate childAggregate : aggregate.aggregates)
            { aggregateComponentValue(childAggregate, valueRON, totals); }
        }

        private void aggregateComponentValue(Aggregate childAggregate, RONDetail valueRON, Object[] totals)
        {
            //  use default, but walk detail values in case of value set
            // for external query, values may not be sorted
            for(int i = 0, n = valueRON.attrBindings.length; i < n; i++)
            {
                if(valueRON.attrBindings[i].target.equals(childAggregate.target))
                { aggregate(childAggregate, valueRON.values[i], totals); break; }
            }
        }

        private int getUseCount(AttrBinding attrBinding, int count, Object[] totals)
        {
            // When the attr has a count binding, that count total is the divisor instead of the
            // row count.
            return attrBinding.countBinding != null ?
                ((Integer) totals[attrBinding.countBinding.aggregate.iValue]).intValue() :
                count;
        }

        private long getUseCount(Aggregate aggregate, Integer count, Object[] totals)
        {
            return (aggregate.countAggregate != null ? ((Integer) totals[aggregate.countAggregate.iValue]) : count).
                intValue();
        }

        protected Object getValueExt(AttrExtBinding attrExtBinding)
        {
            Object value = doGetValueExt(attrExtBinding);

            if(SQLToJSONExecutor.IS_LOG_ROW) { MessageController.log(FQCN, 1020,
                "       ATTR EXT " + attrExtBinding.target + " VALUE " + value, 10); }

            return attrExtBinding.convert(value);
        }

        protected Object doGetValueExt(AttrExtBinding attrExtBinding)
        {
            // The getter runs on the ext entity of the current row subtype.
            return ReflectionUtil.invokeGetter(attrExtBinding.getter,
                entitiesExt[iRowSubtype][attrExtBinding.iDomJavaType], new Object[0]);
        }

        public String toString()
        {
            StringBuilder b = new StringBuilder("TYPE: ").append(iType).append(" ").append(binding);

            if(parentType != null)
            { b.append(" PARENT ").append(parentType.iType); }
            if(childType != null)
            { b.append(" CHILD ").append(childType.iType); }

            return b.toString();
        }

		public void setPostConverterParamValue(AttrBinding attrBinding, Object value)
		{
			initPostConverterParamDetails();
			
			// Only the chosen Date attr's value is kept, as a string.
			if(postConverterParamAttrTarget != null && postConverterParamAttrTarget.equals(attrBinding.target))
			{ postConverterParamAttrValue = value != null ? value.toString() : null; }
		}

		public Object getPostConverterParam()
		{
 			// Resolved lazily. A group key is used when a Date-typed group exists; otherwise the
 			// stored attr value is used.
 			if(iPostConverterParamGroup == null)
			{ initPostConverterParamDetails(); }
			
			//  use group key
			return iPostConverterParamGroup != null ?
				groups[iPostConverterParamGroup].key :
				//	otherwise use attr value, which may be null
				postConverterParamAttrValue;
		}

		private void initPostConverterParamDetails()
		{
			if(groups != null)
			{
				// group by, so get the attr with largest group by
				iPostConverterParamGroup = groups[groups.length - 1].getConverterParamGroupIndex();
			}
				
			//  postconverter param has not been init and totals do not use group by date
			if(iPostConverterParamGroup == null)
			{
				//  use the date attr values if it exists
				for(AttrBinding attrBinding : binding.subtypeDetails[0].attrBindings)
				{
					//  postconverter parameter is likely to be a Date for locale for format, but if not
					//  then ignore and the default locale will be used in the converter
					if(attrBinding.javaType == Date.class)
					{
						// The first Date attr of subtype 0 becomes the parameter source.
						postConverterParamAttrTarget = attrBinding.target;
						//  there is only a Date holding attr, so postConverterParamAttrTarget will be used
						//  when the attr value is set in the postconverter param accessors for this type
						return;
					}
				}
			}
		}
    }
}
