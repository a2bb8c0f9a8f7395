/*
 * Wraps an EntityDao so that every query also carries a cobrand condition, using the cobrand id
 * read from the current context on each call. Plain get and getSingle put this DAO's cobrandAttr
 * and that id first, ahead of the caller's attribute/value pairs or return attribute. The
 * getLinked methods query link entities of type T1 that join a source T to a target T2, applying
 * the cobrand to the source side or, in the IsTgtCobrand methods, to the target side. For entities
 * other than T, the cobrand attribute is looked up through MetamodelHelper.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.context.ContextAccessorUtil;
import com.syvitra.framework.runtime.shared.dom.IEntity;

import java.util.List;

import javax.persistence.metamodel.SingularAttribute;

public class CobrandDao<T extends IEntity> {

	/**
	 * Delegate that runs every query.
	 */
	private EntityDao<T> dao;
	/**
	 * Long attribute of T holding the cobrand id, used as the leading condition of T-side queries.
	 */
	private SingularAttribute<? super T,Long> cobrandAttr;

	public CobrandDao(
		EntityDao<T> dao,
		SingularAttribute<? super T,Long> cobrandAttr) {

		this.dao = dao;
		this.cobrandAttr = cobrandAttr;
	}

	/**
	 * Every T of the current cobrand.
	 */
	public List<T> get() {
		return dao.get(cobrandAttr, getCobrandId());
	}

	public <T1> List<T> get(
		SingularAttribute<? super T,T1> attr, T1 value) {

		return dao.get(cobrandAttr, getCobrandId(), attr, value);
	}

	public <T1> T getSingle(
		SingularAttribute<? super T,T1> attr, T1 value) {

		return dao.getSingle(cobrandAttr, getCobrandId(), attr, value);
	}

	public <T1,T2> List<T> get(
		SingularAttribute<? super T,T1> attr1, T1 value1,
		SingularAttribute<? super T,T2> attr2, T2 value2) {

		return dao.get(
			cobrandAttr, getCobrandId(), attr1, value1, attr2, value2);
	}

	public <T1,T2> T getSingle(
		SingularAttribute<? super T,T1> attr1, T1 value1,
		SingularAttribute<? super T,T2> attr2, T2 value2) {

		return dao.getSingle(
			cobrandAttr, getCobrandId(), attr1, value1, attr2, value2);
	}

	public <T1 extends IEntity,T2> List<T> get(
		SingularAttribute<? super T,T1> viaAttr,
		SingularAttribute<? super T1,T2> viaAttrAttr, T2 viaAttrValue) {

		// The two nulls fill the attribute/value slot that EntityDao.get takes before the via-path
		// arguments, so only the cobrand and the value reached through viaAttr then viaAttrAttr
		// are passed.
		return dao.get(
			cobrandAttr, getCobrandId(), null, null, viaAttr, viaAttrAttr,
			viaAttrValue);
	}

	public <T1 extends IEntity,T2> T getSingle(
		SingularAttribute<? super T,T1> viaAttr,
		SingularAttribute<? super T1,T2> viaAttrAttr, T2 viaAttrValue) {

		return dao.getSingle(
			cobrandAttr, getCobrandId(), null, null, viaAttr, viaAttrAttr,
			viaAttrValue);
	}

	public <T1 extends IEntity,T2 extends IEntity> List<T2> getLinked(
		SingularAttribute<? super T1,? super T> srcAttr,
		SingularAttribute<? super T1,T2> tgtAttr,
		Long id) {

		// id is matched through srcAttr, and the cobrand through this DAO's cobrandAttr on the
		// source side; the result holds T2 entities as typed by tgtAttr.
		return dao.getLinkedSrcCondition(
			srcAttr, id, cobrandAttr, getCobrandId(), tgtAttr);
	}

	public <T1 extends IEntity,T2 extends IEntity> 
	T2 getLinkedSingle(
		SingularAttribute<? super T1,? super T> srcAttr,
		SingularAttribute<? super T1,T2> tgtAttr,
		Long id) {

		return dao.getLinkedSingleSrcCondition(
			srcAttr, id, cobrandAttr, getCobrandId(), tgtAttr);
	}

	public <T1 extends IEntity,T2 extends IEntity> List<T2> getLinkedIsTgtCobrand(
		SingularAttribute<? super T1,? super T> srcAttr,
		SingularAttribute<? super T1,T2> tgtAttr,
		Long id) {

		// Here the cobrand is checked on the target type, with its cobrand attribute taken from
		// the metamodel; the unchecked cast assumes that attribute holds a Long.
		return dao.getLinkedTgtCondition(
			srcAttr, id, tgtAttr, (SingularAttribute<? super T2, Long>) MetamodelHelper
				.getDomType(tgtAttr).getCobrandAttr(), getCobrandId());
	}

	public <
		T1 extends IEntity, T2 extends IEntity, T3 extends IEntity
	> List<T2> getLinked(
		SingularAttribute<? super T1,? super T> srcAttr,
		SingularAttribute<? super T1,T2> tgtAttr,
		SingularAttribute<? super T,T3> srcAttrAttr,
		Long id) {

		// The cobrand is checked on the T3 entity reached through srcAttrAttr, using T3's own
		// cobrand attribute instead of cobrandAttr.
		return dao.getLinkedSrcCondition(
			srcAttr, id, srcAttrAttr,
			(SingularAttribute<? super T3, Long>) MetamodelHelper
			.getDomType(srcAttrAttr).getCobrandAttr(), 
			getCobrandId(), tgtAttr);
	}

	public <
		T1 extends IEntity, T2 extends IEntity, T3 extends IEntity
	> T2 getLinkedSingle(
		SingularAttribute<? super T1,? super T> srcAttr,
		SingularAttribute<? super T1,T2> tgtAttr,
		SingularAttribute<? super T,T3> srcAttrAttr,
		Long id) {

		return dao.getLinkedSingleSrcCondition(
			srcAttr, id, srcAttrAttr,
			(SingularAttribute<? super T3, Long>) MetamodelHelper
			.getDomType(srcAttrAttr).getCobrandAttr(), 
			getCobrandId(), tgtAttr);
	}

	public <	T1 extends IEntity, T2 extends IEntity, T3 extends IEntity
	> List<T2> getLinkedIsTgtCobrand(
		SingularAttribute<? super T1,? super T> srcAttr,
		SingularAttribute<? super T1,T2> tgtAttr,
		SingularAttribute<? super T2,T3> tgtAttrAttr,
		Long id) {

		// As above, but the cobrand is checked on the T3 entity reached from the target through
		// tgtAttrAttr.
		return dao.getLinkedTgtCondition(
			srcAttr, id, tgtAttr, tgtAttrAttr, (SingularAttribute<? super T3, Long>) MetamodelHelper
			.getDomType(tgtAttrAttr).getCobrandAttr(), getCobrandId());
	}

	public <	T1 extends IEntity, T2 extends IEntity, T3 extends IEntity
	> T2 getLinkedSingleIsTgtCobrand(
		SingularAttribute<? super T1,? super T> srcAttr,
		SingularAttribute<? super T1,T2> tgtAttr,
		SingularAttribute<? super T2,T3> tgtAttrAttr,
		Long id) {

		return dao.getLinkedSingleTgtCondition(
			srcAttr, id, tgtAttr, tgtAttrAttr, (SingularAttribute<? super T3, Long>) MetamodelHelper
			.getDomType(tgtAttrAttr).getCobrandAttr(), getCobrandId());
	}

	/**
	 * Returns only the returnAttr values of the cobrand's entities, not whole entities.
	 */
	public <R> List<R> get(SingularAttribute<? super T,R> returnAttr) {
		return dao.get(cobrandAttr, getCobrandId(), returnAttr);
	}

	public <R> R getSingle(SingularAttribute<? super T,R> returnAttr) {
		return dao.getSingle(cobrandAttr, getCobrandId(), returnAttr);
	}

	public <T1,R> List<R> get(
		SingularAttribute<? super T,T1> attr, T1 value,
		SingularAttribute<? super T,R> returnAttr) {

		return dao.get(
			cobrandAttr, getCobrandId(), attr, value, returnAttr);
	}

	public <T1,R> R getSingle(
		SingularAttribute<? super T,T1> attr, T1 value,
		SingularAttribute<? super T,R> returnAttr) {

		return dao.getSingle(
			cobrandAttr, getCobrandId(), attr, value, returnAttr);
	}

	private Long getCobrandId() {
		// Null when no context accessor is set; it is read on every call, so each query uses the
		// cobrand current at that moment.
		return ContextAccessorUtil.getContextAccessor() == null ? null :
			   ContextAccessorUtil.getContextAccessor().getCobrandId();
	}

}
