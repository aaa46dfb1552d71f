#!/usr/bin/env bash
# Stand-in for the smart card: a SoftHSM2 token (a real PKCS#11 token in software) in DIR, with
# its own SOFTHSM2_CONF, holding an RSA and an EC test key, each with its certificate from a test
# CA. PIN 1234; the PKCS#12 copies (password 123456) stay in DIR for the self-test.
# Use: bash stubs/card.sh DIR, then SOFTHSM2_CONF=DIR/softhsm2.conf for the daemon.
set -euo pipefail
mkdir -p "$1"
dir=$(cd "$1" && pwd)
rm -rf "$dir/tokens" "$dir"/*.p12
mkdir "$dir/tokens"
echo "directories.tokendir = $dir/tokens" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF=$dir/softhsm2.conf
softhsm2-util --init-token --free --label card --so-pin 87654321 --pin 1234 > /dev/null
printf 'name=card\nlibrary=/usr/lib/softhsm/libsofthsm2.so\n' > "$dir/pkcs11.cfg"
store() { keytool -noprompt -storetype PKCS12 -storepass 123456 -keystore "$dir/$1.p12" "${@:2}"; }
store ca -genkeypair -alias ca -keyalg RSA -dname "CN=Тестов УЦ" -ext bc:c -validity 3650
store ca -exportcert -rfc -alias ca > "$dir/ca.pem"
for alg in RSA EC; do
    store $alg -genkeypair -alias $alg -keyalg $alg -dname "CN=Тест $alg"
    store $alg -certreq -alias $alg | store ca -gencert -rfc -alias ca -validity 365 \
        | cat - "$dir/ca.pem" > "$dir/$alg.pem"
    store $alg -importcert -alias $alg -file "$dir/$alg.pem" > /dev/null
    keytool -importkeystore -noprompt -srckeystore "$dir/$alg.p12" -srcstorepass 123456 \
        -srcalias $alg -destkeystore NONE -deststoretype PKCS11 -deststorepass 1234 \
        -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$dir/pkcs11.cfg" > /dev/null
done
