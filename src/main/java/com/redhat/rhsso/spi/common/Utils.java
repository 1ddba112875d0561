/*
 * Static helpers for a Keycloak extension that take bearer tokens from incoming requests, parse
 * them into AccessToken objects, read stored federated-identity tokens and fetch a broker token
 * over HTTP. One shared Jackson ObjectMapper turns JSON strings into maps. Most helpers catch
 * their own exceptions and return null, so callers must check for null instead of catching.
 */
package com.redhat.rhsso.spi.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.HttpHeaders;

import org.apache.http.ParseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.AccessToken;

public class Utils {

	/**
	 * Public and shared by both JSON helpers below.
	 */
	public static ObjectMapper mapper = new ObjectMapper();
	public static final String TOKEN_PREFIX = "Bearer ";
	
	public static String getTokenIDP(UserModel user, KeycloakSession session, String idpName) {
		try {
			RealmModel realm = session.getContext().getRealm();
			// If the user has no link to idpName, getFederatedIdentity's result is dereferenced
			// here; any exception this raises is caught below and reported as null.
			String token = session.users().getFederatedIdentity(realm, user, idpName).getToken();
			return token;			
		}catch (Exception e) {
			return null;
		}
	}
	
	public static String getAccesTokenInStringResponse(String token) {
		try {
			// Expects a JSON object such as a token endpoint response; input that is not JSON
			// prints a stack trace and yields null.
			Map<String, String> map = mapper.readValue(token, Map.class);
			return map.get("access_token");
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
		
	}
		
	
	public static AccessToken getDataToken2(HttpRequest request) {
		 try {
    		 String authorization = request.getHttpHeaders().getHeaderString(HttpHeaders.AUTHORIZATION);
    		
    		 if (authorization == null || !authorization.startsWith(TOKEN_PREFIX)) {
    			 return null;
    		 }
    		
    		 // 7 is the length of TOKEN_PREFIX "Bearer ", so only the token text after it remains.
    		 String accessToken = authorization.substring(7);
    		 if (accessToken.isEmpty()) {
    			 return null;
    		 }
    		 // The token is decoded with parse(); its expiry is then compared by hand below.
    		 TokenVerifier<AccessToken> accessTokenVerifier = TokenVerifier.create(accessToken, AccessToken.class).withDefaultChecks();
    		 AccessToken token = accessTokenVerifier.parse().getToken();
			 // exp is in seconds, so it is scaled to milliseconds for Date, e.g. exp 100 becomes
			 // 100000 ms; an already expired token falls through to the null return.
			 if (new Date(token.getExp() * 1000).after(new Date())) {
				 return token;
			 }
    	 }catch (Exception e) {
    		System.out.println(e);
		}
    	return null;
	}
	

	/**
	 * Same header handling as getDataToken2, but returns the raw token string without parsing it.
	 */
	public static String getDataToken(HttpRequest request) {
		 try {
   		 String authorization = request.getHttpHeaders().getHeaderString(HttpHeaders.AUTHORIZATION);
   		
   		 if (authorization == null || !authorization.startsWith(TOKEN_PREFIX)) {
   			 return null;
   		 }
   		
   		 String accessToken = authorization.substring(7);
   		 if (!accessToken.isEmpty()) {
   			 return accessToken;	
   		 }
   	 }catch (Exception e) {
   		System.out.println(e);
		}
   	return null;
	}
	
	/**
	 * Unlike getDataToken2, parse failures reach the caller as VerificationException, while an
	 * expired token gives null.
	 */
	public static AccessToken parserAccessToken(String accessToken) throws VerificationException {
		TokenVerifier<AccessToken> accessTokenVerifier = TokenVerifier.create(accessToken, AccessToken.class).withDefaultChecks();
		AccessToken token = accessTokenVerifier.parse().getToken();
		if (new Date(token.getExp() * 1000).after(new Date())) {
			return token;
		}
		return null;
	}
	
	/**
	 * The declared exceptions never escape, because the catch-all turns every failure into null.
	 */
	public static Map<String, Object> converterResponse(String data) throws JsonMappingException, JsonProcessingException {
		try {
			Map<String, Object> obj = mapper
					.readValue(data, new TypeReference<Map<String, Object>>() {});
			return obj;
		}catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	
	public static String getTokenN3 (String urlBase, String tokenN2) {
		 // The path is appended directly to urlBase and names the govbr provider.
		 HttpGet get = new HttpGet(urlBase + "/broker/govbr/token");
		 try (final CloseableHttpClient httpClient = ConnectionUtils.getHttpClient()) {
             ConnectionUtils.configureDefaultHeaders(get);
             get.addHeader("Authorization", "Bearer " + tokenN2);
             final CloseableHttpResponse response = httpClient.execute(get);
             // The body is returned as is, whatever the HTTP status, so an error response comes
             // back as a string too.
             String jsonResp = EntityUtils.toString(response.getEntity());
			 return jsonResp;
		 }catch (ParseException | IOException e) {
              e.printStackTrace();
        }
		return null;
	}
	
	public static String getURL_IDP_N2(KeycloakSession keycloakSession, String idpName) {
		// No catch here: an unknown alias makes the chained call throw instead of returning null.
		return (String) keycloakSession.getContext().getRealm().getIdentityProviderByAlias(idpName).getConfig().get("tokenUrl");
	}
	
}
