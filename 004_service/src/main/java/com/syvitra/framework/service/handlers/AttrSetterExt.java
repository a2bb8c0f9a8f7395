/*
 * Writes an attribute through an extension object instead of the entity itself. For component dom
 * types, the extension comes from the extension class's static getInstance method called with the
 * target. Otherwise, the extension is fetched from the context together with the parent accessor
 * and bound to the target entity. The inherited reflective setter is then invoked on the
 * extension. An array target is first reduced to element iTo, or to element 0 when unset.
 */
package com.syvitra.framework.service.handlers;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.runtime.shared.dom.IEntity;
import com.syvitra.framework.runtime.util.ReflectionUtil;
import com.syvitra.framework.service.dao.DataAccessor;
import com.syvitra.framework.service.shared.domx.IDomExt;

import java.lang.reflect.Method;

public class
AttrSetterExt <E extends IEntity, X extends IDomExt<E>>
extends AttrSetter
  {
  private static final String GET_INSTANCE = "getInstance";

  public Class<E> domJavaType;
  public Class<X> extensionJavaType;
  public Class<X> extensionImplJavaType;
  public Method extensionGetter;
  private DataAccessor parentAccessor;

  public
  AttrSetterExt(
    String attrName,
    Method setter,
    Class<?> domJavaType,
    Class<?> extensionJavaType,
    Class<?> extensionImplJavaType
    )
    {
    super(
      MetamodelHelper.getDomType(domJavaType),
      attrName,
      setter
      );
    this.init(domJavaType, extensionJavaType, extensionImplJavaType);
    }

  private void init(Class<?> domJavaType, Class<?> extensionJavaType, Class<?> extensionImplJavaType)
    {
    this.domJavaType = (Class<E>)domJavaType;
    this.extensionJavaType = (Class<X>)extensionJavaType;
    this.extensionImplJavaType = (Class<X>)extensionImplJavaType;
    if (this.domType instanceof MetamodelHelper.ComponentTypeExt)
      this.extensionGetter =
        ReflectionUtil.getMethod(extensionJavaType, GET_INSTANCE, domJavaType);
    }

  public void setParentAccessor(DataAccessor parentAccessor)
    { this.parentAccessor = parentAccessor; }

  public void set(Object to, Object value, IServiceContext context)
    {
    if (to.getClass().isArray())
      to = ((Object[])to)[this.iTo != -1 ? this.iTo : 0];

    if (this.extensionGetter != null)
      {
      Object ext =
        ReflectionUtil.invokeStatic(
          this.extensionGetter,
          to
          );
      super.set(ext, value, context);
      return;
      }

    // The extension is bound to the current target before the write, so the value lands on this
    // entity's extension state.
    IDomExt<E> extension =
      context.getExtension(
        this.domJavaType, this.extensionJavaType, this.parentAccessor);

    ((IDomExt)extension).init((IEntity)to, context);
    super.set(extension, value, context);
    }

  /**
   * Returns the same instance, so the extension types and the parent accessor are shared with the
   * original.
   */
  @Override
  public ISetter copy() { return this; }
  }
