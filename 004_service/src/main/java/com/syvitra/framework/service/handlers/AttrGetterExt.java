/*
 * Reads attributes that are served by an extension object (IDomExt) rather than by the entity
 * itself. The static factories resolve the getter, parse a "|"-separated parameter spec into
 * parameter definitions and array flags, and build the instance. The constructor records the
 * getter's parameter types and, for component types, the static getInstance accessor. At read time
 * getValue resolves the parameter values from the context, converts them to the getter's parameter
 * types and prepends entity targets. It then calls doGet, which obtains and initialises the
 * extension before invoking the getter on it. For getters that return arrays, the private getValue
 * keeps the result in the context cache.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.To;
import com.syvitra.framework.runtime.domx.DomxHelper;
import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.complete.CompleteConditionOrAssignment;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.metamodel.SdmType;
import com.syvitra.framework.service.metamodel.ServiceMetamodelHelper;
import com.syvitra.framework.service.shared.domx.IDomExt;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

public class
AttrGetterExt <E extends IEntity, X extends IDomExt<E>>
extends AttrGetter
  {
  public static final String EXT = "Ext";
  private static final String SET = "set";
  private static final String CREATE = "create";
  private static final String UPDATE = "update";
  private static final String[] ATTR_SETTER_MODES = { SET, CREATE, UPDATE };
  private static final String GET_INSTANCE = "getInstance";

  public Class<E> domJavaType;
  public Class<X> extensionJavaType;
  public Class<X> extensionImplJavaType;
  public Method extensionGetter;
  private Method updateGetter;
  private DataAccessor parentAccessor;

  private Object[] paramDefs;
  private Class<?>[] getterParamJavaTypes;
  private String[] returnNames;
  private boolean[] isArrayParams;
  private boolean isReturnArray;
  private boolean isStatic;

  public static AttrGetterExt<?, ?> getAttrGetterExt(
    MetamodelHelper.DomTypeExt domType,
    Class<?> domxJavaType,
    String attrName,
    String fromTarget,
    Method getter,
    String strParams,
    int iParamShift, // if paramNames were changed after method's parameters creation
    String[] returnNames,
    Context context
    )
    {
    String[] paramNames = getParamNames(strParams);
    return
      new AttrGetterExt<>(
        attrName,
        getter,
        domType != null ? domType : MetamodelHelper.getDomType(domxJavaType, false),
        fromTarget,
        getParamDefs(paramNames, context),
        processParamNames(domType, attrName, getter, paramNames, iParamShift, context),
        returnNames,
        context
        );
    }

  /**
   * A name with one segment stays a plain parameter name string; a name with two segments ("a.b")
   * becomes a definition built from its second segment; a name with more segments yields null.
   */
  private static Object[] getParamDefs(String[] paramNames, Context context)
    {
    if (paramNames == null) { return null; }
    int n = paramNames.length;
    Object[] paramDefs = new Object[n];
    for (int i = 0; i < n; i++)
      {
      String paramName = paramNames[i];
      String[] split = paramName.split("\\.");
      paramDefs[i] =
        split.length == 1 ? paramName :
          split.length == 2 ? CompleteConditionOrAssignment.getGetterFromTarget(split[1], null, null, null, paramName, null, context) :
            null;
      }
    return paramDefs;
    }

  public static AttrGetterExt<?, ?> getAttrGetterExt(
    MetamodelHelper.DomTypeExt domType,
    Class<?> domxJavaType,
    String attrName,
    String fromTarget,
    boolean isExceptionWhenNotFound,
    Context context
    )
    {
    Method getter =
      domType != null ? 
        DomxHelper.getGetter(
          domType, attrName, context.iVariant, context.hasVariants, isExceptionWhenNotFound, false, new Class[0]) :
        DomxHelper.getGetter(
          domType, attrName, context.iVariant, context.hasVariants, isExceptionWhenNotFound, false, new Class[0]);
    // Falls back to the domx class when the dom type has no such getter; this lookup never throws
    // when nothing is found.
    if (getter == null && domxJavaType != null)
      getter = 
        DomxHelper.getGetter(
          domxJavaType, attrName, context.iVariant, context.hasVariants, false, new Class[0]);

    return 
      getter != null ? 
        getAttrGetterExt(domType, domxJavaType, attrName, fromTarget, getter, null, 0, null, context) : 
        null;
   }

  public
  AttrGetterExt(
    String attrName,
    Method getter,
    MetamodelHelper.DomTypeExt domType,
    String fromTarget,
    Object[] paramDefs,
    boolean[] isArrayParams,
    String[] returnNames,
    Context context
    )
    {
    // The dom type passed up is looked up again by its Java type, not used as given.
    super(
      domType != null ? 
        MetamodelHelper.getDomType(domType.getJavaType())
      : 
        null,
      attrName,
      getter,
      fromTarget,
      null,
      null
      );
    this.paramDefs = paramDefs;
    // Parameter types are recorded only when there are parameter definitions; convertParamValue
    // indexes into this array.
    if (paramDefs != null)
      {
      Class<?>[] parameterTypes = getter.getParameterTypes();
      this.getterParamJavaTypes = Arrays.copyOf(parameterTypes, parameterTypes.length);
      }
    this.isArrayParams = isArrayParams;
    this.returnNames = returnNames;

    DomxHelper domxHelper = DomxHelper.getDomxHelper(domType);

    // The extension type depends on the context's variant, so instances are specific to the
    // variant they were built for.
    this.init(
      domType != null ? domType.getJavaType() : null,
      domxHelper != null ?
         domxHelper.domxTypeDef.getExtensionJavaType(context.iVariant) :
         null
      );
    }

  private void init(Class<?> domJavaType, Class<?> extensionJavaType)
    {
    this.isReturnArray = this.getter.getReturnType().isArray();
    this.domJavaType = (Class<E>)domJavaType;
    this.extensionJavaType = (Class<X>)extensionJavaType;
    this.extensionImplJavaType = this.extensionImplJavaType;
    // Component types reach their extension through the extension class's static
    // getInstance(domJavaType) instead of through the context.
    if (this.domType instanceof MetamodelHelper.ComponentTypeExt)
      this.extensionGetter =
        ReflectionUtil.getMethod(extensionJavaType, GET_INSTANCE, domJavaType);
    }

  public void setParentAccessor(DataAccessor parentAccessor)
    { this.parentAccessor = parentAccessor; }
    
  public Object get(Object from, IServiceContext context, Object... args)
    { return this.doGet(from, context, args); }
  
  public Object doGet(Object from, IServiceContext context, Object[] args)
    {
    // Static getters are invoked with the args alone; from and fromTarget are ignored.
    if (this.isStatic)
      return ReflectionUtil.invokeStatic(this.getter, args);

    if (this.getFromTarget() != null)
      from = context.getObjectByTarget(this.getFromTarget());

    if (from.getClass().isArray())
      from = 
        ((Object[])from)[ this.iFrom != -1 ? 
          this.iFrom : 0
          ];

    if (this.extensionGetter != null)
      {
      Object ext =
        ReflectionUtil.invokeStatic(
          this.extensionGetter,
          from
          );

      // No args are passed on, so AttrGetter's source resolution runs with the extension as its
      // source.
      return super.get(ext, context);
      }

    if (this.domJavaType == null) // dto component attribute getter
      return super.get(from, context);

    // The extension is fetched from the context and bound to the current entity before each call,
    // so the getter sees that entity's data.
    IDomExt<E> extension =
      context.getExtension(
        this.domJavaType, this.extensionJavaType, this.parentAccessor);

    ((IDomExt)extension).init((IEntity)from, context);
    // In an update context the update-mode getter, when set, replaces the main getter; the cast
    // means the context must be a Context here.
    return
      this.get(
        extension,
        this.updateGetter != null && ((Context)context).isUpdate ? this.updateGetter : this.getter,
        args
        );
    }

  public
  Object getValue(
    Object from,
    String[] entityParamTargets, // for parameters that are entities
    int iInstance,
    Context context
    )
    {
    // The shift equals the number of entity targets, because those occupy the getter's first
    // parameters. Example: for getter(Entity e, String name) with one target, the definition
    // "name" is converted against parameter type index 1 (String).
    Object[] paramValues = this.getParamValues(iInstance, entityParamTargets != null ? entityParamTargets.length : 0, context);
    if (entityParamTargets != null)
      {
      int nTargets = entityParamTargets.length;
      // Iterates backwards while inserting at index 0, so the final order matches
      // entityParamTargets. Example: targets [A, B] insert B, then A, giving [A, B, ...params].
      for (int iTarget = nTargets-1; iTarget >= 0; iTarget--)
        {
        paramValues =
          ArrayUtil.insertElement(Object.class, paramValues, context.getObjectByTarget(entityParamTargets[iTarget]), 0);
        }
      }
    return this.getValue(from, paramValues, 0, context);
    }
    
  private Object getValue(
    Object from,
    Object[] paramValues,
    int iInstance,
    Context context
    )
    {
    if (paramValues == null)
      paramValues = this.getParamValues(iInstance, 0, context);
      
    // For array-returning getters, instance 0 evaluates and caches the result and later instances
    // reuse the cached value. The public getValue always passes 0 here.
    return
      this.isReturnArray() ? (
        iInstance == 0 ? 
          context.setCachedGetterResult(this, this.doGet(from, context, paramValues)) :
        context.getCachedGetterResult(this)) :
      this.doGet(from, context, paramValues);
    }
    
  private Object[] getParamValues(int iInstance, int iParamShift, Context context)
    {
    Object[] paramDefs = this.getParamDefs();
    if (paramDefs == null) { return null; }

    int nParams = paramDefs.length;
    Object[] paramValues = new Object[nParams];
    for (int iParam = 0; iParam < nParams; iParam++)
      {
      Object paramDef = paramDefs[iParam];
      if (paramDef instanceof AttrGetter)
        {
        AttrGetter attrGetter = (AttrGetter)paramDef;
        // Dotted definitions read their value from the object the context resolves for the
        // definition's target.
        paramValues[iParam] = attrGetter.get(context.getObjectByTarget(attrGetter.fromTarget));
        }
      else
        {
        paramValues[iParam] = context.getParamValue(paramDef);
        // An array given for a non-array parameter is spread across instances. Example: value [a,
        // b, c] at iInstance 0 yields a and clears isLastInstance, since 0 < 2; iInstance 2 yields
        // c and leaves the flag as it was.
        if (!this.isArrayParams()[iParam] && paramValues[iParam] != null && paramValues[iParam].getClass().isArray())
          {
          if (iInstance < Array.getLength(paramValues[iParam])-1)
            context.isLastInstance = false;
          paramValues[iParam] = Array.get(paramValues[iParam], iInstance);
          paramValues[iParam] = this.convertParamValue(paramValues[iParam], iParam + iParamShift);
          }
        else
          paramValues[iParam] = this.convertParamValue(paramValues[iParam], iParam + iParamShift);
        }
      }
    return paramValues;
    }

  /**
   * A null value is returned unchanged. A scalar target type gets a To.toType conversion. An array
   * target type receives a new array of its component type, with a single value wrapped as one
   * element and an array value converted element by element.
   */
  private Object convertParamValue(Object paramValue, int iGetterParam)
    {
    if (paramValue == null) { return paramValue; }

    Class<?> toType = this.getterParamJavaTypes[iGetterParam];
    if (!toType.isArray())
      return To.toType(toType, paramValue, true);

    Class<?> componentType = toType.getComponentType();
    boolean isArray = paramValue.getClass().isArray();
    Object paramValues = isArray ? paramValue : null;
    Object resultParamValues =
      Array.newInstance(componentType, isArray ? Array.getLength(paramValues) : 1);
    if (!isArray)
      {
      Array.set(resultParamValues, 0, To.toType(componentType, paramValue, true));
      return resultParamValues;
      }
    int n = Array.getLength(paramValues);
    for (int i = 0; i < n; i++)
      Array.set(resultParamValues, i, To.toType(componentType, Array.get(paramValues, i), true));
    return resultParamValues;
    }

  /**
   * Names containing "." are entity parameters for subqueries, so their array flags stay false.
   * The others take their flag from the getter parameter at the index plus iParamShift, and their
   * type is registered with dapiBuilder when one is present.
   */
  private static boolean[] processParamNames(
    MetamodelHelper.DomTypeExt domType,
    String attrName,
    Method getter,
    String[] paramNames,
    int iParamShift, // if paramNames were changed after method's parameters creation
    Context context
    )
    {
    if (paramNames == null) { return null; }

    int nParamNames = paramNames.length;
    Class<?>[] paramTypes = getter.getParameterTypes();
    boolean[] isArrayParams = new boolean[nParamNames];
    for (int iParamName = 0; iParamName < nParamNames; iParamName++)
      {
      String paramName = paramNames[iParamName];
      // skip if parameter is an entity for subquery
      if (!paramName.contains("."))
        {
        Class<?> paramType = paramTypes[iParamName + iParamShift];
        isArrayParams[iParamName] = paramType.isArray();

        if (context.dapiBuilder != null)
          {
          SdmType sdmType = ServiceMetamodelHelper.getSdmTypeByDomType(domType);
          context.dapiBuilder.setParamType(paramName, paramType, sdmType != null ? sdmType.getAttr(attrName) : null);
          }
        }
      }
    return isArrayParams;
    }

  // remove prefix
  private static String[] getParamNames(String strParams)
    {
    if (strParams == null) { return null; }

    String[] params = strParams.split("\\|");
    int nParams = params.length;
    String[] names = new String[nParams];
    for (int iParam = 0; iParam < nParams; iParam++)
      names[iParam] = params[iParam].substring(params[iParam].indexOf("&")+1);

    return names;
    }

  /**
   * Returns the same instance, so setIFrom, setGetter or setParentAccessor on a "copy" also
   * changes the original.
   */
  public IGetter copy()
    { return this; }

  public String toString()
    {
    StringBuilder b =
      new StringBuilder("[").
        append(ReflectionUtil.methodToString(this.getter)).
          append("(");
    this.valuesToString(b, true);
    // Entity-typed getter parameters are listed by type name, followed by the parameter
    // definitions without their surrounding brackets.
    for (Class<?> parameterType : this.getter.getParameterTypes())
      {
      MetamodelHelper.EntityTypeExt entityType = MetamodelHelper.getEntityType(parameterType, false);
      if (entityType != null)
        {
        if (b.charAt(b.length() - 1) != '(')
          b.append(", ");
        b.append(entityType.typeName);
        }
      }

    if (this.paramDefs != null)
      {
      if (b.charAt(b.length() - 1) != '(')
        b.append(", ");
      String params = Arrays.toString(this.paramDefs);
      b.append(params.substring(1, params.length()-1));
      }
    b.append(")");
    if (this.updateGetter != null)
      b.append(ReflectionUtil.methodToString(this.updateGetter)).append("()");
    if (this.fromTarget != null)
      b.append(" FROM ").append(this.fromTarget);
    return b.append("]").toString();
    }

  public void setStatic(boolean isStatic) { this.isStatic = isStatic; }
  public boolean isReturnArray() { return this.isReturnArray; }
  public String[] getReturnNames() { return this.returnNames; }

  public Object[] getParamDefs() { return paramDefs; }
  public boolean[] isArrayParams() { return this.isArrayParams; }

  /**
   * The "update" mode fills updateGetter, which doGet uses in update contexts; any other mode
   * replaces the main getter.
   */
  public void setGetter(Method method, String mode)
    {
    if (UPDATE.equals(mode))
      { this.updateGetter = method; }
    else
      { this.getter = method; }
    }

  /**
   * Returns null unless the name ends with "Ext"; otherwise it returns the first of
   * set/create/update that prefixes the name. Example: "updateNameExt" gives "update", and
   * "getNameExt" gives null.
   */
  public static String parseModeFromMethodName(String name)
    {
    for (String mode : ATTR_SETTER_MODES)
      {
      if (!name.endsWith(EXT)) { return null; }
      if (name.startsWith(mode))
        { return mode; }
      }
    return null;
    }
  }
