package com.syvitra.framework.runtime.util;

import com.syvitra.framework.runtime.annotation.AttributeSet;
import com.syvitra.framework.runtime.annotation.AttributeSets;
import com.syvitra.framework.runtime.annotation.Derived;
import com.syvitra.framework.runtime.annotation.DerivedAttribute;
import com.syvitra.framework.runtime.annotation.DerivedAttributes;
import com.syvitra.framework.runtime.dao.DAOException;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * This class provides utility methods for reflection; all failures are thrown as unchecked exceptions.
 *
 */
public abstract class ReflectionUtil {

    /** the result of invokeStatic(false, ...) when the invocation failed */
    public static final Object ERROR = new Object();

    /**
     * A method along with the names of its returned values and whether its name is overloaded.
     *
     */
    public static class MethodDef {
        private final Method method;
        private final String[] returnNames;
        /**
         * This is set only by createMethodDefs, when a second public method of the same name turns
         * up. The kept Method is then whichever one getMethods listed first, and that order is
         * unspecified.
         */
        private boolean isOverloaded;

        MethodDef(Method method) {
            this.method = method;
            Derived derived = method.getAnnotation(Derived.class);
            // This is null, not an empty array, when the method has no @Derived.
            this.returnNames = derived != null ? derived.returns() : null;
        }

        public Method getMethod() {
            return method;
        }

        /** Returns the names of the returned values (@Derived returns) or null. */
        public String[] getReturnNames() {
            return returnNames;
        }

        public boolean isOverloaded() {
            return isOverloaded;
        }
    }

    /**
     * A method call usable as a map key.
     *
     */
    public static class MethodCall {
        private final Method method;
        private final Object[] args;

        public MethodCall(Method method, Object[] args) {
            this.method = method;
            // The array is held, not copied. Changing it after using the call as a map key loses
            // the entry.
            this.args = args;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof MethodCall)) {
                return false;
            }
            MethodCall other = (MethodCall) o;
            // deepEquals and deepHashCode compare nested arrays by content, so calls with equal
            // array arguments are the same key. Both must keep using the same fields.
            return method.equals(other.method) && Arrays.deepEquals(args, other.args);
        }

        @Override
        public int hashCode() {
            return 31 * method.hashCode() + Arrays.deepHashCode(args);
        }
    }

    /*
     * Methods...
     */
    public static Method getMethod(Class<?> javaType, String methodName, Class<?>... paramTypes) {
        return getMethod(javaType, methodName, true, paramTypes);
    }

    /**
     * Returns the public (possibly inherited) or else declared method of the given class or its superclasses.
     * @param isExceptionWhenNotFound when false, null is returned for a missing method
     */
    public static Method getMethod(Class<?> javaType, String methodName, boolean isExceptionWhenNotFound,
                                   Class<?>... paramTypes) {
        try {
            // The public lookup covers inherited and interface methods. The fallback finds
            // non-public ones declared along the superclass chain, where the nearest class wins.
            return javaType.getMethod(methodName, paramTypes);
        } catch (NoSuchMethodException e) {
            for (Class<?> c = javaType; c != null; c = c.getSuperclass()) {
                try {
                    return setAccessible(c.getDeclaredMethod(methodName, paramTypes));
                } catch (NoSuchMethodException e2) {
                    // try the superclass
                }
            }
            if (isExceptionWhenNotFound) {
                // The wrapped exception is the one from the public lookup.
                throw new DAOException(e);
            }
            return null;
        }
    }

    /**
     * Returns the setter matching the given getter (getX or isX -> setX taking the getter's return type).
     */
    public static Method getSetter(Class<?> javaType, Method getter) {
        String name = getter.getName();
        // "isX" gives "X"; any other name loses its first three characters ("getX" gives "X"). The
        // setter must take exactly the getter's return type, so boolean and Boolean do not match,
        // and a missing setter throws DAOException.
        String propertyName = name.substring(name.startsWith("is") ? 2 : 3);
        return getMethod(javaType, "set" + propertyName, getter.getReturnType());
    }

    public static String getGetterName(String attrName) {
        return "get" + PathNameUtil.capitalizeFirst(attrName);
    }

    public static String getSetterName(String attrName) {
        return "set" + PathNameUtil.capitalizeFirst(attrName);
    }

    /** Returns "DeclaringClass.methodName" (callers append the parameters). */
    public static String methodToString(Method method) {
        // This uses the simple name of the declaring class, so an inherited method shows its
        // superclass, e.g. "Base.getId".
        return method.getDeclaringClass().getSimpleName() + "." + method.getName();
    }

    /**
     * Returns the definitions by name of the public (non-)static methods of the given class,
     * except those declared by Object and those named in ignoreMethodNames (may be null).
     */
    public static Map<String, MethodDef> createMethodDefs(Class<?> javaType, boolean isStatic, Set<String> ignoreMethodNames) {
        // A null class gives null rather than an empty map.
        if (javaType == null) {
            return null;
        }
        Map<String, MethodDef> methodDefsByName = new HashMap<String, MethodDef>();
        for (Method method : javaType.getMethods()) {
            String name = method.getName();
            // Bridge and synthetic methods are skipped, so a generic or covariant override is not
            // counted as an overload of itself.
            if (Modifier.isStatic(method.getModifiers()) != isStatic || method.getDeclaringClass() == Object.class
                || method.isBridge() || method.isSynthetic()
                || (ignoreMethodNames != null && ignoreMethodNames.contains(name))) {
                continue;
            }
            MethodDef methodDef = methodDefsByName.get(name);
            if (methodDef != null) {
                methodDef.isOverloaded = true;
            } else {
                // Only the first method of each name is kept and made accessible.
                methodDefsByName.put(name, new MethodDef(setAccessible(method)));
            }
        }
        return methodDefsByName;
    }

    /*
     * Invocations...
     */
    public static Object invokeGetter(Method getter, Object target, Object... args) {
        return invokeMethod(getter, target, args);
    }

    public static void invokeSetter(Method setter, Object target, Object value) {
        invokeMethod(setter, target, value);
    }

    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            // toUnchecked unwraps InvocationTargetException, so callers see the invoked method's
            // own RuntimeException.
            throw toUnchecked(e);
        }
    }

    /** Invokes a static method; answers null when there is no method (an optional one that was not found). */
    public static Object invokeStatic(Method method, Object... args) {
        // A method that returns null also gives null, so the result cannot tell it from a missing
        // method.
        return method != null ? invokeMethod(method, null, args) : null;
    }

    /**
     * Invokes a static method.
     * @param isExceptionOnError when false, ERROR is returned on failure
     */
    public static Object invokeStatic(boolean isExceptionOnError, Method method, Object... args) {
        try {
            // An Error thrown by the invoked method arrives wrapped in InvocationTargetException.
            // It is rethrown when isExceptionOnError is true, and reported as ERROR otherwise.
            return method.invoke(null, args);
        } catch (Exception e) {
            if (isExceptionOnError) {
                throw toUnchecked(e);
            }
            // ERROR is a unique object, so callers must test with ==.
            return ERROR;
        }
    }

    public static <T> T createInstance(Class<T> javaType) {
        try {
            // This needs a no-argument constructor of any visibility. Without one,
            // NoSuchMethodException is wrapped in DAOException.
            Constructor<T> constructor = javaType.getDeclaredConstructor();
            return setAccessible(constructor).newInstance();
        } catch (Exception e) {
            throw toUnchecked(e);
        }
    }

    /*
     * Fields...
     */
    public static Field getField(Class<?> javaType, String fieldName) {
        return getField(javaType, fieldName, true);
    }

    /**
     * Returns the field declared by the given class or its superclasses.
     * @param isExceptionWhenNotFound when false, null is returned for a missing field
     */
    public static Field getField(Class<?> javaType, String fieldName, boolean isExceptionWhenNotFound) {
        // Fields of any visibility are searched from javaType upward, so a subclass field hides a
        // same-named one above it. Interface constants are not searched.
        for (Class<?> c = javaType; c != null; c = c.getSuperclass()) {
            try {
                return setAccessible(c.getDeclaredField(fieldName));
            } catch (NoSuchFieldException e) {
                // try the superclass
            }
        }
        if (isExceptionWhenNotFound) {
            // The message names the class the search started at.
            throw new DAOException(new NoSuchFieldException(javaType.getName() + "." + fieldName));
        }
        return null;
    }

    public static Object getStaticFieldValue(Field field) {
        try {
            // The target is null, so the field must be static; for an instance field, Field.get
            // throws NullPointerException rather than DAOException.
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new DAOException(e);
        }
    }

    public static void setStaticFieldValue(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (IllegalAccessException e) {
            throw new DAOException(e);
        }
    }

    /*
     * Annotations...
     */
    /**
     * Returns the @Derived annotation of the (static) getter of the attribute or else the
     * type level @DerivedAttribute of that name, or null.
     */
    public static Annotation getDerivedAnnotation(String attrName, Class<?> javaType) {
        String getterName = getGetterName(attrName);
        // Only public methods are searched, and only a "get" name is built, so an "is" getter is
        // not found here.
        for (Method method : javaType.getMethods()) {
            if (method.getName().equals(getterName) && method.isAnnotationPresent(Derived.class)) {
                return method.getAnnotation(Derived.class);
            }
        }
        // A @DerivedAttributes container replaces the single @DerivedAttribute on the same class.
        // The search runs from javaType upward, so a subclass annotation wins. The one-element
        // array may hold null, which the loop skips.
        for (Class<?> c = javaType; c != null; c = c.getSuperclass()) {
            DerivedAttributes derivedAttributes = c.getAnnotation(DerivedAttributes.class);
            DerivedAttribute[] candidates = derivedAttributes != null
                                            ? derivedAttributes.value()
                                            : new DerivedAttribute[] { c.getAnnotation(DerivedAttribute.class) };
            for (DerivedAttribute derivedAttribute : candidates) {
                if (derivedAttribute != null && derivedAttribute.name().equals(attrName)) {
                    return derivedAttribute;
                }
            }
        }
        return null;
    }

    /**
     * Returns the type level @AttributeSet of the given name, or null.
     */
    public static Annotation getAttributeSetAnnotation(String attrName, Class<?> javaType) {
        // This uses the same lookup order and container rule as getDerivedAnnotation.
        for (Class<?> c = javaType; c != null; c = c.getSuperclass()) {
            AttributeSets attributeSets = c.getAnnotation(AttributeSets.class);
            AttributeSet[] candidates = attributeSets != null
                                        ? attributeSets.value()
                                        : new AttributeSet[] { c.getAnnotation(AttributeSet.class) };
            for (AttributeSet attributeSet : candidates) {
                if (attributeSet != null && attributeSet.name().equals(attrName)) {
                    return attributeSet;
                }
            }
        }
        return null;
    }

    /*
     * Arrays...
     */
    /**
     * Returns an array of the given element type holding the elements of the given array,
     * String elements being parsed as values of the given simple type.
     */
    public static Object convertArray(Object array, Class<?> elementType, SimpleTypeUtil.SimpleType simpleType) {
        // array may be a primitive or object array; anything else makes Array.getLength throw
        // IllegalArgumentException. For a primitive elementType, Array.set unwraps the value, so a
        // null element fails there.
        int n = Array.getLength(array);
        Object result = Array.newInstance(elementType, n);
        for (int i = 0; i < n; i++) {
            Object element = Array.get(array, i);
            // Elements that are not Strings are stored unconverted.
            Array.set(result, i, element instanceof String ? SimpleTypeUtil.parseSimpleTypeValue(simpleType, (String) element) : element);
        }
        return result;
    }

    /*
     * Helpers...
     */
    private static <A extends AccessibleObject> A setAccessible(A member) {
        try {
            // When this fails, a later invoke or get may throw IllegalAccessException, which
            // callers receive as DAOException.
            member.setAccessible(true);
        } catch (RuntimeException e) {
            // not opened to this module: use as it is
        }
        return member;
    }

    private static RuntimeException toUnchecked(Exception e) {
        // A RuntimeException passes through unchanged. An Error is thrown right here rather than
        // returned. Any checked exception, IllegalAccessException included, is wrapped in
        // DAOException.
        Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new DAOException(cause);
    }
}
