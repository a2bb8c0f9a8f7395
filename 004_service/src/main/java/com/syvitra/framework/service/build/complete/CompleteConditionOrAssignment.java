/*
 * Turns a binding's condition definitions into a Criteria tree and its assignment definitions into
 * update SET parameters or entity-upsert attribute bindings. Conditions flow from
 * completeConditions through doCompleteConditions and the recursive setConditionGroup into the
 * private setConditionOrAssignment, which resolves the attribute operand to a Builder; assignments
 * enter the same method from completeAssignments with a null criteria. setConditionAttrPathNames
 * then writes the attribute path into a shared StringBuilder, and the package-level
 * setConditionOrAssignment splits that path and either adds criteria through set or records the
 * assignment. Values starting with "$" are external parameters, and in upsert mode dotted values
 * become getters resolved by getGetterFromTarget.
 */
package com.syvitra.framework.service.build.complete;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.test.TestFlags;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.DAORequest;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilderExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.BindingDef;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.binding.ConverterHelper;
import com.syvitra.framework.service.binding.ResultFilter;
import com.syvitra.framework.service.build.builder.AttributeBuilder;
import com.syvitra.framework.service.build.builder.Builder;
import com.syvitra.framework.service.build.builder.BuilderBase;
import com.syvitra.framework.service.build.builder.CriteriaBuilder;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.dao.DataUpdateAccessor;
import com.syvitra.framework.service.domx.proxy.MetamodelExtHelper;
import com.syvitra.framework.service.handlers.AttrGetter;
import com.syvitra.framework.service.handlers.AttrGetterExt;
import com.syvitra.framework.service.handlers.CachedAssociationGetter;
import com.syvitra.framework.service.handlers.CachedLinkedGetter;
import com.syvitra.framework.service.handlers.QueryGetter;
import com.syvitra.framework.service.metamodel.AttrEntry;
import com.syvitra.framework.service.metamodel.SdmAttr;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.shared.domx.IFilterOption;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import javax.persistence.metamodel.Attribute;

/**
 * Holds only static helpers and is never instantiated here; the Criteria, Binding and Context
 * objects passed in are changed in place.
 */
public abstract class CompleteConditionOrAssignment {
  private static final String USE = "USE";
  /**
   * Compared against a lowercased operand, so "NULL", "Null" and "null" all count as the null
   * literal.
   */
  private static final String NULL = "null";

  private static final String FQCN = CompleteConditionOrAssignment.class.getName();

  /**
   * Walks a group in order: each Condition is added to criteria, a String entry is rejected, and
   * any other entry is taken as a nested ConditionGroup. That nested group gets its own child
   * Criteria, attached before it is filled.
   */
  static void setConditionGroup(Binding ancestorQueryBinding, Binding binding, Criteria criteria,
      BindingDef.ConditionGroup conditionGroup, SdmType sdmType, MetamodelHelper.DomTypeExt domType,
      Context context) {
    for (Object e : conditionGroup.entries) {
      if (e instanceof String)
        throw new IllegalArgumentException(getConditionErrorMessage("Wrong condition", (String) e,
            sdmType, binding));
      if (e instanceof BindingDef.Condition) {
        BindingDef.Condition condition = (BindingDef.Condition) e;
        // A null update accessor, together with a non-null criteria, makes the shared routine
        // build a condition, not an assignment.
        setConditionOrAssignment(null, ancestorQueryBinding, binding, criteria,
            condition.logicalOp, condition.isNegation, condition.op, condition.operands, sdmType,
            domType, context);
      }
      else {
        Criteria childCriteria = new Criteria();
        // Only a logicalOp equal to the OR operator, in any case, gives or/orNot; null or any
        // other value falls through to and/andNot.
        if (Enums.LogicalOp.or.op.equalsIgnoreCase(((BindingDef.ConditionGroup) e).logicalOp))
          if (((BindingDef.ConditionGroup) e).isNegation)
            criteria.orNot(childCriteria);
          else
            criteria.or(childCriteria);
        else if (((BindingDef.ConditionGroup) e).isNegation)
          criteria.andNot(childCriteria);
        else
          criteria.and(childCriteria);
        setConditionGroup(ancestorQueryBinding, binding, childCriteria, (BindingDef.ConditionGroup) e,
            sdmType, domType, context);
      }
    }
  }

  private static void setConditionOrAssignment(DataUpdateAccessor updateAccessor,
      Binding ancestorQueryBinding, Binding binding, Criteria criteria, String logicalOpName,
      boolean isNegation, Enums.Op op, String[] operands, SdmType sdmType,
      MetamodelHelper.DomTypeExt domType, Context context) {
    // Operands must hold at least the attribute operand at index 0 and the value operand at index
    // 1.
    String attrOperand = operands[0], valueOperand = operands[1];
    Builder attrBuilder;
    // A dotted operand is resolved as an attribute path. A join-fetch binding resolves against
    // itself, otherwise against the ancestor query binding. The result can be an array whose first
    // element is the Builder.
    if (attrOperand.indexOf(".") != -1) {
      Object result = Builder.getAttrPathBindingOrBuilder(null, sdmType, domType,
          binding.isJoinFetch ? binding : ancestorQueryBinding, attrOperand, attrOperand,
          attrOperand, null, null, null, null, null, null, context, false, false, false, false,
          false, false, false);
      attrBuilder =
          (Builder) (result.getClass().isArray() ? ((Object[]) result)[0] : result);
    }
    else
      attrBuilder = (Builder) Builder.getAttrBuilder(null, sdmType, domType,
          binding.isJoinFetch ? binding : ancestorQueryBinding, null, attrOperand, attrOperand,
          null, null, binding.filterOptions, binding.tagName, false, false, false, false, context,
          false, criteria != null, false);
    // The skip builder means the operand is deliberately ignored, so nothing is added.
    if (attrBuilder == AttributeBuilder.SKIP_BUILDER)
      return;
    // Outside the unit-test mode an unresolved operand is only logged, and only when
    // Binding.IS_LOG is set, and the condition is dropped; in unit-test mode the next check throws
    // instead.
    if (!TestFlags.IS_SJR_UNIT_TEST && attrBuilder == null) {
      if (Binding.IS_LOG)
        MessageController.log(FQCN, 100L,
            getConditionErrorMessage("Condition error: wrong operand", attrOperand, sdmType,
                binding),
            10);
      return;
    }
    if (TestFlags.IS_SJR_UNIT_TEST && attrBuilder == null)
      throw new IllegalArgumentException(getConditionErrorMessage(
          "Condition error: wrong operand", attrOperand, sdmType, binding));
    // Any AttrGetterExt in the builder tree makes the attribute derived, so it cannot go into the
    // query and is moved into the result filter. This happens only when a logical operator name is
    // given, and assignments always pass null.
    if (isDerivedAttr(attrBuilder) && logicalOpName != null) {
      Binding attrBinding = attrBuilder.binding;
      DataAccessor ancestorAccessor = Builder.getAccessor(ancestorQueryBinding);
      // The ancestor accessor is also passed as the second accessor only when it does not use
      // entities; otherwise that argument is null.
      CompleteAttribute.completeAttrBinding(null, ancestorQueryBinding, ancestorQueryBinding,
          ancestorAccessor, null, ancestorAccessor != null && !ancestorAccessor.isUseEntity()
              ? ancestorAccessor
              : null, attrBinding, context, true, true);
      // A derived attribute the result filter does not accept is an error rather than being
      // silently dropped.
      if (ResultFilter.addToResultFilterDef(binding, attrBinding, logicalOpName, isNegation, op,
          valueOperand))
        return;
      throw new IllegalArgumentException(getConditionErrorMessage(
          "Condition error: derived attribute", attrOperand, sdmType, binding));
    }
    // Coalesce conditions are built by CompleteCoalesce; a true result means the condition was
    // fully handled there.
    if (CompleteCoalesce.setCoalesceCondition(binding, ancestorQueryBinding, attrBuilder,
        new Binding[] {binding}, criteria, logicalOpName, isNegation, op, valueOperand, domType,
        context))
      return;

    // b collects the path consumed by the next routine, and value is the operand after any
    // conversion done along that path.
    StringBuilder b = new StringBuilder();
    Object value = setConditionAttrPathNames(binding,
        domType instanceof MetamodelHelper.EntityTypeExt ? (MetamodelHelper.EntityTypeExt) domType : null,
        binding, attrBuilder.binding, b, valueOperand, attrBuilder.childBuilders, context);
    setConditionOrAssignment(ancestorQueryBinding, updateAccessor, null, binding,
        attrBuilder.builderType, criteria, logicalOpName, isNegation, b,
        getFunctionName(attrBuilder.binding), op, value, sdmType, domType,
        attrBuilder.binding.converterJavaTypeParm, attrBuilder.binding.sdmAttr, context);
  }

  public static String getFunctionName(Binding attrBinding) {
    return MetamodelHelper.getFunctionName(attrBinding.getAttr());
  }

  private static String getConditionErrorMessage(String text, String op, SdmType sdmType,
      Binding binding) {
    return text + " [" + op + "] for [" + (sdmType != null ? sdmType.name : binding.getDomType().typeName) + "]"
        + (binding.tagName != null ? " and container [" + ServiceMetamodelHelper.getContainerName(binding.tagName) + "]" : "")
        + (binding.filterOptions != null ? " and filter options " + Arrays.toString(binding.filterOptions) : "");
  }

  /**
   * Reads b as a path prefix up to the last dot, then ';'-separated attribute names. For example
   * "Customer.address.city;zip" gives pathName "Customer.address." and the names "city" and "zip",
   * and each name gets its own criteria or assignment.
   */
  static void setConditionOrAssignment(Binding ancestorQueryBinding,
      DataUpdateAccessor updateAccessor, Binding parentBinding, Binding binding,
      BuilderBase.BuilderType builderType, Criteria criteria, String logicalOpName, boolean isNegation,
      StringBuilder b, String functionName, Enums.Op op, Object value, SdmType sdmType,
      MetamodelHelper.DomTypeExt domType, Class<?> converterJavaType, SdmAttr sdmAttr, Context context) {
    String attrPathNames = b.toString();
    int i = attrPathNames.lastIndexOf(".");
    String pathName = i != -1 ? attrPathNames.substring(0, i + 1) : "";
    // For attribute builders the domain type's canonical name is put before the path, even when
    // the path is empty. No prefix is added only when isAddQualifier found that the first segment
    // names another entity and joined it instead.
    if (builderType == BuilderBase.BuilderType.ATTR && isAddQualifier(ancestorQueryBinding, domType, pathName))
      pathName = PathNameUtil.getCanonicalName(domType.getJavaTypeName()) + "." + pathName;
    for (String attrName : (i != -1 ? attrPathNames.substring(i + 1) : attrPathNames)
        .split(";")) {
      // An external parameter is registered on the ancestor query binding when there is one,
      // otherwise on the binding itself.
      if (value instanceof String && ((String) value).startsWith("$")) // external
        (ancestorQueryBinding != null ? ancestorQueryBinding : binding)
            .addExternalParamName((String) value, context);
      if (criteria != null) {
        if (value != null) {
          // In upsert mode a dotted reference is replaced by a generated "$" parameter; other
          // values come back unchanged.
          value = getConditionValueOperand(ancestorQueryBinding, binding, sdmAttr,
              String.valueOf(value), context);
          // A component binding with exactly one child is redirected to that child and its name is
          // added to the attribute. The reassigned binding is then used by the converter lookup
          // and by any later names in the loop.
          if (binding.isComponent)
            if (binding.bindings != null && binding.bindings.length == 1) {
              binding = binding.bindings[0];
              attrName = attrName + "." + binding.attrName;
            }
        }
        // Value is a String or null at this point, so the cast holds. A null value becomes an IS
        // NULL criteria inside set.
        String internalParamName = set(criteria, logicalOpName, isNegation, pathName + attrName,
            functionName, op, (String) value);
        // Set returns null for external parameters, so a converter is registered only for literal
        // values whose attribute has a converter Java type.
        if (internalParamName != null && converterJavaType != null)
          ConverterHelper.setConverterByParamName(ancestorQueryBinding, internalParamName,
              ConverterHelper.getParmConverter(binding.getAttr(), internalParamName,
                  binding.getAttrGetterReturnJavaType(), converterJavaType, false),
              true, context);
      }
      else if (updateAccessor != null)
        if (binding.isEntityUpsertMode) {
          // In upsert mode each assigned attribute becomes a new child binding whose getter
          // supplies the value, not a SET parameter.
          Binding assignmentBinding = addAssignmentBinding(ancestorQueryBinding, binding,
              domType, attrName, context);
          assignmentBinding.getter = getAssignmentAttrGetter(ancestorQueryBinding, binding,
              assignmentBinding, attrName, value, context);
        }
        else {
          // A null value is recorded as the text "null" through String.valueOf. For an external
          // parameter '&' is replaced by a space in the parameter text, and DAORequest.NONE_VALUE
          // is stored in place of the value.
          boolean isExternalParam = String.valueOf(value).startsWith("$");
          updateAccessor.addSETParameter(pathName + attrName,
              isExternalParam ? ((String) value).replace("&", " ") : String.valueOf(value),
              isExternalParam ? DAORequest.NONE_VALUE : value);
        }
    }
  }

  /**
   * Returns false only when the first path segment is not an attribute of domType but does name an
   * entity type. In that case a join to that entity is added to the ancestor query's accessor,
   * which must then have a QueryGetter. A path without a dot always returns true.
   */
  private static boolean isAddQualifier(Binding ancestorQueryBinding, MetamodelHelper.DomTypeExt domType,
      String pathName) {
    int iDot = pathName.indexOf(".");
    if (iDot != -1) {
      String name = pathName.substring(0, iDot);
      if (domType.getAttribute(name) == null) {
        MetamodelHelper.EntityTypeExt qualifierEntityType = MetamodelHelper.getEntityType(name, false);
        if (qualifierEntityType != null) {
          CompleteQueryBinding.addJoin(((QueryGetter) ancestorQueryBinding.getter).accessor,
              domType, qualifierEntityType);
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Null or "AND" attaches c with and/andNot and "OR" with or/orNot, both in any case. Any other
   * operator is logged and c is not attached at all.
   */
  static void set(Criteria criteria, String logicalOp, boolean isNegation, Criteria c) {
    if (logicalOp == null || logicalOp.equalsIgnoreCase("AND"))
      if (isNegation)
        criteria.andNot(c);
      else
        criteria.and(c);
    else if ("OR".equalsIgnoreCase(logicalOp))
      if (isNegation)
        criteria.orNot(c);
      else
        criteria.or(c);
    else
      CriteriaBuilder.logLogicalOperationError(logicalOp);
  }

  /**
   * Chooses the criteria by case. A null value gives IS NULL. For like and notLike the lower
   * string function of the name is compared with the value lowercased and wrapped in '%', so "AbC"
   * becomes "%abc%", and an external "$x" becomes "$$x". For any other operator the text "null"
   * gives IS NULL for eq/equals and IS NOT NULL for other operators; any other value gives a plain
   * criteria, with the function name appended to the name only in that last case.
   */
  static String set(Criteria criteria, String logicalOp, boolean isNegation, String name,
      String functionName, Enums.Op op, String value) {
    boolean isExternalParam = value != null && value.startsWith("$");
    set(
        criteria,
        logicalOp,
        isNegation,
        value != null ? op != Enums.Op.like && op != Enums.Op.notLike ? !NULL.equals(value.toLowerCase())
            ? new Criteria(
                (name + (functionName != null ? "." + functionName : "")),
                op,
                value)
            : op != Enums.Op.equals && op != Enums.Op.eq ? new Criteria().andNotNull(name)
                : new Criteria().andNull(name) : new Criteria(name + "." + Enums.StringFunction.lower, op,
            isExternalParam ? "$$"
                + ("$".length() < value.length() ? value.substring("$".length()) : "")
                : new StringBuilder("%").append(value.toLowerCase()).append("%").toString())
            : new Criteria().andNull(name));
    // External parameters are named by the caller, so a generated query parameter name is returned
    // only for literal values.
    return isExternalParam ? null : QueryBuilderExt.getQueryParamName(name, null);
  }

  /**
   * Appends this binding's part of the attribute path to b, then recurses into the child builders.
   * A query, association or linked getter adds its domain type name, with a mapped superclass
   * resolved to the concrete type through the ancestor entity type. A component adds its own name,
   * and a leaf adds its attribute names. The result is the converted value operand.
   */
  public static Object setConditionAttrPathNames(Binding ancestorQueryBinding,
      MetamodelHelper.EntityTypeExt ancestorQueryEntityType, Binding parentBinding, Binding binding,
      StringBuilder b, String op1, List<Builder> childBuilders, Context context) {
    MetamodelHelper.DomTypeExt domType = null;
    if (binding.getter instanceof QueryGetter || binding.getter instanceof CachedAssociationGetter
        || binding.getter instanceof CachedLinkedGetter) {
      domType = binding.getDomType();
      if (binding.isJoinFetch)
        CompleteQueryBinding.addJoin(ancestorQueryBinding, ancestorQueryBinding, binding);
      if (ancestorQueryEntityType != null
          && domType instanceof MetamodelHelper.MappedSuperclassTypeExt)
        domType = CompleteEntity.getDomType(ancestorQueryEntityType, domType);
      // Keeps a single '.' between segments when a segment is appended after text that does not
      // already end in one.
      if (b.length() > 0 && b.charAt(b.length() - 1) != '.')
        b.append(".");
      b.append(PathNameUtil.getCanonicalName(domType.getJavaTypeName())).append(".");
    }

    // Op1 must be non-null when this binding is a leaf, because it is lowercased below.
    Object value = op1;
    if (binding.getter instanceof AttrGetter && (childBuilders != null)) {
      // Condition on a component: collect the component name, it will be used to create a metamodel path
      if (b.length() > 0 && b.charAt(b.length() - 1) != '.')
        b.append(".");
      b.append(PathNameUtil.getCanonicalName(getAttrOrPathName(ancestorQueryBinding, parentBinding,
          binding, context))).append(".");
    }
    else if (childBuilders == null) {
      // Condition on an attribute: collect the attribute name if it is not already added from the component
      if (b.length() > 0 && b.charAt(b.length() - 1) != '.')
        b.append(";");
      value = !NULL.equals(op1.toLowerCase())
          ? ConverterHelper.ensureParamValueConversion(ancestorQueryBinding, binding, op1, false,
              context)
          : op1;
      String[] names = (getAttrOrPathName(ancestorQueryBinding, parentBinding,
          binding, context)).split("\\.");
      boolean isFirst = true;
      // Leading names already present at the end of b are skipped, and once one name is appended
      // the rest follow with dots. For example, with b "Customer." and names ["Customer","name"],
      // the first is skipped and b becomes "Customer.name".
      for (String name : names)
        if (!isFirst)
          b.append("." + name);
        else if (!b.toString().equals(name + ".") && !b.toString().endsWith("." + name + ".")) {
          b.append(name);
          isFirst = false;
        }
    }

    if (childBuilders == null)
      return value;
    // Each child gets the current value as its operand, so conversions chain, and the last child's
    // result wins; String.valueOf turns a null into "null".
    for (Builder childBuilder : childBuilders)
      value = String.valueOf(setConditionAttrPathNames(ancestorQueryBinding,
          domType instanceof MetamodelHelper.EntityTypeExt ? (MetamodelHelper.EntityTypeExt) domType : null,
          binding, childBuilder.binding, b, String.valueOf(value), childBuilder.childBuilders, context));
    return value;
  }

  /**
   * Each assignment is an [attribute, value] pair sent through the shared routine with a null
   * criteria, which takes the assignment path. The loop runs only when binding.assignments is
   * non-null, but it iterates the assignments argument.
   */
  public static void completeAssignments(Binding ancestorQueryBinding, Binding binding,
      DataUpdateAccessor accessor, String[][] assignments, MetamodelHelper.DomTypeExt domType, Context context) {
    if (binding.assignments == null)
      return;
    SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
    for (String[] assignment : assignments)
      setConditionOrAssignment(accessor, ancestorQueryBinding, binding, null, null, false, null,
          assignment, sdmType, domType, context);
  }

  /**
   * Conditions of join-fetch children go into the same criteria, each resolved against the child's
   * own domain type.
   */
  static void completeConditions(Binding ancestorQueryBinding, Binding binding,
      DataAccessor accessor, Criteria criteria, MetamodelHelper.DomTypeExt domType, Context context) {
    doCompleteConditions(ancestorQueryBinding, binding, criteria, domType, context);
    if (binding.bindings != null)
      for (Binding childBinding : binding.bindings)
        if (childBinding.isJoinFetch)
          completeConditions(ancestorQueryBinding, childBinding, accessor, criteria,
              childBinding.domType, context);
  }

  static void doCompleteConditions(Binding ancestorQueryBinding, Binding binding,
      Criteria criteria, MetamodelHelper.DomTypeExt domType, Context context) {
    if (binding.conditionGroups == null)
      return;
    // All groups of this binding are gathered under one new criteria ANDed into the parent, so
    // they form a single term whatever their own operators.
    Criteria c = new Criteria();
    criteria.and(c);
    SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
    for (BindingDef.ConditionGroup conditionGroup : binding.conditionGroups)
      setConditionGroup(ancestorQueryBinding, binding, c, conditionGroup, sdmType, domType,
          context);
  }

  /**
   * Searches depth-first and stops at the first builder whose binding has an AttrGetterExt getter.
   */
  static boolean isDerivedAttr(Builder builder) {
    if (builder.binding != null && builder.binding.getter instanceof AttrGetterExt)
      return true;
    if (builder.childBuilders != null)
      for (Builder childBuilder : builder.childBuilders)
        if (isDerivedAttr(childBuilder))
          return true;
    return false;
  }

  /**
   * Builds a binding that uses the domain type's setter for attrName, appends it to the entity
   * binding's children and registers it in the context under attrName.
   */
  static Binding addAssignmentBinding(Binding ancestorQueryBinding, Binding binding,
      MetamodelHelper.DomTypeExt domType, String attrName,
      Context context) {
    Binding assignmentBinding =
        new Binding(attrName, null, null, null, CompleteBuild.getAttrSetter(domType, attrName), false);
    binding.bindings = ArrayUtil.appendElement(Binding.class, binding.bindings, assignmentBinding);
    context.addEntityUpdateAttrBinding(attrName, assignmentBinding);
    return assignmentBinding;
  }

  static AttrGetter getAssignmentAttrGetter(Binding ancestorQueryBinding, Binding entityBinding,
      Binding binding, String attrName, Object value, Context context) {
    // Both "$" and "$$" prefixes mark an external parameter, which is registered on the entity
    // binding and read through a getter keyed by the parsed parameter name.
    if (value instanceof String
        && (((String) value).startsWith("$$") || ((String) value).startsWith("$"))) {// external
      entityBinding.addExternalParamName((String) value, context);
      return new AttrGetter(attrName, Binding.parseExternalParamName((String) value),
          (Object) null);
    }
    // Text with a '.' or '(' that is not a number, such as "order.total" or "calc(x)", is resolved
    // as a reference. A number like "1.5" stays a constant value.
    if (value instanceof String && (((String) value).contains(".") || ((String) value).contains("(")) &&
        !isNumericWithDot((String) value))
      return getGetterFromTarget(attrName, entityBinding, binding, entityBinding.target,
          (String) value, context);
    return new AttrGetter(attrName, (String) null, value);
  }

  static String getConditionValueOperand(Binding ancestorQueryBinding, Binding binding,
      SdmAttr sdmAttr, String op1, Context context) {
    // Outside upsert mode, and for null, external, undotted or numeric operands, the operand is
    // returned unchanged after any external parameter type is recorded.
    if (!binding.isEntityUpsertMode || op1 == null || op1.startsWith("$$") || op1.startsWith("$")
        || !op1.contains(".") || isNumericWithDot(op1)) {
      if (context.dapiBuilder != null && op1 != null && op1.startsWith("$"))
        context.dapiBuilder.setParamType(op1.substring(op1.indexOf(" ") + 1),
            binding.getAttrJavaType(), sdmAttr);
      return op1;
    }
    // A dotted reference becomes a generated external parameter. "order.total" becomes
    // "order_total" with a getter added to the binding, and the number returned by addParamGetter
    // offset by 90 forms the name, so 0 gives "$90 order_total".
    String paramName = op1.replace(".", "_");
    int i =
        binding.addParamGetter(getGetterFromTarget(paramName, binding, binding,
            ancestorQueryBinding.target, op1, context));
    return "$" + (90 + i) + " " + paramName;
  }

  public static AttrGetter getGetterFromTarget(String attrName, Binding entityBinding,
      Binding binding, String currentTarget, String value, Context context) {
    // Splits on '(' so that "calc(x)" gives name "calc" and params "x)". Params are passed only
    // when exactly one '(' appears.
    String[] split = value.split("\\(");
    return getGetterFromTarget(attrName, entityBinding, binding, currentTarget, split[0],
        split.length == 2 ? split[1] : null, context);
  }

  public static AttrGetter getGetterFromTarget(String attrName, Binding entityBinding,
      Binding binding, String currentTarget, String value, String params, Context context) {
    MetamodelHelper.DomTypeExt domType = null;
    // An unqualified name is qualified with currentTarget and typed by the entity binding's domain
    // type; a qualified one takes its domain type from the context by target.
    if (!value.contains(".")) {
      value = currentTarget + "." + value;
      domType = entityBinding.getDomType();
    }

    AttrGetter attrGetter = null;
    String[] split = value.split("\\.");
    // Only a two-segment "target.attribute" form is resolved. A metamodel attribute gives a plain
    // AttrGetter on its Java member, and other names fall back to a derived getter when a binding
    // is given.
    if (split.length == 2) {
      String fromTarget = split[0];
      if (domType == null)
        domType = (MetamodelHelper.DomTypeExt) context.getObjectByTarget(fromTarget);
      if (domType != null) {
        // A null attrName skips the metamodel lookup, so only the derived-getter route remains.
        Attribute<?, ?> attr = attrName != null ? domType.getAttribute(split[1]) : null;
        attrGetter =
            attr != null
                ? new AttrGetter(attrName, fromTarget, (Method) attr.getJavaMember())
                : binding != null
                    ? getAttrGetterExt(entityBinding, binding, domType, split[1], params,
                        fromTarget, context) : null;
      }
    }
    if (attrGetter != null)
      return attrGetter;
    // An unresolved reference is handed to Builder.assertOutOfSequence before null is returned.
    Builder.assertOutOfSequence(value);
    return null;
  }

  public static AttrGetterExt<?, ?> getAttrGetterExt(Binding entityBinding, Binding binding,
      MetamodelHelper.DomTypeExt domType, String name, String strParams, String fromTarget, Context context) {
    ReflectionUtil.MethodDef getter;
    // A name that opens the entity update preprocessor definition, as in "name(", is looked up as
    // a method, and the position of its "USE" return name is stored on the entity binding.
    if (entityBinding.entityUpdatePreprocessorDef != null &&
        entityBinding.entityUpdatePreprocessorDef.startsWith(name + "(")) {
      getter =
          DomxHelper.getMethodDefByMethodName(domType, name, context.iVariant, context.hasVariants,
              false);
      entityBinding.iEntityUpdatePreprocessorUseEntity = getUseEntityIndex(getter);
    }
    else
      if ((getter =
          DomxHelper.getMethodDefByPropertyName(domType, name, context.iVariant,
              context.hasVariants, false)) == null
          && MetamodelExtHelper.DomxCallback.valueOf(name) != null)
        getter =
            DomxHelper.getMethodDefByMethodName(domType, name, context.iVariant,
                context.hasVariants, false);
    return getAttrGetterExt(entityBinding, binding, domType, getter, name, strParams, fromTarget,
        context);
  }

  public static AttrGetterExt<?, ?> getAttrGetterExt(Binding entityBinding, Binding binding,
      MetamodelHelper.DomTypeExt domType, ReflectionUtil.MethodDef getter, String name, String strParams,
      String fromTarget, Context context) {
    // Parameter targets are set first because their count is passed on as the getter's entity
    // parameter count.
    setParamBindingTargets(entityBinding, binding, getter, context);
    Method method = getter != null ? getter.getMethod() : null;
    return AttrGetterExt.getAttrGetterExt(domType, null, name, fromTarget, method, strParams,
        binding.entityParamTargets != null ? binding.entityParamTargets.length : 0,
        getter != null ? getter.getReturnNames() : null, context);
  }

  // Collects an ancestor binding target for each domain-typed getter parameter, stopping at the
  // first parameter that is not a domain type.
  private static void setParamBindingTargets(Binding entityBinding, Binding binding,
      ReflectionUtil.MethodDef getterDef, Context context) {
    if (getterDef == null)
      return;
    Class<?>[] paramTypes = getterDef.getMethod().getParameterTypes();
    // A getter with no parameters, or an entity binding without a parent, adds no targets.
    if (paramTypes.length <= 0 || entityBinding.parentBinding == null)
      return;

    for (Class<?> paramType : paramTypes) {
      MetamodelHelper.DomTypeExt paramDomType = MetamodelHelper.getDomType(paramType, false);
      // Targets already appended for earlier parameters stay in place.
      if (paramDomType == null)
        return;
      setParamBindingTarget(entityBinding, binding, paramDomType, context);
    }
  }

  private static void setParamBindingTarget(Binding entityBinding, Binding binding,
      MetamodelHelper.DomTypeExt paramDomType, Context context) {
    // The nearest ancestor binding of the same domain type wins; otherwise the context is asked by
    // Java type name, and failing both is an error.
    String target = getParamAncestorBindingTarget(entityBinding, paramDomType);
    if (target == null)
      target = context.getTargetByDomJavaTypeName(paramDomType.getJavaTypeName());
    if (target == null)
      throw new IllegalArgumentException("Cannot resolve preprocessor parameter entity type ["
          + paramDomType.typeName + "] for [" + entityBinding.getDomType().typeName + "]");
    // Targets are appended to any that are already there, in parameter order.
    binding.entityParamTargets = ArrayUtil.appendElement(String.class, binding.entityParamTargets, target);
  }

  private static String getParamAncestorBindingTarget(Binding binding, MetamodelHelper.DomTypeExt paramDomType) {
    Binding ancestorBinding = binding;
    // Starts at the parent and compares domain types by identity, so the nearest matching ancestor
    // is returned.
    while ((ancestorBinding = ancestorBinding.parentBinding) != null)
      if (ancestorBinding.getDomType() == paramDomType)
        return ancestorBinding.target;
    return null;
  }

  /**
   * Returns the position of "USE" among the getter's return names, or -1 when it has none or no
   * such entry.
   */
  public static int getUseEntityIndex(ReflectionUtil.MethodDef getterDef) {
    String[] returnNames = getterDef.getReturnNames();
    if (returnNames == null)
      return -1;
    for (int i = 0, n = returnNames.length; i < n; i++)
      if (USE.equals(returnNames[i]))
        return i;
    return -1;
  }

  public static String getAttrOrPathName(Binding ancestorQueryBinding, Binding parentBinding,
      Binding binding, Context context) {
    // An explicit pathName wins over attrName; only when both are null is the name resolved
    // through the service metamodel.
    String name = binding.pathName != null ? binding.pathName : binding.attrName;
    if (name != null)
      return name;

    MetamodelHelper.DomTypeExt domType = parentBinding.getDomType(false);
    SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
    SdmAttr sdmAttr = binding.getSdmAttr(sdmType);
    AttrEntry attrEntry;
    if (sdmAttr != null) {
      // The ancestor query's tag name and filter options are used when present; otherwise the
      // parent domain type's tag and the parent binding's filter options are used.
      String tagName =
          Builder.getUseAncestorQueryBindingTagName(sdmType, ancestorQueryBinding, false);
      IFilterOption[] filterOptions =
          Builder.getUseAncestorQueryBindingFilterOptions(sdmType, ancestorQueryBinding, false);
      attrEntry =
          AttrEntry.getAttrEntry(sdmAttr, domType, tagName != null ? tagName : domType.tagName,
              filterOptions != null ? filterOptions : parentBinding.filterOptions, context, false);
    }
    else
      attrEntry = null;
    // A missing attribute entry is reported through Builder.assertNotExist.
    if (attrEntry == null)
      Builder.assertNotExist(sdmType, domType, binding.target,
          ancestorQueryBinding.filterOptions != null ? ancestorQueryBinding.filterOptions : null,
          "Condition attribute", context, false);

    name = (String) attrEntry.domNames;
    // A leading ".." is removed, and a name still without a dot is put under the parent's path.
    // For example "..amount" with parent path "Order" becomes "Order.amount".
    if (name.startsWith(".."))
      name = name.substring("..".length());
    return name.contains(".") ? name : parentBinding.pathName + "." + name;
  }

  /**
   * True for anything Double.parseDouble accepts, such as "3.14" or "1e5", so such text is treated
   * as a literal and not as a "target.attribute" reference.
   */
  static boolean isNumericWithDot(String value) {
    try {
      Double.parseDouble(value);
      return true;
    }
    catch (NumberFormatException e) {
      return false;
    }
  }
}
