/*
 * Finds the hand-written extension classes for each entity, embeddable and mapped superclass type
 * in every persistence unit metamodel, and attaches per-variant type and method definitions to
 * that DOM type's DomxHelper. Each class is found by replacing the DOM package segment of the
 * type's name with the extension directory and adding a suffix. The base pass (variant 0) must run
 * before the variant pass, because variants are attached to the root definition that the base pass
 * creates; filer extensions follow the same path but are kept in separate helper fields. Each pass
 * then builds enablement and cobrand filter options from attributes and merges them along default
 * paths. initExtension runs later and calls each extension's static init method.
 */
package com.syvitra.framework.service.domx.proxy;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ClassUtil;
import com.syvitra.framework.runtime.annotation.DefaultPath;
import com.syvitra.framework.runtime.custom.Variant;
import com.syvitra.framework.runtime.dao.Criteria;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.domx.DomxMethodDef;
import com.syvitra.framework.runtime.domx.DomxTypeDef;
import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper.ComponentTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.DomTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.EntityTypeExt;
import com.syvitra.framework.runtime.meta.MetamodelHelper.PersistenceUnitMeta;
import com.syvitra.framework.runtime.shared.defaults.Defaults;
import com.syvitra.framework.runtime.shared.dom.IDomObject;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil.MethodDef;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.shared.domx.IDomExt;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EmbeddableType;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.ManagedType;
import javax.persistence.metamodel.Metamodel;

import org.hibernate.ejb.metamodel.MappedSuperclassTypeImpl;

/**
 * Helper to initialize DOMX extensions per DOM type
 */
@SuppressWarnings("unchecked")
public class MetamodelExtHelper extends DomxHelper
{
  /* dir names */
  public static String DOM_DIR;
  /**
   * Package segments with a trailing dot: init() and initFiler() append a dot to a preset value
   * (for example "model" becomes "model.") or fall back to a default, and replaceDomDir searches
   * for DOM_DIR inside fully qualified class names.
   */
  public static String DOM_EXT_DIR;
  public static String DOM_FILER_EXT_DIR;

  private static final String EXT_SUFFIX      = "Ext";
  private static final String FILER_EXT_SUFFIX = "FilerExt";

  private static final String IMPL_SUFFIX     = "Impl";

  private static final String INIT_METHOD     = "init";
  private static final String AUDIT_CALLBACK_METHOD = "audit";
  /**
   * Used only when collecting static methods, so an extension's static init method is kept out of
   * its DOMX method definitions; initExtension calls it directly instead.
   */
  private static final Set<String> IGNORE_METHOD_NAMES = new HashSet<String>();
  
  /**
   * Keyed by simple class name. Nothing shown here clears it, so a type whose default paths were
   * merged in an earlier pass is skipped in later passes.
   */
  private static Set<String> domTypeNamesWithMergedFilterOptionTypes = new HashSet<>();
  
  /* message logging */
  private static final String FQCN = MetamodelExtHelper.class.getName();
  /**
   * Gates the error message that addMethodVariantDefs logs for overloaded extension methods.
   */
  private static boolean IS_LOG_ERRORS;

  public static enum DomxCallback
  {
    preprocess
  }

  
  public static void init()
  {
    DOM_DIR = DOM_DIR == null ? (DOM_DIR = "dom.") : (DOM_DIR + ".");
    DOM_EXT_DIR = DOM_EXT_DIR == null ? (DOM_EXT_DIR = "domx.") : (DOM_EXT_DIR + ".");
    
    // Must be filled before the passes below, because createMethodDefs reads it when collecting
    // static methods.
    IGNORE_METHOD_NAMES.add(INIT_METHOD);
    
    for (Entry<String, Metamodel> entry : EntityManagerHelper.METAMODELS.entrySet())
    {
      init(entry, true/*initBaseDomxClasses*/, false/*initFilerExtension*/);
    }
  }
  
  public static void initVariants()
  {
    for (Entry<String, Metamodel> entry : EntityManagerHelper.METAMODELS.entrySet())
    {
      // Variant pass: createDomHelper skips non-zero variants of a type that has no root
      // definition, so this only has an effect after init().
      init(entry, false/*initBaseDomxClasses*/, false/*initFilerExtension*/);
    }
  }

  public static void initFiler()
  {
    // The filer directory is resolved here rather than in init(), so it must be set before the
    // filer passes build class names from it.
    DOM_FILER_EXT_DIR = DOM_FILER_EXT_DIR == null ? (DOM_FILER_EXT_DIR = "filer.domx.") : (DOM_FILER_EXT_DIR + ".");
    for (Entry<String, Metamodel> entry : EntityManagerHelper.METAMODELS.entrySet())
    {
      init(entry, true/*initBaseDomxClasses*/, true/*initFilerExtension*/);
    }
  }

  public static void initFilerVariants()
  {
    for (Entry<String, Metamodel> entry : EntityManagerHelper.METAMODELS.entrySet())
    {
      init(entry, false/*initBaseDomxClasses*/, true/*initFilerExtension*/);
    }
  }

  /**
   * Initialize nongenerated Java extension per entity type.
   * 
   * @param entry the persistence unit name and its metamodel
   * @param initBaseDomxClasses whether the base variant or the other variants are initialized
   * @param initFilerExtension whether the filer extensions are initialized
   */
  @SuppressWarnings({"incomplete-switch","rawtypes"})
  private static void init(Entry<String, Metamodel> entry, boolean initBaseDomxClasses, boolean initFilerExtension)
  {
    String persistenceUnitName = entry.getKey();
    Metamodel metamodel = entry.getValue();
    PersistenceUnitMeta unit = new PersistenceUnitMeta();
    
    Set<ManagedType<?>> managedTypes = metamodel.getManagedTypes();
    boolean isFirstEntity = true;
    for (ManagedType<?> type : managedTypes)
    {
      if (type instanceof EntityType)
      {
        // The DOMX package name for the unit comes from whichever entity the managed type set
        // yields first.
        if (isFirstEntity)
        {
          setDomxEntityPackageCanonicalName(persistenceUnitName, type.getJavaType().getCanonicalName(), initFilerExtension);
          isFirstEntity = false;
        }
        addEntityType((EntityType<?>)type, initBaseDomxClasses, initFilerExtension);
        continue;
      }
      else if (type instanceof EmbeddableType)
      {
        addComponentType((EmbeddableType<?>)type, persistenceUnitName, unit, initBaseDomxClasses, initFilerExtension);
        continue;
      }
    }
    
    // Mapped superclasses come from MetamodelHelper rather than from this unit's metamodel, and
    // are cast to the Hibernate implementation type.
    for(DomTypeExt domType : MetamodelHelper.getMappedSuperclassTypes())
    {
      addMappedSuperclassType((MappedSuperclassTypeImpl<?>)domType.managedType, persistenceUnitName, unit, initBaseDomxClasses, initFilerExtension);
    }
    
    // Base filter options are built for every type first, which also registers default-path
    // attributes through MetamodelHelper.addDefaultPathAttr. Only then does the second loop walk
    // those paths and merge the option types.
    for(DomTypeExt domType : MetamodelHelper.getDomTypes())
    {
      initBaseOptionFilters(domType);
    }
    for(DomTypeExt domType : MetamodelHelper.getDomTypes())
    {
      initDefaultPathOptionFilters(domType, 0);
    }
    
    // Runs after all merging so it sees the full set of option types.
    FilterOptionHandler.initNonCombinedFilterOptions();
  }
  
  public static void initExtension()
  {
    // Walks variant indexes 0 to n-1, so the base extension's init runs before any variant's init.
    for (int iVariant=0, nVariants=Variant.getVariants().length; iVariant < nVariants; iVariant++)
    {
      initExtension(iVariant);
    }
  }
  
  /**
   * For each DOM type whose helper has an extension class for this variant, calls the class's
   * static no-argument init method if it has one, and looks up a static audit(Map) method for
   * entities. auditCallback is reassigned for every variant that has an extension class, so after
   * initExtension() it holds the lookup from the highest such variant, even when that lookup
   * returns null.
   */
  public static void initExtension(Integer iVariant)
  {
    DomxHelper domxHelper;
    Method initMethod;
    Class<?> extensionJavaType;
    for (DomTypeExt domType : MetamodelHelper.getDomTypes())
    {
      domxHelper = getDomxHelper(domType);
      extensionJavaType = (domxHelper != null) ? domxHelper.domxTypeDef.getExtensionJavaType(iVariant) : null;
      if (extensionJavaType != null)
      {
        initMethod = ReflectionUtil.getMethod(extensionJavaType, INIT_METHOD/*methodName*/, false);
        if (initMethod != null)
        {
          ReflectionUtil.invokeStatic(initMethod);
        }
        if (domType instanceof EntityTypeExt)
        {
          ((EntityTypeExt)domType).auditCallback = ReflectionUtil.getMethod(extensionJavaType, AUDIT_CALLBACK_METHOD/*methodName*/, false, Map.class);
        }
      }
    }
  }

  private static void addEntityType(EntityType<?> type, boolean initBaseDomxClasses, boolean initFilerExtension)
  {
    // The entity is looked up by the canonical form of its JPA entity name, while mapped
    // superclasses and components are looked up by their Java simple name.
    EntityTypeExt entity = MetamodelHelper.getEntityType(PathNameUtil.getCanonicalName(type.getName()));

    if (entity != null)
    {
      // Only entity extensions are instantiated on load; components and mapped superclasses just
      // have their classes loaded.
      createDomHelper(
        entity,
        type.getJavaType(),
        initBaseDomxClasses,
        true, /*isInstantiate*/
        initFilerExtension);
    }
  }

  private static void addMappedSuperclassType(MappedSuperclassTypeImpl<?> managedType, String persistenceUnitName, 
    PersistenceUnitMeta unit, boolean initBaseDomxClasses, boolean initFilerExtension)
  {
    Class<?> javaType = managedType.getJavaType();
    DomTypeExt mappedSuperclass = MetamodelHelper.getDomType(PathNameUtil.getCanonicalName(javaType.getSimpleName()));
    
    if (mappedSuperclass != null)
    {
      createDomHelper(
        mappedSuperclass,
        javaType,
        initBaseDomxClasses,
        false, /*isInstantiate*/
        initFilerExtension);
    }
  }

  private static void addComponentType(EmbeddableType<?> type, String persistenceUnitName, 
    PersistenceUnitMeta unit, boolean initBaseDomxClasses, boolean initFilerExtension)
  {
    Class<?> javaType = type.getJavaType();
    ComponentTypeExt component = MetamodelHelper.getComponentType(PathNameUtil.getCanonicalName(javaType.getSimpleName()));
    
    if (component != null)
    {
      
      createDomHelper(
        component,
        javaType,
        initBaseDomxClasses,
        false, /*isInstantiate*/
        initFilerExtension);
    }
  }

  /**
   * Builds or extends the helper for one DOM type and one kind (regular or filer). For the same
   * kind, the existing root definition and method map are reused, so a variant pass adds to what
   * the base pass built.
   */
  private static void createDomHelper(DomTypeExt domType, Class<?> javaType, boolean initBaseDomxClasses, boolean isInstantiate, boolean initFilerExtension)
  {
    DomxHelper existingHelper = (DomxHelper)domType.domxHelper;
    DomxTypeDef rootDomxTypeDef = (existingHelper != null)
      ? (initFilerExtension ? existingHelper.filerDomxTypeDef : existingHelper.domxTypeDef) : null;
    
    Map<String, DomxMethodDef> existingMethodDefs = (existingHelper != null)
      ? (initFilerExtension ? existingHelper.filerMethodVariantDefsByName : existingHelper.domxMethodVariantDefsByName) : null;
    Map<String, DomxMethodDef> domxMethodVariantDefsByName = (existingMethodDefs != null) 
      ? existingMethodDefs 
      : new HashMap<String, DomxMethodDef>();
    
    Variant variant;
    DomxTypeDef domxTypeDef;
    for (Variant generatedVariant : Variant.getVariants())
    {
      variant = generatedVariant;
      // the base variant (index 0) is only handled on the base pass, the others only afterwards
      if (variant.iVariant.intValue() == 0 && !initBaseDomxClasses
        || (variant.iVariant.intValue() != 0 && (initBaseDomxClasses || rootDomxTypeDef == null)))
      {
        continue;
      }
      
      domxTypeDef = createDomxTypeDef(javaType, variant.iVariant, isInstantiate, initFilerExtension);
      if (domxTypeDef == null)
      {
        // Without a base extension class no helper is created for this type at all. A variant
        // without its own class is simply left out.
        if (variant.iVariant.intValue() == 0)
        {
          return;
        }
        continue;
      }
      if (variant.iVariant.intValue() == 0)
      {
        rootDomxTypeDef = domxTypeDef;
        createDomHelper(domType, domxTypeDef, domxMethodVariantDefsByName, initFilerExtension);
      }
      else
      {
        // rootDomxTypeDef is not null here: either variant 0 set it earlier in this loop, or the
        // skip condition above ruled out a null root.
        rootDomxTypeDef.addVariant(domxTypeDef);
      }
      
      Map<String, MethodDef> methodDefs = createMethodDefs(domxTypeDef, variant.iVariant, initFilerExtension);
      if (methodDefs != null)
      {
        addMethodVariantDefs(domType, domxMethodVariantDefsByName, methodDefs, variant.iVariant);
      }
    }
    
  }
  
  private static void createDomHelper(DomTypeExt domType, DomxTypeDef domxTypeDef, Map<String, DomxMethodDef> domxMethodVariantDefsByName, boolean isFiler)
  {
    // One helper object is shared by the regular and filer passes, so each pass overwrites only
    // its own pair of fields.
    DomxHelper domxHelper = (domType.domxHelper != null) ? (DomxHelper)domType.domxHelper : new DomxHelper();
    domType.domxHelper = domxHelper;
    if (isFiler)
    {
    domxHelper.filerDomxTypeDef = domxTypeDef;
    domxHelper.filerMethodVariantDefsByName = domxMethodVariantDefsByName;
  }
    else
    {
      domxHelper.domxTypeDef = domxTypeDef;
      domxHelper.domxMethodVariantDefsByName = domxMethodVariantDefsByName;
    }
  }
      
  private static DomxTypeDef createDomxTypeDef(Class<?> javaType, Integer iVariant, boolean isInstantiate, boolean isFiler)
  {
    // A filer definition is built with the filer class in the second constructor slot and no
    // variant index. A regular definition carries the class together with iVariant.
    if (isFiler)
    {
      Class<? extends IDomExt<?>> filerExtensionJavaType = (Class<? extends IDomExt<?>>)loadExtensionJavaType(javaType, iVariant, isInstantiate, true);
      return (filerExtensionJavaType != null)
        ? new DomxTypeDef((Class<? extends IDomExt<IDomObject>>)null, (Class<? extends IDomExt<? extends IDomObject>>)filerExtensionJavaType)
        : null;
    }
    
    Class<? extends IDomExt<? extends IDomObject>> extensionJavaType = loadExtensionJavaType(javaType, iVariant, isInstantiate, false);
    return (extensionJavaType != null)
      ? new DomxTypeDef(extensionJavaType, (Class<? extends IDomExt<IDomObject>>)null, iVariant)
      : null;
  }
  
  private static Map<String, MethodDef> createMethodDefs(DomxTypeDef domxTypeDef, Integer iVariant, boolean initFilerExtension)
  {
    if (initFilerExtension)
    {
      // Filer extensions contribute only instance methods, with no ignored names.
      return ReflectionUtil.createMethodDefs(domxTypeDef.getFilerExtensionJavaType(iVariant), false/*isStatic*/, null /*ignoreMethodNames*/);
    }
    
    Map<String, MethodDef> domxMethodDefsByName = ReflectionUtil.createMethodDefs(domxTypeDef.getExtensionJavaType(iVariant), false/*isStatic*/, null /*ignoreMethodNames*/);
    Map<String, MethodDef> staticMethodDefs = ReflectionUtil.createMethodDefs(domxTypeDef.getExtensionJavaType(iVariant), true/*isStatic*/, IGNORE_METHOD_NAMES);
    if (staticMethodDefs != null)
    {
      if (domxMethodDefsByName != null)
      {
        // Static methods are merged over instance methods, so a static method replaces an instance
        // method of the same name.
        domxMethodDefsByName.putAll(staticMethodDefs);
      }
      else
      {
        domxMethodDefsByName = staticMethodDefs;
      }
    }
    return domxMethodDefsByName;
  }

  /**
   * Adds the method variant defs.
   * 
   * @param domType the dom type
   * @param domxMethodVariantDefsByName the domx helper's method defs
   * @param methodDefsByName the class's method defs
   * @param iVariant the variant index
   */
  private static void addMethodVariantDefs(DomTypeExt domType, 
    Map<String, DomxMethodDef> domxMethodVariantDefsByName, Map<String, MethodDef> methodDefsByName, Integer iVariant)
  {
    DomxMethodDef methodDefs;
    MethodDef methodDef;
    // Definitions are keyed by method name alone, so overloaded methods are logged and skipped
    // instead of being registered.
    for (Entry<String, MethodDef> entry : methodDefsByName.entrySet())
    {
      String name = entry.getKey();
      methodDef = entry.getValue();
      
      if (methodDef.isOverloaded())
      {
        if (IS_LOG_ERRORS)
        {
          MessageController.log(FQCN, 1000L, "ERROR: Overloaded DOMX method [" + methodDef.getMethod().getName() + "] for [" + 
            domType.typeName + "]", 10);
        }
        continue;
      }
      
      methodDefs = domxMethodVariantDefsByName.get(name);
      if (methodDefs == null)
      {
        // The first definition seen for a name gets the one-argument constructor, whichever
        // variant it came from. Later variants declaring the same name are attached to it with
        // their variant index. For example, foo in the base class and foo in variant 2 give one
        // root with one variant.
        domxMethodVariantDefsByName.put(name, new DomxMethodDef(methodDef));
      }
      else
      {
        methodDefs.addVariant(new DomxMethodDef(methodDef, iVariant));
      }
    }
  }
  
  /** Load an extension java type for the given dom java type and variant.
   * 
   * @return the extension java type
   */
  private static <E extends IDomObject> Class<? extends IDomExt<E>> loadExtensionJavaType(Class<?> domJavaType, Integer iVariant, boolean isInstantiate, boolean initFilerExtension)
  {
    // Example: com.x.dom.Order for variant 0 in a regular pass becomes com.x.domx.OrderExt. For a
    // variant above 0, Variant's suffix is inserted after the extension directory, and a filer
    // pass uses the filer directory with the suffix "FilerExt".
    Class<? extends IDomExt<E>> extensionJavaType = (Class<? extends IDomExt<E>>)
      ClassUtil.getClass(getDomDirExtVariant(domJavaType.getName(), iVariant, initFilerExtension) + getExtSuffix(initFilerExtension), true);
    if (extensionJavaType != null && isInstantiate)
    {
      // Only the class reference is returned; this method does not keep the instance it creates.
      ReflectionUtil.createInstance(extensionJavaType);
    }
    
    return extensionJavaType;
  }


  /**
   * Calculate all possible filter options, based on
   * <code>&#64;DefaultPath<code> annotations
   *
   */
  private static <E extends IEntity> void initBaseOptionFilters(DomTypeExt domType)
  {
    // The first loop scans only attributes without @DefaultPath: each one may add a condition to
    // the shared enablement criteria, and an attribute whose name matches the cobrand id
    // attribute, ignoring case, makes the type cobrandable. Each attribute's Java member must be a
    // Method, or the cast fails.
    Criteria enabledFilterCriteria = new Criteria();
    
    boolean isEnablement = false;
    boolean isCobrandable = false;
    DefaultPath defaultPath;
    ManagedType<?> type = domType.managedType;
    Defaults defaults = MetamodelHelper.getDefaults(MetamodelHelper.getPersistenceUnitName(MetamodelHelper.getDomObjectName(type.getJavaType())));
    for(Attribute<?, ?> attr : type.getAttributes())
    {
      defaultPath = ((Method) attr.getJavaMember()).getAnnotation(DefaultPath.class);
      if (defaultPath == null)
      {
        if(defaults.addConditionForEnablementFilter(type, attr, enabledFilterCriteria))
        {
          isEnablement = true;
        }
        if (defaults.getCobrandIdAttrName().equalsIgnoreCase(attr.getName()))
        {
          isCobrandable = true;
        }
      }
    }
    
    // A type with neither enablement conditions nor a cobrand attribute gets no option types, and
    // its @DefaultPath attributes are not registered either.
    if (!isEnablement && !isCobrandable)
    {
      return;
    }
    
    for(Attribute<?, ?> attr : type.getAttributes())
    {
      defaultPath = ((Method) attr.getJavaMember()).getAnnotation(DefaultPath.class);
      if (defaultPath != null)
      {
        // Each default-path attribute is registered together with the criteria collected in the
        // first loop.
        MetamodelHelper.addDefaultPathAttr(domType, type, attr, enabledFilterCriteria, defaultPath.isSupertype());
      }
    }
    
    if (isEnablement)
    {
      FilterOptionHandler.initEnablementFilterOptionType((Class) domType.managedType.getJavaType(), enabledFilterCriteria);
    }
    if (isCobrandable)
    {
      FilterOptionHandler.initCobrandableFilterOptionType(domType, (Class) domType.managedType.getJavaType(), defaults.getCobrandIdAttrName());
    }
    
  }
      
  /**
   * Create and merge the filter option types of the given DOM type with those of its default paths.
   * 
   * @param domType the dom type
   * @param level the default path recursion depth
   */
  private static void initDefaultPathOptionFilters(DomTypeExt domType, int level)
  {
    String domTypeName = domType.managedType.getJavaType().getSimpleName();
    // The name is recorded before recursing, so a cycle such as A to B to A stops when it reaches
    // A again.
    if (domTypeNamesWithMergedFilterOptionTypes.contains(domTypeName))
    {
      return;
    }
    // Levels 0 through 10 are allowed, so a chain that reaches an eleventh step below the starting
    // type throws.
    if (level > 10)
    {
      throw new RuntimeException("Possible circular default paths for entity type [" +
        domType.managedType.getJavaType().getSimpleName() + "]");
    }
    domTypeNamesWithMergedFilterOptionTypes.add(domTypeName);
    for (Attribute<?,?> defaultPathAttr : domType.defaultPathAttrs.values())
    {
      DomTypeExt defaultPathDomType = MetamodelHelper.getDomType(defaultPathAttr);
      // Recursing before the merge means the target type's own default paths are merged first, so
      // the options propagate bottom-up along the chain.
      initDefaultPathOptionFilters(defaultPathDomType, level + 1);
      FilterOptionHandler.mergeDefaultPathFilterOptionTypes(
        defaultPathDomType.getJavaType(), domType.managedType.getJavaType(), defaultPathAttr);
    }
  }
    
  public static <E extends IDomObject> Class<? extends IDomExt<E>> getExtensionJavaType(Class<E> domJavaType, Integer iVariant)
  {
    // Returns null when the DOM type has no helper, that is, when no base extension class was
    // found for it.
    DomxHelper domxHelper = getDomxHelper(MetamodelHelper.getDomType(domJavaType));
    return (domxHelper != null)
      ? (Class<? extends IDomExt<E>>) domxHelper.domxTypeDef.<E>getExtensionJavaType(iVariant)
      : null;
  }


  private static void setDomxEntityPackageCanonicalName(String persistenceUnitName, String entityClassCanonicalName, boolean isFiler)
  {
    // Example: com.x.dom.Order becomes com.x.domx.Order, and "com.x.domx." is recorded for the
    // unit. With no variant index, no variant suffix is added.
    entityClassCanonicalName = getDomDirExtVariant(entityClassCanonicalName, null, isFiler);
    MetamodelHelper.addDomxEntityPackageName(
      persistenceUnitName, 
      entityClassCanonicalName.substring(0, entityClassCanonicalName.lastIndexOf(".") + 1));
  }

  private static String getDomDirExtVariant(String name, Integer iVariant, boolean isFiler)
  {
    // A variant suffix is added only when iVariant is above 0; null and 0 both give the plain
    // extension directory.
    return replaceDomDir(name, getDomExtDir(isFiler) + ((iVariant != null && iVariant.intValue() > 0) ? Variant.getDomDirExtVariantSuffix(iVariant) : ""));
  }

  private static String replaceDomDir(String name, String replacement)
  {
    // Only the first occurrence of DOM_DIR is replaced; for example "com.x.dom.Order" becomes
    // "com.x." + replacement + "Order". A name without it is returned unchanged.
    int i = name.indexOf(DOM_DIR);
    return (i != -1)
      ? (name.substring(0, i) + replacement + name.substring(i + DOM_DIR.length()))
      : name;
  }


  private static String getDomExtDir(boolean isFiler)
  {
    return isFiler ? DOM_FILER_EXT_DIR : DOM_EXT_DIR;
  }

  private static String getExtSuffix(boolean isFiler)
  {
    return isFiler ? FILER_EXT_SUFFIX : EXT_SUFFIX;
  }

  public static String getDomTypeNameByDomxTypeName(String domxTypeName, boolean isFiler)
  {
    // The name is cut at the last occurrence of the suffix: "com.x.domx.OrderFilerExt" with
    // isFiler true gives "com.x.domx.Order" before canonicalization. The name must contain the
    // suffix, otherwise substring receives -1 and throws.
    return PathNameUtil.getCanonicalName(domxTypeName.substring(0, domxTypeName.lastIndexOf(getExtSuffix(isFiler))));
  }

 
} // End class MetamodelExtHelper
