/*
 * Holds the state of one DAO query request: the result entity name, a distinct flag, paging given
 * either as numbers or as parameter names, selected paths, id values, filter parameters, joins,
 * order and group items, SET parameters for updates, and a lock mode. Each list field starts as a
 * shared static empty sentinel. The ensure methods swap that sentinel for a fresh ArrayList on the
 * first single-item add, while the bulk add methods adopt the caller's list outright. Parameters
 * are either SimpleParm values or nested criteria, and setInternalParmValues walks them
 * depth-first to build positional bind values. The copy constructors duplicate each list so that a
 * copy can change without touching its source.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.persistence.LockModeType;

/**
 * Base class for DAO Requests
 * All DAO Requests should extend from this class to be used by DAO Layer.
 * 
 */
public class DAORequest {

	public static final String COUNT = "count(*)";
    /**
     * Suffix appended by coalesce(String[]) after the comma-joined names.
     */
    public static final String COALESCE = "coalesce";
    
    public static final String EXTERNAL_PARAM_PREFIX = "$";
    public static final String EXTERNAL_PARAM_PREFIX_TO_LOWER = "$$";
    public static final String LIKE_VALUE_PREFIX = "^!!@$$##56**";
    
	public static final int KEY_INDEX = 0;
    public static final int VALUE_INDEX = 1;

    /**
     * Shared empty sentinels that every new request points at. Fields are tested against them by
     * identity (==), so an equal but distinct empty list counts as already set. No element may
     * ever be added to one of these, because all requests share the same instance.
     */
    protected static final String[] EMPTY_STRING_ARRAY = {};
    protected static final List<String> EMPTY_STRING_LIST = new ArrayList<String>(0);
    public static final List<Parm> EMPTY_QUERY_PARAMS = new ArrayList<Parm>(0);
    public static final List<SimpleParm> EMPTY_QUERY_SIMPLE_PARAMS = new ArrayList<SimpleParm>(0);
    public static final List<Join> EMPTY_QUERY_JOINS = new ArrayList<Join>(0);
    public static final List<OrderItem> EMPTY_QUERY_ORDER_ITEMS = new ArrayList<OrderItem>(0);
    public static final List<GroupItem> EMPTY_QUERY_GROUP_ITEMS = new ArrayList<GroupItem>(0);
    public static final List<String> EMPTY_STRINGS = new ArrayList<String>(0);
    /**
     * Marker meaning no typed value was given, kept distinct from an explicit null.
     * setInternalParmValues turns it into null, and SimpleParm accepts only this marker when the
     * value is a path name.
     */
    public static final Object NONE_VALUE = new Object();
	
	public static final String START_DELIMITER = "'$S!D#'";
    public static final String END_DELIMITER = "'$E!D#'";
    public static final String START_PLACEHOLDER = "$P!H#";
    public static final String END_PLACEHOLDER = "$";
    
    /** Type of entity selected by the Query. */
    private String resultEntityName;
    
    /** distinct key word in SQL? */
    private boolean isDistinct;
    
    private String topParamName;
    /**
     * -1 means no limit has been set; toString prints the limit only when it differs from -1.
     */
    protected int maxResults = -1;
    private String skipParamName;
    private boolean isUseSkipParamForMaxResultsOnly;
    protected int firstResult = 0;
    protected List<String> selectPathNames = EMPTY_STRING_LIST;
    private String[] idValues = EMPTY_STRING_ARRAY;
    protected List<Parm> parameters = EMPTY_QUERY_PARAMS;
    protected List<Join> joins = EMPTY_QUERY_JOINS;
    protected List<OrderItem> orderItems = EMPTY_QUERY_ORDER_ITEMS;
    protected List<GroupItem> groupItems = EMPTY_QUERY_GROUP_ITEMS;
    /**
     * Assignments for UPDATE queries, kept apart from the filter parameters and bound through
     * getInternalParmValues(true).
     */
    protected List<SimpleParm> setParameters = EMPTY_QUERY_SIMPLE_PARAMS;
    private LockModeType lockModeType;
    protected boolean isBuildSelectClause;
    private boolean isFilterOptionsSet;
    /**
     * When true, the protected addParameter overloads write to setParameters instead of
     * parameters. init does not copy this flag.
     */
    protected boolean isUpdate;
    
	/**
	 * Builds a compact debug form using short tags. For example, with resultEntityName holding
	 * Order and maxResults 10 it gives "[Order m:10]". Fields still at their defaults are left
	 * out.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder("[");
		if (resultEntityName != null) {
			b.append(resultEntityName);
		}
		if (isDistinct) {
			b.append(" d:").append(isDistinct);
		}
		if (topParamName != null) {
			b.append("tn:").append(topParamName);
		}
		if (maxResults != -1) {
			b.append(" m:").append(maxResults);
		}
		if (skipParamName != null) {
			// A trailing "*" before the colon shows that isUseSkipParamForMaxResultsOnly is set.
			b.append("sn" + (isUseSkipParamForMaxResultsOnly ? "*:" : ":")).append(skipParamName);
		}
		if (firstResult != 0) {
			b.append(" f:").append(firstResult);
		}
		// Select paths are printed only when the select clause flag is on, even if the list holds
		// names.
		if (isBuildSelectClause) {
			append(" s:", selectPathNames, b);
		}
		if (idValues != null && idValues.length > 0) {
			b.append(" i:").append(Arrays.toString(idValues));
		}
		// Filter parameters carry no tag. A SimpleParm prints itself as (name:value), optionally
		// prefixed by "or".
		append("", parameters, b);
		append(" j:", joins, b);
		append(" o:", orderItems, b);
		append(" u:", setParameters, b);
		if (lockModeType != null) {
			// Printed as the enum ordinal, not the enum name.
			b.append(" l:").append(lockModeType.ordinal());
		}
		return b.append("]").toString();
	}

    /**
     * Creates a copy of the given request.
     */
    protected DAORequest(DAORequest from) {
		// The name is copied as is, without passing through setResultEntityName again.
		this.resultEntityName = from.resultEntityName;
		init(from);
	}

    /**
     * Creates a copy of the given request selecting the given type.
     */
	protected DAORequest(MetamodelHelper.DomTypeExt domType, DAORequest from) {
		// The type name of domType is assigned directly, bypassing canonicalization.
		this.resultEntityName = domType.typeName;
		init(from);
	}

	/**
	 * Leaves the name null and every list at its sentinel.
	 */
	protected DAORequest() {
	}
	
	protected DAORequest(String resultEntityName) {
    	setResultEntityName(resultEntityName);
	}

	/**
	 * Copies every list into a new ArrayList, so the list objects are separate but the Parm, Join
	 * and other elements are shared. A null source list stays null. Because even an empty copied
	 * list is no longer the sentinel, a later addParameters on the copy appends to it rather than
	 * adopting the caller's list.
	 */
	private void init(DAORequest from) {

		this.isDistinct = from.isDistinct;
		this.topParamName = from.topParamName;
		this.maxResults = from.maxResults;
		this.skipParamName = from.skipParamName;
		this.isUseSkipParamForMaxResultsOnly = from.isUseSkipParamForMaxResultsOnly;
		this.firstResult = from.firstResult;
		this.selectPathNames = from.selectPathNames != null ? new ArrayList<String>(from.selectPathNames) : null;
		this.idValues = from.idValues != null ? Arrays.copyOf(from.idValues, from.idValues.length) : null;
		this.parameters = from.parameters != null ? new ArrayList<Parm>(from.parameters) : null;
		this.joins = from.joins != null ? new ArrayList<Join>(from.joins) : null;
		this.orderItems = from.orderItems != null ? new ArrayList<OrderItem>(from.orderItems) : null;
		this.groupItems = from.groupItems != null ? new ArrayList<GroupItem>(from.groupItems) : null;
		this.setParameters = from.setParameters != null ? new ArrayList<SimpleParm>(from.setParameters) : null;
		this.lockModeType = from.lockModeType;
		this.isBuildSelectClause = from.isBuildSelectClause;
		this.isFilterOptionsSet = from.isFilterOptionsSet;
	}

	protected <T extends IEntity> DAORequest(Class<T> resultEntityType) {
    	// Resolves the entity class to its dom type name, then canonicalizes it through
    	// setResultEntityName.
    	setResultEntityName(MetamodelHelper.getDomType(resultEntityType).typeName);
    }

	public String getResultEntityName() {
		return resultEntityName;
	}

	public void setResultEntityName(String resultEntityName) {
		this.resultEntityName = PathNameUtil.getCanonicalName(resultEntityName);
	}
	
    public String[] getIdValues() {
        return idValues;
    }

    /**
     * The array is stored as given, not copied.
     */
    public void setIdValues(String[] idValues) {
        this.idValues = idValues;
    }
    
	public List<Parm> getParameters() {
		return parameters;
	}

	/**
	 * The given list is used directly, so later adds mutate the caller's list. Passing null leaves
	 * parameters null, and a later add would then fail.
	 */
	public DAORequest setParameters(List<Parm> parameters) {
		this.parameters = parameters;
		return this;
	}

	/**
	 * A null argument is ignored. While parameters is still the sentinel, the argument list itself
	 * is adopted; otherwise its elements are appended.
	 */
	public DAORequest addParameters(List<Parm> parameters) {
		if (parameters != null) {
			if (this.parameters == EMPTY_QUERY_PARAMS) {
				this.parameters = parameters;
			} else {
				this.parameters.addAll(parameters);
			}
		}
		return this;
	}

	/**
	 * Resets to the sentinel rather than clearing, so a previously adopted caller list keeps its
	 * contents.
	 */
	public DAORequest clearParameters() {
		this.parameters = EMPTY_QUERY_PARAMS;
		return this;
	}
	
	public void addParameter(Parm parm) {
		ensureParameters();
		parameters.add(parm);
	}

	/**
	 * Without a typed value, NONE_VALUE is stored and later bound as null.
	 */
	protected void addParameter(String pathName, String value) {
		addParameter(pathName, value, NONE_VALUE, false);
	}

	protected void addParameter(String pathName, String value, Object typedValue) {
		addParameter(pathName, value, typedValue, false);
	}

	protected void addParameter(String pathName, String value, Object typedValue, boolean isValuePathName) {
		addParameter(pathName, value, typedValue, isValuePathName, false);
	}

    /**
     * The path name is canonicalized before storage. In update mode the parameter becomes a SET
     * assignment; otherwise it becomes a filter condition.
     */
    protected void addParameter(String pathName, String value, Object typedValue, boolean isValuePathName, boolean isOptional) {
		SimpleParm parm = new DAORequest.SimpleParm(PathNameUtil.getCanonicalPathName(pathName), value, typedValue, isValuePathName, isOptional);
		if (isUpdate) {
			ensureSetParameters();
			setParameters.add(parm);
		} else {
			ensureParameters();
			parameters.add(parm);
		}
	}

    protected void addDisjunctiveParameter(String pathName, String value) {
        addDisjunctiveParameter(pathName, value, NONE_VALUE, false);
    }

    protected void addDisjunctiveParameter(String pathName, String value, Object typedValue) {
        addDisjunctiveParameter(pathName, value, typedValue, false);
    }

    /**
     * Disjunctive parameters always go to the filter list, even when isUpdate is true, and they
     * are never optional.
     */
    protected void addDisjunctiveParameter(String pathName,
	                                       String value,
	                                       Object typedValue,
	                                       boolean isValuePathName) {
    	ensureParameters();
		parameters.add(new SimpleParm(PathNameUtil.getCanonicalPathName(pathName),
				                      value,
				                      typedValue,
				                      isValuePathName,
				                      true,
				                      false));
	}

	/**
	 * Removal uses Parm equality. ensureParameters runs first so that the shared sentinel is never
	 * the list being operated on.
	 */
	protected void deleteParameter(Parm parm) {
	    ensureParameters();
		parameters.remove(parm);
	}

	/**
	 * Lazily replaces the sentinel so that add never writes into the shared instance. The same
	 * pattern is repeated for each list below.
	 */
	protected void ensureParameters() {
		if (parameters == EMPTY_QUERY_PARAMS) {
			parameters = new ArrayList<Parm>();
		}
	}

    protected void ensureSetParameters() {
        if (setParameters == EMPTY_QUERY_SIMPLE_PARAMS) {
			setParameters = new ArrayList<SimpleParm>();
		}
    }

	protected void ensureJoins() {
		if (joins == EMPTY_QUERY_JOINS) {
			joins = new ArrayList<Join>();
		}
	}

	protected void ensureOrderItems() {
		if (orderItems == EMPTY_QUERY_ORDER_ITEMS) {
			orderItems = new ArrayList<OrderItem>();
		}
	}

	protected void ensureGroupItems() {
		if (groupItems == EMPTY_QUERY_GROUP_ITEMS) {
			groupItems = new ArrayList<GroupItem>();
		}
	}

    /**
     * Appends typed values in list order, recursing into nested criteria with the same isSetParams
     * flag. For example, parameters [a=5, criteria(b without a typed value), c="x"] append 5,
     * null, "x". A parameter that is neither a criteria parm nor a SimpleParm fails the cast.
     */
    public void setInternalParmValues(List<Object> values, boolean isSetParams) {
		for (Parm parm : isSetParams ? setParameters : parameters) {
            if (parm instanceof Criteria.CriteriaParm) {
                ((Criteria.CriteriaParm) parm).getCriteria().setInternalParmValues(values, isSetParams);
            } else {
                Object typedValue = ((SimpleParm) parm).typedValue;
                values.add(typedValue != NONE_VALUE ? typedValue : null);
            }
		}
	}

	public void setDistinct() {
		this.isDistinct = true;
	}

	public boolean isDistinct() {
		return isDistinct;
	}

    public void setTopParamName(String topParamName) {
        this.topParamName = topParamName;
    }
    
    public String getTopParamName() {
        return topParamName;
    }

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	
	public void setSkipParamName(String skipParamName) {
		this.skipParamName = skipParamName;
    }
    
    public boolean isUseSkipParamForMaxResultsOnly() {
        return isUseSkipParamForMaxResultsOnly;
    }

    public void setUseSkipParamForMaxResultsOnly(boolean isUseSkipParamForMaxResultsOnly) {
        this.isUseSkipParamForMaxResultsOnly = isUseSkipParamForMaxResultsOnly;
    }

    public String getSkipParamName() {
        return skipParamName;
    }

	public int getFirstResult() {
		return firstResult;
	}

	public void setFirstResult(int firstResult) {
		this.firstResult = firstResult;
	}
	
	/**
	 * Empty lists print nothing, and an empty name adds no tag.
	 */
	private void append(String name, List<?> list, StringBuilder b) {
		if (list.size() > 0) {
			if (name.length() > 0) {
			    b.append(name);
			}
			b.append(Arrays.toString(list.toArray()));
		}
	}

	public List<String> getSelectPathNames() {
		return selectPathNames;
	}
	
	/**
	 * While unset, the argument list is adopted without deduplication. Otherwise the names already
	 * present are removed from the argument list itself, and the rest are appended. For example,
	 * existing [a,b] plus argument [b,c] leaves the argument as [c] and the field as [a,b,c].
	 * Unlike addSelectPathName, this does not set the select clause flag.
	 */
	public void addSelectPathNames(List<String> selectPathNames) {
		if (this.selectPathNames == EMPTY_STRING_LIST) {
			this.selectPathNames = selectPathNames;
		} else {
			selectPathNames.removeAll(this.selectPathNames); // Remove duplicates
			this.selectPathNames.addAll(selectPathNames);
		}
	}

    /**
     * Returns the position of the name within the select list. For example, with [a,b], adding b
     * returns 1 and adding c returns 2. The select clause flag is set only when a new name is
     * added.
     */
    public int addSelectPathName(String selectPathName) {
        if (selectPathNames == EMPTY_STRING_LIST) {
        	selectPathNames = new ArrayList<String>();
        }
        int i = selectPathNames.indexOf(selectPathName);
        if (i != -1) {
        	return i;
        }
        selectPathNames.add(selectPathName);
        setBuildSelectClause(true);
        return selectPathNames.size() - 1;
    }

    public boolean isBuildSelectClause() {
        return isBuildSelectClause;
    }

    /**
     * True if this request or any nested criteria parameter, at any depth, needs a select clause.
     */
    public boolean isBuildSelectClauseExt() {
        if (isBuildSelectClause) {
            return true;
        }
        for (Parm parm : parameters) {
            if (parm instanceof Criteria.CriteriaParm && ((Criteria.CriteriaParm)parm).getCriteria().isBuildSelectClauseExt()) {
                return true;
            }
        }
        return false;
    }

	public void setBuildSelectClause(boolean isBuildSelectClause) {
		this.isBuildSelectClause = isBuildSelectClause;
	}

	public List<Join> getJoins() {
        return joins;
    }

    /**
     * No duplicate check is made here. Join equality compares only the path names.
     */
    public void addJoin(Join join) {
		ensureJoins();
        joins.add(join);
    }

	public List<OrderItem> getOrderItems() {
        return orderItems;
	}

    /**
     * Same adopt-or-append rule as addParameters, but a null argument is not guarded.
     */
    public void addOrderItems(List<OrderItem> orderItems) {
		if (this.orderItems == EMPTY_QUERY_ORDER_ITEMS) {
			this.orderItems = orderItems;
		} else {
			this.orderItems.addAll(orderItems);
		}
	}

    public void addOrderItem(OrderItem orderItem) {
		ensureOrderItems();
		this.orderItems.add(orderItem);
	}

    public List<GroupItem> getGroupItems() {
        return groupItems;
	}

    /**
     * Same adopt-or-append rule as addOrderItems.
     */
    public void addGroupItems(List<GroupItem> groupItems) {
		if (this.groupItems == EMPTY_QUERY_GROUP_ITEMS) {
			this.groupItems = groupItems;
		} else {
			this.groupItems.addAll(groupItems);
		}
	}

    public void addGroupItem(GroupItem groupItem) {
		ensureGroupItems();
		this.groupItems.add(groupItem);
	}

	public List<SimpleParm> getSETParameters() {
		return setParameters;
	}
	
	/**
	 * Add a SET parameter for UPDATE Queries
	 * 
	 * @param pathName
	 *            e.g. for set o.a.aa.aaa = 'xxx', pathName is 'o.a.aa.aaa'
	 * @param value
	 *            in String
	 */
    public void addSETParameter(String pathName, String value, Object typedValue) {
		// The path name is stored as given, without the canonicalization that addParameter
		// applies, and the value is never treated as a path.
		ensureSetParameters();
		setParameters.add(new SimpleParm(pathName, value, typedValue, false, false));
	}
    
    public LockModeType getLockModeType() {
        return lockModeType;
    }

    public void setLockModeType(LockModeType lockModeType) {
        this.lockModeType = lockModeType;
    }

    public void setFilterOptionsSet(boolean isFilterOptionsSet) {
        this.isFilterOptionsSet = isFilterOptionsSet;
    }
    
    public boolean isFilterOptionsSet() {
        return isFilterOptionsSet;
    }

    /**
     * Returns a fresh list filled by setInternalParmValues, so each call is independent.
     */
    public List<Object> getInternalParmValues(boolean isSetParams) {
        List<Object> values = new ArrayList<Object>();
        setInternalParmValues(values, isSetParams);
        return values;
    }
    
    /**
     * Joins the names with commas and drops every space. For example, {"a","b"} gives "[a, b]",
     * which becomes "a, b", then "a,b", then "a,b.coalesce". Spaces inside a name are removed as
     * well.
     */
    public static String coalesce(String[] names) {
        String s = Arrays.toString(names);
		return new StringBuilder(s.substring(1, s.length() - 1).replace(" ", "")).append(".").append(COALESCE).toString();
    }

    //-----------------------------------------------------------------------------
    
    /**
     * Common base of query parameters.
     */
    public static abstract class Parm {

        /**
         * Whether the condition may be left out; it is fixed at construction.
         */
        private final boolean isOptional;

        protected Parm(boolean isOptional) {
            this.isOptional = isOptional;
        }

        public boolean isOptional() {
            return isOptional;
        }
    }

    /**
     * A named condition or assignment with a string value and an optional typed value used for
     * binding. It is disjunctive only when built through the six-argument constructor.
     */
    public static class SimpleParm extends Parm {

        private final String name;
        private final String value;
        private final Object typedValue;
        private boolean isDisjunctive;
        private final boolean isValuePathName;

        public SimpleParm(String name, String value, boolean isOptional) {
            this(name, value, DAORequest.NONE_VALUE, false, isOptional);
        }

        public SimpleParm(String name, String value, Object typedValue, boolean isValuePathName, boolean isOptional) {
            super(isOptional);
            // A null name is rejected before any field is set.
            if (name == null) {
                throw new DAOException("Name is not specified");
            }
            this.name = name;
            this.value = value;
            this.typedValue = typedValue;
            this.isValuePathName = isValuePathName;
            // A value that is a path name must not carry a typed value; any typed value other than
            // NONE_VALUE throws.
            if (isValuePathName && typedValue != NONE_VALUE) {
                throw new DAOException("Typed value for pathName");
            }
        }

        public SimpleParm(String name, String value, Object typedValue, boolean isValuePathName,
                boolean isDisjunctive, boolean isOptional) {
            this(name, value, typedValue, isValuePathName, isOptional);
            this.isDisjunctive = isDisjunctive;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public boolean isValuePathName() {
            return isValuePathName;
        }

        public Object getTypedValue() {
            return typedValue;
        }

        public boolean isDisjunctive() {
            return isDisjunctive;
        }

        /**
         * Prints "(name:value)", prefixed with "or" when the parameter is disjunctive.
         */
        public String toString() {
            StringBuilder b = new StringBuilder();
            if (isDisjunctive) {
                b.append("or");
            }
            return b.append("(").append(name).append(":").append(value).append(")").toString();
        }
    }

    /**
     * A join over a chain of path names with a join type, which may be null.
     */
    public static class Join {

        private final String[] pathNames;
		private final QueryBuilder.JoinType joinType;

        public Join(String[] pathNames, QueryBuilder.JoinType joinType) {
            this.pathNames = pathNames;
			this.joinType = joinType;
        }

        public String[] getPathNames() {
            return pathNames;
        }

        public String toString() {
            String s = Arrays.toString(pathNames);
            // A null or INNER type prints only the paths. Any other type has its enum name
            // appended directly, with no separator.
            return joinType == null || joinType == QueryBuilder.JoinType.INNER ? s : s + joinType.name();
        }

	/**
	 * Hash and equality use only pathNames, so two joins that differ only in type are equal.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(pathNames);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Join other = (Join) obj;
		if (!Arrays.equals(pathNames, other.pathNames)) {
			return false;
		}
		return true;
	}

	public QueryBuilder.JoinType getJoinType() {
	    return joinType;
	}
    }

    /**
     * An ordering on one attribute path; toString marks descending order with a trailing "-".
     */
    public static class OrderItem {

        private final String attrPathName;
        private final boolean isAscending;

        public OrderItem(String attrPathName, boolean isAscending) {
            this.attrPathName = attrPathName;
            this.isAscending = isAscending;
        }

        public String getAttrPathName() {
            return attrPathName;
        }

        public boolean isAscending() {
            return isAscending;
        }

        public String toString() {
            return isAscending ? attrPathName : attrPathName + "-";
        }
    }

	/**
	 * A grouping on one attribute path, printed as the path alone.
	 */
	public static class GroupItem {

		private final String attrPathName;

		public GroupItem(String attrPathName) {
			this.attrPathName = attrPathName;
		}

		public String getAttrPathName() {
			return attrPathName;
		}

		public String toString() {
			return attrPathName;
		}
	}
}
