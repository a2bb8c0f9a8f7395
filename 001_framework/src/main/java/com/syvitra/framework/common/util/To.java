/*
 * Converts values between Java types through static methods only; the abstract class is never
 * instantiated. toType picks a branch from the requested class and the value's runtime class, and
 * falls back to parseDate for date targets. fromString is a smaller string-only dispatcher. Both
 * share parseDate, which applies the DateFormatUtil patterns through Commons Lang DateUtils. The
 * many overloads are named after the target type: lower-case names return primitives and map null
 * to zero or false, while most capitalised names return wrappers that keep null as null. The Blob
 * and Clob helpers either delegate to DBUtil or read through JDBC.
 */
package com.syvitra.framework.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;

import javax.sql.rowset.serial.SerialBlob;

import org.apache.commons.lang.time.DateUtils;

/**
 * Conversions between Java types. Some conversions require a certain format of the object to be converted and every format has its own
 * method.
 */
public abstract class To {

	/**
	 * 
	 * @param toType     Java type which the given parameter value should be converted to
	 * @param value      parameter value
	 * @param isSqlDateAsUtilDate - for obtaining typesafe object values from ResultSet column values 
	 *                   if true then java.sql.Date is converted to java.util.Date and not java.sql.Date
	 * @return           object value which matches the given Java parameter type
	 * @throws IllegalArgumentException
	 */
	public static Object toType (Class<?> toType, Object value, boolean isSqlDateAsUtilDate) {
		
		// A null value passes through whatever the target is, and an Object target accepts any
		// value unchanged, so neither case can throw.
		if (value==null || toType==Object.class)
			return value;

		// Branches below compare this runtime class by identity, so a subclass of a listed source
		// type matches none of them.
		Class<?> valueType = value.getClass();
		
		// The case-insensitive simple-name test lets a boxed value pass unchanged for its
		// primitive target where the names differ only in case, e.g. Long for long.class or Double
		// for double.class. It does not do so for Integer and int, or Character and char. It also
		// matches same-named classes from different packages, so a java.util.Date value asked for
		// as java.sql.Date comes back as the original object.
		if (toType==valueType || toType.getSimpleName().equalsIgnoreCase(valueType.getSimpleName()))
			return value;
		
		// Strings go through Long.parseLong, so "12.0", "" or " 5" raise NumberFormatException.
		// Integer and Short widen exactly.
		if (toType==Long.class || toType==Long.TYPE) {
			if (valueType==String.class) 
				return Long.parseLong((String) value);

			if (valueType==Integer.class) 
				return Long.valueOf((Integer) value);

			if (valueType==Short.class) 
				return Long.valueOf((Short) value);
		}
		else 
		if (toType==Integer.class || toType==Integer.TYPE) {
			if (valueType==String.class) 
				return Integer.parseInt((String) value);
			
			if (valueType==Short.class) 
				return Integer.valueOf((Short) value);

			// Math.toIntExact throws ArithmeticException outside the int range, e.g. 3000000000L,
			// instead of wrapping the value around.
			if (valueType==Long.class) 
				return Math.toIntExact((Long) value);
		}
		else 
		if (toType==Long.class || toType==Long.TYPE) {
			if (valueType==String.class) 
				return Long.parseLong((String) value);
			
			if (valueType==Integer.class) 
				return Long.valueOf((Integer) value);
			
			if (valueType==Short.class) 
				return Long.valueOf((Short) value);
		}
		else 
		if (toType==Float.class || toType==Float.TYPE) {
			if (valueType==String.class) 
				return Float.parseFloat((String) value);		
			
			if (valueType==Short.class) 
				return Float.valueOf((Short) value);		
			
			if (valueType==Integer.class) 
				return Float.valueOf((Integer) value);
			
			if (valueType==Long.class) 
				return Float.valueOf((Long) value);

			// floatValue rounds to the nearest float; doubles beyond the float range become
			// Infinity rather than throwing.
			if (valueType==Double.class) 
				return Float.valueOf(((Double) value).floatValue());
		}
		else 
		if (toType==Double.class || toType==Double.TYPE) {
			if (valueType==String.class) 
				return Double.parseDouble((String) value);
			
			if (valueType==Short.class) 
				return Double.valueOf((Short) value);
			
			if (valueType==Integer.class) 
				return Double.valueOf((Integer) value);
			
			if (valueType==Long.class) 
				return Double.valueOf((Long) value);
			
			if (valueType==Float.class) 
				return Double.valueOf((Float) value);
		}
		else 
		if (toType==BigDecimal.class) {
			if (valueType==String.class)
				return new BigDecimal((String) value);
			else			
			if (valueType==Short.class)
				return new BigDecimal((Short) value);
			else
			if (valueType==Integer.class)
				return new BigDecimal((Integer) value);
			else
			if (valueType==Long.class)
				return new BigDecimal((Long) value);
			else
			if (valueType==Float.class)
				return new BigDecimal(String.valueOf((Float) value));
			else
			if (valueType==Double.class)
				return BigDecimal.valueOf((Double) value);
		}
		else		
		if (!isSqlDateAsUtilDate && toType==Date.class && valueType==String.class)
			return new Date( parseDate((String) value).getTime());
		else
		if (java.util.Date.class.isAssignableFrom(toType) && valueType==String.class)
			return parseDate( (String) value );
		else
		if ((toType==boolean.class || toType==Boolean.class) && valueType==String.class) 
			return Boolean.parseBoolean( (String) value );
		else
			throw new IllegalArgumentException("Value type ["+valueType.getSimpleName()+"] doesn't match parameter type ["+toType.getSimpleName()+"]");
		
		// Reached only when a numeric target branch found no matching source type. The value is
		// then returned unconverted: toType(Integer.class, 2.5d, false) returns the Double 2.5
		// rather than throwing.
		return value;
	}

	/**
	 * Converts a string to an instance of the given Java type.
	 * 
	 * @param value String to convert
	 * @param javaType Java type to convert to
	 * @return instance of type
	 */
	public static Object fromString(final String value, final Class<?> javaType) {
		// Only ClassCastException is intercepted. NumberFormatException from the parsers and
		// RuntimeException from parseDate reach the caller directly.
		try {
			// Only the exact wrapper classes listed here are recognised; primitive class objects
			// such as long.class do not match any branch.
			if (javaType == BigDecimal.class) return new BigDecimal(value);
			if (javaType == Long.class) return Long.valueOf(value);
			if (javaType == Integer.class) return Integer.valueOf(value);
			if (javaType == Short.class) return Short.valueOf(value);
			// Byte.valueOf accepts only -128 to 127, so "200" throws NumberFormatException.
			if (javaType == Byte.class) return Byte.valueOf(value);
			// Returns the java.util.Date produced by parseDate itself; Date_ is the method that
			// wraps the parsed time in java.sql.Date.
			if (javaType == Date.class) return parseDate( value );
	
			throw new UnsupportedOperationException("sjr TODO " + (javaType != null ? javaType.getName() : "null"));
		} catch (ClassCastException e) {
			// The stack trace goes to standard error and the same exception is rethrown, so
			// callers still see it.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Uses the shared pattern list, so every no-pattern caller in this class (toType, fromString,
	 * Date_) accepts exactly the same date formats.
	 */
	public static java.util.Date parseDate(final String date) { return parseDate(date, DateFormatUtil.DATE_FORMAT_PATTERNS); }
	
	public static java.util.Date parseDate(final String date, final String[] dateFormatPatterns) {
		// Null and "" both yield null, so callers that dereference the result must test it first.
		// A blank " " is not empty and goes on to parsing.
		if (date==null || date.isEmpty())
			return null;
		
		try {
			// DateUtils.parseDate tries the given patterns in turn, returns the first successful
			// parse, and throws ParseException if none fits.
			return DateUtils.parseDate(date, dateFormatPatterns);
		} catch (ParseException e) {
			// Rethrown as an unchecked exception so the parse methods need no throws clause; only
			// the message text is carried over.
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/****** Java Types ******/
	// @formatter:off
	public static boolean   boolean_(final boolean value)   { return value; }
	/**
	 * Null wrappers count as false and any non-zero value as true, so a boolean is always
	 * produced.
	 */
	public static boolean   boolean_(final Boolean value)   { return (value!=null) ? value : false; }
	public static boolean   boolean_(final byte value)      { return value==0 ? false : true; }
	public static boolean   boolean_(final Byte value)      { return value==null||value==0 ? false : true; }
	public static boolean   boolean_(final char value)      { return value==0 ? false : true; }
	public static boolean   boolean_(final Character value) { return value==null||value==0 ? false : true; }
	public static boolean   boolean_(final short value)     { return value==0 ? false : true; }
	public static boolean   boolean_(final Short value)     { return value==null||value==0 ? false : true; }
	public static boolean   boolean_(final int value)       { return value==0 ? false : true; }
	/**
	 * Several overloads declare a Boolean return, but the expression never yields null, so callers
	 * can unbox without a check.
	 */
	public static Boolean   boolean_(final Integer value)   { return value==null||value==0 ? false : true; }
	public static boolean   boolean_(final long value)      { return value==0 ? false : true; }
	public static Boolean   boolean_(final Long value)      { return value==null||value==0 ? false : true; }
	/**
	 * Compares against zero exactly: -0.0 gives false, 0.0001 gives true, and NaN gives true
	 * because NaN is never equal to 0.
	 */
	public static boolean   boolean_(final double value)    { return value==0 ? false : true; }
	public static Boolean   boolean_(final Double value)    { return value==null||value==0 ? false : true; }
	/**
	 * signum ignores scale, so 0.00 counts as false; an equals test against BigDecimal.ZERO would
	 * not match 0.00.
	 */
	public static Boolean   boolean_(final BigDecimal value){ return value==null||value.signum()==0 ? false : true; }
	/**
	 * Null gives false; otherwise only "true", ignoring case, gives true.
	 */
	public static Boolean   boolean_(final String value)    { return value==null ? false : Boolean.parseBoolean(value); }
	public static Boolean   boolean_()                      {return false; }
	
	/**
	 * Narrowing casts in this group keep the low 8 bits: 200 becomes -56 and 300 becomes 44.
	 */
	public static byte 	    byte_(final byte value) 	      { return value; }
	public static byte 	    byte_(final Byte value)	      { return value==null ? (byte) 0 : value; }
	public static byte 	    byte_(final boolean value)      { return value ? (byte) 1 : (byte) 0; }
	public static byte 	    byte_(final Boolean value)      { return value!=null && value ? (byte) 1 : (byte) 0; }
	public static byte 	    byte_(final short value) 	      { return (byte) value; }
	public static byte 	    byte_(final Short value)	      { return (value==null) ? (byte) 0 : value.byteValue(); }
	public static byte 	    byte_(final int value) 	      { return (byte) value; }
	public static byte 	    byte_(final Integer value)	      { return (value==null) ? (byte) 0 : value.byteValue(); }
	public static byte 	    byte_(final long value) 	      { return (byte) value; }
	public static byte 	    byte_(final Long value)	      { return (value==null) ? (byte) 0 : (byte) value.longValue(); }
	/**
	 * A double is cast to int first and then to byte: 300.7 becomes 300 and then 44, NaN becomes
	 * 0.
	 */
	public static byte 	    byte_(final double value)       { return (byte) value; }
	public static byte 	    byte_(final Double value)	      { return (value==null) ? (byte) 0 : (byte) value.doubleValue(); }
	/**
	 * byteValue drops the fraction and keeps the low 8 bits of the int part, so 257.9 gives 1.
	 */
	public static byte 	    byte_(final BigDecimal value)	  { return (value==null) ? (byte) 0 : value.byteValue(); } 
	/**
	 * Byte.parseByte rejects text outside -128..127 and anything non-numeric with
	 * NumberFormatException.
	 */
	public static byte 	    byte_(final String value)	      { return (value==null) ? (byte) 0 : Byte.parseByte(value); }
	/**
	 * Reads the whole Blob in one call; the long length is narrowed through int_. SQLException is
	 * rethrown wrapped, with the original as cause.
	 */
	public static byte[] 	  byte_(final Blob value) 	      { 
		 // Blob positions start at 1
		 try { return (value == null) ? null : value.getBytes(1, int_(value.length())); }
		 catch (SQLException e) { throw new RuntimeException(e);
	  }
	}	
	/**
	 * The no-argument overloads in each group return that group's default: zero for primitives
	 * and, in most wrapper groups, null.
	 */
	public static byte 	    byte_() 		                    { return (byte) 0; }
	
	/**
	 * SerialBlob holds the bytes in memory. Any exception from construction is rethrown as a
	 * RuntimeException carrying the original as cause.
	 */
	public static Blob 	    Blob_(final byte[] value)      { try { return new SerialBlob(value); } catch (Exception e) { throw new RuntimeException(e); } }
	public static Blob 	    Blob_(final String value)      { return DBUtil.stringToBlob(value); }
	/**
	 * Returns null so callers can request an empty Blob with the same naming style as the other
	 * defaults.
	 */
	public static Blob      Blob_() { return null; }
	
	public static char 	    char_(final char value)         { return value; }
	public static char 	    char_(final Character value)    { return value==null ? (char) 0 : value; }
	public static char 	    char_(final byte value)         { return (char) value; }
	public static char 	    char_(final Byte value)         { return (value==null) ? (char) 0 : (char) (byte) value; }
	public static char 	    char_(final boolean value)      { return value ? (char) 1 : (char) 0; }
	public static char 	    char_(final Boolean value)      { return (value==null) ? (char) 0 : value?(char)1 : (char)0; }
	public static char 	    char_(final short value) 	      { return (char) value; }
	public static char 	    char_(final Short value)	      { return (value==null) ? (char) 0 : (char) value.byteValue(); }
	public static char 	    char_(final int value) 	        { return (char) value; }
	public static char 	    char_(final Integer value)	    { return (value==null) ? (char) 0 : (char) value.byteValue(); }
	public static char 	    char_(final long value) 	      { return (char) value; }
	public static char 	    char_(final Long value)	        { return (value==null) ? (char) 0 : (char) value.byteValue(); }
	public static char 	    char_(final double value)       { return (char) value; }
	public static char 	    char_(final Double value)	      { return (value==null) ? (char) 0 : (char) value.byteValue(); }
	public static char 	    char_(final BigDecimal value)	  { return (value==null) ? (char) 0 : (char) value.byteValue(); } 
	/**
	 * The string is read as a byte number, not as a character: "65" yields 'A', while "A" throws
	 * NumberFormatException.
	 */
	public static char 	    char_(final String value)	      { return (value==null) ? (char) 0 : (char) Byte.parseByte(value); }
	
	/**
	 * Boolean inputs map to 1 or 0, and a null Boolean maps to 0.
	 */
	public static short 	  short_(final boolean value)     { return (short) (value ? 1 : 0); }
	public static short 	  short_(final Boolean value)     { return (short) (value==null ? 0 : (value?1:0)); }
	public static short 	  short_(final short value)       { return value; }
	public static short 	  short_(final Short value)	      { return value==null?(short)0:value; }
	public static short 	  short_(final byte value)        { return (short) value; }
	public static short 	  short_(final Byte value)	      { return value==null?(short)0:value.shortValue(); }
	/**
	 * For example, '7' yields 7 rather than its code 55, and a non-digit such as 'a' throws
	 * NumberFormatException.
	 */
	public static short 	  short_(final char value) 	      { return Short.parseShort(String.valueOf(value)); } // via String because of ASCII notation
	public static short 	  short_(final Character value)	  { return value==null?(short)0:Short.parseShort(String.valueOf(value)); } // via String because of ASCII notation
	/**
	 * Casting keeps the low 16 bits: 70000 becomes 4464.
	 */
	public static short 	  short_(final int value) 	      { return (short) value; }
	public static short 	  short_(final Integer value)	    { return value==null?(short)0:value.shortValue(); }
	public static short 	  short_(final long value) 	      { return (short) value; }
	public static short 	  short_(final Long value)	      { return value==null?(short)0:value.shortValue(); }
	/**
	 * The double is cast to int first, which saturates, then cut to 16 bits: 1e10 gives
	 * Integer.MAX_VALUE and then -1.
	 */
	public static short 	  short_(final double value)      { return (short) value; }
	public static short 	  short_(final Double value)	    { return value==null?(short)0:value.shortValue(); }
	public static short 	  short_(final BigDecimal value)	{ return value==null?(short)0:value.shortValue(); }
	/**
	 * Short.parseShort accepts -32768 to 32767 only; "" and out-of-range text throw
	 * NumberFormatException.
	 */
	public static short 	  short_(final String value)	    { return (value==null) ? (short) 0 : Short.parseShort(value); }
	public static short 	  short_()                        { return 0; }
	
	public static int       int_(final boolean value)       { return (value ? 1 : 0); }
	public static int       int_(final Boolean value)       { return (value==null ? 0 : (value?1:0)); }
	public static int       int_(final int value)           { return value; }
	public static int       int_(final Integer value)       { return value==null?0:value; }
	public static int       int_(final byte value)          { return (int) value; }
	public static int       int_(final Byte value)	        { return value==null?0:value.intValue(); }
	/**
	 * Only a digit character parses, e.g. '5' gives 5; a space or letter throws
	 * NumberFormatException.
	 */
	public static int       int_(final char value) 	        { return Integer.parseInt(String.valueOf(value)); } // via String because of ASCII notation
	public static int       int_(final Character value)	    { return value==null?0:Integer.parseInt(String.valueOf(value)); } // via String because of ASCII notation
	public static int       int_(final short value) 	      { return (int) value; }
	public static int       int_(final Short value)	        { return value==null?0:value.intValue(); }
	/**
	 * Keeps the low 32 bits, so 4294967297L gives 1. toType instead throws for out-of-range longs
	 * through Math.toIntExact.
	 */
	public static int       int_(final long value) 	        { return (int) value; }
	public static int       int_(final Long value)	        { return value==null?0:value.intValue(); }
	/**
	 * Accepts any Number subclass and returns its intValue as an int, with null giving 0. For
	 * example, BigDecimal 2.9 yields 2.
	 */
	public static int       Number_(final Number value)     { return value==null?0:value.intValue(); }
	/**
	 * Truncates toward zero and saturates: -2.9 gives -2, 1e20 gives Integer.MAX_VALUE, and NaN
	 * gives 0.
	 */
	public static int       int_(final double value)        { return (int) value; }
	public static int       int_(final Double value)	      { return value==null?0:value.intValue(); }
	public static int       int_(final BigDecimal value)	  { return value==null?0:value.intValue(); }
	/**
	 * Integer.parseInt rejects "", decimals such as "1.0", and surrounding spaces.
	 */
	public static int       int_(final String value)	      { return (value==null) ? 0 : Integer.parseInt(value); }
	public static int       int_()                          { return 0; } 
	
	public static long 	    long_(final boolean value)      { return (long) (value ? 1 : 0); }
	public static long 	    long_(final Boolean value)      { return (long) (value==null ? 0 : (value?1:0)); }
	public static long 	    long_(final long value) 	      { return value; }
	public static long 	    long_(final Long value) 	      { return value==null?0L:value; }
	public static long 	    long_(final byte value)         { return (long) value; }
	public static long 	    long_(final Byte value)	        { return value==null?0L:value.longValue(); } 
	/**
	 * Same digit-only rule as int_(char): '9' gives 9L.
	 */
	public static long 	    long_(final char value) 	      { return Long.parseLong(String.valueOf(value)); } // via String because of ASCII notation
	public static long 	    long_(final Character value)    { return value==null?0:Long.parseLong(String.valueOf(value)); } // via String because of ASCII notation
	public static long 	    long_(final short value) 	      { return (long) value; }
	public static long 	    long_(final Short value)	      { return value==null?0L:value.longValue(); }
	public static long 	    long_(final int value) 	        { return (long) value; }
	public static long 	    long_(final Integer value)	    { return value==null?0L:value.longValue(); }
	/**
	 * Truncates toward zero and saturates at the long range; NaN gives 0.
	 */
	public static long 	    long_(final double value)       { return (long) value; }
	public static long 	    long_(final Double value)	      { return value==null?0L:value.longValue(); }
	/**
	 * longValue drops the fraction and keeps the low 64 bits of the integer part, so very large
	 * values wrap rather than throw.
	 */
	public static long 	    long_(final BigDecimal value)   { return value==null?0L:value.longValue(); }
	public static long 	    long_(final String value)	      { return value==null?0L:Long.parseLong(value); }
	public static long 	    long_()                         { return 0; } 
	
	public static double    double_(final boolean value)    { return value ? 1.0 : 0.0; }
	public static double    double_(final Boolean value)    { return value==null ? 0.0 : (value?1.0:0.0); }
	public static double    double_(final double value)     { return value; }
	public static double    double_(final Double value)	  { return value==null ? 0.0 : value; }
	/**
	 * Going through int keeps the signed value, so byte -5 gives -5.0.
	 */
	public static double    double_(final byte value)       { return (double) ((int)value); }
	public static double    double_(final Byte value)        { return value==null ? 0.0 : value.doubleValue(); }
	/**
	 * Digit characters only: '3' gives 3.0.
	 */
	public static double    double_(final char value) 			 { return Double.parseDouble(String.valueOf(value)); } // via String because of ASCII notation
	public static double    double_(final Character value)	 { return value==null?0.0:Double.parseDouble(String.valueOf(value)); } // via String because of ASCII notation
	public static double    double_(final short value)      { return (double) value; }
	public static double    double_(final Short value)	     { return value==null ? 0.0 : value.doubleValue(); }
	public static double    double_(final int value)        { return (double) value; }
	public static double    double_(final Integer value)	   { return value==null ? 0.0 : value.doubleValue(); }
	/**
	 * Longs above 2^53 are rounded: 9007199254740993 becomes 9007199254740992.0.
	 */
	public static double    double_(final long value)       { return (double) value; }
	public static double    double_(final Long value)	     { return value==null ? 0.0 : value.doubleValue(); }
	public static double    double_(final BigDecimal value) { return value==null ? 0.0 : value.doubleValue(); }
	/**
	 * Double.parseDouble trims surrounding whitespace and accepts forms such as "1e3" and "NaN";
	 * "" throws NumberFormatException.
	 */
	public static double    double_(final String value)	   { return value==null ? 0.0 : Double.parseDouble(value); }
	public static double 	  double_() 			        { return (double) 0; } 
	
	/**
	 * Unlike boolean_, wrapper inputs in this group keep null as null, while primitive inputs
	 * still give a primitive.
	 */
	public static boolean   Boolean_(final boolean value)   { return (value); }
	public static Boolean   Boolean_(final Boolean value)   { return (value); }
	public static boolean   Boolean_(final byte value)      { return (value==0 ? false : true); }
	public static Boolean   Boolean_(final Byte value)      { return (value==null ? null : value==0 ? false : true); }
	public static boolean   Boolean_(final char value)      { return (value==0 ? false : true); }
	public static Boolean   Boolean_(final Character value) { return (value==null ? null : value==0 ? false : true); }
	public static boolean   Boolean_(final short value)     { return (value==0 ? false : true); }
	public static Boolean   Boolean_(final Short value)     { return (value==null ? null : value==0 ? false : true); }
	public static boolean   Boolean_(final int value)       { return (value==0 ? false : true); }
	public static Boolean   Boolean_(final Integer value)   { return (value==null ? null : value==0 ? false : true); }
	public static boolean   Boolean_(final long value)      { return (value==0 ? false : true); }
	public static Boolean   Boolean_(final Long value)      { return (value==null ? null : value==0 ? false : true); }
	public static boolean   Boolean_(final double value)    { return (value==0 ? false : true); }
	public static Boolean   Boolean_(final Double value)    { return (value==null ? null : value==0 ? false : true); }
	/**
	 * signum makes 0.00 false regardless of scale.
	 */
	public static Boolean   Boolean_(final BigDecimal value){ return (value==null ? null : value.signum()!=0 ? true : false); }
	/**
	 * Null stays null; otherwise only "true", ignoring case, is true.
	 */
	public static Boolean   Boolean_(final String value)    { return (value==null ? null : Boolean.parseBoolean(value)); }
	public static Boolean   Boolean_()                      { return null; }
	
	public static byte      Byte_(final byte value)         { return (value); }
	public static Byte      Byte_(final Byte value)         { return (value); }
	/**
	 * A char is cut to its low 8 bits: char 233 gives byte -23.
	 */
	public static byte      Byte_(final char value)         { return (byte) value; }
	public static Byte      Byte_(final Character value) 	  { return value==null?null:(byte) value.charValue(); }
	public static byte      Byte_(final boolean value)      { return value ? (byte) 1 : (byte) 0; }
	public static Byte      Byte_(final Boolean value)      { return (value==null) ? null : value?(byte)1 : (byte)0; }
	public static byte      Byte_(final short value)        { return (byte) value; }
	public static Byte      Byte_(final Short value)	      { return (value==null) ? null : value.byteValue(); }
	public static byte      Byte_(final int value) 	        { return (byte) value; }
	public static Byte      Byte_(final Integer value)	    { return (value==null) ? null : value.byteValue(); }
	public static byte      Byte_(final long value)         { return (byte) value; }
	/**
	 * The long is cast straight to byte, keeping its low 8 bits: 513L gives 1.
	 */
	public static Byte      Byte_(final Long value)	        { return (value==null) ? null : (byte) value.longValue(); }
	public static byte      Byte_(final double value)       { return (byte) value; }
	public static Byte      Byte_(final Double value)	      { return (value==null) ? null : (byte) value.doubleValue(); }
	public static Byte      Byte_(final BigDecimal value)	  { return (value==null) ? null : value.byteValue(); } 
	public static Byte      Byte_(final String value)	      { return (value==null) ? null : Byte.parseByte(value); }
	public static Byte      Byte_()                         { return null; }
	
	/**
	 * Apart from a Character argument, null wrappers here give the character 0 rather than null.
	 */
	public static Character Character_(final char value) 	        { return value; }
	public static Character Character_(final Character value)     { return value; }
	public static Character Character_(final byte value)          { return (char) value; }
	public static Character Character_(final Byte value)	        { return (value==null) ? (char) 0 : (char) value.byteValue(); }
	public static Character Character_(final boolean value)       { return value ? (char) 1 : (char) 0; }
	public static Character Character_(final Boolean value)       { return (value==null) ? (char) 0 : value?(char)1:(char)0; }
	public static Character Character_(final short value) 	      { return (char) value; }
	/**
	 * Boxed numbers go through byteValue first, so Short 321 gives byte 65 and then 'A'.
	 */
	public static Character Character_(final Short value)	        { return (value==null)? (char) 0 : (char) value.byteValue(); }
	public static Character Character_(final int value) 	          { return (char) value; }
	public static Character Character_(final Integer value)	      { return (value==null)? (char) 0 : (char) value.byteValue(); }
	public static Character Character_(final long value) 	        { return (char) value; }
	public static Character Character_(final Long value)	        { return (value==null) ? (char) 0 : (char) value.byteValue(); }
	public static Character Character_(final double value)        { return (char) value; }
	public static Character Character_(final Double value)	      { return (value==null) ? (char) 0 : (char) value.byteValue(); }
	public static Character Character_(final BigDecimal value)	  { return (value==null) ? (char) 0 : (char) value.byteValue(); } 
	/**
	 * Parsed as a byte number: "66" yields 'B'.
	 */
	public static Character Character_(final String value)	      { return (value==null) ? (char) 0 : (char) Byte.parseByte(value); }
	
	/**
	 * Wrapper inputs keep null as null here, while primitive inputs return a primitive short.
	 */
	public static short     Short_(final boolean value)     { return (short) (value ? 1 : 0); }
	public static Short     Short_(final Boolean value)     { return value==null ? null : (short) (value?1:0); }
	public static short     Short_(final short value) 	     { return value; }
	public static Short     Short_(final Short value)	     { return value; }
	public static short     Short_(final byte value) 	     { return (short)value; }
	public static Short     Short_(final Byte value)	     { return value==null?null:value.shortValue(); }
	public static Short     Short_(final char value) 	     { return Short.parseShort(String.valueOf(value)); } // via String because of ASCII notation
	/**
	 * A null Character yields 0 here, not null.
	 */
	public static Short     Short_(final Character value)	 { return value==null?(short)0:Short.parseShort(String.valueOf(value)); } // via String because of ASCII notation
	public static short     Short_(final int value) 	       { return (short)value; }
	public static Short     Short_(final Integer value)	   { return value==null?null:value.shortValue(); }
	public static short     Short_(final long value) 	     { return (short)value; }
	public static Short     Short_(final Long value)	     { return value==null?null:value.shortValue(); }
	public static short     Short_(final double value)     { return (short)value; }
	public static Short     Short_(final Double value)	   { return value==null?null:value.shortValue(); }
	public static Short     Short_(final BigDecimal value)	 { return value==null?null:value.shortValue(); }
	/**
	 * Null stays null; unparsable text, including "", throws NumberFormatException.
	 */
	public static Short     Short_(final String value)	   { return value==null?null:Short.parseShort(value); }
	public static Short     Short_()                       { return null;}
	
	public static int       Integer_(final boolean value)   { return value ? 1 : 0; }
	/**
	 * A null Boolean gives null; true gives 1 and false gives 0.
	 */
	public static Integer   Integer_(final Boolean value)   { return value==null ? null : (value?1:0); }
	public static int       Integer_(final int value)       { return value; }
	public static Integer   Integer_(final Integer value)	  { return value; }
	public static int       Integer_(final byte value)      { return (int) value; }
	public static Integer   Integer_(final Byte value)      { return value==null ? null : value.intValue(); }
	public static Integer   Integer_(final char value) 		  { return Integer.parseInt(String.valueOf(value)); } // via String because of ASCII notation
	/**
	 * A null Character gives 0; a digit such as '4' gives 4.
	 */
	public static Integer   Integer_(final Character value) { return value==null?0:Integer.parseInt(String.valueOf(value)); } // via String because of ASCII notation
	public static int       Integer_(final short value)     { return (int) value; }
	public static Integer   Integer_(final Short value)	    { return value==null ? null : value.intValue(); }
	public static int       Integer_(final long value)      { return (int) value; }
	public static Integer   Integer_(final Long value)      { return value==null ? null : value.intValue(); }
	public static int       Integer_(final double value)    { return (int) value; }
	public static Integer   Integer_(final Double value)	  { return value==null ? null : value.intValue(); }
	public static Integer   Integer_(final BigDecimal value){ return value==null ? null : value.intValue(); }
	/**
	 * Only null gives null; "" throws NumberFormatException rather than mapping to null.
	 */
	public static Integer   Integer_(final String value)    { return value==null ? null : Integer.parseInt(value); }
	public static Integer   Integer_()                      { return null; }
	
	public static long      Long_(final boolean value) 	    { return value ? 1L : 0L; }
	public static Long      Long_(final Boolean value) 	    { return value==null ? null : (value?1L:0L); }
	public static Long      Long_(final long value) 	       { return value; }
	public static Long      Long_(final Long value)	        { return value; }
	public static Long      Long_(final byte value) 	       { return (long)value; }
	public static Long      Long_(final Byte value)	        { return value==null?null:value.longValue(); } 
	public static Long      Long_(final char value) 	       { return Long.parseLong(String.valueOf(value)); } // via String because of ASCII notation
	/**
	 * A null Character gives 0L; a digit such as '8' gives 8L.
	 */
	public static Long      Long_(final Character value)    { return value==null?0:Long.parseLong(String.valueOf(value)); } // via String because of ASCII notation
	public static long      Long_(final short value) 	     { return (long) value; }
	public static Long      Long_(final Short value)	      { return value==null ? null : value.longValue(); }
	public static long      Long_(final int value) 	       { return (long) value; }
	public static Long      Long_(final Integer value)	    { return value==null ? null : value.longValue(); }
	/**
	 * Truncates toward zero and saturates at the long range.
	 */
	public static long      Long_(final double value)      { return (long) value; }
	public static Long      Long_(final Double value)	    { return value==null ? null : value.longValue(); }
	public static Long      Long_(final BigDecimal value)  { return value==null ? null : value.longValue(); }
	public static Long      Long_(final String value)	    { return value==null ? null : Long.parseLong(value); }
	public static Long      Long_()                        { return null; } 
	
	public static float     Float_(final boolean value)     { return value ? 1.0f : 0.0f; }
	/**
	 * The int 1 in the conditional is promoted to float, so true gives 1.0f.
	 */
	public static Float     Float_(final Boolean value)     { return value==null ? null : (value?1:0.0f); }
	public static float     Float_(final float value)       { return value; }
	public static Float     Float_(final Float value)	     { return value; }
	/**
	 * Rounds to the nearest float; magnitudes above the float range such as 1e40 become Infinity.
	 */
	public static float     Float_(final double value)      { return (float) value; }
	public static Float     Float_(final Double value)      { return value!=null ? value.floatValue() : null; }
	public static float     Float_(final byte value)        { return (float) value; }
	public static Float     Float_(final Byte value)        { return value==null ? null : value.floatValue(); }
	public static Float     Float_(final char value)        { return Float.parseFloat(String.valueOf(value)); } // via String because of ASCII notation
	public static Float     Float_(final Character value)   { return value==null?0.0f:Float.parseFloat(String.valueOf(value)); } // via String because of ASCII notation
	public static float     Float_(final short value)       { return (float) value; }
	public static Float     Float_(final Short value)	      { return value==null ? null : value.floatValue(); }
	public static float     Float_(final int value)         { return (float) value; }
	public static Float     Float_(final Integer value)	    { return value==null ? null : value.floatValue(); }
	/**
	 * Longs beyond 2^24 may be rounded, e.g. 16777217L gives 16777216.0f.
	 */
	public static float     Float_(final long value)        { return (float) value; }
	public static Float     Float_(final Long value)	      { return value==null ? null : value.floatValue(); }
	public static Float     Float_(final BigDecimal value)  { return value==null ? null : value.floatValue(); }
	/**
	 * Float.parseFloat trims surrounding whitespace; "" throws NumberFormatException.
	 */
	public static Float     Float_(final String value)	    { return value==null ? null : Float.parseFloat(value); }
	public static Float     Float_()                        { return null; } 
	
	public static double    Double_(final boolean value)    { return value ? 1.0 : 0.0; }
	public static Double    Double_(final Boolean value)    { return value==null ? null : (value?1.0:0.0); }
	public static double    Double_(final double value)     { return value; }
	public static Double    Double_(final Double value)	    { return value; }
	public static double    Double_(final byte value)       { return (double) value; }
	/**
	 * A Byte is unboxed and widened, so Byte -3 gives -3.0.
	 */
	public static Double    Double_(final Byte value)       { return value==null?null:(double)(value); }
	public static Double    Double_(final char value) 		  { return Double.parseDouble(String.valueOf(value)); } // via String because of ASCII notation
	/**
	 * A null Character gives 0.0 rather than null.
	 */
	public static Double    Double_(final Character value)	 { return value==null?0.0:Double.parseDouble(String.valueOf(value)); } // via String because of ASCII notation
	public static double    Double_(final short value)      { return (double) value; }
	public static Double    Double_(final Short value)	    { return value==null?null:(double)(value); }
	public static double    Double_(final int value)        { return (double) value; }
	public static Double    Double_(final Integer value)	   { return value==null?null:(double)(value); }
	public static double    Double_(final long value)       { return (double) value; }
	public static Double    Double_(final Long value)	     { return value==null?null:(double)(value); }
	public static Double    Double_(final BigDecimal value) { return value==null?null:value.doubleValue(); }
	public static Double    Double_(final String value)	   { return value==null?null:Double.parseDouble(value); }
	public static Double 	  Double_() 			                { return null; } 
	
	/**
	 * Returns the shared BigDecimal constants, so no new object is created for either boolean.
	 */
	public static BigDecimal BigDecimal_(final boolean value)       { return value ? BigDecimal.ONE : BigDecimal.ZERO; }
	public static BigDecimal BigDecimal_(final Boolean value)       { return value==null ? null : value?BigDecimal.ONE:BigDecimal.ZERO; }
	public static BigDecimal BigDecimal_(final BigDecimal value) 	  { return value; }
	public static BigDecimal BigDecimal_(final byte value)          { return BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final Byte value)          { return value==null?null:BigDecimal.valueOf(value); }
	/**
	 * The char widens to its code, so 'A' gives 65 and '7' gives 55. int_(char) instead parses '7'
	 * as 7.
	 */
	public static BigDecimal BigDecimal_(final char value)          { return BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final Character value)	    { return value==null?null:BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final short value)         { return BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final Short value)	        { return value==null?null:BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final int value) 	        { return BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final Integer value)	    { return value==null?null:BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final long value)          { return BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final Long value)          { return value==null?null:BigDecimal.valueOf(value); }
	/**
	 * valueOf goes through Double.toString, so 0.1 gives 0.1 and 2.0 gives 2.0 with scale 1.
	 */
	public static BigDecimal BigDecimal_(final double value)        { return BigDecimal.valueOf(value); }
	public static BigDecimal BigDecimal_(final Double value)	      { return value==null?null:BigDecimal.valueOf(value); }
	/**
	 * The string's scale is kept: "1.50" has scale 2 and is not equal to 1.5 under equals. ""
	 * throws NumberFormatException.
	 */
	public static BigDecimal BigDecimal_(final String value)        { return value==null?null:new BigDecimal(value); }
	public static BigDecimal BigDecimal_()                          { return null; } 
	
	public static String    String_(final boolean value)    { return String.valueOf(value); } 
	public static String    String_(final byte value)       { return String.valueOf(value); }
	public static String    String_(final char value) 			 { return String.valueOf(value); }
	public static String    String_(final short value)      { return String.valueOf(value); }
	public static String    String_(final int value) 	      { return String.valueOf(value); }
	public static String    String_(final long value) 	      { return String.valueOf(value); }
	/**
	 * Double formatting switches to exponent form outside 10^-3 to 10^7, so 1e7 gives "1.0E7".
	 */
	public static String    String_(final double value)     { return String.valueOf(value); } 
	/**
	 * Boxed inputs keep null as null instead of becoming the text "null", which
	 * String.valueOf(Object) would produce.
	 */
	public static String    String_(final Boolean value)  	{ return value==null?null:String.valueOf(value); }
	public static String    String_(final Byte value)		    { return value==null?null:String.valueOf(value); }
	public static String    String_(final Character value)	{ return value==null?null:String.valueOf(value); }
	public static String    String_(final Short value)		  { return value==null?null:String.valueOf(value); }
	public static String    String_(final Integer value)	  { return value==null?null:String.valueOf(value); }
	public static String    String_(final Long value)		    { return value==null?null:String.valueOf(value); }
	public static String    String_(final Double value)		  { return value==null?null:String.valueOf(value); }
	public static String    String_(final BigDecimal value)	{ return value==null?null:String.valueOf(value); }
	/**
	 * Overloads are chosen at compile time by the static type, so this one applies only when no
	 * closer overload fits the argument's declared type.
	 */
	public static String    String_(final Object value)	    { return value==null?null:String.valueOf(value); } // use with caution
	public static String    String_()                       { return null; } 
	
	/**
	 * Reads the whole Blob through DBUtil into a byte array.
	 */
	public static byte[]    bytes_(final Blob blob) {
		return DBUtil.blobToBytes(blob); 
	}
	/**
	 * Reads the Clob's ASCII stream into an array sized by the Clob length, so each character
	 * contributes one byte.
	 */
	public static byte[]    bytes_(final Clob clob) {
		byte[] byteArr = null;
		
		try {
			long len = clob.length();
			// The long length is narrowed by cast through int_.
			byteArr = new byte[int_(len)];
			InputStream inputStream = clob.getAsciiStream();
			int offset = 0;
			int num;
			
			// read may return fewer bytes than requested, so the loop continues until the array is
			// full or the stream ends. For example, with a length of 10, reads of 4 and then 6
			// fill the array.
			do { num = inputStream.read(byteArr, offset, (int) (len - offset)); if (num > 0) offset += num; }
			while (num != -1 && offset < len);
		} catch (SQLException e) {
			// Errors are only printed. The method returns null if the failure occurs before the
			// array is created, and otherwise the array filled so far.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return byteArr;
	}
	
	/**
	 * Delegates String to Clob to DBUtil.
	 */
	public static Clob      Clob_(final String str) 			{ return DBUtil.stringToClob(str); }
	/**
	 * Delegates byte array to Clob to DBUtil.
	 */
	public static Clob      Clob_(final byte[] byteArr) 	{ return DBUtil.bytesToClob(byteArr); }
	
	/**
	 * Null or "" gives null; otherwise the string is parsed with the default patterns and its
	 * epoch milliseconds are wrapped as java.sql.Date, which keeps any time-of-day part in those
	 * milliseconds.
	 */
	public static Date      Date_(final String date)        {
		return (date==null||date.isEmpty()) ? null : new Date(parseDate(date).getTime());
	}
	
	/**
	 * Primitive overloads autobox their argument, e.g. true becomes Boolean.TRUE.
	 */
	public static Object    Object_(final boolean value)    { return value; }
	public static Object    Object_(final Boolean value)    { return value==null?null:value; }
	public static Object    Object_(final double value)     { return value; }
	public static Object    Object_(final Object value)     { return value; }
	public static Object    Object_(final Double value)     { return value; }
	public static Object    Object_(final Byte value)	      { return value==null?(Integer)0:value.toString(); } 
	public static Object    Object_(final char value) 			{ return value; }
	public static Object    Object_(final Character value)	{ return value==null?null:value; }  
	public static Object    Object_(final short value)      { return value; }
	/**
	 * A null Short becomes the Short 0, so the result is never null.
	 */
	public static Object    Object_(final Short value)		  { return value==null?(short)0:value; }
	public static Object    Object_(final int value) 	      { return value; }
	/**
	 * A null Integer becomes the Integer 0.
	 */
	public static Object    Object_(final Integer value)	  { return value==null?0:value; }
	public static Object    Object_(final long value) 	    { return value; }
	public static Object    Object_(final Long value)	    { return value==null?(Integer)0:value; }
	public static Object    Object_(final BigDecimal v)	    { return v==null ?(Integer)0:v; }  
	public static Object    Object_(final String value)	  { return value==null?(Integer)0:value; } 
	/**
	 * Autoboxes to the Integer 0.
	 */
	public static Object    Object_()                       { return 0; } 
	// @formatter:on
	
}
