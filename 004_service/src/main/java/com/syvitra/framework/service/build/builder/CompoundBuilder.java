/*
 * Treats a group of builders as one builder. Each token is handed to every member, and completion,
 * results, result callbacks and binding checks go to the members not marked UNMATCHED as container
 * tokens. getCompoundTypeBuilder creates one member per included type of a compound metamodel
 * type. on collects the members' answers and either stays in place, absorbs them as new members,
 * or wraps them in a new child CompoundBuilder, which is then checked for out-of-sequence and
 * orphan-modifier tokens.
 */
package com.syvitra.framework.service.build.builder;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.metamodel.SdmCompoundType;
import com.syvitra.framework.service.metamodel.SdmTypeInclude;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;

import java.util.Set;

public class CompoundBuilder extends Builder {
	public Builder[] builders;
	public CompoundBuilder(Builder[] builders, Context context) {
		super(context);
		this.builders = builders;
		if (builders != null) {
			// A non-null array must hold at least one builder, since the first one supplies
			// builderType.
			builderType = builders[0].builderType;
		}
	}
	public static Builder getCompoundTypeBuilder(Builder parentBuilder,
			String token, boolean isJoinFetch,
			Binding ancestorQueryBinding, boolean isCheckSdm, Context context) {
		SdmCompoundType sdmCompoundType = ServiceMetamodelHelper.getSdmCompoundType(token);
		if (sdmCompoundType == null) {
			return null;
		}
		Builder[] builders = null;
		for (SdmTypeInclude sdmTypeInclude : sdmCompoundType.sdmTypeIncludes) {
			Builder builder = parentBuilder.getTypeBuilder(sdmTypeInclude.sdmType.getName(),
				sdmCompoundType.name, isJoinFetch, ancestorQueryBinding, isCheckSdm);
			if (builder == null) {
				continue;
			}
			// A trailing underscore is cut from the token, so token Item_ gives target Item on
			// both the builder and its binding.
			builder.target = builder.binding.target = 
				token.endsWith(TYPE_NAME_DISCRIMINATOR_SUFFIX) ?
					token.substring(0, token.length() - TYPE_NAME_DISCRIMINATOR_SUFFIX.length()) : token;
			if (sdmTypeInclude.tagNames != null) {
				builder.binding.tagNames = sdmTypeInclude.tagNames;
				// With exactly one tag, that tag is also stored as tagName; the loop only reads
				// the single element of the set.
				if (builder.binding.tagNames.size() == 1) {
					for (String tagName : builder.binding.tagNames) {
						builder.binding.tagName = tagName;
					}
				}
			}
			builders = ArrayUtil.appendElement(Builder.class, builders, builder);
		}
		return getBuilder(builders, token, context);
	}
	@Override
	public Builder on(String token, boolean isInAttrPath, boolean isLastInAttrPath,
			boolean isInCompoundBuilder, boolean isStrictContainerToken, boolean isJoinFetch,
			boolean isNotAddChildBuilder, boolean isExt,
			Binding ancestorQueryBinding, boolean isCheckSdm, Context context) {
		Builder[] childBuilders = doOn(token, isInAttrPath, isLastInAttrPath,
			true, true, isJoinFetch, isNotAddChildBuilder, isExt, ancestorQueryBinding, isCheckSdm, context);
		// Strict container matching is tried first. The relaxed retry runs only when no member
		// answered and the first member is a container token.
		if (childBuilders == null && builders[0].isContainerToken) {
			childBuilders = doOn(token, isInAttrPath, isLastInAttrPath,
				true, false, isJoinFetch, isNotAddChildBuilder, isExt, ancestorQueryBinding, isCheckSdm, context);
		}
		if (!isNewScope(childBuilders)) {
			return this;
		}
		Builder childCompoundBuilder = addChildBuilder(
			new CompoundBuilder(childBuilders, context), ancestorQueryBinding, isInAttrPath, isLastInAttrPath);
		assertOn((CompoundBuilder)childCompoundBuilder, token, isInAttrPath, isLastInAttrPath);
		return childCompoundBuilder;
	}
	/**
	 * Returns true when the answers form a new scope and this builder has no members, or none of
	 * its members is among the answers. Overlapping answers are appended here instead: members
	 * [A,B] with answers [B,C] leave members [A,B,C], and on returns this.
	 */
	private boolean isNewScope(Builder[] childBuilders) {
		if (childBuilders == null) {
			return false;
		}
		// The first answer's isScope decides for all of them.
		if (!childBuilders[0].isScope()) {
			return false;
		}
		if (builders == null) {
			return true;
		}
		if (!haveCommon(childBuilders)) {
			return true;
		}
		merge(childBuilders);
		return false;
	}
	private boolean haveCommon(Builder[] childBuilders) {
		for (Builder childBuilder : childBuilders) {
			for (Builder builder : builders) {
				if (childBuilder == builder) {
					return true;
				}
			}
		}
		return false;
	}
	private void merge(Builder[] childBuilders) {
		OUTER: for (Builder childBuilder : childBuilders) {
			for (Builder builder : builders) {
				if (childBuilder == builder) {
					continue OUTER;
				}
			}
			builders = ArrayUtil.appendElement(Builder.class, builders, childBuilder);
		}
	}
	private Builder[] doOn(String token, boolean isInAttrPath, boolean isLastInAttrPath,
			boolean isInCompoundBuilder, boolean isStrictContainerToken, boolean isJoinFetch,
			boolean isNotAddChildBuilder, boolean isExt, Binding ancestorQueryBinding, boolean isCheckSdm, Context context) {
		Builder[] childBuilders = null;
		for (int iBuilder = 0, nBuilders = builders.length; iBuilder < nBuilders; iBuilder++) {
			Builder childBuilder = builders[iBuilder].on(
				token, isInAttrPath, isLastInAttrPath, isInCompoundBuilder, isStrictContainerToken,
				isJoinFetch, isNotAddChildBuilder, isExt, ancestorQueryBinding, isCheckSdm, context);
			if (childBuilder != null) {
				// An answer that is neither a scope nor a CONTAINER builder is replaced by the
				// member itself, so that member stays current.
				childBuilders = ArrayUtil.appendElement(Builder.class, childBuilders,
					(!childBuilder.isScope() && childBuilder.builderType != BuilderType.CONTAINER ?
						builders[iBuilder] : childBuilder));
			}
			if (builders[iBuilder].isContainerToken) {
				if (childBuilder != null) {
					builders[iBuilder].containerStatus = BuilderContainerStatus.MATCHED;
				} else {
					// MATCHED is sticky: a later miss does not turn a matched member back to
					// UNMATCHED.
					if (builders[iBuilder].containerStatus != BuilderContainerStatus.MATCHED) {
						builders[iBuilder].containerStatus = BuilderContainerStatus.UNMATCHED;
					}
				}
			}
		}
		return childBuilders;
	}
	private void assertOn(CompoundBuilder builder, String token,
			boolean isInAttrPath, boolean isLastInAttrPath) {
		if (builder.builders == null) {
			assertOutOfSequence(token);
		}
		// Tokens inside an attribute path are checked only at its last element. A system token
		// recognised by the first member needs no orphan-modifier check.
		if (isInAttrPath && !isLastInAttrPath) {
			return;
		}
		if (builder.builders[0].processSystemToken(token, true) != null) {
			return;
		}
		builder.assertOrphanModifier(token, true);
	}
	private static Builder getBuilder(Builder[] builders, String token, Context context) {
		if (builders == null) {
			assertOutOfSequence(token);
			return null;
		}
		// A single builder is returned as is rather than wrapped.
		return builders.length == 1 ? builders[0] : new CompoundBuilder(builders, context);
	}
	@Override
	public boolean assertOrphanModifier(String token, boolean isCheckAndClearModifier) {
		boolean isOrphanModifier = false;
		for (Builder childBuilder : builders) {
			if (!childBuilder.assertOrphanModifier(token, true)) {
				isOrphanModifier = true;
			}
		}
		if (!isOrphanModifier) {
			return true;
		}
		assertOutOfSequence(token);
		return false;
	}
	@Override
	public void complete() {
		for (Builder builder : builders) {
			if (!isSkip(builder)) {
				builder.complete();
			}
		}
	}
	@Override
	public Object getResult() {
		// Collects the bindings of members that are not skipped, leaving out null ones; the result
		// stays null when none qualifies.
		Binding[] result = null;
		for (Builder builder : builders) {
			if (!isSkip(builder) && builder.binding != null) {
				result = ArrayUtil.appendElement(Binding.class, result, builder.binding);
			}
		}
		return result;
	}
	@Override
	public void onResult(Binding[] bindings) {
		for (Builder builder : builders) {
			if (!isSkip(builder)) {
				builder.onResult(bindings);
			}
		}
	}
	@Override
	public void assertBindings(Set<String> bindingStrings, boolean isUpsert) {
		for (Builder builder : builders) {
			if (!isSkip(builder)) {
				builder.assertBindings(bindingStrings, isUpsert);
			}
		}
	}
	private boolean isSkip(Builder builder) {
		return builder.containerStatus == BuilderContainerStatus.UNMATCHED;
	}
	@Override
	public String toString() {
		// Member descriptions are appended with no separator.
		StringBuilder b = new StringBuilder("COMPOUND: ");
		if (builders != null) {
			for (Builder builder : builders) {
				b.append(builder);
			}
		}
		return b.toString();
	}
}
