/*
 * A delete request that reuses what UPDATERequest provides for choosing target rows but refuses
 * SET parameters. copy returns a DELETERequest, so duplication keeps the subtype.
 */
package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.shared.dom.IEntity;

/**
 * Delete request
 */
public class DELETERequest extends UPDATERequest {

    //=================================================================================================================
    // ADDITIONAL CONSTRUCTORS
    
    public DELETERequest(String resultEntityName) {
        super(resultEntityName);
    }

    public DELETERequest(DELETERequest from) {
        super(from);
    }
    
    public <T extends IEntity> DELETERequest(Class<T> resultEntityType) {
        super(resultEntityType);
    }
    
    //=================================================================================================================
    // SET - NO SUPPORT
    
    @Override
    public void addSETParameter(String pathName, String value, Object typedValue) {
        // Throws for any arguments, so no assignment can ever be attached to a delete.
        throw new DAOException("Method not supported");
    }
    
    //=================================================================================================================
    // COPY
    
    @Override
    public DELETERequest copy() {
        // Goes through the copy constructor so the copy keeps the DELETERequest type rather than
        // becoming an UPDATERequest.
        return new DELETERequest(this);
    }

}
