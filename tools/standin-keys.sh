#!/usr/bin/env bash
# Makes the stand-ins' key store (one certificate whose SAN names every host of the hosts file and 127.0.0.1)
# and the tests' trust store holding that certificate, with the JDK's keytool; nothing while they are newer than
# the hosts file. Usage: standin-keys.sh <keytool> <hosts file> <out dir> <password>
set -euo pipefail
keytool=$1 hosts=$2 dir=$3 pass=$4
[ "$dir/trust.p12" -nt "$hosts" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12"
san=$(awk '!/^#/ { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' "$hosts")ip:127.0.0.1
"$keytool" -genkeypair -keystore "$dir/server.p12" -storepass "$pass" -alias standin -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=standin -ext "SAN=$san"
"$keytool" -exportcert -keystore "$dir/server.p12" -storepass "$pass" -alias standin -file "$dir/standin.crt"
"$keytool" -importcert -noprompt -keystore "$dir/trust.p12" -storepass "$pass" -alias standin -file "$dir/standin.crt"
