/*
 * Represents an attribute whose value comes from calling a method on the parent's Java class, with
 * other attributes as the arguments. initSelected resolves the argument paths to selected
 * attribute nodes and takes the parameter types from their getters. It then finds the method and
 * uses its return type as the node's type, so it must run before getValue. The query selects only
 * the argument nodes, and getValue picks their values out of a result row and invokes the method.
 */
package com.syvitra.framework.runtime.dom.tree;

import com.syvitra.framework.runtime.annotation.Derived;
import com.syvitra.framework.runtime.annotation.DerivedAttribute;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.DAORequestValidator;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Objects;

import javax.persistence.metamodel.Attribute;

public class DerivedAttributeNode extends AttributeNode {
    /**
     * The name of the method to call; it is looked up with the return types of the argument
     * getters as its parameter types.
     */
    public final String derivedAttributeGetterName;
    /**
     * Either a DerivedAttribute or a Derived annotation; its arguments() list the argument paths.
     */
    public final Annotation derivedAnnotation;
    private Method getter;
    private AttributeNode[] argumentNodes;

    public DerivedAttributeNode(String name, DOMNode parent, Attribute<?, ?> attribute, String derivedAttributeGetterName, Annotation derivedAnnotation, boolean isSelect) {
        super(name, parent, attribute, isSelect, false);
        this.derivedAttributeGetterName = derivedAttributeGetterName;
        this.derivedAnnotation = derivedAnnotation;
    }

    public DerivedAttributeNode(String name, DOMNode parent, Class<?> javaType, String derivedAttributeGetterName, Annotation derivedAnnotation,
            boolean isSelect) {
        super(name, parent, javaType, isSelect);
        this.derivedAttributeGetterName = derivedAttributeGetterName;
        this.derivedAnnotation = derivedAnnotation;
    }

    @Override
    public void initSelected(int index, Object f, QueryBuilder qb) {
        super.initSelected(index, f, qb);
        final String[] argumentNames =
                derivedAnnotation instanceof DerivedAttribute ? ((DerivedAttribute) derivedAnnotation).arguments() : ((Derived) derivedAnnotation).arguments();
        argumentNodes = new AttributeNode[argumentNames.length];
        Class<?>[] arguments = new Class[argumentNames.length];
        int i = 0;

        for (String argumentName : argumentNames) {
            // Argument paths are resolved from this node's parent, as selected nodes with errors
            // raised; each must end at an attribute node.
            AttributeNode node = (AttributeNode) qb.getNodeFactory().createNodePath(argumentName, parent, true, false, qb.isInsertOmitted(), true);
            Method argumentGetter = getArgumentGetter(node);
            argumentNodes[i] = node;
            arguments[i++] = argumentGetter.getReturnType();
        }

        getter = getGetter(arguments);
        // The node's type is only known here, once the method has been found.
        this.javaType = getter.getReturnType();
    }

    /**
     * Finds the public no-argument getter of the argument on its parent's class; its return type
     * becomes one parameter type of the derived method.
     */
    private static Method getArgumentGetter(AttributeNode node) {
        String getterName = ReflectionUtil.getGetterName(node.getName());

        try {
            return node.getParent().getJavaType().getMethod(getterName);
        } catch (NoSuchMethodException e) {
            DAORequestValidator.assertMethod(node.getCanonicalTypeName(), getterName, null);
        }

        return null;
    }

    private Method getGetter(Class<?>[] arguments) {
        Class<?> clazz = parent.javaType;

        try {
            return clazz.getMethod(derivedAttributeGetterName, arguments);
        } catch (NoSuchMethodException e) {
            DAORequestValidator.assertMethod(MetamodelHelper.getDomObjectName(clazz), derivedAttributeGetterName, arguments);
        }

        return null;
    }

    @Override
    public DOMNode[] getSelectedQueryNodes() {
        // The query selects the arguments rather than the derived value itself.
        return argumentNodes;
    }

    @Override
    public String getValue(Object values, boolean isSingleElement) {
        // A single bare value is accepted only when there is exactly one argument; otherwise
        // values must be an Object[] row.
        isSingleElement &= argumentNodes.length == 1;

        try {
            // invoke is called with a null receiver, so the method must be static. A null result
            // stays null rather than becoming the string "null", and any failure is rethrown as a
            // DAOException that carries only the message.
            return Objects.toString(getter.invoke(null, getArguments(values, isSingleElement)), null);
        } catch (Exception e) {
            throw new DAOException(e.getMessage());
        }
    }

    private Object[] getArguments(Object values, boolean isSingleElement) {
        Object[] arguments = new Object[argumentNodes.length];
        setArguments(arguments, isSingleElement ? new Object[] {values} : (Object[]) values);
        return arguments;
    }

    private void setArguments(Object[] arguments, Object[] values) {
        int n = argumentNodes.length;

        for (int i = 0; i < n; ++i) {
            // Each argument is read at its node's select index; for example, arguments price and
            // quantity selected at 2 and 5 take values[2] and values[5].
            arguments[i] = values[argumentNodes[i].getSelectIndex()];
        }
    }
}
