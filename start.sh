#!/usr/bin/env bash
# Builds the provider, unpacks Keycloak 18.0.2 from Maven Central into target/, deploys the jar and starts it in dev mode.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:unpack -Dartifact=org.keycloak:keycloak-quarkus-dist:18.0.2:zip -DoutputDirectory=target/server
cp target/token-exchange-*.jar target/server/keycloak-18.0.2/providers/
export KEYCLOAK_ADMIN="${KEYCLOAK_ADMIN:-admin}" KEYCLOAK_ADMIN_PASSWORD="${KEYCLOAK_ADMIN_PASSWORD:-admin}"
exec target/server/keycloak-18.0.2/bin/kc.sh start-dev --http-port=8080 "$@"
