/*
 * Turns the token stream of a criteria clause into a tree of condition groups held by a criteria
 * sub-binding. The token-stream on method works as a small state machine: parentheses push and pop
 * groups on conditionGroupStack, NOT and AND/OR set the negation and operator for the next entry,
 * and any other token becomes a comparison, relative-date or boolean condition in the current
 * group. The isPreceding flags record the kind of the last token, so that tokens in a wrong order
 * are passed to assertOutOfSequence. A system token, or a closing parenthesis with no group open,
 * hands control back to a builder on the parent side.
 */
package com.syvitra.framework.service.build.builder;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;

import java.util.Stack;

public class CriteriaBuilder extends Builder {
    /**
     * The group that receives new conditions; it is always the top of conditionGroupStack.
     */
    private BindingDef.ConditionGroup conditionGroup;
    /**
     * Groups still open. The bottom entry is the root group registered on the binding in the
     * constructor, so a size of 1 means no parenthesis is open.
     */
    public Stack<BindingDef.ConditionGroup> conditionGroupStack = new Stack<BindingDef.ConditionGroup>();
    private Builder builder;

    /**
     * Operator and negation waiting for the next condition or group. Only initConditionGroup
     * resets them to AND and false; adding a condition leaves them as they are.
     */
    private String logicalOp = AND;
    private boolean isNegation;
    /**
     * Once set, every later token is passed straight to the base Builder.
     */
    private boolean isEndOfCriteria;

    /**
     * isStart is true only before the first token. clearPreceding resets all of these flags, and
     * each token kind then sets at most one, so after a plain condition all of them are false.
     */
    private boolean isStart = true;
    private boolean isPrecedingLogicalOp;
    private boolean isPrecedingNot;
    private boolean isPrecedingOpeningParenthesis;
    private boolean isPrecedingClosingParenthesis;

    public static final String OP_ESCAPE = "|||";
    public static final String AND = "AND";
    public static final String OR = "OR";

    private static final String NOT = "NOT";

    public CriteriaBuilder(Builder parentBuilder, String parentTarget, SdmType sdmType, MetamodelHelper.DomTypeExt domType, boolean isIdCriteria, Context context) {
        super(BuilderBase.BuilderType.CRITERIA, parentBuilder, parentTarget, sdmType, domType, null, null, "CRITERIA", context);
        // Id criteria and ordinary criteria get different sub-binding keys.
        final String subBindingKey = isIdCriteria ? "4CRITERIA" : "3CRITERIA";
        // A NoSQL parent gets a dedicated criteria binding built from its target. Otherwise the
        // sub-binding inherits the parent's join-fetch, hidden and result-filter settings.
        binding = parentBuilder.binding.isNoSql() ? createCriteriaBindingWithNoSQLBinding(parentBuilder.binding.target, subBindingKey, context) : createSubBinding(subBindingKey, domType, null, parentBuilder.binding.isJoinFetch, parentBuilder.binding.isHidden, parentBuilder.binding.iResultFilterCond, context);
        // The root group is created and attached before any token arrives, so the stack starts
        // with size 1.
        initConditionGroup();
        binding.addConditionGroup(conditionGroup);
    }

    private void initConditionGroup() {
        // The new group takes the pending operator and negation. For example, "OR NOT (" yields a
        // negated group joined by OR. It is nested in the current group, if there is one, and then
        // becomes the current group.
        final BindingDef.ConditionGroup conditionGroup = new BindingDef.ConditionGroup(logicalOp, isNegation);
        conditionGroupStack.push(conditionGroup);
        if (this.conditionGroup != null) {
            this.conditionGroup.addEntry(conditionGroup);
        }
        this.conditionGroup = conditionGroup;
        logicalOp = AND; // back to default
        isNegation = false; // back to default
    }

    /////////////////////////////////////////////////////////////////////
    // ROUTING METHODS
    /////////////////////////////////////////////////////////////////////

    @Override
    public Builder on(String key, String value) {
        // Only the token-stream variant of on is used by this builder.
        throw new UnsupportedOperationException("Method not supported");
    }

    @Override
    public Builder on(String token, boolean isInAttrPath, boolean isLastInAttrPath, boolean isInCompoundBuilder, boolean isStrictContainerToken, boolean isJoinFetch, boolean isNotAddChildBuilder, boolean isExt, Binding ancestorQueryBinding, boolean isCheckSdm, Context context) {
        if (isEndOfCriteria) // complete
            return super.on(token, isInAttrPath, isLastInAttrPath, isInCompoundBuilder, isStrictContainerToken, isJoinFetch,
                    isNotAddChildBuilder, isExt, ancestorQueryBinding, isCheckSdm, context);

        /////////////////////////////////////////////////////////////////////
        // DELIMITERS: BEGIN
        /////////////////////////////////////////////////////////////////////

        if ("(".equals(token)) // () delimiters
        {
            // "(" is accepted at the start, after AND/OR, or after another "(", as in "((".
            if (!(isStart || isPrecedingLogicalOp || isPrecedingOpeningParenthesis))
                assertOutOfSequence(token);
            clearPreceding();
            isPrecedingOpeningParenthesis = true;
            initConditionGroup();
            return this;
        }

        if (")".equals(token)) // () delimiters
        {
            // ")" is rejected right after the start, after an operator, or after "(", so "()" and
            // "a=1 AND )" are flagged.
            if ((isStart || isPrecedingLogicalOp || isPrecedingOpeningParenthesis))
                assertOutOfSequence(token);
            // With only the root group on the stack, the ")" belongs to an enclosing construct, so
            // the criteria are complete.
            if (conditionGroupStack.size() == 1) // top-direct criteria without () delimiters
                return parentBuilder; // all criteria tokens have been processed -> back to parent builder
            // Popping closes the innermost group. The peeked group becomes current, so the
            // conditions that follow land in the enclosing group.
            conditionGroupStack.pop();
            conditionGroup = conditionGroupStack.peek();
            clearPreceding();
            isPrecedingClosingParenthesis = true;
            return this;
        }

        /////////////////////////////////////////////////////////////////////
        // DELIMITERS: END
        /////////////////////////////////////////////////////////////////////

        token = token.replace("&", " ");

        // null returned if this token is not the beginning of system token

        builder = null;
        // SELECT is checked against this builder and every other token against the parent. A
        // non-null result means the token opens a new clause.
        builder = ("SELECT".equalsIgnoreCase(token) ? this : parentBuilder).processSystemToken(token, false);

        if (builder != null) // a system token ends the criteria
        {
            isEndOfCriteria = true;
            return builder;
        }

        /////////////////////////////////////////////////////////////////////
        // LOGICAL OPERATIONS: BEGIN
        /////////////////////////////////////////////////////////////////////

        if (token.equalsIgnoreCase(NOT)) {
            // NOT is accepted only at the start or after AND/OR, and never twice in a row, as in
            // "a=1 AND NOT b=2".
            if (isPrecedingNot || !(isStart || isPrecedingLogicalOp))
                assertOutOfSequence(token);
            clearPreceding();
            isPrecedingNot = true;
            // The negation applies to the next condition or "(" group.
            isNegation = true;
            return this;
        }

        if (isLogicalOp(token)) {
            // AND/OR need a condition or ")" before them. They are rejected at the start, after
            // another operator, or after NOT.
            if ((isStart || isPrecedingLogicalOp || isPrecedingNot))
                assertOutOfSequence(token);
            clearPreceding();
            isPrecedingLogicalOp = true;
            // The token keeps its original case, so "or" is stored as "or".
            logicalOp = token;
            return this;
        }

        /////////////////////////////////////////////////////////////////////
        // LOGICAL OPERATIONS: END
        /////////////////////////////////////////////////////////////////////

        if (!(setComparison(token) || setCalendarCondition(token) || setBoolean(token)))
            return null; // error
        // Comparison is tried first, so a token containing an operator text is never read as a
        // date or boolean condition. A condition directly after ")" with no operator is reported
        // after its entry has already been added.
        if (isPrecedingClosingParenthesis)
            assertOutOfSequence(token);
        clearPreceding();
        return this;
    }

    /**
     * Resetting every flag before a single one is set keeps the token-kind state unambiguous.
     */
    private void clearPreceding() {
        isStart = false;
        isPrecedingLogicalOp = false;
        isPrecedingNot = false;
        isPrecedingOpeningParenthesis = false;
        isPrecedingClosingParenthesis = false;
    }

    private boolean setBoolean(String token) {
        // A bare attribute name becomes the condition "attribute equals true". It is accepted only
        // if sdmType knows the attribute and the token sits where an operand may start.
        final SdmAttr sdmAttr = sdmType.getAttr(token);
        if (sdmAttr == null ||
                !(isStart || isPrecedingLogicalOp || isPrecedingNot || isPrecedingOpeningParenthesis)) return false;
        final String[] operands = new String[]{token, "true"};
        // The DAPI builder, when present, is given the same operator and operands as the
        // condition.
        if (context.dapiBuilder != null) {
            context.dapiBuilder.addParam(this, Enums.Op.equals, operands);
        }
        conditionGroup.addEntry(new BindingDef.Condition(logicalOp, isNegation, Enums.Op.equals, operands));
        return true; //assumes that the token represents the true boolean state
    }

    private boolean setComparison(String token) {
        // Ops are scanned in enum order, and the first whose opx text occurs in the token wins;
        // later ops are not tried.
        for (Enums.Op op : Enums.Op.values()) {
            if (!token.contains(op.opx)) continue;
            String[] operands = null;
            // The search starts at -1 so that the first indexOf begins at index 0.
            int iOp = -1; // +1 -> 0
            // Each occurrence is checked, and one preceded by "|||" is taken as literal. For
            // example, with "=", "name|||=x=y" skips index 7 and splits at 9, giving the operands
            // "name=x" and "y".
            while ((iOp = token.indexOf(op.opx, iOp + 1)) != -1) {
                final String op0 = token.substring(0, iOp);
                if (!op0.endsWith(OP_ESCAPE)) {
                    // Two unescaped occurrences of the same operator make the condition ambiguous.
                    if (operands != null) // already found non-escaped operation
                        throw new IllegalArgumentException("Wrong condition [" + unescape(token) + "]");
                    operands = new String[]{unescape(op0), unescape(token.substring(iOp + op.opx.length()))};
                }
            }
            if (context.dapiBuilder != null) {
                context.dapiBuilder.addParam(this, op, operands);
            }
            conditionGroup.addEntry(new BindingDef.Condition(logicalOp, isNegation, op, operands));
            return true;
        }
        return false;
    }

    private String unescape(String s) {
        // Removes every "|||" marker, so escaped operator text stays in the operand.
        return s.replace(OP_ESCAPE, "");
    }

    private boolean setCalendarCondition(String token) {
        // The date-op text is searched case-insensitively. The token is split into an attribute
        // and an amount followed by a unit name, found in the lowercased right side.
        for (CalendarUtil.DateOp dateOp : CalendarUtil.DateOp.values()) {
            if (!token.toLowerCase().contains(dateOp.op)) continue;
            final String[] operands = token.split(dateOp.op);
            // Exactly one date-op occurrence with text on both sides is required. split drops
            // trailing empty strings, so a token ending in the op also gives length 1 and is
            // thrown.
            if (operands.length != 2) throw new IllegalArgumentException("Wrong condition [" + token + "]");
            final String op1 = operands[1].toLowerCase();
            for (CalendarUtil.DateUnits unit : CalendarUtil.DateUnits.values()) {
                final int i = op1.indexOf(unit.name());
                if (i == -1) continue;
                // The text before the unit name must be an integer, for example "3" when the right
                // side is "3" followed by a unit name.
                final String nUnits = op1.substring(0, i);
                try {
                    Integer.parseInt(nUnits);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Wrong condition [" + token + "]");
                }
                // The amount and unit are replaced by the calendar value token from Criteria.
                operands[1] = Criteria.getCalendarValueToken(dateOp, unit, Integer.parseInt(nUnits), false, false);
                // DateOp.next maps to Op.to, and every other date op maps to Op.from.
                conditionGroup.addEntry(new BindingDef.Condition(logicalOp, isNegation, dateOp == CalendarUtil.DateOp.next ? Enums.Op.to : Enums.Op.from, operands));
                return true;
            }
        }
        return false;
    }

    @Override
    public Object getResult() {
        return new Binding[]{binding};
    }

    /////////////////////////////////////////////////////////////////////
    // MISC UTILS
    /////////////////////////////////////////////////////////////////////

    private static boolean isLogicalOp(String token) {
        // Matches AND or OR in any case.
        return AND.equalsIgnoreCase(token) || OR.equalsIgnoreCase(token);
    }

    public static void logLogicalOperationError(String logicalOp) {
        // Always throws and never returns normally.
        throw new RuntimeException("Wrong Logical operation [" + logicalOp + "]");
    }
}
