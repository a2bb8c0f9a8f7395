/*
 * Holds the NoSQL side of one binding: where the data lives (a MongoDB collection, otherwise a
 * provider and resource), the dotted source path, role flags, a child tree, and the criteria,
 * projection and update text built for it. The constructors derive the location and path from the
 * metamodel type and attribute. merge folds one binding's NoSQL data into another's, and log and
 * toString print the tree.
 */
package com.syvitra.framework.service.nosql;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.service.binding.BaseBinding;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;

public class NoSQLBinding extends BaseBinding {

	public boolean isMemData;
	public boolean isMongoDB;
	public String providerName;
	public String resourceName;
	public String collectionName;

	public String relativePathName;
	public NoSQLBinding parentBinding;
	public NoSQLBinding[] bindings;
	public boolean isArray;
	public boolean isCriteria;
	public boolean isUpdate;
	public boolean isAttr;
	public SdmType sdmType;
	public SdmAttr sdmAttr;
	public boolean isHidden;

	/**
	 * These are filled with JSON-like text by CompleteNoSQLBindings and the Mongo criteria and
	 * update builders.
	 */
	public StringBuilder criteria;
	public StringBuilder projection;
	public StringBuilder update;

	/**
	 * The date pattern placed in every $dateToString projection.
	 */
	public static final String dateFormatPatterns = "%Y-%m-%d";

	private static final String FQCN = NoSQLBinding.class.getName();

	/**
	 * With no type or attribute, the path defaults to "ALL".
	 */
	public NoSQLBinding() {
		relativePathName = "ALL";
	}

	public NoSQLBinding(
		String target,
		SdmType sdmType,
		SdmAttr sdmAttr,
		boolean isAttr,
		boolean isArray,
		boolean isCriteria,
		boolean isUpdate,
		boolean isHidden) {

		super(target);
		this.sdmType = sdmType;
		// Component types never get a location. A type with a collection name marks the binding as
		// MongoDB; otherwise the provider and resource names are copied, and either may be null.
		if (sdmType != null && !sdmType.isComponent) {
			if (sdmType.getCollectionName() != null) {
				collectionName = sdmType.getCollectionName();
				isMongoDB = true;
			} else {
				providerName = sdmType.getProviderName();
				resourceName = sdmType.getResourceName();
			}
		}


		// The attribute path is used first, then the type path; the result is null when both are
		// missing.
		relativePathName =  sdmAttr != null ?
							sdmAttr.getRelativePathName() :  sdmType != null ?
							sdmType.getRelativePathName() : null;

		this.sdmAttr = sdmAttr;
		this.isAttr = isAttr;
		this.isArray = isArray;
		this.isCriteria = isCriteria;
		this.isUpdate = isUpdate;
		this.isHidden = isHidden;
	}

	/**
	 * The child bindings array is shared, not copied. criteria, projection, update, isMemData and
	 * parentBinding are left unset.
	 */
	public NoSQLBinding(NoSQLBinding noSqlBinding) {
		super(noSqlBinding.target);
		sdmType = noSqlBinding.sdmType;
		collectionName = noSqlBinding.collectionName;
		providerName = noSqlBinding.providerName;
		resourceName = noSqlBinding.resourceName;
		isMongoDB = noSqlBinding.isMongoDB;
		bindings = noSqlBinding.bindings;
		if (noSqlBinding.relativePathName != null)
			relativePathName = noSqlBinding.relativePathName;

		sdmAttr = noSqlBinding.sdmAttr;
		isAttr = noSqlBinding.isAttr;
		isArray = noSqlBinding.isArray;
		isCriteria = noSqlBinding.isCriteria;
		isUpdate = noSqlBinding.isUpdate;
		isHidden = noSqlBinding.isHidden;
	}

	/**
	 * Splits on a literal dot, so "order.lines.qty" gives three segments.
	 */
	public String[] getRelativeSourcePath() {
		return relativePathName != null ? relativePathName.split("\\.") : null;
	}
	/**
	 * Logs this binding, then each child with two more spaces of indent, depth first.
	 */
	public void log(String offset, boolean isPreBinding) {

		MessageController.log(FQCN, 1003L, offset + toString(), 10);
		if (bindings == null)
			return;

		for (NoSQLBinding binding : bindings) {

			binding.log(offset + "  ", isPreBinding);

		}
	}

	@Override
	public String toString() {

		StringBuilder b = new StringBuilder("[NoSQL");
		if (target != null)
			b.append(" ").append(target);
		if (collectionName != null)
			b.append(" ").append(collectionName);
		if (relativePathName != null)
			b.append(" ").append(relativePathName);
		if (sdmAttr != null)
			b.append(" ").append(sdmAttr.sdmName);

		if (isArray)
			b.append(" ARRAY");
		if (isAttr)
			b.append(" ATTR");
		if (isCriteria)
			b.append(" CRITERIA");
		if (isUpdate)
			b.append(" UPDATE");
		if (isHidden)
			b.append(" HIDDEN");
		if (criteria != null)
			b.append(" ").append(criteria);
		if (projection != null)
			b.append(" ").append(projection);

		return b.append("]").toString();
	}

	/**
	 * Does nothing when the source has no NoSQL data. It copies the source whole when the target
	 * has none; otherwise non-null fields overwrite the target's fields.
	 */
	public static void merge(
			Binding toBinding,
			Binding fromBinding) {

			if (fromBinding.noSqlBinding == null)
				return;

			if (toBinding.noSqlBinding == null) {
				toBinding.noSqlBinding =
					new NoSQLBinding(fromBinding.noSqlBinding);
				return;
			}

			if (fromBinding.noSqlBinding.sdmType != null)
				toBinding.noSqlBinding.sdmType =
					fromBinding.noSqlBinding.sdmType;

			if (fromBinding.noSqlBinding.collectionName != null)
				toBinding.noSqlBinding.collectionName =
					fromBinding.noSqlBinding.collectionName;

			if (fromBinding.noSqlBinding.providerName != null)
				toBinding.noSqlBinding.providerName =
					fromBinding.noSqlBinding.providerName;

			if (fromBinding.noSqlBinding.resourceName != null)
				toBinding.noSqlBinding.resourceName =
					fromBinding.noSqlBinding.resourceName;

			if (fromBinding.noSqlBinding.relativePathName != null)
				toBinding.noSqlBinding.relativePathName =
					fromBinding.noSqlBinding.relativePathName;

			if (fromBinding.noSqlBinding.sdmAttr != null)
				toBinding.noSqlBinding.sdmAttr = fromBinding.noSqlBinding.sdmAttr;

			// Flags are only ever turned on here, never cleared, so a merge ORs the source flags
			// into the target. isHidden and the child bindings are not merged.
			if (fromBinding.noSqlBinding.isAttr)
				toBinding.noSqlBinding.isAttr = true;

			if (fromBinding.noSqlBinding.isArray)
				toBinding.noSqlBinding.isArray = true;

			if (fromBinding.noSqlBinding.isCriteria)
				toBinding.noSqlBinding.isCriteria = true;

			if (fromBinding.noSqlBinding.isUpdate)
				toBinding.noSqlBinding.isUpdate = true;

			if (fromBinding.noSqlBinding.isMongoDB)
				toBinding.noSqlBinding.isMongoDB = true;
		}
}
