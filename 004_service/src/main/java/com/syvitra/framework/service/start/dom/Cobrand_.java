/*
 * This is the JPA static metamodel of Cobrand. Criteria and cached getters, such as Cobrand_.name,
 * use its fields to name attributes in a type-checked way.
 */
package com.syvitra.framework.service.start.dom;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Cobrand.class)
public class Cobrand_ {
    public static volatile SingularAttribute<Cobrand, Long> cobrandId;
    public static volatile SingularAttribute<Cobrand, String> name;
}
