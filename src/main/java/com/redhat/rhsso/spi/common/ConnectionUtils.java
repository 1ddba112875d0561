/*
 * Builds a default Apache HTTP client and sets a JSON Accept header on requests; callers combine
 * both before sending a call.
 */
package com.redhat.rhsso.spi.common;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class ConnectionUtils {

	public static CloseableHttpClient getHttpClient() {
		return HttpClients.createDefault();
	}

	/**
	 * Overwrites any existing Accept header on the request rather than adding a second one.
	 */
	public static void configureDefaultHeaders(HttpRequestBase request) {
		request.setHeader(HttpHeaders.ACCEPT, MediaType.APPLICATION_JSON);
	}

}
