/*
 * Builds and holds process-wide mappings between persistent entity types and their table columns,
 * for code that reads and writes rows as Object[][] through JDBC. A TypeBinding is created per
 * entity type name by createTypeBinding or ensureTypeBinding. It reads the JPA metamodel
 * attributes, flattens embedded components through their @AttributeOverrides, sorts the resulting
 * ColumnBindings by attribute path name and indexes them by plain path, extended path and column
 * name. Component maps and iTypeBindingsByName are filled first, since binding construction reads
 * them. Join bindings need headTypeName set before a head calls initJoinTypeBindings.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.DateFormatUtil;
import com.syvitra.framework.runtime.base.entity.EnumBase;
import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.defaults.Defaults;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Table;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.SingularAttribute;

public abstract class DBBinding {
  
  /**
   * Gates only the fallback-type diagnostics; the error and missing-override messages print
   * regardless of this flag.
   */
  public static boolean IS_LOG = false;
  
  /**
   * Slot of the head type in a row; the join type at position k of joinTypeBindings sits at slot k
   * + 1, as getTypeBinding and the get overloads compute.
   */
  public static final int I_SRC_HEAD = 0; 
  
  /**
   * Component name to (override child name to child attribute path name), filled by
   * addComponentAttrPathNameMap and read in addComponentAttr under the component's simple class
   * name.
   */
  public static Map<String, Map<String, String>> componentChildAttrPathNamesByComponentNameAndChildName = new HashMap<String, Map<String,String>>();
  /**
   * Component name to (child name to enum Java class), filled from the third entry of each detail
   * row by setMaps.
   */
  public static Map<String, Map<String, Class<?>>> componentChildEnumJavaTypesByComponentNameAndChildName = new HashMap<String, Map<String, Class<?>>>();
  /**
   * Component name to (child attribute name to Java type), filled from the component metamodel by
   * addComponentJavaTypeMap; addComponentAttr uses it to type each flattened component column.
   */
  public static Map<String, Map<String, Class<?>>> componentChildJavaTypesByComponentNameAndChildName = new HashMap<String, Map<String, Class<?>>>();
  
  // Entries by java type name
  public static Map<String, TypeBinding> typeBindingsByName = new HashMap<String, TypeBinding>();
  /**
   * Position of each registered binding in typeBindings; these positions serve as
   * ColumnBinding.iAssociation and as indexes into DBContext.typeContexts.
   */
  public static Map<String, Integer> iTypeBindingsByName = new HashMap<String, Integer>();
  public static List<TypeBinding> typeBindings = new ArrayList<TypeBinding>();
  
  /**
   * Java type names of entities for which setICols found a created or last-updated time column.
   */
  public static Set<String> entitiesWithDateColumns = new HashSet<String>();
  /**
   * Java type names of entities where no time column was found; together with the set above, each
   * bound entity lands in one of the two.
   */
  public static Set<String> entitiesWithNoDateColumns = new HashSet<String>();
  
  /**
   * Column layout and lookup indexes of one entity type, plus its join, parent and select
   * configuration used when building SQL and row arrays.
   */
  public static final class TypeBinding {

    /**
     * Null when the metamodel has no entity for the name, in which case tableName is null as well.
     */
    public final MetamodelHelper.EntityTypeExt entityType;
    public final String typeName; // Java name
    public final String tableName; // DB Name
    
    // Includes component fields
    public final Map<String, Integer> iColsByAttrPathNameExt = new HashMap<String, Integer>(); 
    /**
     * For component columns the key is the override name alone, while the extended map above uses
     * "attribute.childPath".
     */
    public final Map<String, Integer> iColsByAttrPathName = new HashMap<String, Integer>(); 
    public final Map<String, Integer> iColsByColName = new HashMap<String, Integer>(); 
    /**
     * Embedded attribute name to the path of its first override's child; getAttrPathName uses it
     * so a bare component attribute name resolves to one concrete column.
     */
    public final Map<String, String> componentDefaultChildNameByAttrName = new HashMap<String, String>();
    
    /**
     * Sorted by colAttrPathName; each binding's iCol equals its position here.
     */
    public ColumnBinding[] columnBindings;
    
    public ColumnBinding[] polymorphicColumnBindings;
    
    /**
     * Bindings whose headTypeName names this type; position i is the join's iJoin and its row slot
     * is i + 1.
     */
    public TypeBinding[] joinTypeBindings;
    public TypeBinding[] childTypeBindings;
    
    public final String criteria;
    
    public String id; // Java name
    public String idCol; // DB name
    
    // For fast access in DB context
    public int iIdCol = -1;
    /**
     * Stays -1 when no column matches a configured time attribute name; getFromChangedTimeCriteria
     * then skips it.
     */
    public int iCreatedTimeCol = -1;
    public int iLastUpdatedTimeCol = -1;
    
    public String headTypeName;
    public String[] parentTypeNames;
    public String[] parentIds;
    public String[] parentIdCols;
    /**
     * Parallel to parentIdCols; entries whose column name matches no binding stay -1.
     */
    public int[] iParentIdCols;
    /**
     * Allocated on the first setSelectCol call; null means no column has been selected yet.
     */
    public boolean[] isSelectCols;
    public IdInfo idInfo;
    
    // Matching this join type in its head type
    public int iJoin = -1;
    
    /**
     * One int array per index definition, holding column positions; a null name or an unresolved
     * one yields -1.
     */
    public int [][] iIndexCols;
    
    public TypeBinding(String typeName, String criteria) {
      this.typeName = PathNameUtil.getCanonicalName(typeName);
      this.criteria = criteria;
      entityType = MetamodelHelper.getEntityType(this.typeName, false);
      tableName = entityType != null ? entityType.getJavaType().getAnnotation(Table.class).name() : null;
      initColumnBindings();
    }
    
    /**
     * A null outer array leaves iIndexCols untouched; a null inner entry leaves that index row
     * null. For {{"code", null}} the result is {{iCol of code, -1}}, where a component attribute
     * name is first widened to its default child path.
     */
    public void setIIndexCols(String[][] indexCols) {
      if (indexCols == null) {
        return;
      }
      int n = indexCols.length;
      iIndexCols = new int[n][];
      for (int i = 0; i < n; ++i) {
        String[] cols = indexCols[i];
        if (cols == null) {
          continue;
        }
        int m = cols.length;
        int[] iCols = iIndexCols[i] = new int[m];
        for (int j = 0; j < m; ++j) {
          if (cols[j] == null) {
            iCols[j] = -1; 
          } else {
            String attrPathName = getAttrPathName(this, cols[j]);
            iCols[j] = getIColByAttrPathName(attrPathName);
            if (iCols[j] == -1) {
              System.out.println("ERROR: Index column not found for [" + attrPathName + "] of [" + typeName + "]");
            }
          }
        }
      }
    }
    
    /**
     * Rebuilds the array from the metamodel; the sort must precede setICols because column
     * positions are taken from the sorted order.
     */
    public void initColumnBindings() {
      List<ColumnBinding> colBindingList = getColBindingList();
      
      // To have it based on attribute path name
      columnBindings = colBindingList.toArray(new ColumnBinding[colBindingList.size()]);
      Arrays.sort(columnBindings);
      setICols();
    }
    
    private List<ColumnBinding> getColBindingList() {
      // Column name to association index, so foreign-key columns can be tagged while plain
      // attributes are bound.
      Map<String, Integer> iAssociationsByColumnNames = getIAssociationsByColumnName(entityType);
      List<String> colAttrPathNameList = new ArrayList<String>();
      List<String> colNameList = new ArrayList<String>();
      List<ColumnBinding> colBindingList = new ArrayList<ColumnBinding>();
      for (Attribute<?, ?> attr : entityType.type.getAttributes()) {
        if (MetamodelHelper.isAssociation(attr)) {
          continue;
        }
        // Embedded attributes expand into one column per override instead of a single column.
        if (attr.getPersistentAttributeType() == Attribute.PersistentAttributeType.EMBEDDED) { 
          addComponentAttr(attr, colAttrPathNameList, colNameList, colBindingList);
        } else {
          String colName = MetamodelHelper.getAttrColumnName(attr, entityType.getJavaType());
          // Enum entities with no mapped column name fall back to the upper-cased attribute name,
          // so an attribute "code" becomes column "CODE".
          colName = entityType.isEnum && colName.isEmpty() ? attr.getName().toUpperCase() : colName; // For enums
          addAttr(attr.getName(), attr.getName(), colName, attr.getJavaType(), iAssociationsByColumnNames.get(colName), colBindingList);
        }
      }
      return colBindingList;
    }
    
    /**
     * Assigns iCol to each binding, fills the three lookup maps and picks out the id, association
     * and time columns. The time names come from Defaults as comma-separated lists, so a setting
     * such as "a,b" makes both a and b count as created-time columns. The last matching column
     * wins.
     */
    private void setICols() {
      boolean entityWithDateColumns = false;
      String idName = MetamodelHelper.getIdAttribute(entityType.type).getName();
      String[] createdTimeColNames = Defaults.getInstance().getTimeCreatedAttrName().split("\\,"); 
      String[] lastUpdatedTimeColNames = Defaults.getInstance().getTimeLastUpdatedAttrName().split("\\,");  
      int nCols = columnBindings.length;
      for (int iCol = 0; iCol < nCols; ++iCol) {
        ColumnBinding columnBinding = columnBindings[iCol];
        columnBinding.iCol = iCol;
        iColsByColName.put(columnBinding.colName, iCol);
        iColsByAttrPathName.put(columnBinding.colAttrPathName, iCol);
        iColsByAttrPathNameExt.put(columnBinding.colAttrPathNameExt, iCol);
        
        // The id check runs first, so the id column and association columns are never taken as
        // time columns; both are always marked for selection.
        if (columnBinding.colAttrPathName.equals(idName)) {
          iIdCol = iCol;
          idCol = columnBinding.colName;
          id = columnBinding.colAttrPathName;
          setSelectCol(iCol);
          
        } else if (columnBinding.iAssociation != -1) { // Association columns are always selected
          setSelectCol(iCol);
          
        } else {
          if (Arrays.asList(createdTimeColNames).contains(columnBinding.colAttrPathName)) {
            for (String createdTimeColName : createdTimeColNames) {
              if (columnBinding.colAttrPathName.equals(createdTimeColName)) {
                iCreatedTimeCol = iCol;
                entityWithDateColumns = true;
                break;
              }
            }
          }
          if (Arrays.asList(lastUpdatedTimeColNames).contains(columnBinding.colAttrPathName)) {
            for (String lastUpdatedTimeColName : lastUpdatedTimeColNames) {
              if (columnBinding.colAttrPathName.equals(lastUpdatedTimeColName)) {
                iLastUpdatedTimeCol = iCol;
                entityWithDateColumns = true;
                break;
              }
            }            
          } 
          if (entityWithDateColumns) {
            entitiesWithDateColumns.add(entityType.getJavaTypeName());
          }
        }
      }
      // The flag is never reset inside the loop, so one matching column is enough to keep the
      // entity out of this set.
      if (entityWithDateColumns == false) {
        entitiesWithNoDateColumns.add(entityType.getJavaTypeName());
      }      
    }
    
    /**
     * Must run after addParentIdCol has registered the parent columns; if no name matches,
     * iParentIdCols stays null.
     */
    public void initParentIdCols() {
      int nCols = columnBindings.length;
      for (int iCol = 0; iCol < nCols; ++iCol) {
        ColumnBinding columnBinding = columnBindings[iCol];
        if (parentIdCols != null) {
          int n = parentIdCols.length;
          for (int i = 0; i < n; ++i) {
            if (columnBinding.colName.equals(parentIdCols[i])) {
              if (iParentIdCols == null) {
                iParentIdCols = new int[parentIdCols.length];
                Arrays.fill(iParentIdCols, -1);
              }
              iParentIdCols[i] = columnBinding.iCol;
            }
          }
        } 
      }
    }
    
    /**
     * Only single-valued, non-enum associations that have a join column and whose target type is
     * already in iTypeBindingsByName get an entry.
     */
    private Map<String, Integer> getIAssociationsByColumnName(MetamodelHelper.EntityTypeExt entityType) {
      Map<String, Integer> iAssociationsByColumnName = new HashMap<String, Integer>();
      for (Attribute<?, ?> attr : entityType.type.getAttributes()) {
        // For single-valued, non-enum associations
        if (MetamodelHelper.isAssociation(attr) && attr.isCollection() == false && !EnumBase.class.isAssignableFrom(attr.getJavaType())) {
          // Checks association ID
          String colName = MetamodelHelper.getAttrJoinColumnName(attr);
          if (colName == null) {
            continue;
          }
          // Skips associations without a type binding
          Integer iAssociation = iTypeBindingsByName.get(MetamodelHelper.getDomType(attr.getJavaType()).typeName);
          if (iAssociation != null) {
            iAssociationsByColumnName.put(colName, iAssociation);
          }
        }
      }
      return iAssociationsByColumnName;
    }
    
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void addComponentAttr(Attribute<?, ?> attr, List<String> colAttrPathNameList, List<String> colNameList, List<ColumnBinding> colBindingList) {
      String componentName = attr.getJavaType().getSimpleName();
      Map<String, String> componentChildAttrPathNamesByChildName = componentChildAttrPathNamesByComponentNameAndChildName.get(componentName);
      Map<String, Class<?>> componentChildJavaTypesByChildName = componentChildJavaTypesByComponentNameAndChildName.get(componentName);
      AttributeOverrides overrides = MetamodelHelper.getAnnotation(attr, AttributeOverrides.class);
      if (overrides == null) {
        System.out.println("No overrides for attribute [" + attr.getName() + "] in [" + attr.getDeclaringType().getJavaType().getSimpleName() + "]");
        return;
      }
      boolean isFirst = true;
      for (AttributeOverride override : overrides.value()) {
        // When no path map was registered for the component, the override name itself is used as
        // the child path.
        String childAttrPathName = componentChildAttrPathNamesByChildName != null ? componentChildAttrPathNamesByChildName.get(override.name()) : override.name();
        if (childAttrPathName == null) {
          throw new IllegalArgumentException("Child attrPathName not found for child name [" + override.name() + "] in component [" + componentName + "]");
        }
        // Only the first override becomes the component's default child for bare-name lookups.
        if (isFirst) {
          componentDefaultChildNameByAttrName.put(attr.getName(), childAttrPathName);
          isFirst = false;
        }
        Class<?> javaType = componentChildJavaTypesByChildName != null ? componentChildJavaTypesByChildName.get(override.name()) : null;
        if (javaType == null) {
          if (IS_LOG) {
            System.out.println("Child name [" + override.name() + "] not found for component [" + componentName + "] - default java type to Long");
          }
          // Children with no known Java type are bound as Long.
          javaType = Long.class;
        }
        
        // Creating Column Binding
        addAttr(override.name(), attr.getName() + "." + childAttrPathName, override.column().name(), javaType, -1, colBindingList, attr);
      }
    }
    
    /**
     * This overload passes the embedded attribute so ColumnBinding can resolve the entity's
     * component getter and setter; the other overload passes null.
     */
    private void addAttr(String colAttrPathName, String colAttrPathNameExt, 
        String colName, Class<?> javaType, Integer iAssociation, List<ColumnBinding> colBindingList, Attribute<?, ?> attr) {
      ColumnBinding columnBinding = new ColumnBinding(colAttrPathName, colName, entityType.getJavaType(), javaType, iAssociation, attr);
      columnBinding.colAttrPathNameExt = colAttrPathNameExt;
      colBindingList.add(columnBinding);
    }
    
    private void addAttr(String colAttrPathName, String colAttrPathNameExt, 
        String colName, Class<?> javaType, Integer iAssociation, List<ColumnBinding> colBindingList) {
      ColumnBinding columnBinding = new ColumnBinding(colAttrPathName, colName, entityType.getJavaType(), javaType, iAssociation, null);
      columnBinding.colAttrPathNameExt = colAttrPathNameExt;
      colBindingList.add(columnBinding);
    }
  
    public int getIColByAttrPathNameExt(String attrPathNameExt) {
      Integer iCol = iColsByAttrPathNameExt.get(attrPathNameExt);
      return iCol != null ? iCol : -1;
    }
    
    /**
     * Falls back to the foreign-id attribute that MetamodelHelper maps the given association name
     * to, so an association path can find its key column.
     */
    public int getIColByAttrPathName(String attrPathName) {
      Integer iCol = iColsByAttrPathName.get(attrPathName);
      if (iCol == null) {
        String foreignIdName = MetamodelHelper.getForeignIdAttrNameByAssocAttrName(attrPathName);
        if (foreignIdName != null) {
          iCol = iColsByAttrPathName.get(foreignIdName);
        }
      }
      return iCol != null ? iCol : -1;
    }
    
    public int getIColByColName(String colName) {
      Integer iCol = iColsByColName.get(colName);
      return iCol != null ? iCol : -1;
    }
    
    /**
     * One slot longer than the column count; setNewsColValue allocates new rows in this form.
     */
    public Object[] createObjectExt() {
      return new Object[columnBindings.length + 1];
    }
    
    public Object[] createObject() {
      return new Object[columnBindings.length];
    }

    /**
     * Appends to the three parallel arrays; initParentIdCols later resolves the column names to
     * positions.
     */
    public void addParentIdCol(String parentTypeName, String attrName, String colName) {
      parentTypeNames = ArrayUtil.appendElement(String.class, parentTypeNames, parentTypeName);
      parentIds = ArrayUtil.appendElement(String.class, parentIds, attrName);
      parentIdCols = ArrayUtil.appendElement(String.class, parentIdCols, colName);
    }
    
    /**
     * Accepts the head only if it has a single-valued association attribute named after this type;
     * otherwise throws RuntimeException and leaves headTypeName unchanged.
     */
    public void setHeadTypeName(String headTypeName) {
      MetamodelHelper.DomTypeExt headDomType = MetamodelHelper.getDomType(PathNameUtil.getCanonicalName(headTypeName));
      Attribute<?, ?> attr = headDomType.getAttribute(typeName);
      if (attr != null && MetamodelHelper.isAssociation(attr) && attr.isCollection() == false) {
        this.headTypeName = headTypeName;
      } else {
        throw new RuntimeException("Wrong head type name [" + headTypeName + "] for [" + typeName + "]");
      }
    }
    
    /**
     * Scans every registered binding and adopts those whose head name matches this type name or
     * the simple name of this entity's Java superclass, ignoring case. The join bindings need
     * their headTypeName set before this runs.
     */
    public void initJoinTypeBindings() {
      for (TypeBinding joinTypeBinding : typeBindings) {
        String headTypeName = joinTypeBinding.headTypeName;
        if (headTypeName != null && ((joinTypeBinding.headTypeName.equalsIgnoreCase(typeName)) ||
            (joinTypeBinding.headTypeName.equalsIgnoreCase(entityType.getJavaType().getSuperclass().getSimpleName())))) {
          addJoinTypeBinding(joinTypeBinding);
        }
      }
    }
    
    private void addJoinTypeBinding(TypeBinding joinTypeBinding) {
      joinTypeBindings = ArrayUtil.appendElement(TypeBinding.class, joinTypeBindings, joinTypeBinding);
      // Records the join's position so its row slot (iJoin + 1) is known from the join side.
      joinTypeBinding.iJoin = joinTypeBindings.length - 1;
    }

    public TypeBinding getJoinTypeBinding(String joinTypeName) {
      int iJoin = getIJoin(joinTypeName);
      return iJoin != -1 ? joinTypeBindings[iJoin] : null;
    }
    
    /**
     * Linear scan with an exact, case-sensitive comparison; returns -1 when there are no joins or
     * no match.
     */
    public int getIJoin(String joinTypeName) {
      if (joinTypeBindings != null) {
        for (int i = 0, n = joinTypeBindings.length; i < n; ++i) {
          if (joinTypeName.equals(joinTypeBindings[i].typeName)) {
            return i; 
          }
        }
      }
      return -1;
    }
    
    /**
     * Resolves through getIColByAttrPathName, so a foreign-id fallback applies, and throws
     * RuntimeException when nothing matches.
     */
    public void setSelectCol(String attrPathName) {
      int iCol = getIColByAttrPathName(attrPathName);
      if (iCol == -1) {
        throw new RuntimeException("Wrong attribute pathname [" + attrPathName + "] for type [" + typeName + "]");
      }
      setSelectCol(iCol);
    }
    
    public void setSelectCol(int iCol) {
      if (isSelectCols == null) {
        isSelectCols = new boolean[columnBindings.length];
      }
      isSelectCols[iCol] = true;
    }
    
    /**
     * Creates the row for the source slot on first write and records the column in that slot's
     * BitSet; isSetValCols[iSrc] must already exist.
     */
    public void setNewsColValue(Object [][] news, Object value, int iSrc, int iCol, BitSet[] isSetValCols) {
      if (news[iSrc] == null) {
        news[iSrc] = createObjectExt();
      }
      news[iSrc][iCol] = value;
      isSetValCols[iSrc].set(iCol);
    }
    
    /**
     * Slot 0 is this binding; slot k maps to joinTypeBindings[k - 1].
     */
    public TypeBinding getTypeBinding(int iSrc) {
      return iSrc == I_SRC_HEAD ? this : joinTypeBindings[iSrc - 1];
    }
    
    /**
     * The path must resolve to a column, since a -1 lookup is used directly as an array index.
     */
    public Object get(String attrPathName, Object[][] row) {
      return row[I_SRC_HEAD][getIColByAttrPathName(attrPathName)];
    }

    public Object get(String attrPathName, int iJoin, Object[][] row) {
      return row[iJoin + 1][joinTypeBindings[iJoin].getIColByAttrPathName(attrPathName)];
    }
    
    @Override
    public String toString() {
      StringBuilder b = new StringBuilder(typeName).append(" ");
      b.append(tableName).append(" [");
      for (int i = 0, n = columnBindings.length; i < n; ++i) {
        b.append("\n").append(i).append(" ").append(columnBindings[i]);
      }
      b.append("]");
      if (isSelectCols != null) {
        b.append("\nSELECT COLS: ").append(getSelectColNames());
      }
      return b.toString();
    }
    
    private String getSelectColNames() {
      StringBuilder b = new StringBuilder();
      for (int iCol = 0, nCols = isSelectCols.length; iCol < nCols; ++iCol) {
        if (isSelectCols[iCol] == true) {
          if (b.length() > 0) {
            b.append(", ");
          }
          b.append(columnBindings[iCol].colAttrPathName);
        }
      }
      return b.toString();
    }
    
    /**
     * Locks on idInfo so taking an id and refilling the block happen as one step for concurrent
     * callers. A -1 from getNextId triggers fetchIds on the entity's connection, followed by a
     * second attempt.
     */
    public long getNextId() {
      synchronized (idInfo) {
        long id = idInfo.getNextId();
        if (id == -1) {  
          idInfo.fetchIds(EntityManagerHelper.getConnectionByEntityName(PathNameUtil.getCanonicalName(typeName)));
          id = idInfo.getNextId();
        }
        return id;
      }
    }
    
    /**
     * Returns null when the entity has no time columns; otherwise builds a disjunction of the
     * last-updated and created columns. Date-typed columns compare against TO_DATE of the
     * formatted day. Other columns compare against whole seconds, so 90061500 ms gives "UPD >=
     * 90061 or CRT >= 90061".
     */
    public String getFromChangedTimeCriteria(long fromChangedTime) {
      if (iCreatedTimeCol == -1 && iLastUpdatedTimeCol == -1) {
        return null;
      }
      StringBuilder c = new StringBuilder();
      if (iLastUpdatedTimeCol != -1) {
        // True when the column's Java type is java.sql.Date or one of its supertypes, such as
        // java.util.Date.
        if (columnBindings[iLastUpdatedTimeCol].javaType.isAssignableFrom(Date.class)){
          c.append(columnBindings[iLastUpdatedTimeCol].colName).append(" >= ").append("TO_DATE('").append(convertToDate(fromChangedTime)).append("','yyyy-MM-dd')");
          } else {
              c.append(columnBindings[iLastUpdatedTimeCol].colName).append(" >= ").append(fromChangedTime / 1000L);
            }
      }
      if (iCreatedTimeCol != -1) {
        if (iLastUpdatedTimeCol != -1) {
          c.append(" or ");
        }
        if (columnBindings[iCreatedTimeCol].javaType.isAssignableFrom(Date.class)){
        c.append(columnBindings[iCreatedTimeCol].colName).append(" >= ").append("TO_DATE('").append(convertToDate(fromChangedTime)).append("','yyyy-MM-dd')");
        } else {
        c.append(columnBindings[iCreatedTimeCol].colName).append(" >= ").append(fromChangedTime / 1000L);
          }
        
      }
      return c.toString();
    }

    /**
     * Yields an empty string, not null, when the type has no id column.
     */
    public String getFromMaxIdCriteria(long maxId) {
      StringBuilder c = new StringBuilder();
      if (iIdCol != -1) {
        c.append(columnBindings[iIdCol].colName).append(" >= ").append(maxId);
      }
      return c.toString();
    }
  }
  
  // Formats epoch millis as a date string for use in a TO_DATE time predicate
  public static String convertToDate(long fromChangedTime){
      String date ;
      DateFormat df = DateFormatUtil.getDateFormat();
              Calendar cal = Calendar.getInstance();
              cal.setTimeInMillis(fromChangedTime);
              date = df.format(cal.getTime());
      return date;
  }
  /**
   * Equality, hashing and ordering all use colAttrPathName alone, so two bindings with the same
   * path are interchangeable in sorts and sets.
   */
  public static final class ColumnBinding implements Comparable<ColumnBinding> {
    
    public final String colAttrPathName; // Column attribute name (Java name)
    public final String colName; // Column name (DB name)
    public final int iAssociation; // Index of the associated type binding, -1 if none
    public final Class<?> javaType;
    /**
     * Setter on the owning class, or on the component class for component columns, named after
     * colAttrPathName and taking javaType.
     */
    public final Method attrSetter;
    /**
     * Setter of the association whose foreign id is this column; null when there is none or the
     * owner is not an entity.
     */
    public final Method associationSetter;
    public final Method getter;
    /**
     * The statement setter used by set() and its matching getter, both taken from Enums.JavaTypes
     * for javaType.
     */
    public final Method setter;
    /**
     * Only resolved for component columns: the entity's setter and getter for the whole component
     * object.
     */
    public final Method entityWithComponentSetter;
    public final Method entityWithComponentGetter;
    
    public int iCol; // Index in entity's built in order of columns
    public String colAttrPathNameExt; // Extended column attribute path name (Java name)
    
    public ColumnBinding(String colAttrPathName, String colName, Class<?> parentJavaType, Class<?> javaType, Integer iAssociation, Attribute<?, ?> attr) {
      this.javaType = javaType;
      this.colAttrPathName = colAttrPathName;
      this.colName = colName;
      // To make entity with component setters/getters (entity.setComponent(component) / entity.getComponent())
      entityWithComponentSetter = attr != null ? MetamodelHelper.getSetter(ReflectionUtil.getSetterName(attr.getJavaMember().getName().substring(3)), parentJavaType, attr.getJavaType()) : null;
      entityWithComponentGetter = attr != null ? MetamodelHelper.getGetter(ReflectionUtil.getGetterName(attr.getJavaMember().getName().substring(3)), parentJavaType) : null;
      // From here on, component columns look up setters and metamodel data on the component class
      // instead of the entity.
      parentJavaType = attr != null ? attr.getJavaType() : parentJavaType;
      
      this.iAssociation = iAssociation != null ? iAssociation : -1;
      Enums.JavaTypes javaTypesType = null;
      // Types that Enums.JavaTypes does not support are bound with the Long accessors.
      try {
        javaTypesType = Enums.JavaTypes.get(javaType);
      } catch (UnsupportedOperationException e) { 
        if (IS_LOG) {
          System.out.println("Default Serialized java type to Long");
        }
        javaTypesType = Enums.JavaTypes.Long;
      }
      
      this.attrSetter = MetamodelHelper.getSetter(ReflectionUtil.getSetterName(colAttrPathName), parentJavaType, javaType);
      MetamodelHelper.EntityTypeExt entityType = MetamodelHelper.getEntityType(parentJavaType, false);
      if (entityType != null) {
        SingularAttribute<?, ?> assocAttr = MetamodelHelper.getAssociationByForeignIdName(entityType.type, colAttrPathName);
        if (assocAttr != null) {
          this.associationSetter = ReflectionUtil.getSetter(parentJavaType, (Method) assocAttr.getJavaMember());
          iAssociation = iTypeBindingsByName.get(assocAttr.getName());
        } else {
          this.associationSetter = null;
        }
      } else {
        this.associationSetter = null;
      } 
      this.setter = javaTypesType.setter;
      this.getter = javaTypesType.getter;
    }
    
    /**
     * JDBC parameters are 1-based, so column 0 binds parameter 1; the overload below uses the
     * given index unchanged.
     */
    public void set(PreparedStatement stmt, Object value) {
      ReflectionUtil.invokeMethod(this.setter, stmt, iCol + 1, value);
    }
    
    public void set(PreparedStatement stmt, int iCol, Object value) {
      ReflectionUtil.invokeMethod(this.setter, stmt, iCol, value);
    }
    
    /**
     * Resolves a column value for writing in this order: an explicitly set value, the id of the
     * ancestor row for association columns, then the old row's value. With isConvertValues true, a
     * resolved non-null value is written back into news and marked set, so later calls take the
     * first branch.
     */
    public Object getValue(TypeBinding typeBinding, DBContext context, Object[][] news, Object[][] olds, boolean isConvertValues, BitSet[] isSetValCols, int iSrc) {
      Object value = news[iSrc] != null ? news[iSrc][iCol] : null;
      // Explicitly set values are returned as they are
      if (isSetValCols[iSrc].get(iCol) == true) {
        return value;
      }
      // Takes the id of the ancestor row for association columns
      if (iAssociation != -1) {
        // typeContexts is indexed by association index, which is the target type's position in
        // iTypeBindingsByName.
        DBTypeContext.TypeContextRef typeContextRef = context.typeContexts[iAssociation];
        if (typeContextRef != null) {
          DBTypeContext ancestorTypeContext = typeContextRef.typeContext;
          if (ancestorTypeContext.row != null && ancestorTypeContext.row[typeContextRef.iSrc] != null) {
            // Reads the id column of whichever binding occupies the ancestor's source slot, so a
            // join ancestor supplies its own id.
            value = ancestorTypeContext.row[typeContextRef.iSrc][ancestorTypeContext.typeBinding.getTypeBinding(typeContextRef.iSrc).iIdCol];
          }
        } 
      }      
      // Uses old data row values if value was not set explicitly
      if (value == null) {
        // Without old rows, an unset column has no value to fall back on.
        if (olds == null) {
          return null;
        }
        if (olds[iSrc] == null) {
          return null;
        }
        // Copies the old value into news and marks it set, so a later call for this column returns
        // it through the explicit-value check.
        typeBinding.setNewsColValue(news, olds[iSrc][iCol], iSrc, iCol, isSetValCols);
        
      } else if (isConvertValues == true) {
        typeBinding.setNewsColValue(news, value, iSrc, iCol, isSetValCols);
      }
      return value;
    }

    @Override
    public String toString() {
      StringBuilder b = new StringBuilder().append(iCol).append(" ").append(colAttrPathName)
          .append(" ").append(colName);
      if (getter != null) {
        b.append(" ").append(getter.getName());
      }
      if (setter != null) {
        b.append(" ").append(setter.getName());
      }
      if (iAssociation != -1) {
         b.append(" ").append("FOREIGN_ID");
      }      
      return b.toString();
    }

    /**
     * Hashes only colAttrPathName, matching equals.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result
          + ((colAttrPathName == null) ? 0 : colAttrPathName.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      ColumnBinding other = (ColumnBinding) obj;
      if (colAttrPathName == null) {
        if (other.colAttrPathName != null)
          return false;
      } else if (!colAttrPathName.equals(other.colAttrPathName))
        return false;
      return true;
    }

    /**
     * Defines the column order applied by Arrays.sort in initColumnBindings, which in turn fixes
     * every iCol.
     */
    @Override
    public int compareTo(ColumnBinding binding) {
      return this.colAttrPathName.compareTo(binding.colAttrPathName);
    }
  }
  
  /**
   * Replaces the shared index map with the caller's instance rather than copying it.
   */
  public static void setTypeBindingIndexesByName(Map<String, Integer> iTypeBindingsByName) {
    DBBinding.iTypeBindingsByName = iTypeBindingsByName;
  }

  /**
   * Registers child Java types for every component type in the metamodel;
   * addComponentAttrPathNameMap requires this entry for its component name.
   */
  public static void initComponentTypes() {
    for (MetamodelHelper.ComponentTypeExt componentType : MetamodelHelper.getComponentTypes()) {
      addComponentJavaTypeMap(componentType);
    }
  }
  
  /**
   * Keyed by the component's Java type name, with each child attribute name mapped to its Java
   * type.
   */
  public static void addComponentJavaTypeMap(MetamodelHelper.ComponentTypeExt componentType) {
    Map<String, Class<?>> componentChildJavaTypesByChildName = new HashMap<String, Class<?>>();
    for (Attribute<?, ?> attr : componentType.type.getAttributes()) {
      componentChildJavaTypesByChildName.put(attr.getName(), attr.getJavaType());
    }
    componentChildJavaTypesByComponentNameAndChildName.put(componentType.getJavaTypeName(), componentChildJavaTypesByChildName);
  }
  
  /**
   * Each detail row is {childName, childAttrPathName, enumTypeName or null}. Throws when the
   * component was not registered through addComponentJavaTypeMap, or when the row names differ in
   * any way from the component's child attributes. The two maps are stored before that check runs.
   */
  public static void addComponentAttrPathNameMap(String componentName, 
      String [][] componentChildDetailsByChildName) {
    Map<String, Class<?>> componentChildJavaTypesByChildName = componentChildJavaTypesByComponentNameAndChildName.get(componentName);
    if (componentChildJavaTypesByChildName == null) {
      throw new IllegalArgumentException("Wrong component name [" + componentName + "]");
    }
    Map<String, String> componentChildAttrPathNamesByChildName = new HashMap<String, String>();
    Map<String, Class<?>> componentChildEnumJavaTypesByChildName = new HashMap<String, Class<?>>();
    setMaps(componentChildDetailsByChildName, componentChildEnumJavaTypesByChildName, 0);
    if (componentChildDetailsByChildName != null) {
      for (String entry[] : componentChildDetailsByChildName) {
        componentChildAttrPathNamesByChildName.put(entry[0], entry[1]);
      }
    }
    componentChildAttrPathNamesByComponentNameAndChildName.put(componentName, componentChildAttrPathNamesByChildName);
    componentChildEnumJavaTypesByComponentNameAndChildName.put(componentName, componentChildEnumJavaTypesByChildName);
    if (componentChildJavaTypesByChildName.keySet().containsAll(componentChildAttrPathNamesByChildName.keySet()) == false ||
        componentChildAttrPathNamesByChildName.keySet().containsAll(componentChildJavaTypesByChildName.keySet()) == false) {
      throw new IllegalArgumentException("Wrong component map [" + componentName + "]");
    }
  }
  /**
   * Every row with a non-null third entry must name an enum entity, or IllegalArgumentException is
   * thrown; the enum class is stored under the row entry selected by iEnumJavaTypeMapKey.
   */
  private static void setMaps(String[][] detailMap, 
      Map<String, Class<?>> enumJavaTypeMap, int iEnumJavaTypeMapKey) {
    if (detailMap == null) {
      return;
    }
    for (String entry[] : detailMap) {
      if (entry[2] != null) {
        MetamodelHelper.EntityTypeExt enumType = MetamodelHelper.getEntityType(PathNameUtil.getCanonicalName(entry[2]));
        if (enumType.isEnum == false) {
          throw new IllegalArgumentException("Class [" + entry[2] + "] not a numeration");
        }
        enumJavaTypeMap.put(entry[iEnumJavaTypeMapKey], enumType.getJavaType());
      }
    }
  }
  
  /**
   * Widens a bare component attribute to its default child path, then looks it up in the extended
   * map; returns -1 when nothing matches.
   */
  public static int getIAttrCol(TypeBinding typeBinding, String attrName) {
    String attrPathName = getAttrPathName(typeBinding, attrName);
    Integer iCol = typeBinding.iColsByAttrPathNameExt.get(attrPathName);
    if (iCol == null) {
      attrPathName = getAttrPathName(typeBinding, attrName);
      iCol = typeBinding.iColsByAttrPathNameExt.get(attrPathName);
    }
    return iCol != null ? iCol : -1;
  }
  
  /**
   * With default child "amount" registered for attribute "price", the name "price" becomes
   * "price.amount"; other names pass through unchanged.
   */
  public static String getAttrPathName(TypeBinding typeBinding, String attrName) {
    String dftChildName = typeBinding.componentDefaultChildNameByAttrName.get(attrName);
    return dftChildName != null ? attrName + "." + dftChildName : attrName;
  }
  
  /**
   * Looks up the exact name given and creates a binding with null criteria when absent.
   */
  public static TypeBinding ensureTypeBinding(String typeName) {
    TypeBinding typeBinding = getTypeBindingByName(typeName);
    return typeBinding != null ? typeBinding : createTypeBinding(typeName, null);
  }
  
  public static TypeBinding getTypeBindingByName(String typeName) {
    return typeBindingsByName.get(typeName);
  }
  
  /**
   * An unregistered name makes the Integer unboxing throw NullPointerException instead of
   * returning -1.
   */
  public static int getITypeBindingByName(String typeName) {
    return iTypeBindingsByName.get(typeName);
  }
  
  public static TypeBinding getTypeBinding(int iTypeBinding) {
    return typeBindings.get(iTypeBinding);
  }
  
  /**
   * The index is assigned only the first time a name is registered, while the list grows and the
   * name map is overwritten on every call.
   */
  public static void addTypeBinding(String typeName, TypeBinding typeBinding) {
    typeBindingsByName.put(typeName, typeBinding);
    if (iTypeBindingsByName.get(typeName) == null) {
      iTypeBindingsByName.put(typeName, typeBindings.size()); 
    }
    typeBindings.add(typeBinding);
  }

  /**
   * Building the binding reads the metamodel and the current component and association maps, so
   * those must be filled beforehand.
   */
  public static TypeBinding createTypeBinding(String typeName, String criteria) {
    TypeBinding typeBinding = new TypeBinding(typeName, criteria);
    addTypeBinding(typeName, typeBinding);
    return typeBinding;
  }
  
}
