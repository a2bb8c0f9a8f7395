package com.syvitra.framework.service.dapi;

import com.syvitra.framework.runtime.util.SerializationUtil;

import java.io.File;
import java.util.List;

/**
 * DAPI Library
 */
public class DAPILibrary {
    public static String PATH_NAME;
    
    public static final String VIEW = "view/";
    
    /**
     * Gets DAPI
     * @param filePathName File path name
     * @return DAPI
     */
    public static DAPI getDapi(final String filePathName) {
        try {
            // Any failure, including a wrong type, is reported as not found and the cause is
            // dropped.
            return (DAPI)SerializationUtil.deserialize(filePathName);
        } catch (Throwable e) {
            throw new IllegalArgumentException("DAPI [" + filePathName + "] not found"); 
        }
    }
    
    /**
     * Persists DAPI
     * @param filePathName File path name
     * @param dapi DAPI
     */
    public static void setDapi(final String filePathName, final DAPI dapi) {
        new File(filePathName).getParentFile().mkdirs();
        SerializationUtil.serialize(filePathName, dapi);
    }

    /**
     * Gets use directory path names
     * Relative path names converted to absolute one
     * @param dirPathNames Directory relative path names
     * @return Use Directory path names
     */
    public static String[] getUseDirPathNames(final List<String> dirPathNames) {
        if (dirPathNames == null) return null;
        
        int n = dirPathNames.size();
        String[] useDirPathNames = new String[n];
        for (int i = 0; i < n; ++i) {
            // e.g. "orders" becomes PATH_NAME + "orders/"; PATH_NAME is concatenated without a
            // separator.
            useDirPathNames[i] = PATH_NAME + dirPathNames.get(i) + "/";
        }

        return useDirPathNames;
    }
    
    /**
     * Gets absolute path name from relative one
     * Root path name is always part of the absolute one
     * @param relativePathName Relative path name
     * @return Path name
     */
    public static String getPathName(final String relativePathName) {
        // Names containing "/" are taken from the root, bare names from view/, e.g. "orders" gives
        // PATH_NAME + "view/orders".
        return relativePathName.contains("/") ? PATH_NAME + relativePathName : PATH_NAME + VIEW + relativePathName;
    }
    
    /**
     * Gets relative path name from absolute one
     * Relative name must not start from the root
     * @param pathName Path name
     * @return Relative path name
     */
    public static String getRelativePathName(final String pathName) {
        try {
            // The view prefix is tested first so bare names round-trip through getPathName.
            if (pathName.startsWith(PATH_NAME + VIEW)) return pathName.substring((PATH_NAME + VIEW).length());
            if (pathName.startsWith(PATH_NAME)) return pathName.substring(PATH_NAME.length());
        } catch (Exception e) {
            // Any exception here, such as a null pathName, yields a fixed relative name.
            return "syvitra/";
        }
        
        // Paths outside PATH_NAME are rejected.
        throw new RuntimeException("Wrong path name");
    }
}
