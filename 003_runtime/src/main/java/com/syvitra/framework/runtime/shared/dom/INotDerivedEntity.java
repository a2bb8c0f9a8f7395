package com.syvitra.framework.runtime.shared.dom;

/**
 * This interface is used to avoid entity metamodel to derive from common entity but only
 * extend IEntity interface.
 *
 * Example:
 * <pre>
 * <code>
 *
 * 	    {@code @}Entity
 *      public class AccountIRT extends AccountRT implements INotDerivedEntity {
 *      [...]
 *      }
 * </code>
 * </pre>
 *
 */
public interface INotDerivedEntity extends IEntity {
}
