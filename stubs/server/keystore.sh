#!/bin/sh
# Makes the key and certificate for the API stand-in (stubs/java/apiserver/ApiServer.java).
# Usage: keystore.sh OUT.jks   (does nothing if OUT.jks already exists)
# The same file is the server's keystore and the clients' trust store
# (-Djavax.net.ssl.trustStore=OUT.jks, password changeit).
set -e
OUT="${1:?usage: keystore.sh OUT.jks}"
if [ -e "$OUT" ]; then
    exit 0
fi
keytool -genkeypair -noprompt \
    -keystore "$OUT" -storetype JKS -storepass changeit -keypass changeit \
    -alias apex -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=api.app.example" \
    -ext "SAN=dns:api.service.example,dns:api.app.example,dns:app.example,dns:api.lumen.example"
