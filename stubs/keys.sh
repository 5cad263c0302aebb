#!/usr/bin/env bash
# Makes the stand-ins' keys when they are missing (none of them is a real key; nothing here is
# committed): keys/spdb.jks holds the merchant's and the pay gateway's RSA key pairs, keys/tls.jks
# the gateway stand-in's TLS key pair for 127.0.0.1/localhost, and keys/cacert.jks its certificate
# alone, the CACert file the components read with no password. SPDB_KEYS names another folder.
set -e
dir="${SPDB_KEYS:-$(dirname "$0")/../keys}"
[ -f "$dir/cacert.jks" ] && exit 0
mkdir -p "$dir"
rm -f "$dir"/*.jks
pair() {
  keytool -genkeypair -keyalg RSA -keysize 2048 -validity 3650 -storetype JKS \
    -storepass changeit -keypass changeit "$@" 2>/dev/null
}
pair -keystore "$dir/spdb.jks" -alias merchant -dname CN=merchant
pair -keystore "$dir/spdb.jks" -alias paygate -dname CN=paygate
pair -keystore "$dir/tls.jks" -alias tls -dname CN=localhost -ext SAN=ip:127.0.0.1,dns:localhost
keytool -exportcert -keystore "$dir/tls.jks" -storepass changeit -alias tls -file "$dir/tls.cer" >/dev/null 2>&1
keytool -importcert -noprompt -storetype JKS -keystore "$dir/cacert.jks" -storepass changeit \
  -alias paygate -file "$dir/tls.cer" >/dev/null 2>&1
