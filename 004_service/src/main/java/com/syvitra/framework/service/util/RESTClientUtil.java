/*
 * Sends HTTP requests through the Jersey client: get fetches a resource as JSON text and returns
 * it, while post submits form-encoded fields and only logs the response body. Each call builds its
 * own client, so the two methods share no connection state.
 */
package com.syvitra.framework.service.util;

import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;
import com.syvitra.framework.common.log.MessageController;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriBuilder;

public abstract class RESTClientUtil {
	
	private static final String FQCN = RESTClientUtil.class.getName();

	public static String get(String uri) {
		ClientConfig config = new DefaultClientConfig();
		Client client = Client.create(config);
		WebResource resource = client.resource(UriBuilder.fromUri(
				uri).build());
		return resource.accept("application/json").get(String.class);
	}

	public static void post(String uri, MultivaluedMap<String, ?> formData) {
		ClientConfig config = new DefaultClientConfig();
		Client client = Client.create(config);
		WebResource webResource = client.resource(UriBuilder.fromUri(
				uri).build());
		
		// Asking for a ClientResponse rather than a body type keeps an error status from throwing,
		// so the body is logged whatever the status.
		ClientResponse response = webResource.type(
				MediaType.APPLICATION_FORM_URLENCODED_TYPE).post(
				ClientResponse.class, formData);
		MessageController.log(
				FQCN,
				1000L,
				"Response " + response.getEntity(String.class),
				10);

	}

}
