package com.syvitra.framework.service.util;

import com.sun.jersey.core.util.MultivaluedMapImpl;

/** Multi-valued map of strings, as JAX-RS passes query parameters. */
public class MultivaluedStringMap extends MultivaluedMapImpl {

    /**
     * Pins the serial version so serialized maps stay readable after this class is rebuilt.
     */
    private static final long serialVersionUID = 1L;
}
