package com.syvitra.framework.runtime.base.entity;

/**
 * The {@link EntityBase} metamodel entity.
 * 
 * 
 */
public abstract class EntityBase_ {
}
