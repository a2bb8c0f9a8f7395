/*
 * Fetches a JSON resource by sub-path and a parameter string, given an expiry time.
 */
package com.syvitra.framework.service.shared.apiclient;

import net.sf.json.JSONObject;

public interface IApiAgent
{
	JSONObject getResource(String uriSubPath, String params, long expiryTime);
}
