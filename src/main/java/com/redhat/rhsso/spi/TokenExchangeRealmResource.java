/*
 * Serves a GET endpoint under the realm that takes a bearer access token issued by this realm,
 * checks it and finds the user it names. It then reads the token stored on that user's link to the
 * identity provider in IDPNAME. The issuer of that stored token becomes the base URL for a second
 * request through TokenExchangeService, and the access_token from that reply is the response body.
 * Each step that cannot continue throws an Exception whose message is a short code, and the outer
 * catch turns that code into the error, description and HTTP status of an ErrorResponseException.
 */
package com.redhat.rhsso.spi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.redhat.rhsso.spi.service.TokenExchangeService;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;
import org.jboss.resteasy.spi.HttpRequest;
import org.keycloak.TokenVerifier;
import org.keycloak.common.VerificationException;
import org.keycloak.crypto.SignatureProvider;
import org.keycloak.models.FederatedIdentityModel;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.representations.AccessToken;
import org.keycloak.services.ErrorResponseException;
import org.keycloak.services.Urls;
import org.keycloak.services.resource.RealmResourceProvider;

public class TokenExchangeRealmResource implements RealmResourceProvider {
	protected final Logger logger = Logger.getLogger(TokenExchangeRealmResource.class);
	private final TokenExchangeService tokenExchangeService;

	private KeycloakSession session;
	/**
	 * Alias of the identity provider link that is looked up for the user. It is public, static and
	 * not final, and it is read when the service is built, in the lookup and in the error
	 * description.
	 */
	public static String IDPNAME = "keycloak-oidc-old-dev";

	public TokenExchangeRealmResource(KeycloakSession session) {
		// The service is built once per session with the same alias, so both classes look up the
		// same provider.
		this.tokenExchangeService = new TokenExchangeService(session, IDPNAME);
		this.session = session;
	}

	@Override
	public Object getResource() {
		return this;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON + "; charset=utf-8")
	public Response tokenexchange(@Context HttpRequest httpRequest)
			throws ErrorResponseException, VerificationException, JsonMappingException, JsonProcessingException {

		try {

			logger.info("Beginning of the SPI Token Exchange to obtain IDP Level 3 GOVBR token");
			RealmModel realm = session.getContext().getRealm();

			logger.info("Getting token request");
			// A missing header, a header without the exact "Bearer " prefix or an empty token all
			// give null here, and all of them end as invalid_token with status 401.
			String tokenN1JWT = tokenExchangeService.getDataToken(httpRequest);
			if (tokenN1JWT == null)
				throw new Exception("tokenNull");

			// A failed check throws VerificationException, whose message matches no case below, so
			// the client gets a plain 400 with an empty error and description.
			AccessToken tokenN1Parsed = verifyAccessToken(tokenN1JWT);

			logger.info("Getting user");
			// The subject of the checked token is used directly as the user id in this realm.
			UserModel user = session.users().getUserById(realm, tokenN1Parsed.getSubject());
			if (user == null)
				throw new Exception("userNotFound");

			logger.info("Getting IDP N2");
			FederatedIdentityModel userInN2 = session.users().getFederatedIdentity(realm, user, IDPNAME);
			if (userInN2 == null)
				throw new Exception("idpNotFound");

			logger.info("Getting token IDP N2");
			// The stored provider token is JSON text, and only its access_token field is sent on.
			String tokenN2JWT = (String) tokenExchangeService.converterResponse(userInN2.getToken())
					.get("access_token");
			AccessToken tokenN2Parsed = tokenExchangeService.parserAccessToken(tokenN2JWT);

			logger.info("Getting URL IDP N3");
			// The issuer claim of the provider token is the base URL that getTokenN3 extends with
			// a fixed broker path.
			String urlBase = tokenN2Parsed.getIssuer();

			logger.info("Getting token IDP N3");
			String tokenN3;
			// Both a thrown exception and a null result from the request lead to the same code, so
			// the client cannot tell a network failure from a non-200 reply.
			try {
				tokenN3 = tokenExchangeService.getTokenN3(urlBase, tokenN2JWT);
			} catch (Exception e) {
				throw new Exception("requestTokenN3");
			}
			if (tokenN3 == null)
				throw new Exception("requestTokenN3");

			// Only the access_token string is returned, not the full JSON reply.
			String resp = (String) tokenExchangeService.converterResponse(tokenN3).get("access_token");

			logger.info("Formatting Response SPI TokenExchange");
			return Response.ok(resp).build();

		} catch (Exception e) {
			// These defaults apply to any exception whose message is not one of the codes below,
			// for example a verification failure or a null message, which String.valueOf turns
			// into "null".
			String error = "";
			String description = "";
			Response.Status status = Response.Status.BAD_REQUEST;

			// Map the internal error codes to an error response; anything else stays a bad request
			switch (String.valueOf(e.getMessage())) {
			case "tokenNull":
				error = "invalid_token";
				description = "The token entered is invalid";
				status = Response.Status.UNAUTHORIZED;
				break;
			case "userNotFound":
				error = "user_not_found";
				description = "User does not exist or blocked";
				status = Response.Status.NOT_FOUND;
				break;
			case "idpNotFound":
				error = "idp_not_found";
				description = "IDP " + IDPNAME + " does not exist or user not linked with idp";
				status = Response.Status.NOT_FOUND;
				break;
			case "requestTokenN3":
				error = "request_token_N3";
				description = "Error in request IDP GOVBR token";
				status = Response.Status.BAD_REQUEST;
				break;
			default:
				break;
			}

			throw new ErrorResponseException(error, description, status);
		}
	}

	/**
	 * Builds a verifier that checks expiry and that the issuer equals this realm's issuer URL,
	 * made from the request base URI and the realm name. It then picks the signature provider from
	 * the algorithm in the token header and the key from the header's key id.
	 */
	private AccessToken verifyAccessToken(String accessToken) throws VerificationException {
		TokenVerifier<AccessToken> verifier = TokenVerifier.create(accessToken, AccessToken.class)
				.withDefaultChecks().realmUrl(Urls.realmIssuer(session.getContext().getUri().getBaseUri(),
						session.getContext().getRealm().getName()));
		SignatureProvider signatureProvider = session.getProvider(SignatureProvider.class,
				verifier.getHeader().getAlgorithm().name());
		if (signatureProvider == null)
			throw new VerificationException("Unsupported token algorithm");
		// The verifier context must be set before verify(), or the signature would not be checked
		// against this realm's key.
		verifier.verifierContext(signatureProvider.verifier(verifier.getHeader().getKeyId()));
		return verifier.verify().getToken();
	}

	@Override
	public void close() {
		logger.info("SPI OTP executed");

	}
}
