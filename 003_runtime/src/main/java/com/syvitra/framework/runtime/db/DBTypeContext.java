/*
 * Represents one entity type in a tree of loaded rows, where each node holds a parent link, child
 * contexts and its type binding. Rows are grouped per parent: data[k] lists the rows that belong
 * to the parent's k-th id in parentTypeContext.ids. addRow fills that grouping through setParent,
 * and records each row's id for its own children to match against. The read overloads delegate to
 * a fresh DBTypeReader. write and cleanUp delegate to DBTypeDelete and DBTypeWriter, which walk
 * the same data layout.
 */
package com.syvitra.framework.runtime.db;

import com.syvitra.framework.common.util.ArrayUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Type Context
 */
public class DBTypeContext {
    public DBTypeReader typeReader = new DBTypeReader(this);
    public DBTypeWriter typeWriter;
    public DBTypeDelete typeDelete;
    public DBTypeContext[] childTypeContexts;
    public DBBinding.TypeBinding typeBinding;
    public DBTypeContext checkChildTypeContext;

    /**
     * Current row during a delete or write walk; row[0] holds the type's own columns, and its last
     * slot stores the row's index.
     */
    public Object[][] row;
    /**
     * Serves both as the counter stamped into new rows by setIndex and as the cursor that
     * DBTypeDelete moves through a row list.
     */
    public int iRow;
    public int iParent;
    /**
     * Outer list indexed by parent position, inner list holding that parent's rows; rows points to
     * the list that addRow is currently filling.
     */
    public List<List<Object[][]>> data;
    public List<Object[][]> rows;
    public List<Long> ids;

    public final DBTypeContext parentTypeContext;
    public String parentIdCol;
    /**
     * -1 when there is no parent or no parent-id column matches the parent's id column;
     * DBTypeDelete then deletes by this type's own id.
     */
    public int iParentIdCol = -1;

    public DBTypeContext()
    {
        this(null);
    }

    public DBTypeContext(DBTypeContext parentTypeContext)
    {
        this.parentTypeContext = parentTypeContext;
        if (parentTypeContext != null)
            parentTypeContext.addChild(this);
    }

    /**
     * Must run before addRow, which appends to data and ids.
     */
    public void initData()
    {
        this.data = new ArrayList<List<Object[][]>>();
        this.ids = new ArrayList<Long>();
    }

    public void addRow(Object[][] row, java.lang.Long parentId) {
        // A new group is chosen when a parent id is given, or for the first row of a type without
        // a parent-id column. Otherwise the row joins the current rows list.
        if (parentId != null || (parentIdCol == null && (iRow == 0)))
            setParent(parentId);

        // Ids are kept in insertion order, so a child's setParent can map a parent id back to its
        // position.
        ids.add(((Number) row[0][typeBinding.iIdCol]).longValue());
        rows.add(setIndex(row));
    }

    /**
     * Selects all columns, with no context or config; -1 means no changed-time criteria. rows is
     * cleared afterwards.
     */
    public DBTypeContext read(int fromRow, int toRow, long fromChangedTime)
    {
        this.typeReader = new DBTypeReader(this);
        this.typeReader.isSelectAllCols = true;
        this.typeReader.read(null, (fromChangedTime != -1) ? getSqlDef(fromChangedTime) : getSqlDef(), null, fromRow, toRow);
        rows = null;
        return this;
    }

    /**
     * Here only maxId chooses the criteria; -1 reads with the default definition.
     */
    public DBTypeContext read(int fromRow, int toRow, long fromChangedTime, long maxId)
    {
        this.typeReader = new DBTypeReader(this);
        this.typeReader.isSelectAllCols = true;
        this.typeReader.read(null, (maxId != -1) ? getSqlDefForMax(maxId) : getSqlDef(), null, fromRow, toRow);
        this.rows = null;
        return this;
    }

    public DBTypeContext read(DBContext context, Object[] config, int fromRow, int toRow)
    {
        return read(context, config, fromRow, toRow, null);
    }

    public DBTypeContext read(DBContext context, Object[] config, int fromRow, int toRow, String criteria)
    {
        this.typeReader = new DBTypeReader(this);
        this.typeReader.read(context, (criteria != null) ? getSqlDef(criteria) : getSqlDef(), config, fromRow, toRow);
        rows = null;
        return this;
    }

    /**
     * Rows are deleted before anything is written, and both start at parent group 0. This sets
     * typeDelete, which cleanUp needs later.
     */
    public void write(DBContext context, boolean isConvertValues)
    {
        this.typeDelete = new DBTypeDelete(this);
        this.typeDelete.delete(0, context);
        this.typeWriter = new DBTypeWriter(this);
        this.typeWriter.initSQL();
        this.typeWriter.write(0, context, isConvertValues);
    }

    public void cleanUp(DBContext context)
    {
        this.typeDelete.cleanUp(context);
    }

    /**
     * Prints this type's rows under parent group iParentObj, then recurses into each child using
     * the index stored in the row's last slot.
     */
    public void logData(int iParentObj, String indent)
    {
        if (iParentObj >= data.size())
            return;

        for (Object[][] row : data.get(iParentObj))
        {
            System.out.println(new StringBuilder(indent).append(typeBinding.typeName).append(" ").append(row[0][typeBinding.iIdCol]));
            if (childTypeContexts == null)
                continue;

            for (DBTypeContext childTypeContext : childTypeContexts)
                childTypeContext.logData((Integer)row[0][row[0].length - 1], indent);
        }
    }

    /**
     * Picks the first of the binding's parent-id columns whose name equals the parent's id column,
     * and records its name and index.
     */
    void setParentIdCol(DBTypeContext parentTypeContext)
    {
        if (parentTypeContext == null || typeBinding.parentIdCols == null)
            return;

        int n = typeBinding.parentIdCols.length;
        for (int i = 0; i < n; i++) {
            if (typeBinding.parentIdCols[i].equals(parentTypeContext.typeBinding.idCol)) {
                this.parentIdCol = typeBinding.parentIdCols[i];
                this.iParentIdCol = typeBinding.iParentIdCols[i];
                if (DBBinding.IS_LOG)
                    System.out.println("Parent id column [" + parentIdCol + "] for type [" + typeBinding.typeName + "]");

                return;
            }
        }
    }

    public void addChild(DBTypeContext childTypeConext)
    {
        childTypeContexts = ArrayUtil.appendElement(DBTypeContext.class, childTypeContexts, childTypeConext);
    }

    /**
     * Returns 1 for the type itself plus one per join, e.g. 2 joins give 3 sources.
     */
    public static int getNColSrcs(DBTypeContext typeContext)
    {
        return (typeContext.typeBinding.joinTypeBindings == null) ?
                1 :
                typeContext.typeBinding.joinTypeBindings.length + 1;
    }

    public SQLDef getSqlDef()
    {
        SQLDef.SQL_DEF sqlDef = SQLDef.SQL_DEF.DEFAULT;
        return sqlDef.getDef();
    }

    public SQLDef getSqlDef(long fromChangedTime)
    {
        return getSqlDef(typeBinding.getFromChangedTimeCriteria(fromChangedTime));
    }

    public SQLDef getSqlDefForMax(long fromChangedTime)
    {
        return getSqlDef(typeBinding.getFromMaxIdCriteria(fromChangedTime));
    }

    public SQLDef getSqlDef(String criteria)
    {
        return new SQLDef(criteria);
    }

    private void setParent(java.lang.Long parentId)
    {
        // Without a parent-id column, each call starts a new group at the end of data.
        if (parentIdCol == null) {
            data.add(rows = new ArrayList<Object[][]>());
            return;
        }

        List<Long> parentIds = parentTypeContext.ids;
        int nParents = parentIds.size();

        // Linear search of the parent's ids. Example: parent ids [10, 20, 30], data holding 1
        // group, parentId 30 gives position 2, so groups 1 and 2 are added and rows points to
        // group 2.
        for (int iParent = 0; iParent < nParents; iParent++)
            if (parentIds.get(iParent).equals(parentId)) {
                if (iParent < data.size())
                    rows = data.get(iParent);
                else {
                    for (int i = data.size(); i <= iParent; i++) {
                        data.add(rows = new ArrayList<Object[][]>());
                    }
                }
                return;
            }

        // A parent id absent from the parent context always throws.
        assertParentNotFound(parentId);
    }

    private static void assertParentNotFound(long parentId) {
        throw new RuntimeException("Parent id [" + parentId + "] not found");
    }

    private Object[][] setIndex(Object[][] row)
    {
        // Stores the running index in the reserved last column and then advances it.
        row[0][row[0].length - 1] = iRow++;
        return row;
    }

    /**
     * Points a type binding at the context that holds its columns, with iSrc choosing the column
     * source: 0 for the type itself, join index plus one for a joined type.
     */
    public static final class TypeContextRef
    {
        public final DBTypeContext typeContext;
        public final int iSrc;

        TypeContextRef(DBTypeContext typeContext)
        {
            this.typeContext = typeContext;
            this.iSrc = 0;
        }

        TypeContextRef(DBTypeContext typeContext, int iSrc)
        {
            this.typeContext = typeContext;
            this.iSrc = iSrc;
        }
    }

    public int getNColSrcs()
    {
        return (typeBinding.joinTypeBindings == null) ? 1 : typeBinding.joinTypeBindings.length + 1;
    }
}
