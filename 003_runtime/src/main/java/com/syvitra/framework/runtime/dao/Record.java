package com.syvitra.framework.runtime.dao;

import java.math.BigDecimal;
import java.sql.Date;

/**
 * The class Record represents a single record from the result set of a query.
 * Its purpose is to provide typed access to the value of the fields in the
 * query relation, i.e. values from the SELECT clause. The getter operations
 * of this class will do the necessary conversions between the stored Java
 * value and the requested type. Access by field name is not supported; the
 * values are retrieved by their one-based field index.
 */
public final class Record {

    /**
     * Index 0 holds field 1. The array is stored as given, not copied, so later changes the caller
     * makes to it show through this record.
     */
    private final Object[] values;

    /**
     * Constructs a new Record instance
     *
     * @param values the field values. Array index 0 holds the value of the
     * first field in the SELECT clause.
     */
    public Record(Object[] values) {
        super();
        this.values = values;
    }

    // --------------------------------------------------------------------- 
    // Getter delegate implementations
    // ---------------------------------------------------------------------

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public Object getValue(String field) {
        return this.getValue(this.getFieldIndex(field));
    }

    /**
     * Always throws, so every String overload fails with DAOException before reaching its int
     * overload.
     */
    private int getFieldIndex(String field) {
        throw new DAOException("Method not supported");
    }

    /**
     * Retrieves the value of the designated field. The field index
     * specified constitutes the JDBC index for the value and starts
     * from 1, thus it is one-based.
     *
     * @param field defines the JDBC index in the relation field set
     * @return an Object representing the field's value.
     */
    public Object getValue(int field) {
        // Turns the one-based JDBC index into an array index, so field 1 reads values[0]. Field 0,
        // a negative index or one past the array length throws ArrayIndexOutOfBoundsException.
        return values[field - 1];
    }

    // --------------------------------------------------------------------- 
    // Type specific getter methods
    // ---------------------------------------------------------------------

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public String getString(String field) {
        return this.getString(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as a String. The field
     * index is one-based. If the particular conversion does not apply the
     * Java conversion rules decide the outcome.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public String getString(int field) {
        Object value = this.getValue(field);

        // Each wrapper type goes through its own String.valueOf. BigDecimal uses its toString, so
        // a value built from "1E+3" comes back as "1E+3", not "1000". Any type not tested here
        // reaches the final cast and throws ClassCastException.
        return (value == null)
                ? null
                : (value instanceof java.lang.String)
                ? (String) value
                : (value instanceof java.lang.Long)
                ? String.valueOf((Long) value)
                : (value instanceof java.lang.Integer)
                ? String.valueOf((Integer) value)
                : (value instanceof java.lang.Short)
                ? String.valueOf((Short) value)
                : (value instanceof java.lang.Byte)
                ? String.valueOf((Byte) value)
                : (value instanceof java.lang.Boolean)
                ? String.valueOf((Boolean) value)
                : (value instanceof java.lang.Double)
                ? String.valueOf((Double) value)
                : (value instanceof java.math.BigDecimal)
                ? String.valueOf((BigDecimal) value)
                : (String) value;
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public BigDecimal getBigDecimal(String field) {
        return this.getBigDecimal(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as a BigDecimal. The field
     * index is one-based. If the particular conversion does not apply the
     * Java conversion rules decide the outcome.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public BigDecimal getBigDecimal(int field) {
        Object value = this.getValue(field);

        // Text must be a valid BigDecimal literal, or NumberFormatException is thrown. A Double
        // goes through BigDecimal.valueOf, which uses the double's shortest decimal form, so 0.1
        // stays 0.1 rather than the exact binary expansion. A Boolean becomes 1 or 0. Other types
        // fail at the final cast with ClassCastException.
        return (value == null)
                ? null
                : (value instanceof java.math.BigDecimal)
                ? (BigDecimal) value
                : (value instanceof java.lang.String)
                ? new BigDecimal((String) value)
                : (value instanceof java.lang.Double)
                ? BigDecimal.valueOf(((Double) value).doubleValue())
                : (value instanceof java.lang.Long)
                ? BigDecimal.valueOf(((Long) value).longValue())
                : (value instanceof java.lang.Integer)
                ? BigDecimal.valueOf(((Integer) value).intValue())
                : (value instanceof java.lang.Short)
                ? BigDecimal.valueOf(((Short) value).shortValue())
                : (value instanceof java.lang.Byte)
                ? BigDecimal.valueOf(((Byte) value).byteValue())
                : (value instanceof java.lang.Boolean)
                ? BigDecimal.valueOf(convertBooleanToByte(((Boolean) value)
                .booleanValue()).byteValue())
                : (BigDecimal) value;
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public Double getDouble(String field) {
        return this.getDouble(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as a Double. The field
     * index is one-based. If the particular conversion does not apply the
     * Java conversion rules decide the outcome.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public Double getDouble(int field) {
        Object value = this.getValue(field);

        // A Long above 2^53 loses precision: 9007199254740993 becomes 9007199254740992.0. Text
        // that does not parse as a double throws NumberFormatException. A Boolean becomes 1.0 or
        // 0.0. Types not tested fail at the final cast.
        return (value == null)
                ? null
                : Double.valueOf((value instanceof java.lang.Double)
                ? ((Double) value).doubleValue()
                : (value instanceof java.lang.String)
                ? Double.parseDouble((String) value)
                : (value instanceof java.lang.Long)
                ? (double) ((Long) value).longValue()
                : (value instanceof java.lang.Integer)
                ? (double) ((Integer) value).intValue()
                : (value instanceof java.lang.Short)
                ? (double) ((Short) value).shortValue()
                : (value instanceof java.lang.Byte)
                ? (double) ((Byte) value).byteValue()
                : (value instanceof java.lang.Boolean)
                ? (double) convertBooleanToByte(((Boolean) value)
                .booleanValue()).byteValue()
                : ((Double) value).doubleValue());
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public Long getLong(String field) {
        return this.getLong(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as a Long. The field
     * index is one-based. If the particular conversion does not apply the
     * Java conversion rules decide the outcome.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public Long getLong(int field) {
        Object value = this.getValue(field);

        // Long.parseLong accepts only integer text, so "1.0" throws NumberFormatException.
        // Narrower integer types widen without loss. A Boolean becomes 1 or 0. Types not tested
        // fail at the final cast.
        return (value == null)
                ? null
                : Long.valueOf((value instanceof java.lang.Long)
                ? ((Long) value).longValue()
                : (value instanceof java.lang.String)
                ? Long.parseLong((String) value)
                : (value instanceof java.lang.Integer)
                ? (long) ((Integer) value).intValue()
                : (value instanceof java.lang.Short)
                ? (long) ((Short) value).shortValue()
                : (value instanceof java.lang.Byte)
                ? (long) ((Byte) value).byteValue()
                : (value instanceof java.lang.Boolean)
                ? (long) convertBooleanToByte(((Boolean) value)
                .booleanValue()).byteValue()
                : ((Long) value).longValue());
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public Integer getInteger(String field) {
        return this.getInteger(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as an Integer. The field
     * index is one-based. If the particular conversion does not apply the
     * Java conversion rules decide the outcome.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public Integer getInteger(int field) {
        Object value = this.getValue(field);

        // A Long is narrowed by the cast and silently keeps only its low 32 bits: 4294967297
        // becomes 1. Text is parsed by Integer.parseInt, which rejects out-of-range values
        // instead.
        return (value == null)
                ? null
                : Integer.valueOf((value instanceof java.lang.Integer)
                ? ((Integer) value).intValue()
                : (value instanceof java.lang.String)
                ? Integer.parseInt((String) value)
                : (value instanceof java.lang.Long)
                ? (int) ((Long) value).longValue()
                : (value instanceof java.lang.Short)
                ? (int) ((Short) value).shortValue()
                : (value instanceof java.lang.Byte)
                ? (int) ((Byte) value).byteValue()
                : (value instanceof java.lang.Boolean)
                ? (int) convertBooleanToByte(((Boolean) value)
                .booleanValue()).byteValue()
                : ((Integer) value).intValue());
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public Short getShort(String field) {
        return this.getShort(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as a Short. The field
     * index is one-based. If the particular conversion does not apply the
     * Java conversion rules decide the outcome.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public Short getShort(int field) {
        Object value = this.getValue(field);

        // Long and Integer values wrap when narrowed: 70000 becomes 4464 (70000 - 65536).
        // Short.parseShort, by contrast, throws NumberFormatException for "70000".
        return (value == null)
                ? null
                : Short.valueOf((value instanceof java.lang.Short)
                ? ((Short) value).shortValue()
                : (value instanceof java.lang.String)
                ? Short.parseShort((String) value)
                : (value instanceof java.lang.Long)
                ? (short) ((Long) value).longValue()
                : (value instanceof java.lang.Integer)
                ? (short) ((Integer) value).intValue()
                : (value instanceof java.lang.Byte)
                ? (short) ((Byte) value).byteValue()
                : (value instanceof java.lang.Boolean)
                ? (short) convertBooleanToByte(((Boolean) value)
                .booleanValue()).byteValue()
                : ((Short) value).shortValue());
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public Byte getByte(String field) {
        return this.getByte(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as a Byte. The field
     * index is one-based. If the particular conversion does not apply the
     * Java conversion rules decide the outcome.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public Byte getByte(int field) {
        Object value = this.getValue(field);

        // Wider integer values wrap when narrowed: 300 becomes 44 (300 - 256).
        // Byte.parseByte("300") throws NumberFormatException instead.
        return (value == null)
                ? null
                : Byte.valueOf((value instanceof java.lang.Byte)
                ? ((Byte) value).byteValue()
                : (value instanceof java.lang.String)
                ? Byte.parseByte((String) value)
                : (value instanceof java.lang.Long)
                ? (byte) ((Long) value).longValue()
                : (value instanceof java.lang.Integer)
                ? (byte) ((Integer) value).intValue()
                : (value instanceof java.lang.Short)
                ? (byte) ((Short) value).shortValue()
                : (value instanceof java.lang.Boolean)
                ? convertBooleanToByte(((Boolean) value)
                .booleanValue()).byteValue()
                : ((Byte) value).byteValue());
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public Boolean getBoolean(String field) {
        return this.getBoolean(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as a Boolean. The field
     * index is one-based. Numeric values are true when non-zero. If the
     * particular conversion does not apply the Java conversion rules decide
     * the outcome.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public Boolean getBoolean(int field) {
        Object value = this.getValue(field);

        // Any non-zero integer, -1 included, is true. Boolean.parseBoolean is true only for "true"
        // in any letter case and never throws, so "1" or "yes" yields false. Types not tested fail
        // at the final cast.
        return (value == null)
                ? null
                : Boolean.valueOf((value instanceof java.lang.Boolean)
                ? ((Boolean) value).booleanValue()
                : (value instanceof java.lang.String)
                ? Boolean.parseBoolean((String) value)
                : (value instanceof java.lang.Long)
                ? ((Long) value).longValue() != 0
                : (value instanceof java.lang.Integer)
                ? ((Integer) value).intValue() != 0
                : (value instanceof java.lang.Short)
                ? ((Short) value).shortValue() != 0
                : (value instanceof java.lang.Byte)
                ? ((Byte) value).byteValue() != 0
                : ((Boolean) value).booleanValue());
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public Date getDate(String field) {
        return this.getDate(this.getFieldIndex(field));
    }

    /**
     * Retrieves the value of the designated field as a Date. The field
     * index is one-based. Other values are parsed from their string form.
     *
     * @param field defines the JDBC index in the relation field set
     * @return the field's value converted to the requested type or
     *null if the value is null.
     */
    public Date getDate(int field) {
        Object value = this.getValue(field);

        // Text must be in the yyyy-[m]m-[d]d form that Date.valueOf accepts, else
        // IllegalArgumentException. Other types go through getString first, so any type getString
        // cannot convert fails there with ClassCastException.
        return (value == null)
                ? null
                : (value instanceof java.sql.Date)
                ? (Date) value
                : (value instanceof java.lang.String)
                ? Date.valueOf((String) value)
                : Date.valueOf(this.getString(field));
    }

    /**
     * Maps true to 1 and false to 0 for the numeric getters.
     */
    private Byte convertBooleanToByte(boolean v) {
        return Byte.valueOf(v ? (byte) 1 : (byte) 0);
    }

    /**
     * Lookup of a field by name is not supported.
     *
     * @param field the field name
     * @return never returns normally
     * @throws DAOException always
     */
    public byte[] getBytes(String field) {
        return this.getBytes(this.getFieldIndex(field));
    }

    /**
     * Retrieving a field as a byte array is not supported.
     *
     * @param field defines the JDBC index in the relation field set
     * @return never returns normally
     * @throws DAOException always
     */
    public byte[] getBytes(int field) {
        // Always throws; byte array access is not offered by this record.
        throw new DAOException("Method not supported");
    }
}
