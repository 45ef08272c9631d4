#!/usr/bin/env bash
# The server stand-in's certificate for www.googleapis.com (HTTPS on 127.0.0.1:443), made by the
# build with keytool: target/servidor.p12 holds its key, target/confianza.p12 is the trust store
# that the tests and the start use (javax.net.ssl.trustStore). Nothing binary is committed.
set -euo pipefail
cd "$(dirname "$0")/../.."
[ -f target/confianza.p12 ] && exit 0
mkdir -p target
keytool -genkeypair -alias servidor -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.googleapis.com" \
  -ext "SAN=dns:www.googleapis.com" -keystore target/servidor.p12 -storetype PKCS12 -storepass servidor -keypass servidor
keytool -exportcert -alias servidor -keystore target/servidor.p12 -storepass servidor -file target/servidor.cer
keytool -importcert -noprompt -alias servidor -file target/servidor.cer -keystore target/confianza.p12 -storetype PKCS12 -storepass servidor
