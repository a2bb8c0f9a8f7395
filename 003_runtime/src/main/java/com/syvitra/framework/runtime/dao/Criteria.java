/*
 * Builds query conditions fluently and stores each one in the inherited DAORequest state as a
 * path-name string, a string value and a typed value. Each overload turns JPA metamodel
 * attributes, optional entity classes, operators, string functions or periods into a dot-separated
 * path, such as a base path followed by an operator name, and hands it to addParameter for
 * conjunctive conditions or addDisjunctiveParameter for disjunctive ones. The add methods build a
 * fresh nested Criteria, attach it as an AND group and remember it in currentAddCriteria. From
 * then on every scalar condition on this object is redirected into that group until another add
 * replaces it, so the order of add and and/or calls shapes the grouping. Joins, selects, ordering,
 * grouping and paging go into inherited lists, getExistingJoinType searches a criteria tree for a
 * join, and the result methods here only throw DAOException.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.StringUtil;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilderExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.dao.ICriteria;
import com.syvitra.framework.runtime.shared.dom.IComponent;
import com.syvitra.framework.runtime.shared.dom.IDomEnum;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.shared.dom.INotDerivedEntity;
import com.syvitra.framework.runtime.shared.meta.DerivedAttribute_;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.SimpleTypeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

/**
 * Every fluent method returns this so calls can chain; the add family also returns this but
 * changes where later conditions are stored (see doAdd and currentAddCriteria).
 */
public class Criteria extends DAORequest implements ICriteria {
   public static final String PARM_STRING = "$#PaRm";
   public static final long PARM_LONG = Long.MAX_VALUE - 50;
   public static final int PARM_INT = Integer.MAX_VALUE - 50;
   public static final float PARM_FLOAT = Float.MAX_VALUE - 40;
   public static final double PARM_DOUBLE = Double.MAX_VALUE - 30;
   public static final BigDecimal PARM_BIG_DECIMAL = BigDecimal.valueOf(Double.MAX_VALUE);
   /**
    * String forms "true" and "false", used as the string value of boolean conditions while the
    * matching Boolean is passed alongside as the typed value.
    */
   private static final String TRUE = Boolean.TRUE.toString();
   private static final String FALSE = Boolean.FALSE.toString();

   public static final String CONTEXT = "CONTEXT$";
   public static final String DOMX = "DOMX$";
   /**
    * CALENDAR and CALENDAR_VALUE_DELIMITER are the pieces getCalendarValueToken joins into a
    * calendar value token.
    */
   public static final String CALENDAR = "CALENDAR$";
   public static final String CALENDAR_VALUE_DELIMITER = "_";

   /**
    * Most recently added nested group. While non-null, every String- and Attribute-based
    * addParameter and addDisjunctiveParameter overload forwards to it instead of storing on this
    * object. It starts null and only doAdd assigns it, so once any add has run, later scalar
    * conditions on this object can no longer reach the outer level.
    */
   private Criteria currentAddCriteria;

   /********************************************************************************************************
    * Constructors
    */
   public Criteria(Criteria from) {
      super(from);
   }

   public Criteria(MetamodelHelper.DomTypeExt domType, Criteria from) {
      super(domType, from);
   }

   public Criteria() {
   }

   public <T extends IEntity> Criteria(Class<T> resultEntityType) {
      super(resultEntityType);
   }

   protected Criteria(String resultEntityName) {
      super(resultEntityName);
   }

   public Criteria(int size) {
      // Only the result limit is set here; no condition is added, so isEmpty still reports true.
      limit(size);
   }

   /**
    * Wraps the given criteria one level deeper: a new Criteria holds it as an AND group, and doAdd
    * attaches that wrapper and makes it the current add target, so later and/or calls on this land
    * beside the given group rather than beside earlier conditions.
    */
   public Criteria add(Criteria criteria) {
      return doAdd(new Criteria().and(criteria));
   }

   /**
    * Stores the group directly on this object through DAORequest's Parm overload, which this class
    * does not override, so groups are never forwarded to currentAddCriteria. A null group is
    * silently ignored.
    */
   public Criteria and(Criteria criteria) {
      if (criteria != null) {
         // Four-argument CriteriaParm: isOptional and isConditionsOnly are both false, and
         // negation and IN stay off.
         addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, false, false));
      }
      return this;
   }

   public Criteria add(Criteria criteria, boolean isOptional) {
      // Same wrapping as add(Criteria) but the inner group carries the caller's isOptional flag.
      return doAdd(new Criteria().and(criteria, isOptional));
   }

   public Criteria and(Criteria criteria, boolean isOptional) {
      if (criteria != null) {
         addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, isOptional, false));
      }
      return this;
   }

   public Criteria or(Criteria criteria) {
      if (criteria != null) {
         // Same as and(Criteria) except the group is joined with the or operator, which
         // CriteriaParm.toString renders as a leading "or".
         addParameter(new CriteriaParm(Enums.LogicalOp.or, criteria, false, false));
      }
      return this;
   }

   public Criteria or(Criteria criteria, boolean isOptional) {
      if (criteria != null) {
         addParameter(new CriteriaParm(Enums.LogicalOp.or, criteria, isOptional, false));
      }
      return this;
   }

   public Criteria andNot(Criteria criteria) {
      if (criteria != null) {
         // Five-argument CriteriaParm, so the third argument is isNegation true; optional and
         // conditions-only stay false.
         addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, true, false, false));
      }
      return this;
   }

   public Criteria andNot(Criteria criteria, boolean isOptional) {
      if (criteria != null) {
         // Negated AND group whose optional flag comes from the caller.
         addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, true, isOptional, false));
      }
      return this;
   }

   public Criteria orNot(Criteria criteria) {
      if (criteria != null) {
         // Negated group joined with or; toString renders it as "or not(...)".
         addParameter(new CriteriaParm(Enums.LogicalOp.or, criteria, true, false, false));
      }
      return this;
   }

   public Criteria orNot(Criteria criteria, boolean isOptional) {
      if (criteria != null) {
         addParameter(new CriteriaParm(Enums.LogicalOp.or, criteria, true, isOptional, false));
      }
      return this;
   }

   public Criteria addIn(Criteria criteria) {
      // IN variant of add(Criteria): the inner Criteria holds the group with isIn set, then
      // becomes the current add target.
      return doAdd(new Criteria().andIn(criteria));
   }

   public Criteria andIn(Criteria criteria) {
      if (criteria != null) {
         // Six-argument CriteriaParm with isNegation false and isIn true; the IN variants are the
         // only callers in this class that pass isConditionsOnly true.
         addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, false, true, false, true));
      }
      return this;
   }

   public Criteria addIn(Criteria criteria, boolean isOptional) {
      return doAdd(new Criteria().andIn(criteria, isOptional));
   }

   public Criteria andIn(Criteria criteria, boolean isOptional) {
      if (criteria != null) {
         addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, false, true, isOptional, true));
      }
      return this;
   }

   public Criteria orIn(Criteria criteria) {
      if (criteria != null) {
         addParameter(new CriteriaParm(Enums.LogicalOp.or, criteria, false, true, false, true));
      }
      return this;
   }

   public Criteria orIn(Criteria criteria, boolean isOptional) {
      if (criteria != null) {
         addParameter(new CriteriaParm(Enums.LogicalOp.or, criteria, false, true, isOptional, true));
      }
      return this;
   }

   public Criteria andNotIn(Criteria criteria) {
      if (criteria != null) {
         // Both isNegation and isIn are true, giving a negated IN group joined with and.
         addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, true, true, false, true));
      }
      return this;
   }

   public Criteria andNotIn(Criteria criteria, boolean isOptional) {
      if (criteria != null) {
         addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, true, true, isOptional, true));
      }
      return this;
   }

   public Criteria orNotIn(Criteria criteria) {
      if (criteria != null) {
         // Negated IN group joined with or, not optional.
         addParameter(new CriteriaParm(Enums.LogicalOp.or, criteria, true, true, false, true));
      }
      return this;
   }

   public Criteria orNotIn(Criteria criteria, boolean isOptional) {
      if (criteria != null) {
         addParameter(new CriteriaParm(Enums.LogicalOp.or, criteria, true, true, isOptional, true));
      }
      return this;
   }

   public <T> Criteria(String pathName, T value) {
      // Field initializers have already run when this body executes, so currentAddCriteria is null
      // and the condition is stored on the new object itself.
      and(pathName, value);
   }

   public <T> Criteria add(String pathName, T value) {
      // The new single-condition Criteria becomes the current add target, so later and(...) calls
      // on this object extend it rather than the outer level.
      return doAdd(new Criteria(pathName, value));
   }

   public <T> Criteria and(String pathName, T value) {
      // The value is stored twice: its trimmed String.valueOf form and the original object, so "
      // 42 " gives the string "42" while the typed value keeps the spaces; a null value stays null
      // in both.
      addParameter(pathName, value != null ? String.valueOf(value).trim() : null, value);
      return this;
   }

   public <T> Criteria or(String pathName, T value) {
      // Same encoding as and(pathName, value) but stored through the disjunctive overload.
      addDisjunctiveParameter(pathName, value != null ? String.valueOf(value).trim() : null, value);
      return this;
   }

   public <T> Criteria and(String pathName) {
      // Shorthand for a boolean path that must be true: string "true" and typed Boolean.TRUE.
      addParameter(pathName, TRUE, Boolean.TRUE);
      return this;
   }

   public Criteria or(String pathName) {
      addDisjunctiveParameter(pathName, TRUE, Boolean.TRUE);
      return this;
   }

   public <T> Criteria(String pathName, Enums.Op op, T value) {
      and(pathName, op, value);
   }

   public <T> Criteria add(String pathName, Enums.Op op, T value) {
      return doAdd(new Criteria(pathName, op, value));
   }

   public <T> Criteria add(String pathName, Enums.StringFunction stringFunc, T value) {
      // The string function's name becomes a path segment, so path p with function f is stored as
      // p.f with the given value.
      return doAdd(new Criteria(pathName + "." + stringFunc.name(), value));
   }

   public <T> Criteria and(String pathName, Enums.Op op, T value) {
      // The operator travels as the last path segment: path p with op x becomes p.x. op must be
      // non-null because name() is called on it.
      addParameter(pathName + "." + op.name(), value != null ? String.valueOf(value).trim() : null, value);
      return this;
   }

   public <T> Criteria or(String pathName, Enums.Op op, T value) {
      addDisjunctiveParameter(pathName + "." + op.name(), value != null ? String.valueOf(value).trim() : null, value);
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity, T3> Criteria(Attribute<T1, T3> attr1, Attribute<T2, T3> attr2) {
      and(attr1, attr2);
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity, T3> Criteria add(Attribute<T1, T3> attr1, Attribute<T2, T3> attr2) {
      return doAdd(new Criteria(attr1, attr2));
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity, T3> Criteria and(Attribute<T1, T3> attr1, Attribute<T2, T3> attr2) {
      // Attribute-to-attribute comparison: the second attribute's path goes in as the value,
      // isValuePathName true marks it as a path rather than a literal, and the typed value is
      // NONE_VALUE.
      addParameter(MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(attr2), NONE_VALUE, true);
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity, T3> Criteria or(Attribute<T1, T3> attr1, Attribute<T2, T3> attr2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(attr2), NONE_VALUE, true);
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity, T3> Criteria(Attribute<T1, T3> attr1, Enums.Op op, Attribute<T2, T3> attr2) {
      and(attr1, op, attr2);
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity, T3> Criteria add(Attribute<T1, T3> attr1, Enums.Op op, Attribute<T2, T3> attr2) {
      return doAdd(new Criteria(attr1, op, attr2));
   }

   public <T extends INotDerivedEntity> Criteria add(Attribute<? super T, ?> attr, int[] values) {
      if (values != null) {
         // The null check avoids attaching an empty nested group; andIn would skip a null array
         // anyway, but doAdd would still have added the group and changed the add target.
         doAdd(new Criteria().andIn(attr, values));
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria add(Attribute<? super T, ?> attr, long[] values) {
      if (values != null) {
         doAdd(new Criteria().andIn(attr, values));
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria add(Attribute<? super T, ?> attr, List<?> values) {
      if (values != null) {
         doAdd(new Criteria().andIn(attr, values));
      }
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity, T3> Criteria and(Attribute<T1, T3> attr1, Enums.Op op, Attribute<T2, T3> attr2) {
      // With op x the left side becomes path1.x and the right side path2, still flagged as a path.
      addParameter(MetamodelHelper.getAttributePathName(attr1) + "." + op.name(), MetamodelHelper.getAttributePathName(attr2), NONE_VALUE, true);
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity, T3> Criteria or(Attribute<T1, T3> attr1, Enums.Op op, Attribute<T2, T3> attr2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr1) + "." + op.name(), MetamodelHelper.getAttributePathName(attr2), NONE_VALUE, true);
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria(Attribute<T1, String> attr1, Enums.StringFunction f1, Enums.Op op, Attribute<T2, String> attr2, Enums.StringFunction f2) {
      and(attr1, f1, op, attr2, f2);
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria add(Attribute<T1, String> attr1, Enums.StringFunction f1, Enums.Op op, Attribute<T2, String> attr2, Enums.StringFunction f2) {
      return doAdd(new Criteria(attr1, f1, op, attr2, f2));
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria and(Attribute<T1, String> attr1, Enums.StringFunction f1, Enums.Op op, Attribute<T2, String> attr2, Enums.StringFunction f2) {
      // Each side carries its own function: the left becomes p1.f1.op and the right p2.f2, so a
      // function applies to each path independently.
      addParameter(MetamodelHelper.getAttributePathName(attr1) + "." + f1.name() + "." + op.name(), MetamodelHelper.getAttributePathName(attr2) + "." + f2.name(), NONE_VALUE, true);
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria or(Attribute<T1, String> attr1, Enums.StringFunction f1, Enums.Op op, Attribute<T2, String> attr2, Enums.StringFunction f2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr1) + "." + f1.name() + "." + op.name(), MetamodelHelper.getAttributePathName(attr2) + "." + f2.name(), NONE_VALUE, true);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria(Attribute<T, T2> attr1, DerivedAttribute_<T2> attr2) {
      and(attr1, attr2);
   }

   @SuppressWarnings("UnusedDeclaration")
   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria(Attribute<T, T2> attr1, DerivedAttribute_<T2> attr2, boolean stub) {
      and(attr1, attr2);
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria add(Attribute<T, T2> attr1, DerivedAttribute_<T2> attr2) {
      return doAdd(new Criteria(attr1, attr2));
   }

   public <T extends INotDerivedEntity, T1> Criteria and(Attribute<? super T, T1> attr1, DerivedAttribute_<T1> attr2) {
      // A derived attribute is referenced by its qualified name as the value path, flagged by
      // isValuePathName true.
      addParameter(MetamodelHelper.getAttributePathName(attr1), attr2.getQualifiedName(), NONE_VALUE, true);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria or(Attribute<T, T2> attr1, DerivedAttribute_<T2> attr2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr1), attr2.getQualifiedName(), NONE_VALUE, true);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria(Attribute<T, T2> attr1, Enums.Op op, DerivedAttribute_<T2> attr2) {
      and(attr1, op, attr2);
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria add(Attribute<T, T2> attr1, Enums.Op op, DerivedAttribute_<T2> attr2) {
      return doAdd(new Criteria(attr1, op, attr2));
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria and(Attribute<T, T2> attr1, Enums.Op op, DerivedAttribute_<T2> attr2) {
      addParameter(MetamodelHelper.getAttributePathName(attr1) + "." + op.name(), attr2.getQualifiedName(), NONE_VALUE, true);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria or(Attribute<T, T2> attr1, Enums.Op op, DerivedAttribute_<T2> attr2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr1) + "." + op.name(), attr2.getQualifiedName(), NONE_VALUE, true);
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria(Attribute<? super T, T1> attr, T1 value) {
      and(attr, value);
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria add(Attribute<T, T2> attr, T2 value) {
      return doAdd(new Criteria(attr, value));
   }

   public <T extends INotDerivedEntity, T1> Criteria and(Attribute<? super T, T1> attr, T1 value) {
      // Passing the attribute lets toString format the value according to the attribute's simple
      // type instead of plain Object.toString.
      addParameter(MetamodelHelper.getAttributePathName(attr), attr, value);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends T, T2> Criteria or(Attribute<T, T2> attr, T2 value) {
      // Disjunctive form of and(attr, value) with the same attribute-driven formatting.
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr), attr, value);
      return this;
   }

   //enums, strings & booleans:
   public <T extends INotDerivedEntity> Criteria(Attribute<? super T, ?> attr, String value) {
      andOr(attr, value);
   }

   public <T extends INotDerivedEntity> Criteria andNotAll(Attribute<? super T, ?> attr, String value) {
      // Enums.Op.not is concatenated through its toString rather than name(); for an enum without
      // an overridden toString the two are equal, giving path.not.
      addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.not, attr, value);
      return this;
   }

   public <T extends INotDerivedEntity> Criteria andOr(Attribute<? super T, ?> attr, String value) {
      // Despite its name this stores a single conjunctive condition; the attribute formats the
      // string value.
      addParameter(MetamodelHelper.getAttributePathName(attr), attr, value);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria(Attribute<? super T, T1> attr, Long id) {
      and(attr, id);
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria add(Attribute<? super T, T1> attr, Long id) {
      return doAdd(new Criteria(attr, id));
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria and(Attribute<? super T, T1> attr, Long id) {
      if (id != null) {
         // An association is compared by its id: path p becomes p.id, and the null attribute makes
         // toString fall back to id.toString(). A null id adds nothing.
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + "id", (Attribute) null, id);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria or(Attribute<? super T, T1> attr, Long id) {
      if (id != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr) + "." + "id", (Attribute) null, id);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria(Attribute<? super T, T1> attr, Enums.Op op, Long id) {
      and(attr, op, id);
   }

   public <T extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria add(Attribute<? super T, T2> attr, Enums.Op op, Long id) {
      return doAdd(new Criteria(attr, op, id));
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria and(Attribute<? super T, T1> attr, Enums.Op op, Long id) {
      if (id != null) {
         // The operator follows the id segment, so path p with op x becomes p.id.x.
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + "id" + "." + op.name(), (Attribute) null, id);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria or(Attribute<? super T, T1> attr, Enums.Op op, Long id) {
      if (id != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr) + "." + "id" + "." + op.name(), (Attribute) null, id);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2> Criteria(Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, T2 value) {
      and(attr1, attr2, value);
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2> Criteria add(Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, T2 value) {
      return doAdd(new Criteria(attr1, attr2, value));
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2> Criteria and(Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, T2 value) {
      // Component attribute: attr2's simple name is appended to the outer path, and attr2 rather
      // than attr1 drives value formatting.
      addParameter(MetamodelHelper.getAttributePathName(attr1) + "." + attr2.getName(), attr2, value);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2> Criteria or(Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, T2 value) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr1) + "." + attr2.getName(), attr2, value);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2> Criteria(Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, Enums.Op op, T2 value) {
      and(attr1, attr2, op, value);
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2> Criteria add(Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, Enums.Op op, T2 value) {
      return doAdd(new Criteria(attr1, attr2, op, value));
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2> Criteria and(Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, Enums.Op op, T2 value) {
      // Component path with an operator: p.name.x for op x.
      addParameter(MetamodelHelper.getAttributePathName(attr1) + "." + attr2.getName() + "." + op.name(), attr2, value);
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2> Criteria or(Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, Enums.Op op, T2 value) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr1) + "." + attr2.getName() + "." + op.name(), attr2, value);
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria(Attribute<? super T, T1> attr, Enums.Op op, T1 value) {
      and(attr, op, value);
   }

   public <T extends INotDerivedEntity, T1> Criteria add(Attribute<? super T, T1> attr, Enums.Op op, T1 value) {
      return doAdd(new Criteria(attr, op, value));
   }

   public <T extends INotDerivedEntity, T1> Criteria and(Attribute<? super T, T1> attr, Enums.Op op, T1 value) {
      // Unlike the or variant below, op is not checked here, so a null op throws
      // NullPointerException from op.name().
      addParameter(MetamodelHelper.getAttributePathName(attr) + "." + op.name(), attr, value);
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria or(Attribute<? super T, T1> attr, Enums.Op op, T1 value) {
      // A null op skips the condition entirely instead of adding it.
      if (op != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr) + "." + op.name(), attr, value);
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria(Attribute<? super T, String> attr, Enums.StringFunction f, Enums.Op op, String value) {
      and(attr, f, op, value);
   }

   public <T extends INotDerivedEntity> Criteria add(Attribute<? super T, String> attr, Enums.StringFunction f, Enums.Op op, String value) {
      return doAdd(new Criteria(attr, f, op, value));
   }

   public <T extends INotDerivedEntity> Criteria and(Attribute<? super T, String> attr, Enums.StringFunction f, Enums.Op op, String value) {
      // Attribute, function and operator combine into p.f.x; the attribute formats the value.
      addParameter(MetamodelHelper.getAttributePathName(attr) + "." + f.name() + "." + op.name(), attr, value);
      return this;
   }

   public <T extends INotDerivedEntity> Criteria or(Attribute<? super T, String> attr, Enums.StringFunction f, Enums.Op op, String value) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr) + "." + f.name() + "." + op.name(), value, value);
      return this;
   }

   public <T extends INotDerivedEntity, T1, T2> Criteria andIn(Attribute<? super T, T1> attr, T2[] values) {
      if (values != null) {
         // The string form comes from StringUtil.toStringInner and the typed value is a List view
         // from Arrays.asList; a null array adds nothing.
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values != null ? Arrays.asList(values) : null);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria andIn(Attribute<? super T, T1> attr, DerivedAttribute_<String> value) {
      if (value != null) {
         // IN against a derived attribute: the qualified name is stored as the plain string value,
         // with NONE_VALUE as the typed value and isValuePathName false.
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.in.name(), value.getQualifiedName());
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria andIn(Attribute<? super T, T1> attr, long[] values) {
      if (values != null) {
         // Primitive arrays go through ArrayUtil.asList, since Arrays.asList on a long[] would
         // produce a one-element list holding the array itself.
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), ArrayUtil.asList(values));
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria andIn(Attribute<? super T, T1> attr, int[] values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), ArrayUtil.asList(values));
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria andIn(Attribute<? super T, ?> attr, List<?> values) {
      if (values != null) {
         // A List is stored as is for the typed value and formatted by StringUtil.toStringInner
         // for the string value.
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria andNotIn(Attribute<? super T, T1> attr, T1[] values) {
      if (values != null) {
         // Same encoding as andIn but with the notIn operator as the last path segment.
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), values != null ? Arrays.asList(values) : null);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria andNotIn(Attribute<? super T, T1> attr, long[] values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), ArrayUtil.asList(values));
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria andNotIn(Attribute<? super T, T1> attr, int[] values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), ArrayUtil.asList(values));
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria andNotIn(Attribute<? super T, ?> attr, List<?> values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), values);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria orIn(Attribute<? super T, T1> attr, T1[] values) {
      if (values != null) {
         // IN condition stored through the disjunctive overload; a null array adds nothing.
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values != null ? Arrays.asList(values) : null);
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria orIn(Attribute<? super T, ?> attr, List<?> values) {
      if (values != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1, T2 extends Comparable<T1>> Criteria(Enums.Op op, Attribute<? super T, T2> attr, T1 value) {
      and(op, attr, value);
   }

   public <T extends INotDerivedEntity, T1, T2 extends Comparable<T1>> Criteria add(Enums.Op op, Attribute<? super T, T2> attr, T1 value) {
      return doAdd(new Criteria(op, attr, value));
   }

   public <T extends INotDerivedEntity, T1, T2 extends Comparable<T1>> Criteria and(Enums.Op op, Attribute<? super T, T2> attr, T1 value) {
      // Operator-first overloads encode exactly like and(attr, op, value) but skip a null op
      // instead of failing.
      if (op != null) {
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + op.name(), attr, value);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1, T2 extends Comparable<T1>> Criteria or(Enums.Op op, Attribute<? super T, T2> attr, T1 value) {
      if (op != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr) + "." + op.name(), attr, value);
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria(Attribute<? super T, Boolean> attr) {// booleans
      // Delegates to and(attr), so a null attribute leaves the new Criteria empty.
      and(attr);
   }

   public <T extends INotDerivedEntity> Criteria add(Attribute<? super T, Boolean> attr) {
      return doAdd(new Criteria(attr));
   }

   public <T extends INotDerivedEntity> Criteria and(Attribute<? super T, Boolean> attr) {
      // A null attribute is ignored here rather than being passed to getAttributePathName.
      if (attr != null) {
         addParameter(MetamodelHelper.getAttributePathName(attr), TRUE, Boolean.TRUE);
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria or(Attribute<? super T, Boolean> attr) {
      if (attr != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr), TRUE, Boolean.TRUE);
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria only(Attribute<? super T, Boolean> attr, boolean isInclude) {
      // Adds the true-condition only when isInclude is set; false adds nothing rather than a false
      // condition.
      if (isInclude) {
         and(attr);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria addNull(Attribute<? super T, T1> attr) {
      return doAdd(new Criteria().andNull(attr));
   }

   public <T extends INotDerivedEntity, T1> Criteria andNull(Attribute<? super T, T1> attr) {
      // Null test: path.equals with a null string value, NONE_VALUE as the typed value and
      // isValuePathName false.
      addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.equals.name(), null, NONE_VALUE, false);
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria orNull(Attribute<? super T, T1> attr) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.equals.name(), null, NONE_VALUE, false);
      return this;
   }

   public <T extends INotDerivedEntity, T1> Criteria addNotNull(Attribute<? super T, T1> attr) {
      return doAdd(new Criteria().andNotNull(attr));
   }

   public <T extends INotDerivedEntity, T1> Criteria andNotNull(Attribute<? super T, T1> attr) {
      // Not-null test: same null value but with the not operator segment, p.not.
      addParameter(MetamodelHelper.getAttributePathName(attr) + "." + Enums.Op.not.name(), null, NONE_VALUE, false);
      return this;
   }

   public <T extends INotDerivedEntity> Criteria andNot(Attribute<? super T, Boolean> attr) {
      if (attr != null) {
         // On a boolean attribute andNot compares with false; it is not a negated group like
         // andNot(Criteria).
         addParameter(MetamodelHelper.getAttributePathName(attr), FALSE, Boolean.FALSE);
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria orNot(Attribute<? super T, Boolean> attr) {
      if (attr != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr), FALSE, Boolean.FALSE);
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria andOr(Attribute<? super T, Boolean>[] attrs) {
      // Each attribute becomes its own conjunctive condition that must be true; or below stores
      // them all disjunctively.
      return multiple(attrs, false, false);
   }

   public <T extends INotDerivedEntity> Criteria or(Attribute<? super T, Boolean>[] attrs) {
      return multiple(attrs, false, true);
   }

   public <T extends INotDerivedEntity> Criteria andNotAll(Attribute<? super T, Boolean>[] attrs) {
      return multiple(attrs, true, false);
   }

   public <T extends INotDerivedEntity> Criteria orNotAll(Attribute<? super T, Boolean>[] attrs) {
      return multiple(attrs, true, true);
   }

   // Utilities ----------------------------------------------------

   private <T extends INotDerivedEntity> Criteria multiple(Attribute<? super T, Boolean>[] attrs, boolean isNegation, boolean isDisjunctive) {
      // One condition per attribute with value !isNegation, so isNegation true yields attr = false
      // for every entry. A null array adds nothing, and a null entry is passed on unchecked.
      if (attrs != null) {
         for (Attribute<? super T, Boolean> attr : attrs) {
            if (isDisjunctive) {
               addDisjunctiveParameter(MetamodelHelper.getAttributePathName(attr), attr, !isNegation);
            } else {
               addParameter(MetamodelHelper.getAttributePathName(attr), attr, !isNegation);
            }
         }
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> String getAssociationIdPathName(Attribute<? super T, T1> association, boolean isNegation) {
      // Path for an association's id with an optional not segment: for path P this gives P.id, or
      // P.id.not when isNegation is true.
      StringBuilder b = new StringBuilder(MetamodelHelper.getAttributePathName(association)).append(".").append("id");
      return (isNegation ? b.append(".").append(Enums.Op.not) : b).toString();
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria(Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      and(attr, value);
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria add(Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      return doAdd(new Criteria(attr, value));
   }

   //enums:
   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria and(Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      // value must be non-null because getId is called on it; the id is stored as its decimal
      // string and as a Long.
      addParameter(getAssociationIdPathName(attr, false), String.valueOf(value.getId()), Long.valueOf(value.getId()));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria or(Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      addDisjunctiveParameter(getAssociationIdPathName(attr, false), String.valueOf(value.getId()), Long.valueOf(value.getId()));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria andNot(Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      // Negated form stores the same id under the path P.id.not.
      addParameter(getAssociationIdPathName(attr, true), String.valueOf(value.getId()), Long.valueOf(value.getId()));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria orNot(Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      addDisjunctiveParameter(getAssociationIdPathName(attr, true), String.valueOf(value.getId()), Long.valueOf(value.getId()));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria(Attribute<T, T1> attr, IDomEnum<T1>[] values) {
      andOr(attr, values);
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria andOr(Attribute<T, T1> attr, IDomEnum<T1>[] values) {
      // Conjunctive enum list; see the multiple helper below for how ids are joined.
      return multiple(attr, values, false, false);
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria or(Attribute<T, T1> attr, IDomEnum<T1>[] values) {
      return multiple(attr, values, false, true);
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria andNotAll(Attribute<T, T1> attr, IDomEnum<T1>[] values) {
      return multiple(attr, values, true, false);
   }

   public <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria orNotAll(Attribute<T, T1> attr, IDomEnum<T1>[] values) {
      return multiple(attr, values, true, true);
   }

   //joins:

   public <T2 extends INotDerivedEntity> Criteria join(String pathName1, Attribute<? super T2, ?> attr2) {
      // The first side is a raw path name passed through unchecked, the second comes from the
      // attribute; the join type is always INNER.
      addJoin(new Join(new String[]{pathName1, MetamodelHelper.getAttributePathName(attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T2 extends INotDerivedEntity> Criteria join(String pathName, QueryBuilder.JoinType joinType) {
      // Single-path join with a caller-chosen join type.
      addJoin(new Join(new String[]{pathName}, joinType));
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends IEntity> Criteria rightJoin(Attribute<? super T1, ?> attr1, Class<T2> type2, Attribute<? super T2, ?> attr2) {
      // Two-sided join: the second attribute's path is qualified by type2 through
      // getAttributePathName(type2, attr2), the first is not.
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(type2, attr2)}, QueryBuilder.JoinType.RIGHT));
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends IEntity> Criteria leftJoin(Attribute<? super T1, ?> attr1, Class<T2> type2, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(type2, attr2)}, QueryBuilder.JoinType.LEFT));
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends IEntity> Criteria innerJoin(Attribute<? super T1, ?> attr1, Class<T2> type2, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(type2, attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T1 extends IEntity, T2 extends IEntity> Criteria rightJoin(Class<T1> type1, Attribute<? super T1, ?> attr1, Attribute<? super T2, ?> attr2) {
      // Mirror of the overload above: here the first side is qualified by type1 and the second is
      // not.
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type1, attr1), MetamodelHelper.getAttributePathName(attr2)}, QueryBuilder.JoinType.RIGHT));
      return this;
   }

   public <T1 extends IEntity, T2 extends IEntity> Criteria leftJoin(Class<T1> type1, Attribute<? super T1, ?> attr1, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type1, attr1), MetamodelHelper.getAttributePathName(attr2)}, QueryBuilder.JoinType.LEFT));
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria rightJoin(Attribute<? super T1, ?> attr1, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(attr2)}, QueryBuilder.JoinType.RIGHT));
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria leftJoin(Attribute<? super T1, ?> attr1, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(attr2)}, QueryBuilder.JoinType.LEFT));
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria innerJoin(Attribute<? super T1, ?> attr1, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T1 extends IEntity, T2 extends INotDerivedEntity> Criteria join(Class<T1> type1, Attribute<? super T1, ?> attr1, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type1, attr1), MetamodelHelper.getAttributePathName(attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends IEntity> Criteria join(Attribute<? super T1, ?> attr1, Class<T2> type2, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(type2, attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T1 extends INotDerivedEntity, T2 extends INotDerivedEntity> Criteria join(Attribute<? super T1, ?> attr1, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr1), MetamodelHelper.getAttributePathName(attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IEntity> Criteria join(Attribute<T, T1> attr) {
      // Single-path join built from one attribute's path; join, innerJoin both give INNER.
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IEntity> Criteria rightJoin(Attribute<T, T1> attr) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr)}, QueryBuilder.JoinType.RIGHT));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IEntity> Criteria leftJoin(Attribute<T, T1> attr) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr)}, QueryBuilder.JoinType.LEFT));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IEntity> Criteria innerJoin(Attribute<T, T1> attr) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(attr)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   private <T extends INotDerivedEntity, T1 extends INotDerivedEntity> Criteria multiple(Attribute<T, T1> attr, IDomEnum<T1>[] values, boolean isNegation, boolean isDisjunctive) {
      // All values share one path, so it is computed on the first element only; later elements
      // just extend the comma-separated id list. Ids 3 and 7 give the string "3,7". An empty array
      // leaves both path and value null and still passes them on, and a null element throws on
      // getId.
      if (values != null) {
         String typeName = null;
         String valueStr = null;
         for (IDomEnum<T1> value : values) {
            if (typeName == null) {
               typeName = getAssociationIdPathName(attr, isNegation);
               valueStr = String.valueOf(value.getId());
            } else {
               valueStr += "," + String.valueOf(value.getId());
            }
         }
         if (isDisjunctive) {
            // The whole array, cast to Object, is the typed value.
            addDisjunctiveParameter(typeName, valueStr, (Object) values);
         } else {
            addParameter(typeName, valueStr, (Object) values);
         }
      }
      return this;
   }

   //period:
   public <T extends INotDerivedEntity, T1 extends Comparable<Date>> Criteria(Attribute<T, T1> attr, Enums.Period period, int value) {
      and(attr, period, value);
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<Date>> Criteria add(Attribute<T, T1> attr, Enums.Period period, int value) {
      return doAdd(new Criteria(attr, period, value));
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<Date>> Criteria and(Attribute<T, T1> attr, Enums.Period period, int value) {
      if (period != null) {
         // The period name is a path segment, p.period; the int is stored as its decimal string
         // and as the boxed value. A null period adds nothing.
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + period.name(), String.valueOf(value), value);
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<Date>> Criteria(Attribute<T, T1> attr, Enums.Period period, Enums.Op op, int value) {
      and(attr, period, op, value);
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<Date>> Criteria add(Attribute<T, T1> attr, Enums.Period period, Enums.Op op, int value) {
      return doAdd(new Criteria(attr, period, op, value));
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<Date>> Criteria and(Attribute<T, T1> attr, Enums.Period period, Enums.Op op, int value) {
      if (period != null) {
         // Here period is null-checked but op is not, so a null op throws from op.name().
         addParameter(MetamodelHelper.getAttributePathName(attr) + "." + period.name() + "." + op.name(), String.valueOf(value), value);
      }
      return this;
   }

   //select:
   public <T extends INotDerivedEntity> Criteria select(Attribute<T, ?> attr) {
      // Select items use the MetamodelHelper path name, the same form as conditions.
      addSelect(MetamodelHelper.getAttributePathName(attr));
      return this;
   }

   public <T extends INotDerivedEntity> Criteria select(Attribute<T, ?>[] attrs) {
      // The array is iterated directly, so a null array throws NullPointerException.
      for (Attribute<? super T, ?> attr : attrs) {
         addSelect(MetamodelHelper.getAttributePathName(attr));
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria select(List<Attribute<T, ?>> attrs) {
      for (Attribute<T, ?> attr : attrs) {
         addSelect(MetamodelHelper.getAttributePathName(attr));
      }
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends IComponent> Criteria select(Attribute<T, T1> attr1, SingularAttribute<T1, ?> attr2) {
      // Component select: outer path plus the component attribute's simple name.
      addSelect(MetamodelHelper.getAttributePathName(attr1) + "." + attr2.getName());
      return this;
   }

   //order and group:
   public <T extends INotDerivedEntity, T1 extends Comparable<?>> Criteria ascending(Attribute<T, T1> attr) {
      // Order items take attr.getName(), the bare attribute name, not the MetamodelHelper path
      // name used for conditions and selects.
      addOrderItem(new OrderItem(attr.getName(), true));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<?>> Criteria ascending(Attribute<T, T1> attr, Enums.StringFunction function) {
      throw new DAOException("Method not implemented");
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2 extends Comparable<?>> Criteria ascending(Attribute<T, T1> attr1, SingularAttribute<T1, T2> attr2) {
      // Component ordering joins the two simple names, giving a.b for attributes a and b.
      addOrderItem(new OrderItem(attr1.getName() + "." + attr2.getName(), true));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<?>> Criteria descending(Attribute<T, T1> attr) {
      addOrderItem(new OrderItem(attr.getName(), false));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<?>> Criteria descending(Attribute<T, T1> attr, Enums.StringFunction function) {
      throw new DAOException("Method not implemented");
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2 extends Comparable<?>> Criteria descending(Attribute<T, T1> attr1, SingularAttribute<T1, T2> attr2) {
      addOrderItem(new OrderItem(attr1.getName() + "." + attr2.getName(), false));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<?>> Criteria groupBy(Attribute<T, T1> attr) {
      // Group items also use the bare attribute name.
      addGroupItem(new GroupItem(attr.getName()));
      return this;
   }

   public <T extends INotDerivedEntity, T1 extends Comparable<?>> Criteria groupBy(Attribute<T, T1> attr, Enums.StringFunction function) {
      throw new DAOException("Method not implemented");
   }

   public <T extends INotDerivedEntity, T1 extends IComponent, T2 extends Comparable<?>> Criteria groupBy(Attribute<T, T1> attr1, SingularAttribute<T1, T2> attr2) {
      addGroupItem(new GroupItem(attr1.getName() + "." + attr2.getName()));
      return this;
   }

   //using explicit entity types:

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2, T3> Criteria(Class<T10> type1, Attribute<T1, T3> attr1, Class<T20> type2, Attribute<T2, T3> attr2) {
      and(type1, attr1, type2, attr2);
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2, T3> Criteria add(Class<T10> type1, Attribute<T1, T3> attr1, Class<T20> type2, Attribute<T2, T3> attr2) {
      return doAdd(new Criteria(type1, attr1, type2, attr2));
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2, T3> Criteria and(Class<T10> type1, Attribute<T1, T3> attr1, Class<T20> type2, Attribute<T2, T3> attr2) {
      // getAttributePathName(type, attr) qualifies each path with the given entity class, which
      // may be a subclass of the attribute's declaring type because T10 extends T1.
      addParameter(MetamodelHelper.getAttributePathName(type1, attr1), MetamodelHelper.getAttributePathName(type2, attr2), NONE_VALUE, true);
      return this;
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2, T3> Criteria or(Class<T10> type1, Attribute<T1, T3> attr1, Class<T20> type2, Attribute<T2, T3> attr2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type1, attr1), MetamodelHelper.getAttributePathName(type2, attr2), NONE_VALUE, true);
      return this;
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2, T3> Criteria(Class<T10> type1, Attribute<T1, T3> attr1, Enums.Op op, Class<T20> type2, Attribute<T2, T3> attr2) {
      and(type1, attr1, op, type2, attr2);
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2, T3> Criteria add(Class<T10> type1, Attribute<T1, T3> attr1, Enums.Op op, Class<T20> type2, Attribute<T2, T3> attr2) {
      return doAdd(new Criteria(type1, attr1, op, type2, attr2));
   }

   public <T extends IEntity> Criteria add(Class<T> type, Attribute<? super T, ?> attr, int[] values) {
      if (values != null) {
         doAdd(new Criteria().andIn(type, attr, values));
      }
      return this;
   }

   public <T extends IEntity> Criteria add(Class<T> type, Attribute<? super T, ?> attr, long[] values) {
      if (values != null) {
         doAdd(new Criteria().andIn(type, attr, values));
      }
      return this;
   }

   public <T extends IEntity> Criteria add(Class<T> type, Attribute<? super T, ?> attr, List<?> values) {
      if (values != null) {
         doAdd(new Criteria().andIn(type, attr, values));
      }
      return this;
   }

   public Criteria add(String path, List<?> values) {
      if (values != null) {
         // Raw-path IN group; the path string is passed on unchecked.
         doAdd(new Criteria().andIn(path, values));
      }
      return this;
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2, T3> Criteria and(Class<T10> type1, Attribute<T1, T3> attr1, Enums.Op op, Class<T20> type2, Attribute<T2, T3> attr2) {
      // Explicit-type comparison with an operator: left is the type-qualified path plus .x, right
      // the second type-qualified path flagged as a path.
      addParameter(MetamodelHelper.getAttributePathName(type1, attr1) + "." + op.name(), MetamodelHelper.getAttributePathName(type2, attr2), NONE_VALUE, true);
      return this;
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2, T3> Criteria or(Class<T10> type1, Attribute<T1, T3> attr1, Enums.Op op, Class<T20> type2, Attribute<T2, T3> attr2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type1, attr1) + "." + op.name(), MetamodelHelper.getAttributePathName(type2, attr2), NONE_VALUE, true);
      return this;
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2> Criteria(Class<T10> type1, Attribute<T1, String> attr1, Enums.StringFunction f1, Enums.Op op, Class<T20> type2, Attribute<T2, String> attr2, Enums.StringFunction f2) {
      and(type1, attr1, f1, op, type2, attr2, f2);
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2> Criteria add(Class<T10> type1, Attribute<T1, String> attr1, Enums.StringFunction f1, Enums.Op op, Class<T20> type2, Attribute<T2, String> attr2, Enums.StringFunction f2) {
      return doAdd(new Criteria(type1, attr1, f1, op, type2, attr2, f2));
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2> Criteria and(Class<T10> type1, Attribute<T1, String> attr1, Enums.StringFunction f1, Enums.Op op, Class<T20> type2, Attribute<T2, String> attr2, Enums.StringFunction f2) {
      // Both sides are type-qualified and each carries its own string function.
      addParameter(MetamodelHelper.getAttributePathName(type1, attr1) + "." + f1.name() + "." + op.name(), MetamodelHelper.getAttributePathName(type2, attr2) + "." + f2.name(), NONE_VALUE, true);
      return this;
   }

   public <T1 extends IEntity, T10 extends T1, T2 extends IEntity, T20 extends T2> Criteria or(Class<T10> type1, Attribute<T1, String> attr1, Enums.StringFunction f1, Enums.Op op, Class<T20> type2, Attribute<T2, String> attr2, Enums.StringFunction f2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type1, attr1) + "." + f1.name() + "." + op.name(), MetamodelHelper.getAttributePathName(type2, attr2) + "." + f2.name(), NONE_VALUE, true);
      return this;
   }

   public <T extends IEntity, T1 extends T, T2> Criteria(Class<T1> type1, Attribute<T, T2> attr1, DerivedAttribute_<T2> attr2) {
      and(type1, attr1, attr2);
   }

   public <T extends IEntity, T1 extends T, T2> Criteria add(Class<T1> type, Attribute<T, T2> attr1, DerivedAttribute_<T2> attr2) {
      return doAdd(new Criteria(type, attr1, attr2));
   }

   public <T extends IEntity, T1> Criteria and(Class<T> type, Attribute<? super T, T1> attr1, DerivedAttribute_<T1> attr2) {
      // Type-qualified path compared with a derived attribute's qualified name, flagged as a path.
      addParameter(MetamodelHelper.getAttributePathName(type, attr1), attr2.getQualifiedName(), NONE_VALUE, true);
      return this;
   }

   public <T extends IEntity, T1 extends T, T2> Criteria or(Class<T1> type1, Attribute<T, T2> attr1, DerivedAttribute_<T2> attr2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type1, attr1), attr2.getQualifiedName(), NONE_VALUE, true);
      return this;
   }

   public <T extends IEntity, T1 extends T, T2> Criteria(Class<T1> type1, Attribute<T, T2> attr1, Enums.Op op, DerivedAttribute_<T2> attr2) {
      and(type1, attr1, op, attr2);
   }

   public <T extends IEntity, T1 extends T, T2> Criteria add(Class<T1> type1, Attribute<T, T2> attr1, Enums.Op op, DerivedAttribute_<T2> attr2) {
      return doAdd(new Criteria(type1, attr1, op, attr2));
   }

   public <T extends IEntity, T1 extends T, T2> Criteria and(Class<T1> type1, Attribute<T, T2> attr1, Enums.Op op, DerivedAttribute_<T2> attr2) {
      addParameter(MetamodelHelper.getAttributePathName(type1, attr1) + "." + op.name(), attr2.getQualifiedName(), NONE_VALUE, true);
      return this;
   }

   public <T extends IEntity, T1 extends T, T2> Criteria or(Class<T1> type1, Attribute<T, T2> attr1, Enums.Op op, DerivedAttribute_<T2> attr2) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type1, attr1) + "." + op.name(), attr2.getQualifiedName(), NONE_VALUE, true);
      return this;
   }

   public <T extends IEntity, T1> Criteria(Class<T> type, Attribute<? super T, T1> attr, T1 value) {
      and(type, attr, value);
   }

   public <T extends IEntity, T1 extends T, T2> Criteria add(Class<T1> type, Attribute<T, T2> attr, T2 value) {
      return doAdd(new Criteria(type, attr, value));
   }

   public <T extends IEntity, T1> Criteria and(Class<T> type, Attribute<? super T, T1> attr, T1 value) {
      // for an association the referenced entity's id is compared through the foreign id attribute
      if (value != null && MetamodelHelper.isAssociation(attr)) {
         // For a non-null association value the comparison moves to the foreign id attribute: the
         // id is read from the value through its class's id getter and stored under the foreign id
         // attribute's type-qualified path, formatted by that attribute.
         SingularAttribute<? super T, ?> foreignIdAttr = MetamodelHelper.getForeignIdAttrByAssocAttr((SingularAttribute) attr);
         Object id = ReflectionUtil.invokeGetter(MetamodelHelper.getIdGetter((Class) value.getClass()), value);
         addParameter(MetamodelHelper.getAttributePathName(type, foreignIdAttr), foreignIdAttr, id);
      } else {
         // Non-association attributes, and any null value, take the plain path; a null value
         // yields a null string value.
         addParameter(MetamodelHelper.getAttributePathName(type, attr), attr, value);
      }
      return this;
   }

   public <T extends IEntity, T1 extends T, T2> Criteria or(Class<T1> type, Attribute<T, T2> attr, T2 value) {
      // Disjunctive counterpart with the same association-to-foreign-id rewrite.
      if (value != null && MetamodelHelper.isAssociation(attr)) {
         SingularAttribute<? super T, ?> foreignIdAttr = MetamodelHelper.getForeignIdAttrByAssocAttr((SingularAttribute) attr);
         Object id = ReflectionUtil.invokeGetter(MetamodelHelper.getIdGetter((Class) value.getClass()), value);
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, foreignIdAttr), foreignIdAttr, id);
      } else {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr), attr, value);
      }
      return this;
   }

   public <T extends IEntity> Criteria(Class<T> type, Attribute<? super T, ?> attr, String value) {
      andOr(type, attr, value);
   }

   public <T extends IEntity> Criteria andNotAll(Class<T> type, Attribute<? super T, ?> attr, String value) {
      // Type-qualified path with the not segment appended through Op.not's toString.
      addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.not, attr, value);
      return this;
   }

   public <T extends IEntity> Criteria andOr(Class<T> type, Attribute<? super T, ?> attr, String value) {
      addParameter(MetamodelHelper.getAttributePathName(type, attr), attr, value);
      return this;
   }

   public <T extends IEntity> Criteria orOr(Class<T> type, Attribute<? super T, ?> attr, String value) {
      // Disjunctive single condition on a type-qualified path.
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr), attr, value);
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria(Class<T> type, Attribute<? super T, T1> attr, Long id) {
      and(type, attr, id);
   }

   public <T extends IEntity, T1 extends IEntity> Criteria add(Class<T> type, Attribute<? super T, T1> attr, Long id) {
      return doAdd(new Criteria(type, attr, id));
   }

   public <T extends IEntity, T1 extends IEntity> Criteria and(Class<T> type, Attribute<? super T, T1> attr, Long id) {
      if (id != null) {
         // Type-qualified association id: P.id, with the id formatted by toString; a null id adds
         // nothing.
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + "id", (Attribute) null, id);
      }
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria or(Class<T> type, Attribute<? super T, T1> attr, Long id) {
      if (id != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + "id", (Attribute) null, id);
      }
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria(Class<T> type, Attribute<? super T, T1> attr, Enums.Op op, Long id) {
      and(type, attr, op, id);
   }

   public <T extends IEntity, T2 extends IEntity> Criteria add(Class<T> type, Attribute<? super T, T2> attr, Enums.Op op, Long id) {
      return doAdd(new Criteria(type, attr, op, id));
   }

   public <T extends IEntity, T1 extends IEntity> Criteria and(Class<T> type, Attribute<? super T, T1> attr, Enums.Op op, Long id) {
      if (id != null) {
         // Operator after the id segment: P.id.x.
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + "id" + "." + op.name(), (Attribute) null, id);
      }
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria or(Class<T> type, Attribute<? super T, T1> attr, Enums.Op op, Long id) {
      if (id != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + "id" + "." + op.name(), (Attribute) null, id);
      }
      return this;
   }

   public <T extends IEntity, T1 extends IComponent, T2> Criteria(Class<T> type1, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, T2 value) {
      and(type1, attr1, attr2, value);
   }

   public <T extends IEntity, T1 extends IComponent, T2> Criteria add(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, T2 value) {
      return doAdd(new Criteria(type, attr1, attr2, value));
   }

   public <T extends IEntity, T1 extends IComponent, T2> Criteria and(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, T2 value) {
      // Type-qualified component path; attr2 formats the value.
      addParameter(MetamodelHelper.getAttributePathName(type, attr1) + "." + attr2.getName(), attr2, value);
      return this;
   }

   public <T extends IEntity, T1 extends IComponent, T2> Criteria or(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, T2 value) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr1) + "." + attr2.getName(), attr2, value);
      return this;
   }

   public <T extends IEntity, T1 extends IComponent, T2> Criteria(Class<T> type1, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, Enums.Op op, T2 value) {
      and(type1, attr1, attr2, op, value);
   }

   public <T extends IEntity, T1 extends IComponent, T2> Criteria add(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, Enums.Op op, T2 value) {
      return doAdd(new Criteria(type, attr1, attr2, op, value));
   }

   public <T extends IEntity, T1 extends IComponent, T2> Criteria and(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, Enums.Op op, T2 value) {
      addParameter(MetamodelHelper.getAttributePathName(type, attr1) + "." + attr2.getName() + "." + op.name(), attr2, value);
      return this;
   }

   public <T extends IEntity, T1 extends IComponent, T2> Criteria or(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2, Enums.Op op, T2 value) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr1) + "." + attr2.getName() + "." + op.name(), attr2, value);
      return this;
   }

   public <T extends IEntity, T1> Criteria(Class<T> type, Attribute<? super T, T1> attr, Enums.Op op, T1 value) {
      and(type, attr, op, value);
   }

   public <T extends IEntity, T1> Criteria add(Class<T> type, Attribute<? super T, T1> attr, Enums.Op op, T1 value) {
      return doAdd(new Criteria(type, attr, op, value));
   }

   public <T extends IEntity, T1> Criteria and(Class<T> type, Attribute<? super T, T1> attr, Enums.Op op, T1 value) {
      // A null op adds nothing in the explicit-type form, in both and and or.
      if (op != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + op.name(), attr, value);
      }
      return this;
   }

   public <T extends IEntity, T1> Criteria or(Class<T> type, Attribute<? super T, T1> attr, Enums.Op op, T1 value) {
      if (op != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + op.name(), attr, value);
      }
      return this;
   }

   public <T extends IEntity> Criteria(Class<T> type, Attribute<? super T, String> attr, Enums.StringFunction f, Enums.Op op, String value) {
      and(type, attr, f, op, value);
   }

   public <T extends IEntity> Criteria add(Class<T> type, Attribute<? super T, String> attr, Enums.StringFunction f, Enums.Op op, String value) {
      return doAdd(new Criteria(type, attr, f, op, value));
   }

   public <T extends IEntity> Criteria and(Class<T> type, Attribute<? super T, String> attr, Enums.StringFunction f, Enums.Op op, String value) {
      // Type-qualified path with function and operator segments, p.f.x.
      addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + f.name() + "." + op.name(), attr, value);
      return this;
   }

   public <T extends IEntity> Criteria or(Class<T> type, Attribute<? super T, String> attr, Enums.StringFunction f, Enums.Op op, String value) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + f.name() + "." + op.name(), attr, value);
      return this;
   }

   public <T extends IEntity, T1, T2> Criteria andIn(Class<T> type, Attribute<? super T, T1> attr, T2[] values) {
      if (values != null) {
         // Type-qualified IN; string via StringUtil.toStringInner, typed value as a List.
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values != null ? Arrays.asList(values) : null);
      }
      return this;
   }

   public <T extends IEntity, T1> Criteria andIn(Class<T> type, Attribute<? super T, T1> attr, long[] values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), ArrayUtil.asList(values));
      }
      return this;
   }

   public <T extends IEntity, T1> Criteria andIn(Class<T> type, Attribute<? super T, T1> attr, int[] values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), ArrayUtil.asList(values));
      }
      return this;
   }

   public <T extends IEntity> Criteria andIn(Class<T> type, Attribute<? super T, ?> attr, List<?> values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values);
      }
      return this;
   }

   public Criteria andIn(String path, List<?> values) {
      if (values != null) {
         // Raw path with the in segment appended; the list is stored as the typed value.
         addParameter(path + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values);
      }
      return this;
   }

   public <T extends IEntity, T1> Criteria andNotIn(Class<T> type, Attribute<? super T, T1> attr, T1[] values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), values != null ? Arrays.asList(values) : null);
      }
      return this;
   }

   public <T extends IEntity, T1> Criteria andNotIn(Class<T> type, Attribute<? super T, T1> attr, long[] values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), ArrayUtil.asList(values));
      }
      return this;
   }

   public <T extends IEntity, T1> Criteria andNotIn(Class<T> type, Attribute<? super T, T1> attr, int[] values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), ArrayUtil.asList(values));
      }
      return this;
   }

   public <T extends IEntity> Criteria andNotIn(Class<T> type, Attribute<? super T, ?> attr, List<?> values) {
      if (values != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), values);
      }
      return this;
   }

   public Criteria andNotIn(String path, List<?> values) {
      if (values != null) {
         // Raw path with the notIn segment appended; a null list adds nothing.
         addParameter(path + "." + Enums.Op.notIn.name(), StringUtil.toStringInner(values), values);
      }
      return this;
   }

   public <T extends IEntity, T1> Criteria orIn(Class<T> type, Attribute<? super T, T1> attr, T1[] values) {
      if (values != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values != null ? Arrays.asList(values) : null);
      }
      return this;
   }

   public <T extends IEntity> Criteria orIn(Class<T> type, Attribute<? super T, ?> attr, List<?> values) {
      if (values != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.in.name(), StringUtil.toStringInner(values), values);
      }
      return this;
   }

   public <T extends IEntity, T1, T2 extends Comparable<T1>> Criteria(Enums.Op op, Class<T> type, Attribute<? super T, T2> attr, T1 value) {
      and(op, type, attr, value);
   }

   public <T extends IEntity, T1, T2 extends Comparable<T1>> Criteria add(Enums.Op op, Class<T> type, Attribute<? super T, T2> attr, T1 value) {
      return doAdd(new Criteria(op, type, attr, value));
   }

   public <T extends IEntity, T1, T2 extends Comparable<T1>> Criteria and(Enums.Op op, Class<T> type, Attribute<? super T, T2> attr, T1 value) {
      // Operator-first explicit-type form; a null op adds nothing.
      if (op != null) {
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + op.name(), attr, value);
      }
      return this;
   }

   public <T extends IEntity, T1, T2 extends Comparable<T1>> Criteria or(Enums.Op op, Class<T> type, Attribute<? super T, T2> attr, T1 value) {
      if (op != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + op.name(), attr, value);
      }
      return this;
   }

   private String toString(Attribute<?, ?> attr, Object value) {
      // Null stays null; with an attribute the value is formatted for the attribute's simple type
      // through SimpleTypeUtil, otherwise toString is used.
      return value == null ? null : attr != null ? SimpleTypeUtil.toString(SimpleTypeUtil.getSimpleType(attr), value) : value.toString();
   }

   public <T extends IEntity> Criteria(Class<T> type, Attribute<? super T, Boolean> attr) {// booleans
      and(type, attr);
   }

   public <T extends IEntity> Criteria add(Class<T> type, Attribute<? super T, Boolean> attr) {
      return doAdd(new Criteria(type, attr));
   }

   public <T extends IEntity> Criteria and(Class<T> type, Attribute<? super T, Boolean> attr) {
      if (attr != null) {
         // A null attribute is ignored; otherwise the type-qualified path must be true.
         addParameter(MetamodelHelper.getAttributePathName(type, attr), TRUE, Boolean.TRUE);
      }
      return this;
   }

   public <T extends IEntity> Criteria or(Class<T> type, Attribute<? super T, Boolean> attr) {
      if (attr != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr), TRUE, Boolean.TRUE);
      }
      return this;
   }

   public <T extends IEntity> Criteria only(Class<T> type, Attribute<? super T, Boolean> attr, boolean isInclude) {
      // Adds the true-condition only when isInclude is set; false adds nothing.
      if (isInclude) {
         and(type, attr);
      }
      return this;
   }

   public <T extends IEntity, T1> Criteria addNull(Class<T> type, Attribute<? super T, T1> attr) {
      return doAdd(new Criteria().andNull(type, attr));
   }

   public Criteria andNull(String pathName) {
      // Unlike the attribute-based andNull, this passes a fifth argument, so the raw-path null
      // test is marked optional.
      addParameter(pathName + "." + Enums.Op.equals.name(), null, NONE_VALUE, false, true);
      return this;
   }

   public <T extends IEntity, T1> Criteria andNull(Class<T> type, Attribute<? super T, T1> attr) {
      // Type-qualified null test with isOptional left at its default from the four-argument
      // overload.
      addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.equals.name(), null, NONE_VALUE, false);
      return this;
   }

   public <T extends IEntity, T1> Criteria addNotNull(Class<T> type, Attribute<? super T, T1> attr) {
      return doAdd(new Criteria().andNotNull(type, attr));
   }

   public Criteria andNotNull(String pathName) {
      // Raw-path not-null test, not marked optional, unlike andNull(String).
      addParameter(pathName + "." + Enums.Op.not.name(), null, NONE_VALUE, false);
      return this;
   }

   public <T extends IEntity, T1> Criteria andNotNull(Class<T> type, Attribute<? super T, T1> attr) {
      addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.not.name(), null, NONE_VALUE, false);
      return this;
   }

   public <T extends IEntity> Criteria andNot(Class<T> type, Attribute<? super T, Boolean> attr) {
      if (attr != null) {
         // Boolean attribute compared with false on the type-qualified path.
         addParameter(MetamodelHelper.getAttributePathName(type, attr), FALSE, Boolean.FALSE);
      }
      return this;
   }

   public <T extends IEntity> Criteria orNot(Class<T> type, Attribute<? super T, Boolean> attr) {
      if (attr != null) {
         addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr), FALSE, Boolean.FALSE);
      }
      return this;
   }

   public <T extends IEntity> Criteria andOr(Class<T> type, Attribute<? super T, Boolean>[] attrs) {
      return multiple(type, attrs, false, false);
   }

   public <T extends IEntity> Criteria or(Class<T> type, Attribute<? super T, Boolean>[] attrs) {
      return multiple(type, attrs, false, true);
   }

   public <T extends IEntity> Criteria andNotAll(Class<T> type, Attribute<? super T, Boolean>[] attrs) {
      return multiple(type, attrs, true, false);
   }

   public <T extends IEntity> Criteria orNotAll(Class<T> type, Attribute<? super T, Boolean>[] attrs) {
      return multiple(type, attrs, true, true);
   }

   public <T extends IEntity> Criteria andParam(Class<T> type, Attribute<? super T, ?> attr, int ordinal) {
      // Binds an ordinal placeholder: the string value is the name from
      // QueryBuilderExt.getQueryParamName(ordinal) and the typed value is NONE_VALUE. Associations
      // are bound through their foreign id attribute's path instead of the association path.
      if (MetamodelHelper.isAssociation(attr)) {
         SingularAttribute<? super T, ?> foreignIdAttr = MetamodelHelper.getForeignIdAttrByAssocAttr((SingularAttribute) attr);
         addParameter(MetamodelHelper.getAttributePathName(type, foreignIdAttr), QueryBuilderExt.getQueryParamName(ordinal));
      } else {
         addParameter(MetamodelHelper.getAttributePathName(type, attr), QueryBuilderExt.getQueryParamName(ordinal));
      }
      return this;
   }

   public <T extends INotDerivedEntity> Criteria andParam(Attribute<? super T, ?> attr, int ordinal) {
      // Same binding without an explicit type; the foreign id path is not type-qualified.
      if (MetamodelHelper.isAssociation(attr)) {
         SingularAttribute<? super T, ?> foreignIdAttr = MetamodelHelper.getForeignIdAttrByAssocAttr((SingularAttribute) attr);
         addParameter(MetamodelHelper.getAttributePathName(foreignIdAttr), QueryBuilderExt.getQueryParamName(ordinal));
      } else {
         addParameter(MetamodelHelper.getAttributePathName(attr), QueryBuilderExt.getQueryParamName(ordinal));
      }
      return this;
   }

   // Utilities ----------------------------------------------------

   private <T extends IEntity> Criteria multiple(Class<T> type, Attribute<? super T, Boolean>[] attrs, boolean isNegation, boolean isDisjunctive) {
      // One condition per attribute on its type-qualified path with value !isNegation; a null
      // array adds nothing.
      if (attrs != null) {
         for (Attribute<? super T, Boolean> attr : attrs) {
            if (isDisjunctive) {
               addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr), attr, !isNegation);
            } else {
               addParameter(MetamodelHelper.getAttributePathName(type, attr), attr, !isNegation);
            }
         }
      }
      return this;
   }

   private <T extends IEntity, T1 extends IEntity> String getEnumPathName(Class<T> type, Attribute<? super T, T1> attr, boolean isNegation) {
      // Type-qualified version of getAssociationIdPathName: P.id, or P.id.not when negated.
      StringBuilder b = new StringBuilder(MetamodelHelper.getAttributePathName(type, attr)).append(".").append("id");
      return (isNegation ? b.append(".").append(Enums.Op.not) : b).toString();
   }

   public <T extends IEntity, T1 extends IEntity> Criteria(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      and(type, attr, value);
   }

   public <T extends IEntity, T1 extends IEntity> Criteria add(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      return doAdd(new Criteria(type, attr, value));
   }

   //enums:
   public <T extends IEntity, T1 extends IEntity> Criteria and(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      // value must be non-null because getId is called; stored as decimal string and Long.
      addParameter(getEnumPathName(type, attr, false), String.valueOf(value.getId()), Long.valueOf(value.getId()));
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria or(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      addDisjunctiveParameter(getEnumPathName(type, attr, false), String.valueOf(value.getId()), Long.valueOf(value.getId()));
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria andNot(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      // Negated enum comparison under the P.id.not path.
      addParameter(getEnumPathName(type, attr, true), String.valueOf(value.getId()), Long.valueOf(value.getId()));
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria orNot(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1> value) {
      addDisjunctiveParameter(getEnumPathName(type, attr, true), String.valueOf(value.getId()), Long.valueOf(value.getId()));
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1>[] values) {
      andOr(type, attr, values);
   }

   public <T extends IEntity, T1 extends IEntity> Criteria andOr(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1>[] values) {
      // Explicit-type enum list; ids are joined by the multiple helper below.
      return multiple(type, attr, values, false, false);
   }

   public <T extends IEntity, T1 extends IEntity> Criteria or(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1>[] values) {
      return multiple(type, attr, values, false, true);
   }

   public <T extends IEntity, T1 extends IEntity> Criteria andNotAll(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1>[] values) {
      return multiple(type, attr, values, true, false);
   }

   public <T extends IEntity, T1 extends IEntity> Criteria orNotAll(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1>[] values) {
      return multiple(type, attr, values, true, true);
   }

   public Criteria orNull(String pathName) {
      // Raw-path null test stored disjunctively, not marked optional.
      addDisjunctiveParameter(pathName + "." + Enums.Op.equals.name(), null, NONE_VALUE, false);
      return this;
   }

   public <T extends IEntity, T1> Criteria orNull(Class<T> type, Attribute<? super T, T1> attr) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.equals.name(), null, NONE_VALUE, false);
      return this;
   }

   public Criteria orNotNull(String pathName) {
      // Raw-path not-null test stored disjunctively.
      addDisjunctiveParameter(pathName + "." + Enums.Op.not.name(), null, NONE_VALUE, false);
      return this;
   }

   public <T extends IEntity, T1> Criteria orNotNull(Class<T> type, Attribute<? super T, T1> attr) {
      addDisjunctiveParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + Enums.Op.not.name(), null, NONE_VALUE, false);
      return this;
   }

   //joins:

   public <T2 extends IEntity> Criteria join(String pathName1, Class<T2> type2, Attribute<? super T2, ?> attr2) {
      // Raw first path and type-qualified second path, always INNER.
      addJoin(new Join(new String[]{pathName1, MetamodelHelper.getAttributePathName(type2, attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T1 extends IEntity, T2 extends IEntity> Criteria leftJoin(Class<T1> type1, Attribute<? super T1, ?> attr1, Class<T2> type2, Attribute<? super T2, ?> attr2) {
      // Both sides type-qualified, LEFT join.
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type1, attr1), MetamodelHelper.getAttributePathName(type2, attr2)}, QueryBuilder.JoinType.LEFT));
      return this;
   }

   public <T1 extends IEntity, T2 extends IEntity> Criteria innerJoin(Class<T1> type1, Attribute<? super T1, ?> attr1, Class<T2> type2, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type1, attr1), MetamodelHelper.getAttributePathName(type2, attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T1 extends IEntity, T2 extends IEntity> Criteria join(Class<T1> type1, Attribute<? super T1, ?> attr1, Class<T2> type2, Attribute<? super T2, ?> attr2) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type1, attr1), MetamodelHelper.getAttributePathName(type2, attr2)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria join(Class<T> type, Attribute<? super T, T1> attr) {
      // Single type-qualified path, INNER join.
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type, attr)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria leftJoin(Class<T> type, Attribute<? super T, T1> attr) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type, attr)}, QueryBuilder.JoinType.LEFT));
      return this;
   }

   public <T extends IEntity, T1 extends IEntity> Criteria innerJoin(Class<T> type, Attribute<? super T, T1> attr) {
      addJoin(new Join(new String[]{MetamodelHelper.getAttributePathName(type, attr)}, QueryBuilder.JoinType.INNER));
      return this;
   }

   private <T extends IEntity, T1 extends IEntity> Criteria multiple(Class<T> type, Attribute<? super T, T1> attr, IDomEnum<T1>[] values, boolean isNegation, boolean isDisjunctive) {
      // Same joining as the other multiple: the path comes from the first element, ids 3 and 7
      // give "3,7", and an empty array passes null path and value on.
      if (values != null) {
         String typeName = null;
         String valueStr = null;
         for (IDomEnum<T1> value : values) {
            if (typeName == null) {
               typeName = getEnumPathName(type, attr, isNegation);
               valueStr = String.valueOf(value.getId());
            } else {
               valueStr += "," + String.valueOf(value.getId());
            }
         }
         if (isDisjunctive) {
            // The array is passed as the typed value without the Object cast used in the other
            // multiple; it still matches the Object parameter.
            addDisjunctiveParameter(typeName, valueStr, values);
         } else {
            addParameter(typeName, valueStr, values);
         }
      }
      return this;
   }

   //period:
   public <T extends IEntity, T1 extends Comparable<Date>> Criteria(Class<T> type, Attribute<? super T, T1> attr, Enums.Period period, int value) {
      and(type, attr, period, value);
   }

   public <T extends IEntity, T1 extends Comparable<Date>> Criteria add(Class<T> type, Attribute<? super T, T1> attr, Enums.Period period, int value) {
      return doAdd(new Criteria(type, attr, period, value));
   }

   public <T extends IEntity, T1 extends Comparable<Date>> Criteria and(Class<T> type, Attribute<? super T, T1> attr, Enums.Period period, int value) {
      if (period != null) {
         // Type-qualified period segment, p.period; a null period adds nothing.
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + period.name(), String.valueOf(value), value);
      }
      return this;
   }

   public <T extends IEntity, T1 extends Comparable<Date>> Criteria(Class<T> type, Attribute<? super T, T1> attr, Enums.Period period, Enums.Op op, int value) {
      and(type, attr, period, op, value);
   }

   public <T extends IEntity, T1 extends Comparable<Date>> Criteria add(Class<T> type, Attribute<? super T, T1> attr, Enums.Period period, Enums.Op op, int value) {
      return doAdd(new Criteria(type, attr, period, op, value));
   }

   public <T extends IEntity, T1 extends Comparable<Date>> Criteria and(Class<T> type, Attribute<? super T, T1> attr, Enums.Period period, Enums.Op op, int value) {
      if (period != null) {
         // Period and operator segments, p.period.x; period is checked but op is not.
         addParameter(MetamodelHelper.getAttributePathName(type, attr) + "." + period.name() + "." + op.name(), String.valueOf(value), value);
      }
      return this;
   }

   //select:
   public <T extends IEntity> Criteria select(Class<T> type, Attribute<? super T, ?> attr) {
      // Type-qualified select path.
      addSelect(MetamodelHelper.getAttributePathName(type, attr));
      return this;
   }

   public <T extends IEntity> Criteria select(Class<T> type, Attribute<? super T, ?>[] attrs) {
      for (Attribute<? super T, ?> attr : attrs) {
         addSelect(MetamodelHelper.getAttributePathName(type, attr));
      }
      return this;
   }

   public <T extends IEntity> Criteria select(Class<T> type, List<Attribute<? super T, ?>> attrs) {
      for (Attribute<? super T, ?> attr : attrs) {
         addSelect(MetamodelHelper.getAttributePathName(type, attr));
      }
      return this;
   }

   public <T extends IEntity, T1 extends IComponent> Criteria select(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, ?> attr2) {
      // Type-qualified component select, outer path plus the component attribute's name.
      addSelect(MetamodelHelper.getAttributePathName(type, attr1) + "." + attr2.getName());
      return this;
   }

   //extra:
   public int addSelect(String selectPathName) {
      // Returns whatever addSelectPathName returns for the stored path.
      return addSelectPathName(selectPathName);
   }

   public <T extends IEntity> String createQueryString(Class<T> type) {
      // A fresh GETRequest for the type takes this whole criteria as one AND group, and that
      // request builds the query string.
      return new GETRequest(type).and(this).getQueryString();
   }

   public <T extends Comparable<?>> Criteria clear() {
      // Does not reset this object; it returns a new empty Criteria, so the caller must use the
      // return value.
      return new Criteria();
   }

   public <T extends IEntity> Criteria count(Class<T> type) {
      // Adds the inherited COUNT token as a select path.
      addSelectPathName(COUNT);
      return this;
   }

   public <T extends Comparable<?>> Criteria limit(int size) {
      // Sets the maximum number of results through the inherited setter.
      setMaxResults(size);
      return this;
   }

   public <T extends Comparable<?>> Criteria skip(int firstResult) {
      // Sets the index of the first result through the inherited setter.
      setFirstResult(firstResult);
      return this;
   }

   public <T extends Comparable<?>> Criteria distinct() {
      setDistinct();
      return this;
   }

   //order:
   public <T extends IEntity, T1 extends Comparable<?>> Criteria ascending(Class<T> type, Attribute<? super T, T1> attr) {
      addOrderItem(new OrderItem(attr.getName(), true));
      return this;
   }

   public <T extends IEntity, T1 extends Comparable<?>> Criteria ascending(Class<T> type, Attribute<? super T, T1> attr, Enums.StringFunction function) {
      throw new DAOException("Method not implemented");
   }

   public <T extends IEntity, T1 extends IComponent, T2 extends Comparable<?>> Criteria ascending(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2) {
      addOrderItem(new OrderItem(attr1.getName() + "." + attr2.getName(), true));
      return this;
   }

   public <T extends IEntity, T1 extends Comparable<?>> Criteria descending(Class<T> type, Attribute<? super T, T1> attr) {
      addOrderItem(new OrderItem(attr.getName(), false));
      return this;
   }

   public <T extends IEntity, T1 extends Comparable<?>> Criteria descending(Class<T> type, Attribute<? super T, T1> attr, Enums.StringFunction function) {
      throw new DAOException("Method not implemented");
   }

   public <T extends IEntity, T1 extends IComponent, T2 extends Comparable<?>> Criteria descending(Class<T> type, Attribute<? super T, T1> attr1, SingularAttribute<T1, T2> attr2) {
      addOrderItem(new OrderItem(attr1.getName() + "." + attr2.getName(), false));
      return this;
   }

   //----------------------------------------------------------------------------------------------------------

   public List<?> getResult() {
      // A plain Criteria cannot run a query; getTypedResult and getRecords() both go through here
      // and so also throw DAOException.
      throw new DAOException("Method not supported");
   }

   public <T extends IEntity> List<T> getTypedResult(Class<T> type) {
      // Unchecked cast of the untyped result list to the requested entity type.
      return (List<T>)getResult();
   }

   public <T extends IEntity> List<Record> getRecords() {
      return getRecords(getResult());
   }

   public static <T extends IEntity> List<Record> getRecords(List<?> objects) {
      // A null list gives null rather than an empty list; an empty list gives an empty list.
      if (objects == null) {
         return null;
      }
      List<Record> records = new ArrayList<Record>();
      for (Object object : objects) {
         // Each row must be an Object[], as in a multi-column select; any other element throws
         // ClassCastException.
         records.add(new Record((Object[]) object));
      }
      return records;
   }

   public Object getSingleResult() {
      return getSingleResult(false);
   }

   public Object getSingleResult(boolean isUseFirstWhenMany) {
      // Throws for a plain Criteria regardless of isUseFirstWhenMany.
      throw new DAOException("Method not supported");
   }

   public String getQueryString() {
      throw new DAOException("Method not supported");
   }

   public boolean isEmpty() {
      // Counts only conditions and groups; joins, selects, ordering and limits do not make a
      // criteria non-empty.
      return parameters.isEmpty();
   }

   private Criteria doAdd(Criteria criteria) {
      // The target is switched before the group is stored; since the Parm overload is not
      // redirected, the new group always lands on this object itself, never inside the previous
      // target.
      currentAddCriteria = criteria;
      super.addParameter(new CriteriaParm(Enums.LogicalOp.and, criteria, false, false));
      return this;
   }

   public void addParameter(String pathName, Attribute<?, ?> attr, Object value) {
      // Redirects into the current add target, which applies its own redirect in turn; otherwise
      // the value is formatted by toString(attr, value) and stored here.
      if (currentAddCriteria != null) {
         currentAddCriteria.addParameter(pathName, attr, value);
      } else {
         addParameter(pathName, toString(attr, value), value);
      }
   }

   @Override
   public void addParameter(String pathName, String value) {
      // Funnels into the four-argument overload so the redirect applies; NONE_VALUE marks that
      // there is no typed value.
      addParameter(pathName, value, NONE_VALUE, false);
   }

   @Override
   public void addParameter(String pathName, String value, Object typedValue) {
      // Four-argument funnel with isValuePathName false.
      addParameter(pathName, value, typedValue, false);
   }

   @Override
   public void addParameter(String pathName, String value, Object typedValue, boolean isValuePathName) {
      // Central conjunctive entry: redirected to currentAddCriteria when set, otherwise stored by
      // DAORequest.
      if (currentAddCriteria != null) {
         currentAddCriteria.addParameter(pathName, value, typedValue, isValuePathName);
      } else {
         super.addParameter(pathName, value, typedValue, isValuePathName);
      }
   }

   @Override
   public void addParameter(String pathName, String value, Object typedValue, boolean isValuePathName, boolean isOptional) {
      // Five-argument form with the optional flag, redirected the same way.
      if (currentAddCriteria != null) {
         currentAddCriteria.addParameter(pathName, value, typedValue, isValuePathName, isOptional);
      } else {
         super.addParameter(pathName, value, typedValue, isValuePathName, isOptional);
      }
   }

   protected void addDisjunctiveParameter(String pathName, Attribute<?, ?> attr, Object value) {
      // Disjunctive attribute-based entry; redirected when an add target exists, otherwise
      // formatted and stored disjunctively here.
      if (currentAddCriteria != null) {
         currentAddCriteria.addDisjunctiveParameter(pathName, attr, value);
      } else {
         super.addDisjunctiveParameter(pathName, toString(attr, value), value);
      }
   }

   @Override
   @SuppressWarnings({"unchecked", "ToArrayCallWithZeroLengthArrayArgument"})
   protected void addDisjunctiveParameter(String pathName, String value) {
      // Funnels into the four-argument disjunctive overload with NONE_VALUE and no path flag.
      addDisjunctiveParameter(pathName, value, NONE_VALUE, false);
   }

   @Override
   public void addDisjunctiveParameter(String pathName, String value, Object typedValue) {
      addDisjunctiveParameter(pathName, value, typedValue, false);
   }

   @SuppressWarnings({"unchecked", "ToArrayCallWithZeroLengthArrayArgument"})
   @Override
   protected void addDisjunctiveParameter(String pathName, String value, Object typedValue, boolean isValuePathName) {
      // Central disjunctive entry, redirected exactly like the conjunctive one.
      if (currentAddCriteria != null) {
         currentAddCriteria.addDisjunctiveParameter(pathName, value, typedValue, isValuePathName);
      } else {
         super.addDisjunctiveParameter(pathName, value, typedValue, isValuePathName);
      }
   }

   public static String getCalendarValueToken(CalendarUtil.DateOp dateOp, CalendarUtil.DateUnits unit, int nUnits, boolean isDate, boolean isInSec) {
      // Builds CALENDAR$.d_n_u with an optional suffix, where d and u are the enum constant names:
      // nUnits 3 with isDate true gives CALENDAR$.d_3_u_DATE. isDate wins over isInSec, and with
      // both false no suffix is added.
      StringBuilder b = new StringBuilder(CALENDAR)
            .append(".")
            .append(dateOp.name())
            .append(CALENDAR_VALUE_DELIMITER)
            .append(nUnits)
            .append(CALENDAR_VALUE_DELIMITER)
            .append(unit.name());
      if (isDate) {
         b.append(CALENDAR_VALUE_DELIMITER).append("DATE");
      } else if (isInSec) {
         b.append(CALENDAR_VALUE_DELIMITER).append("SEC");
      }
      return b.toString();
   }

   /**
    * @return the join-type of the first existing join on the joining path name (toDomType) or null if no such join is found
    */
   public static QueryBuilder.JoinType getExistingJoinType(Criteria criteria, MetamodelHelper.DomTypeExt fromDomType, MetamodelHelper.DomTypeExt toDomType) {
      MetamodelHelper.DomTypeExt fromSuperDomType;
      // Looks for a join on fromType.toType, and also on superType.toType when the from type's
      // Java superclass has a dom type, so a join declared on a parent entity is found too.
      return getExistingJoinType(criteria, fromDomType.typeName + "." + toDomType.typeName,
            (fromSuperDomType = MetamodelHelper.getDomType(fromDomType.getJavaType().getSuperclass(), false)) != null ?
                  fromSuperDomType.typeName + "." + toDomType.typeName : null);
   }

   /**
    * @return the join-type of the first existing join on the joining path name (toDomType) or null if no such join is found
    */
   @SuppressWarnings("ConstantConditions")
   private static QueryBuilder.JoinType getExistingJoinType(Criteria criteria, String pathName, String superPathName) {
      // Joins on this level are checked first, across all their path names, before any nested
      // group.
      for (Join join : criteria.getJoins()) {
         for (String joinPathName : join.getPathNames()) {
            if (pathName.equals(joinPathName) || superPathName != null && superPathName.equals(joinPathName)) {
               return join.getJoinType();
            }
         }
      }
      // Nested groups are searched depth first in order, but only through the leading run of
      // CriteriaParm entries: parameters [group A, simple condition, group B] search A only.
      for (Parm parm : criteria.getParameters()) {
         if (!(parm instanceof CriteriaParm)) {
            return null;//stops at the first parameter that is not a nested criteria
         }
         QueryBuilder.JoinType joinType = getExistingJoinType(((CriteriaParm) parm).getCriteria(), pathName, superPathName);
         if (joinType != null) {
            return joinType;
         }
      }
      return null;
   }

   //----------------------------------------------------------------------------------------------------------
   //Static classes:

   public static class CriteriaParm extends Parm {
      /**
       * Logical operator joining this group to what precedes it.
       */
      private final Enums.LogicalOp op;
      /**
       * Set only through the five- and six-argument constructors.
       */
      private final boolean isNegation;
      /**
       * True only through the six-argument constructor used by the IN variants.
       */
      private final boolean isIn;
      private final Criteria criteria;
      private final boolean isConditionsOnly;

      /**
       * Four-argument form: no negation and no IN; the boolean order differs between constructors,
       * so callers must match argument positions carefully.
       */
      public CriteriaParm(Enums.LogicalOp op, Criteria criteria, boolean isOptional, boolean isConditionsOnly) {
         super(isOptional);
         this.op = op;
         this.criteria = criteria;
         this.isNegation = false;
         this.isIn = false;
         this.isConditionsOnly = isConditionsOnly;
      }

      public CriteriaParm(Enums.LogicalOp op, Criteria criteria, boolean isNegation, boolean isOptional, boolean isConditionsOnly) {
         super(isOptional);
         this.op = op;
         this.criteria = criteria;
         this.isNegation = isNegation;
         this.isIn = false;
         this.isConditionsOnly = isConditionsOnly;
      }

      public CriteriaParm(Enums.LogicalOp op, Criteria criteria, boolean isNegation, boolean isIn, boolean isOptional, boolean isConditionsOnly) {
         super(isOptional);
         this.op = op;
         this.criteria = criteria;
         this.isNegation = isNegation;
         this.isIn = isIn;
         this.isConditionsOnly = isConditionsOnly;
      }

      public Enums.LogicalOp getOp() {
         return op;
      }

      public Criteria getCriteria() {
         return criteria;
      }

      public boolean isNegation() {
         return isNegation;
      }

      public boolean isIn() {
         return isIn;
      }

      public boolean isConditionsOnly() {
         return isConditionsOnly;
      }

      public boolean isEmpty() {
         // Delegates to the nested criteria; groups built in this class are never null.
         return criteria.isEmpty();
      }

      @Override
      public String toString() {
         StringBuilder b = new StringBuilder();
         // Rendering: op and with negation gives " not(...)", op or gives "or(...)", and or with
         // negation gives "or not(...)".
         if (op != Enums.LogicalOp.and) {
            b.append(op.toString());
         }
         if (isNegation()) {
            b.append(" not");
         }
         return b.append("(").append(criteria).append(")").toString();
      }
   }

}
