/*
 * Builds JPQL text from a DAO request. Each clause (select, from, where, group by, order by,
 * update, set) is kept in its own StringBuilder and stitched together by composeSelectQuery or
 * composeUpdateQuery. The constructor puts the result entity in the from-node list, unless a join
 * already ends at it, and then resolves the criteria joins. Those joins are first topologically
 * ordered and then tried under looser and looser rules, the last of which throws. Callers then add
 * selections, conditions, criteria groups, ordering and grouping, and each clause's has/isFirst
 * flags decide when keywords and separators are written. getInstance returns QueryBuilderExt for
 * parameterized queries; this class inlines values as literals.
 */
package com.syvitra.framework.runtime.jpqlgen;

import com.syvitra.framework.common.util.DateFormatUtil;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.Criteria.CriteriaParm;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.dao.DAORequest.Join;
import com.syvitra.framework.runtime.dao.DAORequest.Parm;
import com.syvitra.framework.runtime.dao.DAORequestValidator;
import com.syvitra.framework.runtime.dao.GETRequest;
import com.syvitra.framework.runtime.dao.Params;
import com.syvitra.framework.runtime.dao.Params.ParamCategory;
import com.syvitra.framework.runtime.dom.tree.DOMNode;
import com.syvitra.framework.runtime.dom.tree.DOMNode.NodeType;
import com.syvitra.framework.runtime.dom.tree.DOMNodeFactory;
import com.syvitra.framework.runtime.dom.tree.EntityNode;
import com.syvitra.framework.runtime.meta.DomNavigationHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.TransientAssociation;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.context.IContext;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.dao.Enums.DateFunction;
import com.syvitra.framework.runtime.shared.dao.Enums.LogicalOp;
import com.syvitra.framework.runtime.shared.dao.Enums.Op;
import com.syvitra.framework.runtime.shared.dao.Enums.Period;
import com.syvitra.framework.runtime.shared.dao.Enums.StringFunction;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil.SimpleType;
import com.syvitra.framework.runtime.util.TopologicalSortUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import javax.persistence.metamodel.Attribute;

public class QueryBuilder {

	private static final String SELECT  = "select ";
	private static final String DISTINCT  = " distinct ";
	private static final String FROM = " from ";
	private static final String WHERE = " where ";
	private static final String DESCENDING = " desc";
	private static final String ORDER_BY = " order by ";
	private static final String GROUP_BY = " group by ";
	private static final String UPDATE = " update ";
	private static final String DELETE = " delete ";
	private static final String SET = " set ";
	private static final String EQUAL = " = ";
	private static final String EQUAL_PARM = " = :";
	private static final String JOIN = " join ";

	/**
	 * Each constant's queryName is the keyword text that addFrom writes in front of a joined
	 * attribute node.
	 */
	public enum JoinType {
		INNER(" join "), LEFT(" left join "), RIGHT(" right join "), OUTER(" outer join ");

		private String queryName;

		private JoinType(String queryName) {
			this.queryName = queryName;
		}
	}

	/**
	 * Offset just past " where ", used by addCondition to insert a condition first and by
	 * endCriteria to cut back to a bare where.
	 */
	private static final int WHERE_LENGTH = WHERE.length();

	/**
	 * Empty list passed as the typed value of an ancestor restriction in addAncestorCondition.
	 */
	private static final List<?> LIST_STUB = new ArrayList<Object>();
	/**
	 * Static, so it applies to every builder in the process; when true, inner joins are resolved
	 * as cross joins (see isUseCrossJoin).
	 */
	private static boolean IS_USE_CROSS_JOINS;
	/**
	 * Set for nested builders so that incrementRequestParmOrder advances the root builder's
	 * counter rather than this one.
	 */
	protected QueryBuilder parentQueryBuilder;

	private final String resultEntityName;
	/**
	 * Padded with spaces so that getQuery(String) only replaces the simple class name where it
	 * stands as a whole token.
	 */
	private final String resultJavaTypeName;
	private final DOMNodeFactory nodeFactory;

	private final List<String> entityNames = new ArrayList<String>();
	/**
	 * Index 0 is the root node (getRootNode); list order is the order addFrom writes; entries are
	 * unique by equals, as enforced by addFromNode.
	 */
	private final List<DOMNode> fromNodes = new ArrayList<DOMNode>();

	/**
	 * Distinct select expressions, compared case-insensitively; a node's position in the select
	 * row is its index here.
	 */
	private final List<String> selectList = new ArrayList<String>();

	private final StringBuilder selectClause = new StringBuilder();
	private final StringBuilder fromClause = new StringBuilder();
	private final StringBuilder whereClause = new StringBuilder();
	private final StringBuilder orderByClause = new StringBuilder();
	private final StringBuilder groupByClause = new StringBuilder();
	private final StringBuilder updateClause = new StringBuilder();
	private final StringBuilder setClause = new StringBuilder();
	private final StringBuilder query = new StringBuilder();
	/**
	 * Counts selected DOM nodes; this differs from selectList.size() because one node can map to
	 * several expressions and several nodes can share one.
	 */
	private int nSelected;
	private boolean isInsertOmitted;
	private boolean isDistinct;
	private boolean hasSelectClause;
	private boolean isFirstSelected;
	private boolean hasFromClause;
	private boolean isFirstFrom;
	private boolean hasWhereClause;
	private boolean isFirstWhere;
	private boolean hasOrderByClause;
	private boolean hasGroupByClause;
	private boolean isFirstOrderBy;
	private boolean isFirstGroupBy;
	private boolean hasSetClause;
	private boolean isFirstSet;
	private boolean hasAggregateFunction;

	/**
	 * Collects range bounds for a single path; replaced when the path changes and cleared by
	 * generateRange.
	 */
	RangeHelper rangeHelper;

	private IContext context;

	/**
	 * Shared state across the resolve* methods: the node resolved last. resolveAnotherJoinPathName
	 * and resolveAnotherJoinName navigate from it, and resolveJoin resets it for each join.
	 */
	private DOMNode previousNode;

	/**
	 * Set by resolveAsCrossJoin so that resolveAnotherJoinName does not add the cross-joined node
	 * a second time with a join type.
	 */
	private boolean isCrossJoin;
	protected int requestParmOrder;
	private boolean isBuildSelectClause;

	public static void setUseCrossJoins(boolean isUseCrossJoins) {
		IS_USE_CROSS_JOINS = isUseCrossJoins;
	}

	/**
	 * The order matters: the node factory needs this builder, and the result entity node must be
	 * added before the joins so that it becomes the root at index 0. If a join ends at the result
	 * entity, the root is instead created by addRootNode while the joins are resolved.
	 */
	protected QueryBuilder(DAORequest request, String resultNameSuffix, boolean isInsertOmitted) {
		this.nodeFactory = new DOMNodeFactory(request, this);
		this.isInsertOmitted = isInsertOmitted;
		this.resultEntityName = request.getResultEntityName();
		this.resultJavaTypeName = " " + MetamodelHelper.getEntityType(resultEntityName).type.getJavaType().getSimpleName() + " ";
		List<Join> joins = getJoins(request);
		if(!isJoinedResultEntity(joins)) {
			fromNodes.add(resultNameSuffix == null ? nodeFactory.createEntityNode(resultEntityName) : nodeFactory.createEntityNode(resultEntityName + resultNameSuffix, resultEntityName));
		}
		resolveJoins(joins);
	}

	/**
	 * True when the text after the last dot of a join's last path name equals the result entity
	 * name.
	 */
	private boolean isJoinedResultEntity(List<Join> joins) {
		for(Join join : joins) {
			if(resultEntityName.equals(getLastJoined(join))) {
				return true;
			}
		}
		return false;
	}

	public void setParent(QueryBuilder parentQueryBuilder) {
		this.parentQueryBuilder = parentQueryBuilder;
	}

	public DOMNodeFactory getNodeFactory() {
		return nodeFactory;
	}

	public String getQuery() {
		return query.toString();
	}

	/**
	 * Example: with resultJavaTypeName " Customer " and an argument "CustomerDto", every "
	 * Customer " in the query becomes " CustomerDto "; null returns the query unchanged.
	 */
	public String getQuery(String resultJavaTypeName) {
		return resultJavaTypeName != null ? query.toString().replace(this.resultJavaTypeName, " " + resultJavaTypeName + " ") : query.toString(); 
	}

	/**
	 * Only Criteria requests contribute joins; any other request yields an empty, already ordered
	 * list.
	 */
	private List<Join> getJoins(DAORequest request) {
		List<Join> joins = new ArrayList<Join>();
		if(request instanceof Criteria) {
			addCriteriaJoins((Criteria) request, joins);
		}
		return orderJoins(joins);
	}

	/**
	 * Lists of fewer than two joins need no ordering. For i before j, a dependency (j, i) is
	 * recorded when join j ends at the entity that join i starts from. Example: joins ["b.c"] and
	 * ["a.b"]: i=0 starts at "b", j=1 ends at "b", so addAdjacent(1, 0).
	 */
	private List<Join> orderJoins(List<Join> joins) {
		int n = joins.size();
		if(n < 2) {
			return joins;
		}
		TopologicalSortUtil sort = new TopologicalSortUtil(n);
		for(int i = 0; i < n; ++i) {
			Join join1 = joins.get(i);
			String first = getFirstJoined(join1);
			for(int j = i + 1; j < n; ++j) {
				Join join2 = joins.get(j);
				if(getLastJoined(join2).equals(first)) {
					sort.addAdjacent(j, i);
				}
			}
		}
		sort.sort();
		List<Join> resultJoins = new ArrayList<Join>();
		for(Integer i : sort.getOrder()) {
			resultJoins.add(joins.get(i));
		}
		return resultJoins;
	}

	/**
	 * Text before the first dot of the first path name, e.g. "a.b" gives "a"; a name without a dot
	 * is returned whole.
	 */
	private String getFirstJoined(Join join) {
		String pathName = join.getPathNames()[0];
		return pathName.contains(".") ? pathName.substring(0, pathName.indexOf(".")) : pathName;
	}

	/**
	 * Text after the last dot of the last path name, e.g. ["a.b", "c.d"] gives "d".
	 */
	private String getLastJoined(Join join) {
		String[] pathNames = join.getPathNames();
		String pathName = pathNames[pathNames.length - 1];
		return pathName.contains(".") ? pathName.substring(pathName.lastIndexOf(".") + 1) : pathName;
	}

	/**
	 * Recursively gathers the joins of nested criteria. Joins already in the list (by equals) are
	 * not added again. Nested criteria used as IN subqueries are skipped, because addIn generates
	 * them as their own query.
	 */
	private void addCriteriaJoins(Criteria criteria, List<Join> joins) {
		List<Join> criteriaJoins = criteria.getJoins();
		if(!criteriaJoins.isEmpty()) {
			List<Join> tmpCriteriaJoins = new ArrayList<Join>(criteriaJoins);
			tmpCriteriaJoins.removeAll(joins);
			joins.addAll(tmpCriteriaJoins);
		}
		for(Parm parm : criteria.getParameters()) {
			if((parm instanceof Criteria.CriteriaParm) && !((Criteria.CriteriaParm) parm).isIn()) {
				addCriteriaJoins(((Criteria.CriteriaParm) parm).getCriteria(), joins);
			}
		}
	}

	/**
	 * Four passes, from strict to lenient: plain navigation; inserted omitted joins (only when
	 * isInsertOmitted); in-path cross joins; any cross join, throwing if something is still
	 * unresolved. Resolved joins are removed from the list, so later passes retry only the rest.
	 */
	public void resolveJoins(List<Join> joins) {
		if(resolveJoins(joins, false, false, false, false, false)) {
			return;
		}
		if(isInsertOmitted && resolveJoins(joins, isInsertOmitted, isInsertOmitted, false, false, false)) {
			return;
		}
		if(resolveJoins(joins, isInsertOmitted, isInsertOmitted, true, false, false)) {
			return;
		}
		resolveJoins(joins, isInsertOmitted, isInsertOmitted, true, true, true);
	}

	/**
	 * Each sweep resolves at most one join and then restarts. The break is needed because the list
	 * is modified inside the loop. Resolution stops when the list is empty or a full sweep
	 * resolves nothing.
	 */
	private boolean resolveJoins(List<Join> joins, boolean isInsertOmitted, boolean isInsertOmittedJoins, boolean isAllowInPathCrossJoins, boolean isAllowCrossJoins, boolean isExceptionWhenFailed) {
		boolean isResolved = true;
		while(isResolved && !joins.isEmpty()) {
			isResolved = false;
			for(Join join : joins) {
				if(resolveJoin(join, isInsertOmitted, isInsertOmittedJoins, isAllowInPathCrossJoins, isAllowCrossJoins, isExceptionWhenFailed)) {
					isResolved = true;
					joins.remove(join);
					break;
				}
			}
		}
		if(!isResolved) {
			if(!isExceptionWhenFailed) {
				return false;
			}
			StringBuilder b = new StringBuilder();
			for(Join join : joins) {
				b.append(Arrays.toString(join.getPathNames()));
			}
			throw new DAOException("Failed to resolve joins  " + b.toString());
		}
		return true;
	}

	/**
	 * Each path name is tried as the starting side. When it resolves, the other name (index 1 - i)
	 * is resolved relative to previousNode, so a join holds one or two path names. A single-name
	 * join is resolved once its name is.
	 */
	private boolean resolveJoin(Join join, boolean isInsertOmitted, boolean isInsertOmittedJoins, boolean isAllowInPathCrossJoins, boolean isAllowCrossJoins, boolean isExceptionWhenFailed) {
		previousNode = null;
		String[] joinPathNames = join.getPathNames();
		// allow xxx.yyy and yyy.xxx
		int n = joinPathNames.length;
		for(int i = 0; i < n; ++i) {
			String pathName = resolveJoinPathName(joinPathNames[i], null, isInsertOmitted, isInsertOmittedJoins, isAllowInPathCrossJoins, isAllowCrossJoins, isExceptionWhenFailed, join.getJoinType());
			if(pathName != null) {
				boolean isResolved = joinPathNames.length == 1 || resolveAnotherJoinPathName(pathName, joinPathNames[1 - i], isInsertOmitted, isInsertOmittedJoins, isAllowInPathCrossJoins, isAllowCrossJoins, isExceptionWhenFailed, join.getJoinType());
				if(isResolved) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * addRootNode may use the first name as the root entity; null means only that entity was
	 * named. Paths already present among the from nodes are returned straight away. Otherwise each
	 * position is tried from previousNode or from every from node; only the last position may
	 * throw.
	 */
	private String resolveJoinPathName(String joinPathName, DOMNode previousNode, boolean isInsertOmitted, boolean isInsertOmittedJoins, boolean isAllowInPathCrossJoins, boolean isAllowCrossJoins, boolean isExceptionWhenFailed, JoinType joinType) {

		String[] names = addRootNode(joinPathName.split("\\."));
		int nFromNodes = getFromNodes().size();
		if(names == null) {
			return null;
		}

		DOMNode node = checkResolvedJoinPathName(names);
		if(node != null) {
			String lastName = names[names.length - 1];
			this.previousNode = node;
			return lastName;
		}
		int n = names.length;
		for(int i = 0; i < n; ++i) {
			if(previousNode != null) {
				String pathName = resolveJoinName(names, i, previousNode, isInsertOmitted, isInsertOmittedJoins, isAllowInPathCrossJoins, isAllowCrossJoins, isExceptionWhenFailed && i == n - 1, joinType);
				if(pathName != null) {
					return pathName;
				}
			} else {
				// try every from node; the first one that resolves wins
				int iFromNode = 0;
				// Copied because resolveJoinName adds from nodes while this loop iterates.
				List<DOMNode> fromNodes = new ArrayList<DOMNode>(getFromNodes());
				for(DOMNode fromNode : fromNodes) {
					String pathName = resolveJoinName(names, i, fromNode, isInsertOmitted, isInsertOmittedJoins, isAllowInPathCrossJoins, isAllowCrossJoins, isExceptionWhenFailed && i == n - 1 && iFromNode++ == nFromNodes, joinType);
					if(pathName != null) {
						return pathName;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only positions 0 and 1 must be matched, possibly by different from nodes, and the node
	 * matching the last name is returned. Example: names ["a","b"] with from nodes A (type a) and
	 * B (attribute b) returns B. A single name never clears bit 1, so it is never reported here.
	 */
	private DOMNode checkResolvedJoinPathName(String[] names) {
		DOMNode lastNode = null;
		// only the first two names have to be found among the from nodes
		BitSet isNotResolved = new BitSet(names.length);
		isNotResolved.set(0, 2);
		for(DOMNode fromNode : getFromNodes()) {
			int n = names.length;
			for(int i = 0; i < n; ++i) {
				if(isNotResolved.get(i)) {
					DOMNode node = getExistingNodeForJoinName(names[i], fromNode);
					if(node != null) {
						isNotResolved.set(i, false);
						if(i == names.length - 1) {
							lastNode = node;
						}
						if(isNotResolved.isEmpty()) {
							return lastNode;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * If the first side resolved to an attribute (e.g. t.p), the other side's first name becomes a
	 * new from node and an equality condition ties the two paths instead of a navigation.
	 */
	private boolean resolveAnotherJoinPathName(String firstPathName, String pathName, boolean isInsertOmitted, boolean isInsertOmittedJoins, boolean isAllowInPathCrossJoins, boolean isAllowCrossJoins, boolean isExceptionWhenFailed, JoinType joinType) {
		String[] names = pathName.split("\\.");

		// allow t.p = c.params, where t is a child-entity
		if(DOMNode.NodeType.ATTRIBUTE == previousNode.getNodeType()) {
			addFromNode(getNodeFactory().createNode(names[0], (DOMNode) null, false, true, true, false), joinType);
			addCondition(Enums.LogicalOp.and, firstPathName, Enums.Op.equals, pathName, false);
			return true;
		}

		return resolveJoinPathName(pathName, previousNode, isInsertOmitted, isInsertOmittedJoins, isAllowInPathCrossJoins, isAllowCrossJoins, isExceptionWhenFailed, joinType) != null;
	}

	/**
	 * Resets isCrossJoin, resolves names[i] against fromNode, and for a two-name path resolves the
	 * other name from the resulting node. In-path cross joins are allowed when either cross-join
	 * flag is set.
	 */
	private String resolveJoinName(String[] names, int i, DOMNode fromNode, boolean isInsertOmitted, boolean isInsertOmittedJoins, boolean isAllowInPathCrossJoins, boolean isAllowCrossJoins, boolean isExceptionWhenFailed, JoinType joinType) {
		isCrossJoin = false;
		previousNode = resolveJoinName(names[i], fromNode, isInsertOmittedJoins, isAllowCrossJoins, joinType);
		if(names.length == 1) {
			return previousNode != null ? names[i] : null;
		}
		return previousNode != null ? resolveAnotherJoinName(names, i, isInsertOmitted, isAllowCrossJoins || isAllowInPathCrossJoins, isExceptionWhenFailed, joinType) : null;
	}

	/**
	 * Tries, in order, an existing matching node, then an inserted omitted join (skipped in global
	 * cross-join mode), then a cross join. Only a newly found node is added, with the given join
	 * type.
	 */
	private DOMNode resolveJoinName(String name, DOMNode fromNode, boolean isInsertOmittedJoins, boolean isAllowCrossJoins, JoinType joinType) {
		// an already joined node takes precedence
		DOMNode node = getExistingNodeForJoinName(name, fromNode);

		if(node != null) {
			return node;
		} else if((isUseCrossJoin(joinType) || (node = resolveOmittedJoin(name, fromNode, isInsertOmittedJoins)) == null) && (node = resolveAsCrossJoin(fromNode, name, isAllowCrossJoins)) == null) {
			return null;
		}
		addFromNode(node, joinType);

		return node;
	}

	/**
	 * Matches when the name is either the node's canonical type name or its attribute name.
	 */
	private DOMNode getExistingNodeForJoinName(String name, DOMNode fromNode) {
		return name.equals(fromNode.getCanonicalTypeName()) || name.equals(fromNode.getAttrName()) ? fromNode : null;
	}

	/**
	 * When names[0] resolved first, names[1] is navigated from it. When names[1] resolved first,
	 * the reverse association from its type back to names[0] is looked up and navigated. Global
	 * cross-join mode, or a failed navigation with in-path cross joins allowed, falls back to a
	 * cross join.
	 */
	private String resolveAnotherJoinName(String[] names, int iName, boolean isInsertOmitted, boolean isAllowInPathCrossJoins, boolean isExceptionWhenFailed, JoinType joinType) {
		String pathName = null;
		DOMNode node = null;
		if(!isUseCrossJoin(joinType)) {
			if(iName == 0) {
				pathName = names[1];
				node = getNodeFactory().createNodePath(pathName, previousNode, false, true, isInsertOmitted, isExceptionWhenFailed);
			} else {
				String reverseAssociationName = MetamodelHelper.getAssociationName(previousNode.getCanonicalTypeName(), names[0]);
				if(reverseAssociationName != null) {
					pathName = DOMNodeFactory.packNameDetails(names[0], reverseAssociationName);
					node = getNodeFactory().createNodePath(pathName, previousNode, false, true, isInsertOmitted, isExceptionWhenFailed);
				}
			}
		}

		if(isUseCrossJoin(joinType) || (node == null && isAllowInPathCrossJoins)) {
			pathName = names[1 - iName];
			node = resolveAsCrossJoin(previousNode, pathName, true);
		}

		previousNode = node;
		if(node != null) {
			// an attribute is referenced by its path rather than joined
			if(DOMNode.NodeType.ATTRIBUTE == node.getNodeType()) {
				// Example: names ["c","code"] with iName 0 resolving to an attribute gives the
				// path "c.code" and adds no from node.
				pathName = names[iName] + "." + names[1 - iName];
			} else if(!isCrossJoin) {
				addFromNode(node, joinType);
			}
			return pathName;
		}

		return null;
	}

	/**
	 * Only inner joins are turned into cross joins; left, right and outer joins always navigate.
	 */
	private boolean isUseCrossJoin(JoinType joinType) {
		return IS_USE_CROSS_JOINS && joinType == JoinType.INNER;
	}

	/**
	 * With no root yet, the first name becomes the root entity and only the second name is kept,
	 * e.g. ["a","b","c"] gives ["b"] and ["a"] gives null.
	 */
	private String[] addRootNode(String[] names) {
		if(getRootNode() == null) {
			addFromNode(getNodeFactory().createEntityNode(names[0])); // first item is entity type name,
			if(names.length == 1) {
				return null;
			}
			return new String[] { names[1] };
		}
		return names;
	}

	private DOMNode resolveOmittedJoin(String name, DOMNode fromNode, boolean isInsertOmittedJoins) {
		// note that in this case we already know that the vertex name does not correspond to the
		// next vertex name, otherwise it would have been explicitly specified
		return isInsertOmittedJoins ? getNodeFactory().createNodePath(name, fromNode, false, true, true, false) : null;
	}

	/**
	 * The linking condition is written first; the entity node is created and added without a join
	 * type only when a link was found. The isCrossJoin flag tells the callers the node is already
	 * in the from list.
	 */
	private DOMNode resolveAsCrossJoin(DOMNode node, String name, boolean isAllowCrossJoin) {
		if(!addCrossJoinCondition(node, name, isAllowCrossJoin)) {
			return null;
		}
		isCrossJoin = true;
		node = getNodeFactory().createEntityNode(name);
		if(node != null) {
			addFromNode(node);
		}
		return node;
	}

	/**
	 * Tries an association in either direction, then a foreign-id attribute in either direction;
	 * the first match adds exactly one condition.
	 */
	private boolean addCrossJoinCondition(DOMNode node, String name, boolean isAllowCrossJoin) {
		if(!isAllowCrossJoin) {
			return false;
		}
		if(addCrossJoinAssociationCondition(node.getCanonicalTypeName(), name) || addCrossJoinAssociationCondition(name, node.getCanonicalTypeName())) {
			return true;
		} else {
			MetamodelHelper.EntityTypeExt entityType = node.getEntityNode().getEntityType();
			MetamodelHelper.EntityTypeExt toEntityType = MetamodelHelper.getEntityType(name);
			return addCrossJoinIdCondition(entityType, toEntityType) || addCrossJoinIdCondition(toEntityType, entityType);
		}
	}

	/**
	 * Example: if toName "a" has an association to "b", the condition "(a.b = b)" is appended.
	 */
	private boolean addCrossJoinAssociationCondition(String name, String toName) {
		if(MetamodelHelper.getAssociationName(toName, name) != null) {
			addCondition(Enums.LogicalOp.and, toName + "." + name, Enums.Op.equals, name, false);
			return true;
		}
		return false;
	}

	/**
	 * Uses a foreign-id attribute of the source type that points at the target's Java type, or
	 * else the source's transient association to the target. The equality with the target's id is
	 * inserted at the start of the where clause.
	 */
	public boolean addCrossJoinIdCondition(EntityTypeExt fromEntityType, EntityTypeExt toEntityType) {
		// fromEntityName contains id of toEntityName
		Attribute<?, ?> attr = MetamodelHelper.getForeignIdAttr(fromEntityType.type, toEntityType.getJavaType());
		TransientAssociation transientAssociation;
		if (attr == null) {
			transientAssociation = fromEntityType.getTransientAssociation(toEntityType.typeName);
			if(transientAssociation == null) {
				return false;
			}
		} else {
			transientAssociation = null;
		}
		
		addCondition(Enums.LogicalOp.and,
				fromEntityType.type.getName() + "." + (transientAssociation == null ? attr.getName() : transientAssociation.foreignIdName),
				Enums.Op.equals,
				toEntityType.type.getName() + "." + (transientAssociation == null ? MetamodelHelper.getIdAttribute(toEntityType.type).getName() : transientAssociation.primaryIdName),
				true);
		
		return true;
	}

	/**
	 * Returns the stored string equal to the node's canonical type name, adding it on first use so
	 * each name is kept once.
	 */
	public String addEntityName(EntityNode entityNode, DAORequest request, QueryBuilder qb) {
		String entityName = entityNode.getCanonicalTypeName();
		int i = getEntityNames().indexOf(entityName);
		if(i == -1) {
			getEntityNames().add(entityName);
			return entityName;
		} else {
			return getEntityNames().get(i);
		}
	}

	/**
	 * The join type is set on the passed node even when an equal node is already listed; the
	 * listed instance is what is returned.
	 */
	public DOMNode addFromNode(DOMNode node, JoinType joinType) {
		node.setJoinType(joinType);
		return addFromNode(node);
	}

	/**
	 * New nodes are flagged as from nodes and have their query path name reset; for a duplicate,
	 * the instance already listed is returned.
	 */
	public DOMNode addFromNode(DOMNode node) {
		int i = fromNodes.indexOf(node);
		if(i == -1) {
			fromNodes.add(node);
			node.setFrom(true);
			node.resetQueryPathName();
			return node;
		} else {
			return fromNodes.get(i);
		}
	}

	/**
	 * Returns the live list, so additions by callers change the from clause.
	 */
	public List<DOMNode> getFromNodes() {
		return fromNodes;
	}

	public DOMNode getRootNode() {
		return !fromNodes.isEmpty() ? fromNodes.get(0) : null;
	}

	/**
	 * First entity node whose canonical type name equals the result entity name; throws
	 * DAOException if there is none.
	 */
	public DOMNode getResultNode() {
		for(DOMNode node : fromNodes) {
			if((node.getNodeType() == NodeType.ENTITY) && node.getCanonicalTypeName().equals(resultEntityName)) {
				return node;
			}
		}
		throw new DAOException("Root node not found");
	}

	public int getNumSelected() {
		return nSelected;
	}

	public List<String> getSelectList() {
		return selectList;
	}

	public StringBuilder getSelectClause() {
		return selectClause;
	}

	public StringBuilder getFromClause() {
		return fromClause;
	}

	public StringBuilder getWhereClause() {
		return whereClause;
	}

	public StringBuilder getOrderByClause() {
		return orderByClause;
	}

	public StringBuilder getGroupByClause() {
		return groupByClause;
	}

	public boolean hasGroupByClause() {
		return hasGroupByClause;
	}

	public boolean hasAggregateFunction() {
		return hasAggregateFunction;
	}

	public int getnSelected() {
		return nSelected;
	}

	public boolean isHasSelectClause() {
		return hasSelectClause;
	}

	public boolean isFirstSelected() {
		return isFirstSelected;
	}

	public boolean isHasFromClause() {
		return hasFromClause;
	}

	public boolean isFirstFrom() {
		return isFirstFrom;
	}

	public boolean isHasWhereClause() {
		return hasWhereClause;
	}

	public RangeHelper getRangeHelper() {
		return rangeHelper;
	}

	public void setDistinct() {
		isDistinct = true;
	}

	/**
	 * Set nodes are expanded recursively. Each other node gets the next nSelected index and then
	 * select-list indices for its query nodes. Only fs[0] is handed to initSelected, while the
	 * whole fs array decorates the expression.
	 */
	public void addSelected(DOMNode node, Object[] fs) {
		for(DOMNode selectedNode : node.getSelectedNodes()) { // can be different from the node, if it's a set
			if(selectedNode.getNodeType() == NodeType.SET) {
				addSelected(selectedNode, fs);
			} else {
				DAORequestValidator.assertAttribute(node.getQueryPathName(), node.getNodeType() == NodeType.ENTITY);
				selectedNode.initSelected(nSelected++, fs != null ? fs[0] : null, this);
				addSelectedNodeToQuery(selectedNode, fs);
			}
		}
	}

	private void addSelectedNodeToQuery(DOMNode node, Object[] fs) {
		for(DOMNode actualNode : node.getSelectedQueryNodes()) {
			actualNode.initSelected(addSelected(actualNode.getQueryPathName(), fs), fs != null ? fs[0] : null, this);
		}
	}

	/**
	 * Returns the expression's select-list index, reusing a case-insensitive duplicate. Example:
	 * "o.total" with fs {"sum"} is stored as "sum(o.total)", and a second call returns the same
	 * index. An aggregate first function marks the query only when the expression is new.
	 */
	public int addSelected(String pathName, Object[] fs) {
		if(fs != null) {
			pathName = decorate(pathName, fs);
		}
		int n = selectList.size();
		for(int i = 0; i < n; ++i) {
			if(pathName.equalsIgnoreCase(selectList.get(i))) {
				return i;
			}
		}

		if(fs != null && fs[0] instanceof AggregateFunction) {
			hasAggregateFunction = true;
		}

		selectList.add(pathName);
		return selectList.size() - 1;
	}

	private void ensureSelectClause() {
		if(!hasSelectClause) {
			selectClause.append(SELECT);
			appendDistinct();
			hasSelectClause = true;
			isFirstSelected = true;
		}
	}

	/**
	 * Entity nodes (no attribute) are written as "Type alias", separated by commas. Attribute
	 * nodes are written as join keyword, join path and alias, defaulting to an inner join. Each
	 * call appends the whole node list again.
	 */
	public void addFrom() {
		ensureFromClause();
		for(DOMNode node : getFromNodes()) {
			if(node.getAttribute() == null) {
				if(!isFirstFrom) {
					fromClause.append(", ");
				}
				fromClause.append(node.getJavaTypeName()).append(" ").append(node.getName());
			} else {
				JoinType joinType = node.getJoinType() == null ? JoinType.INNER : node.getJoinType();
				fromClause.append(joinType.queryName).append(node.getJoinPathName()).append(" ").append(MetamodelHelper.getDomObjectName(node.getAttribute()));
			}
			isFirstFrom = false;
		}
	}

	private void ensureFromClause() {
		if(!hasFromClause) {
			fromClause.append(FROM);
			hasFromClause = true;
			isFirstFrom = true;
		}
	}

	/**
	 * Writes "update" or "delete" followed by the result node's Java type name and alias;
	 * addDelete writes the same as addUpdate(true).
	 */
	public void addUpdate(boolean isDelete) {
		DOMNode resultNode = getResultNode();
		updateClause.append(isDelete ? DELETE : UPDATE).append(resultNode.getJavaTypeName()).append(" ").append(resultNode.getName());
	}

	public void addDelete() {
		DOMNode resultNode = getResultNode();
		updateClause.append(DELETE).append(resultNode.getJavaTypeName()).append(" ").append(resultNode.getName());
	}

	/**
	 * Comma-separated "name = value" items; the value passes through the getUseValue hook, which
	 * returns it unchanged here.
	 */
	public void addSetItem(String name, String value) {
		ensureSetClause();
		if(isFirstSet) {
			isFirstSet = false;
		} else {
			setClause.append(", ");
		}
		setClause.append(name).append(EQUAL).append(getUseValue(name, value));
	}

	protected String getUseValue(String name, String value) {
		return value;
	}

	private void ensureSetClause() {
		if(!hasSetClause) {
			setClause.append(SET);
			hasSetClause = true;
			isFirstSet = true;
		}
	}

	/**
	 * Opens a bracketed group. The logical operator is skipped when the group is first or directly
	 * follows "(", so no operator dangles after a bracket. For an IN criterion, the id-in-subquery
	 * text is written before the group's opening bracket.
	 */
	public void startCriteria(CriteriaParm criteriaParm) {
		ensureWhereClause();
		if(!isFirstWhere && whereClause.charAt(whereClause.length() - 1) != '(') {
			whereClause.append(criteriaParm.getOp().op);
		}
		if(criteriaParm.isNegation()) {
			whereClause.append(" not");
		}
		if(criteriaParm.isIn()) {
			addIn(criteriaParm);
		}
		whereClause.append("(");
		isFirstWhere = false;
	}

	/**
	 * The subquery selects, from the criteria's result entity, the path to this builder's result
	 * entity plus that entity's id attribute. It is generated with the same omitted-join setting
	 * and parameterization as this builder, and its id is compared with this builder's id
	 * attribute name.
	 */
	private void addIn(CriteriaParm criteriaParm) {
		whereClause.append(" ");
		EntityTypeExt parentEntityType = MetamodelHelper.getEntityType(this.resultEntityName);
		String parentId = MetamodelHelper.getIdAttribute(parentEntityType.getJavaType()).getName();
		whereClause.append(parentId);
		whereClause.append(" in(");
		Criteria criteria = criteriaParm.getCriteria();
		EntityTypeExt entityType = MetamodelHelper.getEntityType(criteria.getResultEntityName());
		GETRequest request = new GETRequest((Class) entityType.getJavaType(), criteria);
		request.addSelect(DomNavigationHelper.getPathName(criteria.getResultEntityName(), resultEntityName) + "." + parentId);
		whereClause.append(QueryGenerator.generate(this, request, isInsertOmitted(), this instanceof QueryBuilderExt, null).getQuery());
		whereClause.append(")");
	}

	/*
	 * when op2 is null, op becomes an unary operator
	 */
	public void addCondition(LogicalOp lop, String op1, Op op, String op2, boolean isInsertFirst) {
		addCondition(lop, op1, null, op, op2, null, isInsertFirst);
	}

	/**
	 * In append mode the logical operator is written unless the condition is first or follows "(".
	 * In insert-first mode the condition and then the operator go right after " where ", so
	 * earlier conditions stay where they were, e.g. " where (a.x = 1)" becomes " where (b.y =
	 * c.id)", the operator, then "(a.x = 1)".
	 */
	public void addCondition(LogicalOp lop, String op1, Object[] fs1, Op op, String op2, Object[] fs2, boolean isInsertFirst) {
		ensureWhereClause();
		if(!isInsertFirst) {
			if(!isFirstWhere && whereClause.charAt(whereClause.length() - 1) != '(') {
				whereClause.append(lop.op);
			}
			setCondition(whereClause, lop, op1, fs1, op, op2, fs2);
			isFirstWhere = false;
			return;
		}
		if(isFirstWhere) {
			setCondition(whereClause, lop, op1, fs1, op, op2, fs2);
		} else {
			StringBuilder cond = new StringBuilder();
			setCondition(cond, lop, op1, fs1, op, op2, fs2);
			cond.append(lop.op);
			whereClause.insert(WHERE_LENGTH, cond);
		}
		isFirstWhere = false;
	}

	/**
	 * A null op2 gives "(x is null)", or "(x is not null)" when op is Op.not. Otherwise it gives
	 * "(x op y)", with both operands wrapped in their functions.
	 */
	public void setCondition(StringBuilder b, LogicalOp lop, String op1, Object[] fs1, Op op, String op2, Object[] fs2) {
		b.append("(");
		if(op2 == null) {
			b.append(decorate(op1, fs1)).append(" is ");
			if(op == Op.not) {
				b.append("not ");
			}
			b.append("null");
		} else {
			b.append(decorate(op1, fs1)).append(" ").append(op.op).append(" ").append(decorate(op2, fs2));
		}
		b.append(")");
	}

	/**
	 * A restrictor starting with "select" (any case) is wrapped in exists. Any other restrictor is
	 * written as "restrictor in" followed by the setQueryParam result, which in this class throws
	 * for the ANCESTOR category.
	 */
	public void addAncestorCondition(String ancestorRestrictor) {
		ensureWhereClause();
		if(!isFirstWhere && whereClause.charAt(whereClause.length() - 1) != '(') {
			whereClause.append(LogicalOp.and);
		}
		if(ancestorRestrictor.toLowerCase().startsWith(SELECT.substring(0, SELECT.length() - 1))) {
			whereClause.append(" (exists (").append(ancestorRestrictor).append("))");
		} else {
			whereClause.append(" ").append(ancestorRestrictor).append(" in ").append(setQueryParam(ancestorRestrictor, -1, null, LIST_STUB, null, ParamCategory.ANCESTOR, false));
		}
		isFirstWhere = false;
	}

	// static utilities
	public static String decorate(String s, Object[] fs) {
		if(fs == null) {
			return s;
		}
		StringBuilder b = new StringBuilder(s);
		for(int i = fs.length - 1; i >= 0; --i) {
			b.insert(0, "(").insert(0, getFunctionName(fs[i])).append(")");
		}
		return b.toString();
	}

	/**
	 * Known function enums give their constant name; any other object is cast to String, so a
	 * non-string value throws ClassCastException.
	 */
	public static String getFunctionName(Object f) {
		return f instanceof AggregateFunction ? ((AggregateFunction) f).name() : f instanceof StringFunction ? ((StringFunction) f).name() : f instanceof DateFunction ? ((DateFunction) f).name() : (String) f;
	}

	/**
	 * Items are comma-separated; only descending items get " desc", because ascending is the
	 * default.
	 */
	public void addOrderByItem(String pathName, boolean ascending) {
		ensureOrderByClause();
		if(isFirstOrderBy) {
			isFirstOrderBy = false;
		} else {
			orderByClause.append(",");
		}
		orderByClause.append(pathName);
		if(!ascending) {
			orderByClause.append(DESCENDING);
		}
	}

	public void addGroupByItem(String pathName) {
		ensureGroupByClause();
		if(isFirstGroupBy) {
			isFirstGroupBy = false;
		} else {
			groupByClause.append(",");
		}
		groupByClause.append(pathName);
	}

	/**
	 * If the group is still empty (text ends in "("), the bracket is removed and everything after
	 * the last ")" is cut, dropping a dangling operator or "not". Example: " where (a = 1) and ("
	 * becomes " where (a = 1)". With no ")", the text is cut back to " where " and the next
	 * condition counts as first. Otherwise the group is closed.
	 */
	public void endCriteria() {
		ensureWhereClause();

		// delete open bracket after where
		if(whereClause.length() > 0
				&& whereClause.charAt(whereClause.length() - 1) == '(') {
			if(whereClause.charAt(whereClause.length() - 1) == '(') {
				whereClause.deleteCharAt(whereClause.length() - 1);
			}

			if(whereClause.charAt(whereClause.length() - 1) != '(') {
				// check for empty criteria
				int i = whereClause.lastIndexOf(")");
				if(i == -1) {
					i = whereClause.lastIndexOf(WHERE) + WHERE_LENGTH - 1;
					isFirstWhere = true;
				}
				whereClause.delete(i + 1, whereClause.length());
			}
		} else {
			whereClause.append(")");
		}
	}

	/**
	 * A different path replaces the helper, dropping bounds not yet processed; the same path adds
	 * one more bound to the existing helper.
	 */
	void setRangeDetail(String pathName, SimpleType type, Op op, Period period, String value) {
		if(rangeHelper == null || !pathName.equals(rangeHelper.getPathName())) {
			rangeHelper = new RangeHelper(pathName, type.name(), this);
		}
		rangeHelper.set(pathName, op, period, value);
	}

	private void ensureWhereClause() {
		if(!hasWhereClause) {
			whereClause.append(WHERE);
			hasWhereClause = true;
			isFirstWhere = true;
		}
	}

	/**
	 * Appends to the composed query, not to whereClause, so the text lands wherever the query
	 * currently ends.
	 */
	public void appendWhereClause(String whereClause) {
		query.append(whereClause);
	}

	private void ensureOrderByClause() {
		if(!hasOrderByClause) {
			orderByClause.append(ORDER_BY);
			hasOrderByClause = true;
			isFirstOrderBy = true;
		}
	}

	private void ensureGroupByClause() {
		if(!hasGroupByClause) {
			groupByClause.append(GROUP_BY);
			hasGroupByClause = true;
			isFirstGroupBy = true;
		}
	}

	/**
	 * Processes the collected bounds with the current request parameter order and clears the
	 * helper; without a helper it does nothing.
	 */
	void generateRange(String pathName) {
		if(rangeHelper == null) {
			return;
		}
		rangeHelper.process(getRequestParmOrder());
		rangeHelper = null;
	}

	public void setBuildSelectClause() {
		isBuildSelectClause = true;
	}

	/**
	 * Does nothing unless setBuildSelectClause was called; the list is validated first, then
	 * written comma-separated after "select".
	 */
	public void buildSelectClause() {
		if(!isBuildSelectClause) {
			return;
		}
		DAORequestValidator.assertSelect(selectList);
		ensureSelectClause();
		for(String selected : selectList) {
			if(isFirstSelected) {
				isFirstSelected = false;
			} else {
				selectClause.append(",");
			}
			selectClause.append(selected);
		}
	}

	/**
	 * Without explicit selections, the select clause defaults to the result node's query name,
	 * preceded by distinct when set. A where clause holding only " where " is left out. Group by
	 * comes before order by, and each call appends to the query again.
	 */
	public void composeSelectQuery() {
		boolean hasSelected;
		if(selectClause.length() == 0) {
			selectClause.append(SELECT);
			hasSelected = false;
		} else if(SELECT.equals(selectClause)) {
			hasSelected = false;
		} else {
			hasSelected = true;
		}
		if(!hasSelected) {
			appendDistinct();
			selectClause.append(getResultNode().getQueryName()); // defaults to result node
		}
		query.append(selectClause).append(fromClause);
		// an empty where clause is left out
		if(!whereClause.toString().equals(WHERE)) {
			query.append(whereClause);
		}
		query.append(groupByClause).append(orderByClause);
	}

	private void appendDistinct() {
		if(isDistinct) {
			selectClause.append(DISTINCT);
		}
	}

	/**
	 * Only the update or delete clause and the set clause are joined here; no where clause is
	 * added by this method.
	 */
	public void composeUpdateQuery() {
		query.append(updateClause).append(setClause);
	}

	/**
	 * This builder always produces a single query, so getNextQuery has nothing to return.
	 */
	public boolean hasNextQuery() {
		return false;
	}

	public StringBuilder getNextQuery() {
		throw new DAOException("Method not supported");
	}

	/**
	 * Fetched on first use and cached for later calls.
	 */
	public IContext getContext() {
		if(context == null) {
			context = ContextAccessorUtil.getContextAccessor();
		}
		return context;
	}

	public boolean isInsertOmitted() {
		return isInsertOmitted;
	}

	public List<String> getEntityNames() {
		return entityNames;
	}

	public boolean isExternalParm(SimpleType parmType, String parmValue) {
		return false;
	}

	public String getValue(String name, String stringValue, Object typedValue, SimpleType paramType, String typeName, boolean isInOpEntry, boolean isInOpResult, boolean isSetParam) {
		return getValue(name, stringValue, typedValue, paramType, typeName,
				DateFormatUtil.getDateFormat(),
				isInOpEntry, isInOpResult, isSetParam);
	}

	/**
	 * Results of an IN operator pass through unchanged. Strings are quoted, e.g. it's becomes
	 * 'it''s', and a null string gives 'null'. Dates become to_date with the format's localized
	 * pattern. Any other type is returned as given.
	 */
	public String getValue(String name, String stringValue, Object typedValue, SimpleType paramType, String typeName, SimpleDateFormat dateFormat, boolean isInOpEntry, boolean isInOpResult, boolean isSetParam) {
		if(isInOpResult) {
			return stringValue;
		}
		if(SimpleType.string_.realName.equalsIgnoreCase(typeName)) {
			// quotes inside the literal are doubled
			return "'" + (stringValue != null ? stringValue.replace("'", "''") : stringValue) + "'";
		}
		if(SimpleType.date_.realName.equalsIgnoreCase(typeName)) {
			return "to_date('" + stringValue + "', '" + dateFormat.toLocalizedPattern() + "')";
		}
		return stringValue;
	}

	/**
	 * Inlines the typed value as text, with "null" for null; ancestor restrictions are rejected.
	 */
	public String setQueryParam(String name, int ordinal, String value, Object typedValue, SimpleType paramType, ParamCategory paramCategory, boolean isSetParam) {
		if(paramCategory == ParamCategory.ANCESTOR) {
			throw new UnsupportedOperationException("Ancestor id restrictions are allowed for parameterized queries only");
		}
		return String.valueOf(typedValue);
	}

	public static QueryBuilder getInstance(DAORequest request, boolean isInsertOmitted, String resultNameSuffix, boolean isParameterized) {
		return isParameterized ? new QueryBuilderExt(request, resultNameSuffix, isInsertOmitted) : new QueryBuilder(request, resultNameSuffix, isInsertOmitted);
	}

	public int getRequestParmOrder() {
		return requestParmOrder;
	}

	/**
	 * Forwarded to the root builder, so only the root's counter advances; a child's
	 * getRequestParmOrder keeps its own value.
	 */
	public void incrementRequestParmOrder() {
		if(parentQueryBuilder != null) {
			parentQueryBuilder.incrementRequestParmOrder();
			return;
		}
		++requestParmOrder;
	}

	/**
	 * Empty here; nothing is copied from the select builder.
	 */
	protected void addParameters(QueryBuilder selectQb) {
	}

	/*
	 * returns attribute name / parameter name pairs for a single entity query whose where clause
	 * has at most three "attr = :param" conditions joined by and; null for any other query
	 */
	public static String[][] getSimpleQueryAttrDetails(String strQuery) {
		if(strQuery.contains(UPDATE)) {
			return null;
		}
		if(strQuery.contains(DELETE)) {
			return null;
		}
		if(strQuery.contains(SET)) {
			return null;
		}
		if(strQuery.contains(DISTINCT)) {
			return null;
		}
		if(strQuery.contains(ORDER_BY)) {
			return null;
		}
		if(strQuery.contains(GROUP_BY)) {
			return null;
		}

		boolean isStartsWithSelect = strQuery.startsWith(SELECT);
		String[] split = strQuery.split(WHERE);
		// More than one " where " means a subquery.
		if(split.length > 2) {
			return null; // nested where clauses
		}
		String whereClause = split.length == 2 ? split[1] : null;

		split = split[0].split(FROM);
		// Without " from ", the whole head counts as the from part only when the query does not
		// start with "select".
		String fromClause = split.length == 2 ? split[1] : !isStartsWithSelect ? split[0] : null;
		if(fromClause == null || (fromClause != null && (fromClause.contains(",") || fromClause.contains(JOIN)))) {
			return null; // only single entity from
		}

		String selectClause = isStartsWithSelect ? split[0].substring(SELECT.length()) : null;
		// Example: "select c" passes, while "select c.code" or "select a, b" returns null.
		if(selectClause != null && (selectClause.contains(",") || selectClause.contains("."))) {
			return null; // single simple selected field
		}

		if(whereClause == null) {
			// A query with no where clause has no attribute pairs, so it gives an empty array
			// rather than null.
			return new String[0][0];
		}
		if(whereClause.contains(LogicalOp.or.op)) {
			return null; // only and-conditions
		}

		String[] conditions = whereClause.split(LogicalOp.and.op);
		if(conditions.length > 3) {
			return null; // at most 3 conditions
		}
		int n = conditions.length;
		String[][] attrDetails = new String[n][2];
		EntityTypeExt entityType = null;
		for(int i = 0; i < n; ++i) {
			// Example: "(c.code = :p1)" loses its brackets and splits on " = :" into "c.code" and
			// "p1", which gives the pair {"code", "p1"}.
			split = conditions[i].replace("(", "").replace(")", "").split(EQUAL_PARM);
			if(split.length != 2) {
				return null; // still only param filters
			}
			String[] names = split[0].trim().split("\\.");
			if(names.length != 2) {
				return null; // no navigation
			}
			if(entityType == null) {
				fromClause = fromClause.trim();
				int iSpace = fromClause.indexOf(" ");
				if(iSpace == -1) {
					return null;
				}
				// The entity type comes from the first token of the from part, e.g. "Customer" in
				// "Customer c"; a from part without an alias returns null.
				entityType = MetamodelHelper.getEntityType(PathNameUtil.getCanonicalName(fromClause.substring(0, iSpace)), false);
				if(entityType == null) {
					return null; // unknown entity
				}
			}
			Attribute<?, ?> attr = entityType.getAttribute(names[1]);
			if(attr == null || MetamodelHelper.isAssociation(attr)) {
				return null; // no association
			}
			attrDetails[i][0] = names[1];
			attrDetails[i][1] = split[1].trim();
		}
		return attrDetails;
	}

}
