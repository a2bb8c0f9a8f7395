/*
 * Copies values between a value object's public fields and a name-to-value map by reflection:
 * createFromFields builds an instance and sets each entry on the public field of that name, and
 * getFieldsForMarshalling reads every public field back into a map. Reflection failures surface as
 * DAOException.
 */
package com.syvitra.framework.runtime.base.value;

import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public abstract class ValueBase implements Serializable {

	public static <V extends ValueBase> V createFromFields(
		Class<V> valueClazz, Map<?,?> fields) {

		V instance = ReflectionUtil.createInstance(valueClazz);

		for (Map.Entry<?,?> field : fields.entrySet()) {
			try {
				// Keys must be Strings naming public fields of valueClazz or its supertypes; any
				// other key type fails with ClassCastException.
				valueClazz
					.getField((String) field.getKey())
					.set(instance, field.getValue());
			}
			catch (NoSuchFieldException e) {
				throw new DAOException(e);
			}
			catch (IllegalAccessException e) {
				throw new DAOException(e);
			}
		}

		return instance;
	}

	public Map<String,Object> getFieldsForMarshalling() {

		Map<String,Object> fields =
			new HashMap<String,Object>(getClass().getFields().length);

		for (Field field : getClass().getFields()) {
			Object value;

			try {
				value = field.get(this);
			}
			catch (IllegalAccessException e) {
				throw new DAOException(e);
			}

			// Empty arrays are marshalled as null, e.g. a zero-length String[] gives null.
			if (value != null && field.getType().isArray() &&
				Array.getLength(value) == 0) {

				value = null;
			}

			fields.put(field.getName(), value);
		}

		return fields;
	}

	protected static int bitMask(int bit)
	{
		return 1 << bit;
	}

}
