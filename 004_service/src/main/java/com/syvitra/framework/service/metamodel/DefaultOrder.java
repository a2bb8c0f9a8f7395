/*
 * Pairs an SDM attribute with a Boolean descending flag for default ordering.
 */
package com.syvitra.framework.service.metamodel;

public class DefaultOrder {
    public final SdmAttr sdmAttr;
    public final Boolean isDesc;
    
    public DefaultOrder (SdmAttr sdmAttr, Boolean isDesc) {
        this.sdmAttr = sdmAttr; this.isDesc = isDesc;
    }
}
