/*
 * Turns a stream of query tokens into a tree of Builder nodes, each holding a Binding that
 * describes one fetched type, attribute, container, filter or criteria. The main on method tries
 * each token in a fixed order: system keyword, type, attribute, container, filter option, filter
 * value, WHERE criteria, then type again, and throws "Out of sequence" when nothing matches.
 * Keywords such as GROUP, TOTAL, ASC, ext or an aggregate name only set one-off flags;
 * setModifiers and setOrder copy those flags into the next binding built and then clear them, and
 * assertOrphanModifier rejects flags that no token used. addChildBuilder links each new node to
 * its parent. complete() then walks the tree bottom-up and folds each child's bindings into its
 * parent, as keyed sub-bindings or as plain bindings, and the root's getResult hands the finished
 * bindings to CompleteBuild.
 */
package com.syvitra.framework.service.build.builder;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.annotation.ControlledGroup;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.ComponentTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.MappedSuperclassTypeExt;
import com.syvitra.framework.runtime.shared.dao.Enums.AggregateFunction;
import com.syvitra.framework.runtime.shared.dom.IDomEnum;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.BindingDef.AggregateModifiers;
import com.syvitra.framework.service.binding.BindingDef.AttrModifiers;
import com.syvitra.framework.service.binding.BindingDef.Order;
import com.syvitra.framework.service.binding.BindingDef.Sort;
import com.syvitra.framework.service.binding.ConstantBinding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.FilterOptionAdapter;
import com.syvitra.framework.service.build.builder.BuilderBase.BuilderGroup;
import com.syvitra.framework.service.build.builder.BuilderBase.BuilderType;
import com.syvitra.framework.service.build.builder.RootBuilder.ResultStyle;
import com.syvitra.framework.service.build.complete.CompleteBuild;
import com.syvitra.framework.service.build.complete.CompleteFill;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataUpdateAccessor;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.dao.OptionFilter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.CachedLinkedGetter;
import com.syvitra.framework.service.handlers.IGetter;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.handlers.QueryGetterExt;
import com.syvitra.framework.service.handlers.QuerySetter;
import com.syvitra.framework.service.metamodel.LinkDetails;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmEnum;
import com.syvitra.framework.service.metamodel.SdmFilter;
import com.syvitra.framework.service.metamodel.SdmProperty;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.nosql.NoSQLBinding;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.shared.domx.IFilterOption;
import com.syvitra.framework.service.shared.domx.IFilterOptionAdapter;
import com.syvitra.framework.service.util.DateIntervalUtil.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;

/**
 * Most state read here (binding, domType, sdmType, target, the one-off flags, isSkip, isTop) lives
 * in AttributeBuilder and persists between on calls. A SKIP or TOP keyword and its value must
 * therefore arrive as consecutive tokens on the same builder.
 */
public class Builder extends AttributeBuilder {
	/**
	 * Passed as the source name to every MessageController.log call in this class.
	 */
	public static final String FQCN = Builder.class.getName();

	/**
	 * Set by setFilterGroup and processFilterValue to the SDM filter last looked up; null when the
	 * SDM type has no filter of that name.
	 */
	public SdmFilter sdmFilter;

	/**
	 * Leaves the type fields null; the other constructors or later calls fill in binding and type
	 * information.
	 */
	public Builder(Context context) {
		this.sdmType = null;
		this.domType = null;
		this.sdmComponentType = null;
		this.componentType = null;
		this.context = context;
	}

	/**
	 * A non-null context makes this the ROOT builder, whose getResult runs CompleteBuild; with a
	 * null context it is a CALL builder.
	 */
	public Builder(ResultStyle resultStyle, Context context) {
		this(context);
		binding = new Binding(resultStyle);
		if (context != null) {
			isRoot = true;
			builderType = BuilderType.ROOT;
		}
		else {
			builderType = BuilderType.CALL;
		}
	}
	
	/**
	 * Same as the constructor below, but attaches a binding built by the caller.
	 */
	public Builder(BuilderType builderType, Builder parentBuilder, String parentTarget, Binding binding,
		SdmType sdmType, DomTypeExt domType, SdmType sdmComponentType, ComponentTypeExt componentType,
		String token, Context context)
	{
		this(builderType, parentBuilder, parentTarget, sdmType, domType, sdmComponentType, componentType, token, context);
		this.binding = binding;
	}
	
	/**
	 * The parentBuilder given here is provisional: addChildBuilder overwrites it with the builder
	 * the node is actually attached to. binding stays unset.
	 */
	public Builder(BuilderType builderType, Builder parentBuilder, String parentTarget, SdmType sdmType, DomTypeExt domType,
		SdmType sdmComponentType, ComponentTypeExt componentType, String token, Context context)
	{
		this.builderType = builderType;
		this.parentBuilder = parentBuilder;
		this.parentTarget = parentTarget;
		this.sdmType = sdmType;
		this.domType = domType;
		this.sdmComponentType = sdmComponentType;
		this.componentType = componentType;
		this.token = token;
		this.context = context;
	}

	//-------------- ON ------------- 

	public Builder on(String key, String value) {
		// Resolves the key without allowing an enum builder and without the SDM check. The value
		// is then applied to the key's builder with the SDM check on, and the value's bindings are
		// folded into the key's binding. Returns null if either step matches nothing.
		final Builder builder = on(key, false, false, false, false, false, false, false, isExt,
			null, true);
		if (builder == null) {
			return null;
		}
		final Builder childBuilder = builder.on(value, true);
		if (childBuilder == null) {
			return null;
		}
		builder.onResult((Binding[])childBuilder.getResult());
		return builder;
	}	

	/**
	 * Delegates with every path and fetch flag false and this builder's own isExt; the next
	 * overload adds isAllowEnumBuilder = true.
	 */
	public Builder on(String token, boolean isCheckSdm) {
		return on(token, false, false, false, false, false, false, isExt, null, isCheckSdm, context);
	}

	public Builder on(String token, boolean isInAttrPath, boolean isLastInAttrPath, boolean isInCompoundBuilder,
		boolean isStrictContainerToken, boolean isJoinFetch, boolean isNotAddChildBuilder, boolean isExt,
		Binding ancestorQueryBinding, boolean isCheckSdm, Context context)
	{
		return on(token, true, isInAttrPath, isLastInAttrPath, isInCompoundBuilder,
			isStrictContainerToken, isJoinFetch, isNotAddChildBuilder, isExt, ancestorQueryBinding, isCheckSdm);
	}
	
	public Builder on(String token, boolean isAllowEnumBuilder, boolean isInAttrPath, boolean isLastInAttrPath, boolean isInCompoundBuilder,
		boolean isStrictContainerToken, boolean isJoinFetch, boolean isNotAddChildBuilder, boolean isExt,		
		Binding ancestorQueryBinding, boolean isCheckSdm)
	{
		// Reset for each token, because getContainerBuilder may set it and the strict-container
		// test below must reflect only the current token.
		isContainerToken = false;

		// A dotted token such as "order.customer.name" is resolved as a whole attribute path. Only
		// the first builder of the path (element 0 when an array comes back) is attached, and this
		// is returned so later tokens still apply here.
		if (token.indexOf(".") != -1) {
			final Object result = getAttrPathBindingOrBuilder(this, sdmType, domType, null,
				token, token, token, null, getAggregateFunction(), AggregateModifiers.getAggregateModifiers(isRunning, isCross),
				null, AttrModifiers.getAttrModifiers(units, conversion), qualifiers, context,
				isInAttrPath, isLastInAttrPath, false, isCheckSdm, isExt(), isNotAddChildBuilder, false);
			addChildBuilder(result.getClass().isArray() ? (Builder)((Object[])result)[0] : (Builder)result, ancestorQueryBinding, isInAttrPath, isLastInAttrPath);					
			return this;
		}

		// Keywords are checked first, so a keyword never reaches the type or attribute lookups.
		// WHERE returns null on purpose, so it falls through to getCriteriaBuilder.
		Builder builder = processSystemToken(token, false);
		if (builder != null) {
			return builder;
		}
		Builder returnBuilder = null;
		boolean isAttrPath = false;
		// Strips the "&alias", "#units" and "@conversion" suffixes into target, units and
		// conversion before any lookup uses them.
		token = parseAttrPostModifiers(token);
		// A builder without a binding, such as a fresh root, first tries the token as a type name.
		if (binding == null) {
			builder = getTypeBuilder(token, null, isJoinFetch, ancestorQueryBinding, isCheckSdm);
		}
		if (builder == null) {
			final Object result = getAttrBuilder(token, isAllowEnumBuilder, isInAttrPath, isLastInAttrPath, isJoinFetch,
				isExt, ancestorQueryBinding, isCheckSdm);
			if (result != null) {
				// An array result pairs the builder to attach (element 0) with the builder to
				// return (element 1).
				if (result.getClass().isArray()) {
					builder = (Builder)((Object[])result)[0];
					returnBuilder = (Builder)((Object[])result)[1];
				}
				else {
					builder = (Builder)result;
				}

				// An attribute builder that already has children comes back from a path lookup, so
				// this builder, not the attribute builder, receives the next token.
				if (!isInAttrPath && builder.childBuilders != null) {
					isAttrPath = true;
				}
			}
			else {
				// A binding with no path name and no DOM type, outside the end of a path and with
				// no aggregate pending, may still take a type token as a child.
				if (binding != null && binding.pathName == null && domType == null && !isLastInAttrPath && getAggregateFunction() == null) {
					builder = getTypeBuilder(token, null, isJoinFetch, ancestorQueryBinding, isCheckSdm);
				}

				if (builder == null) {
					// Fallback order matters because one word can match several categories: a
					// container tag wins over a filter option, a filter option over a filter
					// value, and so on. The first non-null result is used.
					builder = getContainerBuilder(token);

					// When the token named a known container tag but produced no builder, strict
					// mode stops it from being read as a filter.
					if (builder == null && (!isContainerToken || !isStrictContainerToken)) {					
						builder = getFilterBuilder(token);

						if (builder == null) {
							builder = processFilterValue(token);

							if (builder == null) {
								builder = getCriteriaBuilder(token);

								if (builder == null) {
									builder = getTypeBuilder(token, null, isJoinFetch, ancestorQueryBinding, isCheckSdm);
									// Inside a compound builder an unmatched token returns null so
									// the caller can try it elsewhere. Everywhere else it throws.
									if (builder == null && !isInCompoundBuilder) {
										assertOutOfSequence(token);
									}
								}
							}
						}
					}
				}
			}
		}

		// Any one-off modifier still pending here was not used by this token, so it raises "Out of
		// sequence". The check is skipped inside compound builders and for path elements before
		// the last.
		if (!isInCompoundBuilder && (!isInAttrPath || isLastInAttrPath)) {
			assertOrphanModifier(token, false);
		}
			
		// SKIP_BUILDER marks a token that was consumed without creating a node.
		if (builder == SKIP_BUILDER) {
			return this;
		}
		
		// builder == this when the token only changed this builder's state, for example a
		// multi-tag container or a filter ALL.
		if (!isNotAddChildBuilder && builder != this) {
			addChildBuilder(builder, ancestorQueryBinding, isInAttrPath, isLastInAttrPath);
		}
		// Returns the explicit return builder if there is one. Otherwise it returns this after an
		// attribute path, or else the new builder, so that following tokens go to it.
		return returnBuilder != null ? returnBuilder : isAttrPath ? this : builder;
	}

	//-------------- PARSE -------------

	public Builder processSystemToken(String token, boolean isCheckOnly) {
		if ("WHERE".equalsIgnoreCase(token)) {
			filterOptionType = null;

			return null;
		}
		else {
			final Builder builder = doProcessSystemToken(token, isCheckOnly);
			if (builder != null) {
				builder.filterOptionType = null;
			}
			
			return builder;
		}
	}

	/**
	 * With isCheckOnly true, most branches only report that the token is a keyword. The ASC, DESC
	 * and interval branches change state even then.
	 */
	public Builder doProcessSystemToken(String token, boolean isCheckOnly) {
		// SKIP is two-step: this token arms isSkip, and the next token supplies the value. It
		// needs a binding fetched through its own QueryGetter.
		if ("SKIP".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}		

			assertDomType(token);
			if (binding == null || !(binding.getter instanceof QueryGetter)) {
				assertOutOfSequence(token);
			}
			isSkip = true;

			return this;
		}
		// The value step. "$..." binds a named parameter; for example "$p&offset" uses the name
		// "offset", and a bare "$p" uses "skip". Anything else must parse as an integer of 0 or
		// more.
		if (isSkip) {
			if (isCheckOnly) {
				return this;
			}

			try {
				if (token.startsWith("$")) {
					binding.skipParamName = getSkipTopParamName(token, "skip");
					((QueryGetter)binding.getter).accessor.setSkipParamName(binding.skipParamName);
				}
				else {
					final int skip = Integer.parseInt(token);
					if (skip < 0) {
						// NumberFormatException from parseInt is rethrown below with the same
						// message. isSkip stays set whenever an exception leaves this block.
						throw new IllegalArgumentException("Wrong SKIP value [" + token + "]");
					}
					setSkip(binding, skip);
				}
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("Wrong SKIP value [" + token + "]");
			}
			isSkip = false;

			return this;
		}	

		if ("DISTINCT".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			if (binding == null || !(binding.getter instanceof QueryGetter)) {
				assertOutOfSequence(token);
			}
			binding.isDistinct = true;
			((QueryGetter)binding.getter).accessor.setDistinct();

			return this;
		}

		// TOP follows the same two-step pattern as SKIP, but the value must be at least 1, so "TOP
		// 0" is rejected.
		if ("TOP".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			if (binding == null || !(binding.getter instanceof QueryGetter)) {
				assertOutOfSequence(token);
			}
			isTop = true;

			return this;
		}
		if (isTop) {
			if (isCheckOnly) {
				return this;
			}

			try {
				if (token.startsWith("$")) {
					binding.topParamName = getSkipTopParamName(token, "top");
					((QueryGetter)binding.getter).accessor.setTopParamName(binding.topParamName);
				}
				else {
					final int top = Integer.parseInt(token);
					if (top <= 0) {
						throw new IllegalArgumentException("Wrong TOP value [" + token + "]");
					}
					setTop(binding, top);
				}
			}
			catch (NumberFormatException e) {
				throw new IllegalArgumentException("Wrong TOP value [" + token + "]");
			}
			isTop = false;

			return this;
		}	

		if ("HIDE".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			// HIDE marks the binding hidden. addChildBuilder then reports this node's children to
			// the dapiBuilder under this node's parent instead.
			if (binding == null) {
				assertOutOfSequence(token);
			}
			binding.isHidden = true;

			return this;
		}

		if ("UP".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			if (binding == null) {
				assertOutOfSequence(token);
			}
			binding.isUp = true;

			return this;
		}

		if ("SELECT".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			// Sets this node's group to SELECT; it lasts until another keyword or lookup replaces
			// it.
			builderGroup = BuilderGroup.SELECT;			

			return this;
		}

		if ("GRAND".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			// With a null builder only the ordering step of setModifiers runs, so any pending
			// sort, GROUP or TOTAL becomes this binding's grandOrder.
			setModifiers(null, "GRAND");

			return this;
		}		

		// CONTAINER opens the container group and records a CONTAINER order. Without a binding
		// yet, the show-container flag waits on the builder until isShowContainer() consumes it.
		if ("CONTAINER".equalsIgnoreCase(token)) {			
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);			
			builderGroup = BuilderGroup.CONTAINER;
			setModifiers(null, "CONTAINER");

			if (binding != null) {				
				binding.isShowContainer = true;
			}
			else {				
				isShowContainer = true;
			}

			return this;
		}

		// The sort is one-off: the next setOrder uses it and then clears it.
		if (Sort.ASC.name().equalsIgnoreCase(token)) {
			assertDomType(token);
			sortOneOff = Sort.ASC;

			return this;
		}
		if (Sort.DESC.name().equalsIgnoreCase(token)) {
			assertDomType(token);
			sortOneOff = Sort.DESC;

			return this;
		}

		//  <interval> fill
		final Interval fillInteval = Interval.getInterval(token);
		if (fillInteval != null) {			
			assertDomType(token);
			isFill = true;
			this.fillInteval = fillInteval;

			return this;
		}

		if ("GROUP".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			isGroupOneOff = true;

			return this;
		}

		if ("TOTAL".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			isTotalOneOff = true;

			return this;
		}
		
		// Unlike the other modifiers, ROLLUP is applied at once to this builder's own binding.
		// With Boolean.TRUE passed for total, setOrder marks the order as a total.
		if ("ROLLUP".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			isRollup = true;
			setModifiers(this, "ROLLUP");
			isRollup = false;

			return this;
		}

		// RUNNING and CROSS are read through getAggregateModifiers and cleared by
		// cleanAggregatedModifiers. assertOrphanModifier does not check them.
		if ("RUNNING".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			isRunningOneOff = true;

			return this;
		}

		if ("CROSS".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			isCrossOneOff = true;

			return this;
		}

		if ("ext".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			isExtOneOff = true;

			return this;
		}		

		if ("SET".equalsIgnoreCase(token)) {
			if (isCheckOnly) {
				return this;
			}

			assertDomType(token);
			
			// The new SetBuilder is returned, so the following tokens are parsed inside it.
			return addChildBuilder(new SetBuilder(this, token, sdmType, domType, token, context), null, false, false);
		}
		
		try {
			// Aggregate names are matched lower-cased against the enum constants. A non-match
			// throws IllegalArgumentException, which is caught, and the method returns null: the
			// token is not a keyword.
			final AggregateFunction aggregateFunction = AggregateFunction.valueOf(token.toLowerCase());
			if (isCheckOnly) {
				return this;
			}
			
			assertDomType(token);
			
			aggregateFunctionOneOff = aggregateFunction;
			
			return this;
		}
		catch (IllegalArgumentException e) { }

		return null;
	}

	private String getSkipTopParamName(String token, String kind) {
		final int iAs = token.indexOf("&");
		// For example, "$p&first" gives "first"; without "&" the default name for the kind is
		// used.
		return iAs != -1 ? token.substring(iAs + "&".length()) : kind;
	}
	
	/**
	 * Keeps the binding field and the query accessor in step. The getter must be a QueryGetter, or
	 * the cast fails.
	 */
	public static void setSkip(Binding binding, int skip) {
		binding.skip = skip;
		((QueryGetter)binding.getter).accessor.skip(skip);
	}

	public static void setTop(Binding binding, int top) {
		binding.top = top;
		((QueryGetter)binding.getter).accessor.limit(top);
	}

	//-------------- CHILD -------------

	public Builder addChildBuilder(Builder childBuilder, Binding ancestorQueryBinding, boolean isInAttrPath,	boolean isLastInAttrPath) {		
		// The list is created even for a null child, so getChildBuilders returns an empty list
		// rather than null after any call.
		if (childBuilders == null) {
			childBuilders = new ArrayList<Builder>();
		}				
		if (childBuilder == null) {
			return null;
		}
		
		// isAddedToParent stops a builder from being attached to a second parent; the contains
		// check stops a duplicate under the same parent.
		if (!childBuilder.isAddedToParent && !childBuilders.contains(childBuilder)) {
			if (Binding.IS_LOG) {
				MessageController.log(FQCN, 1006, "ADD CHILD BUILDER " + childBuilder + " TO " + this, 10);
			}
			childBuilders.add(childBuilder);
			childBuilder.parentBuilder = this;
			childBuilder.isAddedToParent = true;
			
			// Intermediate path elements are not reported to the dapiBuilder; only a standalone
			// node or the last element of a path is.
			if (context.dapiBuilder != null && (!isInAttrPath || isLastInAttrPath)) {
				context.dapiBuilder.add(binding != null && !binding.isHidden ? this : parentBuilder,
					childBuilder, ancestorQueryBinding != null ? ancestorQueryBinding.target : null);
			}
	
			// Fill processing runs after every new attachment, using this builder's current
			// target.
			CompleteFill.processFill(this, target, context);
		}
		return childBuilder;
	}

	public List<Builder> getChildBuilders() {
		return childBuilders;
	}

	/**
	 * Keywords need a DOM type unless the binding is NoSQL.
	 */
	public void assertDomType(String token) {
		if (domType == null && !isNoSql()) {
			assertOutOfSequence(token);
		}
	}

	//----------- ATTR MODS ------------	

	public String parseAttrPostModifiers(String token) {
		final int iAlias = token.indexOf("&");
		final int iUnits = token.indexOf("#");
		final int iConversion = token.indexOf("@");
		
		// Enforces the suffix order alias "&", units "#", conversion "@". For example "a@x#y" is
		// rejected because units appear after the conversion.
		if (iUnits != -1 && iAlias > iUnits || iConversion != -1 && (iAlias > iConversion || iUnits > iConversion)) {
			throw new IllegalArgumentException("Wrong attribute post modifier sequence. Should be [ as ][ in ][ into ]");
		}
		
		// Splits from the right: "price&cost#eur@usd" gives conversion "usd", units "eur", target
		// "cost", and returns "price". Without "&" the target is the bare token.
		String[] tokens = parse(token, "@");		
		conversion = tokens.length == 2 ? tokens[1] : null;

		tokens = parse(tokens[0], "#");
		units = tokens.length == 2 ? tokens[1] : null;

		tokens = parse(tokens[0], "&");
		target = tokens.length == 2 ? tokens[1] : tokens[0];
		
		return tokens[0];
	}

	//------------ BINDING ------------

	public void onResult(Binding[] bindings) {
		// A non-root builder without a binding produces null from getResult, which is ignored
		// here.
		if (bindings == null) {
			return;
		}

		//	Add to sub binding to Binding sub binding stack		
		int nBindings = bindings.length;
		int nRegBindings = 0;
		Binding[] regBindings = new Binding[nBindings];
		
		// Splits the bindings: those with a subBindingKey go into the keyed sub-binding map, and
		// the rest are added together as plain bindings in their original order.
		for (int iBinding = 0; iBinding < nBindings; iBinding++) {
			if (!addSubBinding(bindings[iBinding])) {
				regBindings[nRegBindings++] = bindings[iBinding];
			}
		}
		if (nRegBindings > 0) {
			regBindings = Arrays.copyOf(regBindings, nRegBindings);
			BindingDef.addBindings(binding, regBindings, false);
		}
	}

	public boolean addSubBinding(Binding subBindingCandidate) {
		return addSubBinding(binding, subBindingCandidate, context);
	}

	/**
	 * Returns false for a binding with no key, so onResult treats it as a plain binding. Bindings
	 * sharing a key accumulate in one array in arrival order.
	 */
	public boolean addSubBinding(Binding binding, Binding subBindingCandidate, Context context) {
		final String subBindingKey = subBindingCandidate.subBindingKey;

		if (subBindingKey == null) {
			return false;
		}

		if (Binding.IS_LOG) {
			MessageController.log(FQCN, 1007, "Add sub binding " + subBindingCandidate + " key " +	subBindingKey + " to binding " + binding, 10);
		}

		final Binding[] subBindings = binding.subBindingsByKey.get(subBindingKey);
		if (subBindings == null) {
			binding.addSubBindingsByKey(subBindingKey, new Binding[]{subBindingCandidate});
		}
		else {
			binding.addSubBindingsByKey(subBindingKey, ArrayUtil.appendElement(Binding.class, subBindings, subBindingCandidate));
		}

		return true;
	}

	public Object getResult() {
		// A root returns whatever CompleteBuild produces. Other builders return a one-element
		// array or null.
		return isRoot ? CompleteBuild.completeBindings(binding, context)
			: binding != null ? new Binding[]{binding} : null;
	}

	//-------------- TYPES -------------

	public Builder getTypeBuilder(String token, String originalSdmTypeName, boolean isJoinFetch, Binding ancestorQueryBinding, boolean isCheckSdm) {
		// Compound type names are tried first. An entity SDM type then replaces the token with its
		// DOM name, and NoSQL SDM types get a NoSQL binding instead.
		final Builder compoundBuilder = CompoundBuilder.getCompoundTypeBuilder(this, token, isJoinFetch, ancestorQueryBinding, isCheckSdm, context);
		if (compoundBuilder != null) {
			return compoundBuilder;
		}
		
		final SdmType sdmType = ServiceMetamodelHelper.getEntitySdmType(token);

		// An unknown SDM name fails only when the SDM check is on and the context requires SDM.
		// Otherwise the token is tried directly as a DOM type name.
		if (sdmType == null) {
			if (isCheckSdm && context.isSdmRequired()) {
				return null;
			}
		}
		else if (sdmType.isNoSql) {
			return createTypeBuilderWithNoSqlBinding(token, sdmType);
		}
		else {
			token = sdmType.getDomName();
		}
		if (originalSdmTypeName == null && sdmType != null) {
			originalSdmTypeName = sdmType.getName();
		}
		
		return getDomTypeBuilder(originalSdmTypeName, sdmType, token, isJoinFetch, ancestorQueryBinding, isCheckSdm);
	}

	public Builder getDomTypeBuilder(String originalSdmTypeName, SdmType sdmType, String token, boolean isJoinFetch, Binding ancestorQueryBinding, boolean isCheckSdm) {
		final DomTypeExt domType = MetamodelHelper.getDomType(PathNameUtil.getCanonicalName(token), false);
		// The parent type comes from the ancestor query binding when there is one, otherwise from
		// this builder.
		final DomTypeExt useParentDomType = ancestorQueryBinding != null ? ancestorQueryBinding.getDomType() : this.domType;
		// The type is accepted with no parent, when either side is a mapped superclass, when the
		// two types are associated, or when a join fetch was requested.
		if (domType != null && (useParentDomType == null
			|| useParentDomType instanceof MappedSuperclassTypeExt
			|| domType instanceof MappedSuperclassTypeExt
			|| MetamodelHelper.hasAssociation(domType, useParentDomType) || isJoinFetch))
		{
			// The child is a collection unless the parent has an association to it. For example, a
			// to-one link from an order to its customer gives isCollection false, which forces a
			// join fetch.
			final boolean isCollection = useParentDomType == null
				|| !MetamodelHelper.hasAssociationExt(useParentDomType, domType);
			
			if (!isCollection)	{			
				isJoinFetch = true;
			}

			QueryGetter getter;
			return new Builder(BuilderType.TYPE, this, target, 				
					new Binding(target, getter =
						(isJoinFetch && ancestorQueryBinding != null ? (QueryGetter)ancestorQueryBinding.getter : getQueryGetter(domType, null, context)),
						originalSdmTypeName, domType, getter != null ? getter.getAttrName() : null, null, null,
						getPathName(null, token, isJoinFetch), false,
						isCollection, false, null, null,
						AggregateModifiers.getAggregateModifiers(isRunning, isCross),
						qualifiers,
						AttrModifiers.getAttrModifiers(units, conversion), isJoinFetch, isShowContainer(), isExt()),
					sdmType, domType, sdmComponentType, null, token, context);
		}

		return null;
	}

	public boolean isScope() {
		return builderType == BuilderType.TYPE || builderType == BuilderType.CRITERIA || builderType == BuilderType.SET;
	}

	/**
	 * Read-once: it returns true a single time and clears the flag, so CONTAINER applies only to
	 * the next type binding built.
	 */
	public boolean isShowContainer()
    {
		if (!isShowContainer) {
			return false;
		}
		isShowContainer = false;
		
		return true;
	}

	//-------------- ATTR --------------

	public Object getAttrBuilder(String token, boolean isAllowEnumBuilder, boolean isInAttrPath, boolean isLastInAttrPath, 
		boolean isJoinFetch, boolean isExt, Binding ancestorQueryBinding, boolean isCheckSdm)
	{		
		// Uses this builder's DOM type, or else derives one from the SDM type's DOM name. It stays
		// null when the binding's getter is a QueryGetterExt or when there is no SDM DOM name; the
		// SDM type's Java type is then passed in its place.
		final DomTypeExt domType =
			this.domType != null ? this.domType : binding != null && (binding.getter instanceof QueryGetterExt || sdmType == null || sdmType.getDomName() == null) ? null : MetamodelHelper.getDomType(sdmType.getDomName());

		// The ancestor query binding, when given, takes precedence over the parent's binding as
		// the context for resolving the attribute.
		return getAttrBuilder(this, sdmType, domType,
			ancestorQueryBinding != null
				? ancestorQueryBinding : parentBuilder != null && parentBuilder.binding != null ? parentBuilder.binding : null,
			domType == null && sdmType != null ? sdmType.getDomJavaType() : null, target, token, getAggregateFunction(), 
			AttrModifiers.getAttrModifiers(units, conversion),
			binding != null ? binding.filterOptions : null,
			binding != null ? binding.tagName : null,
			isAllowEnumBuilder, isJoinFetch, isInAttrPath, isLastInAttrPath,
			context, isCheckSdm, false, isExt);
	}
	
	/**
	 * Bindings built elsewhere in this class take only the persistent flags. The one-off flags
	 * reach a binding only through setModifiers.
	 */
	public AggregateModifiers getAggregateModifiers() {
		return AggregateModifiers.getAggregateModifiers(isRunning || isRunningOneOff, isCross || isCrossOneOff);
	}

	private void cleanAggregatedModifiers() {		
		isRunningOneOff = false;
		isCrossOneOff = false;
	}
	
	public boolean isExt() {
		return isExt || isExtOneOff;
	}

	public boolean isNoSql() {
		return binding != null ? binding.isNoSql() : false;
	}

	/**
	 * Depth-first pre-order search of the tree for the first binding whose target equals the given
	 * name; returns null if none matches.
	 */
	public static Builder getModifiersTarget(Builder builder, String target) {
		if (builder.binding != null && target.equals(builder.binding.target)) {
			return builder;
		}
		
		if (builder.childBuilders == null) {
			return null;
		}
		
		for (Builder childBuilder : builder.childBuilders) {
			final Builder resultBuilder = getModifiersTarget(childBuilder, target);
			if (resultBuilder != null) {
				return resultBuilder;
			}
		}
		return null;
	}

	//---------------- NOSQL ----------------

	public Builder createTypeBuilderWithNoSqlBinding(String token, SdmType sdmType) {
		final SdmAttr sdmAttr;
		// Under an SDM type, a NoSQL type is accepted only when it is an attribute of that type
		// with the same name. The attribute decides the collection flag.
		if (this.sdmType != null) {
			sdmAttr = this.sdmType.getAttr(sdmType.getName());
			if (sdmAttr == null) {
				return null;
			}
		}
		else {
			sdmAttr = null;
		}
		
		context.assertAllowedSQLToJSON(Context.SQLToJSONRestriction.NoSQL, target);
		return new Builder(BuilderType.TYPE, this, target, 
			new Binding(new NoSQLBinding(target, sdmType, sdmAttr, false, sdmAttr != null && sdmAttr.isCollection(), false, false, false),
				target, false, true, false, sdmAttr != null ? sdmAttr.sdmName : null, sdmAttr,
				getAggregateFunction(), AggregateModifiers.getAggregateModifiers(isRunning, isCross),
				qualifiers, AttrModifiers.getAttrModifiers(units, conversion),
				isExt()),
			sdmType, null, sdmComponentType, null, token, context);
	}

	public static Binding createCriteriaBindingWithNoSQLBinding(String target, String subBindingKey, Context context) {
		assertNoSql(target, context);
		// Criteria and set NoSQL bindings differ only in which NoSQL role flag is true.
		// assertNoSql only logs; it never throws.
		return new Binding(new NoSQLBinding(target, null, null, false, false, true, false, false), target, subBindingKey, false);
	}

	public static Binding createSetBindingWithNoSQLBinding(String target, String subBindingKey, Context context) {
		assertNoSql(target, context);
		return new Binding(new NoSQLBinding(target, null, null, false, false, false, true, false), target, subBindingKey, false);
	}
	
	public static void assertNoSql(String target, Context context) {
		if (context.isSQLToJSON && Processor.IS_LOG) {
			MessageController.log(FQCN, 1001, "WARNING: NoSql [" + target + "] not supported in SQL mode", 18);
		}
	}

	//---------------- WHR ----------------

	public static String getUseAncestorQueryBindingTagName(SdmType sdmType, Binding ancestorQueryBinding, boolean isUseAncestorQueryBindingTypeName) {
		// The ancestor's tag name is used only when the caller or the SDM type opts in, and only
		// when the ancestor's DOM type is an entity.
		return !isUseAncestorQueryBindingTypeName && (sdmType == null || !sdmType.isUseAncestorQueryBindingTagName)
			? null
			: ancestorQueryBinding != null && ancestorQueryBinding.getDomType() instanceof EntityTypeExt ? ((EntityTypeExt)ancestorQueryBinding.getDomType()).tagName : null; 			                                                                                                                  
	}

	public static IFilterOption[] getUseAncestorQueryBindingFilterOptions(SdmType sdmType, Binding ancestorQueryBinding, boolean isUseAncestorQueryBindingFilterOptions)	{	
		return !isUseAncestorQueryBindingFilterOptions && (sdmType == null || !sdmType.isUseAncestorQueryBindingFilterOptions)
			? null
			: ancestorQueryBinding != null ? ancestorQueryBinding.filterOptions : null;
	}

	//---------------- MOD ----------------

	public Builder setModifiers(Builder builder, String name) {			
		// Copies pending one-off modifiers into the builder's binding without overwriting values
		// it already has; ext can only go from false to true. Every one-off is then cleared, even
		// when builder is null.
		final AggregateFunction aggregateFunction = getAggregateFunction();
		if (aggregateFunction != null && builder != null && builder.binding != null && builder.binding.aggregateFunction == null) {
			builder.binding.aggregateFunction = aggregateFunction;
		}
		aggregateFunctionOneOff = null;
		
		if (builder != null && builder.binding != null && builder.binding.aggregateModifiers == null) {
			builder.binding.aggregateModifiers = getAggregateModifiers();
		}
		cleanAggregatedModifiers();

		// The order goes on this builder's binding, not the child's. A pending aggregate renames
		// it to GRAND, so it becomes the grand order.
		setOrder(builder, aggregateFunction == null ? name : GRAND);
		
		if (builder != null && builder.binding != null && !builder.binding.isExt) {
			builder.binding.isExt = isExt();
		}
		isExtOneOff = false;

		return builder;
	}

	public void setOrder(Builder builder, String name) {
		// A persistent sort takes precedence over the one-off sort.
		final Sort sort = this.sort != null ? this.sort : sortOneOff;
		final boolean isGroup = this.isGroup || isGroupOneOff;
		final boolean isTotal = this.isTotal || isTotalOneOff;
		final boolean isRollup = this.isRollup;

		// A second CONTAINER order is not added when the binding already has one. Otherwise an
		// order is recorded only when a sort, group, total or rollup is active.
		if ("CONTAINER".equalsIgnoreCase(name) && binding.hasContainerOrder()) {
		}
		else if (sort != null || isGroup || isTotal || isRollup) {
			setOrder(binding, name, sort, isGroup, isGroup && builder != null && isControlledGroup(builder.binding),
				Boolean.valueOf(isTotal), isRollup);
		}
		sortOneOff = null;
		isGroupOneOff = false;
		isTotalOneOff = false;
	}

	@Override
	public boolean isControlledGroup(Binding binding) {
		// True only for an attribute getter whose underlying element carries @ControlledGroup.
		return binding != null && binding.getter instanceof AttrGetterExt
			&& ((AttrGetterExt)binding.getter).getter.isAnnotationPresent(ControlledGroup.class);
	}

	public static void setOrder(Binding binding, String name, Sort sort, boolean isGroup, boolean isControlledGroup, Boolean isTotal, boolean isRollup) {
		final Order order = new Order(name);
		// The sort defaults to ASC. A non-null isTotal marks the order as a total when either
		// total or rollup is set. A total without a group sets isNoDetails, so "TOTAL amount"
		// alone keeps only totals.
		order.setSort(sort != null ? sort : Sort.ASC);
		order.setGroup(isGroup, isControlledGroup);
		if (isTotal != null) {
			order.setTotal(isTotal || isRollup);
			binding.isTotal = isTotal;

			if (isTotal && !isGroup) {
				binding.isNoDetails = true;
			}
		}
		// isRollup is written on every call, so a later order without rollup resets it.
		binding.isRollup = isRollup;
		
		// Only one grand order is kept, and a new one replaces it. All other orders are appended.
		if ("GRAND".equalsIgnoreCase(name)) {
			binding.grandOrder = order;
		}
		else {
			binding.orders = ArrayUtil.appendElement(Order.class, binding.orders, order);
		}
	}

	//-------------- ATTR --------------

	public Builder getAttrBuilder(SdmType attrSdmType, String attrName, SdmType sdmType, DomTypeExt domType,
		String target, String token, boolean isAllowEnumBuilder, boolean isJoinFetch,
		boolean isInAttrPath, boolean isLastInAttrPath, boolean isExt, boolean isCheckSdm)
	{
		final Object[] result = getAttrBindingDetails(sdmType, domType, domType == null && sdmType != null ? sdmType.getDomJavaType() : null,
			attrSdmType != null ? attrSdmType.getName() : null, null, attrName,
			null, qualifiers, target, getAggregateFunction(), false,
			AggregateModifiers.getAggregateModifiers(isRunning, isCross),
			AttrModifiers.getAttrModifiers(units, conversion), this.binding != null ? this.binding.filterOptions : null, null, context,
			isAllowEnumBuilder, isJoinFetch, isInAttrPath,
			this.binding != null ? this.binding.pathName : null, isExt || isExt(), isCheckSdm, null, false);
		if (result == null) {
			return null;
		}

		// Result slots used here: 0 is the binding, 2 is the DOM type the attribute points to, and
		// 3 tells whether it is a plain attribute.
		final Binding binding = (Binding)result[0];
		final DomTypeExt attrDomType = (DomTypeExt)result[2];
		final boolean isAttr = (Boolean)result[3];
		if (binding != null) {			
			// When the attribute points to another type, the new builder takes that type and its
			// SDM type, so following tokens resolve against the target type.
			if (attrDomType != null) {
				domType = attrDomType;
				sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
			}			
			final Builder builder = new Builder(isAttr ? BuilderType.ATTR : BuilderType.TYPE,
				this, target, binding, sdmType, domType, sdmComponentType, binding.isComponent ? (ComponentTypeExt)attrDomType : null, token, context);
			setModifiers(this, builder, target, isInAttrPath, isLastInAttrPath);
			return builder;
		}
		
		return null;
	}	

	public static String getPathName(String parentPathName, String name, boolean isJoinFetch) {
		// For example, (null, "customer", false) gives null, (null, "customer", true) gives
		// "customer", and ("order", "customer", either) gives "order.customer".
		return !isJoinFetch && parentPathName == null ? null
			: parentPathName != null ? parentPathName + "." + name : isJoinFetch ? name : null;
	}

	public Builder getContainerBuilder(String token) {
		// Types that define a "container" SDM filter never read tokens as container names.
		if (hasContainerFilter()) {
			return null;
		}
		
		token = token.toLowerCase();
		
		final String containerName = ServiceMetamodelHelper.getContainerNameByLowerCaseName(token);
		// target becomes the canonical container name, or the lower-cased token when the name is
		// unknown.
		target = containerName != null ? containerName : token;
		
		final String[] tagNames = ServiceMetamodelHelper.getTagNames(containerName);
		// An unknown name is tried as a raw tag only when SDM is not required. One tag gives a
		// single builder. Several tags each become a child, and this is returned.
		if (tagNames == null) {
			return context.isSdmRequired() ? null : doGetContainerBuilder(token);
		}
		else if (tagNames.length == 1) {
			return doGetContainerBuilder(tagNames[0]);
		}

		Builder builder = null;
		for (String tagName : tagNames) {
			builder = doGetContainerBuilder(tagName);
			if (builder != null) {
				addChildBuilder(builder, null, false, false);
			}
		}
		return this;
	}

	private boolean hasContainerFilter() {
		if (binding != null && binding.getter instanceof QueryGetter) {
			final SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(((QueryGetter)binding.getter).getDomType());
			return sdmType != null && sdmType.getFilter("container") != null;
		}
		return false;
	}

	public Builder doGetContainerBuilder(String tagName) {
		final boolean isMappedSuperclass = domType instanceof MappedSuperclassTypeExt;
		// Allowed tags come from the binding's own restriction, or else from the mapped
		// superclass. This method needs a non-null binding.
		final Set<String> tagNames = binding.tagNames != null ? binding.tagNames
			: isMappedSuperclass ? ((MappedSuperclassTypeExt)domType).tagNames : null;
		isContainerToken = MetamodelHelper.getTagNames().contains(tagName.toLowerCase());
		if ((isMappedSuperclass || binding.tagNames != null) && isContainerToken) {
			binding.isRestrictedTags = true;
		}
		
		final boolean isMatchedContainerName = tagNames != null && tagNames.contains(tagName.toLowerCase());
		// Outside the container group, an unmatched tag is tried as a value of the containerType
		// attribute instead.
		if (builderGroup != BuilderGroup.CONTAINER && !isMatchedContainerName) {
			return processContainerValue(tagName.toLowerCase());
		}

		// When no DOM type exists for the tag but the tag is in the allowed set, this builder's
		// own type is reused.
		DomTypeExt domType = MetamodelHelper.getDomTypeByCategoryAndTagName(this.domType.categoryName, tagName);
		if (domType == null) {
			if (!isMatchedContainerName) {
				return null;
			}
			else {
				domType = this.domType;
			}
		}

		builderGroup = BuilderGroup.CONTAINER;
		// All container sub-bindings share the key "0CONTAINER", so onResult collects them
		// together. The key also adds a constant CONTAINER column holding the container name.
		final Binding binding = createSubBinding("0CONTAINER", domType, null, this.binding.isJoinFetch, this.binding.isHidden, this.binding.iResultFilterCond, context);
		if (tagNames != null) {
			binding.tagName = tagName;
		}
		addContainerConstantBinding(binding, target);
		
		return setModifiers(new Builder(BuilderType.CONTAINER, this, target, 
			binding, sdmType, domType, sdmComponentType, null, tagName, context), "CONTAINER");
	}

	public static void addContainerConstantBinding(Binding binding, String containerName) {
		final Binding constantBinding = new ConstantBinding("CONTAINER", containerName);
		binding.addBindings(new Binding[]{constantBinding});
	}

	public Builder processContainerValue(String token) {
		final SdmAttr sdmAttr = sdmType != null ? sdmType.getAttr("containerType") : null;
		// Each matching container token adds an OR alternative to the one criteria for that
		// attribute, so successive tags build "type = a OR type = b".
		if (sdmAttr != null && isContainerToken) {
			final Criteria criteria = ensureContainerCriteria("sdm:" + sdmAttr.sdmName);

			criteria.addDisjunctiveParameter(PathNameUtil.getCanonicalName(domType.getJavaTypeName()) + "." +
				(String)sdmAttr.getAttrEntry().domNames, token, token);
			return this;
		}

		return null;
	}

	public Criteria ensureContainerCriteria(String key) {		
		// Creates the criteria lazily and ANDs it into the query once per key. Later calls reuse
		// it, so alternatives collect in one place.
		if (containerCriterias == null) {
			containerCriterias = new HashMap<String, Criteria>();
		}
				
		Criteria criteria = containerCriterias.get(key);
		if (criteria == null) {
			criteria = new Criteria();
			containerCriterias.put(key, criteria);
			((QueryGetter)binding.getter).accessor.and(criteria);
		}
		return criteria;
	}

	//---------------- FILTER ----------------

	public Builder processFilterValue(String token) {
		// ALL inside an open filter group applies every option of the current filter type.
		if (builderGroup == BuilderGroup.FILTER && "ALL".equalsIgnoreCase(token)) {
			return doGetFilterBuilder(token);
		}
		
		final Object[] attrAndSdmProperty = getAttrAndSdmPropertyByFilterValue(token);
		if (attrAndSdmProperty == null) {
			return null;
		}
		final SdmProperty sdmProperty = (SdmProperty)attrAndSdmProperty[1];

		sdmFilter = (SdmFilter)sdmProperty;
		setFilterOptionType(sdmFilter.domName);
		// A filter group starts only when the value's filter type resolves and differs from the
		// parent's filter type.
		if (filterOptionType != null && (parentBuilder == null || parentBuilder.filterOptionType != filterOptionType)) {
			builderGroup = BuilderGroup.FILTER;
			return doGetFilterBuilder(token);
		}
		
		return null;
	}

	public void setFilterOptionType(String filterDomName) {
		filterOptionType = null;
		// Walks from the DOM Java type up its superclasses and stops at the first type that has
		// the filter; the result is null if none does. Needs a DOM type.
		for (Class<?> domJavaType = domType.getJavaType(); filterOptionType == null && domJavaType != null; domJavaType = domJavaType.getSuperclass()) {		
			filterOptionType = FilterOptionHandler.getFilterOptionTypeByNameAndDomJavaType(filterDomName, domJavaType);
		}
	}

	@Override
	public Object[] getAttrAndSdmPropertyByFilterValue(String token) {
		if (sdmType == null) {
			return null;
		}
		
		// Lookup is case-insensitive because the token is upper-cased. A value that matches
		// several filters yields the AMBIGUOUS marker and is rejected.
		final Object[] attrAndSdmProperty = sdmType.getAttrAndSdmPropertyBySdmFilterValue(token.toUpperCase());
		if (attrAndSdmProperty == null) {
			return null;
		}
		else if (attrAndSdmProperty == ServiceMetamodelHelper.AMBIGUOUS) {
			throw new IllegalArgumentException("Ambiguous filter value [" + token + "]");
		}
		
		return attrAndSdmProperty;
	}

	public static void setEnumCondition(Criteria criteria, Attribute<?,?> attr, SdmEnum sdmEnum, String valueName, boolean isDisjunctive) {
		setEnumCondition(criteria, criteria.getAssociationIdPathName((Attribute) attr, false), sdmEnum.getValueBySdmValue(valueName.toUpperCase()), isDisjunctive);
	}

	public static void setEnumCondition(Criteria criteria, String associationIdPathName, IDomEnum<?> enumValue, boolean isDisjunctive) {
		// Conditions on the enum's numeric id, for example id 3 gives the parameter "3" with typed
		// value 3L. A disjunctive condition is an OR alternative; otherwise it is ANDed.
		final long typedValue = enumValue.getId();
		final String value = String.valueOf(typedValue);		
		if (isDisjunctive) {
			criteria.addDisjunctiveParameter(associationIdPathName, value, typedValue);
		}
		else {
			criteria.addParameter(associationIdPathName, value, typedValue);
		}
	}

	public Builder getFilterBuilder(String token) {
		// NoSQL bindings take no filters.
		if (binding != null && binding.isNoSql()) {
			return null;
		}

		// The token is first tried as a filter group name. Outside SDM-required mode it may then
		// name a single option of a filter type on the DOM Java type, which opens the group.
		if (setFilterGroup(token)) {
			return this;
		}		
		if (context.isSdmRequired()) {
			return null;
		}
		
		if (builderGroup != BuilderGroup.FILTER) {
			if (domType == null) {				
				return	null;
			}
			
			filterOptionType = FilterOptionHandler.getFilterOptionTypeByOptionName(domType.getJavaType(), token.toUpperCase());
			if (filterOptionType == null) {
				return null;
			}
			builderGroup = BuilderGroup.FILTER;
		}

		return doGetFilterBuilder(token);
	}

	public Builder doGetFilterBuilder(String token) {
		final boolean isAll;
		// ALL on a union-type filter adds one keyed sub-binding per option to this builder,
		// skipping options marked ignore.
		if ((isAll = "ALL".equalsIgnoreCase(token)) && filterOptionType.isALLUnion()) {
			for (IFilterOption filterOption : filterOptionType.getFilterOptions()) {
				final OptionFilter optionFilter = filterOptionType.getOptionFiltersByFilterOption().get(filterOption).optionFilter;
				if (optionFilter != null && optionFilter.isIgnore()) {
					continue;
				}
				addSubBinding(getFilterBinding(filterOption.getName(), true));
			}
			return this;
		}
		
		// The option-name column is added only when the group shows option names and the token is
		// not ALL.
		final Binding binding = getFilterBinding(token.toUpperCase(), isAddFilterOptionName && !isAll);
		return binding != null ? 
			setModifiers(new Builder(BuilderType.FILTER, this, target, binding, 
				sdmType, domType, sdmComponentType, null, token, context), target) : null;
	}
	
	public Binding getFilterBinding(String filterOptionName, boolean isAddFilterOptionName) {
		if (filterOptionType == null) {
			return null;
		}
		
		final IFilterOption filterOption = filterOptionType.getFilterOptionsByFilterOptionName().get(filterOptionName);
		// An unknown name returns null only when names are shown. Otherwise a binding is still
		// built, carrying a null option.
		return filterOption == null && isAddFilterOptionName ? null :
			getFilterBinding(domType, filterOptionType, filterOption, isAddFilterOptionName, 
				!binding.isJoinFetch, binding.isJoinFetch, binding.isHidden, binding.iResultFilterCond, context);
	}

	public static Binding getFilterBinding(DomTypeExt domType, FilterOptionType filterOptionType,
		IFilterOption filterOption, boolean isAddFilterOptionName, boolean isCollection, boolean isJoinFetch, boolean isHidden, int iResultFilterCond,
		Context context)
	{		
		if (filterOptionType == null) {
			return null;
		}
		
		// The key is "1" plus the option type's simple name, so all options of one filter type
		// gather in the same sub-binding slot in onResult.
		final String subBindingKey = "1" + filterOptionType.getFilterOptionJavaType().getSimpleName();

		final IFilterOptionAdapter filterOptionAdapter = new FilterOptionAdapter();
		filterOptionAdapter.addFilterOption(filterOptionType, filterOption);

		//------ create binding ------
		final Binding binding = createSubBinding(subBindingKey, domType, filterOptionAdapter, isJoinFetch, isHidden, iResultFilterCond, context);
		binding.filterOptions = new IFilterOption[]{filterOption};
		if (isAddFilterOptionName) {
			// The constant column is named after the upper-cased option type and holds the chosen
			// option's name.
			binding.addBindings(new Binding[]{
				new ConstantBinding(filterOptionType.getFilterOptionJavaType().getSimpleName().toUpperCase(), filterOption.getName())});
		}
		
		return binding;
	}

	public boolean setFilterGroup(String filterOptionTypeName) {
		// An SDM filter name is translated to its DOM name. Without one, a raw name is allowed
		// only when SDM is not required.
		sdmFilter = sdmType != null ? sdmType.getFilter(filterOptionTypeName) : null;
		if (sdmFilter != null) {
			filterOptionTypeName = sdmFilter.domName;
		}
		else if (context.isSdmRequired()) {
			return false;
		}

		final Map<Class<?>, FilterOptionType> filterOptionTypesByDomJavaType =
			FilterOptionHandler.getFilterOptionTypesByName(PathNameUtil.getCanonicalName(filterOptionTypeName));
		if (filterOptionTypesByDomJavaType == null) {
			return false;
		}
		filterOptionType = FilterOptionHandler.getFilterOptionType(filterOptionTypesByDomJavaType, domType);
		// A name registered as a filter type that does not apply to this DOM type is an error, not
		// a miss.
		if (filterOptionType == null) {
			throw new IllegalArgumentException("Filter option type [" + filterOptionTypeName.toLowerCase() 
				+ "] not found for [" + sdmType.getName() + " " + getContainerLogName(domType, context) + "]");
		}
		
		builderGroup = BuilderGroup.FILTER;
		// Mutually exclusive option types get an option-name column. The type is recorded on the
		// binding so the two-argument check below can find it later.
		if (isAddFilterOptionName(filterOptionType)) {
			isAddFilterOptionName = true;
			binding.filterOptionTypeNamesToShowOptionNames.add(filterOptionType.getFilterOptionJavaType().getSimpleName());
		}
		
		return true;
	}
	
	public static boolean isAddFilterOptionName(FilterOptionType filterOptionType) {
		return filterOptionType.isMutuallyExclusiveOptions();
	}

	public static boolean isAddFilterOptionName(FilterOptionType filterOptionType, Set<String> filterOptionTypeNamesToShowOptionNames) {
		return isAddFilterOptionName(filterOptionType) &&
			filterOptionTypeNamesToShowOptionNames.contains(filterOptionType.getFilterOptionJavaType().getSimpleName());
	}
	
	//---------------- CRT ----------------

	public Builder getCriteriaBuilder(String token) {
		final boolean isIdCriteria;
		// Matches WHERE or WHEREID in any case; WHEREID sets the id flag.
		if (!(isIdCriteria = token.toUpperCase().equals("WHEREID")) && !token.toUpperCase().equals("WHERE")) {
			return null;
		}

		return new CriteriaBuilder(this, target, sdmType, domType != null ? domType : binding.getDomType(), isIdCriteria, context);
	}

	//---------------- STATIC -----------------	

	public static Binding createSubBinding(String subBindingKey, DomTypeExt domType, IFilterOptionAdapter filterOptionAdapter,
		boolean isJoinFetch, boolean isHidden, int iResultFilterCond, Context context)
	{
		// A join-fetched sub-binding has no getter of its own and carries the DOM type, loading
		// with its parent. Otherwise it gets its own QueryGetter and no DOM type.
		return new Binding(!isJoinFetch ? getQueryGetter(domType, filterOptionAdapter, context) : null,
			isJoinFetch ? domType : null,
			subBindingKey, false, !isJoinFetch, isJoinFetch, isHidden, iResultFilterCond, false);
	}

	public void setEntityUpsertMode() {
		// Walks up to the root and stops at the first binding already flagged, so each ancestor is
		// visited at most once. Entity upsert also implies upsert, which propagates on its own.
		if (binding.isEntityUpsertMode) {
			return;
		}
		binding.isEntityUpsertMode = true;
		
		if (!isRoot) {
			parentBuilder.setEntityUpsertMode();
		}
		setUpsertMode();
	}
	
	public void setUpsertMode() {
		if (binding.isUpsertMode) {
			return;
		}
		binding.isUpsertMode = true;
		
		if (!isRoot) {
			parentBuilder.setUpsertMode();
		}
	}
	
	//---------------- GETTER -----------------	

	public static IGetter getLinkedGetter(LinkDetails attrLinkDetails, Context context) {
		// The check runs under the NoSQL restriction, and its message names the link as "from ->
		// to".
		context.assertAllowedSQLToJSON(Context.SQLToJSONRestriction.NoSQL, attrLinkDetails.fromAttrName + " -> " + attrLinkDetails.toAttrName);
		return new CachedLinkedGetter(attrLinkDetails);
	}	
	
	public static QueryGetter getQueryGetter(DomTypeExt domType, IFilterOptionAdapter filterOptionAdapter, Context context) {
		// Each call creates a new accessor, so every query binding runs its own query in the
		// context's variant.
		final DataAccessor accessor = createAccessor(domType, context);
		return new QueryGetter(accessor, filterOptionAdapter);
	}

	public static DataAccessor createAccessor(DomTypeExt domType, Context context) {
		return new DataAccessor(domType, context.iVariant);
	}

	public static DataAccessor getAccessor(Binding binding) {
		return binding.getter instanceof QueryGetter ? ((QueryGetter)binding.getter).accessor : null;
	}

	public static DataUpdateAccessor getUpdateAccessor(Binding binding) {
		// Assumes any setter is a QuerySetter.
		return binding.setter != null ? ((QuerySetter)binding.setter).accessor : null;
	}

	public static DataUpdateAccessor createUpdateAccessor(DomTypeExt domType, DataUpdateAccessor from, Integer iVariant) {
		return new DataUpdateAccessor(domType, from, iVariant);
	}

	//---------------- PARSE -----------------

	public String[] parse(String token, String delimiter) {
		// The delimiter is a regex. More than two parts is an error, and the message spells the
		// symbols back as "as", "in" and "into". A trailing delimiter with nothing after it yields
		// one part, because split drops trailing empty strings.
		final String[] tokens = token.split(delimiter);
		if (tokens.length > 2) {
			throw new IllegalArgumentException("Wrong token [" + token.replace("&", " as ").replace("@", " into ").replace("#", " in ") + "]");
		}
		else if (tokens.length == 1) {
			return tokens;
		}

		tokens[0] = tokens[0].trim();
		tokens[1] = tokens[tokens.length - 1].trim();

		// A second part starting with "@" is made relative to the parent target: "@id" under
		// "order" becomes "orderId", and "@" alone becomes "order".
		if (tokens[1].startsWith("@")) {
			tokens[1] = parentTarget + (tokens[1].length() > 1 ?
				PathNameUtil.capitalizeFirst(tokens[1].substring(1)) : "");
		}
		
		return tokens;
	}
	
	//---------------- NAME ----------------

	public static String getContainerName(DomTypeExt entityType, Context context) {
		final String containerName = ServiceMetamodelHelper.getContainerName(entityType.tagName);
		// Falls back to the raw tag name only when SDM is not required; otherwise it returns null.
		return containerName != null ? containerName : !context.isSdmRequired() ? entityType.tagName : null;
	}

	public static String getContainerLogName(DomTypeExt domType, Context context) {
		final String containerName = getContainerName(domType, context);
		return containerName != null ? containerName : "";
	}

	//----------------------------- INCLUDE -----------------------------

	public void setIncluded(int iIncluded) {
		// Pre-order over the whole subtree, with this binding first.
		if (binding != null) {
			binding.setIncluded(iIncluded);
		}
		
		if (childBuilders == null) {
			return;
		}

		for (Builder builder : childBuilders) {
			builder.setIncluded(iIncluded);
		}
	}

	//----------------------------- COMPLETE -----------------------------

	public void complete() {
		final List<Builder> childBuilders = getChildBuilders();
		if (childBuilders == null) {
			return;			
		}

		// Post-order: each child completes its own subtree before its result is folded into this
		// binding.
		for (Builder childBuilder : childBuilders) {
			childBuilder.complete();
			onResult((Binding[])childBuilder.getResult());
		}		
	}

	//----------------------------- DEBUG -----------------------------

	@Override
	public String toString() {
		return toString(new StringBuilder("Builder "));
	}
	
	protected String toString(StringBuilder b) {
		if (binding != null) {			
			b.append(binding);
		}
		else if (target != null) {
			b.append(target);
		}		
		return b.toString();
	}
	
	public boolean assertOrphanModifier(String token, boolean isCheckAndClearModifier) {
		// Returns true when no one-off modifier is pending. In check-and-clear mode it drops them
		// and returns false; otherwise it throws.
		if (!isGroupOneOff && !isTotalOneOff && !isExtOneOff && aggregateFunctionOneOff == null && sortOneOff == null) {
			return true;
		}
		else if (isCheckAndClearModifier) {
			isGroupOneOff = isTotalOneOff = isExtOneOff = false;
			aggregateFunctionOneOff = null;
			sortOneOff = null;

			return false;
		}
		assertOutOfSequence(token);
		
		return false;
	}
	
	public void assertBindings(Set<String> bindingStrings, boolean isUpsert) {
        if (binding != null) {
			binding.assertBindings(bindingStrings);
        }
        if (childBuilders == null) {
        	return;
        }
        
        // The shared name set is cleared whenever consecutive children differ in iIncluded, so
        // names must be unique only within one include run. In upsert mode each child gets a fresh
        // set.
        int iIncluded = -1;
        for (Builder childBuilder : childBuilders) {
        	// The first criteria or set child ends the walk, so it and every later child go
        	// unchecked.
        	if (childBuilder instanceof CriteriaBuilder || childBuilder instanceof SetBuilder) {
        		return;
        	}

        	if (childBuilder.binding != null && iIncluded != childBuilder.binding.iIncluded) {
                bindingStrings.clear();
                iIncluded = childBuilder.binding.iIncluded;
	        }

	        childBuilder.assertBindings(isUpsert ? new HashSet<String>() : bindingStrings, isUpsert);
	    }
	}

	//----------------------------- ASSERTS -----------------------------

	public static void assertOutOfSequence(String token) {
		// Always throws; callers never run the code that follows the call.
		throw new IllegalArgumentException("Out of sequence [" + token + "]");
	}

	public static void assertNotExist(SdmType sdmType, DomTypeExt domType, String sdmAttrName,
		IFilterOption[] filterOptions, String role, Context context, boolean isRuntimeException)
	{		
		final String message = role + " [" + sdmAttrName + "] doesn't exist in [" + sdmType.getName() + " " + getContainerLogName(domType, context) +  "]"
			+ (filterOptions != null ? " for filter options " + sortedFilterOptionToString(filterOptions) : "");
		// The flag only chooses the exception type; both carry the same message.
		if (isRuntimeException) {
			throw new RuntimeException(message);
		}
		else {
			throw new IllegalArgumentException(message);
		}
	}

	public static String sortedFilterOptionToString(IFilterOption[] filterOptions) {
		// Sorts the options' string forms so the message does not depend on array order: [B, A]
		// prints as "[A, B]". An empty array prints "[]".
		final String s = Arrays.toString(filterOptions);
		final String[] options = s.substring(1, s.length() - 1).split(", ");
		Arrays.sort(options);

		return Arrays.toString(options);
	}
}
