/*
 * Provides helpers for the realm resource: taking the bearer token from the Authorization header,
 * decoding a JWT and dropping it once expired, turning JSON text into a map, and fetching a token
 * with an authenticated GET. Most helpers report failure by returning null rather than throwing,
 * so callers must check for null. The ObjectMapper is static and shared by all instances.
 */
package com.redhat.rhsso.spi.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.redhat.rhsso.spi.common.ConnectionUtils;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.representations.AccessToken;

public class TokenExchangeService {
	protected final Logger logger = Logger.getLogger(TokenExchangeService.class);
	public static ObjectMapper mapper = new ObjectMapper();
	public static final String TOKEN_PREFIX = "Bearer ";

	KeycloakSession session;
	/**
	 * Static, so each new instance overwrites the realm seen by every other instance.
	 */
	static RealmModel realm;

	String IDPNAME;

	public TokenExchangeService(KeycloakSession session, String idp_name) {
		this.session = session;
		realm = session.getContext().getRealm();
		IDPNAME = idp_name;
	}

	public String getDataToken(HttpRequest request) {
		try {
			String authorization = request.getHttpHeaders().getHeaderString(HttpHeaders.AUTHORIZATION);
			if (authorization == null || !authorization.startsWith(TOKEN_PREFIX)) {
				return null;
			}
			// For example "Bearer abc" gives "abc", while "Bearer " leaves an empty string and so
			// returns null.
			String accessToken = authorization.substring(TOKEN_PREFIX.length());
			if (!accessToken.isEmpty()) {
				return accessToken;
			}
			return null;
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
	}

	public AccessToken parserAccessToken(String accessToken) throws VerificationException {
		TokenVerifier<AccessToken> accessTokenVerifier = TokenVerifier.create(accessToken, AccessToken.class)
				.withDefaultChecks();
		// parse() only decodes the token; the default checks and the signature are not run without
		// verify(), which is why expiry is tested by hand below.
		AccessToken token = accessTokenVerifier.parse().getToken();
		// Only tokens that have not yet expired are returned
		if (new Date(token.getExp() * 1000).after(new Date())) {
			// exp is in seconds, so it is multiplied by 1000 to get milliseconds; a token whose
			// expiry is not after the present moment gives null.
			return token;
		}
		return null;
	}

	public Map<String, Object> converterResponse(String data) throws JsonMappingException, JsonProcessingException {
		try {

			// The anonymous TypeReference keeps the generic map type. Invalid JSON is caught, its
			// stack trace is printed and null is returned, so the declared Jackson exceptions
			// never reach the caller.
			return mapper.readValue(data, new TypeReference<Map<String, Object>>() {
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getTokenN3(String urlBase, String tokenN2) {
		logger.info("Executing request to getting token N3");
		HttpGet get = new HttpGet(urlBase + "/broker/govbr/token");

		logger.info("Request in URL: " + get.getURI().toString());
		// try-with-resources closes the client when the method returns, which is why the body is
		// read inside the block.
		try (CloseableHttpClient httpClient = ConnectionUtils.getHttpClient()) {
			ConnectionUtils.configureDefaultHeaders(get);
			get.addHeader(HttpHeaders.AUTHORIZATION, TOKEN_PREFIX + tokenN2);
			CloseableHttpResponse response = httpClient.execute(get);
			// Any status other than 200 gives null, and the body of that reply is ignored.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;

			logger.info("Finished request to getting token N3");
			return EntityUtils.toString(response.getEntity());
		} catch (ParseException | IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getURL_IDP_N2(KeycloakSession keycloakSession, String idpName) {
		// Reads the tokenUrl setting from the config of the identity provider with the given alias
		// in the session's current realm.
		return keycloakSession.getContext().getRealm().getIdentityProviderByAlias(idpName).getConfig()
				.get("tokenUrl");
	}

}
