package com.syvitra.framework.service.dapi;

import com.syvitra.framework.common.log.MessageController;
import com.syvitra.framework.common.util.ArrayUtil;
import com.syvitra.framework.common.util.Misc;
import com.syvitra.framework.runtime.shared.dao.Enums;
import com.syvitra.framework.service.binding.Binding;
import com.syvitra.framework.service.binding.Context;
import com.syvitra.framework.service.build.BuildManager;
import com.syvitra.framework.service.build.builder.RootBuilder;

import java.util.HashSet;
import java.util.Set;

/**
 * Methods to emulate DAPI for any SQL with or without parameters (positional ONLY)
 */
public class DAPIEmulator {
    private static final String FQCN = DAPIEmulator.class.getName();
    
    /**
     * Indicates if emulation is enabled
     */
    public static boolean IS_ENABLED = false;
    
    // Results
    private String useQuery;
    private Object[][] params;
        
    // For processing
    /** Set to avoid duplicate literals */
    private Set<Misc.NameValue> queryParams = new HashSet<>();
    
    /**
     * Gets emulator if possible
     * @param query Source SQL query
     * @param isSdmRequired Indicates if SDM is required
     * @param iVariant Variant index
     * @param isSQLToJSON Indicates that SQL must be translated to JSON 
     * @return DAPIEmulator
     */
    public static DAPIEmulator getDapiEmulator(final String query, final boolean isSdmRequired, final Integer iVariant,
            final boolean isSQLToJSON) {
        // Null when emulation is off, there is no query, or the query is already in DAPI form.
        if (!IS_ENABLED || query == null || isDapi(query)) return null;
        
        DAPIEmulator dapiEmulator = new DAPIEmulator();
        Context context = new Context(true, isSdmRequired, iVariant, null, null, null, isSQLToJSON);

        // Build to get query tokens
        RootBuilder.Call call = (RootBuilder.Call)BuildManager.build(query, null, isSdmRequired, iVariant, null, true, true, false, context);
        // Null when any query repeats SKIP or TOP.
        if (!dapiEmulator.resolve(call.getQueryTokens(), getIncludeHeader(query))) return null;
            
        dapiEmulator.initParams();
            
        // Logging
        if (Binding.IS_LOG) {
            MessageController.log(FQCN, 1000, "USE QUERY: " + dapiEmulator.useQuery, 10);
            MessageController.log(FQCN, 1001, "CALL PARAMS: " + dapiEmulator.getQueryParams(), 10);
        }
            
        return dapiEmulator;
    }
    
    /**
     * Indicates if a query is a DAPI already
     * (contains " $1 " or "[" after WHERE)
     * @param query Source SQL query
     * @return True if DAPI
     */
    private static boolean isDapi(final String query) {
        // With no WHERE the search starts at the end, so only " $1 " can mark a DAPI.
        if (query.contains(" $1 ")) return true;
        
        int iWhere = query.toUpperCase().indexOf("WHERE");
        if (iWhere == -1) iWhere = query.length();

        return query.indexOf("[", iWhere) != -1;
    }
    
    /**
     * Returns use query
     * @return Use query
     */
    public String getUseQuery() {
        return useQuery;
    }
    
    /**
     * Gets query parameters
     * @return Query parameters
     */
    private Set<Misc.NameValue> getQueryParams() {
        return queryParams;
    }

    /**
     * Gets external parameters
     * @return External parameters
     */
    public Object[][] getParams() {
        return params;
    }

    /**
     * Resolves with query tokens
     * @param queryTokens Query tokens
     * @param includeHeader INCLUDE header or null
     * @return True if can process
     */
    public boolean resolve(final String[][] queryTokens, final String includeHeader) {
        // With a header, each query is joined by " INCLUDE ", e.g. header H and queries q1, q2
        // give "H INCLUDE q1 INCLUDE q2".
        useQuery = includeHeader != null ? includeHeader : "";
        // Numbering starts at 1 and runs across all queries, so each $n is unique in the use
        // query.
        int iParam = 1;

        for (String[] tokens : queryTokens) {
            iParam = processTokens(tokens, iParam);
            if (iParam == -1) return false;

            String query = toString(tokens);
            useQuery += (includeHeader != null ? " INCLUDE " : "") + query;
        }
        
        return true;
    }

    /**
     * Processes tokens for a single query
     * @param tokens Tokens
     * @param iParam Parameter index
     * @return Next parameter index or -1 if cannot process
     */
    private int processTokens(final String[] tokens, int iParam) {
        boolean hasSkip = false, hasTop = false;
        boolean isCriteria = false;

        for (int iToken = 0, nTokens = tokens.length; iToken < nTokens; ++iToken) {
            String token = tokens[iToken];

            boolean isSkip;
            if ((isSkip = "SKIP".equalsIgnoreCase(token)) || "TOP".equalsIgnoreCase(token)) {
                // SKIP or TOP only once
                if (isSkip) {
                    if (hasSkip) return -1;
                    hasSkip = true;
                } else {
                    if (hasTop) return -1;
                    hasTop = true;
                }

                // Value following SKIP or TOP
                iToken++;
                // The token after SKIP or TOP becomes a parameter.
                convert(tokens, iToken, iParam++, null);
            } else if (!isCriteria) {
                 // Criteria start at WHERE
                if ("WHERE".equalsIgnoreCase(token)) {
                    isCriteria = true;
                }
                
                // Replace as <alias>
                tokens[iToken] = token.replace("&", " as ");
            } else if ("(".equals(token) || ")".equals(token) || Enums.LogicalOp.getByName(token) != null) {
            } else {
                // A final criteria token has no operator after it, so processing stops with the
                // current index.
                if (iToken == nTokens - 1) return iParam;
                
                // <field> <op> <value>
                Enums.Op op = Enums.Op.getByName(tokens[iToken + 1]);
                if (op != null) {
                    // A "null" right side stays literal and gets no parameter.
                    if (!"null".equalsIgnoreCase(tokens[iToken + 2])) {
                        iToken += 2;
                        convert(tokens, iToken, iParam++, op);
                    }
                } else if (!"WHERE".equalsIgnoreCase(token)) {
                    // Condition ended
                    isCriteria = false;
                }
            }
        }

        return iParam;
    }

    /**
     * Converts a token to a parameter
     * @param tokens Tokens
     * @param iToken Token index
     * @param iParam Parameter index
     * @param op Operator
     */
    private void convert(final String[] tokens, int iToken, final int iParam, final Enums.Op op) {
        // Names run p1, p2, ...; LIKE values get a fixed prefix ahead of the literal.
        queryParams.add(new Misc.NameValue("p" + iParam, 
                op == Enums.Op.like? "^!!@$$##56**" + tokens[iToken] : tokens[iToken]));
        
        // The tokens array is rewritten in place, e.g. value at parameter 2 becomes "$2 as p2".
        tokens[iToken] = "$" + iParam + " as p" + iParam;
    }
    
    /**
     * Initializes external parameters
     */
    public void initParams() {
        this.params = null;
        if (queryParams == null) return;

        for (Misc.NameValue param : queryParams) {
            // Order follows HashSet iteration, not parameter number; the names carry the mapping.
            params = ArrayUtil.appendElement(Object[].class, params, new Object[]{param.name, param.value});
        }
    }

    /**
     * Processes dapi external parameters in non-positional format
     * @return dapiExternalParams
     */
    public Object[] processExternalParams() {
        // Named-parameter form, paired with a context that has no DAPI and so uses every SQL.
        return params == null ? null : new Object[]{params, new DAPIContext(null)};
    }

    /**
     * Gets INCLUDE header
     * @param query SQL query
     * @return INCLUDE header or null if doesn't exist
     */
    private static String getIncludeHeader(final String query) {
        int iInclude = query.indexOf(" INCLUDE ");
        // The header is everything before the first " INCLUDE ".
        return iInclude != -1 ? query.substring(0, iInclude) : null;
    }
    
    /**
     * Builds string from tokens
     * @param tokens Tokens
     * @return String
     */
    private static String toString(final String[] tokens) {
        StringBuilder b = new StringBuilder();
        for (String token : tokens) {
            if (b.length() > 0) b.append(" ");
            b.append(token);
        }

        return b.toString();
    }
}
