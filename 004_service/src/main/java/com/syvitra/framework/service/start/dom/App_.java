/*
 * This is the JPA static metamodel of App. The persistence provider fills these fields, and
 * queries use them to name App's attributes with their types checked.
 */
package com.syvitra.framework.service.start.dom;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(App.class)
public class App_ {
    public static volatile SingularAttribute<App, Long> appId;
    public static volatile SingularAttribute<App, String> name;
}
