/*
 * Declares a data-access contract for one entity type E. It covers lookups by id, by up to four
 * attribute and value pairs, by paths through referenced entities, through an intermediate entity,
 * and projections of one attribute. It also offers Criteria-based select, count, update and
 * delete, and save, update and delete of single beans. Conditions are JPA metamodel
 * SingularAttribute objects whose generic bounds let the compiler check each value against its
 * attribute and each path step against the entity the previous step reached.
 */
package com.syvitra.framework.runtime.shared.dao;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.Record;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.util.List;

import javax.persistence.metamodel.SingularAttribute;

public interface IEntityDao<E extends IEntity> {
  public boolean isProxy();

  /**
   * All three collaborators are typed Object, so the compiler checks nothing about what is passed
   * here.
   */
  public void init(Object context, Object reader, Object writer);

  public Class<E> getEntityType();

  /**
   * Most conditions come in a get form that returns a List and a getSingle form that returns one
   * value.
   */
  public E getSingle();
  public List<E> get();

  /**
   * The getSingle form beside this returns the value of one attribute of the matching entity,
   * typed by that attribute, instead of the entity.
   */
  public E get(Object id);
  public <R> R getSingle(Object id, SingularAttribute<? super E, R> byAttribute);

  /**
   * Each condition pairs an attribute of E with a value whose type the attribute fixes, so a
   * String value for a Long attribute fails to compile.
   */
  public <V1> List<E> get(SingularAttribute<? super E, V1> byAttribute, V1 value);
  public <V1> E getSingle(SingularAttribute<? super E, V1> byAttribute, V1 value);

  public <V1, V2> List<E> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2);
  public <V1, V2> E getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2);

  public <V1, V2, V3> List<E> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2,
      SingularAttribute<? super E, V3> byAttribute3, V3 value3);
  public <V1, V2, V3> E getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2,
      SingularAttribute<? super E, V3> byAttribute3, V3 value3);

  /**
   * The fourth value is typed Object rather than V4, so it is not checked against byAttribute4;
   * getLast does the same with its fourth value.
   */
  public <V1, V2, V3, V4> List<E> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2,
      SingularAttribute<? super E, V3> byAttribute3, V3 value3,
      SingularAttribute<? super E, V4> byAttribute4, Object value4);
  public <V0, V1, V2, V3> E getLast(SingularAttribute<? super E, V0> byAttribute0, V0 value0,
      SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2,
      SingularAttribute<? super E, V3> byAttribute3, Object value3);
  
  /**
   * In the path form byAttribute1 must lead to another entity V1 and byAttribute2 is an attribute
   * of V1, so the condition tests a field one reference away from E.
   */
  public <V1 extends IEntity, V2> List<E> get(SingularAttribute<? super E, V1> byAttribute1, SingularAttribute<? super V1, V2> byAttribute2, V2 value2);
  public <V1 extends IEntity, V2> E getSingle(SingularAttribute<? super E, V1> byAttribute1, SingularAttribute<? super V1, V2> byAttribute2, V2 value2);
  /**
   * Two plain conditions on E, plus one path condition through the entity that byAttribute3
   * reaches.
   */
  public <V1, V2, V3 extends IEntity, V4> List<E> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2,
      SingularAttribute<? super E, V3> byAttribute3, SingularAttribute<? super V3, V4> byAttribute4, V4 value4);
  public <V1, V2, V3 extends IEntity, V4> E getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2,
      SingularAttribute<? super E, V3> byAttribute3, SingularAttribute<? super V3, V4> byAttribute4, V4 value4);

  /**
   * Navigates through an intermediate entity V1 with two attributes: srcAttribute, typed E or a
   * supertype of it, and tgtAttribute, typed V2. The result is V2 values rather than E, and the
   * source side is given only as a Long srcId.
   */
  public <V1 extends IEntity, V2 extends IEntity> List<V2> getLinked(SingularAttribute<? super V1, ? super E> srcAttribute, Long srcId,
      SingularAttribute<? super V1, V2> tgtAttribute);
  public <V1 extends IEntity, V2 extends IEntity> V2 getLinkedSingle(SingularAttribute<? super V1, ? super E> srcAttribute, Long srcId,
      SingularAttribute<? super V1, V2> tgtAttribute);
  
  /**
   * The TgtCondition forms add a condition on an attribute of the target V2 reached through
   * tgtAttribute.
   */
  public <V1 extends IEntity, V2 extends IEntity, V3> List<V2> getLinkedTgtCondition(SingularAttribute<? super V1, ? super E> srcAttribute, Long srcId,
      SingularAttribute<? super V1, V2> tgtAttribute, SingularAttribute<? super V2, V3> byAttribute3, V3 value3);
  public <V1 extends IEntity, V2 extends IEntity, V3> V2 getLinkedSingleTgtCondition(SingularAttribute<? super V1, ? super E> srcLinkedAttribute, Long srcLinkedId,
      SingularAttribute<? super V1, V2> tgtLinkAttribute, SingularAttribute<? super V2, V3> byAttribute2, V3 value2);
  /**
   * The SrcCondition forms instead add a condition on an attribute of E itself, placed before the
   * target attribute in the argument list.
   */
  public <V1 extends IEntity, V2 extends IEntity, V3> List<V2> getLinkedSrcCondition(SingularAttribute<? super V1, ? super E> srcLinkedAttribute, Long srcLinkedId,
      SingularAttribute<? super E, V3> byAttribute3, V3 value3, SingularAttribute<? super V1, V2> tgtLinkAttribute);
  public <V1 extends IEntity, V2 extends IEntity, V3> V2 getLinkedSingleSrcCondition(SingularAttribute<? super V1, ? super E> srcLinkedAttribute, Long srcLinkedId,
      SingularAttribute<? super E, V3> byAttribute2, V3 value2, SingularAttribute<? super V1, V2> tgtLinkAttribute);

  /**
   * Here the target condition takes two steps: from V2 to the entity V3 through linkedAttribute1,
   * then to the compared attribute of V3.
   */
  public <V1 extends IEntity, V2 extends IEntity, V3 extends IEntity, V4> List<V2> getLinkedTgtCondition(SingularAttribute<? super V1, ? super E> srcAttribute, Long srcId,
      SingularAttribute<? super V1, V2> tgtAttribute, SingularAttribute<? super V2, V3> linkedAttribute1, SingularAttribute<? super V3, V4> linkedAttribute2, V4 value2);
  public <V1 extends IEntity, V2 extends IEntity, V3 extends IEntity, V4> V2 getLinkedSingleTgtCondition(SingularAttribute<? super V1, ? super E> srcAttribute, Long srcId,
      SingularAttribute<? super V1, V2> tgtAttribute, SingularAttribute<? super V2, V3> linkedAttribute1, SingularAttribute<? super V3, V4> linkedAttribute2, V4 value2);
  /**
   * This source-side variant walks from E to V3 through linkedAttribute2 first, then to V4 through
   * linkedAttribute1, so the numbering runs opposite to the order of the steps.
   */
  public <V1 extends IEntity, V2 extends IEntity, V3 extends IEntity, V4> List<V2> getLinkedSrcCondition(SingularAttribute<? super V1, ? super E> srcAttribute, Long srcId,
      SingularAttribute<? super E, V3> linkedAttribute2, SingularAttribute<? super V3, V4> linkedAttribute1, V4 value2,
      SingularAttribute<? super V1, V2> tgtAttribute);
  public <V1 extends IEntity, V2 extends IEntity, V3 extends IEntity, V4> V2 getLinkedSingleSrcCondition(SingularAttribute<? super V1, ? super E> srcAttribute, Long srcId,
      SingularAttribute<? super E, V3> linkedAttribute2, SingularAttribute<? super V3, V4> linkedAttribute1, V4 value2,
      SingularAttribute<? super V1, V2> tgtAttribute);

  /**
   * In the projection forms requiredAttribute picks what is returned, so these yield values of
   * type R rather than E entities, under the same kinds of conditions as above.
   */
  public <R> List<R> get(SingularAttribute<? super E, R> requiredAttribute);
  public <V1, R> List<R> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1, SingularAttribute<? super E, R> requiredAttribute);
  public <R> R getSingle(SingularAttribute<? super E, R> requiredAttribute);
  public <V1, R> R getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1, SingularAttribute<? super E, R> requiredAttribute);
  public <V1, V2, R> List<R> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2, SingularAttribute<? super E, R> requiredAttribute);
  public <V1, V2, V3, R> R getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2, SingularAttribute<? super E, V3> byAttribute3, V3 value3,
      SingularAttribute<? super E, R> requiredAttribute);
  public <V1, V2, V3, R> List<R> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2, SingularAttribute<? super E, V3> byAttribute3, V3 value3,
      SingularAttribute<? super E, R> requiredAttribute);
  public <V1, V2, R> R getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2, SingularAttribute<? super E, R> requiredAttribute);
  /**
   * The returned entity R is reached through byAttribute2, an entity-typed attribute of E, and
   * then requiredAttribute on that entity, so R lies one reference further from E.
   */
  public <V1, V2 extends IEntity, R extends IEntity> List<R> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, SingularAttribute<? super V2, R> requiredAttribute);
  public <V1, V2 extends IEntity, R extends IEntity> R getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, SingularAttribute<? super V2, R> requiredAttribute);
  public <V1, V2, V3 extends IEntity, R> List<R> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2, SingularAttribute<? super E, V3> byAttribute3,
      SingularAttribute<? super V3, R> requiredAttribute);
  public <V1, V2, V3 extends IEntity, R> R getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2, SingularAttribute<? super E, V3> byAttribute3,
      SingularAttribute<? super V3, R> requiredAttribute);
  /**
   * The same pattern with three plain conditions, followed by byAttribute4 to an entity V4 whose
   * attribute gives the result.
   */
  public <V1, V2, V3, V4 extends IEntity, R> List<R> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2, SingularAttribute<? super E, V3> byAttribute3, V3 value3,
      SingularAttribute<? super E, V4> byAttribute4, SingularAttribute<? super V4, R> requiredAttribute);
  public <V1, V2, V3, V4 extends IEntity, R> R getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, V2> byAttribute2, V2 value2, SingularAttribute<? super E, V3> byAttribute3, V3 value3,
      SingularAttribute<? super E, V4> byAttribute4, SingularAttribute<? super V4, R> requiredAttribute);
  /**
   * Here requiredAttribute comes before the last condition: it reaches the entity R from E, and
   * byAttribute2 with value2 then filters on an attribute of R itself.
   */
  public <R extends IEntity, V1, V2> List<R> get(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, R> requiredAttribute, SingularAttribute<? super R, V2> byAttribute2, V2 value2);
  public <R extends IEntity, V1, V2> R getSingle(SingularAttribute<? super E, V1> byAttribute1, V1 value1,
      SingularAttribute<? super E, R> requiredAttribute, SingularAttribute<? super R, V2> byAttribute2, V2 value2);

  /**
   * These take a whole Criteria instead of typed attributes. Only select is typed to E; getResult
   * returns an untyped List and selectRecords returns Record objects.
   */
  public List<?> getResult(Criteria criteria);
  public List<E>select(Criteria criteria);
  public List<Record> selectRecords(Criteria criteria);
  public void delete(Criteria criteria);
  public void update(Criteria criteria);
  public void update(Criteria what, Criteria where);

  /**
   * These writes act on one entity instance instead of a Criteria.
   */
  public void update(E bean);
  public void delete(E bean);
  public void save(E bean);
  public List<E>selectForUpdate(Criteria criteria, boolean isWait);
  public List<E>selectForUpdate(Criteria criteria);
  public int count(Criteria criteria);
}
