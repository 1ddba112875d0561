/*
 * Tests the token-exchange realm resource against mocked Keycloak session, realm and user lookups
 * plus a real local HTTP server standing in for realm N2. Each test first gets a fresh RSA realm
 * key and a server whose endpoint returns the level-3 token only when the bearer token matches
 * tokenN2. Tokens sent to the resource are JWTs signed in-process with that key. The success test
 * stubs the user's federated link; the failure test walks the error cases in order, stubbing the
 * link only near the end.
 */
package com.redhat.rhsso.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ServiceLoader;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.spi.HttpRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.keycloak.crypto.AsymmetricSignatureSignerContext;
import org.keycloak.crypto.AsymmetricSignatureVerifierContext;
import org.keycloak.crypto.KeyWrapper;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.jose.jws.JWSBuilder;
import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakUriInfo;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;
import org.keycloak.representations.AccessToken;
import org.keycloak.representations.idm.OAuth2ErrorRepresentation;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class TokenExchangeRealmResourceTest {
	private static final String ISSUER_N1 = "http://localhost:8080/realms/N1";

	/**
	 * Field mocks are created once per test instance and are stubbed again in each setUp.
	 */
	private final KeycloakSession session = mock(KeycloakSession.class);
	private final RealmModel realm = mock(RealmModel.class);
	private final UserProvider users = mock(UserProvider.class);
	private final UserModel user = mock(UserModel.class);
	private KeyWrapper realmKey;
	private HttpServer serverN2;
	private String tokenN2;

	@BeforeEach
	public void setUp() throws Exception {
		realmKey = rsaKey();
		KeycloakContext context = mock(KeycloakContext.class);
		KeycloakUriInfo uri = mock(KeycloakUriInfo.class);
		SignatureProvider signatureProvider = mock(SignatureProvider.class);
		when(session.getContext()).thenReturn(context);
		when(context.getRealm()).thenReturn(realm);
		when(context.getUri()).thenReturn(uri);
		when(uri.getBaseUri()).thenReturn(URI.create("http://localhost:8080/"));
		when(realm.getName()).thenReturn("N1");
		when(session.getProvider(SignatureProvider.class, "RS256")).thenReturn(signatureProvider);
		// Only key id "realm-key" is stubbed, and every key from rsaKey uses that id, so a token
		// signed with another key still reaches this verifier and fails its signature check.
		when(signatureProvider.verifier(realmKey.getKid())).thenReturn(new AsymmetricSignatureVerifierContext(realmKey));
		when(session.users()).thenReturn(users);
		when(users.getUserById(realm, "user-1")).thenReturn(user);

		// N2: answers the N3 token only to the bearer token stored on the user's link
		serverN2 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serverN2.createContext("/realms/N2/broker/govbr/token", exchange -> {
			// The handler reads tokenN2 when each request arrives, so later changes to the field
			// alter what the server accepts.
			boolean allowed = ("Bearer " + tokenN2).equals(exchange.getRequestHeaders().getFirst("Authorization"));
			byte[] body = (allowed ? "{\"access_token\":\"token-N3\"}" : "{\"error\":\"forbidden\"}")
					.getBytes(StandardCharsets.UTF_8);
			// The length argument is the exact body size, so the response carries a fixed
			// Content-Length.
			exchange.sendResponseHeaders(allowed ? 200 : 403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		serverN2.start();
		// Its issuer names the local server's N2 realm URL, so it must be signed after start, once
		// the port is known.
		tokenN2 = sign("http://127.0.0.1:" + serverN2.getAddress().getPort() + "/realms/N2", "user-n2", realmKey);
	}

	@AfterEach
	public void tearDown() {
		// A delay of 0 stops the server at once so the next test can bind a new one.
		serverN2.stop(0);
	}

	@Test
	public void answersTheLevel3TokenOfTheUsersLink() throws Exception {
		// The link is built here from the current tokenN2, which the server will accept.
		when(users.getFederatedIdentity(realm, user, "keycloak-oidc-old-dev")).thenReturn(link());

		Response response = resource().tokenexchange(request("Bearer " + sign(ISSUER_N1, "user-1", realmKey)));

		assertEquals(200, response.getStatus());
		assertEquals("token-N3", response.getEntity());
	}

	@Test
	public void mapsEachFailureToItsError() throws Exception {
		assertError(401, "invalid_token", request(null));
		assertError(401, "invalid_token", request("Basic dXNlcjpwdw=="));
		// The "nobody" lookup is not stubbed, so the mock returns null and a user-not-found error
		// is expected.
		assertError(404, "user_not_found", request("Bearer " + sign(ISSUER_N1, "nobody", realmKey)));
		// The federated identity lookup is not stubbed yet, so it returns null.
		assertError(404, "idp_not_found", request("Bearer " + sign(ISSUER_N1, "user-1", realmKey)));
		// A fresh key with the same id makes signature verification fail.
		assertError(400, "", request("Bearer " + sign(ISSUER_N1, "user-1", rsaKey())));

		// N2 answers an error to the token stored on the link
		when(users.getFederatedIdentity(realm, user, "keycloak-oidc-old-dev")).thenReturn(link());
		// link() already copied the earlier tokenN2 into the link, so the server now sees a
		// mismatch and answers 403.
		tokenN2 = "another-token";
		assertError(400, "request_token_N3", request("Bearer " + sign(ISSUER_N1, "user-1", realmKey)));
	}

	private void assertError(int status, String error, HttpRequest request) throws Exception {
		TokenExchangeRealmResource resource = resource();
		Response response = assertThrows(ErrorResponseException.class, () -> resource.tokenexchange(request))
				.getResponse();
		assertEquals(status, response.getStatus());
		assertEquals(error, ((OAuth2ErrorRepresentation) response.getEntity()).getError());
	}

	private TokenExchangeRealmResource resource() {
		// The factory is found through the service-loader registration with id "token-exchange";
		// if none is registered, orElseThrow fails the test.
		RealmResourceProviderFactory factory = ServiceLoader.load(RealmResourceProviderFactory.class).stream()
				.map(ServiceLoader.Provider::get).filter(f -> "token-exchange".equals(f.getId())).findFirst()
				.orElseThrow();
		return (TokenExchangeRealmResource) factory.create(session).getResource();
	}

	private FederatedIdentityModel link() {
		FederatedIdentityModel link = new FederatedIdentityModel("keycloak-oidc-old-dev", "user-n2", "alice");
		// The stored token is a JSON object holding the access token, the form the resource reads
		// from the link.
		link.setToken("{\"access_token\":\"" + tokenN2 + "\"}");
		return link;
	}

	private static HttpRequest request(String authorization) {
		HttpRequest request = mock(HttpRequest.class);
		HttpHeaders headers = mock(HttpHeaders.class);
		when(request.getHttpHeaders()).thenReturn(headers);
		when(headers.getHeaderString(HttpHeaders.AUTHORIZATION)).thenReturn(authorization);
		return request;
	}

	private static String sign(String issuer, String subject, KeyWrapper key) {
		AccessToken token = new AccessToken();
		// Expiry is set 300 seconds after the issue time.
		token.issuer(issuer).subject(subject).type("Bearer").issuedNow().exp(token.getIat() + 300);
		return new JWSBuilder().kid(key.getKid()).type("JWT").jsonContent(token)
				.sign(new AsymmetricSignatureSignerContext(key));
	}

	private static KeyWrapper rsaKey() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		KeyWrapper key = new KeyWrapper();
		key.setKid("realm-key");
		key.setAlgorithm("RS256");
		key.setPrivateKey(pair.getPrivate());
		key.setPublicKey(pair.getPublic());
		return key;
	}
}
