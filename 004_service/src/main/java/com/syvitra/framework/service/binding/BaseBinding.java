package com.syvitra.framework.service.binding;

import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

/**
 * Base binding holding a target and an optional converter.
 */
public class BaseBinding {
	
    /** The Constant TOTAL. */
    public static final String TOTAL = "TOTAL";

    /** The Constant ALL. */
    public static final String ALL = "ALL";

    public String target;

    /** The converter. */
    public Method converter;

    /** The java type parameter. */
    public Class<?> converterJavaTypeParm;

    // ***********************************************************************
    // * Constructors
    // ***********************************************************************

    /**
     * Constructor with a target only.
     * 
     * @param target
     *            the target
     */
    public BaseBinding(String target) {
        this.target = target;
    }

    /**
     * Default Constructor.
     */
    public BaseBinding() {
        // Target and converter stay null here, so convert returns every value unchanged until the
        // fields are assigned.
        ;
    }

    /**
     * Constructor containing a Converter and java Type parameter used to
     * convert values.
     * 
     * @param target
     *            the target
     * @param converter
     *            the converter
     * @param converterJavaTypeParm
     *            the converter java type parm
     */
    public BaseBinding(String target, Method converter,
            Class<?> converterJavaTypeParm) {

        this.target = target;
        this.converter = converter;
        this.converterJavaTypeParm = converterJavaTypeParm;
    }

    /**
     * Using the converter this will convert an attribute to the target type.
     * 
     * @param value
     *            the value
     * @return the object
     */
    public Object convert(Object value) {

        // A null converter or a null value passes the value through unchanged. Otherwise the
        // converter is invoked as a static method with the value as its only argument, so it must
        // be static and take exactly one parameter.
        return converter == null || value == null ? value :
			ReflectionUtil.invokeStatic(converter, new Object[] { value });
    }

}
