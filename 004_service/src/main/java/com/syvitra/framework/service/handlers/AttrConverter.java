/*
 * Casts a value to a configured class before it is assigned, or passes it through unchanged when
 * no class is set.
 */
package com.syvitra.framework.service.handlers;

public final class
AttrConverter
  {
  private final Class<?> cast;

  public AttrConverter(Class<?> cast) { this.cast = cast; }

  public Object convert(Object from, Object to, IServiceContext serviceContext)
    { return this.cast != null ? this.cast.cast(from) : from; }
    
  public AttrConverter copy() { return this; }
  }
