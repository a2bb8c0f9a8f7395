/*
 * Folds one value at a time into a running aggregate: aggregate takes the running result and the
 * next value, then sends sum and avg to sum, min and max to minMax, and count to an integer
 * increment. A null or empty running result starts the fold. A null or empty new value leaves the
 * result unchanged. For avg the running result is only the sum; the caller keeps the count and
 * later calls getAverage, which turns integer sums into BigDecimal and picks the result scale from
 * the sum's scale.
 */
package com.syvitra.framework.service.util;

import com.syvitra.framework.common.util.DateFormatUtil;
import com.syvitra.framework.runtime.shared.dao.Enums;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public abstract class AggregationUtil {
	/**
	 * implement sum, max, min, count, average. (average we need count aggregation as well).
	 */
    @SuppressWarnings("unchecked")
    public static Object aggregate(Enums.AggregateFunction f, Object current, Object o, Class<?> javaType) {
        // A null or "" running value means nothing has been folded yet: count starts at 1 for a
        // non-null new value, else 0, and every other function takes the new value as its first
        // result.
        if (current == null || "".equals(current)) {
            return f==Enums.AggregateFunction.count?o!=null?1:0:o;
        }
        // Empty strings are skipped the same as null, so they never reach the casts in sum or
        // minMax.
        if (o == null || "".equals(o))
            return current; // e.g. count of null field
        // avg folds exactly like sum; the division by the count happens later in getAverage.
        if (f==Enums.AggregateFunction.sum || f==Enums.AggregateFunction.avg) {
            return sum(o, current, javaType);
        } else {
            boolean isMin = (f==Enums.AggregateFunction.min); // else max
            if (isMin || f==Enums.AggregateFunction.max) {
                // The comparison type comes from the runtime class of the new value, not javaType,
                // so min and max also handle String and Date values that sum would reject.
                return minMax(o, current, isMin, o.getClass());
            } else if (f==Enums.AggregateFunction.count) {
                // Here current is the Integer count built by earlier steps, so each further
                // non-null value adds one.
                return o!=null?((Integer) current+1):current;
            } else {
                throw error(f);
            }
        }
    }

    private static UnsupportedOperationException error(Enums.AggregateFunction f) {
        return new UnsupportedOperationException("sjr TODO " + f.name());
    }

    /**
     * Turns the pair into a comparison sign for their type and lets the four-argument minMax
     * choose. Both values must share a class, or the cast throws ClassCastException, which is
     * printed and rethrown. A date string that fails to parse gives null.
     */
    private static Object minMax(Object o, Object current, boolean isMin, Class<?> objectClass) {
        try {
            if (objectClass == String.class) {
                return minMax(o, current, isMin, ((String) o).compareTo((String) current));
            } else if (objectClass == BigDecimal.class) {
                return minMax(o, current, isMin, ((BigDecimal) o).compareTo((BigDecimal) current));
            } else if (objectClass == Long.class) {
                // Only "less than" gives -1; equal and greater both give 0, which the chooser
                // treats alike.
                return minMax(o, current, isMin, ((Long)o < (Long)current?-1:0));
            } else if (objectClass == Integer.class) {
                return minMax(o, current, isMin, ((Integer)o < (Integer)current?-1:0));
            } else if (objectClass == Short.class) {
                return minMax(o, current, isMin, ((Short)o < (Short)current?-1:0));
            } else if (objectClass == Byte.class) {
                return minMax(o, current, isMin, ((Byte)o < (Byte)current?-1:0));
            } else if (objectClass == Date.class) {
            	if (o instanceof String) {
            		// Both strings are parsed with the shared date format, so they compare as
            		// dates rather than as text.
            		SimpleDateFormat sdf = DateFormatUtil.getDateFormat();
            		java.util.Date date1 = sdf.parse((String)o);
            		java.util.Date date2 = sdf.parse((String)current);
            		return minMax(o, current, isMin, date1.compareTo(date2));
            	} else {
            		return minMax(o, current, isMin, ((Date) o).compareTo((Date) current));
            	}
            } else {
                throw new UnsupportedOperationException("sjr TODO " + o.getClass().getName());
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw e;
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
		}
    }

    /**
     * dir < 0 means o sorts before current. Min keeps o only then, while max keeps o on ties too.
     * For example, min of o=3, current=5 gives dir=-1 and returns 3; max of o=5, current=5 gives
     * dir=0 and returns o.
     */
    private static Object minMax(Object o, Object current, boolean isMin, int dir) {
        return dir < 0 ? (isMin ? o : current) : (isMin ? current : o);
    }

    /**
     * Adds two boxed values of the type named by javaType, and both must be exactly that class or
     * the cast throws. Short and Byte sums are cast back, so they wrap on overflow: 30000 + 30000
     * as Short gives -5536. Any other type, null included, throws UnsupportedOperationException.
     */
    public static Object sum(Object o, Object current, Class<?> javaType) {
        try {
        	//o=BigDecimal current=BigDecimal javaType=BigDecimal
        	//o=Long current=Long javaType=Long
        	//o=Integer current=Integer javaType=Integer
            if (javaType == BigDecimal.class) {
                // o=BigDecimal current=BigDecimal javaType=BigDecimal
                return ((BigDecimal) current).add((BigDecimal)o);
            }
            if (javaType == Long.class) {
                return ((Long)current+((Long)o));
            }
            if (javaType == Integer.class) {
                return ((Integer)current+(Integer)o);
            }
            if (javaType == Short.class) {
                return (short) ((Short)current+(Short)o);
            }
            if (javaType == Byte.class) {
                return (byte) ((Byte)current+(Byte)o);
            }
            throw new UnsupportedOperationException("sjr TODO " + (javaType!=null?javaType.getName():"null"));
        } catch (ClassCastException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Utility to divide sum by count by group.
     * 
     * @param sum
     *            sum object
     * @param count
     *            count— always long
     * @param objectClass
     *            java type of the sum
     * @return average
     */
    public static Object getAverage(Object sum, long count, Object objectClass) {
        // A null sum gives a null average, for example when every value in the group was null.
        if (sum == null)
            return null;
        BigDecimal bd;
        if (objectClass == Long.class) {
            bd = new BigDecimal((Long) sum);
        } else if (objectClass == Integer.class) {
            bd = new BigDecimal((Integer) sum);
        } else if (objectClass == Short.class) {
            bd = new BigDecimal((Short) sum);
        } else if (objectClass == Byte.class){
            bd = new BigDecimal((Byte) sum);
        } else {
            // Any class other than the four integer wrappers must already be a BigDecimal here.
            bd = (BigDecimal) sum;
        }
        // count must be non-zero, since BigDecimal.divide throws ArithmeticException on a zero
        // divisor.
        BigDecimal divisor = new BigDecimal(count);
        // The sum's scale sets the precision, and the result is always truncated toward zero: an
        // integer sum of 10 over 4 gives 2; 10.5 (scale 1) over 4 gives 2.6250; a sum at scale 6
        // keeps 6 digits.
        if (bd.scale() == 0) {
            return bd.divide(divisor, 0, RoundingMode.DOWN);
        } else if (bd.scale() < 4) {
            return bd.divide(divisor, 4, RoundingMode.DOWN);
        } else {
            return bd.divide(divisor, bd.scale(), RoundingMode.DOWN);
        }
    }
}
