/*
 * Routes query and DAPI requests to one of two engines: a SQL-to-JSON processor, or a binding tree
 * that is built from the query and converted inside a transactional Context. The process overloads
 * narrow down step by step. The string entry points set the build and execute flags. The central
 * Object-returning overload turns a DAPI or an emulator into a concrete query and parameters, then
 * either hands off to SQLToJSONProcessor or takes the JSONObject path, which splits
 * comma-separated compound queries and runs each entry through doProcess. The getCall overloads
 * get a RootBuilder.Call from a shared binding cache or build one through BuildManager, and
 * execute converts it, commits or rolls back, and may return an upsert summary instead. Public
 * static flags, shared by every caller, switch logging, timing, persistence and SQL-to-JSON
 * routing at runtime.
 */
package com.syvitra.framework.service.process;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.FileUtil;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.custom.Variant;
import com.syvitra.framework.runtime.shared.context.UpdateContext;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.BuildManager;
import com.syvitra.framework.service.build.builder.RootBuilder;
import com.syvitra.framework.service.cache.QueryBindingCache;
import com.syvitra.framework.service.dapi.DAPI;
import com.syvitra.framework.service.dapi.DAPIBuilder;
import com.syvitra.framework.service.dapi.DAPIEmulator;
import com.syvitra.framework.service.dapi.DAPILibrary;
import com.syvitra.framework.service.dapi.DAPIManager;
import com.syvitra.framework.service.sqltojson.SQLToJSONProcessor;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public abstract class Processor
{
    /**
     * One cache of built bindings for the whole process, keyed by query text and variant index. It
     * is filled in getCall and read in getCallWithCachedBinding.
     */
    private static final QueryBindingCache<Binding> QUERY_BINDING_CACHE = QueryBindingCache.getInstance(Binding.class);
                                                                         
    /**
     * These flags are public, static and mutable, so a change made by any caller affects every
     * later request in the JVM.
     */
    public static boolean IS_LOG_RESULT   = false;
    public static boolean IS_LOG          = false;
    public static boolean IS_LOG_TIME     = false;
    /**
     * When set, execute calls context.rollback() before postAudit and commit.
     */
    public static boolean IS_NOT_PERSIST  = false;
    /**
     * Global switch read by isSQLToJSON(); it sends read-only requests (neither create nor update)
     * to SQLToJSONProcessor.
     */
    public static boolean IS_SQL_TOJSON   = true;
    /**
     * Default for isSdmRequired. isUseSdmRequired overrides it to false for relative paths with
     * the literal prefix checked there.
     */
    public static boolean IS_SDM_REQUIRED = true;
    /**
     * Only affects processFromFile: when false, a bad-argument error prints just its message line.
     */
    public static boolean IS_BAD_REQUEST_PRINT_STACK = false;
    /**
     * Threshold in milliseconds for the slow-execute log in execute; 0 or less turns that check
     * off.
     */
    public static int     LOG_TIME_EXT_THRESHOLD     = 0;
    
    private static final String FQCN = Processor.class.getName();
    
    /**
     * String entry point. A non-null query means build mode, where the text itself is compiled;
     * otherwise uriSubPathName names a DAPI and params supply its arguments. It always executes,
     * and the result style is reduced to a positional flag.
     */
    public static String process
    (
        String  uriSubPathName, 
        String  query, 
        MultivaluedMap<String, String> params,
        String[] useDirPathNames, 
        boolean isUpdate, 
        boolean isCreate, 
        RootBuilder.ResultStyle resultStyle,
        int indent,
        boolean isSuppressLogResult
    )
    {
        // In build mode the path and request params are dropped, so the query text alone drives
        // the build.
        boolean isBuild     = (query != null);
        String  filePathName;
        
        if(isBuild)
        {
            filePathName = null;
            params       = null;
        }
        else
        {
            filePathName = uriSubPathName;
        }
        
        // Passes isSQLToJSON false here, but the central overload still routes read-only requests
        // to SQL-to-JSON whenever IS_SQL_TOJSON is set.
        return (String)process
        (
            filePathName,
            query,
            params, 
            useDirPathNames,
            isBuild, 
            isUpdate, 
            isCreate, 
            true,         // isExecute
            isPositionalResult(resultStyle),
            IS_SDM_REQUIRED,             
            false,     
            indent,
            isSuppressLogResult
        );
    }
    
    /**
     * Loads query text from the DAPI library file for name and runs it in build mode with explicit
     * SDM and positional choices. It returns null instead of throwing on any failure.
     */
    public static String processFromFile
    (
        String  name, 
        boolean isUpdate, 
        boolean isCreate,
        boolean isSdmRequired, 
        boolean isPositional, 
        String[] useDirPathNames
    )
    {
        try
        {
            // The resolved file path also serves as pathName, which is used for error names and
            // logging.
            String filePathName = DAPILibrary.getPathName(name);
            String query        = FileUtil.readFileAsString(filePathName);
            
            return (String)process
            (
                filePathName,
                query,
                null, 
                useDirPathNames, 
                true,  // isBuild
                isUpdate, 
                isCreate, 
                true, 
                isPositional,
                isSdmRequired,                
                false, // isSQLToJSON
                0,
                false
            );
        }
        catch(IllegalArgumentException e)
        {
            // Bad-argument errors are treated as expected input problems: message only, unless the
            // stack flag is on. Other exceptions always print their stack.
            if(IS_BAD_REQUEST_PRINT_STACK)
            {
                e.printStackTrace();
            }
            System.out.println("ERROR " + e.getMessage());
        }          
        catch(Exception e)
        {
            e.printStackTrace();            
        }
        return null;
    }    
        
    /**
     * Convenience overload with no DAPI object and no pre-built parameter array, so the central
     * overload resolves both itself.
     */
    public static Object process
    (
        String  pathName, 
        String  query, 
        MultivaluedMap<String, String> params,
        String[] useDirPathNames, 
        boolean isBuild, 
        boolean isUpdate, 
        boolean isCreate, 
        boolean isExecute,
        boolean isPositional, 
        boolean isSdmRequired, 
        boolean isSQLToJSON, 
        int     indent, 
        boolean isSuppressLogResult
    )
    {
        return process
        (
            null, 
            pathName, 
            query, 
            params, 
            null,
            useDirPathNames, 
            isBuild, 
            isUpdate, 
            isCreate, 
            isExecute,
            isPositional, 
            isSdmRequired, 
            isSQLToJSON, 
            indent, 
            isSuppressLogResult
        );
    }
    
    /**
     * Central dispatcher. It returns a String or a SQL-to-JSON result object. When an emulator or
     * a DAPI is used, query and useParams are replaced before routing. Every exception is rethrown
     * unchanged.
     */
    public static Object process
    (
        DAPI dapi,
        String  pathName, 
        String  query, 
        MultivaluedMap<String, String> params,
        Object[][] useParams,
        String[] useDirPathNames, 
        boolean isBuild, 
        boolean isUpdate, 
        boolean isCreate, 
        boolean isExecute,
        boolean isPositional, 
        boolean isSdmRequired, 
        boolean isSQLToJSON, 
        int     indent, 
        boolean isSuppressLogResult
    )
    {
        // Start time for the total-time print in the finally block, which runs on success and on
        // failure.
        long t = System.currentTimeMillis();
        try
        {      
            log(pathName, query, params, isBuild, false);
            
            // Variant index is taken from the current context once, then passed to every later
            // build, cache and execute step so they all use the same variant.
            Integer iVariant = Variant.getContextVariantIndex();
            
            // An emulator is only tried for raw query text with no DAPI supplied. If
            // getDapiEmulator returns null, the query is treated as ordinary text.
            DAPIEmulator dapiEmulator 
                = dapi == null && query != null ? DAPIEmulator.getDapiEmulator(query, isSdmRequired, iVariant, isSQLToJSON) : null;
            
            // Resolution runs only when executing and there is something to resolve: a named DAPI
            // (query null) or an emulated query. Raw text without an emulator, or any non-execute
            // request, keeps its query as given.
            if  (
                    isExecute
                    &&
                    (
                        query == null 
                        ||
                        dapiEmulator != null 
                    )
                )
            {
                // The emulator supplies both the bound parameters and the query text that is
                // actually run, overriding the caller's useParams.
                if(dapiEmulator != null)
                {   
                    useParams = dapiEmulator.getParams();
                    query     = dapiEmulator.getUseQuery();                    
                }
                else
                {
                    // A caller-supplied DAPI is used as is. Otherwise the path is looked up in
                    // each directory in order, and a miss is reported as a bad argument naming the
                    // path.
                    if(dapi == null)
                    {
                        dapi = getDapi(pathName, useDirPathNames);
                        
                        if(dapi == null)
                        {                         
                            throw new IllegalArgumentException("DAPI [" + pathName + "] not found");
                        }
                    }
                    // Caller-supplied parameters take priority. Only when they are null does
                    // BuildManager derive them from the path and request params, and the DAPI then
                    // produces its query from them.
                    useParams = useParams != null ? useParams : BuildManager.getParams(pathName, params, useDirPathNames, null);
                    query     = dapi.getQuery(useParams);
                }
            }
            
            // Either the explicit flag or the global read-only rule sends the request to
            // SQL-to-JSON, with the resolved DAPI, emulator and parameters.
            if(isSQLToJSON || isSQLToJSON(isCreate, isUpdate))
            {            
                Object result = SQLToJSONProcessor.processSQLToJSON(query, pathName, useDirPathNames, dapi, dapiEmulator,
                                                           useParams, isPositional, isSdmRequired, iVariant, isExecute,
                                                           isSuppressLogResult, false);
                // Only String results are reformatted. With indent 2, a compact JSON string is
                // parsed and printed again with two-space indentation; non-string results and
                // indent 0 pass through unchanged.
                return indent > 0 && result instanceof String ? JSONSerializer.toJSON(result).toString(indent) : result;
            }
            // Binding path: the request goes through the JSONObject pipeline and comes back as
            // indented text.
            return process
                   (
                       query, 
                       params,                        
                       pathName,
                       useDirPathNames, 
                       isBuild, 
                       isUpdate, 
                       isCreate, 
                       isPositional,  
                       isSdmRequired, 
                       iVariant, 
                       indent, 
                       isSuppressLogResult
                   );
        }
        catch(IllegalArgumentException e)
        {
            throw e;
        }
        catch(Throwable e)
        {
            throw e;
        }
        finally
        {
            // Timing goes to standard output and needs both IS_LOG and IS_LOG_TIME.
            if(IS_LOG && IS_LOG_TIME)
            {
                System.out.println("Time = " + (System.currentTimeMillis() - t));
            }
        }
    }
    
    /**
     * Adapter from the central dispatcher to the JSONObject pipeline. It recomputes the read-only
     * SQL-to-JSON flag, turns the positional flag back into a ResultStyle, and serializes the
     * result.
     */
    private static String process
    (
        String  query, 
        MultivaluedMap<String, String> params, 
        String pathName, 
        String[] useDirPathNames, 
        boolean isBuild, 
        boolean isUpdate, 
        boolean isCreate, 
        boolean isPositional,
        boolean isSdmRequired, 
        Integer iVariant, 
        int     indent, 
        boolean isSuppressLogResult
    )
    {
        // Recomputed here because the Object overload's explicit isSQLToJSON argument is not
        // passed down.
        boolean isSQLToJSON = isSQLToJSON(isCreate, isUpdate);
            
        JSONObject result = process
        (
            query, 
            params, 
            pathName, 
            useDirPathNames, 
            isBuild, 
            isSdmRequired, 
            iVariant, 
            isUpdate, 
            isCreate, 
            isSQLToJSON, 
            isSQLToJSON || isPositional, // the binding cache doesn't key the style
            isPositional ? RootBuilder.ResultStyle.POSITIONAL : null,
            isSuppressLogResult
         );                
        // A null pipeline result becomes "{}", so callers always get valid JSON text.
        if(result == null)
        {
            result = new JSONObject();
        }
        return result.toString(indent);
    }
    
    /**
     * Chooses between single and compound execution. A null query means a DAPI request addressed
     * by pathName, which skips the compound and rollup checks.
     */
    public static JSONObject process
    (
        String                         query, 
        MultivaluedMap<String, String> params, 
        String                         pathName, 
        String[]                       useDirPathNames, 
        boolean                        isBuild, 
        boolean                        isSdmRequired, 
        Integer                        iVariant, 
        boolean                        isUpdate, 
        boolean                        isCreate, 
        boolean                        isSQLToJSON,
        boolean                        isNotCache,
        RootBuilder.ResultStyle        resultStyle, 
        boolean                        isSuppressLogResult
    )
    {
        if(query == null)
        {
            return doProcess
            (
                query, 
                params, 
                pathName, 
                useDirPathNames, 
                isBuild, 
                isSdmRequired, 
                iVariant, 
                isUpdate, 
                isCreate, 
                isSQLToJSON,
                isNotCache,
                resultStyle, 
                isSuppressLogResult
            );
            
        }
        // Case-insensitive substring test, so a query containing "rollup" anywhere, even inside a
        // name, is rejected when a positional result is requested.
        if(isPositionalResult(resultStyle) && query.toUpperCase().contains("ROLLUP"))
        {
            throw new IllegalArgumentException(getName(pathName, query) + ": " + query + " - Positional result isn't allowed for rollup queries");
        }
        
        // Any comma makes a compound query. For example "a: q1, q2" gives two entries, while "q1"
        // gives one and goes straight to doProcess.
        String[] entries = query.split(",");
        
        return  entries.length == 1
                ?
                doProcess
                (
                    query, 
                    params, 
                    pathName, 
                    useDirPathNames, 
                    isBuild, 
                    isSdmRequired, 
                    iVariant, 
                    isUpdate, 
                    isCreate, 
                    isSQLToJSON,
                    isNotCache,
                    resultStyle, 
                    isSuppressLogResult
                )
                :
                processCompound
                (
                    entries, 
                    query, 
                    params, 
                    pathName, 
                    useDirPathNames, 
                    isBuild, 
                    isSdmRequired, 
                    iVariant, 
                    isUpdate, 
                    isCreate, 
                    isNotCache,
                    isSQLToJSON,
                    resultStyle, 
                    isSuppressLogResult
                );
    }
    
    /**
     * Runs each comma-separated entry with the same flags and combines the results into one
     * object. Entries run in order, so for unnamed entries a later result is summed onto keys
     * already present.
     */
    private static JSONObject processCompound
    (
        String[]                       entries, 
        String                         query, 
        MultivaluedMap<String, String> params, 
        String                         pathName, 
        String[]                       useDirPathNames, 
        boolean                        isBuild, 
        boolean                        isSdmRequired, 
        Integer                        iVariant, 
        boolean                        isUpdate, 
        boolean                        isCreate, 
        boolean                        isNotCache,
        boolean                        isSQLToJSON,
        RootBuilder.ResultStyle        resultStyle, 
        boolean                        isSuppressLogResult
    )
    {
        JSONObject result = new JSONObject();

        // Entries are not trimmed unless they carry a name prefix.
        for(String entry : entries)
        {            
            String name           = null;
            // Text before the first colon is the result name. In "totals: q1", name is "totals"
            // and "q1" is run; a later colon in the entry stays part of the query.
            int    iColon         = entry.indexOf(":");
            
            if(iColon != -1)
            {
                name = entry.substring(0, iColon).trim();
                entry = entry.substring(iColon + 1).trim(); 
            }
            JSONObject entryResult = doProcess
            (
                entry, 
                params, 
                pathName, 
                useDirPathNames, 
                isBuild, 
                isSdmRequired, 
                iVariant, 
                isUpdate, 
                isCreate, 
                isSQLToJSON,
                isNotCache,
                resultStyle, 
                isSuppressLogResult
            );
            // A named entry is stored whole under its name, replacing any earlier entry with the
            // same name.
            if(name != null) 
            {
                result.put(name, entryResult);
            }
            else
            {
                // For unnamed entries, each key is merged through Binding.sum with the value
                // already in result (null for a new key), so two unnamed entries that both return
                // key x are combined into one x.
                for(Object key : entryResult.keySet())
                {
                    result.put(key, Binding.sum(entryResult.get(key), result.get(key)));
                }
            }
        }
       // Logs the merged object only, not each entry's result.
       if(IS_LOG_RESULT) 
       {
           MessageController.log(FQCN, 1007, "COMPOUND RESULT " + result.toString(), 10);
       }
        
        return result;
    }
    
    /**
     * Picks how the Call is obtained and then executes it. Build mode compiles the query text with
     * no DAPI, no parameters and isExecute false. Otherwise BuildManager resolves the Call by
     * pathName and request params.
     */
    public static JSONObject doProcess
    (
        String                         query, 
        MultivaluedMap<String, String> params, 
        String                         pathName, 
        String[]                       useDirPathNames, 
        boolean                        isBuild, 
        boolean                        isSdmRequired, 
        Integer                        iVariant, 
        boolean                        isUpdate, 
        boolean                        isCreate, 
        boolean                        isSQLToJSON,
        boolean                        isNotCache,
        RootBuilder.ResultStyle        resultStyle,
        boolean                        isSuppressLogResult
    )
    {
        return  (
                    isBuild
                    ?
                    getCall
                    (
                        query, 
                        useDirPathNames, 
                        isSdmRequired, 
                        iVariant, 
                        resultStyle, 
                        null, 
                        null,
                        (Object[][])null, 
                        isSQLToJSON,
                        isNotCache,
                        false
                    )
                    :
                    getCall
                    (
                        params, 
                        pathName, 
                        useDirPathNames, 
                        resultStyle,
                        iVariant,
                        isSQLToJSON,
                        isNotCache
                    )
                )
                .execute(isUpdate, isCreate, isSuppressLogResult, iVariant);
    }

    /**
     * Variant of the full builder that works out the SDM requirement from a relative path instead
     * of taking it as an argument. Its argument order differs from the other getCall overloads
     * (params, then isNotCache, then isSQLToJSON).
     */
    public static RootBuilder.Call getCall
    (
        String    query, 
        Integer   iVariant,
        String    relativePathName,
        String[]  useDirPathNames, 
        RootBuilder.ResultStyle resultStyle, 
        Object[][] params, 
        boolean isNotCache,
        boolean isSQLToJSON,
        boolean isExecute
    )
    {
        return getCall 
        (
            query, 
            useDirPathNames, 
            isUseSdmRequired(relativePathName),
            iVariant, 
            resultStyle, 
            null, 
            null,
            params, 
            isSQLToJSON,
            isNotCache,
            isExecute
        );
    }    
    
    /**
     * Gets a Call from the cache or builds one. Executing requests build a single Call from the
     * DAPI's query or the given text. Non-executing requests go through a DAPIBuilder, which
     * splits the text into target queries. Each target is built and the first one's Call is
     * returned.
     */
    public static RootBuilder.Call getCall
    (
        String                   query, 
        String[]                 useDirPathNames, 
        boolean                  isSdmRequired, 
        Integer                  iVariant,    
        RootBuilder.ResultStyle  resultStyle, 
        Set<Misc.NameValue>      queryParams, 
        DAPI                     dapi,
        Object[][] params, 
        boolean isSQLToJSON,
        boolean isNotCache,
        boolean isExecute
    )
    {
        long t = System.currentTimeMillis();
        
        RootBuilder.Call call;

        // When caching is on, the caller's queryParams is replaced by a fresh set. That set is
        // shared with the Context objects below and stored with the binding in the cache.
        if(!isNotCache)
        {
            // With isNotCache true, queryParams stays as the caller passed it and may be null.
            queryParams = new HashSet<Misc.NameValue>();

            call =
            getCallWithCachedBinding
            (
                query, 
                iVariant,
                resultStyle
            );
        }
        else
        {
            call = null;
        }
        
        // A cached binding carries no parameters, so the DAPI parameter array has to be attached
        // to each new Call wrapping it.
        if(call != null && params != null)
        {
            call.addCallParams(dapi, params);
        }
        
        if(IS_LOG && IS_LOG_TIME)
        {
            MessageController.log
            (
                FQCN, 1001, "Get Call time = " + (System.currentTimeMillis() - t), 10
            );
        }
        // A cache hit ends the method here; nothing is built.
        if(call != null)
        {
            return call;
        }
        // Executing requests use the DAPI's query for these params when a DAPI is given, ignoring
        // the query argument.
        if(isExecute)
        {
            // The Context is created before building because the build overload receives it and
            // passes it to BuildManager.
            Context context = new Context(true, isSdmRequired, iVariant, resultStyle, queryParams, dapi, isSQLToJSON);  

            return getCall
            (
                dapi != null ? dapi.getQuery(params) : query,
                useDirPathNames, 
                isSdmRequired, 
                iVariant, 
                resultStyle, 
                queryParams, 
                dapi,
                params, 
                isSQLToJSON,
                isNotCache,
                isExecute,
                context
            );  
        }

        // Non-executing requests parse the text into one or more target queries through
        // DAPIBuilder.
        DAPIBuilder dapiBuilder = new DAPIBuilder(query);
        
        String[] tgtQueries = dapiBuilder.dapi.tgtQueries;
        int     nTgtQueries = tgtQueries.length;
        
        // Every target is built and, when caching, cached, even though only the first Call is
        // returned.
        for(int iTgtQuery = 0; iTgtQuery < nTgtQueries; iTgtQuery++)
        {            
            // Each target gets its own Context but they share one DAPIBuilder. iTgtQuery is set on
            // the builder just before the build, so the build sees which target it is handling.
            Context context = new Context(true, isSdmRequired, iVariant, resultStyle, queryParams, dapi, isSQLToJSON);  

            context.dapiBuilder      = dapiBuilder;
            dapiBuilder.iTgtQuery = iTgtQuery;

            RootBuilder.Call tgtCall = getCall
                                       (
                                           tgtQueries[iTgtQuery],
                                           useDirPathNames, 
                                           isSdmRequired, 
                                           iVariant, 
                                           resultStyle, 
                                           queryParams, 
                                           dapi,
                                           params, 
                                           isSQLToJSON,
                                           isNotCache,
                                           isExecute,
                                           context
                                       );
            // Keeps the first target's Call. With three targets, indexes 1 and 2 are built but not
            // returned.
            if(call == null)
            {
                call = tgtCall;
            }
        }
        return call;        
    }

    /**
     * Does one build through BuildManager with the given Context, attaches DAPI parameters, and
     * stores the resulting binding in the shared cache.
     */
    public static RootBuilder.Call getCall
    (
        String      query, 
        String[]    useDirPathNames, 
        boolean     isSdmRequired, 
        Integer     iVariant,
        RootBuilder.ResultStyle resultStyle, 
        Set<Misc.NameValue> queryParams, 
        DAPI           dapi,
        Object[][]     params, 
        boolean        isSQLToJSON,
        boolean        isNotCache,
        boolean        isExecute,
        Context        context
    )
    {
        long t = System.currentTimeMillis();
                
        // The build result is cast to a Call; isSQLToJSON and isExecute are passed through
        // unchanged.
        RootBuilder.Call call = (RootBuilder.Call)BuildManager.build(
                                                                query, useDirPathNames, isSdmRequired, iVariant, 
                                                                resultStyle, isSQLToJSON, false, isExecute, context
                                                            );
        if(call != null && params != null)
        {
            call.addCallParams(dapi, params);
        }
        // Only DAPI-free builds are cached, keyed by query text and variant, with the call's
        // variant flag and the queryParams set that was given to the Context.
        if(!isNotCache && dapi == null)
        {
            QUERY_BINDING_CACHE.addToCache
            (
                query, 
                iVariant,
                call.hasVariants(),
                queryParams,
                call.getBinding()
            );
        }
        if(IS_LOG && IS_LOG_TIME)
        {
            MessageController.log
            (
                FQCN, 1001, "Build time = " + (System.currentTimeMillis() - t), 10
            );
        }
        return call;
    }
    
    /**
     * Cache lookup by query text and variant only. The result style is applied to the new Call
     * wrapper here, which is why style-dependent requests turn caching off upstream.
     */
    public static RootBuilder.Call getCallWithCachedBinding
    (
        String   query, 
        Integer  iVariant, 
        RootBuilder.ResultStyle resultStyle
    )
    {
        
        // A miss returns null, which makes the callers build instead.
        Binding binding = QUERY_BINDING_CACHE.getFromCache
                          (
                              query, iVariant
                          );
        // Every other Call constructor argument is null; only the binding and style carry over.
        return 
        binding != null 
        ? 
        new RootBuilder.Call
            (
                null,
                binding, 
                null, 
                null, 
                resultStyle, 
                null, 
                null 
            )                    
        : 
        null;
    }
            
    /**
     * Resolves a named DAPI through BuildManager with request params. It is timed separately from
     * query builds under its own log code.
     */
    public static RootBuilder.Call getCall
    (
        MultivaluedMap<String, String> params,
        String             name,
        String[]           useDirPathNames,
        RootBuilder.ResultStyle resultStyle,
        Integer            iVariant,
        boolean isSQLToJSON,
        boolean isNotCache
    )
    {
        long t = System.currentTimeMillis();
        RootBuilder.Call call = BuildManager.getCall
                                (
                                    name, 
                                    params, 
                                    useDirPathNames, 
                                    resultStyle,
                                    iVariant,
                                    isSQLToJSON,
                                    isNotCache
                                );
        if(IS_LOG && IS_LOG_TIME)
        {
            MessageController.log
            (
                FQCN, 1002, "Get Call Builder call time = " + (System.currentTimeMillis() - t), 10
            );
        }
        return call;        
    }
        
    /**
     * Converts the root binding inside the given Context and ends the transaction. On success,
     * postAudit runs before commit; on any failure, rollback runs and the error is wrapped. The
     * upsert summary, when present, replaces the converted result.
     */
    public static JSONObject execute
    (
        String               name, 
        Binding              rootBinding, 
        Context              context, 
        boolean              isSuppressLogResult
    )
    {
        long t = System.currentTimeMillis();
    
        JSONObject result = null;

        try 
        {           
            // Conversion result is expected to be a JSONObject; a different type fails the cast
            // and goes to the Throwable branch, so rollback still runs.
            result = (JSONObject)rootBinding.convert(context);

            if(IS_NOT_PERSIST)
            {
                context.rollback();
            }   
            
            // Audit runs before commit, so audit work is part of the same commit.
            context.postAudit();            
            
            context.commit();
            
            // Built after commit, so it reflects the entity states and errors recorded during the
            // update.
            JSONObject upsertResult = getUpsertResult(rootBinding, context);
            if(upsertResult != null)
            {
                result = upsertResult;
            }
        } 
        catch (IllegalArgumentException e) 
        {
            // Still an IllegalArgumentException, so callers that handle bad arguments keep
            // catching it, with the original as cause.
            context.rollback();
            throw new IllegalArgumentException(e);

        } 
        catch(Throwable e) 
        {
            // Anything else, including checked reflection errors from the upsert summary, is
            // wrapped after rollback.
            context.rollback();
            throw new RuntimeException(e);
        }
        if(IS_LOG_RESULT && !isSuppressLogResult && result != null)
        {
            MessageController.log
            (
                FQCN, 1003, result.toString(), 10
            );
        }
        // Convert time is derived as total minus the context's query time. For example, total 500
        // and query 320 log a convert time of 180.
        if(LOG_TIME_EXT_THRESHOLD > 0)
        {
            long time      = System.currentTimeMillis() - t;
            long queryTime = context.getQueryTime(); 
            if(time >= LOG_TIME_EXT_THRESHOLD)
            {
                MessageController.log
                (
                    FQCN, 1004, "Time = " + time + " Convert time = " + (time - queryTime) + 
                    " Query time = " + queryTime + " " 
                    , 10
                );
            }
        }        
        return result;
    }

    /**
     * Builds the upsert summary. It returns null unless the root binding is in either upsert mode
     * and the update context has an entity-definition list. Each entity gives an entry keyed by
     * its type name plus "Id".
     */
    private static JSONObject getUpsertResult(Binding rootBinding, Context context)
    throws InvocationTargetException, IllegalAccessException   
    {
        // A null return tells execute to keep the converted result.
        if  (
                (
                    !rootBinding.isUpsertMode
                    &&
                    !rootBinding.isEntityUpsertMode
                )
                ||
                context.updateContext.getUpsertEntityDefs() == null
            )
        {
            return null;
        }
        JSONObject result = new JSONObject();
        JSONArray array  = new JSONArray();
        
        for(UpdateContext.EntityDef entityDef : context.updateContext.getUpsertEntityDefs())
        {
            JSONObject entry = new JSONObject();
            // The id is read by reflection through the type's getter, so a type "Order" gives an
            // entry like {"OrderId": 42}.
            entry.put(entityDef.entityType.typeName + "Id", entityDef.entityType.idGetter.invoke(entityDef.entity));
            
            if(entityDef.exception != null)
            {
                entry.put("error", entityDef.exception.getMessage());
            }
            array.add(entry);
        }
        // An empty definition list still returns an object, just without a "Result" key, and
        // execute uses that empty object in place of the converted result.
        if(!array.isEmpty())
        {
            result.put("Result", array);
        }
        return result;
    }
    
    /**
     * Finds the DAPI in the first directory that has it and builds an executing Call for its query
     * with the given parameters. It returns a two-element array [DAPI, Call], or null if no
     * directory has it.
     */
    public static Object[] getDapiAndCall(String pathName, String[] useDirPathNames, Object[][] params,
                                          RootBuilder.ResultStyle resultStyle, Integer iVariant, 
                                          boolean isSQLToJSON, boolean isNotCache)
    {
        // Directories are tried in array order; the first match wins.
        for(String useDirPathName : useDirPathNames)
        {
            DAPI dapi = DAPIManager.getDAPI(useDirPathName + pathName);

            if(dapi != null)
            {
                // The Call is built with no directory list and no parameter array. The relative
                // form of the matching directory decides whether SDM is required.
                return new Object[]{
                                       dapi, 
                                       Processor.getCall(
                                    		    dapi.getQuery(params),
                                                iVariant,
                                    		    DAPILibrary.getRelativePathName(useDirPathName),
                                    		    null, 
                                    		    resultStyle,
                                    		    (Object[][])null,                                                
                                    		    isNotCache,
                                    		    isSQLToJSON,
                                    		    true
                                    		    )
                                   };
            }
        }
        return null;
    }

    
    /**
     * Looks up a DAPI by trying each directory prefix in order and returns the first match, or
     * null when there are no directories or none match.
     */
    public static DAPI getDapi
    (
        String   pathName, 
        String[] useDirPathNames
    )
    {
        if(useDirPathNames == null)
        {
            return null;
        }
        for(String useDirPathName : useDirPathNames)
        {
            // Directory and path are joined by plain concatenation, so any separator has to be on
            // one of them already.
            DAPI dapi = DAPIManager.getDAPI(useDirPathName + pathName);
            
            if(dapi != null)
            {
                return dapi;
            }
        }
        return null;
    }
    
    /**
     * Short display name: the text after the last "/" in the path, or the raw query when there is
     * no path. For "/x/y/report" it gives "report"; for a path with no slash, lastIndexOf is -1,
     * so the whole path is returned.
     */
    public static String getName(String pathName, String query)
    {
        return 
        (
            pathName != null ?
            pathName.substring(pathName.lastIndexOf("/") + 1)
            :
            query            
        );
    }
    
    /**
     * Read-only requests follow the global SQL-to-JSON switch; any create or update always uses
     * the binding path.
     */
    private static boolean isSQLToJSON(boolean isCreate, boolean isUpdate)
    {
        return !isCreate && !isUpdate && isSQLToJSON();
    }
    
    public static boolean isSQLToJSON()
    {
        return IS_SQL_TOJSON;
    }
    
    public static void setSQLToJSON(boolean isSQLtoJSON)
    {
        IS_SQL_TOJSON = isSQLtoJSON;
    }
    
    /**
     * A null style counts as non-positional.
     */
    public static boolean isPositionalResult(RootBuilder.ResultStyle resultStyle)
    {
        return resultStyle == RootBuilder.ResultStyle.POSITIONAL;
    }
    
    public static void setBadRequestPrintStack(boolean isPrintStack)
    {
        IS_BAD_REQUEST_PRINT_STACK = isPrintStack;
    }
    
    /**
     * Relative paths with the literal prefix checked below, in any letter case, never require SDM.
     * Everything else, including null, uses the global default.
     */
    public static boolean isUseSdmRequired(String relativePathName)
    {
        return
        relativePathName != null && relativePathName.toLowerCase().startsWith("syvitra/")
        ?
        false
        :
        IS_SDM_REQUIRED;
    }    
    
    /**
     * Request trace, emitted only when IS_LOG is set. Named-DAPI requests log the path and params;
     * build requests log the short name and query text.
     */
    public static void log
    (
        String pathName,
        String query,
        MultivaluedMap<String, String> params,
        boolean isBuild,
        boolean isDAPI
    )
    {
        if(IS_LOG)
        {
            // No query and not a build means a DAPI addressed by path, so the params are the
            // useful part to log.
            if (query == null && !isBuild)
            {
                MessageController.log
                (
                    FQCN, 1001, "DO " + pathName + ": " + params, 10
                );
            }
            else
            {
                // For a DAPI query only the part after the last comma is logged. "a,b,c" logs "c",
                // and text without a comma is logged whole.
                MessageController.log
                (
                    FQCN, 1000, "DO " + getName(pathName, query) + ": " + (isDAPI ? query.substring(query.lastIndexOf(",") + 1) : query), 10
                );
            }                
        }                                
    }    
}
