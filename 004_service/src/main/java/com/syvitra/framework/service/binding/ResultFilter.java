/*
 * Filters delegate result rows in memory against conditions joined by AND. At setup,
 * addToResultFilterDef records one ConditionDef for each filtered binding, pointing at that
 * binding's position in the parent's bindings. At run time a ResultFilter is built from Condition
 * objects, and init resets the per-condition flags. checkCondition then records each attribute's
 * outcome, and check accepts the row only when every flag is true.
 */
package com.syvitra.framework.service.binding;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.dao.Enums.JavaTypes;
import com.syvitra.framework.runtime.shared.dao.Enums.Op;

/**
 * Supports filter conditions on result set to be applied on delegate execution.
 *
 */
public class ResultFilter {

  public Condition[] conditions;

  /**
   * One flag per condition, set by checkCondition, holding that condition's outcome for the
   * current row.
   */
  private boolean[] isCheckConditions;

  public ResultFilter(Condition[] conditions) {
    this.conditions = conditions;
  }

  /**
   * Must run before checkCondition; it also resets all flags to false, so a condition not checked
   * for the row makes check fail.
   */
  public void init() {
    isCheckConditions = new boolean[conditions.length];
  }

  public void checkCondition(int iCondition, Object attr) {
    isCheckConditions[iCondition] = conditions[iCondition].check(attr);
  }

  /**
   * AND of all recorded outcomes; with an empty conditions array it returns true.
   */
  public boolean check() {
    for (boolean isCheckCondition : isCheckConditions) {
      if (!isCheckCondition) {
        return false;
      }
    }

    return true;
  }

  public static boolean addToResultFilterDef(
      Binding toBinding,
      Binding binding,
      String logicalOpName,
      boolean isNegation,
      Enums.Op op,
      String op1) {
    if (toBinding.resultFilterDef == null) {
      toBinding.resultFilterDef = new ResultFilterDef();
    }

    // A binding with nested bindings, such as count(*), takes its java-type from its first nested
    // binding.
    final Binding filterBinding = binding.bindings != null ? binding.bindings[0] : binding;//count(*)
    // The attribute index is the bindings length read before the append below, so it equals the
    // slot the binding takes; e.g. with 3 existing bindings the condition refers to index 3.
    toBinding.resultFilterDef.addCondition(
        toBinding.bindings.length,
        op,
        op1/*param*/,
        filterBinding.getAttrJavaType());
    // Links the filtered binding to the condition def just appended, which is the last in the
    // array.
    filterBinding.iResultFilterCond = toBinding.resultFilterDef.conditionDefs.length - 1;
    toBinding.bindings = Binding.addBinding(toBinding.bindings, binding, false);
    return true;
  }

  public static class Condition {

    public final Object attrBinding;

    public final Class<?> javaType;

    public final Op op;

    private final Object value;

    public Condition(Object attrBinding, Class<?> javaType, Op op, Object value) {
      this.attrBinding = attrBinding;
      this.javaType = javaType;
      this.op = op;
      // The operand is converted to the attribute java-type once, so equals and the comparisons
      // below see matching types.
      this.value = To.toType(javaType, value, true);
    }

    /**
     * this.value is the filter operand: ge/from accept values >= operand, le/to accept values <=
     * operand; any other operator throws.
     */
    public boolean check(Object value) {
      if (op == Op.eq || op == Op.equals) {
        return this.value != null ? this.value.equals(value) : value == null;

      } else if (op == Op.not) {
        return this.value != null ? !this.value.equals(value) : value != null;

      } else if (op == Op.from || op == Op.ge) {
        return JavaTypes.isLEPrimitive(javaType, this.value, value);

      } else if (op == Op.gt) {
        return JavaTypes.isLTPrimitive(javaType, this.value, value);

      } else if (op == Op.to || op == Op.le) {
        return JavaTypes.isLEPrimitive(javaType, value, this.value);

      } else if (op == Op.lt) {
        return JavaTypes.isLTPrimitive(javaType, value, this.value);

      } else if (op == Op.like) {
        return JavaTypes.isLike((String) value, (String) this.value);

      } else if (op == Op.notLike) {
        return !JavaTypes.isLike((String) value, (String) this.value);

      } else {
        throw new UnsupportedOperationException(
            "abc TODO Support result filter operation [" + op.name() + "]");
      }
    }
  }

  public static class ResultFilterDef {

    public ConditionDef[] conditionDefs;

    public void addCondition(int iCondAttrBinding, Op op, String param, Class<?> paramType) {
      conditionDefs = ArrayUtil.appendElement(
          ConditionDef.class,
          conditionDefs,
          new ConditionDef(iCondAttrBinding, op, param, paramType));
    }
  }

  public static class ConditionDef {

    public int iCondAttrBinding;

    public Op op;

    public String paramName;

    public Class<?> paramType;


    public ConditionDef(int iCondAttrBinding, Op op, String paramName,
        Class<?> paramType) {
      this.iCondAttrBinding = iCondAttrBinding;
      this.op = op;
      // Drops an external parameter's prefix up to the first space, so "$1 amount" becomes
      // "amount"; with no space indexOf gives -1 and the whole name is kept.
      this.paramName = paramName.startsWith("$") ? paramName.substring(paramName.indexOf(" ") + 1)
          : paramName;
      this.paramType = paramType;
    }
  }
}
