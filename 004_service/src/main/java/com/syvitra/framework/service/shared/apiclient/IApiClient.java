/*
 * Client for SOAP calls with a JSON request addressed to a vendor, and for REST calls made by URI
 * path.
 */
package com.syvitra.framework.service.shared.apiclient;

import net.sf.json.JSON;

public interface IApiClient
{
	JSON callSOAP(String operation, ApiVendor apiVendor, JSON request);
	JSON callREST(String uriPath);
}
