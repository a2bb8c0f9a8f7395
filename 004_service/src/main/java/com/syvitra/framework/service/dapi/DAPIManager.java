package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.util.StringUtil;
import com.syvitra.framework.runtime.util.SerializationUtil;
import com.syvitra.framework.service.build.builder.RootBuilder;
import com.syvitra.framework.service.process.Processor;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * DAPI Manager
 */
public class DAPIManager {
    /** DAPIs by file path name */
    private static final Map<String, DAPI> DAPIS_BY_PATH_NAME = new HashMap<>();

    /**
     * Gets DAPI
     * @param filePathName File path name
     * @return DAPI
     */
    public static synchronized DAPI getDAPI(String filePathName) {
        DAPI dapi = null;
        if (!DAPIS_BY_PATH_NAME.isEmpty() && DAPIS_BY_PATH_NAME.get(filePathName) != null) {
            dapi = DAPIS_BY_PATH_NAME.get(filePathName);
        } else {
            try {
                // First use deserializes the file and caches the result.
                dapi = (DAPI) SerializationUtil.deserialize(filePathName);
                DAPIS_BY_PATH_NAME.put(filePathName, dapi);
            } catch (Exception e) {
                // On failure, a .properties file, if present, caches a DAPI holding only the
                // source query and one target query.
                getDapiForPath(filePathName);
                dapi = DAPIS_BY_PATH_NAME.get(filePathName);
            }
        }
        // Last attempt goes through DAPILibrary, which turns a failure into
        // IllegalArgumentException.
        return dapi != null ? dapi : DAPILibrary.getDapi(filePathName);
    }

    /**
     * Builds DAPI from query
     * @param query Query
     * @param isSdmRequired Indicates if SDM is required
     * @return DAPI
     */
    public static DAPI getDapi(final String query, final boolean isSdmRequired) {
        // With no file path nothing is persisted; without SDM the URI subpath is fixed.
        return (DAPI)getCallOrDapi(query, null, null, null, isSdmRequired ? null : "syvitra/", null, null, true);
    }

    /**
     * Creates API call with DAPI from query
     * @param query Query
     * @param summary DAPI summary
     * @param description DAPI description
     * @param filePathName File path name
     * @param uriSubPathName URI subpath name
     * @param dirPathNames Use directory path names
     * @param resultStyle Result style
     * @return API call
     */
    public static RootBuilder.Call getCall(final String query, final String summary, final String description,
            final String filePathName, final String uriSubPathName, final String[] dirPathNames, final RootBuilder.ResultStyle resultStyle) {
        return (RootBuilder.Call)getCallOrDapi(query, summary, description, filePathName, uriSubPathName, dirPathNames, resultStyle, false);
    }
    
    /**
     * Gets call or its DAPI
     * @param query Query
     * @param summary DAPI summary
     * @param description DAPI description
     * @param filePathName File path name
     * @param uriSubPathName URI subpath name
     * @param dirPathNames Use directory path names
     * @param resultStyle Result style
     * @param getDapi Indicates if DAPI must be returned instead of the call
     * @return Call or DAPI
     */
    public static Object getCallOrDapi(final String query, final String summary, final String description,
            final String filePathName, final String uriSubPathName, final String[] dirPathNames, final RootBuilder.ResultStyle resultStyle,
            final boolean getDapi) {
        final boolean isSQLToJSON = Processor.isSQLToJSON();
        
        /* If cannot build with SQL to JSON, build with SQL */
        try {
            // A build in SQL-to-JSON mode that throws UnsupportedOperationException is retried
            // with plain SQL; outside that mode it is rethrown wrapped.
            return getCallOrDapi(query, summary, description, filePathName, uriSubPathName, dirPathNames, resultStyle, isSQLToJSON, getDapi, true);
        } catch (UnsupportedOperationException e) {
            if (!isSQLToJSON) throw new UnsupportedOperationException(e);
        }
            
        return getCallOrDapi(query, summary, description, filePathName, uriSubPathName, dirPathNames, resultStyle, false, getDapi, true);
    }
    
    /**
     * Gets call or its DAPI
     * @param query Query
     * @param summary DAPI summary
     * @param description DAPI description
     * @param filePathName File path name
     * @param uriSubPathName URI subpath name
     * @param dirPathNames Use directory path names
     * @param resultStyle Result style
     * @param isSQLToJSON Indicates whether to convert SQL to JSON
     * @param getDapi Indicates if DAPI must be returned instead of the call
     * @param isNotCache Indicates if call must NOT be returned from cache or saved in cache
     * @return Call or DAPI
     */
    private static Object getCallOrDapi(final String query, final String summary, final String description,
            final String filePathName, final String uriSubPathName, final String[] dirPathNames, final RootBuilder.ResultStyle resultStyle,
            final boolean isSQLToJSON, final boolean getDapi, final boolean isNotCache) {
        // This path always passes isNotCache as true, so the call is neither read from nor saved
        // to the cache.
        RootBuilder.Call call = Processor.getCall(query, null, uriSubPathName, dirPathNames, resultStyle, (Object[][])null, isNotCache, isSQLToJSON, false);
        
        DAPIBuilder dapiBuilder = call.getDapiBuilder();
        // Only calls with a DAPI builder yield a DAPI, so getDapi can return null.
        DAPI dapi = dapiBuilder != null ? 
            addDAPI(query, Arrays.toString(dapiBuilder.dapi.tgtQueries), summary, description, filePathName, uriSubPathName, filePathName != null, dapiBuilder) : null;

        return getDapi ? dapi : call;
    }

    /**
     * Adds DAPI
     * @param srcQuery Source query
     * @param tgtQueries Target queries
     * @param summary DAPI summary
     * @param description DAPI description
     * @param filePathName File path name
     * @param uriSubPathName URI subpath name
     * @param isPersistQuery Indicates if DAPI must be persisted
     * @param dapiBuilder DAPI Builder
     * @return DAPI
     */
    public static DAPI addDAPI(final String srcQuery, final String tgtQueries, final String summary, final String description,
            final String filePathName, final String uriSubPathName, final boolean isPersistQuery, final DAPIBuilder dapiBuilder) {
        // Completed before adding so the persisted DAPI holds the URI, summary and description.
        dapiBuilder.complete(uriSubPathName, summary, description);
        return addDAPI(dapiBuilder.dapi, filePathName, isPersistQuery);
    }
    
    /**
     * Adds DAPI
     * @param dapi DAPI object being added
     * @param filePathName DAPI file path name
     * @param isPersistQuery Indicates if DAPI must be persisted
     * @return DAPI
     */
    private static synchronized DAPI addDAPI(final DAPI dapi, final String filePathName, final boolean isPersistQuery) {
        if (isPersistQuery) {
            DAPILibrary.setDapi(filePathName, dapi);
            DAPIS_BY_PATH_NAME.remove(filePathName); // read back on next use, not the old one
        }

        return dapi;
    }

    /**
     * Reads the DAPI properties files for keeping it in memory
     * @param filePath DAPI file path name
     */
    private static void getDapiForPath(String filePath) {
        Properties prop = new Properties();
        InputStream input = null;

        try {
            // Properties are read from the DAPI path plus ".properties".
            input = new FileInputStream(filePath + ".properties");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return; // no DAPI there: getDAPI answers not found
        }

        try {
            prop.load(input);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Format is "name=type,name=type"; each pair needs an "=".
        String paramTypeNamesByName = prop.getProperty("paramTypeNamesByName");
        String[] paramTypeNames;
        Map<String, String> paramTypeNameMap = null;

        if (!StringUtil.isNullOrEmpty(paramTypeNamesByName)) {            
            paramTypeNameMap = new HashMap<>();
            paramTypeNames = paramTypeNamesByName.split(",");
            for (String paramTypeNamePair : paramTypeNames) {
                String [] keyValue = paramTypeNamePair.split("=");
                paramTypeNameMap.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }  

        DAPI dapi = new DAPI();
        dapi.srcQuery = prop.getProperty("srcQuery");
        dapi.tgtQueries = new String[]{prop.getProperty("tgtQuery")};

        // Cached under the path without ".properties", the key getDAPI looks up.
        DAPIS_BY_PATH_NAME.put(filePath, dapi);
    }
}
