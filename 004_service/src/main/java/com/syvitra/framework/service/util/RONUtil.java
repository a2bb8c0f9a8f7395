/*
 * Builds and merges trees of result nodes that are rendered as JSON: a group holds either keyed
 * details or named subgroups plus optional totals, a detail holds attribute values with an
 * optional child-table slot, and a total holds aggregate values. getJSON walks a tree recursively
 * and writes it through JSONUtil. The merge functions fold a second tree into the first in place,
 * walking sorted keys and targets in step and combining values with AggregationUtil. A
 * MergeContext shared by one merge caches layout maps, so that details or totals with different
 * attribute or aggregate sets are first rewritten into one common layout before their values are
 * combined.
 */
package com.syvitra.framework.service.util;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.SortUtil.Key;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.Aggregate;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding.AttrBinding;
import com.syvitra.framework.service.sqltojson.SQLToJSONExecutor;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Static helpers plus the node types; all merge methods mutate and return their first argument
 * rather than building new trees.
 */
public class RONUtil
{
	/**
	 * When set, merge steps are logged through MessageController with the message ids 1000, 1001
	 * and 1002.
	 */
	public static boolean IS_LOG_EXT;
	private static final String FQCN = RONUtil.class.getName();

    /**
     * Common node contract; clone must give an independent copy because merging edits nodes in
     * place.
     */
    public static interface IRON extends Cloneable
    {
        boolean isEmpty();
    	StringBuilder getJSON();
    	Object clone();
    }


    /**
     * A group uses either the parallel keys/details lists (rendered as a JSON array) or the
     * parallel targets/groups lists, and may also carry totals.
     */
    public static class RONGroup implements IRON
    {
        /**
         * Parallel to details: keys.get(i) is the sort key of details.get(i); a null keys list
         * means the group has no keyed details.
         */
        public List<Key> keys;
        public List<IRON> details;
		public RONTotal totals;

        /**
         * Parallel to groups: targets.get(i) is the JSON name under which groups.get(i) is
         * written.
         */
        public List<String> targets;
        public List<RONGroup> groups;

        /**
         * When true and the group has no keys, getJSONObject returns the totals object on its own
         * instead of wrapping it under "TOTAL".
         */
        private boolean isInnermostGroup;


		public RONGroup(boolean isInnermostGroup)
		{
			this.isInnermostGroup = isInnermostGroup;
		}

		/**
		 * Copy constructor: the keys and targets lists are shared with the source, while details,
		 * totals and subgroups are cloned one by one.
		 */
		protected RONGroup(RONGroup from)
		{
			this.keys = from.keys;
    		if( from.details != null )
			{
				this.details = new ArrayList<IRON>();
    			for( RONUtil.IRON detail: from.details )
    				this.details.add( (RONUtil.IRON)detail.clone() );
			}

    		if( from.totals != null )
				this.totals = (RONTotal)from.totals.clone();
			
			this.targets = from.targets;
    		if( from.groups != null )
			{
				this.groups = new ArrayList<RONGroup>();
    			for( RONGroup group: from.groups )
    				this.groups.add( (RONUtil.RONGroup)group.clone() );
			}
			
			this.isInnermostGroup = from.isInnermostGroup;
		}

    	/**
    	 * Builds a keyed group with one detail whose key is null; isInnermostGroup stays false.
    	 */
    	public RONGroup( RONDetail RONdetail )
    	{
    		addDetail( null, RONdetail );
    	}

    	/**
    	 * Appends a key and its detail together so both lists keep the same length; mergeDetails
    	 * relies on that pairing.
    	 */
    	public void addDetail( Key key, IRON detail )
    	{
    		ensureDetails();

    		keys.add( key );
    		details.add( detail );
    	}

    	@Override
        public boolean isEmpty()
        {
			// Counts only keys, totals and targets, so a group holding only an empty key list is
			// still empty.
			return (keys == null || keys.isEmpty()) && totals == null && (targets == null || targets.isEmpty());
        }

		/**
		 * Checks only keys, since keys and details are always created together here.
		 */
		public void ensureDetails()
		{
    		if( keys != null )
    			return;
    		
    		keys = new ArrayList<Key>();
    		details = new ArrayList<IRON>();
		}

    	/**
    	 * Both target lists are created together on the first call, keeping targets and groups in
    	 * step.
    	 */
    	public void addGroup( String target, RONGroup group )
    	{
    		if( targets == null )
    		{
        		targets = new ArrayList<String>();
        		groups = new ArrayList<RONGroup>();
    		}
    		
    		targets.add( target );
    		groups.add( group );
    	}
    	
    	public void createTotals( RONTotal totals )
    	{
    		this.totals = totals;
    	}
    	
		/*
		 * Overrides
		 */

    	@Override
        public Object clone()
        {
			return new RONGroup( this );
        }

    	@Override
        public String toString()
    	{
    		return getJSON().toString();
    	}

		public void putJSON( StringBuilder jsonParent, String target )
		{
			JSONUtil.put( jsonParent, target, getJSON() );
		}
		
    	/**
    	 * The presence of a keys list, even an empty one, selects the array form.
    	 */
    	public StringBuilder getJSON()
    	{
    		return keys != null ? getJSONArray() : getJSONObject();
    	}
    	
    	private StringBuilder getJSONArray()
    	{
    		// With no keys the array is never created, so an empty keyed group with no totals
    		// renders as null.
    		StringBuilder json = keys.size() > 0 ? JSONUtil.createJSONArray() : null;
    		int n = keys.size();
    		for( int i = 0; i < n; i++ )
    			JSONUtil.add( json, details.get( i ).getJSON() );

	        if( totals != null )
	        {
    			// No details but totals: the bare totals object is returned instead of an array
    			// holding only a TOTAL entry.
    			if( json == null )
    				return totals.getJSON();

    			// Otherwise the totals become a last array element of the form {"TOTAL": ...}.
    			StringBuilder jsonTotal = JSONUtil.createJSONObject();
    			JSONUtil.put( jsonTotal, "TOTAL", totals.getJSON() );
    			JSONUtil.add( json, jsonTotal );
	        }
	        
    		return json;
    	}

    	/**
    	 * Writes each subgroup under its target name, then adds the totals.
    	 */
    	private StringBuilder getJSONObject()
    	{
    		StringBuilder json = JSONUtil.createJSONObject();
    		
    		if( keys != null )
    		{
        		int n = keys.size();
        		for( int i = 0; i < n; i++ )
					JSONUtil.add( json, details.get( i ).getJSON() );
    		}

    		if( targets != null )
    		{
        		int n = targets.size();
        		for( int i = 0; i < n; i++ )
	    			groups.get( i ).putJSON( json, targets.get( i ) );
    		}

	        if( totals != null )
	        {
    			// An innermost group without keys is reduced to its totals object; any subgroup
    			// output already written is then dropped.
    			if( keys == null && isInnermostGroup )
    				return totals.getJSON();

    			StringBuilder wrapper = JSONUtil.createJSONObject();
    			JSONUtil.put( wrapper, "TOTAL", totals.getJSON() );
    			JSONUtil.add( json, wrapper );
	        }

    		return json;
    	}
    }


	/**
	 * Base node holding a level and a value array indexed by value position; it cannot render
	 * itself.
	 */
	public static class RONData implements IRON
	{
		/**
		 * Nesting level of the detail; mergeDetail uses it to pick the DetailMergeMap for that
		 * level, and totals use -1.
		 */
		public int iLevel;
		public Object values[];

		public RONData( int iLevel )
		{
			this.iLevel = iLevel;
		}
		
		public RONData( int iLevel, Object values[] )
		{
			this( iLevel );
			this.values = values;
		}

		/**
		 * The value array is copied, so later writes to one copy's slots don't show in the other;
		 * the elements themselves are shared.
		 */
		protected RONData( RONData from )
		{
			this.iLevel = from.iLevel;
			if( from.values != null )
				this.values = Arrays.copyOf( from.values, from.values.length );
		}

        @Override
		public boolean isEmpty()
		{
			return values == null || values.length == 0;
		}

		public void addValue( int iValue, Object value )
		{
			values[ iValue ] = value;
		}

		/*
		 * Overrides
		 */

		public Object clone()
		{
			return new RONData( this );
		}
		
		/**
		 * Only the subclasses produce JSON; calling this on a plain RONData fails.
		 */
		public StringBuilder getJSON()
		{
			throw new UnsupportedOperationException( "Method not supported" );
		}

		public String toString()
		{
			return new StringBuilder( "LEVEL " ).append( iLevel ).append( " VALUES " ).append(
					values != null ? Arrays.toString( values ) : null ).toString();
		}
	}


    /**
     * One row-level object: values[i] belongs to attrBindings[i], and when iChildType is not -1
     * the slot values[iChildType] holds an Object[] of child groups.
     */
    public static class RONDetail extends RONData
    {
		public SQLToJSONBinding.AttrBinding attrBindings[];

		/**
		 * Parallel to the Object[] in the child slot: element k is written under
		 * childTypeTargets[k]; mergeDetail appends to both.
		 */
		public String childTypeTargets[];
        /**
         * Index of the child-table slot, or -1 when the detail has no child table.
         */
        public int iChildType;


        public RONDetail( int iLevel, SQLToJSONBinding.AttrBinding attrBindings[], String childTypeTarget )
        {
            super( iLevel );
            init( attrBindings, childTypeTarget );
        }

		public RONDetail( int iLevel, SQLToJSONBinding.AttrBinding attrBindings[], Object values[] )
		{
			super( iLevel, values );
			init( attrBindings, null );
		}

		protected RONDetail( RONDetail from )
		{
			super( from );
			this.attrBindings = from.attrBindings;
    		this.childTypeTargets = from.childTypeTargets;
			this.iChildType = from.iChildType;
		}

		/**
		 * Places the child slot right after the attributes, e.g. 3 bindings with a child target
		 * give iChildType 3 and a values array of length 4; without one, values has one slot per
		 * binding.
		 */
		private void init( SQLToJSONBinding.AttrBinding attrBindings[], String childTypeTarget )
		{
			this.attrBindings = attrBindings;
    		if( childTypeTarget == null )
    			iChildType = -1;
    		else
    		{
    			childTypeTargets = new String[]{ childTypeTarget };
    			iChildType = attrBindings != null ? attrBindings.length : 0;
    		}

			if( values == null )
				values = new Object[ iChildType != -1 ? iChildType + 1 : attrBindings.length ];
		}

		/**
		 * Wraps the group in a one-element array so mergeDetail can later append groups for
		 * further child targets.
		 */
		public void addChildTypeValue( RONGroup value )
		{
			addValue( iChildType, new Object[]{ value } );
		}
		
		/**
		 * Looks up the value by matching target names, not by identity, and throws if no binding
		 * has that target.
		 */
		public Object getValue( SQLToJSONBinding.AttrBinding attrBinding )
		{
			int n = attrBindings.length;
			for( int i = 0; i < n; i++ )
	            if( attrBinding.target.equals( attrBindings[i].target ) )
					return values[i];
			
			throw new RuntimeException( "Value for target [" + attrBinding.target + "] not found" );
		}

		/*
		 * Overrides
		 */
	
		@Override
		public Object clone()
		{
			return new RONDetail( this );
		}

		@Override
		public StringBuilder getJSON()
		{
			// Writes each visible, non-null attribute; consecutive attributes that share a
			// joinFetchTarget are gathered into one nested object put under that target.
			StringBuilder json = JSONUtil.createJSONObject();
			String joinFetchTarget = null;
			StringBuilder joinFetchJSON = null;

			// When the first attribute has a post converter, its value is a convertable total whose
			// converted result is written to the first two targets, and processing stops there.
			Method postConverter = attrBindings[0].postConverter;
			int n = attrBindings.length;
			Object postValues[] = postConverter != null ? new Object[n] : null;

	        for( int i = 0; i < n; i++ )
	        {
	        	Object value;

	        	// Hidden and null values are skipped before the join-fetch check, so they don't
	        	// close an open nested object.
	        	if( attrBindings[i].isHidden )
	        	{
		        	continue;
		    	}

	        	if( (value = values[i]) == null )
	        		continue;

				String fetchTarget = attrBindings[i].joinFetchTarget;
				// A change of fetch target flushes the nested object collected so far into the
				// outer JSON.
				if( joinFetchTarget != null && !joinFetchTarget.equals( fetchTarget ) )
				{
					JSONUtil.put( json, joinFetchTarget, joinFetchJSON );
					joinFetchTarget = null;
					joinFetchJSON = null;
				}

				// Starts a new nested object when this attribute opens a new fetch target.
				if( fetchTarget != null && !fetchTarget.equals( joinFetchTarget ) )
				{
					joinFetchTarget = fetchTarget;
					joinFetchJSON = JSONUtil.createJSONObject();
				}

				// Attributes of an open fetch target are written into the nested object, all
				// others into the outer one.
				StringBuilder useJson = joinFetchJSON != null ? joinFetchJSON : json;
	        	if( value instanceof RONDetail )
	        		JSONUtil.put( useJson, attrBindings[i].target, ((RONDetail)value).getJSON() );
	        	else
	        	{
	        		Object converterParam = null;
	            	if( postConverter != null && i == 0 )
	            	{
	            		// Here the first value must be a ConvertableTotal; the loop ends after it
	            		// even when the conversion yields null.
	            		SQLToJSONBinding.ConvertableTotal convertableTotal = (SQLToJSONBinding.ConvertableTotal)values[i];
	            		converterParam = convertableTotal.converterParam;
	            		Object result[] = convertableTotal.get( attrBindings[i].aggregate, postConverter, converterParam);
	            		if( result != null )
	            		{
    						JSONUtil.putx( useJson, attrBindings[0].target, result[0] );
    						JSONUtil.putx( useJson, attrBindings[1].target, result[1] );
	        			}
	            		break;
    				}

	        		// All other scalar values, with any post converter, are written by the
	        		// executor, which also receives the shared postValues buffer and the position
	        		// i.
	        		SQLToJSONExecutor.putNestedToJSON(
	        				useJson, postConverter, converterParam, attrBindings[i], value, postValues, n, i );
	        	}
	        }

	        // Flushes a join-fetch object still open after the last attribute.
	        if( joinFetchTarget != null )
				JSONUtil.put( json, joinFetchTarget, joinFetchJSON );
	        
        	// Each child target is paired by position with an element of the Object[] in the child
        	// slot.
        	if( iChildType != -1 && values[iChildType] != null )
        	{
    			int nChildTargets = childTypeTargets.length;
            	for( int iChildTarget = 0; iChildTarget < nChildTargets; iChildTarget++ )
            		JSONUtil.put( json, childTypeTargets[iChildTarget], ((Object[])values[iChildType])[iChildTarget] );
        	}

	        return json;
		}

		/*
		 * Overrides
		 */

		@Override
		public String toString()
		{
			StringBuilder b = new StringBuilder( "RON DETAIL " );
			if( attrBindings != null )
			{
				b.append( "ATTRS [" );
				for( SQLToJSONBinding.AttrBinding attrBinding: attrBindings )
					b.append( attrBinding.target ).append( ", " );

				b.append( "] " );
			}

			return b.append( super.toString() ).append( " CHILD " ).append( iChildType ).append( " " ).append(
					childTypeTargets ).toString();
		}
    }


    /**
     * Aggregate results: values are indexed by each aggregate's iValue, and aggregatesByIValue
     * gives the aggregate owning each slot, with compound aggregates replaced by their children.
     */
    public static class RONTotal extends RONData
    {
        /**
         * aggregates is the output order and may contain compound aggregates; aggregatesByIValue
         * is the flat view used by merging.
         */
        public SQLToJSONBinding.Aggregate aggregates[], aggregatesByIValue[];

        
        public RONTotal( SQLToJSONBinding.Aggregate aggregates[], SQLToJSONBinding.Aggregate aggregatesByIValue[] )
        {
            super( -1 );
            init( aggregates, aggregatesByIValue );
        }

        /**
         * True when any flat aggregate reports crossing for iIncluded; mergeDetails uses this to
         * pick the extended merge mode.
         */
        public boolean hasCross( int iIncluded )
        {
            for( SQLToJSONBinding.Aggregate aggregate: aggregatesByIValue )
                if( aggregate.isCross( iIncluded ) )
                    return true;
            
            return false;
        }

        public RONTotal( SQLToJSONBinding.Aggregate aggregates[], SQLToJSONBinding.Aggregate aggregatesByIValue[],
                Object values[] )
        {
            super( -1, values );
            init( aggregates, aggregatesByIValue );
        }

		protected RONTotal( RONTotal from )
		{
			super( from );
			this.aggregates = from.aggregates;
			this.aggregatesByIValue = from.aggregatesByIValue;
		}

        private void init( SQLToJSONBinding.Aggregate aggregates[], SQLToJSONBinding.Aggregate aggregatesByIValue[] )
        {
            this.aggregates = aggregates;
            this.aggregatesByIValue = aggregatesByIValue;

            // Sized from the flat view, so there is one slot per value index.
            if( values == null )
                values = new Object[aggregatesByIValue.length];
        }

	    @Override
	    public StringBuilder getJSON()
	    {
	    	StringBuilder json = JSONUtil.createJSONObject();
	        // Compound aggregates are written as a nested object; all others directly.
	        for( int i = 0, n = aggregates.length; i < n; i++ )
	        {
	        	if( putJSONTotalComponent( json, aggregates[i] ) )
	        		continue;

	        	putJSONTotal( json, aggregates[i] );
	        }
	        
	        return json;
	    }
	    
	    /**
	     * Returns true for a compound aggregate even when nothing is written, so the caller never
	     * also writes it as a plain total.
	     */
	    private boolean putJSONTotalComponent( StringBuilder json, SQLToJSONBinding.Aggregate aggregate )
	    {
        	if( aggregate.aggregates == null )
        		return false;

        	StringBuilder totalComponent = JSONUtil.createJSONObject();
        		
    		for( SQLToJSONBinding.Aggregate childAggregate: aggregate.aggregates )
    			putJSONTotal( totalComponent, childAggregate );
        	
        	// A compound whose child values are all null is left out of the output.
        	if( !JSONUtil.isEmpty( totalComponent ) )
        		JSONUtil.put( json, aggregate.target, totalComponent );
        	
        	return true;
	    }
	    
	    /**
	     * Null values are left out rather than written as JSON null.
	     */
	    private void putJSONTotal( StringBuilder json, SQLToJSONBinding.Aggregate aggregate )
	    {
			Object value = values[aggregate.iValue];
	        if( value != null )
	        	JSONUtil.putx( json, aggregate.target, value );
	    }
    }


    /**
     * Merges from into to: details, totals and nested groups.
     */
    public static RONGroup mergeGroup( RONGroup to, RONGroup from,
    		MergeContext mergeContext, int iIncluded )
    {
    	mergeDetails( to, from, mergeContext, iIncluded );
    	// Totals of the groups themselves are merged without the extended cross-only mode.
    	to.totals = mergeTotals( to.totals, from.totals, mergeContext, iIncluded, false );
    	mergeGroups( to, from, mergeContext, iIncluded );
    	return to;
    }

    /**
     * Merges the keyed details of from into to, keeping key order and merging
     * the details of equal keys.
     */
	public static void mergeDetails( RONGroup to, RONGroup from,
			MergeContext mergeContext, int iIncluded )
    {
		// Nothing keyed to merge in.
		if( from.keys == null )
			return;
		
		// The target adopts the source's lists directly, so both groups then share them.
		if( to.keys == null )
		{
			to.keys = from.keys;
			to.details = from.details;
			return;
		}

		// Both key lists must already be sorted the same way; the loop is a two-pointer merge,
		// e.g. to keys [1,3] and from keys [2,3] give 1 (to), 2 (from), 3 (merged).
		int nTo = to.keys.size(), iTo = 0, nFrom = from.keys.size(), iFrom = 0;
		List<Key> keys = new ArrayList<Key>( nTo + nFrom );
		List<IRON> details = new ArrayList<IRON>( nTo + nFrom );

		IRON toLastDetails = null, fromLastDetails = null;
		// Extended mode applies when the first detail is a total with an aggregate crossing
		// iIncluded.
		boolean isDoMergeExt = to.details.get( 0 ) instanceof RONUtil.RONTotal &&
				((RONUtil.RONTotal)to.details.get( 0 )).hasCross( iIncluded );

		// Compare only the key components present on both sides
		int n = Math.min( to.keys.get( 0 ).keys.length, from.keys.get( 0 ).keys.length );
		while( iTo < nTo && iFrom < nFrom )
		{
			int c = to.keys.get( iTo ).compareTo( from.keys.get( iFrom ), 0, n );
			// Equal keys keep the target's key and merge the source detail into the target detail.
			if( c == 0 )
			{
				keys.add( to.keys.get( iTo ) );

				IRON toDetails = to.details.get( iTo++ );
				IRON fromDetails = from.details.get( iFrom++ );

				IRON resultDetails = merge(
					toDetails, fromDetails, mergeContext, iIncluded, isDoMergeExt );

				logMerged( toDetails, fromDetails, resultDetails, true );
				details.add( resultDetails );

				// After a match, a copy of the next detail on each side is remembered; unmatched
				// details that follow are merged with the other side's remembered copy.
				if( isDoMergeExt )
				{
					if( iTo < nTo )
						toLastDetails = setLastDetails( to, iTo, true );
					if( iFrom < nFrom )
						fromLastDetails = setLastDetails( from, iFrom, false );
				}
			}
			else if( c < 0 )
			{
				// A key only in to is added, merged with from's remembered detail if one exists.
				toLastDetails = add( keys, details, to, iTo++, nTo, toLastDetails, fromLastDetails,
						mergeContext, iIncluded, isDoMergeExt, true );
			}

			if( c > 0 )
			{
				fromLastDetails = add( keys, details, from, iFrom++, nFrom, fromLastDetails, toLastDetails,
						mergeContext, iIncluded, isDoMergeExt, false );
			}
		}

		// Leftovers are added with extended mode off, but a remembered detail from the loop is
		// still merged into them.
		for( ; iTo < nTo; iTo++ )
		{
			toLastDetails =
					add( keys, details, to, iTo, nTo, toLastDetails, fromLastDetails, mergeContext, iIncluded, false, true );
		}

		for( ; iFrom < nFrom; iFrom++ )
		{
			fromLastDetails = add( keys, details, from, iFrom, nFrom, fromLastDetails, toLastDetails,
					mergeContext, iIncluded, false, false );
		}

		// The merged lists replace the target's lists instead of being written into them.
		to.keys = keys;
		to.details = details;
    }

	/**
	 * Clones the detail, copying its value array, so later in-place merges of the original don't
	 * change the remembered copy.
	 */
	private static IRON setLastDetails( RONGroup group, int iGroup, boolean isTo )
    {
        IRON lastDetails = (IRON)group.details.get( iGroup ).clone();
        
        if( IS_LOG_EXT )
            MessageController.log( FQCN, 1000L,
                "RON LAST DETAILS (" + (isTo ? "TO" : "FROM") + ") " + lastDetails, 10 );

        return lastDetails;
    }

    /**
     * Appends the key and detail at iGroup and returns the remembered detail for this side,
     * refreshed in extended mode.
     */
    private static IRON add( List<Key> keys,
			List<IRON> details, RONGroup group, int iGroup, int nGroups,
			IRON lastDetails, IRON useLastDetails, MergeContext mergeContext, int iIncluded,
			boolean isDoMergeExt, boolean isTo )
	{
		if( isDoMergeExt && iGroup < nGroups )
        	lastDetails = setLastDetails( group, iGroup, true );
		
		keys.add( group.keys.get( iGroup ) );

		IRON groupDetails = group.details.get( iGroup++ );

        IRON resultDetails;
        // With a remembered detail from the other side, the group's detail is merged in place with
        // it before being added.
        if( useLastDetails != null )
        {
            resultDetails = merge( groupDetails, useLastDetails,
                    mergeContext, iIncluded, isDoMergeExt );
            logMerged( groupDetails, useLastDetails, resultDetails, isTo );
        }
		else
		{
			resultDetails = groupDetails;
            if( IS_LOG_EXT )
                MessageController.log( FQCN, 1002L,
                    "RON ADD DETAILS (" + (isTo ? "TO" : "FROM") + ") {" + resultDetails + "}", 10 );
		}

    	details.add( resultDetails );
		
		return lastDetails;
	}

    private static void logMerged( IRON details1, IRON details2, IRON resultDetails, boolean isTo)
    {
        if( IS_LOG_EXT )
            MessageController.log( FQCN, 1001L, 
                "RON ADD MERGED DETAILS (" + (isTo ? "TO" : "FROM") + ") {" + details1 +
                "} + {" + details2 + "} -> {" + resultDetails + "}", 10 );
    }

	/**
	 * Dispatches on the runtime type of to; from must be the same node type or the cast fails.
	 */
	public static IRON merge( IRON to, IRON from,
    		MergeContext mergeContext, int iIncluded, boolean isDoMergeExt )
    {
    	return
    			to instanceof RONDetail
    			? mergeDetail( (RONDetail)to, (RONDetail)from, mergeContext, iIncluded )
    			: to instanceof RONTotal
    			? mergeTotals( (RONTotal)to, (RONTotal)from, mergeContext, iIncluded, isDoMergeExt )
    			: mergeGroup( (RONGroup)to, (RONGroup)from, mergeContext, iIncluded );
    }
    
    /**
     * Merge two detail nodes.
     */
	public static RONDetail mergeDetail( RONDetail to, RONDetail from,
			MergeContext mergeContext, int iIncluded )
    {
		// A null on either side returns the other detail unchanged.
		if( from == null )
			return to;
		
        if( to == null )
            return from;
        
        // Bring both details to the common attribute layout
    	if( mergeContext != null )
		{
        	// The map is built from the first pair met at this level and reused for every later
        	// pair at that level, so all details of one level must share the same two layouts.
        	DetailMergeMap map = mergeContext.getDetailMergeMap( to.iLevel );
		    if( map == null )
	            map = mergeContext.ensureDetailMergeMap( to.iLevel,
	            		to.attrBindings, to.iChildType, to.values.length,
	            		from.attrBindings, from.iChildType, from.values.length );

		    convertDetail( 0, to, map );
		    convertDetail( 1, from, map );
		}
    	
    	// Merge the attribute values, aggregating where the binding has an aggregate
    	for( int i = 0, n = to.attrBindings.length; i < n; i++ )
		{
    		// A shorter or empty source slot leaves the target value as it is.
    		if( i >= from.values.length || from.values[i] == null )
    			continue;

    		// An empty target slot takes the source value; without an aggregate the target value
    		// wins; otherwise both are combined, e.g. a sum of 2 and 5 gives 7.
    		to.values[i] = to.values[i] == null
    				? from.values[i]
    				: to.attrBindings[i].aggregate == null
    				? to.values[i]
    				: AggregationUtil.aggregate( to.attrBindings[i].aggregate.function,
    						to.values[i], from.values[i], to.attrBindings[i].aggregate.javaType );
		}

		// If there is a child table, and the child table result in from is not null, then continue
    	if( to.iChildType != -1 && from.values[ from.iChildType ] != null )
    	{
    		// An empty child slot in the target simply takes the source's Object[] of groups.
    		if( to.values[ to.iChildType ] == null )
    			to.values[ to.iChildType ] = from.values[ from.iChildType ];
    		else
    		{
    			// If the child table targets are the same, then merge the child groups
    			if( to.childTypeTargets[0].equals( from.childTypeTargets[0] ) )
    			{
		            mergeGroup(
		            		(RONGroup)((Object[])to.values[ to.iChildType ])[0],
		            		(RONGroup)((Object[])from.values[ from.iChildType ])[0],
		                   mergeContext, iIncluded );
    			}
    			else
    			{	// If not, then just collect the child table data (nested groups for each child type)
    				// Only the source's first child target and group are appended, keeping
    				// childTypeTargets and the child array the same length.
    				to.childTypeTargets = ArrayUtil.appendElement( String.class, to.childTypeTargets, from.childTypeTargets[0] );
    				to.values[ to.iChildType ] = ArrayUtil.appendElement( Object.class,
    						(Object[])to.values[ to.iChildType ], ((Object[])from.values[ from.iChildType ])[0] );
    			}
    		}
    	}

    	return to;
    }

	/**
	 * Rewrites one side's values into the merged layout given by the map; iSide 0 is the target, 1
	 * the source.
	 */
	private static void convertDetail( int iSide, RONDetail detail, DetailMergeMap map )
	{
    	Object mergeValue[];
    	if( map.attrBindings != null )
    	{
    		mergeValue = new Object[map.iChildType != -1 ? map.iChildType + 1
    				: (map.attrBindings != null ? map.attrBindings : detail.attrBindings).length];

            // Moves each attribute value to its merged position, e.g. with a map [1,2] values
            // [x,y] end up as [null,x,y].
            for( int i = 0, n = detail.attrBindings.length; i < n; i++ )
            	mergeValue[ map.iValueMaps[iSide][i] ] = detail.values[i];

    		detail.attrBindings = map.attrBindings;

    		// Save the child type result and place in the full child type slot
    		if( detail.iChildType != -1 )
    			mergeValue[ map.iChildType ] = detail.values[ detail.iChildType ];
    		
    		detail.values = mergeValue;
    	} // Otherwise extend the value array, if necessary, to hold the child type slot
    	else if( detail.values.length < map.iChildType + 1 )
    		detail.values = Arrays.copyOf( detail.values, map.iChildType + 1 );

        // After conversion both sides use the same child slot index, so mergeDetail can read the
        // child slot with either index.
        detail.iChildType = map.iChildType;
	}

    /**
     * Merge two Total nodes.
     */
	public static RONTotal mergeTotals( RONTotal to, RONTotal from,
	        MergeContext mergeContext, int iIncluded, boolean isDoMergeExt  )
    {
		// A null on either side returns the other totals unchanged.
		if( from == null )
			return to;
		
        if( to == null )
            return from;

		if( mergeContext != null )
		{
        	// One map serves all totals in this merge context, regardless of level.
        	TotalMergeMap map = mergeContext.getTotalMergeMap();
		    if( map == null )
	            map = mergeContext.ensureTotalMergeMap(
	            		to.aggregates, to.values.length, from.aggregates, from.values.length );

		    convertTotals( 0, to, map );
		    convertTotals( 1, from, map );
		}
    	
        // Values are combined slot by slot, so both sides must have the same layout by this point.
        for( int i = 0, n = to.aggregatesByIValue.length; i < n; i++ )
        {
			// In extended mode only aggregates crossing iIncluded are combined; other slots keep
			// the target's value.
			if( isDoMergeExt && !to.aggregatesByIValue[i].isCross( iIncluded ) )
				continue;
			
			to.values[i] = AggregationUtil.aggregate(
	            		to.aggregatesByIValue[i].function, to.values[i], from.values[i],
	            		to.aggregatesByIValue[i].javaType );
        }
        
        return to;
    }

	/**
	 * A map without aggregates means both layouts were equal, so nothing is rewritten.
	 */
	private static void convertTotals( int iSide, RONTotal totals, TotalMergeMap map )
	{
		if( map.aggregates == null )
			return;
		
        Object mergeValue[] = new Object[map.nValues];

		// Compound aggregates move each child value separately, as their values live under the
		// children's iValues.
		for( int i = 0, n = totals.aggregates.length; i < n; i++ )
        	if( totals.aggregates[i].aggregates != null )
        		for( SQLToJSONBinding.Aggregate childAggregate: totals.aggregates[i].aggregates )
    				convertTotal( childAggregate.iValue, mergeValue, iSide, totals, map );
        	else
            	convertTotal( totals.aggregates[i].iValue, mergeValue, iSide, totals, map );

		// Both sides then share the map's aggregate arrays and the map's value count.
		totals.aggregates = map.aggregates;
        totals.aggregatesByIValue = map.aggregatesByIValue;
		totals.values = mergeValue;
	}

	private static void convertTotal( int iValue, Object mergeValue[], int iSide, RONTotal totals, TotalMergeMap map )
	{
        mergeValue[ map.iValueMaps[iSide][ iValue ] ] = totals.values[ iValue ];
	}

    /**
     * Merges nested groups by target name; both target lists must be sorted ascending for the
     * two-pointer walk.
     */
    public static void mergeGroups( RONGroup to, RONGroup from,
    		MergeContext mergeContext, int iIncluded )
    {
		if( from.targets == null )
			return;
		
		if( to.targets == null )
		{
			to.targets = from.targets;
			to.groups = from.groups;
			return;
		}
		
    	int nTo = to.targets.size(), iTo = 0, nFrom = from.targets.size(), iFrom = 0;
		List<String> targets = new ArrayList<String>( nTo + nFrom );
		List<RONGroup> groups = new ArrayList<RONGroup>( nTo + nFrom );
		while( iTo < nTo && iFrom < nFrom )
        {
    		int c = to.targets.get( iTo ).compareTo( from.targets.get( iFrom ) );
    		// Equal targets merge the source group into the target group, which stays in the
    		// result; smaller targets of to are copied as they are.
    		if( c <= 0 )
    		{
    			targets.add( to.targets.get( iTo ) );
    			if( c == 0 )
					mergeGroup( to.groups.get( iTo ),
							from.groups.get( iFrom++ ), mergeContext, iIncluded );

    			groups.add( to.groups.get( iTo++ ) );
    		}
    		else
    		{
    			targets.add( from.targets.get( iFrom ) );
    			groups.add( from.groups.get( iFrom++ ) );
    		}
        }
        
		// Remaining targets of either side are appended unchanged.
		for( ; iTo < nTo; iTo++ )
        {
			targets.add( to.targets.get( iTo ) );
            groups.add( to.groups.get( iTo ) );
        }

        for( ; iFrom < nFrom; iFrom++ )
    	{
			targets.add( from.targets.get( iFrom ) );
            groups.add( from.groups.get( iFrom ) );
    	}

        to.targets = targets;
        to.groups = groups;
    }

    public void log( RONGroup group )
    {
    }
	

    
    /**
     * Indexes each array of aggregates by value index.
     */
    public static SQLToJSONBinding.Aggregate[][]
    		getAggregatesByIValue( SQLToJSONBinding.Aggregate aggregates[][] )
	{
		if( aggregates == null )
			return null;
		
		int n = aggregates.length;
	    SQLToJSONBinding.Aggregate aggregatesByIValue[][] = new SQLToJSONBinding.Aggregate[n][];
		for( int i = 0; i < n; i++ )
	        aggregatesByIValue[i] = getAggregatesByIValue( aggregates[i] );
		
	    return aggregatesByIValue;
	}

    /**
     * Returns the aggregates indexed by value index, with compound aggregates
     * replaced by their child aggregates.
     */
    public static SQLToJSONBinding.Aggregate[] getAggregatesByIValue(
            SQLToJSONBinding.Aggregate aggregates[] )
    {
		if( aggregates == null )
			return null;
    	
		// Assumes the last aggregate, or its last child, has the highest iValue, which sets the
		// array size.
		SQLToJSONBinding.Aggregate lastAggregate = aggregates[ aggregates.length - 1 ];
		if( lastAggregate.aggregates != null )
			lastAggregate = lastAggregate.aggregates[ lastAggregate.aggregates.length - 1 ];

    	// E.g. aggregates A(0), B with children B1(1) and B2(2), and C(3) give [A, B1, B2, C];
    	// value indexes used by no aggregate stay null.
    	SQLToJSONBinding.Aggregate aggregatesByIValue[] =
    			new SQLToJSONBinding.Aggregate[ lastAggregate.iValue + 1 ];

    	for( SQLToJSONBinding.Aggregate aggregate: aggregates )
            if( aggregate.aggregates == null )
            	aggregatesByIValue[ aggregate.iValue ] = aggregate;
            else
	    		for( SQLToJSONBinding.Aggregate childAggregate: aggregate.aggregates )
            		aggregatesByIValue[ childAggregate.iValue ] = childAggregate;
        
        return aggregatesByIValue;
    }


    /**
     * Holds two index maps: iValueMaps[0] for the target side and iValueMaps[1] for the source
     * side, each mapping an old value index to the merged one, or -1.
     */
    public static abstract class MergeMap
    {
    	public int iValueMaps[][];
    	
    	public MergeMap( int iValueMaps[][] )
    	{
    		this.iValueMaps = iValueMaps;
    	}
    }

    
    /**
     * Layout for merged details; attrBindings is null when both sides already had the same
     * bindings.
     */
    public static class DetailMergeMap extends MergeMap
    {
    	public AttrBinding attrBindings[];
    	/**
    	 * Merged child-slot index, or -1 when neither side has a child table.
    	 */
    	public int iChildType;
    	
    	public DetailMergeMap( int iValueMaps[][], AttrBinding attrBindings[], int iChildType )
    	{
    		super( iValueMaps );
    		this.attrBindings = attrBindings;
    		this.iChildType = iChildType;
    	}
    }

    
    /**
     * Layout for merged totals; aggregates is null when both sides already matched.
     */
    public static class TotalMergeMap extends MergeMap
    {
    	public Aggregate aggregates[], aggregatesByIValue[];

    	/**
    	 * Number of value slots in the merged layout, from the running counter of renumbered
    	 * aggregates.
    	 */
    	public int nValues;

    	public TotalMergeMap( int iValueMaps[][], Aggregate aggregates[], int nValues )
    	{
    		super( iValueMaps );
    		this.aggregates = aggregates;
    		this.aggregatesByIValue = RONUtil.getAggregatesByIValue( aggregates );
    		this.nValues = nValues;
    	}
    }

    
    /**
     * Caches merge maps for one merge run: one DetailMergeMap per level and a single
     * TotalMergeMap.
     */
    public static class MergeContext
    {
    	public DetailMergeMap detailMergeMaps[];
    	public TotalMergeMap totalMergeMap;
    	
    	/**
    	 * Returns null for a level past the end of the cache.
    	 */
    	public DetailMergeMap getDetailMergeMap( int iLevel )
    	{
			return detailMergeMaps != null && detailMergeMaps.length > iLevel ? detailMergeMaps[iLevel] : null;
    	}
    	
    	public DetailMergeMap ensureDetailMergeMap( int iLevel,
    			SQLToJSONBinding.AttrBinding toAttrBindings[], int toIChildType, int toNValues,
    			SQLToJSONBinding.AttrBinding fromAttrBindings[], int fromIChildType, int fromNValues )
    	{
    		DetailMergeMap detailMergeMap = (DetailMergeMap)ensureMergeMap( SQLToJSONBinding.AttrBinding.class,
            		toAttrBindings, toIChildType, toNValues, fromAttrBindings, fromIChildType, fromNValues, true );
    		
    		// New maps are appended, and getDetailMergeMap reads by level index, so maps must be
    		// created in ascending level order starting at 0 for each to be found again.
    		detailMergeMaps =
    				ArrayUtil.appendElement( DetailMergeMap.class, detailMergeMaps, detailMergeMap );
        	
    		return detailMergeMap;
    	}
    	
    	public TotalMergeMap getTotalMergeMap()
    	{
    		return totalMergeMap != null ? totalMergeMap : null;
    	}
    	
    	public TotalMergeMap ensureTotalMergeMap(
    			SQLToJSONBinding.Aggregate toAggregates[], int toNValues,
    			SQLToJSONBinding.Aggregate fromAggregates[], int fromNValues )
    	{
    		// Replaces the cached totals map on each call.
    		return totalMergeMap = (TotalMergeMap)ensureMergeMap( SQLToJSONBinding.Aggregate.class,
    				toAggregates, -1, toNValues, fromAggregates, -1, fromNValues, false );
    	}
	        	
    	/**
    	 * Builds the union layout of two definition lists, matched by target name; when the lists
    	 * are already equal no index maps or union are built.
    	 */
    	public <T> Object ensureMergeMap( Class<T> javaType, T toDefs[], int toIChildType, int toNValues,
            		T fromDefs[], int fromIChildType, int fromNValues, boolean isDetail )
    	{
	        T mapDefs[] = null;
	        int iValueMaps[][] = null, iChildType;
	        
	        // context[0] collects the union definitions and context[1] holds the next free value
	        // index for totals.
	        Object context[] = { mapDefs, 0 };
	        boolean isEqualDefs = equals( toDefs, fromDefs, isDetail );
	        if( !isEqualDefs )
	        {
	            iValueMaps = initIValueMaps( toNValues, fromNValues );
	            
	    		// The two sides are interleaved per position, e.g. to [a,b] and from [b,c] give
	    		// the union [a,b,c], with to mapped to [0,1] and from to [1,2].
	    		int nTo = toDefs.length, nFrom = fromDefs.length, n = Math.max( nTo, nFrom );
	            for( int i = 0; i < n; i++ )
	            {
	            	if( i < nTo )
	            		ensureMergeMap( i, toDefs[i], nTo, javaType, iValueMaps[0], context, isDetail );
	
	            	if( i < nFrom )
	            		ensureMergeMap( i, fromDefs[i], nFrom, javaType, iValueMaps[1], context, isDetail );
	            }
	        }

        	// For equal aggregate lists the map has no aggregates and nValues 0, which
        	// convertTotals treats as no rewrite.
        	if( !isDetail )
        		return new TotalMergeMap( iValueMaps, (Aggregate[])context[0], (Integer)context[1] );

        	// The larger child index is used, since -1 stands for no child table.
        	iChildType = Math.max( toIChildType, fromIChildType );
			if( iValueMaps != null )
			{	// If delta mapping, then collapse both child types
				if( toIChildType != -1 )
					iValueMaps[0][ toIChildType ] = iChildType;
	
				if( fromIChildType != -1 )
					iValueMaps[1][ fromIChildType ] = iChildType;
			}

			mapDefs = (T[])context[0];
    		// The child slot goes after all union attributes, or after the target's attributes
    		// when no union was built.
    		return new DetailMergeMap( iValueMaps, (AttrBinding[])mapDefs,
    				iChildType == -1 ? -1 : (mapDefs != null ? mapDefs.length : toDefs.length) );
    	}
    	
    	/**
    	 * Adds one definition to the union or maps it onto an existing entry with the same target.
    	 */
    	private <T> void ensureMergeMap( int i, T def, int n, Class<T> javaType,
        		int iValueMap[], Object context[], boolean isDetail )
        {
        	T mapDefs[] = (T[])context[0];
        	Integer iValue = (Integer)context[1];
        	
            int index = indexOf( mapDefs, def, isDetail );
            if( index != -1 )
            	if( isDetail )
            	{
        			// For details the position in the definitions array is the value index.
        			iValueMap[i] = index;
            	}
            	else
            	{
    	            setTotalValueMap( (Aggregate)def, ((Aggregate[])mapDefs)[index], iValueMap );
            	}
            else
            {
            	T mapDef;
            	if( isDetail )
            	{
            		mapDef = def;
	            	// A new attribute takes the next union position.
	            	iValueMap[ i ] = mapDefs != null ? mapDefs.length : 0;
            	}
            	else
            	{
            		// Totals get a fresh copy that is renumbered, so the caller's aggregate
            		// definitions are left untouched.
            		mapDef = (T)new Aggregate( (Aggregate)def );
	            	context[1] = iValue = addTotalValueMap( (Aggregate)mapDef, iValue, iValueMap );
            	}
            	
                // The union array is replaced in context so the next call sees it.
                context[0] = mapDefs = ArrayUtil.appendElement(javaType, mapDefs, mapDef );
            }
        }
    	
        /**
         * Gives the copied aggregate, or each of its copied children, the next consecutive value
         * indexes, e.g. starting at 2 with children at old indexes 4 and 5 gives map[4]=2 and
         * map[5]=3, renumbers them 2 and 3, and returns 4.
         */
        private int addTotalValueMap( Aggregate aggregate, int iValue, int iValueMap[] )
    	{
            if( aggregate.aggregates != null )
            {
	            int n = aggregate.aggregates.length;
	            Aggregate aggregates[] = new Aggregate[n];
	        	for( int i = 0; i < n; i++ )
	        	{
	    			Aggregate childAggregate =
	    					aggregates[i] = new Aggregate( aggregate.aggregates[i] );
	                iValueMap[ childAggregate.iValue ] = iValue;
	                childAggregate.iValue = iValue++;
	        	}

	        	aggregate.aggregates = aggregates;
            }
            else
            {
                iValueMap[ aggregate.iValue ] = iValue;
            	aggregate.iValue = iValue++;
            }
            
        	return iValue;
    	}

    	/**
    	 * Maps this side's value indexes onto those of the matching union aggregate; compound
    	 * children are paired by position, so both must have the same number of children.
    	 */
    	private <T> void setTotalValueMap( Aggregate toDef, Aggregate def, int iValueMap[] )
        {
        	// Compound aggregates are mapped child by child, others by their single value
    		Aggregate toChildAggregates[] = toDef.aggregates;
        	if( toChildAggregates != null )
        	{
    			Aggregate childAggregates[] = def.aggregates;
    			int n = childAggregates.length;
        		for( int i = 0; i < n; i++ )
    	            iValueMap[ toChildAggregates[i].iValue ] = childAggregates[i].iValue;

            	return;
        	}
        	
            iValueMap[ toDef.iValue ] = def.iValue;
        }
        
        /**
         * Sized by each side's value count; -1 marks indexes not yet mapped.
         */
        private int[][] initIValueMaps( int toNValues, int fromNValues )
        {
            int iValueMaps[][] = { new int[toNValues], new int[fromNValues] };
            Arrays.fill( iValueMaps[0], -1 );
            Arrays.fill( iValueMaps[1], -1 );
            
            return iValueMaps;
        }
    	
        /**
         * Two lists are equal when they have the same length and the same targets in the same
         * order; other binding fields are not compared.
         */
        private boolean equals( Object toDef, Object fromDef, boolean isDetail )
        {
        	return
        			isDetail
        			? equals( (SQLToJSONBinding.AttrBinding[])toDef, (SQLToJSONBinding.AttrBinding[])fromDef )
        			: equals( (SQLToJSONBinding.Aggregate[])toDef, (SQLToJSONBinding.Aggregate[])fromDef );
        }

        private boolean equals( SQLToJSONBinding.AttrBinding toAttrBindings[], SQLToJSONBinding.AttrBinding fromAttrBindings[] )
        {
            if( toAttrBindings.length != fromAttrBindings.length )
                return false;

        	for( int i = 0, n = toAttrBindings.length; i < n; i++ )
                if( !toAttrBindings[i].target.equals( fromAttrBindings[i].target ) )
                    return false;
            
            return true;
        }

    	private boolean equals( SQLToJSONBinding.Aggregate toAggregates[], SQLToJSONBinding.Aggregate fromAggregates[] )
        {
            if( toAggregates.length != fromAggregates.length )
                return false;

        	for( int i = 0, n = toAggregates.length; i < n; i++ )
                if( !toAggregates[i].target.equals( fromAggregates[i].target ) )
                    return false;
            
            return true;
        }
    	
        /**
         * Finds a definition by target name; a null union, as on the first call, yields -1.
         */
        private int indexOf( Object defs, Object def, boolean isDetail )
        {
        	return isDetail
        			? indexOf( (SQLToJSONBinding.AttrBinding[])defs, (SQLToJSONBinding.AttrBinding)def )
        			: indexOf( (SQLToJSONBinding.Aggregate[])defs, (SQLToJSONBinding.Aggregate)def );
        }

        private int indexOf( SQLToJSONBinding.AttrBinding values[], SQLToJSONBinding.AttrBinding value )
        {
            if( values == null )
                return -1;
            
            for( int i = 0, n = values.length; i < n; i++ )
                if( values[i].target.equals( value.target ) )
                    return i;
            
            return -1;
        }

        private int indexOf( SQLToJSONBinding.Aggregate values[], SQLToJSONBinding.Aggregate value )
        {
            if( values == null )
                return -1;
            
            for( int i = 0, n = values.length; i < n; i++ )
                if( values[i].target.equals( value.target ) )
                    return i;
            
            return -1;
        }
    }
}
