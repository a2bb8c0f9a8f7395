package com.syvitra.framework.runtime.base.component;

/**
 * Indicates that an object knows how to aggregate itself.
 * 
 * 
 */
public interface Aggregatable extends Cloneable {
    
    /**
     * Aggregate the given component into this component.
     */
    void add(Object component);

}
