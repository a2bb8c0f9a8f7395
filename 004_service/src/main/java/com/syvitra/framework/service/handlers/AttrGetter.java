/*
 * Reads an attribute value for the service layer from one of several sources: a fixed value, a
 * named context parameter, a map entry, or reflective calls to one getter or a chain of getters.
 * The context-aware get picks the source in a fixed priority order, but only when no extra
 * arguments are passed; with arguments it goes straight to the reflective call. When the source
 * object is an array, iFrom and isFromAttrArray choose an element. Both are set after construction
 * through setters. copy produces a separate instance that carries this state.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.PathNameUtil;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.Map;

public class 
AttrGetter
implements IGetter
	{
  protected final MetamodelHelper.DomTypeExt domType;
  private final Class<?> javaType;
  public final Enums.JavaTypes type;
	private final String attrName;
	private final String[] attrNames;
	public Method getter;
	private final Method[] getters;
  /**
   * Index into an Object[] source. The default of -1 means the reflective paths read element 0,
   * while the isFromAttrArray path returns the whole source.
   */
  protected int iFrom = -1;
  /**
   * Only stored and returned here; no read path in this class uses it.
   */
  protected int index = -1;
  private boolean isFromAttrArray;
  protected final String fromTarget;
  /**
   * A constant that, when non-null, is returned ahead of every other source.
   */
  protected final Object value;
  protected final String paramName;
  /**
   * When non-null, the source must be a Map and the result is its entry for this key.
   */
  protected final Object valueKeyValue;

  public AttrGetter(
    MetamodelHelper.DomTypeExt domType, String attrName,
    Method getter, Object valueKeyValue)
    { this(domType, attrName, getter, null, null, valueKeyValue); }
    
	public AttrGetter(
	  MetamodelHelper.DomTypeExt domType, String attrName,
	  Method getter,
    String fromTarget, String paramName,
    Object valueKeyValue
	  )
		{
    this.domType = domType;
    this.attrName = attrName;
    this.attrNames = null;
    this.getter = getter;
    this.javaType = this.getter != null ? getter.getReturnType() : null;
    this.type = this.javaType != null ? Enums.JavaTypes.get(this.javaType) : null;
    this.getters = null;
    this.fromTarget = fromTarget;
    this.value = null;
    this.paramName = paramName;
    this.valueKeyValue = valueKeyValue;
	  }

  /**
   * Chain form: the getters are applied one after another, each to the previous result.
   */
  public AttrGetter(MetamodelHelper.DomTypeExt domType, String[] attrNames, Method[] getters)
    {
    this.domType = domType;
    this.attrName = null;
    this.attrNames = attrNames;
    this.getter = null;
    this.getters = getters;
    this.javaType = null;
    this.type = null;
    this.fromTarget = null;
    this.value = null;
    this.paramName = null;
    this.valueKeyValue = null;
    }

  public AttrGetter(String attrName, String paramName, Object value)
    {
    this.domType = null;
    this.attrName = attrName;
    this.attrNames = null;
    this.getter = null;
    this.javaType = null;
    this.type = null;
    this.getters = null;
    this.fromTarget = null;
    this.value = value;
    this.paramName = paramName;
    this.valueKeyValue = null;
    }

  public AttrGetter(String attrName, String fromTarget, Method getter)
    {
    this.domType = null;
    this.attrName = attrName;
    this.attrNames = null;
    this.getter = getter;
    this.javaType = this.getter != null ? getter.getReturnType() : null;
    this.type = this.javaType != null ? Enums.JavaTypes.get(this.javaType) : null;
    this.getters = null;
    this.fromTarget = fromTarget;
    this.value = null;
    this.paramName = null;
    this.valueKeyValue = null;
    }

  public AttrGetter(String attrName, Class<?> javaType)
    {
    this.domType = null;
    this.attrName = attrName;
    this.attrNames = null;
    this.getter = null;
    this.javaType = javaType;
    this.type = this.javaType != null ? Enums.JavaTypes.get(javaType) : null;
    this.getters = null;
    this.fromTarget = null;
    this.value = null;
    this.paramName = null;
    this.valueKeyValue = null;
    }

	public AttrGetter(AttrGetter from)
	  {
	  this.domType = from.domType;
    this.attrName = from.attrName;
    this.attrNames = from.attrNames;
    this.getter = from.getter;
    this.javaType = from.javaType;
    this.type = from.type;
    this.getters = from.getters;
	  this.iFrom = from.iFrom;
	  this.index = from.index;
	  this.isFromAttrArray = from.isFromAttrArray;
    this.fromTarget = from.fromTarget;
    this.value = from.value;
    this.paramName = from.paramName;
    this.valueKeyValue = from.valueKeyValue;
	  }

  public void setIFrom(int iFrom) { this.iFrom = iFrom; }
  public void setIndex(int index) { this.index = index; }
  public int getIndex() { return index; }
   
  /**
   * Priority with no args: value, then the context parameter, then the object resolved from
   * fromTarget (or array selection), then the map lookup, then the getter call.
   */
  public Object get(Object from, IServiceContext context, Object... args)
    {
    if (args.length == 0) 
      {
      if (this.value != null)
        return this.value;
      if (this.paramName != null)
        return context.getParamValue(this.paramName);
      if (this.fromTarget != null)
        from = context.getObjectByTarget(this.fromTarget);
      else if (this.isFromAttrArray)
        {
        // Example: with iFrom 1 and source [a, b], the result is b; with a non-array source, iFrom
        // 0 returns the source itself and any other index returns null.
        if (this.iFrom == -1)
          return from;
        else
          return from == null ? null : 
            from.getClass().isArray() ? ((Object[])from)[this.iFrom] :
            this.iFrom == 0 ? from : null;
        }
        
      if (from == null)
        return from;
      if (this.valueKeyValue != null) 
        { return ((Map)from).get(this.valueKeyValue); }
      }
    // With non-empty args, the value, parameter, target and map handling above are skipped and the
    // caller's object is used directly.
    return this.get(from, args);
    }
  
  public Object get(Object from, Object... args)
    { return this.get(from, this.getter, args); }

  /**
   * A single getter takes precedence over the chain, and an array source is reduced to element
   * iFrom, or element 0 when unset.
   */
  protected Object get(Object from, Method getter, Object... args)
    { 
    if (getter != null)
      return 
        ReflectionUtil.invokeGetter(
          getter,
          !from.getClass().isArray() ? from :
            ((Object[])from)[this.iFrom != -1 ? this.iFrom : 0],
          args
          );
      
    if (this.getters == null)
      return null;

    int n = this.getters.length;
    Object result =
      !from.getClass().isArray() ? from : ((Object[])from)[this.iFrom != -1 ? this.iFrom : 0];
    // Stops at the first null, so getters [getA, getB] on x yield x.getA().getB(), or null if
    // getA() returns null.
    for (int i = 0; i < n && result != null; i++)
      result =
        ReflectionUtil.invokeGetter(this.getters[i], result, args);
    return result;
    }

	public MetamodelHelper.DomTypeExt getDomType() { return this.domType; }
  public Class<?> getJavaType() { return this.javaType; }
  public Enums.JavaTypes getType() { return this.type; }
	public String getAttrName() { return this.attrName; }
  /**
   * Needs a non-null domType; the constructors without one leave it null.
   */
  public String getAttrPathName()
    { return PathNameUtil.getCanonicalName(this.domType.getJavaTypeName())  + "." + this.attrName; }
	public String[] getAttrNames() { return this.attrNames; }

	public void setFromAttrArray(boolean isFromAttrArray)
	  { this.isFromAttrArray = isFromAttrArray; }
	  
	@Override
  public IGetter copy() { return new AttrGetter(this); }

  public String getFromTarget() { return this.fromTarget; }
  public Object getValue() { return this.value; }
  public String getParamName() { return this.paramName; }

	@Override
	public String toString()
	  {
	  StringBuilder b = new StringBuilder("[");
    if (this.domType != null)
	    b.append(this.domType.getJavaTypeName());
	  if (this.attrName != null)
	    b.append(" ").append(this.attrName);
	  this.valuesToString(b, false);
    if (this.fromTarget != null)
      b.append(" FROM ").append(this.fromTarget);
    if (this.getter != null)
      b.append(".").append(this.getter.getName());
	  return b.append("]").toString();
	  }

  /**
   * With isExt set, the VALUE / PARAM / VALUE_KEY_VALUE labels are left out and only the raw value
   * is written.
   */
  protected void valuesToString(StringBuilder b, boolean isExt)
    {
    if (this.value != null)
      b.append(isExt ? "" : " VALUE ").append(this.value);
    else if (this.paramName != null)
      b.append(isExt ? "" : " PARAM ").append(this.paramName);
    else if (this.valueKeyValue != null)
      b.append(isExt ? "" : " VALUE_KEY_VALUE ").append(this.valueKeyValue);
    }
	}
