package com.syvitra.framework.service.nosql.mongoDB;

import com.syvitra.framework.service.nosql.NoSQLBinding;

public class MongoDBToJSONConverter
{
    public static String persistentUnitName;
    /**
     * Converts a MongoDB query output into a target JSON result.
     */
    public static Object convert(NoSQLBinding binding)
    {
        return MongoExecutor.getResult(binding, persistentUnitName, null); // TODO How to get persistentUnitName
    }
}
