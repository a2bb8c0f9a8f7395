/*
 * Inserts extra rows for Date fill-key values missing from a key-ordered query result, bounded by
 * a min/max range taken from query parameters. Callers first pass parameter values through
 * setRangeEndValue, then call add once per fill key with that key's row range in the source list,
 * and finally once with isEnd set. The first add resolves the range; each later add emits, for
 * every interval step in the gap, clones of one key's rows with the key column replaced and marked
 * as filled, plus the new key's own rows. State between calls lives in prevFillKeyDetails.
 */
package com.syvitra.framework.service.sqltojson;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.runtime.util.CalendarUtil;
import com.syvitra.framework.service.binding.ConverterHelper;
import com.syvitra.framework.service.util.DateIntervalUtil;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;

/**
 * Adds filled rows for missing fill key values.
 */
public class SQLToJSONConverterFill
{
    private static final String FQCN = SQLToJSONConverterFill.class.getName();

    /**
     * Used only to tag log messages; -1 leaves the tag out.
     */
    private int iIncluded;

    public SQLToJSONBindingFill fillBinding;
    
    /**
     * Row value holder used to map raw range parameters through the fill key's getter extension.
     */
    private SQLToJSONConverter.Type type;
    
    /**
     * Min fill key value and exclusive flag as defined in the query.
     */
    private Object minFillKeyValue;
    private boolean isMinFillKeyValueExclusive;
    
    /**
     * Max fill key value and exclusive flag as defined in the query.
     */
    private Object maxFillKeyValue;
    private boolean isMaxFillKeyValueExclusive;
    
    /**
     * The details of the last non-filled fill key and its row range - this is the next starting point for fill. 
     */
    private SQLToJSONExecutor.FillDetails prevFillKeyDetails;

    /**
     * Whether this group is a fill key target group.
     */
    private boolean isFillKey;

    /**
     * Whether fill key is Date (or Time).
     */
    public boolean isDate;
    
    public SQLToJSONConverterFill(int iIncluded, SQLToJSONConverter.Type type, SQLToJSONBindingFill fillBinding, boolean isRON)
    {
        this.iIncluded = iIncluded;
        this.type = type;
        this.fillBinding = fillBinding;
        // Only an exact java.util.Date attribute type enables filling; fill throws for any other
        // type.
        this.isDate = fillBinding.fillKeyAttrJavaType == Date.class;
        if (SQLToJSONExecutor.IS_LOG_BINDING && fillBinding != null)
        {
            MessageController.log(FQCN, 1010L, fillBinding.toString(), 10);
        }
    }

    /**
     * Add data and perform Fill if necessary for the new DB fill key.
     */
    protected void add(SQLToJSONExecutor.FillDetails fillKeyDetails, List<SQLToJSONExecutor.CachedRow> srcRows, List<SQLToJSONExecutor.CachedRow> resultRows, boolean isEnd)
    {
        // An end call before any key was seen has nothing to fill from, so nothing is emitted and
        // the range is never resolved.
        if (isEnd && this.prevFillKeyDetails == null)
        {
            // no-op
            return;
        }
        if (this.fillBinding.isFillDesc)
        {
            doAddDesc(fillKeyDetails, srcRows, resultRows, isEnd);
        }
        else
        {
            doAddAsc(fillKeyDetails, srcRows, resultRows, isEnd);
        }
    }

    /**
     * Ascending: the first key only resolves the range, and each later key fills the gap after the
     * previous key using copies of the previous key's rows. The end call fills up to the max and
     * then resets.
     */
    protected void doAddAsc(SQLToJSONExecutor.FillDetails fillKeyDetails, List<SQLToJSONExecutor.CachedRow> srcRows, List<SQLToJSONExecutor.CachedRow> resultRows, boolean isEnd)
    {
        if (this.prevFillKeyDetails == null)
        {
            init();
        }
        else
        {
            fill(fillKeyDetails, srcRows, resultRows, isEnd);
        }

        if (isEnd)
        {
            clear();
        }
        else
        {
            // Originals go in after the gap rows so output stays in key order; setPrev then
            // records this key, one step advanced, as the next fill start.
            addOriginal(fillKeyDetails, srcRows, resultRows);
            setPrev(fillKeyDetails);
        }
    }

    /**
     * Descending: gap rows come before the current key's originals and are copies of the current
     * key's rows, and the first key is preceded by fill from the max down. An end call only resets
     * state, so nothing is filled below the last key.
     */
    protected void doAddDesc(SQLToJSONExecutor.FillDetails fillKeyDetails, List<SQLToJSONExecutor.CachedRow> srcRows, List<SQLToJSONExecutor.CachedRow> resultRows, boolean isEnd)
    {
        if (this.prevFillKeyDetails == null)
        {
            init();
        }
            
        if (isEnd)
        {
            clear(); 
        }
        else
        {
            // NB: fill before adding the original rows
            SQLToJSONExecutor.FillDetails lastFillKeyDetails = this.prevFillKeyDetails;
            // setPrev takes the current row range; the next line puts back the previous key's
            // advanced value (null for the first key), so fill starts where the last key stopped
            // but clones the current key's rows.
            setPrev(fillKeyDetails);
            this.prevFillKeyDetails.fillKeyValue = lastFillKeyDetails != null ? lastFillKeyDetails.fillKeyValue : null;
            fill(fillKeyDetails, srcRows, resultRows, isEnd);
            addOriginal(fillKeyDetails, srcRows, resultRows);
            // Reset to the current key, advanced one step, for the next call.
            setPrev(fillKeyDetails);
        }
    }

    /**
     * Called when there is no previous fill key yet. 
     */
    private void init()
    {
        setUseFillRangeValues();
    }

    /**
     * Called at the end of the rows.
     */
    private void clear()
    {
        this.prevFillKeyDetails = null;
    }

    /**
     * Add filled rows.
     */
    private void fill(SQLToJSONExecutor.FillDetails fillKeyDetails, List<SQLToJSONExecutor.CachedRow> srcRows, List<SQLToJSONExecutor.CachedRow> resultRows, boolean isEnd)
    {
        if (this.isDate)
        {
            // Cloned so advancing the key inside the loop leaves the stored previous details
            // unchanged.
            SQLToJSONExecutor.FillDetails prevFillKeyDetails = (SQLToJSONExecutor.FillDetails)this.prevFillKeyDetails.clone();
            Date date = getFromDate();
            Date toDate = getToDate(fillKeyDetails, isEnd);
            // Example, daily ascending: previous key Jan 1 is stored as Jan 2; for new key Jan 4
            // the loop emits Jan 2 and Jan 3 and stops at Jan 4.
            while (isFill(date, toDate))
            {
                prevFillKeyDetails.fillKeyValue = new java.sql.Date(date.getTime());
                if (SQLToJSONExecutor.IS_LOG_ROW)
                {
                    MessageController.log(FQCN, 1003L,
                        "FILL " + (this.iIncluded != -1 ? "(" + this.iIncluded + ")" : "") + ": KEY " + prevFillKeyDetails.fillKeyValue, 10);
                } 
                doAdd(prevFillKeyDetails, srcRows, resultRows, true);
                
                date = getNextDate(date); 
            }
        }
        else
        {
            throw new UnsupportedOperationException("Fill is supported for Date type only");
        }
    }

    private Date getNextDate(Date date)
    {
        return this.fillBinding.fillInterval.getNextDate(date, this.fillBinding.isFillDesc);
    }

    private Date getFromDate()
    {
        return this.fillBinding.isFillDesc ? getFromDateDesc() : getFromDateAsc();
    }
    
    private Date getToDate(SQLToJSONExecutor.FillDetails fillKeyDetails, boolean isEnd)
    {
        return this.fillBinding.isFillDesc ? getToDateDesc(fillKeyDetails, isEnd) : getToDateAsc(fillKeyDetails, isEnd);
    }
    
    private boolean isFill(Date date, Date toDate)
    {
        // Continues while date lies before toDate, or after it when descending.
        return this.fillBinding.isFillDesc ? DateIntervalUtil.after(date, toDate) : DateIntervalUtil.after(toDate, date);
    }
    
    /**
     * Starts at the stored previous key unless the range min lies after it; then it starts at the
     * min, a day later when exclusive. Example: min Jan 5 exclusive and stored Jan 2 give Jan 6.
     */
    private Date getFromDateAsc()
    {
        return
            this.minFillKeyValue != null &&
            (this.prevFillKeyDetails == null || DateIntervalUtil.after((Date)this.minFillKeyValue, (Date)this.prevFillKeyDetails.fillKeyValue)) ?
                (this.isMinFillKeyValueExclusive ? DateUtils.addDays(getUseFromDate(), 1) : getUseFromDate()) :
                (Date)this.prevFillKeyDetails.fillKeyValue;
    }

    /**
     * With no previous key, or one above the max, filling starts at the max (a day earlier when
     * exclusive); otherwise it starts at the stored previous key.
     */
    private Date getFromDateDesc()
    {
        return
            this.maxFillKeyValue != null &&
            (this.prevFillKeyDetails.fillKeyValue == null || DateIntervalUtil.after((Date)this.prevFillKeyDetails.fillKeyValue, (Date)this.maxFillKeyValue)) ?
                (this.isMaxFillKeyValueExclusive ? DateUtils.addDays(getUseFromDate(), -1) : getUseFromDate()) :
                (Date)this.prevFillKeyDetails.fillKeyValue;
    }

    /**
     * At the end the bound is the max, or the day after an inclusive max so that the max itself is
     * filled; otherwise it is the new key, clamped to the max.
     */
    private Date getToDateAsc(SQLToJSONExecutor.FillDetails fillKeyDetails, boolean isEnd)
    {
        return
            isEnd ?
                (this.isMaxFillKeyValueExclusive ? (Date)this.maxFillKeyValue : DateUtils.addDays((Date)this.maxFillKeyValue, 1)) :
                getUseToDate(fillKeyDetails);
    }
    
    /**
     * Descending counterpart, bounded by the min instead.
     */
    private Date getToDateDesc(SQLToJSONExecutor.FillDetails fillKeyDetails, boolean isEnd)
    {
        return
            isEnd ?
                (this.isMinFillKeyValueExclusive ? (Date)this.minFillKeyValue : DateUtils.addDays((Date)this.minFillKeyValue, -1)) :
                getUseToDate(fillKeyDetails);
    }

    /**
     * Original rows are added only for a Date key inside the min/max range; keys outside it are
     * left out of the result.
     */
    private void addOriginal(SQLToJSONExecutor.FillDetails fillKeyDetails, List<SQLToJSONExecutor.CachedRow> srcRows, List<SQLToJSONExecutor.CachedRow> resultRows)
    {
        Object fillKeyValue = fillKeyDetails.fillKeyValue;
        if (this.isDate &&
            fillKeyValue != null &&
            checkFillKeyLowerLimit((Date)fillKeyValue) &&
            checkFillKeyUpperLimitBefore((Date)fillKeyValue))
        {
            if (SQLToJSONExecutor.IS_LOG_ROW)
            {
                MessageController.log(FQCN, 1001L,
                    "FILL " + (this.iIncluded != -1 ? "(" + this.iIncluded + ")" : "") + ": ADD ORIGINAL KEY " + fillKeyValue, 10);
            } 
            doAdd(fillKeyDetails, srcRows, resultRows, false);
        }
    }

    private void doAdd(SQLToJSONExecutor.FillDetails fillKeyDetails, List<SQLToJSONExecutor.CachedRow> srcRows, List<SQLToJSONExecutor.CachedRow> resultRows, boolean isFill)
    {
        // The row range is inclusive at both ends; each row is cloned so one source row can be
        // emitted for several keys.
        for (int i = fillKeyDetails.iFromRow, iTo = fillKeyDetails.iToRow; i <= iTo; i++)
        {
            SQLToJSONExecutor.CachedRow resultRow = (SQLToJSONExecutor.CachedRow)srcRows.get(i).clone();
            // The key column gets the emitted value: a generated date for filled rows, the key
            // itself for originals.
            resultRow.values[this.fillBinding.fillKeyBinding.iCol] = fillKeyDetails.fillKeyValue;
            if (isFill)
            {
                resultRow.isFilled = true;
                resultRow.clearIsRunningCols();
            }
            if (SQLToJSONExecutor.IS_LOG_ROW)
            {
                MessageController.log(FQCN, 1002L, (isFill ? "FILL" : "ORIG") + " ROW " + resultRow, 10);
            }
            resultRows.add(resultRow);
        }
    }

    /**
     * Stores a copy of the given fill key details, advanced to the next date for Date fill keys.
     */
    private void setPrev(SQLToJSONExecutor.FillDetails fillKeyDetails)
    {
        // The clone keeps the row range fixed while fillKeyValue is rewritten below and in
        // doAddDesc.
        this.prevFillKeyDetails = (SQLToJSONExecutor.FillDetails)fillKeyDetails.clone();
        if (this.isDate)
        {
            // Stored one interval step past the key so the next fill starts just after it instead
            // of repeating it.
            this.prevFillKeyDetails.fillKeyValue = this.fillBinding.fillInterval.getNextDate((Date)this.prevFillKeyDetails.fillKeyValue, this.fillBinding.isFillDesc);
        }

        if (SQLToJSONExecutor.IS_LOG_ROW)
        {
            MessageController.log(FQCN, 1002L,
                "FILL " + (this.iIncluded != -1 ? "(" + this.iIncluded + ")" : "") + ": SET PREV KEY " + this.prevFillKeyDetails.fillKeyValue, 10);
        }
    }
    
    /**
     * True when no min is set, or the value is above the min, or equal to an inclusive min.
     */
    private boolean checkFillKeyLowerLimit(Date fillKeyValue)
    {
        return this.minFillKeyValue == null ||
            DateIntervalUtil.after(fillKeyValue, (Date)this.minFillKeyValue) ||
                (!this.isMinFillKeyValueExclusive && DateIntervalUtil.equals(fillKeyValue, (Date)this.minFillKeyValue));
    }
    
    /**
     * True when no max is set, or the value is below the max, or equal to an inclusive max.
     */
    private boolean checkFillKeyUpperLimitBefore(Date fillKeyValue)
    {
        return this.maxFillKeyValue == null ||
            DateIntervalUtil.after((Date)this.maxFillKeyValue, fillKeyValue) ||
                (!this.isMaxFillKeyValueExclusive && DateIntervalUtil.equals(fillKeyValue, (Date)this.maxFillKeyValue));
    }
    
    /**
     * True when no max is set, or the value is above the max, or equal to an inclusive max; used
     * to clamp descending starts.
     */
    private boolean checkFillKeyUpperLimitAfter(Date fillKeyValue)
    {
        return this.maxFillKeyValue == null ||
            DateIntervalUtil.after(fillKeyValue, (Date)this.maxFillKeyValue) ||
                (!this.isMaxFillKeyValueExclusive && DateIntervalUtil.equals(fillKeyValue, (Date)this.maxFillKeyValue));
    }
    
    private Date getUseFromDate()
    {
        return this.fillBinding.isFillDesc ? getUseFromDateDesc() : getUseFromDateAsc();
    }

    /**
     * Raises a stored previous key that falls below the range up to the min.
     */
    private Date getUseFromDateAsc()
    {
        return
            checkFillKeyLowerLimit((Date)this.prevFillKeyDetails.fillKeyValue) ?
                (Date)this.prevFillKeyDetails.fillKeyValue : 
                (Date)this.minFillKeyValue;
    }
    
    /**
     * Uses the max when there is no previous key or it sits at or above the max, else the previous
     * key.
     */
    private Date getUseFromDateDesc()
    {
        return
            this.prevFillKeyDetails.fillKeyValue == null || checkFillKeyUpperLimitAfter((Date)this.prevFillKeyDetails.fillKeyValue) ?
                (Date)this.maxFillKeyValue :
                (Date)this.prevFillKeyDetails.fillKeyValue;
    }

    private Date getUseToDate(SQLToJSONExecutor.FillDetails fillKeyDetails)
    {
        return this.fillBinding.isFillDesc ?
            getUseToDateDesc(fillKeyDetails.fillKeyValue) :
            getUseToDateAsc(fillKeyDetails.fillKeyValue);
    }

    private Date getUseToDateAsc(Object fillKeyValue)
    {
        return
            checkFillKeyUpperLimitBefore((Date)fillKeyValue) ?
                (Date)fillKeyValue : 
                (Date)this.maxFillKeyValue;
    }
    
    /**
     * Keys below the min are replaced by the min.
     */
    private Date getUseToDateDesc(Object fillKeyValue)
    {
        return
            checkFillKeyLowerLimit((Date)fillKeyValue) ?
                (Date)fillKeyValue : 
                (Date)this.minFillKeyValue;
    }
    
    /**
     * Resolves the fill range end values; a missing Date max defaults to the current date.
     */
    private void setUseFillRangeValues()
    {
        // Raw parameter values are mapped into the key attribute's value space before any
        // comparison uses them.
        this.minFillKeyValue = getUseFillRangeEndValue(this.minFillKeyValue);
        this.maxFillKeyValue = getUseFillRangeEndValue(this.maxFillKeyValue);
        if (this.maxFillKeyValue == null && this.isDate)
        {
            // With no max parameter, ascending end fill runs up to the current date and descending
            // fill starts from it.
            this.maxFillKeyValue = CalendarUtil.getCurrentDate();
        }
    }

    private Object getUseFillRangeEndValue(Object fillKeyValue)
    {
        if (fillKeyValue == null)
        {
            return null;
        }
        
        // The raw value is handed to setDerivedArgValue before the extension getter is called, so
        // the getter sees it.
        if (this.fillBinding.fillAttrExtBinding != null && this.fillBinding.fillDerivedArgBinding != null)
        {
            SQLToJSONExecutor.setDerivedArgValue(this.type, this.fillBinding.fillDerivedArgBinding, fillKeyValue, 0);
        }
        return this.fillBinding.fillAttrExtBinding != null ? this.type.doGetValueExt(this.fillBinding.fillAttrExtBinding) : fillKeyValue;
    }
    
    public void isFillKey(boolean isFillKey)
    {
        this.isFillKey = isFillKey;
    }
    
    public boolean isFillKey()
    {
        return this.isFillKey;
    }
    
    /**
     * One parameter may set the min, the max or both, depending on the parameter indices recorded
     * in the binding.
     */
    public void setRangeEndValue(int iParam, Object value, Method parser)
    {
        value = getUseValue(parser, value);
        setMinFillKeyValue(iParam, value);
        setMaxFillKeyValue(iParam, value);
    }
    
    public Object getUseValue(Method parser, Object value)
    {
        if (!this.isDate)
        {
            return value;
        }
        // Date keys accept a Long passed with a parser named getTimeInSecExt, or a String; both go
        // through ConverterHelper.getDate, and any other value is returned unchanged.
        return parser != null && parser.getName() == "getTimeInSecExt" && value.getClass() == Long.class ?
            ConverterHelper.getDate((Long)value) :
                value instanceof String ? ConverterHelper.getDate((String)value) : value;  
    }
    
    private void setMinFillKeyValue(int iParam, Object value)
    {
        if (this.fillBinding.fillMinParameterIndex != null && iParam == this.fillBinding.fillMinParameterIndex)
        {
            // The interval's getLimit adjusts the bound, which is stored together with the
            // binding's exclusive flag.
            this.minFillKeyValue = this.isDate ? this.fillBinding.fillInterval.getLimit((Date)value, false) : value;
            this.isMinFillKeyValueExclusive = this.fillBinding.isFillMinExclusive;
        }
    }
    
    private void setMaxFillKeyValue(int iParam, Object value)
    {
        if (this.fillBinding.fillMaxParameterIndex != null && iParam == this.fillBinding.fillMaxParameterIndex)
        {
            // Same handling as the min, keyed on the max parameter index.
            this.maxFillKeyValue = this.isDate ? this.fillBinding.fillInterval.getLimit((Date)value, false) : value;
            this.isMaxFillKeyValueExclusive = this.fillBinding.isFillMaxExclusive;
        }
    }
}
