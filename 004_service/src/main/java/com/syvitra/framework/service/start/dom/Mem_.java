/*
 * This is the JPA static metamodel of Mem. It names both cobrand and cobrandId, so criteria can
 * either join through the association or filter on the raw id column.
 */
package com.syvitra.framework.service.start.dom;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Mem.class)
public class Mem_ {
    public static volatile SingularAttribute<Mem, Long> memId;
    public static volatile SingularAttribute<Mem, String> loginName;
    public static volatile SingularAttribute<Mem, Cobrand> cobrand;
    public static volatile SingularAttribute<Mem, Long> cobrandId;
}
