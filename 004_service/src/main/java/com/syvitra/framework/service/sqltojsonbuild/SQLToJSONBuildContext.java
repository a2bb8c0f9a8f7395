/*
 * Holds the shared state for turning a root binding into SQL select templates for JSON output, and
 * runs that build. build wraps a new context in an SQLToJSONBinding. The constructors either run
 * init for a single root or, for an external compound root, create one included context per child
 * binding. init makes a root SQLToJSONBuilder and runs it over each child binding. If sqlDetails
 * is set afterwards, it feeds every subtype into an SQLUnionizer, sets column indexes on each
 * builder and transforms the SQL. The key, column-function, fill and running-group methods grow
 * their arrays on demand, with -1 marking unset key and running-group slots, so indexes already
 * handed out stay valid.
 */
package com.syvitra.framework.service.sqltojsonbuild;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.sql.SQLBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBindingFill;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

// build SQL strings that read target JSON object(s)
public final class SQLToJSONBuildContext {

	/**
	 * Logger source name passed to every MessageController.log call in this class.
	 */
	private static final String FQCN = SQLToJSONBuildContext.class.getName();

	// sub-contexts (these top-level compound child roots)
	public SQLToJSONBuildContext[] includedContexts;

	// builders by type; builders[0] is the root builder
	public SQLToJSONBuilder[] builders;

	// maps for root JSON build, keyed by target Path
	public List<String> hqlLst   = new ArrayList<String>();
	/**
	 * For an external compound root, each included context receives its own map, taken by child
	 * index from the array given to the constructor.
	 */
	public Map<String, Integer>  targetPathSequenceNumbers;
	public Map<String, String[]> targetPathsByQualifiedColumnName 
		= new HashMap<String, String[]>();
	public SQLToJSONBinding.SubtypeDetails[]   subtypeDetails;
	public SQLToJSONBuilder.SQLDetails[]    sqlDetails;
	public List<SQLBinding.ParamBinding>    paramBindings   = new ArrayList<SQLBinding.ParamBinding>();
	public Map<String, SQLBinding.ParamBinding[]> paramBindingsByName = new HashMap<String, SQLBinding.ParamBinding[]>();
	public Map<String, Method> convertersByParamName;

	// bind positions of hql params, by subtype and sql param
	public Integer[][] iParamsBySubtypeAndSqlParams;

	// column function names by type, subtype and column
	private String[][][]  functionNamesByTypeAndSubtypeAndCol;

	// orderby (in memory) options
	public boolean isInMemorySort;
	public SQLUnionizer sqlUnionizer;
	public int[][]   iKeysByTypeAndOrder;// [type][key]
	/**
	 * One bit per key index; a set bit marks a descending key, set only when setIKey assigns a new
	 * key.
	 */
	public BitSet    isDescKeys = new BitSet();
	/**
	 * Indexed by key index: setIKey appends one value per new key, so minKeyValues[k] belongs to
	 * key k.
	 */
	public Object[]  minKeyValues;
	/**
	 * Count of keys assigned so far, which is also the index the next new key gets.
	 */
	public int nKeys;

	// fill bindings and their unionizers
	public SQLToJSONBindingFill[] fillBindings;
	/**
	 * Parallel to fillBindings: ensureFill grows both together, so the unionizer for
	 * fillBindings[i] is fillUnionizers[i].
	 */
	public SQLUnionizerFill[] fillUnionizers;
	
	// running state variables; for running context
	public int iGroup;
	/**
	 * Slots hold -1 until initRunning sets them; -1 means no running group for that included
	 * index.
	 */
	public int[] iRunningGroups; // by included index
	/**
	 * While this is -1, isRunningDescendant returns false for a context whose iIncluded is -1.
	 */
	public int iRunningGroup = -1; // when not included
	
	// variant
	public Integer iVariant;
	
	public int iIncludedOrder;
	/**
	 * Copied from each child binding before it is built; -1 makes the running-group methods use
	 * iRunningGroup, otherwise it indexes iRunningGroups, and ensureFill matches fills on it.
	 */
	public int iIncluded;
	/**
	 * Passed to the SQLUnionizer constructor in init.
	 */
	public boolean isAddFillSql;
	
    /**
     * When non-null, init calls initSQLRowType on it and hands it to the unionizer's transform.
     */
    public DAPI dapi;
    
    public EntityManager	em;
    
    //=================================================================================================================
    // build the JSON Target as SQL query select string templates
    
    public static SQLToJSONBinding build(Binding rootSourceBinding, Map<String, Integer>[] targetPathSequenceNumbers,
    		EntityManager em, Integer iVariant, Map<String, Method> convertersByParamName, DAPI dapi) {

    	long start = System.currentTimeMillis();

    	// The 6-argument constructor does all the building, so the returned binding wraps a
    	// context that is already built, or one holding included contexts for an external compound
    	// root.
    	SQLToJSONBinding binding = new SQLToJSONBinding(rootSourceBinding, 
    			new SQLToJSONBuildContext(rootSourceBinding, targetPathSequenceNumbers, em, iVariant,
    			convertersByParamName, dapi));

    	if (SQLToJSONBuilder.IS_LOG) {
            MessageController.log(FQCN, 1001L, "  SQLToJSON BINDING: " + binding, 10);
    	}
    	if (Processor.IS_LOG && Processor.IS_LOG_TIME) {
            long end = System.currentTimeMillis();
            MessageController.log(FQCN, 1002L, "SQL Build time = " + (end - start), 10);
        }
        return binding;
    }

    //=================================================================================================================
    // public constructor that creates the builders and collects the hql strings
    
	public SQLToJSONBuildContext(Binding rootSourceBinding, 
			Map<String, Integer>[] targetPathSequenceNumbers, EntityManager em, 
			Integer iVariant, Map<String, Method> convertersByParamName) {

		// Only the first sequence-number map is used and no DAPI is set; unlike init, this path
		// stops after the builders and keeps each child's HQL string in hqlLst.
		this.targetPathSequenceNumbers = targetPathSequenceNumbers[0];
		this.em = em;
		this.iVariant = iVariant;
		this.convertersByParamName = convertersByParamName;

		SQLToJSONBuilder rootBuilder = new SQLToJSONBuilder(this, 0);
		this.builders = new SQLToJSONBuilder[] { rootBuilder };
		this.hqlLst = new ArrayList<String>();

		for (Binding sourceBinding : rootSourceBinding.bindings) {
			this.iIncluded = sourceBinding.iIncluded;
			this.iGroup = 0;
			String hql = builders[0].build(sourceBinding, null, rootBuilder.initTargetPath(sourceBinding.target));
			this.hqlLst.add(hql);
		}
		
	}

	
	//=================================================================================================================
	// context for a root binding; an external compound root gets one included context per child binding
    
	public SQLToJSONBuildContext(Binding rootSourceBinding, 
			Map<String, Integer>[] targetPathSequenceNumbers, EntityManager em, 
			Integer iVariant, Map<String, Method> convertersByParamName, DAPI dapi) {
    	// multi row with includes
		
        if (rootSourceBinding.rootType != BindingDef.RootType.EXTERNAL_COMPOUND) {
            // single
    		this.init(rootSourceBinding, targetPathSequenceNumbers[0], em, iVariant, convertersByParamName, dapi);
        }
        else {
			// Each child binding gets its own included context, paired with the map at the same
			// index, so the map array needs at least as many entries as there are bindings; this
			// outer context assigns no builders of its own.
			int n = rootSourceBinding.bindings.length;
			for (int i = 0; i < n; i++) {
				this.includedContexts = ArrayUtil.appendElement(SQLToJSONBuildContext.class, this.includedContexts,
						new SQLToJSONBuildContext(rootSourceBinding.bindings[i], targetPathSequenceNumbers[i], em, iVariant, convertersByParamName, dapi));
			}
        }
		
	}
	
	public SQLToJSONBuildContext(Binding rootSourceBinding, 
			Map<String, Integer> targetPathSequenceNumbers,EntityManager em, 
			Integer iVariant, Map<String, Method> convertersByParamName) {

		// dapi here reads this object's own field, which is still null, so init skips
		// initSQLRowType and the unionizer gets a null DAPI.
		this.init(rootSourceBinding, targetPathSequenceNumbers, em, iVariant, convertersByParamName, dapi);
		
	}
	
	private SQLToJSONBuildContext(Binding rootSourceBinding, 
			Map<String, Integer> targetPathSequenceNumbers, EntityManager em, 
			Integer iVariant, Map<String, Method> convertersByParamName, DAPI dapi) {

		// Used for each included context of an external compound root.
		this.init(rootSourceBinding, targetPathSequenceNumbers, em, iVariant, convertersByParamName, dapi);
		
	}
	
	private void init(Binding rootSourceBinding, 
				Map<String, Integer> targetPathSequenceNumbers, EntityManager em, 
				Integer iVariant, Map<String, Method> convertersByParamName, DAPI dapi) {
		
		this.targetPathSequenceNumbers = targetPathSequenceNumbers;
		this.em = em;
		this.iVariant = iVariant;
		this.convertersByParamName = convertersByParamName;
		this.dapi = dapi;

		SQLToJSONBuilder rootBuilder = new SQLToJSONBuilder(this, 0);
		this.builders = new SQLToJSONBuilder[] { rootBuilder };

		boolean isDBTotal = false;
		
		for (Binding sourceBinding : rootSourceBinding.bindings) {
			if (sourceBinding.isDBTotal) {
				// True if any child binding has isDBTotal; the flag is passed to the SQLUnionizer.
				isDBTotal = true;
			}
			// iIncluded and iGroup are reset per child, so the fill and running-group methods see
			// the child currently being built.
			this.iIncluded = sourceBinding.iIncluded;
			this.iGroup = 0;
			// The returned string is not kept; the rest of init works from context fields such as
			// sqlDetails as they stand after these calls.
			builders[0].build(sourceBinding, null, rootBuilder.initTargetPath(sourceBinding.target));
		}

		if (dapi != null) {
			// Runs before the sqlDetails check, so a build that stops early still gets it.
			dapi.initSQLRowType();
		}
		
		if (SQLToJSONBuilder.IS_LOG) {
			if (this.fillBindings != null) {
	            MessageController.log(FQCN, 1010L, fillBindings.toString(), 10);
			}
		}
		
		// variant build terminates here
		if (this.sqlDetails == null) {
			// sqlUnionizer stays null on this path.
			return;
		}
		if (SQLToJSONBuilder.IS_LOG) {
			logMaps();
		}
		// Each subtype is added with its index and the total count, in index order, and
		// setOuterOrderBy runs only after all of them are added.
		int nSubtypes = this.sqlDetails.length;
		// initialize and transform
		this.sqlUnionizer = new SQLUnionizer(targetPathsByQualifiedColumnName, isDBTotal, fillUnionizers, isAddFillSql);
		for (int iSubtype = 0; iSubtype < nSubtypes; iSubtype++) {
			this.sqlUnionizer.add(this.sqlDetails[iSubtype], iSubtype, nSubtypes);
		}
		this.sqlUnionizer.setOuterOrderBy();
		// colDefs from initColDefs is passed to transform, so initColDefs must run before it.
		SQLUnionizer.ColDef[][][] colDefs = this.sqlUnionizer.initColDefs(this.sqlDetails);
		// after column definitions are initialized, set column ref'ed by IBindings (paths)
		for (SQLToJSONBuilder builder : builders) {
			builder.setBindingColumnIndexes(this);
		}
		// transform also receives the column function names collected through setColFunctionName.
		this.sqlUnionizer.transform(this.sqlDetails, this.functionNamesByTypeAndSubtypeAndCol, colDefs, dapi);
		
   }

	//=================================================================================================================
	// logging methods
	
	private void logMaps() {
		for (Map.Entry<String, String[]> entry : targetPathsByQualifiedColumnName.entrySet()) {
            MessageController.log(FQCN, 1003L,
	              "  COLUMN TARGET PATH MAP: " + entry.getKey() + " -> " + Arrays.toString(entry.getValue()), 10);
		}
	}

	//=================================================================================================================
	// methods used by builders
	
	// get the previously added key
	public int getIKey(int iType, int iOrder) {
		// Valid only after setIKey has created the row for iType; before that, the outer array or
		// the row is null and this throws.
		return this.iKeysByTypeAndOrder[iType][iOrder];
	}
	public void setIKey(int iType, int iOrder, boolean isDesc, Object minValue, int nOrders) {
		int[] iKeysByParentOrder = this.ensureKeysByTypeArray(iType, nOrders);
		int iKey = iKeysByParentOrder[iOrder];
		// The first call for a type and order pair wins: a later call keeps the existing key and
		// ignores its isDesc and minValue.
		if (iKey != -1) {
			return; // no update of key because already defined
		}
		// Example: with nKeys 2, a new descending key gets index 2, sets bit 2, appends minValue
		// as minKeyValues[2] and leaves nKeys at 3.
		iKey = this.nKeys++;
		if (isDesc) {
			this.isDescKeys.set(iKey);
		}
		this.minKeyValues = ArrayUtil.appendElement(Object.class, this.minKeyValues, minValue);
		iKeysByParentOrder[iOrder] = iKey;
	}

	// access functions for keys
	private int[] ensureKeysByTypeArray(int iType, int nOrders) {
		// A new row has nOrders slots filled with -1, and an existing row is returned as is,
		// whatever nOrders is. Example: if rows for types 0 and 1 exist and iType is 3, the array
		// is copied to length 4 and only row 3 is created.
		if (this.iKeysByTypeAndOrder == null) {
			this.iKeysByTypeAndOrder = new int[iType + 1][];
		}
		else {
			if (this.iKeysByTypeAndOrder.length > iType) {
				return this.iKeysByTypeAndOrder[iType];
			}
			this.iKeysByTypeAndOrder = Arrays.copyOf(this.iKeysByTypeAndOrder, iType + 1);
		}
		this.iKeysByTypeAndOrder[iType] = new int[nOrders];
		Arrays.fill(this.iKeysByTypeAndOrder[iType], -1);
		return this.iKeysByTypeAndOrder[iType];
	}
	
	// access functions for column function names
	public void setColFunctionName(int iType, int iSubtype, int iCol, String colFunctionName) {
		this.enableColFunctionNameElement(iType, iSubtype, iCol, colFunctionName);
		this.functionNamesByTypeAndSubtypeAndCol[iType][iSubtype][iCol] = colFunctionName;
	}

	private void enableColFunctionNameElement(int iType, int iSubtype, int iCol, String colFunctionName) {
		// The outer size comes from builders.length at the first call and the middle size from
		// that builder's subtypeDetails.length. The innermost array grows to iCol+1 and keeps
		// earlier names: length 2 with iCol 4 gives length 5, with slots 2 and 3 left null.
		if (this.functionNamesByTypeAndSubtypeAndCol == null) {
			this.functionNamesByTypeAndSubtypeAndCol = new String[this.builders.length][][];
		}
		if (this.functionNamesByTypeAndSubtypeAndCol[iType] == null) {
			this.functionNamesByTypeAndSubtypeAndCol[iType] = new String[this.builders[iType].subtypeDetails.length][];
		}
		if (this.functionNamesByTypeAndSubtypeAndCol[iType][iSubtype] == null) {
			this.functionNamesByTypeAndSubtypeAndCol[iType][iSubtype] = new String[iCol+1];
		}
		else if (this.functionNamesByTypeAndSubtypeAndCol[iType][iSubtype].length <= iCol) {
			this.functionNamesByTypeAndSubtypeAndCol[iType][iSubtype] =
				Arrays.copyOf(this.functionNamesByTypeAndSubtypeAndCol[iType][iSubtype], iCol + 1);
		}
	}

	//=================================================================================================================
	// methods used for the fills feature
	
	public int ensureFill(Binding sourceBinding, int iType) {
		// Returns the index of the fill for the current iIncluded and the binding's
		// fillKeyAttrPathName, creating it if absent, so a repeat call with the same pair returns
		// the same index.
		int i = 0;
		if (this.fillBindings == null) {
			this.fillBindings = new SQLToJSONBindingFill[1];
			this.fillUnionizers = new SQLUnionizerFill[1];
		}
		else {
			int n = this.fillBindings.length;
			for (; i < n; i++) {
				if (this.fillBindings[i].iIncluded == this.iIncluded
						&& this.fillBindings[i].fillKeyAttrPathName.equals(sourceBinding.fillKeyAttrPathName)) {
					return i;
				}
			}
			// No match was found, so i equals n here and the new fill goes at the end: with two
			// fills and no match, the index is 2 and both arrays reach length 3.
			this.fillBindings = Arrays.copyOf(this.fillBindings, n + 1);
			this.fillUnionizers = Arrays.copyOf(this.fillUnionizers, n + 1);
		}
		
		this.fillBindings[i] = new SQLToJSONBindingFill(sourceBinding, iType, i);
		
		this.fillUnionizers[i] = new SQLUnionizerFill(this.fillBindings[i]);

		return i;
	}

	//=================================================================================================================
	// methods used for the running group feature
	
	public boolean isRunningDescendant(int iGroup) {
    	// The comparison is strict: with running group 2, group 3 is a descendant and group 2
    	// itself is not. An included context with no slot yet, or a slot of -1, gives false.
    	return this.iIncluded == -1 ?
		(
				(this.iRunningGroup != -1
				&& iGroup > this.iRunningGroup)
		)
		:
		(
				(this.iRunningGroups != null
		    	&& this.iRunningGroups.length > this.iIncluded
		    	&& this.iRunningGroups[this.iIncluded] != -1
		    	&& iGroup > this.iRunningGroups[this.iIncluded]
		    	)
		);
	}
	public void initRunning(boolean isRunning, int iGroup) {
    	if (this.iIncluded == -1) {
    		if (isRunning) {
    			// Once set, iRunningGroup changes only on a later running call; a non-running call
    			// leaves it unchanged.
    			this.iRunningGroup = iGroup;
    		}
    	}
    	else {
    		// The array grows to cover iIncluded even when isRunning is false, with new slots at
    		// -1: length 2 with iIncluded 4 gives length 5, with slots 2 to 4 at -1.
    		if (this.iRunningGroups == null) {
        		this.iRunningGroups = new int[this.iIncluded + 1];
    			Arrays.fill(this.iRunningGroups, -1);
        	}
    		else {
    			int oldLength;
    			if ((oldLength = this.iRunningGroups.length) <= this.iIncluded) {
    				this.iRunningGroups = Arrays.copyOf(this.iRunningGroups, this.iIncluded + 1);
    				Arrays.fill(this.iRunningGroups, oldLength, this.iIncluded + 1, -1);
    			}
    		}
    		if (isRunning) {
    			this.iRunningGroups[this.iIncluded] = iGroup;
    		}
    	}
	}
}
