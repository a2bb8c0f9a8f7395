package com.syvitra.framework.runtime.dao;

import com.syvitra.framework.runtime.masterCache.DAOMasterCache;

import java.io.Serializable;

import org.hibernate.EmptyInterceptor;

public class DAOInterceptor extends EmptyInterceptor {
    /**
     * Serves entities from the master cache when it is enabled and not bypassed.
     */
    @Override
    public Object getEntity(String entityName, Serializable id) {

        // Returning null lets Hibernate resolve the entity normally, and both static flags are
        // read on every lookup.
        if (DAOMasterCache.IS_ENABLE && !DAOMasterCache.TEST_IS_BYPASS_CACHE) {
            return EntityDao.get(entityName, id);
        } else {
            return null;
        }

    }

}
