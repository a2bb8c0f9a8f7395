/*
 * Turns DAO GET, UPDATE and DELETE requests into query text held by a QueryBuilder. A GET runs
 * through fixed steps: id criteria, select names, order by, group by, where conditions, from
 * clause, then the select clause is built and the query composed. Where conditions are walked
 * recursively through nested criteria. Each condition returns its path name, which becomes the
 * default path and range target for the next one. Updates build the update and set clauses,
 * compose, and then append a where clause. That clause is either copied from a where-only select
 * builder or, when joins appear anywhere in the criteria tree, written as an id-in-subquery
 * against a suffixed alias.
 */
package com.syvitra.framework.runtime.jpqlgen;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.annotation.Epoch;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.Criteria.CriteriaParm;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.dao.DAORequest.GroupItem;
import com.syvitra.framework.runtime.dao.DAORequest.Join;
import com.syvitra.framework.runtime.dao.DAORequest.OrderItem;
import com.syvitra.framework.runtime.dao.DAORequest.Parm;
import com.syvitra.framework.runtime.dao.DAORequest.SimpleParm;
import com.syvitra.framework.runtime.dao.DAORequestValidator;
import com.syvitra.framework.runtime.dao.DELETERequest;
import com.syvitra.framework.runtime.dao.GETRequest;
import com.syvitra.framework.runtime.dao.GETRequest.GETRequestConfig;
import com.syvitra.framework.runtime.dao.Params.ParamCategory;
import com.syvitra.framework.runtime.dao.UPDATERequest;
import com.syvitra.framework.runtime.dom.tree.AttributeNode;
import com.syvitra.framework.runtime.dom.tree.ComponentNode;
import com.syvitra.framework.runtime.dom.tree.DOMNode;
import com.syvitra.framework.runtime.dom.tree.DOMNode.NodeType;
import com.syvitra.framework.runtime.dom.tree.EntityNode;
import com.syvitra.framework.runtime.dom.tree.IdAttributeNode;
import com.syvitra.framework.runtime.dom.tree.IdComponentNode;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.dao.Enums.DateFunction;
import com.syvitra.framework.runtime.shared.dao.Enums.LogicalOp;
import com.syvitra.framework.runtime.shared.dao.Enums.Op;
import com.syvitra.framework.runtime.shared.dao.Enums.Period;
import com.syvitra.framework.runtime.shared.dao.Enums.StringFunction;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.runtime.util.CalendarUtil.DateOp;
import com.syvitra.framework.runtime.util.CalendarUtil.DateUnits;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil.SimpleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.metamodel.Attribute;

/**
 * Generates query string based on DAO request.
 */
public abstract class QueryGenerator {

	/**
	 * Appended to the result entity name to form the update alias when joins exist. It is passed
	 * to QueryBuilder.getInstance and reused in the subquery where clause, so both refer to the
	 * same alias.
	 */
	private static final String UPDATE_SUFFIX = "Update";

	/**
	 * Generates query for DAO GET request.
	 * 
	 * @param request
	 *            DAO GET request.
	 * @param requestConfig
	 *            DAO GET request config.
	 * @return Query builder with complete query built and other useful
	 *         data for possible query post processing.
	 */
	public static QueryBuilder generate(GETRequest request, GETRequestConfig requestConfig) {
		// No outer restrictors; the next overload also makes the query parameterized.
		return generate(request, requestConfig, null);
	}

	/**
	 * Generates query for DAO GET request. Applies outer scope restrictors.
	 * 
	 * @param request
	 *            DAO GET request.
	 * @param requestConfig
	 *            DAO GET request config.
	 * @param ancestorRestrictors
	 *            List of outer scope restrictors.
	 * @return Query builder with complete query built and other useful
	 *         data for possible query post processing.
	 */
	public static QueryBuilder generate(GETRequest request, GETRequestConfig requestConfig,
			List<String> ancestorRestrictors) {
		// Defaults to a parameterized query.
		return generate(request, requestConfig, true, ancestorRestrictors);
	}

	/**
	 * Generates query for DAO GET request.
	 * 
	 * @param request
	 *            DAO GET request.
	 * @param requestConfig
	 *            DAO GET request config.
	 * @param isParameterized
	 *            True if query is parameterized.
	 * @param ancestorRestrictors
	 *            List of outer scope restrictors.
	 * @return Query builder with complete query built and other useful
	 *         data for possible query post processing.
	 */
	public static QueryBuilder generate(GETRequest request, GETRequestConfig requestConfig,
			boolean isParameterized, List<String> ancestorRestrictors) {
		// Top-level generation has no parent builder; the insert-omitted flag comes from the
		// request config.
		return generate(null, request, requestConfig.isInsertOmitted(), isParameterized, ancestorRestrictors);
	}

	/**
	 * This is the main method that performs generation of query for DAO GET
	 * request.
	 * 
	 * @param parentQueryBuilder
	 *            query builder of parent context.
	 * @param request
	 *            DAO GET request.
	 * @param isInsertOmitted
	 *            insert-omitted flag used when creating DOM node paths.
	 * @param isParameterized
	 *            True if query is parameterized.
	 * @param ancestorRestrictors
	 *            outer scope restrictors.
	 * @return query builder with complete query built and other useful data
	 *         for possible query post processing.
	 */
	public static QueryBuilder generate(QueryBuilder parentQueryBuilder, GETRequest request,
			boolean isInsertOmitted,
			boolean isParameterized, List<String> ancestorRestrictors) {

		// validate request
		DAORequestValidator.assertRequest(request);

		// The null alias suffix keeps the plain result entity alias; only the update path with
		// joins passes a suffix.
		QueryBuilder qb = QueryBuilder.getInstance(request, isInsertOmitted, null, isParameterized);

		// The parent is attached before any clause step runs, so every node created below is built
		// with the parent already set.
		if (parentQueryBuilder != null) {
			qb.setParent(parentQueryBuilder);
		}

		// process ids first
		addIdCriteria(request, qb);

		// process select names
		addSelectNames(request, qb);

		// process order by clause
		generateOrderByClause(request, qb);

		// process group by clause
		generateGroupByClause(request, qb);

		// process where clause
		generateWhereClauseWithConditions(request, ancestorRestrictors, qb, true);

		// process from clause
		generateFromClause(request, qb);

		// build select clause
		qb.buildSelectClause();

		// compose select query
		qb.composeSelectQuery();

		// addIdCriteria must run before generateWhereClauseWithConditions, because the id group it
		// ANDs onto the request only becomes conditions when the where step walks the request's
		// parameters.
		return qb;
	}

	/*
	 * Update cases:
	 * 1) Update clause only (with or without ancestor restrictors)
	 * 2) Update clause with simple where conditions
	 * 3) Update clause with complex where conditions
	 */

	/**
	 * Generates query for DAO UPDATE request.
	 * 
	 * @param updateRequest
	 *            DAO UPDATE request.
	 * @param selectRequest
	 *            SELECT request to generate where clause for UPDATE
	 *            request.
	 * @param selectRequestConfig
	 *            config for where clause generation request.
	 * @param ancestorRestrictors
	 *            List of outer scope restrictors.
	 * @return Query builder with complete query built and other useful
	 *         data for possible query post processing.
	 */
	public static QueryBuilder generate(UPDATERequest updateRequest, GETRequest selectRequest,
			GETRequestConfig selectRequestConfig, List<String> ancestorRestrictors) {

		// Case 1: with no select request, a bare GET on the result entity stands in, so
		// restrictors and range generation still have a request to work from.
		if (selectRequest == null) { // case 1
			selectRequest = new GETRequest(updateRequest.getResultEntityName());
		}

		// Joins are collected from the whole criteria tree, including nested criteria at any
		// depth, not only the top level.
		boolean hasJoins = hasJoins(selectRequest);
		// The alias suffix is used only when joins exist; with no joins the where clause can
		// reference the plain entity alias directly.
		QueryBuilder qb = QueryBuilder.getInstance(updateRequest, true,
		// allow update alias name in where clause
				hasJoins ? UPDATE_SUFFIX : null, true);
		// The update and set clauses are composed first. The where clause is appended afterwards
		// by generateUpdateWhereClause, so composeUpdateQuery never sees it.
		generateUpdateClause(updateRequest, qb);
		generateSetClause(updateRequest, qb);

		// compose update query
		qb.composeUpdateQuery();

		generateUpdateWhereClause(qb, updateRequest.getResultEntityName(),
				selectRequest, hasJoins, selectRequestConfig, ancestorRestrictors);
		return qb;
	}

	/**
	 * Builds the where text for an update and moves the select builder's parameters into the
	 * update builder, so placeholders in the copied text get their values.
	 */
	private static void generateUpdateWhereClause(QueryBuilder qb, String resultEntityName,
			GETRequest selectRequest, boolean hasJoins,
			GETRequestConfig selectRequestConfig, List<String> ancestorRestrictors) {
		String whereClause = null;
		QueryBuilder selectQb;
		// Case 2: without joins, the where clause of a where-only builder on the same entity is
		// copied verbatim, leading " where " included.
		if (!hasJoins) { // case 2
			selectQb = generateWhereClause(selectRequest, resultEntityName, ancestorRestrictors);
			whereClause = selectQb.getWhereClause().toString();
		} else { // case 3
			// Case 3: for an entity Order whose id attribute is "id", the text becomes " where
			// OrderUpdate.id in (<full select query>)".
			String resultEntityIdName = MetamodelHelper.getEntityIdName(resultEntityName);
			// select id of the result entity in the nested select
			selectRequest.addSelect(resultEntityName + "." + resultEntityIdName);
			// The id select is added to the caller's request object itself before full GET
			// generation, so that request is changed by this call.
			selectQb = generate(selectRequest, selectRequestConfig, ancestorRestrictors);
			// update alias must be used when joining
			if (hasJoins)
				resultEntityName = resultEntityName + UPDATE_SUFFIX;
			whereClause = new StringBuilder(" where ").append(resultEntityName).append(".")
					.append(
							resultEntityIdName).append(" in (").append(selectQb.getQuery())
									.append(
											")").toString();
		}

		// Both branches leave selectQb non-null, so parameters are always transferred, even when
		// there are none.
		qb.addParameters(selectQb); // transfer select parameters to update
		if (whereClause != null) {
			qb.appendWhereClause(whereClause);
		}
	}

	/**
	 * Uses a throwaway list only to test whether any join exists.
	 */
	private static boolean hasJoins(GETRequest request) {
		List<Join> joins = new ArrayList<Join>();
		addJoins(request, joins);
		return !joins.isEmpty();
	}

	/**
	 * Recursive: gathers this criteria's joins, then those of every nested CriteriaParm, depth
	 * first.
	 */
	private static void addJoins(Criteria criteria, List<Join> joins) {
		joins.addAll(criteria.getJoins());
		for (Parm parm : criteria.getParameters()) {
			if (parm instanceof CriteriaParm) {
				addJoins(((CriteriaParm) parm).getCriteria(), joins);
			}
		}
	}

	/**
	 * Produces a compiled select statement that generates condition
	 * that will be applied to update request.
	 * 
	 * @param selectRequest
	 *            DAO GET request.
	 * @param resultEntityName
	 *            "root" entity name for update request
	 * @param ancestorRestrictors
	 *            optional ancestor restrictors
	 */
	public static QueryBuilder generateWhereClause(GETRequest selectRequest,
			String resultEntityName, List<String> ancestorRestrictors) {
		// A null select request yields a null builder and skips validation altogether.
		if (selectRequest == null) {
			return null;
		}

		// validate request
		DAORequestValidator.assertRequest(selectRequest);

		// Only the where step runs here: no ids, selects, ordering, grouping or from clause are
		// generated, and no alias suffix is used.
		QueryBuilder qb = QueryBuilder.getInstance(selectRequest, true, null, true);

		// process where clause
		generateWhereClauseWithConditions(selectRequest, ancestorRestrictors, qb, true);

		// compose select query
		qb.composeSelectQuery();

		return qb;
	}

	/**
	 * Covers the request's own selects plus those of directly nested criteria that are not
	 * conditions-only. Deeper nesting is not visited here.
	 */
	private static void addSelectNames(GETRequest request, QueryBuilder qb) {
		// process select names
		addSelect(request, qb);

		for (Parm parm : request.getParameters()) {
			if ((parm instanceof CriteriaParm)
					&& !((CriteriaParm) parm).isConditionsOnly()) {
				addSelect(((CriteriaParm) parm).getCriteria(), qb);
			}
		}
	}

	/**
	 * Trailing function segments are peeled off the path. For "price.coalesce.<aggregate>" the
	 * aggregate is found first, then coalesce, giving functions {aggregate, "coalesce"} on node
	 * "price".
	 */
	private static void addSelect(Criteria criteria, QueryBuilder qb) {
		// process select names
		List<String> selectPathNames = criteria.getSelectPathNames();
		for (String selectPathName : selectPathNames) {
			String candidateFunctionName = PathNameUtil.parseLastName(selectPathName);
			// Coalesce paths are resolved through getNode, which swaps an entity for its id node
			// and extends a component with a comparable attribute. Plain paths go straight to
			// createNodePath.
			if ("coalesce".equalsIgnoreCase(candidateFunctionName)) {
				selectPathName = PathNameUtil.trimLastName(selectPathName);
				DOMNode node = getNode(selectPathName, qb, false, true);
				qb.addSelected(node, new Object[] { "coalesce" });

				continue;
			}

			AggregateFunction af = getAggregateFunction(candidateFunctionName);
			Object[] fs = null;
			if (af != null) {
				selectPathName = PathNameUtil.trimLastName(selectPathName);
				candidateFunctionName = PathNameUtil.parseLastName(selectPathName);
				if ("coalesce".equalsIgnoreCase(candidateFunctionName)) {
					selectPathName = PathNameUtil.trimLastName(selectPathName);
					DOMNode node = getNode(selectPathName, qb, false, true);
					qb.addSelected(node, new Object[] { af, "coalesce" });

					continue;
				} else {
					fs = new Object[] { af };
				}
			}

			// The literal "count(*)" bypasses path resolution and gets a detached AttributeNode
			// with no metamodel attribute.
			DOMNode node = "count(*)"
					.equals(selectPathName) ? new AttributeNode(selectPathName, null, (Attribute<?, ?>) null, true, false)
							: qb.getNodeFactory().createNodePath(
									selectPathName, qb.getFromNodes(),
									true, false,
									qb.isInsertOmitted(), false, true);

			qb.addSelected(node, fs);

		}

		// Any criteria passed here can switch distinct on; nothing here switches it off.
		if (criteria.isDistinct())
			qb.setDistinct();

		if (criteria.isBuildSelectClause()) {
			qb.setBuildSelectClause();
		}
	}

	/**
	 * The criteria argument is not read; the from clause is added after the select, order, group
	 * and where steps have created their nodes.
	 */
	private static void generateFromClause(Criteria request, QueryBuilder qb) { // NOSONAR
		qb.addFrom();
	}

	/**
	 * Each id becomes "id = value" under the result node, ORed into one new criteria that is then
	 * ANDed onto the request. Ids {"5","7"} give (id = 5 or id = 7). An empty array leaves isEmpty
	 * true and adds nothing; a null array returns at once.
	 */
	private static void addIdCriteria(Criteria request, QueryBuilder qb) {
		String[] ids = request.getIdValues();

		if (ids == null)
			return;
		List<DOMNode> resultNode = new ArrayList<>();

		resultNode.add(qb.getResultNode());

		Criteria criteria = new Criteria();

		boolean isEmpty = true;

		for (String id : ids) {
			// A fresh id node is created per id, each resolved against the result node alone.
			AttributeNode node = (AttributeNode) qb.getNodeFactory().createNode("id",
					resultNode, false, false,
					qb.isInsertOmitted(), true, false);

			SimpleType parmType = node.getSimpleType();

			// Values that the builder reports as external parameters skip id-format validation.
			if (!qb.isExternalParm(parmType, id))
				DAORequestValidator.assertIdValue(parmType, id);

			criteria.or(node.getQueryName(), id);

			isEmpty = false;
		}

		if (!isEmpty) {
			request.and(criteria);
		}

	}

	/**
	 * The start value "id" is the range target when the request has no parameters; otherwise the
	 * last condition's path wins.
	 */
	private static void generateWhereClauseWithConditions(Criteria request,
			List<String> ancestorRestrictors,
			QueryBuilder qb, boolean isExceptionIfFailed) {

		// the following range will be generated if there are no user-defined
		// parameters
		String previousPathName = "id";

		// Each parameter receives the path returned by the previous one, so a condition without
		// its own path reuses the preceding condition's path.
		for (Parm parm : request.getParameters()) {
			previousPathName = generateConditions(parm,
					previousPathName,
					qb, parm.isOptional(), isExceptionIfFailed);
		}

		// Ancestor restrictors are added after all user conditions, so they never affect
		// previousPathName.
		if (ancestorRestrictors != null) {
			for (String ancestorRestrictor : ancestorRestrictors) {
				qb.addAncestorCondition(ancestorRestrictor);
			}
		}

		// The range is generated for the last path seen.
		qb.generateRange(previousPathName);
	}

	/**
	 * Only simple conditions advance the request parameter order; criteria groups advance it
	 * through their leaves. Any other Parm type throws.
	 */
	private static String generateConditions(Parm parm, String previousPathName,
			QueryBuilder qb, boolean isOptional,
			boolean isExceptionIfFailed) {
		if (parm instanceof SimpleParm) {
			previousPathName = generateCondition((SimpleParm) parm, previousPathName, qb,
					isOptional,
					isExceptionIfFailed);
			qb.incrementRequestParmOrder();

			return previousPathName;
		} else if (parm instanceof CriteriaParm) {
			return generateCriteriaConditions((CriteriaParm) parm, previousPathName, qb,
					isOptional,
					isExceptionIfFailed);
		}
		throw new DAOException("Wrong condition type");
	}

	/**
	 * Empty criteria emit nothing and return the incoming path unchanged. An "in" criteria opens
	 * and closes its group without visiting inner parameters. Optionality only accumulates
	 * downward: once an outer group is optional, every nested condition is.
	 */
	public static String generateCriteriaConditions(CriteriaParm criteriaParm,
			String previousPathName,
			QueryBuilder qb, boolean isOptional, boolean isExceptionIfFailed) {

		logSource(criteriaParm.toString(), false);

		if (!criteriaParm.isEmpty()) {
			qb.startCriteria(criteriaParm);
			if (!criteriaParm.isIn()) {

				for (Parm parm : criteriaParm.getCriteria().getParameters()) {
					previousPathName = generateConditions(parm,
							previousPathName,
							qb, isOptional ||
									criteriaParm.isOptional(),
							isExceptionIfFailed);
				}
			}
			qb.endCriteria();
		}

		return previousPathName;
	}

	/**
	 * Strips operator, period and function suffixes from the condition name
	 * and function suffixes from its value, then adds the resulting
	 * condition.
	 * 
	 * @return path name of the condition, used as previous path name for the
	 *         next condition.
	 */
	private static String generateCondition(SimpleParm condition, String previousPathName,
			QueryBuilder qb,
			boolean isOptional, boolean isExceptionIfFailed) {

		logSource(condition.toString(), true);

		// Suffixes are parsed right to left: at most one operator, at most one period, and any
		// number of functions. Parsing stops at the first unrecognised segment. For
		// "name.<stringFunction>.like", like becomes the operator, the function goes into fs1, and
		// "name" ends the loop.
		Op op = null;
		Period period = null;
		Object[] fs1 = null;

		String pathName = condition.getName();
		while (pathName.length() > 0) {
			String candidateOptionName = PathNameUtil.parseLastName(pathName);
			if (op == null) {
				op = getComparisonOp(candidateOptionName);
				if (op != null) {
					pathName = PathNameUtil.trimLastName(pathName);
					continue;
				}
			}

			if (period == null) {
				period = getPeriod(candidateOptionName);
				if (period != null) {
					pathName = PathNameUtil.trimLastName(pathName);
					continue;
				}
			}

			Object f1 = null;
			if ("coalesce".equalsIgnoreCase(candidateOptionName)) {
				f1 = "coalesce";
			} else {
				f1 = getStringFunction(candidateOptionName);
				if (f1 == null) {
					f1 = getDateFunction(candidateOptionName);
				}
			}
			if (f1 != null) {
				pathName = PathNameUtil.trimLastName(pathName);
				// Functions are appended in the order they are stripped, so the rightmost suffix
				// comes first in fs1.
				fs1 = ArrayUtil.appendElement(Object.class, fs1, f1);
			} else {
				break;
			}
		}

		// A name made only of suffixes, such as "like", leaves an empty path and so targets the
		// previous condition's path.
		if (pathName.length() == 0) {
			pathName = previousPathName;
		}

		// A name with no operator suffix compares with equals.
		if (op == null) {
			op = Op.equals;
		}

		String value = condition.getValue();
		Object[] fs2 = null;

		boolean isValuePathName = condition.isValuePathName();
		// Value suffixes are stripped only from compound literal values, not from path-name
		// values. Only coalesce and string functions are recognised here; date functions are not.
		if (!isValuePathName && PathNameUtil.isCompoundName(value)) {
			while (value.length() > 0) {
				String candidateOptionName = PathNameUtil.parseLastName(value);
				Object f2 = null;
				if ("coalesce".equalsIgnoreCase(candidateOptionName)) {
					f2 = "coalesce";
				} else {
					f2 = getStringFunction(candidateOptionName);
				}
				if (f2 != null) {
					value = PathNameUtil.trimLastName(value);
					fs2 = ArrayUtil.appendElement(Object.class, fs2, f2);
				} else {
					break;
				}
			}
		}

		// The extended name is the path plus the operator name. The overload trims it back for
		// node lookup and passes it whole to value validation.
		generateCondition(condition.isDisjunctive() ? LogicalOp.or : LogicalOp.and,
				PathNameUtil.concatPathNames(
						pathName, op.name()),
				fs1, op, period, value, isValuePathName, condition.getTypedValue(),
				fs2, pathName, qb, isOptional || condition.isOptional(),
				isExceptionIfFailed);

		logResult(qb.getWhereClause().toString());

		// Returns the stripped request path, not the node's query path, as the next condition's
		// default.
		return pathName;
	}

	/**
	 * Returns the previous path, replaced by the node's query path when that differs
	 * case-insensitively. The caller in generateCondition discards this return value.
	 */
	private static String generateCondition(LogicalOp logicalOp, String extendedPathName,
			Object[] fs1, Op op,
			Period period, String value, boolean isValuePathName, Object inTypedValue,
			Object[] fs2, String previousPathName,
			QueryBuilder qb, boolean isOptional,
			boolean isExceptionIfFailed) {

		String usePathName = PathNameUtil.trimLastName(extendedPathName);
		// These two exact marker strings are treated as literals with no node lookup or range. The
		// value's single quotes are doubled and the whole is quoted, so it's becomes 'it''s'.
		if ("'$S!D#'".equals(usePathName) || "'$E!D#'".equals(usePathName)) {
			// if literal value pattern
			qb.addCondition(logicalOp, usePathName, null, op,
					"'" + String.valueOf(value).replace("'", "''") + "'", null, false);

			return previousPathName;
		}

		// When lookup fails without throwing, the condition is dropped silently and the previous
		// path is kept.
		DOMNode node = getNode(usePathName, qb, isOptional, isExceptionIfFailed);
		if (node == null) {
			return previousPathName;
		}
		String pathName = node.getQueryPathName();
		// A new range is generated only when the path changes, compared case-insensitively.
		if (!pathName.equalsIgnoreCase(previousPathName)) {
			qb.generateRange(pathName);
			previousPathName = pathName;
		}
		String value2;

		String typeName = node.getQueryTypeName();

		String useValue = null;
		// test entity for null
		if (value == null) {
			// For a null test on a non-optional id node, the test moves to the parent entity's
			// name. A collection attribute is named through the metamodel instead. The validator
			// receives whether any of the optional flags applies.
			if ((node instanceof IdAttributeNode || node instanceof IdComponentNode)
					&& !node.isOptional()) {
				node = node.getParent();
				pathName = node.getQueryName();
			}

			boolean isCollection = node.getAttribute() != null
					&& node.getAttribute().isCollection();
			if (isCollection) {
				pathName = MetamodelHelper.getDomObjectName(node.getAttribute());
			}

			DAORequestValidator.assertNullCondition(pathName, op,
					isOptional ||
							node.isOptional() || isCollection);
		} else {
			Object typedValue;
			// Value sources are tried in order: CONTEXT$, DOMX$, CALENDAR$, then a path name, then
			// a literal. A prefixed value that resolves to null falls through to the next branch.
			if ((    (typedValue = getContextValue(value, qb)) != null)) {
				value2 = qb.setQueryParam(value, -1, value, typedValue, null,
						ParamCategory.CONTEXT, false);
				useValue = value2;
			} else if ((typedValue = getDOMXValue(value)) != null) {
				value2 = qb.setQueryParam(value, -1, value, typedValue, null,
						ParamCategory.DOMX, false);
				useValue = value2;
			} else if ((typedValue = getCalendarValue(value)) != null) {
				value2 = qb.setQueryParam(value, -1, value, typedValue, null,
						ParamCategory.CALENDAR, false);
				useValue = value2;
			} else if (isValuePathName) {
				DOMNode valueNode = getNode(value, qb, isOptional, isExceptionIfFailed);
				if (valueNode == null) {
					return previousPathName;
				}
				value2 = valueNode.getQueryPathName();
				useValue = value2;
			} else {
				// An attribute annotated with Epoch is typed as a date. Otherwise the type comes
				// from the node's type name, with the period flag passed along.
				SimpleType paramType = MetamodelHelper.hasAnnotation(node.getAttribute(),
						Epoch.class) ? SimpleType.date_ :
								SimpleTypeUtil.getSimpleType(typeName, period != null);
				// An "in" value is split on commas and trimmed, and each item is validated unless
				// external, then formatted. "1, 2,3" yields three formatted items inside "(...)".
				// The joined text is formatted once more with the request's typed value.
				if (Op.in == op || Op.notIn == op) {
					StringBuilder sb = new StringBuilder("(");
					int i = 0;
					for (String paramVal : value.split(",")) {
						paramVal = paramVal.trim();
						typedValue =
								!qb.isExternalParm(paramType,
										paramVal) ? DAORequestValidator.assertValue(pathName,
												paramType,
												paramVal,
												extendedPathName) : null;
						if (i++ > 0) {
							sb.append(",");
						}
						value2 = qb.getValue(pathName, paramVal, typedValue, paramType,
								typeName, true, false, false);
						sb.append(value2);
					}

					sb.append(")");

					value2 = sb.toString();

					useValue = qb.getValue(pathName, value2, inTypedValue, paramType,
							typeName, false, true, false);
				} else {
					boolean isExternalParam = qb.isExternalParm(
							paramType,
							value);
					typedValue = !isExternalParam
							? DAORequestValidator.assertValue(
									pathName, paramType, value, extendedPathName)
							: null;

					// Range detail is recorded for non-external values when a period is given or
					// the operator is anything other than equals, eq or like.
					if (!isExternalParam && (period != null || (op != null
							&& op != Op.equals
							&& op != Op.eq
							&& op != Op.like))) {
						qb.setRangeDetail(pathName, paramType, op, period, value);
					}

					// Period conditions end here: they only record range detail and add no where
					// condition.
					if (period != null) {
						return previousPathName;
					}
					useValue = qb.getValue(pathName, value, typedValue,
							paramType, typeName, false, false, false);
				}
			}
		}

		// A null value reaches here with useValue null, which is how null tests are added.
		qb.addCondition(logicalOp, pathName, fs1, op, useValue, fs2, false);

		return previousPathName;

	}

	/**
	 * Entity paths resolve to their id node and component paths get a comparable attribute
	 * appended, so the result can be compared in a condition. Null passes through.
	 */
	private static DOMNode getNode(String pathName, QueryBuilder qb,
			boolean isOptional, boolean isExceptionIfFailed) {
		DOMNode node
				= qb.getNodeFactory().createNodePath(pathName,
						qb.getFromNodes(),
						false,
						false,
						qb.isInsertOmitted(), isOptional,
						isExceptionIfFailed);
		if (node == null) {
			return null;
		}

		if (node.getNodeType() == NodeType.ENTITY) {
			node = ((EntityNode) node).getIdNode();
		} else if (node.getNodeType() == NodeType.COMPONENT) {
			// extend query path name with a comparable attribute of the component
			((ComponentNode) node).extendQueryPathNameWithComparableAttribute();
		}

		return node;
	}

	/**
	 * Generate ORDER BY CLAUSE
	 */
	private static void generateOrderByClause(GETRequest request, QueryBuilder qb) {
		// Ordering comes from the request and its directly nested criteria that are not
		// conditions-only.
		addOrderByClause(request, qb);

		for (Parm parm : request.getParameters()) {
			if ((parm instanceof CriteriaParm)
					&& !((CriteriaParm) parm).isConditionsOnly()) {
				addOrderByClause(((CriteriaParm) parm).getCriteria(), qb);
			}
		}

		logResult(qb.getOrderByClause().toString());
	}

	private static void addOrderByClause(Criteria criteria, QueryBuilder qb) {
		// A null order list is tolerated.
		if (criteria.getOrderItems() == null) {
			return;
		}

		for (OrderItem orderItem : criteria.getOrderItems()) {
			generateOrderOrGroupByClause(orderItem.getAttrPathName(), qb, orderItem);
		}
	}

	/**
	 * Generate GROUP BY CLAUSE
	 */
	private static void generateGroupByClause(GETRequest request, QueryBuilder qb) {
		addGroupByClause(request, qb);

		for (Parm parm : request.getParameters()) {
			if ((parm instanceof CriteriaParm)
					&& !((CriteriaParm) parm).isConditionsOnly()) {
				addGroupByClause(((CriteriaParm) parm).getCriteria(), qb);
			}
		}

		logResult(qb.getGroupByClause().toString());
	}

	private static void addGroupByClause(Criteria criteria, QueryBuilder qb) {
		// A null group list is tolerated.
		if (criteria.getGroupItems() == null) {
			return;
		}

		for (GroupItem groupItem : criteria.getGroupItems()) {
			generateOrderOrGroupByClause(groupItem.getAttrPathName(), qb, null);
		}
	}

	/**
	 * Coalesce is the only recognised suffix here, and entity paths resolve to their id node.
	 * Order items use the decorated path with direction; group items use the bare path. f is
	 * either null or this same literal, so the node is selected only when no coalesce suffix was
	 * given.
	 */
	private static void generateOrderOrGroupByClause(String originalPathName, QueryBuilder qb,
			OrderItem orderItem) {

		// Create selected nodes
		String candidateFunctionName = PathNameUtil.parseLastName(originalPathName);

		Object f = null;
		if ("coalesce".equalsIgnoreCase(candidateFunctionName)) {
			originalPathName = PathNameUtil.trimLastName(originalPathName);
			f = "coalesce";
		}

		DOMNode node = qb.getNodeFactory().createNodePath(originalPathName,
				qb.getFromNodes(), false, false,
				qb.isInsertOmitted(), false, true);
		// An unresolved path adds neither ordering nor grouping.
		if (node == null) {
			return;
		}

		if (node.getNodeType() == NodeType.ENTITY) {
			node = ((EntityNode) node).getIdNode();
		}

		Object[] fs = (f != null) ? new Object[] { f } : null;

		String pathName = node.getQueryPathName();
		String decorated = QueryBuilder.decorate(pathName, fs);
		if (orderItem != null)
			qb.addOrderByItem(decorated, orderItem.isAscending());
		else
			qb.addGroupByItem(pathName);

		// Add this node to selected nodes unless coalesce is used
		if (f != "coalesce")
			qb.addSelected(pathName, fs);
	}

	private static void generateUpdateClause(UPDATERequest request, QueryBuilder qb) {
		// A DELETERequest is passed to addUpdate as true; every other update as false.
		qb.addUpdate(request instanceof DELETERequest);
	}

	/**
	 * SET parameters win; the plain parameters are used only when the SET list is null or empty.
	 * Nested criteria recurse, again preferring their own SET parameters.
	 */
	private static void generateSetClause(DAORequest request, QueryBuilder qb) {
		List<? extends Parm> setParameters =
				(request.getSETParameters() != null) && !request.getSETParameters().isEmpty() ?
						request.getSETParameters() : request.getParameters();
		for (Parm parm : setParameters) {
			if (parm instanceof CriteriaParm) {
				generateSetClause(((CriteriaParm) parm).getCriteria(), qb);
				continue;
			}

			// Anything other than a SimpleParm is handed to assertSimpleParm before the cast
			// below.
			if (!(parm instanceof SimpleParm))
				DAORequestValidator.assertSimpleParm(parm);

			SimpleParm simpleParm = (SimpleParm) parm;
			// Unlike where conditions, set paths resolve with insert-omitted false and use the
			// node's path name rather than its query path name.
			DOMNode node = qb.getNodeFactory().createNodePath(simpleParm.getName(), qb.getFromNodes(),
					true, false, false, false, true);

			String typeName = node.getCanonicalTypeName();
			String pathName = node.getPathName();
			String useValue = null;
			String value = simpleParm.getValue();
			Object typedValue;

			// A null for a nullable-existent non-association attribute becomes the default value
			// of its simple type. Other nulls are left to assertNullSetValue.
			if (value == null) {
				Attribute<?, ?> attr = node.getAttribute();
				if (attr != null && !MetamodelHelper.isAssociation(attr) &&
						MetamodelHelper.isNullableExistent(node.getAttribute()))
					useValue = String.valueOf(SimpleTypeUtil.getSimpleTypeDftValue(node.getSimpleType()));
				else {
					DAORequestValidator.assertNullSetValue(pathName, node.isOptional());
				}
			} else if ((typedValue = getContextValue(value, qb)) != null) {
				useValue = qb.setQueryParam(value, -1, value, typedValue, null, ParamCategory.CONTEXT,
						true);
			} else {
				SimpleType paramType = SimpleTypeUtil.getSimpleType(typeName, false);
				typedValue =
						!qb.isExternalParm(paramType, value) ? DAORequestValidator.assertValue(
								pathName, paramType, value,
								pathName) : null;
				useValue = qb.getValue(pathName, value, typedValue, paramType, typeName, false, false,
						true);
			}

			qb.addSetItem(pathName, useValue);

			// The order advances once per simple set item.
			qb.incrementRequestParmOrder();
		}
	}

	/**
	 * The context key is the text after the last dot, so "CONTEXT$user.id" looks up "id".
	 */
	private static Object getContextValue(String value, QueryBuilder qb) {
		if (!value.startsWith("CONTEXT$")) {
			return null;
		} else {
			return qb.getContext().getValue(value.substring(value.lastIndexOf(".") + 1));
		}
	}

	private static Object getDOMXValue(String value) {
		if (!value.startsWith("DOMX$")) {
			return null;
		} else {
			// The substring drops the prefix plus one further character before parsing.
			return doGetDOMXValue(value.substring("DOMX$".length() + 1),
					false);
		}
	}

	/**
	 * The value must split on dots into exactly two parts, the type name and the attribute;
	 * "a.b.c" gives null. With underscores allowed, an underscore split is tried instead. The
	 * getter is invoked only when a DomxHelper exists for the canonical type.
	 */
	public static Object doGetDOMXValue(String value, boolean isAllowUnderscore) {
		String[] split = value.split("\\.");
		if (split.length != 2) {
			if (!isAllowUnderscore) {
				return null;
			} else {
				split = value.split("\\_");
				if (split.length != 2)
					return null;
			}
		}

		String domTypeName = split[0];
		String attrName = split[1];

		MetamodelHelper.DomTypeExt domType =
				MetamodelHelper.getDomType(PathNameUtil.getCanonicalName(domTypeName));
		DomxHelper domxHelper = DomxHelper.getDomxHelper(domType);
		if (domxHelper != null) {
			return ReflectionUtil.invokeStatic(DomxHelper.getGetter(domType, attrName,
					null, null));
		} else
			return null;

	}

	// format: <op>_<shift>_<units>[_DATE|_SEC]
	private static Object getCalendarValue(String value) {
		if (!value.startsWith("CALENDAR$")) {
			return null;
		} else {
			// As with DOMX$, one character after the prefix is dropped.
			return doGetCalendarValue(value.substring("CALENDAR$".length() + 1));
		}
	}

	/**
	 * Expects three or four underscore parts; a fourth must start with DATE or SEC,
	 * case-insensitively. The op is +1 for DateOp.next and -1 for any other DateOp.
	 * "next_2_<unit>" passes 2 and "<other>_3_<unit>_DATE" passes -3. The result is a Long of
	 * milliseconds, a Date, or seconds.
	 */
	public static Object doGetCalendarValue(String value) {
		String[] details = value.split("_");
		boolean isDate = false;
		boolean isInSec = false;
		if (details.length != 3) {
			if (details.length != 4)
				throw new DAOException("Wrong calendar value [" + value + "]");
			if (details[3].toUpperCase().startsWith("DATE")) {
				isDate = true;
			} else if (details[3].toUpperCase().startsWith("SEC")) {
				isInSec = true;
			} else {
				throw new DAOException("Wrong calendar value [" + value + "]");
			}
		}
		int sign;
		try {
			sign = DateOp.valueOf(details[0]) == DateOp.next ? 1 : -1;
		} catch (IllegalArgumentException e) {
			throw new DAOException("Wrong calendar value op [" + details[0] + "]");
		}
		int shift;
		try {
			shift = Integer.parseInt(details[1]);
		} catch (NumberFormatException e) {
			throw new DAOException("Wrong calendar value shift [" + details[1] + "]");
		}
		try {
			// Any IllegalArgumentException here, including one thrown inside getTimeInMillis, is
			// reported as a units error.
			Long timeInMillisec = DateUnits.valueOf(details[2]).getTimeInMillis(shift * sign, null, null);
			return isDate ? new Date(timeInMillisec) : isInSec ? CalendarUtil.getTimeInSecByTimeInMillis(timeInMillisec)
					: timeInMillisec;
		} catch (IllegalArgumentException e) {
			throw new DAOException("Wrong calendar value units [" + details[2] + "]");
		}
	}

	/**
	 * Matches the exact, case-sensitive enum name; returns null on a miss.
	 */
	public static Op getComparisonOp(String candidateOperationName) {
		try {
			return Op.valueOf(candidateOperationName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Exact enum name match; null means the segment is not a string function.
	 */
	public static StringFunction getStringFunction(String candidateStringFunctionName) {
		try {
			return StringFunction.valueOf(candidateStringFunctionName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static DateFunction getDateFunction(String candidateDateFunctionName) {
		return DateFunction.getValue(candidateDateFunctionName);
	}

	public static AggregateFunction getAggregateFunction(
			String candidateAggregateFunctionName) {
		return AggregateFunction.getValue(candidateAggregateFunctionName);
	}

	/**
	 * Exact enum name match; null means the segment is not a period.
	 */
	private static Period getPeriod(String candidatePeriodName) {
		try {
			return Period.valueOf(candidatePeriodName);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static void logSource(String source, boolean isSimple) {
	}

	private static void logResult(String result) {
		
	}

}
