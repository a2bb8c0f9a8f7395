/*
 * Builds a static registry over the JPA metamodels held in EntityManagerHelper.METAMODELS and
 * answers lookups against it for the rest of the runtime. init wraps every entity, embeddable
 * (component) and mapped-superclass type in a DomTypeExt subclass and indexes it by canonical
 * name, Java class, table name, alias, category and tag. For each persistence unit it registers
 * the types, installs that unit's Defaults, then runs passes that depend on all types being
 * present: aliases, transient @Join associations, default paths, foreign-id maps and propagation
 * of concrete entities up mapped-superclass chains. After init, the many getters read these shared
 * static maps, and postInit hands the collected entity types to EntityDao. The maps are plain
 * HashMaps and an ArrayList with no synchronization.
 */
package com.syvitra.framework.runtime.meta;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ClassUtil;
import com.syvitra.framework.common.util.StringUtil;
import com.syvitra.framework.runtime.annotation.Alias;
import com.syvitra.framework.runtime.annotation.DefaultAttribute;
import com.syvitra.framework.runtime.annotation.DefaultPath;
import com.syvitra.framework.runtime.annotation.EntityCategory;
import com.syvitra.framework.runtime.annotation.EntityTag;
import com.syvitra.framework.runtime.annotation.Epoch;
import com.syvitra.framework.runtime.annotation.Join;
import com.syvitra.framework.runtime.annotation.NullableExistent;
import com.syvitra.framework.runtime.annotation.OneToNotMany;
import com.syvitra.framework.runtime.base.entity.EnumBase;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.dao.DAOException;
import com.syvitra.framework.runtime.dao.DAOOperationalCache;
import com.syvitra.framework.runtime.dao.EntityDao;
import com.syvitra.framework.runtime.jpqlgen.QueryBuilder;
import com.syvitra.framework.runtime.masterCache.DAOMasterCache;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.shared.defaults.Defaults;
import com.syvitra.framework.runtime.shared.dom.IDomEnum;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EmbeddableType;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;
import javax.persistence.metamodel.SetAttribute;
import javax.persistence.metamodel.SingularAttribute;

import org.hibernate.ejb.metamodel.AbstractIdentifiableType;
import org.hibernate.ejb.metamodel.EntityTypeImpl;
import org.hibernate.ejb.metamodel.MappedSuperclassTypeImpl;

/**
 * Holds only static state and static helpers; being abstract keeps it from being instantiated, and
 * the nested DomTypeExt classes carry the per-type data.
 */
public abstract class MetamodelHelper
{

  /**
   * Source name passed to every MessageController call in this class.
   */
  public static final String   FQCN                                                        = MetamodelHelper.class.getName();

  /**
   * Reserved attribute name: EntityTypeExt.getAttributeByAlias maps "id" to the entity's id
   * attribute whatever that attribute is really called.
   */
  public final static String   ID                                                          = "id";

  /**
   * Together with DOM_BASE_DIR, DOM_META_DIR and META_SUFFIX this turns an entity class name into
   * its meta class name in loadMetaJavaType, e.g. a.b.entity.Order becomes a.b.meta.Order__.
   */
  private static final String  DOM_ENTITY_DIR                                              = ".entity.";

  private static final String  DOM_BASE_DIR                                                = ".base.";

  private static final String  META_SUFFIX                                                 = "__";

  private static final CharSequence DOM_META_DIR                                             = ".meta.";

  /**
   * Name of the static method looked up on EnumBase subclasses by getEnumJavaType$.
   */
  private static final String  ENUM_GETTER_NAME                                            = "getEnum";

  /**
   * Name of the static method invoked by getEnumValues.
   */
  private static final String  VALUES                                                      = "values";

  /**
   * DomTypeExt categories
   */
  private static Set<String>   CATEGORY_NAMES                                              = new HashSet<String>();

  /**
   * Lower-case tag names collected by initDomTypesByCategoryOrTagName; getTagNames hands out this
   * live set.
   */
  private static Set<String>   TAG_NAMES                                                   = new HashSet<String>();

  /**
   * All dom types in registration order; the list index is the ordinal of a dom type.
   */
  private static List<DomTypeExt>      DOM_TYPES                                                   = new ArrayList<>();

  /**
   * Component types by component name
   */
  private static final Map<String, ComponentTypeExt>             COMPONENT_TYPES_BY_NAME                                     = new HashMap<String, ComponentTypeExt>();

  /**
   * Filled together with COMPONENT_TYPES_BY_NAME; when a component name collides, the first
   * registered type keeps both entries.
   */
  private static final Map<Class<?>, ComponentTypeExt>             COMPONENT_TYPES_BY_JAVA_TYPE                                     = new HashMap<Class<?>, ComponentTypeExt>();

  /**
   * Mapped superclasses by name
   */
  private static final Map<String, MappedSuperclassTypeExt>         MAPPED_SUPERCLASS_TYPES_BY_NAME                                     = new HashMap<String, MappedSuperclassTypeExt>();

  /**
   * Same content as MAPPED_SUPERCLASS_TYPES_BY_NAME keyed by class; addDefaultPathAttr uses it to
   * find the mapped superclass of an entity's Java superclass.
   */
  private static final Map<Class<?>, MappedSuperclassTypeExt>         MAPPED_SUPERCLASS_TYPES_BY_JAVA_TYPE                                     = new HashMap<Class<?>, MappedSuperclassTypeExt>();

  /**
   * Entities by entity name
   */
  private static final Map<String, EntityTypeExt>         ENTITY_TYPES_BY_NAME                                     = new HashMap<String, EntityTypeExt>();

  /**
   * Looked up first by getEntityType(Class); on a miss that method falls back to the alias map
   * using the class's simple name.
   */
  private static final Map<Class<?>, EntityTypeExt>         ENTITY_TYPES_BY_JAVA_TYPE                                     = new HashMap<Class<?>, EntityTypeExt>();

  /**
   * Entity ids by name
   */
  private static final Map<String, String> ENTITY_ID_NAMES_BY_NAME                            = new HashMap<String, String>();
  /**
   * Entity names by category name
   */
  private static final Map<String, Set<String>> DOM_NAMES_BY_CATEGORY_NAME                               = new HashMap<String, Set<String>>();

  private static final Map<String, String>              DOM_OBJECT_NAMES_BY_ALIAS                                      = new HashMap<String, String>();

  /**
   * Entities by category name
   */
  private static final Map<String, Set<DomTypeExt>> DOM_TYPES_BY_CATEGORY_NAME                               = new HashMap<String, Set<DomTypeExt>>();

  /**
   * Holds only types that have both a category and a tag; CategoryAndTag supplies the value-based
   * equals and hashCode the lookup needs.
   */
  private static final Map<CategoryAndTag, DomTypeExt>        DOM_TYPES_BY_CATEGORY_NAME_AND_TAG_NAME                             = new HashMap<CategoryAndTag, DomTypeExt>();

  /**
   * Keys are lower-cased tag names, which is why getEntityNamesByTagName lower-cases its argument.
   */
  private static final Map<String, Set<String>>         DOM_NAMES_BY_TAG_NAME                                     = new HashMap<String, Set<String>>();

  /**
   * Kept in step with DOM_NAMES_BY_TAG_NAME by initDomTypeByCategoryOrTagName, which creates both
   * sets together.
   */
  private static final Map<String, Set<DomTypeExt>>         DOM_TYPES_BY_TAG_NAME                                     = new HashMap<String, Set<DomTypeExt>>();

  /**
   * One entry per persistence unit, created at the start of init(entry) before any of its types
   * are registered.
   */
  private static final Map<String, PersistenceUnitMeta>  PERSISTENCE_UNIT_META_BY_UNIT_NAME                                           = new HashMap<String, PersistenceUnitMeta>();

  /**
   * Filled by initDefaults; initBaseOptionFiltersAndDefaultPaths reads it, so initDefaults has to
   * run before the attribute passes.
   */
  private static final Map<String, Defaults>  DEFAULTS_BY_PERSISTENCE_UNIT_NAME                                      = new HashMap<String, Defaults>();

  /**
   * Filled through addDomxEntityPackageName; getEntityExtJavaType searches its values in HashMap
   * iteration order and stops at the first class found.
   */
  private static Map<String, String> DOMX_ENTITY_PACKAGE_NAMES_BY_PERSISTENCE_UNIT_NAME = new HashMap<>();

  /**
   * Entity types whose Java class extends EnumBase, collected by initEnumType; they are excluded
   * from the foreign-id maps.
   */
  private static final Set<EntityTypeExt> ENUM_TYPES                                     = new HashSet<>();

  /**
   * Attribute name used by getCobrandAttr and as one of the three default context-bound
   * attributes.
   */
  public static final String                            COBRAND_ID                                                   = "cobrandId";

  private static final String                             DESCRIPTION = "description";

  /**
   * Set when a second entity or component with an already registered name is seen; the later type
   * is dropped from the name maps.
   */
  private static boolean hasNameCollisions;

  /**
   * Common wrapper around one JPA managed type; the init passes fill its public fields, and the
   * subclasses decide how attribute names are resolved.
   */
  public abstract static class DomTypeExt
  {
    /**
     * Unit the type was registered under; getPersistenceUnitName and through it the Defaults
     * lookup rely on it.
     */
    public final String             persistenceUnitName;

    /**
     * Canonical path form of the simple class name; it keys MAPPED_SUPERCLASS_TYPES_BY_NAME and is
     * the value stored in the alias map.
     */
    public final String typeName;
    public final ManagedType<?> managedType;
    public final Class<?> javaType;
    public Map<String, String> attributeNamesByAlias;
    /**
     * Public static Attribute fields of the generated meta class, loaded by loadMetaJavaType; null
     * when no meta class or no such field exists.
     */
    public Map<String, Attribute<?, ?>> extendedAttributesByName;
    public SortedMap<String, Attribute<?, ?>> defaultPathAttrs = new TreeMap<>();
    /**
     * Visited flag for initDefaultPathOptionFilters, set before recursing so each type is walked
     * at most once.
     */
    protected boolean isDefaultPathOptionFiltersSet;
    public String categoryName;
    public String tagName;
    public String alias;
    /**
     * Index of this type in DOM_TYPES, assigned by getOrdinal; getDomType(int) maps it back.
     */
    public Integer                ordinal;
    public boolean                isCacheable;
    private Map<String, TransientAssociation> transientAssociations;
    /**
     * Maps a foreign-id attribute name such as "customerId" to the dom type reached through the
     * association "customer"; enum entities are left out.
     */
    public Map<String, DomTypeExt> associatedDomTypesByForeignIdName;
    public Object domxHelper;

    /**
     * Derives javaType and typeName from the managed type; subclasses then keep a typed reference
     * of their own.
     */
    public DomTypeExt(String persistenceUnitName, ManagedType<?> managedType)
    {
      this.persistenceUnitName = persistenceUnitName;
      this.managedType = managedType;
      javaType = managedType.getJavaType();
      typeName = PathNameUtil.getCanonicalPathName(javaType.getSimpleName());
    }

    public abstract Class<?> getJavaType();

    public abstract Attribute<?, ?> getAttribute(String attrName);

    /**
     * Resolves through the subclass's getAttribute first and only then through the meta class
     * attributes, so a metamodel attribute wins over a meta field of the same name.
     */
    public Attribute<?, ?> getAttributeExt(String attrName)
    {
      Attribute<?, ?> attr = getAttribute(attrName);
      return attr != null ? attr : (extendedAttributesByName != null ? extendedAttributesByName.get(attrName) : null);
    }

    /**
     * Keys are lower-cased on insert, so only a lower-case name finds a match here.
     */
    protected String getAttributeNameByAlias(String attrName)
    {
      return attributeNamesByAlias != null ? attributeNamesByAlias.get(attrName) : null;
    }

    public TransientAssociation getTransientAssociation(String toDomTypeName)
    {
      return transientAssociations != null ? transientAssociations.get(toDomTypeName) : null;
    }

    public void addTransientAssociation(Method method, Join join)
    {
      Class<?> toDomJavaType = method.getReturnType();
      getDomType(toDomJavaType);
      if (transientAssociations == null)
        transientAssociations = new HashMap<String, TransientAssociation>();
      transientAssociations.put(getDomObjectName(toDomJavaType), new TransientAssociation(method, join.from(), 
          join.to(), join.filtered(), join.isMandatory()));
    }

    /**
     * May return null when the type has no associations with a registered non-enum target.
     */
    public Map<String, DomTypeExt> getAssociatedDomTypesByForeignKeyName()
    {
      return associatedDomTypesByForeignIdName;
    }

    public DomTypeExt getAssociatedDomTypeByForeignKeyName(String foreignKeyName)
    {
      return associatedDomTypesByForeignIdName != null ? associatedDomTypesByForeignIdName.get(foreignKeyName) : null;
    }

    public Integer getOrdinal()
    {
      return ordinal;
    }

    public String getJavaTypeName()
    {
      return getJavaType().getSimpleName();
    }

    /**
     * Returns the attribute named cobrandId or null; the cast is unchecked, so the Long type is
     * assumed rather than verified.
     */
    @SuppressWarnings("unchecked")
    public SingularAttribute<?, Long> getCobrandAttr()
    {
      return (SingularAttribute<?, Long>)getAttribute(MetamodelHelper.COBRAND_ID);
    }

    public Object getDomxHelper()
    {
      return domxHelper;
    }

  }

  /**
   * Entity wrapper adding table names, id access, boolean setters and DAO/cache slots, plus
   * alias-aware attribute resolution.
   */
  public static class EntityTypeExt extends DomTypeExt
  {
    public final EntityType<?> type;
    public String           tableName;
    /**
     * Names of entities holding a singular association to this one whose attribute name equals
     * this entity's dom name, filled by initVirtualInverseAssociationEntityNames; sorted because
     * it is a TreeSet.
     */
    public SortedSet<String>    virtualInverseAssociatedEntityNames        = new TreeSet<String>();
    /**
     * Setters for attributes of wrapper type Boolean, collected by initBoolAttrSetters'
     * counterpart initBooleanAttrSetters; null when there are none.
     */
    public List<Method>    booleanAttrSetters;
    /**
     * Set by initEnumType when the Java class extends EnumBase.
     */
    public boolean isEnum;
    public String simpleName;
    public String entityTableName;
    public EntityDao<?> entityDao;
    public DAOMasterCache valueCache;
    public DAOOperationalCache.EntityTypeCacheDef<?> opValueCacheDef;
    public Method idGetter;
    public Object primaryKeyName;
    public Method auditCallback;

    /**
     * When getIdAttribute yields null (no usable single id), the constructor returns early and
     * leaves idGetter, primaryKeyName, simpleName and entityTableName null.
     */
    public EntityTypeExt(String persistenceUnitName, EntityType<?> type)
    {
      super(persistenceUnitName, type);
      this.type = type;
      SingularAttribute<?, ?> idAttr = getIdAttribute(type);
      if (idAttr == null)
        return;
      // Relies on property access: the id attribute's Java member must be its getter Method, or
      // this cast throws ClassCastException.
      idGetter = (Method)idAttr.getJavaMember();
      // Column name from the id getter's @Column, or null when the getter has none.
      primaryKeyName = getAttrColumnName(idAttr);
      simpleName = type.getJavaType().getSimpleName();
      // The upper-case underscored form of the simple name is lower-cased, so the stored table
      // name is all lower case.
      entityTableName = StringUtil.convertCamelCaseToUpperCaseUnderscored(simpleName).toLowerCase();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getJavaType()
    {
      return type.getJavaType();
    }

    @Override
    public Attribute<?, ?> getAttribute(String attrName)
    {
      // A null result from the metamodel lookup falls through to the alias rules below.
      Attribute<?, ?> attr = type.getAttribute(attrName);
      return attr != null ? attr :  getAttributeByAlias(attrName);
    }

    @Override
    public Attribute<?, ?> getAttributeExt(String attrName)
    {
      // Adds the alias rules after the base order of metamodel attribute then meta class
      // attribute.
      Attribute<?, ?> attr = super.getAttributeExt(attrName);
      return attr != null ? attr : getAttributeByAlias(attrName);
    }

    /**
     * Tries, in order: the reserved "id", "<entity name>Id" or "<alias>Id", an attribute alias,
     * then an entity name or alias naming an association attribute.
     */
    private Attribute<?, ?> getAttributeByAlias(String attrName)
    {
      if (MetamodelHelper.ID.equals(attrName))
        return getIdAttribute(type);

      if (attrName.endsWith("Id"))
      {
        // Cuts at the last "Id", so with alias "ord" the name "ordId" gives qualifier "ord" and
        // resolves to the id attribute.
        String qualifierName = attrName.substring(0, attrName.lastIndexOf("Id"));
        if (type.getName().equals(qualifierName) || (alias != null && alias.equals(qualifierName)))
          return getIdAttribute(type);
      }

      // Attribute alias
      String actualAttrName = getAttributeNameByAlias(attrName);
      // The alias map is filled by initAttributes, so this step finds nothing before that pass has
      // run for the type.
      if (actualAttrName != null)
        return type.getAttribute(actualAttrName);

      // Entity alias
      return getAttributeByEntityAlias(attrName);
    }

    /**
     * Lets callers name an association by its target entity's name or alias: the name is resolved
     * to an entity, then the attribute named after that entity's canonical JPA name is returned,
     * or null.
     */
    private Attribute<?, ?> getAttributeByEntityAlias(String attrName)
    {
      EntityTypeExt entityType = MetamodelHelper.getEntityType(attrName, false);
      if (entityType == null)
        return null;
      return (Attribute<?, ?>)type.getAttribute(PathNameUtil.getCanonicalName(entityType.type.getName()));
    }

  }


  /**
   * Embeddable wrapper; its defaultAttr drives date handling in isDateExt and getFunctionName.
   */
  public static class ComponentTypeExt extends DomTypeExt
  {
    public EmbeddableType<?> type;
    public Attribute<?, ?> defaultAttr;

    public ComponentTypeExt(String persistenceUnitName, EmbeddableType<?> type)
    {
      super(persistenceUnitName, type);
      this.type = type;
      // defaultAttr is chosen at construction, so it does not depend on the later init passes.
      initDefaultAttr();
    }

    private void initDefaultAttr()
    {
      for (Attribute<?, ?> attr: type.getAttributes())
        if (((Method)attr.getJavaMember()).getAnnotation(DefaultAttribute.class) != null)
        {
          defaultAttr = attr;
          break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getJavaType()
    {
      return type.getJavaType();
    }

    @Override
    public Attribute<?, ?> getAttribute(String attrName)
    {
      return (Attribute<?, ?>)type.getAttribute(attrName);
    }

    @SuppressWarnings("unchecked")
    public Set<Attribute<?, ?>> getAttributes()
    {
      return (Set<Attribute<?, ?>>)type.getAttributes();
    }
  }

  /**
   * Wrapper for a Hibernate mapped superclass; tracks the concrete entities below it by tag and
   * its supertype association.
   */
  public static class MappedSuperclassTypeExt extends DomTypeExt
  {
    public MappedSuperclassTypeImpl<?> type;
    /**
     * Concrete descendant entities keyed by tag; entities without a tag are not recorded, and two
     * descendants with the same tag keep only the later one.
     */
    public SortedMap<String, EntityTypeExt> descendantEntityTypesByTagName = new TreeMap<String, EntityTypeExt>();
    /**
     * Copy of the descendant tags, filled by initTagNames once propagation to all ancestors is
     * done.
     */
    public Set<String> tagNames = new HashSet<String>();
    public Attribute<?, ?> supertypeAssoc;
    public String supertypeIdName;

    public MappedSuperclassTypeExt(String persistenceUnitName, MappedSuperclassTypeImpl<?> type)
    {
      super(persistenceUnitName, type);
      this.type = type;
    }

    /**
     * Called from the last loop of init(entry), after every mapped superclass has propagated its
     * descendants upward, so inherited tags are included.
     */
    private void initTagNames()
    {
      for (String tagName: descendantEntityTypesByTagName.keySet())
        tagNames.add(tagName);
    }

    /**
     * Silently ignores entities without a tag; repeated calls for the same entity only overwrite
     * the same entry.
     */
    public void addDescendantEntityType(EntityTypeExt concreteEntityType)
    {
      if (concreteEntityType.tagName != null)
        descendantEntityTypesByTagName.put(concreteEntityType.tagName, concreteEntityType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<?> getJavaType()
    {
      return type.getJavaType();
    }

    @Override
    public Attribute<?, ?> getAttribute(String attrName)
    {
      // Falls back to the meta class fields, which is where
      // populateNotPopulatedAttributesAndMappedSuperclasses places embeddable attributes.
      Attribute<?, ?> attr = type.getAttribute(attrName);
      return attr != null ? attr: getEmbeddedAttributes(attrName);
    }

    /**
     * Reads the public static field of the "<class>_" meta class named like the attribute; returns
     * null when there is no such field or it is still unset.
     */
    private Attribute<?, ?> getEmbeddedAttributes(String attrName)
    {
      Field field = getField(MetamodelHelper.getMetaClass(type), attrName, false);
      if (field == null)
        return null;
      try
      {
        return (Attribute<?, ?>)field.get(null);
      }
      catch (IllegalAccessException e)
      {
        throw new DAOException(e);
      }
    }
  }

  /**
   * Per-unit lookup tables, created and registered by init(entry).
   */
  public static class PersistenceUnitMeta
  {
    /**
     * Table name to entity; a second entity mapped to the same table replaces the first.
     */
    private final Map<String, MetamodelHelper.EntityTypeExt> ENTITY_TYPES_BY_TABLE_NAME   = new HashMap<String, MetamodelHelper.EntityTypeExt>();

    /**
     * Returned as a live map by getCachedLinkEntityMap; nothing in this class puts entries into
     * it.
     */
    private final Map<Class<?>, Object[]> CACHED_LINK_ENTITIES = new HashMap<Class<?>, Object[]>();
  }

  /**
   * Composite key for DOM_TYPES_BY_CATEGORY_NAME_AND_TAG_NAME; equals and hashCode compare by
   * value and accept null parts.
   */
  private static class CategoryAndTag
  {
    String category;
    String tag;

    private CategoryAndTag(String category, String tag)
    {
      this.category = category;
      this.tag = tag;
    }

    @Override
    public int hashCode()
    {
      // Standard 31-based hash: category "a" with tag null gives (31 + 97) * 31 + 0 = 3968, since
      // "a".hashCode() is 97.
      final int prime = 31;
      int result = 1;
      result = prime * result + ((category == null) ? 0 : category.hashCode());
      result = prime * result + ((tag == null) ? 0 : tag.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj)
    {
      if (this == obj)
      {
        return true;
      }
      if (obj == null)
      {
        return false;
      }
      // Exact class comparison, so a subclass instance never equals a CategoryAndTag.
      if (getClass() != obj.getClass())
      {
        return false;
      }
      CategoryAndTag other = (CategoryAndTag)obj;
      if (category == null)
      {
        if (other.category != null)
        {
          return false;
        }
      }
      else if (!category.equals(other.category))
      {
        return false;
      }
      if (tag == null)
      {
        if (other.tag != null)
        {
          return false;
        }
      }
      else if (!tag.equals(other.tag))
      {
        return false;
      }
      return true;
    }

  }

  /**
   * Initializes metamodel state.
   *
   * @param inDefaults
   */
  public static void init(Map<String, Defaults> inDefaults)
  {
    // Processes the "dom" unit before all others: each unit's initDefaults resolves the App,
    // Cobrand and Mem entities through the global maps, so those entities must already be
    // registered. If no unit provides them, init fails with DAOException.
    MessageController.log(FQCN, 1010L, "Name collisions:", 10);

    // First process dom metamodel
    for (Map.Entry<String, Metamodel> entry: EntityManagerHelper.METAMODELS.entrySet())
    {
      if ("dom".equals(entry.getKey()))
      {
        init(entry, inDefaults);
        break;
      }
    }

    // Remaining units follow in HashMap order; their passes also revisit entities of earlier units
    // because getEntityTypes returns all registered entities.
    for (Map.Entry<String, Metamodel> entry: EntityManagerHelper.METAMODELS.entrySet())
    {
      if ("dom".equals(entry.getKey()))
        continue;

      init(entry, inDefaults);
    }
  }

  /**
   * Registers one unit's types, then runs dependent passes in a fixed order; each pass needs the
   * results of the earlier ones for all types, so they are separate loops rather than one.
   */
  private static void init(Map.Entry<String, Metamodel> entry, Map<String, Defaults> inDefaults)
  {
    String persistenceUnitName = entry.getKey();;
    Metamodel metamodel = entry.getValue();
    PersistenceUnitMeta unit = new PersistenceUnitMeta();
    // Registered first so addEntityType can fill this unit's table map.
    PERSISTENCE_UNIT_META_BY_UNIT_NAME.put(persistenceUnitName, unit);
    Set<ManagedType<?>> managedTypes = metamodel.getManagedTypes();
    MessageController.logInline(FQCN, 1001L, persistenceUnitName + ":", 10);

    // Types that are none of the three kinds are skipped; MappedSuperclassTypeImpl ties this
    // dispatch to Hibernate's metamodel implementation.
    for (ManagedType<?> type: managedTypes)
      if (type instanceof EntityType<?>)
        addEntityType((EntityType<?>)type, persistenceUnitName, unit);
      else if (type instanceof EmbeddableType<?>)
        addComponentType((EmbeddableType<?>)type, persistenceUnitName, unit);
      else if (type instanceof MappedSuperclassTypeImpl<?>)
        addMappedSuperclassType((MappedSuperclassTypeImpl<?>)type, persistenceUnitName, unit, null);

    System.out.println();

    // Must precede the passes below, since initBaseOptionFiltersAndDefaultPaths reads the unit's
    // Defaults.
    initDefaults(persistenceUnitName, inDefaults);

    // First pass over every entity registered so far: aliases and @Join associations, default
    // paths and enablement filters, mapped superclasses discovered through declaring types, and
    // enum marking.
    for (EntityTypeExt entityType: getEntityTypes())
    {
      initVirtualInverseAssociationEntityNames(entityType);
      initAttributes(entityType);
      initBaseOptionFiltersAndDefaultPaths(entityType);
      populateNotPopulatedAttributesAndMappedSuperclasses(entityType, persistenceUnitName, unit);
      initEnumType(entityType);
    }

    // Second pass needs first-pass results for all entities: default path recursion reads other
    // types' defaultPathAttrs, and the foreign-id map skips targets already marked isEnum.
    for (EntityTypeExt entityType: getEntityTypes())
    {
      initDefaultPathOptionFilters(entityType, 0);
      initAssociatedDomTypesByForeignId(entityType);
    }

    // Mapped superclasses are mostly registered during the first entity pass, so they are
    // processed only now; each pushes its descendants to its ancestors.
    for (MappedSuperclassTypeExt mappedSuperclassType: getMappedSuperclassTypes())
    {
      initAttributes(mappedSuperclassType);
      initBaseOptionFiltersAndDefaultPaths(mappedSuperclassType);
      initDefaultPathOptionFilters(mappedSuperclassType, 0);
      initAssociatedDomTypesByForeignId(mappedSuperclassType);

      if (!mappedSuperclassType.descendantEntityTypesByTagName.isEmpty())
        propagateConcreteEntityTypes(mappedSuperclassType, mappedSuperclassType.descendantEntityTypesByTagName);
    }

    // Run after all propagation so each mapped superclass sees descendants inherited from every
    // subtype.
    for (MappedSuperclassTypeExt mappedSuperclassType: getMappedSuperclassTypes())
      mappedSuperclassType.initTagNames();

    // Embeddables get only attribute alias registration; the component must already be registered
    // under its dom name or getComponentType throws.
    for (EmbeddableType<?> type: metamodel.getEmbeddables())
      initAttributes(type);
  }

  /**
   * Walks up the supertype chain: for A extends B extends C, all mapped superclasses, A's
   * descendants are added to B and then to C. The walk stops at a missing supertype or one that is
   * not a mapped superclass.
   */
  private static void propagateConcreteEntityTypes(MappedSuperclassTypeExt mappedSuperclassType, Map<String, EntityTypeExt> concreteEntityTypes)
  {
    AbstractIdentifiableType<?> superType = mappedSuperclassType.type.getSupertype();
    if (superType == null)
      return;

    // getDomType(Class) throws DAOException if the supertype is not registered under any of the
    // three name maps.
    MappedSuperclassTypeExt parentMappedSuperclassType = MAPPED_SUPERCLASS_TYPES_BY_NAME.get(getDomType(superType.getJavaType()).typeName);
    if (parentMappedSuperclassType == null)
      return;

    for (EntityTypeExt concreteEntityType: concreteEntityTypes.values())
      parentMappedSuperclassType.addDescendantEntityType(concreteEntityType);

    propagateConcreteEntityTypes(parentMappedSuperclassType, concreteEntityTypes);
  }

  /**
   * Post initialization of the entity DAOs.
   *
   * @param persitenceUnitName
   */
  public static void postInit(String persitenceUnitName)
  {
    // Passes every registered entity, from all units, to EntityDao.init together with the given
    // unit name.
    Collection<EntityTypeExt> entityTypes = MetamodelHelper.getEntityTypes();
    EntityDao.init(entityTypes, persitenceUnitName);
  }

  public static void postInitOtherDoms(String persitenceUnitName)
  {
    Collection<EntityTypeExt> entityTypes = MetamodelHelper.getEntityTypes();
    EntityDao.initOtherDoms(entityTypes, persitenceUnitName);
  }

  /**
   * Returns the live list; its index equals each type's ordinal.
   */
  public static List<DomTypeExt> getDomTypes()
  {
    return DOM_TYPES;
  }

  private static void initEnumType(EntityTypeExt entityType)
  {
    // Marks as enum every entity whose Java class is EnumBase or a subclass of it.
    if (EnumBase.class.isAssignableFrom(entityType.getJavaType()))
    {
      ENUM_TYPES.add(entityType);
      entityType.isEnum = true;
    }
  }

  public static Set<EntityTypeExt> getEnumTypes()
  {
    return ENUM_TYPES;
  }

  /**
   * Registers one entity unless its dom name is already taken; on a collision the name is logged
   * and the entity is dropped from all lookups.
   */
  private static void addEntityType(EntityType<?> type, String persistenceUnitName, PersistenceUnitMeta unit)
  {
    EntityTypeExt entity = new EntityTypeExt(persistenceUnitName, type);
    // The ordinal is taken before the duplicate check, so a rejected entity still occupies a slot
    // in DOM_TYPES.
    entity.ordinal = getOrdinal(entity);
    String entityName = getDomObjectName(entity.javaType);
    if (ENTITY_TYPES_BY_NAME.containsKey(entityName))
    {
      MessageController.logInline(FQCN, 1005L, PathNameUtil.capitalizeFirst(entityName) + ",", 10);
      hasNameCollisions = true;
      return;
    }
    ENTITY_TYPES_BY_NAME.put(entityName, entity);
    ENTITY_TYPES_BY_JAVA_TYPE.put(entity.javaType, entity);
    setCacheable(entity);
    addDomObjectNameByAlias(entity);
    // @Table(name="ORD") gives "ORD"; without @Table the simple class name, e.g. "Order", is the
    // key.
    String tableName = getTableName(entity.javaType);
    unit.ENTITY_TYPES_BY_TABLE_NAME.put(tableName, entity);
    entity.tableName = tableName;
    // Only entities with a single id attribute get an entry; composite ids yield null and are left
    // out.
    String idName = getEntityIdName(type);
    if (idName != null)
      ENTITY_ID_NAMES_BY_NAME.put(entityName, idName);
    initBooleanAttrSetters(entity, type);

    initDomTypesByCategoryOrTagName(entity, unit);
    loadMetaJavaType(entity);

  }

  /**
   * Only wrapper Boolean attributes qualify, not primitive boolean; a missing public setter taking
   * Boolean throws DAOException through getSetter.
   */
  private static void initBooleanAttrSetters(EntityTypeExt entity, ManagedType<?> type)
  {
    for (Attribute<?, ?> attr: type.getAttributes())
    {
      if (attr.getJavaType() != Boolean.class)
        continue;

      if (entity.booleanAttrSetters == null)
        entity.booleanAttrSetters = new ArrayList<Method>();
      entity.booleanAttrSetters.add(getSetter(ReflectionUtil.getSetterName(attr.getName()), type.getJavaType(), attr.getJavaType()));
    }
  }

  /**
   * The alias is canonicalized before storing, matching getDomTypeNameByAlias, which canonicalizes
   * its input too.
   */
  private static void addDomObjectNameByAlias(DomTypeExt domObject)
  {
    Alias alias = domObject.getJavaType().getAnnotation(Alias.class);
    if (alias != null)
    {
      domObject.alias = PathNameUtil.getCanonicalName(alias.value());
      DOM_OBJECT_NAMES_BY_ALIAS.put(domObject.alias, domObject.typeName);
    }
  }

  private static void setCacheable(DomTypeExt domObject)
  {
    domObject.isCacheable = domObject.getJavaType().getAnnotation(Cacheable.class) != null;
  }

  /**
   * Same duplicate rule as addEntityType; components get no alias, table or category/tag
   * registration.
   */
  private static void addComponentType(EmbeddableType<?> type, String persistenceUnitName, PersistenceUnitMeta unit)
  {
    ComponentTypeExt component = new ComponentTypeExt(persistenceUnitName, type);
    component.ordinal = getOrdinal(component);
    String componentName = getDomObjectName(component.javaType);
    if (COMPONENT_TYPES_BY_NAME.containsKey(componentName))
    {
      MessageController.log(FQCN, 1010L, PathNameUtil.capitalizeFirst(componentName) + ",", 10);
      hasNameCollisions = true;
      return;
    }
    COMPONENT_TYPES_BY_NAME.put(componentName, component);
    COMPONENT_TYPES_BY_JAVA_TYPE.put(component.javaType, component);
    loadMetaJavaType(component);
  }

  /**
   * Idempotent: it is called once from init and once per attribute declared on the mapped
   * superclass, and only the first call creates and registers the wrapper. A non-null entityType
   * is recorded as a descendant when it has a tag.
   */
  private static void addMappedSuperclassType(MappedSuperclassTypeImpl<?> type, String persistenceUnitName, PersistenceUnitMeta unit, EntityTypeExt entityType)
  {
    MappedSuperclassTypeExt mappedSuperclass = MAPPED_SUPERCLASS_TYPES_BY_NAME.get(getDomObjectName(type.getJavaType()));
    if (mappedSuperclass == null)
    {
      mappedSuperclass = new MappedSuperclassTypeExt(persistenceUnitName, type);
      mappedSuperclass.ordinal = getOrdinal(mappedSuperclass);
      initDomTypesByCategoryOrTagName(mappedSuperclass, unit);
      MAPPED_SUPERCLASS_TYPES_BY_NAME.put(mappedSuperclass.typeName, mappedSuperclass);
      MAPPED_SUPERCLASS_TYPES_BY_JAVA_TYPE.put(mappedSuperclass.javaType, mappedSuperclass);
      addDomObjectNameByAlias(mappedSuperclass);
    }

    if (entityType != null)
      mappedSuperclass.addDescendantEntityType(entityType);
  }

  /**
   * The stored package name is concatenated directly with the class name in getEntityExtJavaType,
   * so it must end with a dot, e.g. "a.b.domx.entity." plus "Order".
   */
  public static void addDomxEntityPackageName(String persistenceUintName, String domxEntityPackageName)
  {
    DOMX_ENTITY_PACKAGE_NAMES_BY_PERSISTENCE_UNIT_NAME.put(persistenceUintName, domxEntityPackageName);
  }

  private static void initDefaults(String persistenceUnitName, Map<String, Defaults> inDefaults)
  {
    // A unit without its own Defaults gets the shared Defaults.getInstance() object.
    Defaults defaults = inDefaults.get(persistenceUnitName);

    if (defaults == null)
      defaults = Defaults.getInstance();

    defaults.init(getDefaulContextBoundAttributes());

    DEFAULTS_BY_PERSISTENCE_UNIT_NAME.put(persistenceUnitName, defaults);
  }

  /**
   * Always the three attributes appId of App, cobrandId of Cobrand and memId of Mem; a missing
   * entity throws DAOException, and JPA's getSingularAttribute throws IllegalArgumentException for
   * a missing attribute.
   */
  private static SingularAttribute<?, ?>[] getDefaulContextBoundAttributes()
  {
    SingularAttribute<?, ?>[] contextBoundAttributes = null;
    SingularAttribute<?, ?> appId = getEntityType(PathNameUtil.getCanonicalName("App")).type.getSingularAttribute("appId");
    SingularAttribute<?, ?> cobrandId = getEntityType(PathNameUtil.getCanonicalName("Cobrand")).type.getSingularAttribute(MetamodelHelper.COBRAND_ID);
    SingularAttribute<?, ?> memId = getEntityType(PathNameUtil.getCanonicalName("Mem")).type.getSingularAttribute("memId");
    contextBoundAttributes = new SingularAttribute<?, ?>[] { appId, cobrandId, memId };
    return contextBoundAttributes;
  }

  /**
   * Loads the meta class derived from the entity class name and copies its Attribute-typed public
   * fields into extendedAttributesByName; a missing meta class is skipped.
   */
  private static void loadMetaJavaType(DomTypeExt domObject)
  {
    Class<?> metaJavaType = ClassUtil.getClass(
        domObject.javaType.getName().replace(DOM_ENTITY_DIR, DOM_META_DIR).replace(DOM_BASE_DIR, DOM_META_DIR) + META_SUFFIX, true);
    if (metaJavaType == null)
      return;

    // Instantiating the class also forces its static initialization before the static fields are
    // read.
    ReflectionUtil.createInstance(metaJavaType);
    for (Field field: metaJavaType.getFields())
    {
      if (Attribute.class.isAssignableFrom(field.getType()))
      {
        if (domObject.extendedAttributesByName == null)
          domObject.extendedAttributesByName = new HashMap<String, Attribute<?, ?>>();
        try
        {
          // get(null) reads a static field; a public instance field of Attribute type would make
          // it throw NullPointerException.
          domObject.extendedAttributesByName.put(field.getName(), (Attribute<?, ?>)field.get(null));
        }
        catch (IllegalAccessException e)
        {
          throw new DAOException(e);
        }
      }
    }
  }

  /**
   * Reads category and tag from the directly implemented interfaces; a generic interface arrives
   * as a ParameterizedType and would fail the cast to Class.
   */
  private static void initDomTypesByCategoryOrTagName(DomTypeExt domType, PersistenceUnitMeta unit)
  {
    for (Type type: domType.javaType.getGenericInterfaces())
    {
      Class<?> categoryOrTagClass = (Class<?>)type;
      EntityCategory category = categoryOrTagClass.getAnnotation(EntityCategory.class);
      String categoryOrTagName;
      if (category != null)
      {
        categoryOrTagName = getDomObjectName(categoryOrTagClass);
        // Drops the first eight characters and lower-cases the rest: if the interface's dom name
        // is "categoryProduct", the category becomes "product".
        domType.categoryName = categoryOrTagName = categoryOrTagName.substring("category".length()).toLowerCase();
        initDomTypeByCategoryOrTagName(domType.javaType, categoryOrTagName, DOM_NAMES_BY_CATEGORY_NAME, DOM_TYPES_BY_CATEGORY_NAME, domType);
        CATEGORY_NAMES.add(domType.categoryName);
      }
      EntityTag tag = categoryOrTagClass.getAnnotation(EntityTag.class);
      if (tag != null)
      {
        categoryOrTagName = getDomObjectName(categoryOrTagClass);
        // Same for tags with a three-character prefix: a dom name "tagRetail" gives tag "retail".
        domType.tagName = categoryOrTagName = categoryOrTagName.substring("tag".length()).toLowerCase();
        initDomTypeByCategoryOrTagName(domType.javaType, categoryOrTagName, DOM_NAMES_BY_TAG_NAME, DOM_TYPES_BY_TAG_NAME, domType);
        TAG_NAMES.add(domType.tagName);
      }

      // Checked after each interface, so the pair is registered once both annotations have been
      // seen, whichever interfaces supplied them.
      if (domType.categoryName != null && domType.tagName != null)
        DOM_TYPES_BY_CATEGORY_NAME_AND_TAG_NAME.put(new CategoryAndTag(domType.categoryName, domType.tagName), domType);
    }
  }

  /**
   * For a singular association whose attribute name equals the target entity's dom name, e.g.
   * attribute "customer" of type Customer on Order, adds Order's name to Customer's virtual
   * inverse set.
   */
  private static void initVirtualInverseAssociationEntityNames(EntityTypeExt entityType)
  {
    EntityType<?> type = entityType.type;
    String entityName = getDomObjectName(type.getJavaType());
    for (Attribute<?, ?> attr: type.getAttributes())
    {
      if (!isAssociation(attr) || attr.isCollection())
        continue;
      String associatedEntityName = getDomObjectName(attr.getJavaType());
      if (!attr.getName().equals(associatedEntityName))
        continue;

      // getEntityType throws DAOException if the name matches no entity or entity alias.
      getEntityType(associatedEntityName).virtualInverseAssociatedEntityNames.add(entityName);
    }
  }

  private static void initAttributes(DomTypeExt domType)
  {
    ManagedType<?> type = domType.managedType;
    Class<?> javaType = type.getJavaType();
    for (Attribute<?, ?> attr : type.getAttributes())
    {
      // Assumes property access; a field-mapped attribute would fail this cast.
      Method method = (Method)attr.getJavaMember();
      Alias alias = method.getAnnotation(Alias.class);
      if (alias != null)
        initAttributeNameByAlias(domType, attr, alias);
    }

    for (Method method: javaType.getMethods())
    {
      Join join = method.getAnnotation(Join.class);
      if (join == null)
        continue;

      domType.addTransientAssociation(method, join);
    }
  }

  private static void initAttributes(EmbeddableType<?> type)
  {
    for (Attribute<?, ?> attr : type.getAttributes())
    {
      Alias alias = getAnnotation(attr, Alias.class);
      if (alias != null)
        initAttributeNameByAlias(getComponentType(getDomObjectName(type.getJavaType())), attr, alias);
    }

  }

  /**
   * The alias is lower-cased as key; two attributes with the same alias keep the later one.
   */
  private static void initAttributeNameByAlias(DomTypeExt domType, Attribute<?, ?> attr, Alias alias)
  {
    if (domType.attributeNamesByAlias == null)
      domType.attributeNamesByAlias = new HashMap<String, String>();
    domType.attributeNamesByAlias.put(alias.value().toLowerCase(), attr.getName());
  }

  private static <E extends IEntity> void initBaseOptionFiltersAndDefaultPaths(DomTypeExt domType) 
  {
    Criteria criteria = new Criteria();
    ManagedType<?> type = domType.managedType;
    // Resolving the unit by dom name throws DAOException for a type not registered under that
    // name.
    Defaults defaults = DEFAULTS_BY_PERSISTENCE_UNIT_NAME.get(MetamodelHelper.getPersistenceUnitName(MetamodelHelper.getDomObjectName(type.getJavaType())));
    for (Attribute<?, ?> attr: type.getAttributes())
    {
      DefaultPath defaultPath = getAnnotation(attr, DefaultPath.class);
      if (defaultPath != null)
      {
        addDefaultPathAttr(domType, type, attr, criteria, defaultPath.isSupertype());
        continue;
      }
      defaults.addConditionForEnablementFilter(type, attr, criteria);
    }
  }

  /**
   * Adds a default path attribute; for a supertype path also registers the supertype association
   * on the mapped superclass.
   * 
   * @param domType
   * @param type
   * @param attr
   * @param criteria
   * @param isSupertype
   */
  public static <E extends IEntity> void addDefaultPathAttr(DomTypeExt domType, ManagedType<?> type, Attribute<?, ?> attr, Criteria criteria, boolean isSupertype) 
  {
    // Always records the attribute; the mapped-superclass part runs only for a supertype path.
    domType.defaultPathAttrs.put(attr.getName(), attr);
    if (!isSupertype)
      return;
    // A mapped superclass is used directly; for an entity, the mapped superclass registered for
    // its direct Java superclass is used, and none found raises DAOException.
    MappedSuperclassTypeExt mappedSuperclassType = domType instanceof MappedSuperclassTypeExt ? (MappedSuperclassTypeExt)domType
        : getMappedSuperclassType(domType.javaType.getSuperclass(), false);
    if (mappedSuperclassType == null)
      throw new DAOException("Mapped superclass not found for [" + domType.typeName + "]");
    mappedSuperclassType.supertypeAssoc = attr;
    // May be null when the attribute's type has no id name under its own name or alias.
    mappedSuperclassType.supertypeIdName = getEntityIdName(PathNameUtil.getCanonicalName(attr.getJavaType().getSimpleName()));
  }

  /**
   * Adds an implicit join: a left join for an optional attribute unless mandatory, otherwise an inner join.
   *
   * @return true if a left join was added
   */
  public static <E extends IEntity> boolean addImplicitJoin(ManagedType<?> type, Attribute<?, ?> attr, Criteria criteria, boolean isMandatory)
  {
    // Uses a left join only when not forced mandatory and the attribute is optional; collections
    // count as optional, so they get a left join unless isMandatory is set.
    if (!isMandatory && MetamodelHelper.isOptional(attr))
    {
      criteria.leftJoin((Class) type.getJavaType(), (Attribute) attr);
      return true;
    }
    else
      criteria.join((Class) type.getJavaType(), (Attribute) attr);
    return false;
  }

  @SuppressWarnings("rawtypes")
  public static QueryBuilder.JoinType getJoinType(EntityType<?> fromEntityType, EntityType<?> toEntityType)
  {
    Attribute<?, ?> assoc = getAssociation(fromEntityType, toEntityType.getJavaType());
    if (assoc != null)
      return !assoc.isCollection() && !((SingularAttribute)assoc).isOptional() ? QueryBuilder.JoinType.INNER : QueryBuilder.JoinType.LEFT;

    TransientAssociation transientAssoc = MetamodelHelper.getEntityType(fromEntityType.getJavaType()).
        getTransientAssociation(PathNameUtil.getCanonicalName(toEntityType.getName()));
    return transientAssoc != null && transientAssoc.isMandatory ? QueryBuilder.JoinType.INNER : QueryBuilder.JoinType.LEFT;
  }

  private static void initDefaultPathOptionFilters(DomTypeExt domType, int level)
  {
    // Marks every type reachable through default paths; the flag is set before recursing, so
    // revisiting a type returns at once.
    if (domType.isDefaultPathOptionFiltersSet)
      return;

    // The start type is level 0; a chain of distinct types reaching level 11 throws.
    if (level > 10)
      throw new DAOException("Possible circular default paths for entity type [" + domType.getJavaType().getSimpleName() + "]");


    domType.isDefaultPathOptionFiltersSet = true;

    for (Attribute<?, ?> defaultPathAttr: domType.defaultPathAttrs.values())
    {
      // Throws DAOException when a default path attribute does not lead to a registered entity.
      EntityTypeExt defaultEntityType = getEntityType(defaultPathAttr);
      initDefaultPathOptionFilters(defaultEntityType, level + 1);

    }
  }

  /**
   * For each association to a registered non-enum type, stores "<attribute>Id" to the target type,
   * e.g. "customer" gives "customerId". Targets that are unregistered, enum entities or have no
   * resolvable Java type are skipped.
   */
  private static void initAssociatedDomTypesByForeignId(DomTypeExt domType)
  {
    for (Attribute<?, ?> attribute: domType.managedType.getAttributes())
    {
      if (!isAssociation(attribute))
        continue;
      Class<?> javaType = getAttributeJavaType(attribute);
      DomTypeExt associatedDomType;
      if (javaType == null || (associatedDomType = getDomType(javaType, false)) == null || (associatedDomType instanceof EntityTypeExt && ((EntityTypeExt)associatedDomType).isEnum))
        continue;
      String foreignIdName = getForeignIdAttrNameByAssocAttrName(attribute.getName());
      if (foreignIdName == null)
        continue;
      if (domType.associatedDomTypesByForeignIdName == null)
        domType.associatedDomTypesByForeignIdName = new HashMap<String, DomTypeExt>();
      domType.associatedDomTypesByForeignIdName.put(foreignIdName, associatedDomType);
    }
  }

  /**
   * The name set and the type set for a key are created together, so both maps always hold the
   * same keys.
   */
  private static void initDomTypeByCategoryOrTagName(Class<?> javaType, String categoryOrTagName, Map<String, Set<String>> names, Map<String, Set<DomTypeExt>> typesExt, DomTypeExt domType)
  {
    categoryOrTagName = categoryOrTagName.toLowerCase();
    Set<String> entityNames = names.get(categoryOrTagName);
    Set<DomTypeExt> domTypesExt = typesExt.get(categoryOrTagName);
    if (entityNames == null)
    {
      entityNames = new HashSet<String>();
      names.put(categoryOrTagName, entityNames);
      domTypesExt = new HashSet<DomTypeExt>();
      typesExt.put(categoryOrTagName, domTypesExt);
    }
    entityNames.add(getDomObjectName(javaType));
    domTypesExt.add(domType);
  }

  /**
   * For a plural attribute the element class is used, so Set<Item> resolves like a singular Item.
   */
  public static String getDomObjectName(Attribute<?, ?> attribute)
  {
    return getDomObjectName(attribute instanceof PluralAttribute ? ((PluralAttribute<?, ?, ?>)attribute).getBindableJavaType() : attribute.getJavaType());
  }

  public static String getDomObjectName(Class<?> javaType)
  {
    return PathNameUtil.getCanonicalName(javaType.getSimpleName());
  }

  public static String getDomTypeNameByAlias(String alias)
  {
    // Input is canonicalized first, so callers may pass an alias in any form that canonicalizes to
    // the stored key.
    return DOM_OBJECT_NAMES_BY_ALIAS.get(PathNameUtil.getCanonicalName(alias));
  }

  /**
   * Null for types without a single id attribute, e.g. a composite id.
   */
  private static String getEntityIdName(EntityType<?> entity)
  {
    if (!entity.hasSingleIdAttribute())
      return null;
    for (SingularAttribute<?, ?> attr: entity.getSingularAttributes())
      if (attr.isId())
        return attr.getName();

    return null;
  }

  private static String getTableName(Class<?> javaType)
  {
    Table tableAnnotation = javaType.getAnnotation(Table.class);

    return tableAnnotation != null ? tableAnnotation.name() : javaType.getSimpleName();
  }

  /**
   * Tries the name directly, then through the alias map. An alias that resolves to an entity
   * without an id name throws DAOException; a name unknown either way returns null.
   */
  public static String getEntityIdName(String entityName)
  {
    String idName = ENTITY_ID_NAMES_BY_NAME.get(entityName);
    if (idName == null)
    {
      // Try alias
      String actualEntityName = getDomTypeNameByAlias(entityName);
      if (actualEntityName != null)
      {
        idName = ENTITY_ID_NAMES_BY_NAME.get(actualEntityName);
        if (idName == null)
          throw new DAOException("Id not found for entity [" + entityName + "]");
      }
    }
    return idName;

  }

  public static SingularAttribute<?, ?> getIdAttribute(Class<?> domJavaType)
  {
    return getIdAttribute(domJavaType, true);
  }

  public static SingularAttribute<?, ?> getIdAttribute(Class<?> entityJavaType, boolean isExceptionWhenNotFound)
  {
    // A null class returns null before any lookup.
    if (entityJavaType == null)
      return null;
    EntityTypeExt entityType = getEntityType(entityJavaType, isExceptionWhenNotFound);
    return (entityType != null) ? getIdAttribute(entityType.type) : null;
  }

  public static SingularAttribute<?, ?> getIdAttribute(EntityType<?> entity)
  {
    try
    {
      // Any Throwable, including a type without a single id, turns into a null result.
      return entity.getId(entity.getIdType().getJavaType());
    }
    catch (Throwable e)
    {
      return null;
    }
  }

  public static Method getIdGetter(Class<? extends IEntity> entityJavaType)
  {
    // Requires a registered entity with a single id getter; otherwise DAOException or
    // NullPointerException is raised.
    return (Method)MetamodelHelper.getIdAttribute(MetamodelHelper.getEntityType(entityJavaType).type).getJavaMember();
  }

  public static String getAttrColumnName(Attribute<?, ?> attr)
  {
    return getAttrColumnName(attr, null);
  }

  public static String getAttrColumnName(Attribute<?, ?> attr, Class<?> domJavaType)
  {
    Column column = getAnnotation(attr, Column.class);
    if (column == null)
      return null;

    String colName = column.name();
    if (colName.length() == 0 && domJavaType != null)
    {
      AttributeOverrides attrOverrides = domJavaType.getAnnotation(AttributeOverrides.class);
      if (attrOverrides != null)
      {
        for (AttributeOverride attrOverride: attrOverrides.value())
        {
          if (attrOverride.name().equals(attr.getName()))
          {
            colName = attrOverride.column().name();
            break;
          }
        }
      }
    }
    return colName;
  }

  public static String getAttrJoinColumnName(Attribute<?, ?> attr)
  {
    JoinColumn annotation = getAnnotation(attr, JoinColumn.class);
    return (annotation != null) ? annotation.name() : null;
  }

  public static boolean isOneToNotMany(Attribute<?, ?> attr)
  {
    return hasAnnotation(attr, OneToNotMany.class);
  }

  /**
   * Annotations are read from the attribute's getter, so this follows the property-access
   * precondition; null attributes give null.
   */
  public static <A extends Annotation> A getAnnotation(Attribute<?, ?> attr, Class<A> annotationType)
  {
    return (attr != null) ? ((Method)attr.getJavaMember()).getAnnotation(annotationType) : null;
  }

  public static boolean hasAnnotation(Attribute<?, ?> attr, Class<? extends Annotation> annotationType){
    return (attr != null) ? ((Method)attr.getJavaMember()).isAnnotationPresent(annotationType) : false;
  }

  public static boolean isCollectionExt(Attribute<?, ?> attr)
  {
    return attr.isCollection();
  }

  public static Class<?> getJavaType(String typeName)
  {
    // Throws DAOException when typeName names no entity or entity alias.
    return getEntityType(typeName).type.getJavaType();
  }

  public static EmbeddableType<?> getComponentType(Class<?> javaType, String persistenceUnitName)
  {
    // Uses JPA Metamodel.embeddable, which throws IllegalArgumentException for a class that is not
    // an embeddable in that unit.
    return EntityManagerHelper.METAMODELS.get(persistenceUnitName).embeddable(javaType);
  }

  public static Collection<ComponentTypeExt> getComponentTypes()
  {
    // Live view of the component map values; the same map is exposed by getComponentMap.
    return COMPONENT_TYPES_BY_NAME.values();
  }

  public static Map<String, ComponentTypeExt> getComponentMap(){
    return COMPONENT_TYPES_BY_NAME;
  }

  public static ComponentTypeExt getComponentType(String componentName)
  {
    return getComponentType(componentName, true);
  }

  public static ComponentTypeExt getComponentType(String componentName, boolean isExceptionWhenNotFound)
  {
    // Returns null for an unknown name unless isExceptionWhenNotFound is set.
    ComponentTypeExt component = COMPONENT_TYPES_BY_NAME.get(componentName);
    if (component == null)
    {
      if (isExceptionWhenNotFound)
        throw new DAOException("Component [" + componentName + "] not found");
    }
    return component;
  }

  public static ComponentTypeExt getComponentType(Class<?> componentJavaType, boolean isExceptionWhenNotFound)
  {
    ComponentTypeExt component = COMPONENT_TYPES_BY_JAVA_TYPE.get(componentJavaType);
    if (component == null)
    {
      if (isExceptionWhenNotFound)
        throw new DAOException("Component [" + componentJavaType.getSimpleName() + "] not found");
    }
    return component;
  }

  public static ComponentTypeExt getComponentType(Class<?> componentJavaType)
  {
    return getComponentType(componentJavaType, true);
  }

  public static ComponentTypeExt getComponentTypeByJavaTypeName(String componentJavaTypeName)
  {
    // Canonicalizes a simple class name before the name lookup and throws when nothing matches.
    return getComponentType(PathNameUtil.getCanonicalName(componentJavaTypeName));
  }

  public static Collection<MappedSuperclassTypeExt> getMappedSuperclassTypes()
  {
    return MAPPED_SUPERCLASS_TYPES_BY_NAME.values();
  }


  public static MappedSuperclassTypeExt getMappedSuperclassType(String mappedSuperclassName)
  {
    return getMappedSuperclassType(mappedSuperclassName, true);
  }

  public static MappedSuperclassTypeExt getMappedSuperclassType(String mappedSuperclassName, boolean isExceptionWhenNotFound)
  {
    MappedSuperclassTypeExt mappedSuperclass = MAPPED_SUPERCLASS_TYPES_BY_NAME.get(mappedSuperclassName);
    if (mappedSuperclass == null)
    {
      if (isExceptionWhenNotFound && mappedSuperclass == null)
        throw new DAOException("MappedSuperclass [" + mappedSuperclassName + "] not found");
    }
    return mappedSuperclass;
  }

  public static MappedSuperclassTypeExt getMappedSuperclassType(Class<?> mappedSuperclassJavaType, boolean isExceptionWhenNotFound)
  {
    MappedSuperclassTypeExt mappedSuperclass = MAPPED_SUPERCLASS_TYPES_BY_JAVA_TYPE.get(mappedSuperclassJavaType);
    // Class keys match exactly; a subclass of a registered mapped superclass is not found.
    if (mappedSuperclass == null && isExceptionWhenNotFound)
        throw new DAOException("MappedSuperclass [" + mappedSuperclassJavaType.getSimpleName() + "] not found");

    return mappedSuperclass;
  }

  public static MappedSuperclassTypeExt getMappedSuperclassType(Class<?> mappedSuperclassJavaType)
  {
    return getMappedSuperclassType(mappedSuperclassJavaType, true);
  }

  public static MappedSuperclassTypeExt getMappedSuperclassTypeByJavaTypeName(String mappedSuperclassJavaTypeName)
  {
    return getMappedSuperclassType(PathNameUtil.getCanonicalName(mappedSuperclassJavaTypeName));
  }

  public static Collection<EntityTypeExt> getEntityTypes()
  {
    // Live view over entities of all units, in HashMap iteration order.
    return ENTITY_TYPES_BY_NAME.values();
  }

  public static EntityTypeExt getEntityType(String entityName)
  {
    return getEntityType(entityName, true);
  }

  public static EntityTypeExt getEntityType(String entityName, boolean isExceptionWhenNotFound)
  {
    // Falls back to the alias map; the exception is thrown only after both lookups fail.
    EntityTypeExt entity = ENTITY_TYPES_BY_NAME.get(entityName);
    if (entity == null)
    {
      // Try alias
      String actualEntityName = getDomTypeNameByAlias(entityName);
      if (actualEntityName != null)
      {
        entity = ENTITY_TYPES_BY_NAME.get(actualEntityName);
        if (entity != null)
          return entity;
      }
      if (isExceptionWhenNotFound)
          throw new DAOException("Entity [" + entityName + "] not found");
    }
    return entity;
  }

  public static EntityTypeExt getEntityType(Class<?> entityJavaType, boolean isExceptionWhenNotFound)
  {
    // Exact class match first; on a miss the simple class name is tried as an alias.
    EntityTypeExt entity = ENTITY_TYPES_BY_JAVA_TYPE.get(entityJavaType);
    if (entity == null)
    {
      // Try alias
      String actualEntityName = getDomTypeNameByAlias(entityJavaType.getSimpleName());

      if (actualEntityName != null)
      {
        entity = ENTITY_TYPES_BY_NAME.get(actualEntityName);
        if (entity != null)
         return entity;
      }


      if (isExceptionWhenNotFound)
          throw new DAOException("Entity [" + entityJavaType.getSimpleName() + "] not found");

    }
    return entity;
  }

  public static EntityTypeExt getEntityType(Class<?> entityJavaType)
  {
    return getEntityType(entityJavaType, true);
  }

  public static EntityTypeExt getEntityType(Attribute<?, ?> attr)
  {
    return getEntityType(attr, true);
  }

  public static EntityTypeExt getEntityType(Attribute<?, ?> attr, boolean isExceptionWhenNotFound)
  {
    // Collections resolve through their element type.
    return getEntityType(getAttributeJavaType(attr), isExceptionWhenNotFound);
  }

  public static EntityTypeExt getEntityTypeByJavaTypeName(String entityJavaTypeName)
  {
    return getEntityType(PathNameUtil.getCanonicalName(entityJavaTypeName));
  }

  public static Class<?> getEntityExtJavaType(String name, boolean isExceptionWhenNotFound)
  {
    Class<?> javaType = null;
    for (String domxEntityPackageName: DOMX_ENTITY_PACKAGE_NAMES_BY_PERSISTENCE_UNIT_NAME.values())
    {
      // The name's first letter is capitalized before concatenation, so "order" looks for class
      // Order in each registered package.
      javaType = ClassUtil.getClass(domxEntityPackageName + PathNameUtil.capitalizeFirst(name), true);
      if (javaType != null)
        break;
    }

    if (javaType == null)
      if (isExceptionWhenNotFound)
        throw new DAOException("EntityExt class [" + name + "] not found");
    return javaType;
  }

  public static DomTypeExt getDomType(Class<?> domJavaType, boolean isExceptionWhenNotFound)
  {
    // Searches entities, then components, then mapped superclasses by class; only the last step
    // can throw.
    DomTypeExt domType = getEntityType(domJavaType, false);
    if (domType != null)
      return domType;
    domType = getComponentType(domJavaType, false);
    return domType != null ? domType : getMappedSuperclassType(domJavaType, isExceptionWhenNotFound);
  }

  public static DomTypeExt getDomType(Class<?> domJavaType)
  {
    // Goes by dom name rather than class, so alias fallback applies and an unknown type always
    // throws DAOException.
    return getDomType(getDomObjectName(domJavaType));
  }

  public static DomTypeExt getDomType(String domTypeName)
  {
    return getDomType(domTypeName, true);
  }

  public static DomTypeExt getDomType(String domTypeName, boolean isExceptionWhenNotFound)
  {
    // Same order as the class-based lookup, with exceptions possible only from the mapped
    // superclass step.
    DomTypeExt domType = getEntityType(domTypeName, false);
    if (domType != null)
      return domType;
    domType = getComponentType(domTypeName, false);
    return domType != null ? domType : getMappedSuperclassType(domTypeName, isExceptionWhenNotFound);
  }

  public static DomTypeExt getDomType(Attribute<?, ?> attr)
  {
    return getDomType(attr, true);
  }

  public static DomTypeExt getDomType(Attribute<?, ?> attr, boolean isExceptionWhenNotFound)
  {
    return getDomType(getAttributeJavaType(attr), isExceptionWhenNotFound);
  }

  public static DomTypeExt getDomTypeByJavaTypeName(String domJavaTypeName)
  {
    // Like getDomType(String) on the canonical name, but always throws when no type matches.
    String domTypeName = PathNameUtil.getCanonicalName(domJavaTypeName);
    DomTypeExt domType = getEntityType(domTypeName, false);
    if (domType != null)
      return domType;
    domType = getComponentType(domTypeName, false);
    return domType != null ? domType : getMappedSuperclassType(domTypeName);
  }

  public static EntityTypeExt getEntityTypeByTableName(String tableName, String persistenceUnitName)
  {
    // Throws DAOException for an unknown table; an unknown unit makes the map access fail.
    PersistenceUnitMeta unit = getPersistenceUnitMeta(persistenceUnitName);
    EntityTypeExt entity = unit.ENTITY_TYPES_BY_TABLE_NAME.get(tableName);
    if (entity == null)
      throw new DAOException("Entity not found for table [" + tableName + "]");
    return entity;
  }

  public static String getEntityNameByTableName(String tableName, String persistenceUnitName)
  {
    // Returns the JPA entity name, not the canonical dom name.
    return getEntityTypeByTableName(tableName, persistenceUnitName).type.getName();
  }

  public static Set<String> getPersistenceUnits()
  {
    // Live key set of all units processed by init.
    return PERSISTENCE_UNIT_META_BY_UNIT_NAME.keySet();
  }

  @SuppressWarnings("unchecked")
  public static EntityDao<?> getEntityDao(Class<?> entityJavaType)
  {
    // Returns the DAO slot as currently set on the entity wrapper; throws DAOException for an
    // unknown entity class.
    return MetamodelHelper.getEntityType(entityJavaType).entityDao;
  }

  public static Defaults getDefaults(String persistenceUnitName)
  {
    return DEFAULTS_BY_PERSISTENCE_UNIT_NAME.get(persistenceUnitName);
  }

  public static SingularAttribute<?, ?>[] getContextBoundAttributes(String domObjectName)
  {
    // Resolves dom name to unit, then unit to Defaults; an unknown name throws DAOException.
    return getDefaults(getPersistenceUnitName(domObjectName)).getContextBoundAttributes();
  }

  public static String getPersistenceUnitName(String domObjectName)
  {
    return getDomType(domObjectName).persistenceUnitName;
  }

  private static PersistenceUnitMeta getPersistenceUnitByEntityName(String entityName)
  {
    return getPersistenceUnitMeta(getPersistenceUnitName(entityName));
  }

  private static PersistenceUnitMeta getPersistenceUnitMeta(String persistenceUnitName)
  {
    return PERSISTENCE_UNIT_META_BY_UNIT_NAME.get(persistenceUnitName);
  }

  /**
   * Returns association name or NULL.
   *
   * @param fromDomTypeName
   * @param toDomTypeName
   * @return
   */
  public static String getAssociationName(String fromDomTypeName, String toDomTypeName)
  {
    // getDomType throws for unknown names, so the null result comes only from a missing attribute:
    // the first attribute whose Java or element type equals the target class.
    DomTypeExt fromDomType = getDomType(fromDomTypeName);
    DomTypeExt toDomType = getDomType(toDomTypeName);

    if (fromDomType != null  && toDomType != null)
    {
      Attribute<?, ?> attr = getAssociation(fromDomType.managedType, toDomType.managedType.getJavaType());
      return (attr != null) ? attr.getName() : null;
    }
    else
      return null;
  }

  /**
   * Returns the association name or, if no association is found, the dom object name of the target type.
   *
   * @param entityType
   * @param toJavaType
   * @return
   */
  public static String getAssociationNameWithWorkaroung(EntityType<?> entityType, Class<?> toJavaType)
  {
    // Falls back to the target's dom name, the name an association attribute would have by
    // convention.
    Attribute<?, ?> assocAttr = getAssociation(entityType, toJavaType);
    return (assocAttr != null) ? assocAttr.getName() : getDomObjectName(toJavaType);
  }

  public static Attribute<?, ?> getAssociation(ManagedType<?> managedType, Class<?> toJavaType) 
  {
    // Matches any attribute by Java type or element type, not only associations, and returns the
    // first in the metamodel's set iteration order.
    for (Attribute<?, ?> attribute: managedType.getAttributes()){
      if (toJavaType.equals(getAttributeJavaType(attribute)))
        return attribute;
      }
      return null;
  }

  public static Attribute<?, ?> getAssociation(ManagedType<?> managedType, Class<?> toJavaType, String foreignIdName) 
  {
    // Same match, additionally requiring the attribute name to equal the given name.
    for (Attribute<?, ?> attribute: managedType.getAttributes()){
      if (toJavaType.equals(getAttributeJavaType(attribute)) && attribute.getName().equals(foreignIdName))
        return attribute;
      }
      return null;
  }

  public static SingularAttribute<?, ?> getAssociationByForeignIdName(EntityType<?> entityType, String foreignIdName)
  {
    // "customerId" looks up dom type "customer" without throwing and returns the attribute named
    // "customer" of that type's Java class, or null.
    if (!foreignIdName.endsWith("Id"))
      return null;

    DomTypeExt toDomType = getDomType(foreignIdName.substring(0, foreignIdName.length() - 2), false);
    return toDomType != null ? (SingularAttribute<?, ?>)getAssociation(entityType, toDomType.getJavaType(), foreignIdName.substring(0, foreignIdName.length() - 2)) : null;
  }

  public static Attribute<?, ?> getAttribute(String entityName, String attributeName)
  {
    return getAttribute(entityName, attributeName, true);
  }

  public static Attribute<?, ?> getAttribute(String entityName, String attributeName, boolean isErrorIfNotFound)
  {
    // The entity lookup throws for an unknown entity regardless of isErrorIfNotFound; the flag
    // only covers the attribute.
    Attribute<?, ?> attribute =  getEntityType(entityName).type.getAttribute(attributeName);
    if (attribute == null)
    {
      // This is for synthesized attibutes of boolean type starting with 'is:
      attribute = getEntityType(entityName).type.getAttribute("is" + PathNameUtil.capitalizeFirst(attributeName));
      if ((attribute == null) && isErrorIfNotFound)
        throw new DAOException("Attribute [" + attributeName + "] not found for entity [" + entityName + "]");
    }

    return attribute;
  }

  public static Class<?> getAttributeJavaType(Attribute<?, ?> attribute)
  {
    // Plural attributes report their element type, singular ones their own Java type.
    return  attribute.isCollection() ? ((PluralAttribute<?, ?, ?>)attribute).getElementType().getJavaType() : attribute.getJavaType();

  }

  public static String getAttributePathName(Attribute<?, ?> attribute)
  {
    // Produces "<declaring dom name>.<attribute name>", using the metamodel's declaring type.
    return doGetAttributePathName(getDomObjectName(attribute.getDeclaringType().getJavaType()), attribute.getName(), getFunctionName(attribute));
  }

  public static String getFunctionName(Attribute<?, ?> attribute)
  {
    // Date attributes, and embedded ones whose default attribute is a Date, get the trunc
    // function; @Epoch attributes, and embedded ones whose default attribute has @Epoch, get the
    // epoch placeholder; all others and null get null.
    return (attribute != null) ? ((attribute.getJavaType() == Date.class || isDateExt(attribute, false)) ? 
        Enums.DateFunction.trunc.getUseName() : ((hasAnnotation(attribute, Epoch.class) || isDateExt(attribute, true)) ? Enums.DateFunction.epochToTruncDatePlaceholder.getUseName() : null)) : null;
  }

  private static boolean isDateExt(Attribute<?, ?> attribute, boolean isEpoch)
  {
    // Only embedded attributes can be date-like here; the component must be registered or
    // getComponentType throws.
    if (attribute.getPersistentAttributeType() != Attribute.PersistentAttributeType.EMBEDDED)
      return false;

    Attribute<?, ?> defaultAttr = MetamodelHelper.getComponentType(attribute.getJavaType()).defaultAttr;
    return (defaultAttr == null) ? false : (isEpoch ? hasAnnotation(defaultAttr, Epoch.class) : defaultAttr.getJavaType() == Date.class);

  }

  public static <T extends IEntity> String getAttributePathName(Class<T> javaType, Attribute<? super T, ?> attribute)
  {
    return doGetAttributePathName(getDomObjectName(javaType), attribute.getName(), getFunctionName(attribute));
  }

  public static <T extends IEntity> String getAttributePathName(Class<T> javaType, String attrName)
  {
    return doGetAttributePathName(getDomObjectName(javaType), attrName, getFunctionName(getDomType(javaType).getAttribute(attrName)));
  }

  private static String doGetAttributePathName(String qualifier, String name, String functionName)
  {
    // The result is the qualifier and the name joined by a dot, e.g. "order.total".
    return qualifier + "." + name;
  }

  public static boolean isOptional(Attribute<?, ?> attr)
  {
    // Plural attributes are always treated as optional.
    return attr instanceof SingularAttribute<?, ?> ? ((SingularAttribute<?, ?>)attr).isOptional() : true;
  }

  public static boolean isOptionalAssoc(EntityTypeExt fromEntityType, Class<?> toEntityJavaType)
  {
    // A real association decides by its optional flag; otherwise a @Join association is optional
    // unless mandatory, and no association at all counts as optional.
    Attribute<?, ?> assoc = MetamodelHelper.getAssociation(fromEntityType.managedType, toEntityJavaType);
    if (assoc != null)
      return isOptional(assoc);

    TransientAssociation transientAssoc = fromEntityType.getTransientAssociation(PathNameUtil.getCanonicalName(toEntityJavaType.getSimpleName()));
   return transientAssoc != null ? !transientAssoc.isMandatory : true;
  }

  public static boolean isNullableExistent(Attribute<?, ?> attr)
  {
    return MetamodelHelper.hasAnnotation(attr, NullableExistent.class);
  }

  public static String getForeignIdAttrNameByAssocAttrName(String assocAttrName)
  {
    // Always appends "Id": "customer" gives "customerId".
    return assocAttrName + "Id";
  }

  public static <E extends IEntity> SingularAttribute<E, ?> getForeignIdAttrByAssocAttr(SingularAttribute<E, ?> assocAttr)
  {
    // Looks on the association's declaring type; the cast is unchecked.
    return (SingularAttribute<E, ?>)assocAttr.getDeclaringType().getAttribute(getForeignIdAttrNameByAssocAttrName(assocAttr.getName()));
  }

  /**
   * Get foreign id attr by associated java type.
   *
   * @param entityType
   * @param toJavaType
   * @return
   */
  public static SingularAttribute<?, ?> getForeignIdAttr(EntityType<?> entityType, Class<?> toJavaType)
  {
    // With an association named "billingAddress" the result is attribute "billingAddressId";
    // without one, the target's dom name plus "Id" is used.
    SingularAttribute<?, ?> assocAttr = (SingularAttribute<?, ?>)MetamodelHelper.getAssociation(entityType, toJavaType);
    String assocName = (assocAttr != null) ? assocAttr.getName() : getDomObjectName(toJavaType);
    return (SingularAttribute<?, ?>)entityType.getAttribute(assocName + "Id");
  }

  public static String getPersistenceUnitName(Attribute<?, ?> attribute)
  {
    // Uses the adjusted declaring type, so an attribute whose meta field sits on the superclass
    // meta class resolves to the supertype's unit.
    return getPersistenceUnitName(getDomObjectName(getAttrDeclaringType(attribute).getJavaType()));
  }

  public static DomTypeExt getDomTypeByCategoryAndTagName(String categoryName, String tagName)
  {
    // Names must match the lower-case forms stored during registration.
    return DOM_TYPES_BY_CATEGORY_NAME_AND_TAG_NAME.get(new CategoryAndTag(categoryName, tagName));
  }

  public static Set<DomTypeExt> getEntityTypeExtByCategoryAndTagNames(String categoryName, String[] tagNames)
  {

    // The category is lower-cased, tags are compared ignoring case. An unknown category returns
    // null when tagNames is null and fails at byCategory.size() otherwise; null tagNames returns
    // the live stored set.
    Set<DomTypeExt> byCategory = DOM_TYPES_BY_CATEGORY_NAME.get(categoryName.toLowerCase());
    if (tagNames == null)
      return byCategory;

    Set<DomTypeExt> byCategoryAndTag = new HashSet<>(byCategory.size());
    for (DomTypeExt domTypeExt: byCategory)
    {
      for (String tagName: tagNames)
      {
        if (domTypeExt.tagName != null && domTypeExt.tagName.equalsIgnoreCase(tagName))
          byCategoryAndTag.add(domTypeExt);
      }
    }
    return byCategoryAndTag;
  }

  public static Set<String> getCategoryNames()
  {
    // Live sets, filled during init; callers see later additions.
    return CATEGORY_NAMES;
  }

  public static Set<String> getTagNames()
  {
    return TAG_NAMES;
  }

  public static Set<String> getEntityNamesByTagName(String tagName)
  {
    // Null for a tag no type carries.
    return DOM_NAMES_BY_TAG_NAME.get(tagName.toLowerCase());
  }

  public static Class<?> getAssociationJavaType(Attribute<?, ?> attribute)
  {
    return isAssociation(attribute) ? getAttributeJavaType(attribute) : null;
  }

  public static boolean isAssociation(Attribute<?, ?> attribute)
  {
    // True for JPA associations and also for non-embedded attributes whose dom name, element type
    // for collections, is a registered entity.
    return attribute != null && (attribute.isAssociation() || (!isEmbedded(attribute) && ENTITY_TYPES_BY_NAME.get(getDomObjectName(attribute)) != null));
  }

  public static boolean isEmbedded(Attribute<?, ?> attribute){
    return attribute != null && (attribute.getPersistentAttributeType().equals(Attribute.PersistentAttributeType.EMBEDDED));
  }

  public static Method getGetter(String getterName, Class<?> javaType)
  {
    return getGetter(getterName, javaType, true);
  }

  public static Method getGetter(String getterName, Class<?> javaType, boolean isErrorIfNotFound)
  {
    try
    {
      // Class.getMethod finds only public methods, inherited ones included.
      return javaType.getMethod(getterName);
    }
    catch (NoSuchMethodException e)
    {
      if (isErrorIfNotFound)
        throw new DAOException(e);
      return null;
    }
  }

  public static Method getSetter(String setterName, Class<?> javaType, Class<?> propertyJavaType)
  {
    return getSetter(setterName, javaType, propertyJavaType, true);
  }

  public static Method getSetter(String setterName, Class<?> javaType, Class<?> propertyJavaType, boolean isErrorIfNotFound)
  {
    try
    {
      // The parameter type must match exactly; a setter taking a supertype is not found.
      return javaType.getMethod(setterName, propertyJavaType);
    }
    catch (NoSuchMethodException e)
    {
      if (isErrorIfNotFound)
        throw new DAOException(e);
      return null;
    }
  }

  /**
   * Returns cached link entity map.
   *
   * @param persistenceUnitName
   * @return
   */
  public static Map<Class<?>, Object[]> getCachedLinkEntityMap(String persistenceUnitName)
  {
    // Fails with NullPointerException for a unit that init never processed.
    PersistenceUnitMeta unit = getPersistenceUnitMeta(persistenceUnitName);
    return unit.CACHED_LINK_ENTITIES;
  }

  public static String getQualifiedName(Attribute<?, ?> attr)
  {
    // Produces "<dom name>.<attribute>" using the adjusted declaring type, e.g. "order.total".
    return new StringBuilder(getDomObjectName(getAttrDeclaringType(attr).getJavaType())).append(".").append(attr.getName()).toString();
  }

  /**
   * Uses the static meta class "<class>_": Class.getField also finds inherited public fields, so a
   * field declared on the meta class's superclass means the attribute belongs to the supertype. In
   * that case the declaring type must be a Hibernate entity type for the cast to hold.
   */
  private static ManagedType<?> getAttrDeclaringType(Attribute<?, ?> attr)
  {
    ManagedType<?> declaringType = attr.getDeclaringType();
    Class<?> javaType = getMetaClass(declaringType);
    Field field = getField(javaType, attr.getName());
    return field.getDeclaringClass() == javaType.getSuperclass()  ? ((EntityTypeImpl<?>)declaringType).getSupertype() : declaringType;
  }

  /**
   * Registers mapped superclasses found as declaring types and records the entity as their
   * descendant. For singular non-association embeddable attributes it fills the meta class's
   * static field when still null, so MappedSuperclassTypeExt.getEmbeddedAttributes can find them.
   */
  private static void populateNotPopulatedAttributesAndMappedSuperclasses(EntityTypeExt entityType, String persistenceUnitName, PersistenceUnitMeta unit)
  {
    for (Attribute<?, ?> attr: entityType.type.getAttributes())
    {
      if (attr.getDeclaringType() instanceof MappedSuperclassTypeImpl<?>)
        addMappedSuperclassType((MappedSuperclassTypeImpl<?>)attr.getDeclaringType(), persistenceUnitName, unit, entityType);

      // The isCollection test comes before the cast, so plural attributes never reach the
      // SingularAttribute cast.
      if (!isAssociation(attr) && !attr.isCollection() && ((SingularAttribute<?, ?>)attr).getType().getPersistenceType() == javax.persistence.metamodel.Type.PersistenceType.EMBEDDABLE)
      {
        try
        {
          Field field = getField(getMetaClass(entityType.type), attr.getName());
          if (field.get(null) == null)
            field.set(null, attr);
        }
        catch (IllegalAccessException e)
        {
          throw new DAOException(e.getMessage());
        }
      }
    }

  }

  private static Class<?> getMetaClass(ManagedType<?> type)
  {
    // Follows the JPA static metamodel naming: a.b.Order maps to a.b.Order_.
    return ClassUtil.getClass(type.getJavaType().getCanonicalName()+"_");
  }

  private static Field getField(Class<?> javaType, String fieldName)
  {
    return getField(javaType, fieldName, true);
  }

  private static Field getField(Class<?> javaType, String fieldName, boolean throwExceptionIfFieldNotFound)
  {
    try
    {
      // Only public fields are found, including inherited ones.
      return javaType.getField(fieldName);
    }
    catch (NoSuchFieldException e)
    {
      if (throwExceptionIfFieldNotFound)
        throw new DAOException(e.getMessage());
      return null;
    }
  }

  /**
   * Returns single attribute value.
   *
   * @param entity
   * @param attr
   * @return
   */
  @SuppressWarnings("unchecked")
  public static <T extends IEntity, R> R getValue(T entity, SingularAttribute<? super T, R> attr)
  {
    try
    {
      // Invokes the attribute's getter on the entity; any failure, including an exception thrown
      // by the getter, is wrapped in DAOException.
      return (R)((Method)attr.getJavaMember()).invoke(entity);
    }
    catch (Exception e)
    {
      throw new DAOException(e);
    }
  }

  /**
   * Returns multiple attribute values.
   *
   * @param entity
   * @param attr
   * @return
   */
  @SuppressWarnings("unchecked")
  public static <T extends IEntity, R> List<R> getValues(T entity, SetAttribute<? super T, R> attr)
  {
    try
    {
      // The set is copied into a new list in its iteration order; a null set gives null rather
      // than an empty list.
      Set<R> set = (Set<R>)((Method)attr.getJavaMember()).invoke(entity);
      return set != null ? new ArrayList<R>(set) : null;
    }
    catch (Exception e)
    {
      throw new DAOException(e);
    }
  }

  /**
   * Appends and returns the new index, so the third type registered gets ordinal 2; registration
   * order thus fixes ordinals.
   */
  private static int getOrdinal(DomTypeExt domType)
  {
    DOM_TYPES.add(domType);
    return DOM_TYPES.size() - 1;
  }

  public static DomTypeExt getDomType(int ordinal)
  {
    // An ordinal outside the list throws IndexOutOfBoundsException.
    return DOM_TYPES.get(ordinal);
  }

  public static Object getEnumValues(Class<? extends IDomEnum<?>> enumJavaType)
  {
    // For a Java enum the static values() returns the constants array, handed back as Object; a
    // null type returns null.
    return (enumJavaType != null) ? ReflectionUtil.invokeStatic(ReflectionUtil.getMethod(enumJavaType, VALUES)) : null;
  }

  public static Class<? extends IDomEnum<?>> getEnumJavaType$(Class<? extends EnumBase<?>> enumJavaType)
  {
    // A missing static getEnum is logged as a warning and yields null instead of an exception.
    Method enumGetter = ReflectionUtil.getMethod(enumJavaType, ENUM_GETTER_NAME, false);
    if (enumGetter == null)
    {
      MessageController.log(FQCN, 1011L, "WARNING: Enumeration getter not found for [" + enumJavaType.getName() + "]", 10);
      return null;
    }

    return (Class<? extends IDomEnum<?>>)ReflectionUtil.invokeStatic(enumGetter);
  }

  public static DAOMasterCache getDaoCache(SingularAttribute<?, ?> attr)
  {
    // The attribute's Java type must be a registered entity whose DAO slot has been set.
    return getEntityType(attr.getJavaType()).entityDao.getValueCache();
  }

  public static class TransientAssociation
  {
    public final Method getter;
    public final String foreignIdName;
    public final String primaryIdName;
    public final boolean filtered;
    public final boolean isMandatory;

    public TransientAssociation(Method getter, String foreignIdName, String primaryIdName, String filtered, boolean isMandatory)
    {
      this.getter = getter;
      this.foreignIdName = foreignIdName;
      this.primaryIdName = primaryIdName;
      // Only "yes" in any case counts: "YES" gives true, "true" gives false.
      this.filtered = "yes".equalsIgnoreCase(filtered); 
      this.isMandatory = isMandatory;
    }
  }

  /**
   * Falls back from a direct association to the descendants of a mapped superclass. If the target
   * is also a mapped superclass, descendants are paired by tag, so tag "a" on one side checks only
   * tag "a" on the other; otherwise any descendant associated with the target suffices.
   */
  public static boolean hasAssociationExt(DomTypeExt domType, DomTypeExt toDomType)
  {
    if (hasAssociation(domType, toDomType))
      return true;

    if (!(domType instanceof MappedSuperclassTypeExt))
      return false;
    
    Map<String, EntityTypeExt> descendantToEntityTypesByTagNames = toDomType instanceof MappedSuperclassTypeExt ? 
        ((MappedSuperclassTypeExt)toDomType).descendantEntityTypesByTagName : null;

       
    for (Map.Entry<String, EntityTypeExt> entry: ((MappedSuperclassTypeExt)domType).descendantEntityTypesByTagName.entrySet())
    {
      EntityTypeExt entityTypeExt = entry.getValue();
      if (descendantToEntityTypesByTagNames == null)
      {
        if (hasAssociation(entityTypeExt, toDomType))
          return true;
      }
      else
      {
        EntityTypeExt toEntityTypeExt = descendantToEntityTypesByTagNames.get(entry.getKey());
        if (toEntityTypeExt != null && hasAssociation(entityTypeExt, toEntityTypeExt))
          return true;
      }
    }

    return false;
  }

  public static boolean hasAssociation(DomTypeExt domType, DomTypeExt toDomType)
  {
    // Three ways count: an attribute named after the target (entities also try aliases), a
    // @OneToOne attribute on the target named after this type, or a @Join transient association.
    String toDomTypeName = PathNameUtil.getCanonicalName(toDomType.getJavaTypeName());
    return domType.getAttribute(toDomTypeName) != null || isOneToOne(toDomType, domType) || domType.getTransientAssociation(toDomTypeName) != null;
  }

  private static boolean isOneToOne(DomTypeExt domType, DomTypeExt toDomType)
  {
    // Looks for an attribute named after the other type's canonical simple name and checks
    // @OneToOne on its getter.
    Attribute<?, ?> assoc = domType.getAttribute(PathNameUtil.getCanonicalName(toDomType.getJavaTypeName()));
    return assoc !=  null && hasAnnotation(assoc, OneToOne.class);
  }

}
