/*
 * Parses the tokens of a SET clause. A token of the form attrPath:value is stored as an
 * assignment, and a QuerySetter is created on the first one for non-NoSQL targets. Any other token
 * names a related type or attribute, optionally followed by "?" and a preprocessor. It becomes a
 * child builder of the parent with entity update forced. onMethodParams appends argument text to
 * the last preprocessor or assignment, and getResult wraps the assignments in a separate binding.
 * Assignments switch the parent into upsert mode, and child builders into entity-upsert mode.
 */
package com.syvitra.framework.service.build.builder;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.dao.DataUpdateAccessor;
import com.syvitra.framework.service.dapi.DAPIBuilder;
import com.syvitra.framework.service.domx.proxy.MetamodelExtHelper;
import com.syvitra.framework.service.handlers.QuerySetter;
import com.syvitra.framework.service.metamodel.SdmType;

import java.util.Arrays;

public class SetBuilder extends Builder {

    private static final String FQCN = SetBuilder.class.getName();

    /**
     * Entries are kept in token order; the array is null until the first assignment.
     */
    private String[][] assignments; // attrPath, value

    private QuerySetter setter;

    public SetBuilder(Builder parentBuilder, String parentTarget, SdmType sdmType, MetamodelHelper.DomTypeExt domType, String token, Context context) {
        super(BuilderBase.BuilderType.SET, parentBuilder, parentTarget, sdmType, domType, null, null, token, context);
    }


    /////////////////////////////////////////////////////////////////////
    // ROUTING METHODS
    /////////////////////////////////////////////////////////////////////

    @Override
    public Builder on(String token, boolean isInAttrPath, boolean isLastInAttrPath, boolean isInCompoundBuilder, boolean isStrictContainerToken, boolean isJoinFetch, boolean isNotAddChildBuilder, boolean isExt, Binding ancestorQueryBinding, boolean isCheckSdm, Context context) {
        // "a:b" gives two operands. "a:b:c" gives three and is out of sequence. split drops
        // trailing empty strings, so "a:" gives one operand and is read as an entity token.
        final String[] operands = token.split(":");
        if (operands.length == 2) {
            // "&" stands for a space in values, so "name:John&Smith" stores "John Smith".
            operands[1] = operands[1].replace("&", " ");
            if (setter == null && !isNoSql()) {
                // The setter is created once, on the first assignment, from the context's variant
                // and hash key.
                setter = new QuerySetter(new DataUpdateAccessor(domType, context.iVariant), context.getHashKey(), context);
            }
            assignments = ArrayUtil.appendElement(String[].class, assignments, operands);
            if (Binding.IS_LOG)
                MessageController.log(FQCN, 1000, "ADD ASSIGNMENT " + Arrays.toString(operands) + " TO " + this, 10);
            parentBuilder.setUpsertMode();
            return this;
        }
        if (operands.length != 1) {
            assertOutOfSequence(token);
            return null;
        }

        String entityUpdatePreprocessorDef;
        // "orders?" uses the default preprocess callback name, "orders?fn" uses "fn", and a plain
        // token has no preprocessor.
        if (token.endsWith("?")) {
            entityUpdatePreprocessorDef = MetamodelExtHelper.DomxCallback.preprocess.name();
            token = token.substring(0, token.length() - 1);
        } else {
            final String[] split = token.split("\\?");
            token = split[0];
            if (split.length == 2) {
                entityUpdatePreprocessorDef = split[1];
            } else {
                if (operands.length != 1) {
                    assertOutOfSequence(token);
                    return null;
                }
                entityUpdatePreprocessorDef = null;
            }
        }
        token = parseAttrPostModifiers(token);

        // A type builder is tried first, with an attribute builder as the fallback.
        Builder builder = getTypeBuilder(token, null, isJoinFetch, ancestorQueryBinding, false);
        if (builder == null) {
            final Object result = getAttrBuilder(this, sdmType, domType, null, null, target, token, getAggregateFunction(), BindingDef.AttrModifiers.getAttrModifiers(units, conversion),
                    parentBuilder != null && parentBuilder.binding != null ?
                            parentBuilder.binding.filterOptions : null, parentBuilder.binding != null ? parentBuilder.binding.tagName : null,
                    false, false, false, isLastInAttrPath, context, false, false, isExt);
            // SKIP_BUILDER keeps the SET clause open for the next token.
            if (result == Builder.SKIP_BUILDER) return this;
            if (result instanceof Builder) {
                builder = (Builder) result;
                // Plain attributes and components are dropped, so only relation builders survive.
                if (builder.binding.isAttr || builder.binding.isComponent)
                    builder = null; //ignore -> attrs are getting ignored in SET as of now
            }
        }
        if (builder != null) {
            // isRelate is forced so that the related entity is updated.
            builder.binding.isRelate = true; // force entity update
            builder.binding.entityUpdatePreprocessorDef = entityUpdatePreprocessorDef;
            parentBuilder.addChildBuilder(builder, ancestorQueryBinding, isInAttrPath, isLastInAttrPath);
            parentBuilder.setEntityUpsertMode();
            // Returning the child routes the tokens that follow to it.
            return builder;
        } else {
            return this;
        }
    }

    @Override
    public Builder on(String key, String value) {
        throw new UnsupportedOperationException("Method not supported");
    }

    public void onMethodParams(final Builder conditionedBuilder, final String[] tokens, final int iFrom, final int iTo, final Context context) {
        // The text starts with "(". With exactly one token between iFrom and iTo, that token
        // follows, so iFrom 3 and iTo 5 give "(" plus tokens[4]. With more tokens, getOperands
        // supplies the text, and with none only "(" remains.
        final String params = "(" + (iTo > iFrom + 2 ? DAPIBuilder.getOperands(parentBuilder, tokens, iFrom, iTo, context) : iTo == iFrom + 2 ? tokens[iFrom + 1] : "");
        if (conditionedBuilder != null) {
            conditionedBuilder.binding.entityUpdatePreprocessorDef = new StringBuilder().append(conditionedBuilder.binding.entityUpdatePreprocessorDef).append(params).toString();
        } else {
            // Without a conditioned builder, the text goes onto the last assignment's value, so at
            // least one assignment must exist.
            assignments[assignments.length - 1][1] = new StringBuilder().append(assignments[assignments.length - 1][1]).append(params).toString();
        }
    }

    /////////////////////////////////////////////////////////////////////
    // RESULT
    /////////////////////////////////////////////////////////////////////

    @Override
    public Object getResult() {
        final String subBindingKey = "5SET";
        // A NoSQL parent yields a NoSQL set binding. Otherwise a new binding carries the setter
        // under the 5SET key.
        final Binding binding = parentBuilder.binding.isNoSql() ? createSetBindingWithNoSQLBinding(parentBuilder.binding.target, subBindingKey, context) : new Binding(target, domType, setter, subBindingKey); // a separate action
        binding.setAssignments(assignments);
        return new Binding[]{binding};
    }

    @Override
    public boolean isNoSql() {
        // NoSQL is decided by the parent; with no parent it is false.
        return parentBuilder != null ? parentBuilder.isNoSql() : false;
    }

    @Override
    public String toString() {
        return toString(new StringBuilder("SetBuilder "));
    }
}
