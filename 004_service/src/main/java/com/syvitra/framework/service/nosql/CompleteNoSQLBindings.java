/*
 * Turns a tree of service bindings into NoSQL query pieces in two passes over the direct children
 * of a parent binding. The prepass completes child bindings and component types. The main pass
 * builds criteria or update text and, for MongoDB bindings, a JSON projection; for other NoSQL
 * bindings it copies the Binding tree into the NoSQLBinding.bindings tree instead.
 * processChildBindings walks the children depth first, carrying the dotted source path and target
 * path down, and gives each visible collection or component its own nested projection object. The
 * main pass clears Binding.bindings as it goes, so it needs the prepass to run first.
 */
package com.syvitra.framework.service.nosql;

import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.complete.CompleteBuild;
import com.syvitra.framework.service.build.complete.CompleteComponent;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.nosql.mongoDB.MongoCriteriaBuilder;
import com.syvitra.framework.service.nosql.mongoDB.MongoUpdateBuilder;
import com.syvitra.framework.service.util.JSONUtil;

public abstract class CompleteNoSQLBindings {

	/**
	 * Each MongoDB projection starts by setting this key to 0, which leaves the document id out of
	 * the projected result.
	 */
	private static final String ID = "_id";

	/**
	 * Runs the prepass first and stops there when no direct child is a NoSQL binding, so logging
	 * and the main pass happen only when there is NoSQL work.
	 */
	public static void completeBindings(
		Binding parentBinding,
		Context context) {

		if (!completeBindings(parentBinding, context, true))
			return;
		if (Binding.IS_LOG)
			parentBinding.log("BINDINGS:  ", false);
		completeBindings(parentBinding, context, false);
	}

	/**
	 * Returns true when any direct child is a NoSQL binding, whichever pass is running; deeper
	 * levels are handled by processChildBindings or extractChildBindings, not by this loop.
	 */
	public static boolean completeBindings(
		Binding parentBinding,
		Context context,
		boolean isPrepass) {

		boolean hasNoSqlBinding = false;

		for (Binding binding : parentBinding.bindings) {
			if (binding.isNoSql()) {
				hasNoSqlBinding = true;
				// Non-MongoDB bindings do nothing in the prepass; in the main pass their
				// components are completed and their children are moved into the NoSQLBinding
				// tree.
				if (!binding.noSqlBinding.isMongoDB) {
					if (isPrepass)
						continue;
					completeComponentBindings(binding, context);
					extractChildBindings(binding, binding.noSqlBinding);
				} else {
					if (isPrepass) {
						CompleteBuild.completeBindings(
							binding,
							binding.bindings,
							context);
						completeComponentBindings(binding, context);
					} else {
						completeConditionsOrAssignments(binding, context);
					}
					if (binding.bindings != null) {
						// Only the main pass creates the projection; in the prepass the projection
						// passed down is whatever the field already holds, and
						// processChildBindings does not use it then.
						if (!isPrepass)
							binding.noSqlBinding.projection =
								initProjection();
						processChildBindings(
							binding,
							null,
							null,
							binding.noSqlBinding.projection,
							isPrepass,
							context);
					}
				}
			}
		}

		return hasNoSqlBinding;

	}

	/**
	 * Children are completed before their parent. Only a binding whose attribute is a component
	 * gets its component type binding completed, with itself as the single binding.
	 */
	private static void completeComponentBindings(
		Binding parentBinding,
		Context context) {

		if (parentBinding.bindings != null)
			for (Binding binding : parentBinding.bindings) {
				completeComponentBindings(binding, context);
			}
		SdmAttr sdmAttr;
		if ((sdmAttr = parentBinding.noSqlBinding.sdmAttr) != null
			&& sdmAttr.isComponent()) {
			CompleteComponent.completeComponentTypeBinding(
				new Binding[] { parentBinding },
				null,
				null,
				null,
				null,
				null,
				parentBinding,
				sdmAttr.targetSdmType,
				context);

		}

	}

	/**
	 * parentPathName and parentTargetPathName are null at the top of a projection object, so paths
	 * restart inside each nested object; projection receives the leaf entries of this level.
	 */
	private static void processChildBindings(
		Binding parentBinding,
		String parentPathName,
		String parentTargetPathName,
		StringBuilder projection,
		boolean isPrepass,
		Context context) {

		for (Binding binding : parentBinding.bindings) {
			String pathName;
			String targetPathName;
			// Each child takes the MongoDB flag from its parent, so the flag of the top binding
			// spreads down through every nested level before that level is checked.
			if (parentBinding.noSqlBinding != null)
				binding.noSqlBinding.isMongoDB =
					parentBinding.noSqlBinding.isMongoDB;
			if (isPrepass) {
				pathName = null;
				targetPathName = null;
				CompleteBuild.completeBindings(
					binding,
					binding.bindings,
					context);
			} else {
				completeConditionsOrAssignments(binding, context);
				// Example: parent path "order" and child attribute path "lines" give
				// "order.lines"; at the top level the child's own relativePathName is used as is.
				pathName =
					parentPathName == null
						? binding.noSqlBinding.relativePathName
						: parentPathName
							+ "."
							+ getAttrOrPathName(
								binding.noSqlBinding,
								false,
								context);
				// A hidden binding adds no segment, so its children are placed under the parent's
				// target path; for example, target "items" under parent target "order" gives
				// "order.items".
				targetPathName =
					binding.isHidden ? parentTargetPathName
						: parentTargetPathName == null ? binding.target
							: parentTargetPathName + "." + binding.target;
			}
			// Leaves add nothing in the prepass or for non-MongoDB bindings; the empty else is
			// there for that case.
			if (binding.bindings == null)
				if (binding.noSqlBinding.isMongoDB && !isPrepass)
					addProjection(
						pathName,
						targetPathName,
						projection,
						binding.sdmAttr.getAttrFormatType() != null,
						binding.sdmAttr.isMongoConstant());

				else
					;
			else {
				StringBuilder useProjection = null;
				String usePathName = null;
				String useTargetPathName = null;
				// A visible collection or component gets a fresh projection object with paths
				// reset; hidden ones and plain groups write into the parent's object with the
				// current paths.
				if (binding.noSqlBinding.isMongoDB && !isPrepass)
					// visible collections and components get their own nested projection
					if ((binding.isCollection || binding.isComponent)
						&& !binding.isHidden) {
						useProjection = JSONUtil.createJSONObject();
						useTargetPathName = usePathName = null;
					} else {
						useProjection = projection;
						usePathName = pathName;
						useTargetPathName = targetPathName;
					}
				processChildBindings(
					binding,
					usePathName,
					useTargetPathName,
					useProjection,
					isPrepass,
					context);
				// The nested object is attached only when one was created; in the prepass both
				// projections are null, so nothing is attached.
				if (binding.noSqlBinding.isMongoDB
					&& useProjection != projection) {
					JSONUtil.put(projection, targetPathName, useProjection);
				}
			}
		}
		// The main pass drops the Binding children once they have been turned into projection
		// entries.
		if (!isPrepass)
			parentBinding.bindings = null;
	}

	/**
	 * Copies the Binding tree into a parallel NoSQLBinding tree, keeping child order, then clears
	 * the Binding children so that only the NoSQL tree remains.
	 */
	private static void extractChildBindings(
		Binding fromParentBinding,
		NoSQLBinding toParentJsonToJsonBinding) {

		if (fromParentBinding.bindings == null)
			return;

		int nBindings = fromParentBinding.bindings.length;
		toParentJsonToJsonBinding.bindings = new NoSQLBinding[nBindings];
		for (int iBinding = 0; iBinding < nBindings; iBinding++) {
			Binding binding = fromParentBinding.bindings[iBinding];
			extractChildBindings(binding, binding.noSqlBinding);
			toParentJsonToJsonBinding.bindings[iBinding] =
				binding.noSqlBinding;
		}
		fromParentBinding.bindings = null;
	}

	private static void completeConditionsOrAssignments(
		Binding binding,
		Context context) {

		// Collection bindings have any earlier criteria replaced by the default member criteria
		// before the branches below read it.
		if (binding.isCollection)
			addDefaultMemCriteria(binding.noSqlBinding);

		if (binding.noSqlBinding.isCriteria)
			MongoCriteriaBuilder.completeConditions(binding, context);

		else if (binding.noSqlBinding.isUpdate)
			MongoUpdateBuilder.completeAssignments(binding, context);
		else {

			// When the binding is neither criteria nor update, its existing criteria is passed
			// through addConjs into a new builder, which then becomes the criteria.
			StringBuilder b = new StringBuilder();
			MongoCriteriaBuilder.addConjs(
				b,
				binding.noSqlBinding.criteria,
				true);
			binding.noSqlBinding.criteria = b;

		}
	}

	private static StringBuilder initProjection() {
		StringBuilder projection = JSONUtil.createJSONObject();
		JSONUtil.put(projection, ID, 0);
		return projection;
	}

	/**
	 * Builds the memId condition, then adds the cobrandId and isDeleted 0 conditions through
	 * addCond. The $memId and $cobrandId tokens are left as text in the criteria.
	 */
	private static void addDefaultMemCriteria(
		NoSQLBinding binding) {

		String key = "cobrandId";
		String cobId = "$cobrandId";
		String memId = "$memId";
		StringBuilder b =
			new StringBuilder("\"memId\" : ")
				.append(memId);

		StringBuilder b1 =
			new StringBuilder("\"" + key + "\" : ")
				.append(cobId);
		MongoCriteriaBuilder.addCond(b, b1.toString());
		b1 = new StringBuilder("\"isDeleted\" : 0");
		MongoCriteriaBuilder.addCond(b, b1.toString());
		binding.criteria = b;

	}

	/**
	 * The checks run in this order: constant, array index, date, same name, rename. A path equal
	 * to the target ignoring case is included with 1 under the path name; otherwise it is renamed,
	 * as "city": "$addr.city" for path "addr.city" and target "city".
	 */
	private static void addProjection(
		String pathName,
		String targetPathName,
		StringBuilder projection,
		boolean isDate,
		boolean isConstant) {

		if (isConstant) // constants are projected as literal values
			JSONUtil.put(
				projection,
				targetPathName,
				convertConstant(pathName));
		else if (getArrayIndex(pathName) >= 0)
			JSONUtil.put(
				projection,
				targetPathName,
				convertArrayAttr(pathName));
		else if (isDate)
			JSONUtil.put(projection, targetPathName, convertDate(pathName));
		else if (pathName.equalsIgnoreCase(targetPathName))
			JSONUtil.put(projection, pathName, 1);
		else
			JSONUtil.putString(
				projection,
				targetPathName,
				"$" + pathName);
	}

	/**
	 * Called with the source path. Example: "items[2].price" has start 5 and end 7, so it parses
	 * "2". With no brackets or with "[]", the gap is at most 1, so it returns -1. A non-numeric
	 * index throws NumberFormatException.
	 */
	private static int getArrayIndex(String targetPathName) {
		int start = targetPathName.indexOf("[");
		int end = targetPathName.indexOf("]");

		if (end - start > 1)
			return Integer.parseInt(targetPathName.substring(start + 1, end));

		return -1;
	}

	/**
	 * Drops the bracket part and joins the pieces around it. Example: "items[2].price" gives {
	 * $arrayElemAt: [ "$items.price",2]}.
	 */
	private static String convertArrayAttr(String pathName) {
		int start = pathName.indexOf("[");
		int end = pathName.indexOf("]");

		String index = pathName.substring(start + 1, end);
		String col1 = pathName.substring(0, start);
		String col2 = pathName.substring(end + 1, pathName.length());

		StringBuilder b =
			new StringBuilder(
				"{ $arrayElemAt: [ \"$" + col1 + col2 + "\"" + "," + index
					+ "]}");

		return b.toString();
	}

	/**
	 * Example: "created" gives { $dateToString: { format: "%Y-%m-%d", date: "$created"}}.
	 */
	private static String convertDate(String pathName) {

		StringBuilder b =
			new StringBuilder(
				"{ $dateToString: { format: \""
					+ NoSQLBinding.dateFormatPatterns
					+ "\", date: \"$");

		return b.append(pathName).append("\"}}").toString();
	}

	/**
	 * The path text itself becomes the literal value, so "N/A" gives { $literal: "N/A" }.
	 */
	private static String convertConstant(String pathName) {

		StringBuilder b = new StringBuilder("{ $literal: \"");

		return b.append(pathName).append("\" }").toString();
	}

	/**
	 * Starts from relativePathName. When an attribute is set, a qualified name adds the attribute
	 * path after a dot, and an unqualified name is replaced by the attribute path alone. The
	 * result is null when both are missing.
	 */
	public static String getAttrOrPathName(
		NoSQLBinding noSqlBinding,
		boolean isQualified,
		Context context) {
		String name = null;

		if (noSqlBinding.relativePathName != null)
			name = noSqlBinding.relativePathName;

		if (noSqlBinding.sdmAttr != null)
			if (name != null && isQualified)
				name += "." + noSqlBinding.sdmAttr.getRelativePathName();
			else
				name = noSqlBinding.sdmAttr.getRelativePathName();

		return name;
	}

}
