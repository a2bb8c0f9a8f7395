/*
 * Shared request handling for the REST resources. Each entry point tags the call with an Op.
 * processResource cuts everything up to the end of the subclass root from the path and passes the
 * rest, with the query parameters, to the matching abstract handler. A handler's string becomes a
 * 200 body. IllegalArgumentException becomes 400 with the message and the parameters; any other
 * exception becomes 500.
 */
package com.syvitra.framework.service.rest;

import com.syvitra.framework.service.process.Processor;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public abstract class ResourceBase
{
	private enum Op {
		GET,
		POST,
		PUT;
	}

	public Response getResource(@Context UriInfo uriInfo)
	{
		return processResource(uriInfo, Op.GET);
	}

	public Response postResource(@Context UriInfo uriInfo)
	{
		return processResource(uriInfo, Op.POST);
	}

	public Response putResource(@Context UriInfo uriInfo)
	{
		return processResource(uriInfo, Op.PUT);
	}

	private Response processResource(@Context UriInfo uriInfo, Op op)
	{
		// Declared outside the try so the 400 body can show the parameters; it is still null if
		// the failure came before they were read.
		MultivaluedMap<String,String> params = null;
		try
		{
			String path = uriInfo.getPath();
			// With root "/root/obj", path "/root/obj/x" leaves sub-path "/x".
			String subPath = path.substring(path.indexOf(getRoot()) + getRoot().length());
			params = uriInfo.getQueryParameters();
			return Response.ok(
					(op == Op.GET ? getResource(subPath, params) : op == Op.POST  ? postResource(subPath, params) : putResource(subPath, params))).build();
		}
		catch (IllegalArgumentException e)
		{
			if (Processor.IS_BAD_REQUEST_PRINT_STACK) e.printStackTrace();
			Response.ResponseBuilder rb = Response.status(Response.Status.BAD_REQUEST);
			rb.entity(e.getMessage() + " " + params);
			return rb.build();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
	}

	// root path for sub-path, like: /root
	protected abstract String getRoot();
	protected abstract String getResource(String uriSubPath, MultivaluedMap<String,String> params);
	protected abstract String postResource(String uriSubPath, MultivaluedMap<String,String> params);
	protected abstract String putResource(String uriSubPath, MultivaluedMap<String,String> params);
	// queries
	protected abstract String getResource(String sqlQuery);
	protected abstract String postResource(String subPath, MultivaluedMap<String,String> params, String[] useDirPathNames);
	protected abstract String putResource(String subPath, MultivaluedMap<String,String> params, String[] useDirPathNames);
}
