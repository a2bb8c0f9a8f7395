/*
 * Serves JSON for GET, POST and PUT under /root by passing each request to ResourceBase, which
 * cuts the root off the path and calls back into the sub-path handlers here. GET hands the query,
 * use-directories, result style and indent straight to Processor.process. POST and PUT go through
 * pust, which either registers a DAPI call or processes the query with update or create flags. A
 * parameter can be given by full name or by first letter. The query can also be built by
 * KeyedQuery from separate from/select/where-style parameters.
 */
package com.syvitra.framework.service.rest;

import com.syvitra.framework.runtime.meta.MetamodelHelper;
import com.syvitra.framework.service.build.builder.RootBuilder;
import com.syvitra.framework.service.cache.QueryBindingCache;
import com.syvitra.framework.service.dao.FilterOptionHandler;
import com.syvitra.framework.service.dao.FilterOptionType;
import com.syvitra.framework.service.dapi.DAPILibrary;
import com.syvitra.framework.service.dapi.DAPIManager;
import com.syvitra.framework.service.process.Processor;
import com.syvitra.framework.service.sqltojson.SQLToJSONBinding;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import net.sf.json.JSONObject;

@Path(JSONResource.ROOT)
@Produces(MediaType.APPLICATION_JSON)
public class JSONResource extends ResourceBase
{
	public static boolean IS_NOT_EXECUTE = false;
	/**
	 * Shared for the whole class and obtained once from QueryBindingCache for SQLToJSONBinding.
	 */
	public final static QueryBindingCache<SQLToJSONBinding> SQL_TO_JSON_QUERY_BINDING_CACHE =
			QueryBindingCache.getInstance(SQLToJSONBinding.class);

	private final static String PRETTY = "pretty";
	/**
	 * getIndent returns this when the pretty parameter is true.
	 */
	public final static int PRETTY_INDENT = 2;
	public final static String ROOT = "/root";
	public final static String JSON = "json";

	public final static String QUERY = "query";
	public final static String SUMMARY = "summary";
	public final static String DESCR = "descr";
	public final static String USE = "use";
	public final static String SYVITRA_LIB = "syvitra/";
	private final static String STYLE = "style";


	/**
	 * Handles the root path itself by passing the same UriInfo to the sub-path handler, so both
	 * routes end in ResourceBase.processResource.
	 */
	@GET
	public Response getResourceRoot(@Context UriInfo uriInfo)
	{
		return getResource(uriInfo);
	}

	@POST
	public Response postResourceRoot(@Context UriInfo uriInfo)
	{
		return postResource(uriInfo);
	}

	@PUT
	public Response putResourceRoot(@Context UriInfo uriInfo)
	{
		return putResource(uriInfo);
	}

	/**
	 * Redeclared only to carry the JAX-RS annotations; the .* pattern captures the rest of the
	 * path, slashes included.
	 */
	@Override
	@GET
	@Path("{subResources:.*}")
	public Response getResource(@Context UriInfo uriInfo)
	{
		return super.getResource(uriInfo);
	}

	@Override
	@POST
	@Path("{subResources:.*}")
	public Response postResource(@Context UriInfo uriInfo)
	{
		return super.postResource(uriInfo);
	}

	@Override
	@PUT
	@Path("{subResources:.*}")
	public Response putResource(@Context UriInfo uriInfo)
	{
		return super.putResource(uriInfo);
	}

	@Override
	protected String getRoot() {return JSONResource.ROOT;}

	/**
	 * Reads the style first because getResultStyle removes it from params before they reach
	 * Processor; for example, sub-path "/a/b" is passed on as "a/b".
	 */
	@Override
	protected String getResource(String uriSubPath, MultivaluedMap<String,String> params)
	{
		RootBuilder.ResultStyle resultStyle = getResultStyle(params);
		return Processor.
				process(getUriSubPathName(uriSubPath),
						        getParam(params, QUERY), params,
                getUseDirPathNames(params), false,
                false, resultStyle, getIndent(params), true);
	}

	/**
	 * Runs a bare query with an empty path, no parameters, the default style and no indent.
	 */
	@Override
	public String getResource(String query)
	{
		return Processor.process("", query, null, null,false, false, null, 0, true);
	}

	/**
	 * PUT calls pust with isUpdate true and isCreate false; POST below does the reverse.
	 */
	@Override
	protected String putResource(String uriSubPath, MultivaluedMap<String,String> params)
	{
		RootBuilder.ResultStyle resultStyle = getResultStyle(params);
		return pust(getUriSubPathName(uriSubPath), params, getUseDirPathNames(params), true, false, resultStyle);
	}

	@Override
	protected String postResource(String uriSubPath, MultivaluedMap<String,String> params)
	{
		RootBuilder.ResultStyle resultStyle = getResultStyle(params);
		return pust(getUriSubPathName(uriSubPath), params, getUseDirPathNames(params), false, true, resultStyle).toString();
	}

	/**
	 * These variants take the use-directory names from the caller and pass no result style.
	 */
	@Override
	protected String postResource(String subPath, MultivaluedMap<String, String> params, String[]  useDirPathNames)
	{
		return pust(subPath, params, useDirPathNames, false, true, null).toString();
	}

	@Override
	protected String putResource(String subPath, MultivaluedMap<String, String> params, String[]  useDirPathNames)
	{
		return pust(subPath, params, useDirPathNames, true, false, null).toString();
	}

	/**
	 * A value such as style=x is upper-cased and looked up in ResultStyle. The parameter is
	 * removed even if the name is unknown. An unknown name becomes IllegalArgumentException, which
	 * ResourceBase answers with 400.
	 */
	private RootBuilder.ResultStyle getResultStyle(MultivaluedMap<String, String> params)
	{
		String resultStyle = params.getFirst(STYLE);
		if (resultStyle == null) return null;
		try
		{
			params.remove(STYLE);
			return RootBuilder.ResultStyle.valueOf(resultStyle.toUpperCase());
		}
		catch(Exception e)
		{
			throw new IllegalArgumentException("Wrong style [" + resultStyle + "]");
		}
	}

	/**
	 * When a query comes with a sub-path containing "/", the path is mapped by DAPILibrary and a
	 * call is obtained from DAPIManager. For a binding in neither upsert mode, with SQL-to-JSON
	 * active, the query is also run once and its result dropped. The reply is always "{}".
	 * Otherwise the query is processed like a GET, with indent 0 and the update/create flags.
	 */
	private static String pust(String uriSubPathName, MultivaluedMap<String,String> params,
													String[] useDirPathNames, boolean isUpdate, boolean isCreate,
													RootBuilder.ResultStyle resultStyle)
	{
		String query =getParam(params, QUERY), summary =getParam(params, SUMMARY), description = getParam(params, DESCR);
		if (query != null && uriSubPathName.indexOf("/") != -1)
		{
			String filePathName = DAPILibrary.getPathName(uriSubPathName);
			RootBuilder.Call call =
					DAPIManager.getCall(query, summary, description, filePathName, uriSubPathName, useDirPathNames, resultStyle);
			if (!call.getBinding().isUpsertMode && !call.getBinding().isEntityUpsertMode && Processor.isSQLToJSON())
			{
				Processor.process(filePathName, query, params, useDirPathNames, false,
						isUpdate, isCreate, false, false, Processor.IS_SDM_REQUIRED, true, 0, true);
			}
			return new JSONObject().toString(); // nil
		}
		return Processor.process(uriSubPathName, query, params, useDirPathNames,
				isUpdate, isCreate, resultStyle, 0, true);
	}

	/**
	 * Drops the leading slash, so "/a/b" becomes "a/b"; a sub-path of length 0 or 1 gives "".
	 */
	private String getUriSubPathName(String uriSubPath)
	{
		return uriSubPath.length() > 1 ? uriSubPath.substring(1) : "";
	}

	/**
	 * Lookup order is the full name, then the first letter (for example "descr" then "d"), and,
	 * for query only, a query built by KeyedQuery.
	 */
	private static String getParam(MultivaluedMap<String,String> params, String name)
	{
		String param = params.getFirst(name);
		if (param != null) return param;
		param = params.getFirst(name.substring(0, 1)); // take first char
		if (param != null) return param;
		if (!QUERY.equals(name)) return null; // query is try to build from parameters
		return KeyedQuery.getQuery(params);
	}

	private String[] getUseDirPathNames(MultivaluedMap<String, String> params)
	{
		// Passes the USE value list, which is null when the parameter is absent.
		return DAPILibrary.getUseDirPathNames(params.get(USE));
	}

	private int getIndent(MultivaluedMap<String,String> params)
	{
		List<String> values = params.get(PRETTY);
		// Only the first value counts: "TRUE" or "true" gives 2; a missing parameter, no values or
		// any other text gives 0.
		return (values == null || values.size() == 0) ? 0 : "true".equalsIgnoreCase(values.get(0)) ? PRETTY_INDENT : 0;
	}

	// Processing query parameters:
	// - query strings like: &from=Mutual-Fund&where=fundName~Growth&select=fundName, fundId
	// - this will construct full query with 'from'
	private static abstract class KeyedQuery
	{
		// it is can be lower case. Spaces between each value
		private final static String FROM = "from";
		private final static String SELECT = "select";
		private final static String WHERE = "where";
		private final static String CONTAINER = "container";
		private final static String GROUP = "group";
		private final static String TOTAL = "total";
		private final static String ASC = "asc";
		private final static String DESC = "desc";

		/**
		 * Parts are appended in a fixed order: from, group, total, asc, desc, container, filter
		 * options, select, where. Without a from parameter it returns null, so getParam yields no
		 * query. For example, from=Mutual-Fund&select=fundName&where=fundName~Growth gives "
		 * Mutual-Fund fundName where fundName~Growth".
		 */
		private static String getQuery(MultivaluedMap<String,String> params)
		{
			StringBuilder q = new StringBuilder();
			String from = appendToQuery(FROM, params, q);
			if (from == null) return null;
			appendToQuery(GROUP, params, q);
			appendToQuery(TOTAL, params, q);
			appendToQuery(ASC, params, q);
			appendToQuery(DESC, params, q);
			appendToQuery(CONTAINER, params, q);
			// filters
			MetamodelHelper.DomTypeExt domType = MetamodelHelper.getDomType(from, false); // unknown type: the builder answers 400
			Collection<FilterOptionType> filterTypes = domType != null ? FilterOptionHandler.getFilterOptionTypes(domType.getJavaType()) : null;
			// Each filter key is the lower-cased simple name of a filter option's Java type for
			// the domain type.
			for (FilterOptionType filterType: filterTypes != null ? filterTypes : Collections.<FilterOptionType>emptyList())
			{
				appendToQuery(filterType.getFilterOptionJavaType().getSimpleName().toLowerCase(), params, q);
			}
			appendToQuery(SELECT, params, q);
			appendToQuery(WHERE, params, q);
			return q.toString();
		}

		/**
		 * Returns the first from value when the key is from, and null for every other key or a
		 * missing one. Where values are appended whole, each after its own "where". Other values
		 * are split on single spaces and appended one by one, with from values appended too.
		 */
		private static String appendToQuery(String key, MultivaluedMap<String,String> params, StringBuilder query)
		{
			String from = null;
			List<String> parms = params.get(key);
			if (parms == null) return null;
			for (String param: parms)
			{
				if (WHERE.equals(key))
				{
					query.append(" ").append(key).append(" ").append(param);
					continue;
				}
				for (String value: param.split(" "))
				{
					if (FROM.equals(key))
					{
						if (from == null) from = value;
					}
					else if (!GROUP.equals(key) && !WHERE.equals(key)) // support of group2 and isgroup
					{
						// A value counts as already set when " value" first occurs followed by the
						// end or a space. So " fund" does not match inside " fundName".
						int i = query.indexOf(" " + value);
						if (i != -1) // already set
						{
							int j = i + value.length() + 1;
							if (query.length() <= j || query.charAt(j) == ' ')
							{
								// TODO support of  isasc
								if (TOTAL.equals(key) || ASC.equals(key) || DESC.equals(key))
								{
									// Marks the existing value with the key instead of repeating
									// it. For example, total=x then asc=x turns " total x" into "
									// total asc x".
									query.insert(i, key).insert(i, " ");
								}
								continue;
							}
						}
					}
					// These keys prefix every value, so group=a b appends " group a group b".
					if (GROUP.equals(key) || TOTAL.equals(key) || ASC.equals(key)|| DESC.equals(key))
					{
						query.append(" ").append(key);
					}
					query.append(" ").append(value);
				}
			}
			return from;
		}
	}

}
