/*
 * Produces paged SQL by delegating to a SQLUnionizer, and maps boxed Java types to their
 * primitives. ParamBinding is an immutable parameter descriptor holding its value, category and
 * index. It also carries the reflected parser and setter methods, and uses the parser to convert
 * values that arrive from outside.
 */
package com.syvitra.framework.service.sql;

import com.syvitra.framework.runtime.dao.Params;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.ConverterHelper;
import com.syvitra.framework.service.sqltojson.SQLToJSONExecutor;
import com.syvitra.framework.service.sqltojsonbuild.SQLUnionizer;

import java.lang.reflect.Method;

public class SQLBinding {

	public SQLUnionizer unionizer;

	public final String getSQL(int skip, int top, SQLToJSONExecutor executor, Object[][] externalParams) {
		return unionizer.getSQL(skip, top, false, executor, externalParams);
	}

	/**
	 * Maps Long, Boolean, Integer, Float and Double to their primitive types, e.g. Integer.class
	 * gives int.class. Any other type, Short and Byte included, is returned unchanged.
	 */
	public final static Class<?> getUseJavaType(Class<?> javaType) {
		return javaType == Long.class ? long.class : javaType == Boolean.class ? boolean.class : javaType == Integer.class ? int.class 
			: javaType == Float.class ? float.class : javaType == Double.class ? double.class : javaType;
	}

	public final static class ParamBinding {
		public final String name;
		public final Object value;
		public final Method parser;
		public final Method setter;
		public final Params.ParamCategory category;
		public final int iParam;

		public ParamBinding(String name, Method parser, Method setter, Object value, Params.ParamCategory category, int iParam) {
			this.name = name;
			this.value = value;
			this.parser = parser;
			this.setter = setter;
			this.category = category;
			this.iParam = iParam;
		}

		/**
		 * Normalizes the value through Params first. If a parser exists and the value is non-null,
		 * the parser is invoked statically. A String is first prepared against the parser's
		 * declaring class through ConverterHelper.
		 */
		public Object convertExternalParamValue(Object value) {
			value = Params.convertExternalParmLikeValue(value, true);
			if (parser != null && value != null) {
				return ReflectionUtil.invokeStatic(parser, new Object[] { value.getClass() == String.class ? ConverterHelper.prepareEnumValue((String) value, parser.getDeclaringClass()) : value });
			}
			return value;
		}

	}
}
