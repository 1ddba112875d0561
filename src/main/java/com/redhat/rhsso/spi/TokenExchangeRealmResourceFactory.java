/*
 * Registers the realm resource under the id "token-exchange" and creates a new
 * TokenExchangeRealmResource for each session that asks for it. init and postInit are empty, so no
 * configuration is read, and close only writes a debug log line.
 */
package com.redhat.rhsso.spi;

import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.Config;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;
import org.keycloak.provider.ProviderConfigProperty;
import org.keycloak.services.resource.RealmResourceProvider;
import org.keycloak.services.resource.RealmResourceProviderFactory;

public class TokenExchangeRealmResourceFactory implements RealmResourceProviderFactory {
	protected static final Logger logger = Logger.getLogger(TokenExchangeRealmResourceFactory.class);
	protected static List<ProviderConfigProperty> configMetadata = null;
	/**
	 * Keycloak uses this id as the path segment under the realm at which the resource's endpoint
	 * is served.
	 */
	private static final String PROVIDER_ID = "token-exchange";

	@Override
	public String getId() {
		return PROVIDER_ID;
	}

	@Override
	public RealmResourceProvider create(KeycloakSession session) {
		return new TokenExchangeRealmResource(session);
	}

	@Override
	public void init(Config.Scope config) {
	}

	@Override
	public void postInit(KeycloakSessionFactory factory) {
	}

	@Override
	public void close() {
		logger.debug("closing: Token Exchange custom realm resource provider factory");
	}

}
