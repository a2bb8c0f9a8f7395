/*
 * Declares an extension bound to one IDomObject type. It is first given its parent with a
 * DataAccessor and Criteria, then initialized with the DOM object. After that it answers lookups
 * of related entities: by class, by an attribute matched against a reference value, or as one
 * attribute's values. It also reports whether it is cacheable.
 */
package com.syvitra.framework.service.shared.domx;

import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.shared.dom.IDomObject;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.shared.dom.INotDerivedEntity;
import com.syvitra.framework.service.dao.DataAccessor;

import java.util.List;

import javax.persistence.metamodel.SingularAttribute;

public interface IDomExt<E extends IDomObject>  {
	
	public void initParent(Object parent,DataAccessor dataAccessor,Criteria criteria,boolean override);
	
	/** Initialize before usage */
	public void init(E dom,Object parent);

	public boolean isCacheable();
	
	public <E1 extends IEntity> List<E1> get(Class<E1> clazz);
	
	public <E1 extends INotDerivedEntity,E2> List<E1> get(SingularAttribute<E1, E2> a,E2 ref);
	
	public <E1 extends IEntity> E1 getSingle(Class<E1> clazz);
	
	public <E1 extends INotDerivedEntity,E2> E1 getSingle(SingularAttribute<E1,E2> a,E2 ref);
	
	public <E1 extends INotDerivedEntity,R> List<R> get(SingularAttribute<E1, R> a);

}
