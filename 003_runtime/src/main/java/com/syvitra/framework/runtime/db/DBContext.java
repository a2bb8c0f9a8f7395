/*
 * Holds the state for one read, write or cleanup run against a database, starting from a root
 * DBTypeContext. The static createTypeContext methods build the tree of type contexts, and
 * addTypeContext indexes them by type binding. read, write and cleanUp each open the connection
 * lazily through ensureConnection before they use it. write and cleanUp wrap their work in a
 * DBTypeWriter transaction, and onEnd hands the connection back to PersistenceContext.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.runtime.meta.EntityManagerHelper;
import com.syvitra.framework.runtime.shared.context.PersistenceContext;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.runtime.util.PathNameUtil;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * DB Context
 */
public class DBContext {
    /**
     * Registry filled by each ConfigKey constructor, so getValueByName can resolve a key from its
     * name.
     */
    private static Map<String, ConfigKey> valuesByName = new HashMap<String, ConfigKey>();

    /**
     * Configuration keys, each with a name and an optional Java type, looked up by name through
     * the shared registry.
     */
    public enum ConfigKey {;
        ConfigKey(String name)
        {
            this.name = name;
            valuesByName.put(name, this);
        }

        ConfigKey(String name, Enums.JavaTypes type)
        {
            this(name);
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Enums.JavaTypes getType() {
            return type;
        }

        private String name;

        private Enums.JavaTypes type;

        /**
         * Throws IllegalArgumentException for an unregistered name instead of returning null.
         */
        public static ConfigKey getValueByName(String name) {
            ConfigKey value = valuesByName.get(name);
            if (value == null)
                throw new IllegalArgumentException("Config key not found by name [" + name + "]");

            return value;
        }
    }

    /**
     * One slot per ConfigKey, addressed by the key's ordinal; the constructor replaces this array
     * with the caller's.
     */
    public Object[] config = new Object[ConfigKey.values().length];
    public boolean isConfigConverted;
    /**
     * Cache of prepared stored-procedure calls keyed by procedure name, used by
     * DBStoredProcCaller.ensureCallableStatement.
     */
    public Map<String, CallableStatement> callableStatementMap = new HashMap<String, CallableStatement>();
    /**
     * Indexed by type-binding index; each entry points to the context that holds that type's
     * columns and the column source within it.
     */
    public DBTypeContext.TypeContextRef[] typeContexts;

    public DBTypeContext rootTypeContext;
    public String persistenceUnitName;
    public static boolean IS_LOG_DUPLICATE;

    public transient Connection conn;

    public DBContext(Object[] config, DBTypeContext rootTypeContext)
    {
        this.config = config;
        this.rootTypeContext = rootTypeContext;
        // Sized to the current number of type bindings, so every index returned by
        // DBBinding.getITypeBindingByName fits.
        this.typeContexts = new DBTypeContext.TypeContextRef[DBBinding.typeBindings.size()];
        persistenceUnitName = rootTypeContext.typeBinding.entityType.persistenceUnitName;
    }


    /**
     * Builds a root context that selects every column.
     */
    public static DBTypeContext createTypeContext(String typeName)
    {
        return createTypeContext(typeName, null, true);
    }

    public static DBTypeContext createTypeContext(String typeName, DBTypeContext parentTypeContext, boolean isSelectAllCols)
    {
        // Passing the parent registers the new context as one of the parent's children.
        DBTypeContext typeContext = createTypeContext(parentTypeContext);
        DBBinding.TypeBinding typeBinding = typeContext.typeBinding = DBBinding.ensureTypeBinding(PathNameUtil.getCanonicalName(typeName));
        // Must run after typeBinding is set, because it matches the binding's parent-id columns
        // against the parent's id column.
        typeContext.setParentIdCol(parentTypeContext);
        typeContext.typeReader.isSelectAllCols = isSelectAllCols;
        // A partial select gets one flag per column binding, all false until the caller marks the
        // wanted columns.
        if (!isSelectAllCols)
            typeContext.typeReader.isSelectCols = new boolean[typeBinding.columnBindings.length];

        return typeContext;
    }

    private static DBTypeContext createTypeContext(DBTypeContext parentTypeContext) {
        return new DBTypeContext(parentTypeContext);
    }

    public void addTypeContext(DBTypeContext typeContext)
    {
        // The type's own columns are source 0; each joined type is registered at its join index
        // plus one, e.g. iJoin 0 becomes source 1. A later call for the same type overwrites the
        // earlier entry.
        typeContexts[DBBinding.getITypeBindingByName(typeContext.typeBinding.typeName)] = new DBTypeContext.TypeContextRef(typeContext);
        if (typeContext.typeBinding.joinTypeBindings == null)
            return;

        for (DBBinding.TypeBinding joinTypeBinding : typeContext.typeBinding.joinTypeBindings)
            typeContexts[DBBinding.getITypeBindingByName(joinTypeBinding.typeName)] = new DBTypeContext.TypeContextRef(typeContext, joinTypeBinding.iJoin + 1);
    }

    public void read()
    {
        ensureConnection(persistenceUnitName);
        rootTypeContext.typeReader.read(this, rootTypeContext.getSqlDef(), config, -1, -1);
    }

    public void write()
    {
        ensureConnection(persistenceUnitName);
        // Deletes and writes for the whole tree run inside one transaction; queued batches are
        // flushed, writes first and then deletes, before it ends.
        DBTypeWriter.startTransaction(this);
        rootTypeContext.write(this, isConvertValues());
        rootTypeContext.typeWriter.send();
        rootTypeContext.typeDelete.send();
        DBTypeWriter.endTransaction(this);
    }

    public void cleanUp()
    {
        ensureConnection(persistenceUnitName);
        DBTypeWriter.startTransaction(this);
        rootTypeContext.cleanUp(this);
        DBTypeWriter.endTransaction(this);
    }

    private boolean isConvertValues()
    {
        return false;
    }

    public static void convertConfig(Object[] config)
    {

    }

    public void onEnd()
    {
        if (conn != null)
            PersistenceContext.getInstance().closeConnection(persistenceUnitName);
    }

    /**
     * Reuses an open connection. On failure the stack trace is printed and the error is rethrown
     * unchecked.
     */
    public void ensureConnection(String persistenceUnitName)
    {
        if (conn != null)
            return;

        try {
            conn = EntityManagerHelper.getConnection(persistenceUnitName);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
