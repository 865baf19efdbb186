#!/usr/bin/env bash
# Stand-in for the app's storage server (stubs/server): makes its self-signed certificate, in a PKCS12 keystore
# (password changeit, alias stubserver) whose SubjectAlternativeName carries every host in the hosts file beside
# this script. The same file serves as the server's keystore and as the client JVM's trust store.
# Usage: cert.sh OUTFILE   (does nothing when OUTFILE is newer than the hosts file)
set -euo pipefail
out=${1:?usage: cert.sh OUTFILE}
hosts="$(dirname "$0")/hosts"
[ -f "$out" ] && [ "$out" -nt "$hosts" ] && exit 0
san=$(awk '!/^[[:space:]]*#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1
mkdir -p "$(dirname "$out")"
rm -f "$out"
keytool -genkeypair -noprompt -alias stubserver -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=storage.driveonweb.de, O=Stand-in storage server" -ext "SAN=$san" \
  -keystore "$out" -storetype PKCS12 -storepass changeit -keypass changeit
