/*
 * Stores and reads back the rows of entity types in a memory-mapped file, so that one process can
 * fill it and others can rebuild entities from it. The file opens with a header of 8-byte slots,
 * one per entity type, each holding an entity count and the position of that type's array of
 * record pointers. Entity records follow the header. Each record holds the fixed-length attributes
 * back to back, in sorted name order, and then the String, Date and Blob attributes as an int
 * length followed by bytes. The write path is init with IS_CREATE set, then createStart, put for
 * each row, and createEnd. The read path is init, cachedStart, then get or addAll. All instances
 * share one static buffer and its single position, so calls for different types must not
 * interleave.
 */
package com.syvitra.framework.runtime.masterCache;

import com.syvitra.framework.common.util.DateFormatUtil;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.db.DBBinding;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.sql.rowset.serial.SerialBlob;

public final class DAODistributedCache<E extends IEntity> {

	private static final String FILE_NAME = "l2distributedCache";

	/**
	 * Length in bytes of the mapped region; in create mode the file is extended to one byte past
	 * it.
	 */
	private static final int 	SIZE	= 53687091;
	/**
	 * Number of header slots, indexed by iEntityType; 10000 slots of 8 bytes make an 80000-byte
	 * header before any entity data.
	 */
	private static final int MAX_ENTITY_TYPES = 10000;			
	
	private static final int ENTITY_TYPE_ENTRY_LENGTH = 8;			// int nEntities, int position of the entity pointers
	
	private static boolean IS_FIRST;
	
	/**
	 * Package-visible directory of the cache file; init does nothing while it is null.
	 */
	static String DIR_PATH_NAME;

	private static FileChannel CHANNEL; 
	
	/**
	 * The single buffer used by every instance; reads and writes move its shared position.
	 */
	private static MappedByteBuffer CACHE;
	
	/**
	 * Type codes used as indexes into typeLength and as switch cases in putAttr and getAttr.
	 */
	private static final int CHAR 			= 0;
	private static final int BYTE 			= 1;
	private static final int SHORT 			= 2;
	private static final int INTEGER 		= 3;
	private static final int LONG 			= 4;
	private static final int FLOAT 			= 5;
	private static final int DOUBLE 		= 6;
	private static final int BIG_DECIMAL 	= 7;
	private static final int BOOLEAN 		= 8;
	private static final int DATE 			= 9;
	private static final int STRING 		= 10;
	private static final int BLOB 			= 11;
	
	/**
	 * Byte width of each type code in record order; -1 marks the date, string and blob codes,
	 * which are stored as an int length plus bytes.
	 */
	private static final int[] typeLength = {
		2,
		1,
		2,
		4,
		8,
		4,
		8,
		8,
		1,
		-1,
		-1,
		-1
	};
	
	/**
	 * The minimum value of each type is written in place of null and turned back into null on
	 * reading, so that value itself cannot be cached.
	 */
	private static char CHAR_NULL 		= Character.MIN_VALUE;
	private static byte BYTE_NULL 		= Byte.MIN_VALUE;
	private static short SHORT_NULL	 	= Short.MIN_VALUE;
	private static int INTEGER_NULL	 	= Integer.MIN_VALUE;
	private static long LONG_NULL	 	= Long.MIN_VALUE;
	private static float FLOAT_NULL 	= Float.MIN_VALUE;
	private static double DOUBLE_NULL 	= Double.MIN_VALUE;
	
	public static void init() {
		if (DIR_PATH_NAME == null) {
			return;
		}
		try {
			// Writing a boolean at offset SIZE grows the file to at least SIZE + 1 bytes before
			// the first SIZE bytes are mapped.
			if (DAOMasterCache.IS_CREATE) {
				RandomAccessFile raf = new RandomAccessFile(
						new File(DIR_PATH_NAME + File.separator + FILE_NAME ), "rw");
				raf.seek(SIZE);
				raf.writeBoolean(false);
				raf.close();
			}
			RandomAccessFile raf = new RandomAccessFile(
					new File(DIR_PATH_NAME + File.separator + FILE_NAME ),
					DAOMasterCache.IS_CREATE ? "rw" : "r");
			CHANNEL = raf.getChannel();
			CACHE = CHANNEL.map(
					DAOMasterCache.IS_CREATE ? FileChannel.MapMode.READ_WRITE : FileChannel.MapMode.READ_ONLY,
					0,
					SIZE);
			// mark every entity type entry as empty
			if (DAOMasterCache.IS_CREATE) {
				// Writes 80000 / 4 = 20000 ints of -1, so every slot reads as count -1 and pointer
				// -1 until createEnd fills it.
				for (int i = 0, n = MAX_ENTITY_TYPES * ENTITY_TYPE_ENTRY_LENGTH / 4; i < n; i++) {
					CACHE.putInt(-1);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new DAOException("Failed to create cache");
		}
	}
	
	public static void close() {
		try {
			CHANNEL.close();			
		} catch (IOException e) {
			e.printStackTrace();
			throw new DAOException("Failed to close cache");
		}
	}
	
	private final Class<E> 	entityJavaType;
	private final int		iEntityType;
	private final DBBinding.TypeBinding  typeBinding;
	// attrs
	private int[] pEntities;
	private int nEntities;
	private int iEntity;
	private int nVariousLengthAttrs;
	private int nFixLengthAttrs;
	private String[] attrNames;
	private Map<String, Integer> attrIndexesByName;
	private boolean[] isIdAttrs; //attribute is id or not
	/**
	 * Offset of each fixed-length attribute from the start of its record.
	 */
	private int[] poFixLengthAttrs;
	/**
	 * Offset from the record start at which the first length-prefixed attribute begins, equal to
	 * the summed widths of the fixed attributes.
	 */
	private int poFirstVariousLengthAttr;
	private Integer[]  attrTypes;
	private Method[] getters;
	private Method[] setters;
	/**
	 * Column index in the row array passed to put, for each attribute index.
	 */
	private int[] iDataColsByIAttr;
	
	/**
	 * Builds the record layout from the metamodel: association attributes contribute only their
	 * target's id name to idAttrNames and get no slot. String, Date and Blob attributes are
	 * variable length, and all others are fixed. Both groups are sorted by name, so any process
	 * building the same type gets the same layout. Indexes 0 to nFixLengthAttrs - 1 are the fixed
	 * attributes, and the variable ones follow.
	 */
	public DAODistributedCache(
			Class<E> entityJavaType,
			int iEntityType,
			DBBinding.TypeBinding typeBinding) {
		this.entityJavaType = entityJavaType;
		this.iEntityType 	= iEntityType;
		this.typeBinding = typeBinding;
		
		MetamodelHelper.EntityTypeExt entityType 		= MetamodelHelper.getEntityType(entityJavaType);
		List<Method> 				  getterList 		= new ArrayList<Method>();
		List<Method> 				  setterList 		= new ArrayList<Method>();
		List<Integer> 				  attrTypeList 		= new ArrayList<Integer>();
		int n = entityType.type.getAttributes().size();
		String[] fixLengthAttrNames = new String[n];
		String[] variousLengthAttrNames = new String[n];
		Set<String> idAttrNames = new HashSet<String>();
		idAttrNames.add(MetamodelHelper.getEntityIdName(entityType.typeName));
		for (Attribute<?,?> attr : entityType.type.getAttributes()) {
			if (MetamodelHelper.isAssociation(attr)) {
				idAttrNames.add(MetamodelHelper.getEntityIdName(
						MetamodelHelper.getDomType(attr).typeName
					));
			} else if (attr.getJavaType() == String.class
					|| attr.getJavaType() == Date.class
					|| attr.getJavaType() == Blob.class) {
				variousLengthAttrNames[nVariousLengthAttrs++] = attr.getName();
			} else {
				fixLengthAttrNames[nFixLengthAttrs++] = attr.getName();
			}			
		}
		// Trims the oversized arrays down to the counts collected in the loop.
		fixLengthAttrNames = Arrays.copyOfRange(fixLengthAttrNames, 0, nFixLengthAttrs);
		variousLengthAttrNames = Arrays.copyOfRange(variousLengthAttrNames, 0, nVariousLengthAttrs);
		Arrays.sort(fixLengthAttrNames);
		Arrays.sort(variousLengthAttrNames);
		//init arrays
		n = fixLengthAttrNames.length + variousLengthAttrNames.length;
		attrNames = new String[n];
		iDataColsByIAttr = new int[n];
		attrIndexesByName = new HashMap<String, Integer>();
		isIdAttrs = new boolean[n];
		poFixLengthAttrs = new int[fixLengthAttrNames.length];
		//add fix length attrs
		int iAttr = 0; 
		int po = 0;
		for (String attrName : fixLengthAttrNames) {
			int l = addAttr(
					entityType,
					attrName,
					iAttr,
					getterList, 
					setterList,
					attrTypeList,
					idAttrNames);
			// Example: with fixed attributes age (INTEGER) and id (LONG), the offsets are 0 and 4,
			// and poFirstVariousLengthAttr becomes 12.
			poFixLengthAttrs[iAttr++] = po;
			po += l;
		}
		poFirstVariousLengthAttr = po;
		//add various length attrs 
		for (String attrName : variousLengthAttrNames) {
			// The returned width is -1 for these types and is not used.
			addAttr(
					entityType,
					attrName, 
					iAttr++, 
					getterList, 
					setterList,
					attrTypeList,
					idAttrNames);
		}
		//finalize setters and getters
		getters = getterList.toArray(new Method[getterList.size()]);
		setters = setterList.toArray(new Method[setterList.size()]);
		attrTypes = attrTypeList.toArray(new Integer[attrTypeList.size()]);
	}

	/**
	 * Records the getter, the setter, the type code, the name, the index and the data column for
	 * one attribute. It returns the attribute's byte width so the caller can accumulate offsets.
	 */
	private int addAttr(
			MetamodelHelper.EntityTypeExt entityType,
			String attrName,
			int iAttr,
			List<Method> getterList, 
			List<Method> setterList,
			List<Integer> attrTypeList,
			Set<String> idAttrNames) {
		Attribute<?,?> attr = entityType.type.getAttribute(attrName);
		{
			Method getter = (Method)attr.getJavaMember();
			getterList.add(getter);
			setterList.add(ReflectionUtil.getSetter(entityJavaType, getter));
		}
		int attrType = getAttrType(attr.getJavaType());
		attrTypeList.add(attrType);
		attrNames[iAttr] = attrName;
		attrIndexesByName.put(attrName, iAttr);
		// Sets the column read by putValue for this attribute.
		iDataColsByIAttr[iAttr] =  typeBinding.getIColByAttrPathName(attrName);
		if (idAttrNames.contains(attrName)) {
			isIdAttrs[iAttr] = true;
		}
		return typeLength[attrType];
	}
	
	//reading
	public void cachedStart() {
		// Reads this type's header slot. An untouched slot gives count -1 and pointer -1, so the
		// method returns early, and addAll's loop then runs zero times.
		CACHE.position(iEntityType * ENTITY_TYPE_ENTRY_LENGTH);
		nEntities	= CACHE.getInt();	
		int p 		= CACHE.getInt();
		if (p == -1) {
			return;
		}
		// Loads the pointer array that createEnd wrote after the records.
		CACHE.position(p);
		pEntities = new int[nEntities];
		for (int i = 0; i < nEntities; i++) {
			pEntities[i] = CACHE.getInt();
		}
	}
	
	public void createStart(int nEntities) {
		// Moves the write position just past the header so that records never overwrite the slots.
		if (IS_FIRST) {
			IS_FIRST = false;
			CACHE.position(MAX_ENTITY_TYPES * ENTITY_TYPE_ENTRY_LENGTH);
		}
		this.nEntities = nEntities;
		pEntities = new int[nEntities];
		// Indexes that put never fills stay at -1, and addAll skips them.
		Arrays.fill(pEntities, -1);
	}
	
	public void createEnd() {
		// The records of this type end here; the pointer array is written at this spot and the
		// slot is pointed to it.
		int p = CACHE.position();
		CACHE.position(iEntityType * ENTITY_TYPE_ENTRY_LENGTH);
		CACHE.putInt(nEntities);
		CACHE.putInt(p);	
		CACHE.position(p);
		// The position ends after the pointer array, which is where the next type's records begin.
		for (int i = 0; i < nEntities; i++) {
			CACHE.putInt(pEntities[i]);
		}
	}
	
	public List<E> addAll(List<E> entities) {
		// Only entities whose pointer is not -1 are built; the list is filled in index order.
		for (int iEntity = 0; iEntity < nEntities; iEntity++) {
			if (pEntities[iEntity] != -1) {
				entities.add(get(iEntity));
			}
		}
		return entities;
	}
	
	/**
	 * Reads attributes one after another from the record start. This works because the fixed
	 * attributes lie back to back, with the variable ones directly after them.
	 */
	public E get(int iEntity) {
		positionEntity(iEntity);
		E entity = ReflectionUtil.createInstance(entityJavaType);
		for (int iAttr = 0; iAttr < nFixLengthAttrs; iAttr++) {
			setValue(entity, iAttr);
		}
		for (int iAttr = nFixLengthAttrs, n = nFixLengthAttrs + nVariousLengthAttrs; iAttr < n; iAttr++) {
			setValue(entity, iAttr);
		}
		return entity;
	}
	
	/**
	 * Reads a single attribute without building the entity, using positionAttr to locate it first.
	 */
	public Object get(int iEntity, int iAttr) {
		positionAttr(iEntity, iAttr);
		return  getAttr(iEntity, iAttr);
	}
	
	/**
	 * Returns result unchanged when no cache exists, and otherwise appends every cached entity to
	 * it.
	 */
	public static List<?> get(
			DAODistributedCache distributedCache, List<?> result) {
		return distributedCache != null ? distributedCache.addAll(result) : result;
	}
	
	/**
	 * Returns -1 when there is no cache or when the attribute is not in its layout.
	 */
	public static int getAttrIndex(
			DAODistributedCache distributedCache, String attrName) {
		Integer iAttr; 
		return distributedCache != null ? 
				((iAttr = distributedCache.getAttrIndex(attrName)) != null ?
						iAttr : -1) 
					: -1;
	}
	
	private Integer getAttrIndex(String attrName) {
		return attrIndexesByName.get(attrName);
	}
	
	/**
	 * A fixed attribute is found through its offset table entry. A variable attribute is found by
	 * walking the length prefixes of the variable attributes before it.
	 */
	private void positionAttr(int iEntity, int iAttr) {
		positionEntity(iEntity);
		int p = CACHE.position();
		if (iAttr < nFixLengthAttrs) {
			p += poFixLengthAttrs[iAttr];
		} else {
			// Example: with poFirstVariousLengthAttr 12, asking for the second variable attribute
			// after a 5-byte first one gives start + 12 + 4 + 5 = start + 21. A null one (length
			// -1) adds only its 4-byte prefix.
			p = CACHE.position() + poFirstVariousLengthAttr;
			for (int i = nFixLengthAttrs; i < iAttr; i++) {
				 CACHE.position(p);
				 p += 4;
				 int l = CACHE.getInt();
				 if (l != -1) {
					 p += l;
				 }
			}
		}
		CACHE.position(p);
	}
	
	/**
	 * Throws for an index that has no record, which is one that put never stored.
	 */
	private void positionEntity(int iEntity) {
		int pEntity = pEntities[iEntity];
		if (pEntity == -1) {
			throw new RuntimeException("iEntity = " + iEntity + " is not in distributed cache");
		}
		CACHE.position(pEntity);
	}
	
	/**
	 * A null value leaves the entity's field at whatever the new instance holds.
	 */
	private void setValue(E entity, int iAttr) {
		Object value = getAttr(iEntity, iAttr);
		if (value != null) {
			ReflectionUtil.invokeSetter(setters[iAttr], entity, value);
		}
	}
	
	//writing
	public void put(Object[] data, int iEntity) {
		// Must be called between createStart and createEnd; the record starts at the current write
		// position, and each put appends after the previous one.
		pEntities[iEntity] = CACHE.position();
		for (int iAttr = 0; iAttr < nFixLengthAttrs; iAttr++) {
			putValue(data, iAttr);
		}
		for (int iAttr = nFixLengthAttrs, n = nFixLengthAttrs + nVariousLengthAttrs; iAttr < n; iAttr++) {
			putValue(data, iAttr);
		}
	}
	
	private void putValue(Object[] data, int iAttr) {
		// Selects the row column that matches the attribute through the mapping built in addAttr.
		Object value = data[iDataColsByIAttr[iAttr]];
		putAttr(iAttr, value);
	}
	
	/**
	 * Maps both wrapper and primitive classes to the same code. An unlisted type makes the
	 * constructor fail.
	 */
	private int getAttrType(Class<?> attrJavaType) {
		if (attrJavaType == Long.class || attrJavaType == long.class) {
			return LONG;
		}
		if (attrJavaType == String.class) {
			return STRING;
		}
		if (attrJavaType == Date.class) {
			return DATE;
		}
		if (attrJavaType == Integer.class || attrJavaType == int.class) {
			return INTEGER;
		}
		if (attrJavaType == Boolean.class || attrJavaType == boolean.class) {
			return BOOLEAN;
		}
		if (attrJavaType == BigDecimal.class) {
			return BIG_DECIMAL;
		}
		if (attrJavaType == Character.class || attrJavaType == char.class) {
			return CHAR;
		}
		if (attrJavaType == Byte.class || attrJavaType == byte.class) {
			return BYTE;
		}
		if (attrJavaType == Short.class || attrJavaType == short.class) {
			return SHORT;
		}
		if (attrJavaType == Double.class || attrJavaType == double.class) {
			return DOUBLE;
		}
		if (attrJavaType == Float.class || attrJavaType == float.class) {
			return FLOAT;
		}
		if (attrJavaType == Blob.class) {
			return BLOB;
		}
		throw new IllegalArgumentException("Wrong type " + attrJavaType.getName() + " for entity: " + entityJavaType);
	}
	
	/**
	 * Writes at the current position and moves it forward by the type's width, or by 4 plus the
	 * byte count for variable types.
	 */
	public void putAttr(int iAttr, Object value) {
		int type = attrTypes[iAttr];
		switch (type) {
			case CHAR: CACHE.putChar(value != null ? (Character)value : CHAR_NULL); break;
			case BYTE: CACHE.put(value != null ? (Byte)value : BYTE_NULL); break;
			case SHORT: CACHE.putShort(value != null ? (Short)value : SHORT_NULL); break;
			case INTEGER: CACHE.putInt(value != null ? (Integer)value : INTEGER_NULL); break;
			case LONG: CACHE.putLong(value != null ? (Long)value : LONG_NULL); break;
			case FLOAT: CACHE.putFloat(value != null ? (Float)value : FLOAT_NULL); break;
			case DOUBLE: CACHE.putDouble(value != null ? (Double)value : DOUBLE_NULL); break;
			// BigDecimal values are stored as a double, so they keep only double precision.
			case BIG_DECIMAL: CACHE.putDouble(value != null ? ((BigDecimal)value).doubleValue() : DOUBLE_NULL); break;
			// Booleans are stored as a single byte of 1 or 0, with BYTE_NULL for null.
			case BOOLEAN: CACHE.put(value == null ? BYTE_NULL : ((Boolean)value).booleanValue() ? (byte)1 : (byte)0); break;
			// Dates are stored as their toString text, and getAttr parses them back with the
			// DateFormatUtil patterns.
			case DATE: putStringAttr(value != null ? ((Date)value).toString() : null); break;
			case STRING: putStringAttr((String)value);break;
			case BLOB: putBlobAttr((Blob)value); break;
			default : throw new IllegalArgumentException("Wrong type " + type);
		}
	}
	
	private void putStringAttr(String value) {
		if (value == null) {
			CACHE.putInt(-1);
			return;
		}
		// Uses the platform default charset, as getStringAttr does when decoding.
		byte[] bytes = value.getBytes();
		CACHE.putInt(bytes.length);
		CACHE.put(bytes);
	}

	private void putBlobAttr(Blob value) {
		if (value == null) {
			CACHE.putInt(-1);
			return;
		}
		try {
			// Blob positions start at 1, and the whole length is read as one int-sized array.
			byte[] bytes = value.getBytes(1, (int) value.length());
			CACHE.putInt(bytes.length);
			CACHE.put(bytes);
		} catch (SQLException e) {
			throw new DAOException("Failed to cache blob", e);
		}
	}

	/**
	 * Reads at the current position, so the caller must have placed it on this attribute, as get
	 * and positionAttr do.
	 */
	public Object getAttr(int iEntity, int iAttr) {
		int type = attrTypes[iAttr];
		switch (type) {
			case CHAR:
				char c = CACHE.getChar();
				return c != CHAR_NULL ? c : null;
			case BYTE:
				byte bt = CACHE.get();
				return bt != BYTE_NULL ? bt : null;
			case BOOLEAN:
				byte b = CACHE.get();
				// Any byte other than 1 that is not BYTE_NULL reads as false.
				return b != BYTE_NULL ? b == 1 : null;
			case SHORT: 
				short sh = CACHE.getShort();
				return sh != SHORT_NULL ? sh : null;
			case INTEGER: 
				int i = CACHE.getInt();
				return i != INTEGER_NULL ? i : null;
			case LONG: 
				long l = CACHE.getLong();
				return l != LONG_NULL ? l : null;
			case FLOAT: 
				float f = CACHE.getFloat();
				return f != FLOAT_NULL ? f : null;
			case DOUBLE: 
				double d = CACHE.getDouble();
				return d != DOUBLE_NULL ? d : null;
			case BIG_DECIMAL: 
				double bd = CACHE.getDouble();
				// The BigDecimal is rebuilt from the stored double, so it carries that double's
				// exact binary value.
				return bd != DOUBLE_NULL ? new BigDecimal(bd) : null;
			case DATE: 
				String s = getStringAttr();
				return s != null ? To.parseDate(s, DateFormatUtil.DATE_FORMAT_PATTERNS) : null;
			case STRING: return getStringAttr();
			case BLOB: return getBlobAttr();
			default : throw new IllegalArgumentException("Wrong type " + type);
		}
	}
	
	private String getStringAttr() {
		// A length of -1 means null, while a length of 0 yields an empty string.
		int n = CACHE.getInt();
		if (n == -1) {
			return null;
		}
		byte[] bytes = new byte[n];
		CACHE.get(bytes , 0, n);
		return new String(bytes);
	}

	private Blob getBlobAttr() {
		// Mirrors putBlobAttr: a length of -1 means null, and otherwise the bytes are wrapped in a
		// SerialBlob.
		int n = CACHE.getInt();
		if (n == -1) {
			return null;
		}
		byte[] bytes = new byte[n];
		CACHE.get(bytes , 0, n);
		try {
			return new SerialBlob(bytes);
		} catch (SQLException e) {
			throw new DAOException("Failed to read cached blob", e);
		}
	}
	
}
