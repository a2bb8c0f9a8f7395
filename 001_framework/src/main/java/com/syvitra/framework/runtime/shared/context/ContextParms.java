/*
 * Records which entries of a fixed parameter array get read during a tracked span. initUsed opens
 * a fresh record, useParm copies an entry into it unless tracking is suspended or ended, and
 * endUsed drops the record. isUsed is reset only by initUsed.
 */
package com.syvitra.framework.runtime.shared.context;

/**
 * Context parameters and their use.
 */
public class ContextParms
{
    private Object[] allParms;
    private Object[] usedParms;
    private boolean isUsed;
    private int nParms;
    private boolean isSuspended;

    public ContextParms(Object[] parms)
    {
        allParms = parms;
        nParms = parms.length;
    }

    public boolean isUsed()
    {
        return isUsed;
    }

    public void initUsed()
    {
        usedParms = new Object[nParms];
        isSuspended = isUsed = false;
    }

    public void suspendUsed()
    {
        isSuspended = true;
    }

    public void resumeUsed()
    {
        isSuspended = false;
    }
    
    public void endUsed()
    {
        usedParms = null;
    }
    
    public void useParm(int index)
    {
        if(usedParms != null && !isSuspended)
        {
            usedParms[index] = allParms[index];
            isUsed = true;
        }
    }

    public Object[] getUsed()
    {
        return usedParms;
    }

    /**
     * A null entry in parms matches anything. For example, [null, 7] matches stored [3, 7] but [4,
     * 7] does not. parms must have at least nParms entries.
     */
    public boolean check(Object[] parms)
    {
        for(int i = 0; i < nParms; i++)
            if(!(parms[i] == null || parms[i].equals(allParms[i])))
               return false;
        return true;
    }
}
