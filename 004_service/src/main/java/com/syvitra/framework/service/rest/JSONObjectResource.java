/*
 * Serves the same JSON request handling as JSONResource under /root/obj; only the root used to cut
 * off the sub-path changes.
 */
package com.syvitra.framework.service.rest;

import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path(JSONObjectResource.ROOT)
@Produces(MediaType.APPLICATION_JSON)
public class JSONObjectResource extends JSONResource
{
	public final static String ROOT = JSONResource.ROOT + "/obj";

	@Override
	protected String getRoot() {return JSONObjectResource.ROOT;}

}
