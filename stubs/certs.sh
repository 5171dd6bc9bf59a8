#!/usr/bin/env bash
# Build step (called by the pom): the back-end stand-in's own certificate, with the host names the
# app's URLs use as subject alternative names, a trust store holding it, and a hosts file that
# maps those names to this machine: to a loopback address of this checkout's own (STUB_ADDR, or one
# taken from its path), so that test runs of two checkouts do not meet. Arg: <output dir>
set -euo pipefail
out=$1
names=$(cat stubs/hostnames)
[ "$out/server.p12" -nt stubs/hostnames ] || {
  rm -f "$out/server.p12" "$out/truststore.jks" "$out/server.cer"
  san=$(for n in $names; do printf 'dns:%s,' "$n"; done)
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stub \
    -ext "san=${san}ip:127.0.0.1" -storetype PKCS12 -keystore "$out/server.p12" \
    -storepass changeit -keypass changeit -noprompt
  keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass changeit -file "$out/server.cer"
  keytool -importcert -alias stub -file "$out/server.cer" -keystore "$out/truststore.jks" \
    -storetype JKS -storepass changeit -noprompt
}
addr=${STUB_ADDR:-127.0.0.$(( $(printf %s "$PWD" | cksum | cut -d' ' -f1) % 250 + 2 ))}
for n in $names; do echo "$addr $n"; done > "$out/hosts"
