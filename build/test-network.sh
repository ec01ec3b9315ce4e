#!/usr/bin/env bash
# Points www.googleapis.com and smtp.gmail.com at this machine for the tests and the start command:
# target/hosts (read through -Djdk.net.hosts.file), a self-signed certificate for both names in
# target/server.jks (used by the local servers) and its trust store target/truststore.jks
# (-Djavax.net.ssl.trustStore). Made once; password changeit.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T
if [ ! -f $T/hosts ]; then
    printf '127.0.0.1 localhost %s\n127.0.0.1 www.googleapis.com smtp.gmail.com\n' "$(hostname)" > $T/hosts
fi
if [ ! -f $T/server.jks ] || [ ! -f $T/truststore.jks ]; then
    rm -f $T/server.jks $T/truststore.jks $T/server.crt
    keytool -genkeypair -keystore $T/server.jks -storepass changeit -keypass changeit \
        -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.googleapis.com" \
        -ext "SAN=dns:www.googleapis.com,dns:smtp.gmail.com"
    keytool -exportcert -rfc -keystore $T/server.jks -storepass changeit -alias server -file $T/server.crt
    keytool -importcert -noprompt -keystore $T/truststore.jks -storepass changeit \
        -alias server -file $T/server.crt
fi
