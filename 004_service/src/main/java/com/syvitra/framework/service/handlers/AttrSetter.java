/*
 * Writes an attribute by invoking a setter method reflectively on the target object, keeping the
 * dom type and attribute name alongside it.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.util.ReflectionUtil;

import java.lang.reflect.Method;

public class AttrSetter implements ISetter
	{
  protected final MetamodelHelper.DomTypeExt domType;
	private final String attrName;
	public final Method setter;
  /**
   * Index used by subclasses to pick the element of an array target; -1 means unset.
   */
  protected int iTo = -1;

	public AttrSetter(
	  MetamodelHelper.DomTypeExt domType,
	  String attrName,
	  Method setter
	  )
		{
    this.domType = domType;
    this.attrName = attrName;
	  this.setter = setter;
		}

  /**
   * iTo is not copied, so a copy starts with -1.
   */
  public AttrSetter(AttrSetter setter)
    {
    this.domType = setter.domType;
    this.attrName = setter.attrName;
    this.setter = setter.setter;
    }

  public void set(Object to, Object value, IServiceContext context)
    {
    ReflectionUtil.invokeSetter(this.setter, to, value);
    }

  @Override
  public ISetter copy() { return new AttrSetter(this); }

	@Override public String toString()
	  {
	  StringBuilder b = new StringBuilder("[");
	  if (this.setter != null)
      b.append(ReflectionUtil.methodToString(this.setter));
	  return b.append("]").toString();
	  }

	}
