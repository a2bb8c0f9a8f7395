package com.syvitra.framework.service.start;

import com.syvitra.framework.runtime.shared.defaults.Defaults;

/**
 * The application's defaults for the persistence unit dom. Of the context-bound attributes, a new entity takes only its
 * cobrand from the caller's context: memId and appId are the ids of Mem and App themselves.
 */
public class DomDefaults extends Defaults {

    @Override
    public String getContextAttrNames() {
        // Returning only this name keeps memId and appId out of the context-bound attributes.
        return getCobrandIdAttrName();
    }
}
