/*
 * Joins two singular JPA attributes into one attribute that reads as a dotted path, so steps named
 * 'customer' and 'name' give the name 'customer.name'. The declaring type comes from the first
 * step. The Java, persistent and bindable types and the id and version flags come from the last
 * step. A composed instance can serve as either step, and getAttrPath flattens such nesting back
 * into the chain of plain attributes.
 */
package com.syvitra.framework.runtime.meta;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.lang.reflect.Member;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.Bindable;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

public class SingularPathAttribute<E extends IEntity, E2 extends IEntity, T>
        implements SingularAttribute<E, T> {

    private final SingularAttribute<E, E2> attr1;
    private final SingularAttribute<E2, T> attr2;
    private final Member javaMember;

    public SingularPathAttribute(SingularAttribute<E, E2> attr1, SingularAttribute<E2, T> attr2, String derivedName) {

        this.attr1 = attr1;
        this.attr2 = attr2;

        // Resolves a public getter named 'get' plus the capitalised derivedName on the declaring
        // class, and a missing getter becomes a DAOException. This must run after attr1 is set
        // because getDeclaringType reads it.
        try {
            this.javaMember =
                getDeclaringType().getJavaType().getMethod("get" + PathNameUtil.capitalizeFirst(derivedName));

        } catch (NoSuchMethodException e) {
            throw new DAOException(e);
        }
    }

    public SingularAttribute<E, E2> getAttr1() {
        return attr1;
    }

    public SingularAttribute<E2, T> getAttr2() {
        return attr2;
    }

    public SingularAttribute<?, ?>[] getAttrPath() {

        // Recursively expands nested steps, so an instance built from a and another instance of b
        // and c yields [a, b, c].
        return (SingularAttribute<?, ?>[]) ArrayUtil.mergeArrays(SingularAttribute.class,
                attr1 instanceof SingularPathAttribute ? ((SingularPathAttribute<?, ?, ?>) attr1).getAttrPath()
                        : new SingularAttribute<?, ?>[] { attr1 },
                attr2 instanceof SingularPathAttribute ? ((SingularPathAttribute<?, ?, ?>) attr2).getAttrPath()
                        : new SingularAttribute<?, ?>[] { attr2 });
    }

    @Override
    public ManagedType<E> getDeclaringType() {
        return attr1.getDeclaringType();
    }

    @Override
    public Member getJavaMember() {
        return javaMember;
    }

    @Override
    public Class<T> getJavaType() {
        return attr2.getJavaType();
    }

    @Override
    public String getName() {
        return attr1.getName() + '.' + attr2.getName();
    }

    @Override
    public Attribute.PersistentAttributeType getPersistentAttributeType() {
        return attr2.getPersistentAttributeType();
    }

    @Override
    public boolean isAssociation() {
        // Decided by MetamodelHelper from the last step alone.
        return MetamodelHelper.isAssociation(attr2);
    }

    @Override
    public boolean isCollection() {
        // Always false, because both steps are singular attributes.
        return false;
    }

    @Override
    public Class<T> getBindableJavaType() {
        return attr2.getBindableJavaType();
    }

    @Override
    public Bindable.BindableType getBindableType() {
        return attr2.getBindableType();
    }

    @Override
    public Type<T> getType() {
        return attr2.getType();
    }

    @Override
    public boolean isId() {
        return attr2.isId();
    }

    @Override
    public boolean isOptional() {
        // The path value may be absent if either step may be null.
        return attr1.isOptional() || attr2.isOptional();
    }

    @Override
    public boolean isVersion() {
        return attr2.isVersion();
    }
}
