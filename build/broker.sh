#!/usr/bin/env bash
# Starts (start) or stops (stop) the MQTT broker that build/hosts points mqtt.staging.example and
# mqtt.production.example at: Debian's mosquitto on 127.0.0.1:41883 over TLS, taking the user name and password
# that MqttService sends. Makes the TLS key that it and the tests' host-list server use, and the trust store that
# the JVM is given in the pom. Run from the project's root.
set -euo pipefail
d=$PWD/target/broker t=$PWD/target/tls
case "${1:-start}" in
  start)
    mkdir -p "$d" "$t"
    if [ ! -f $t/server.pem ]; then
      keytool -genkeypair -alias host -keyalg RSA -dname CN=app-stg.example -validity 3650 -storetype PKCS12 \
        -ext SAN=dns:app-stg.example,dns:mqtt.staging.example,dns:mqtt.production.example \
        -keystore $t/server.p12 -storepass changeit -keypass changeit >/dev/null 2>&1
      keytool -exportcert -alias host -keystore $t/server.p12 -storepass changeit -file $t/host.cer >/dev/null 2>&1
      keytool -importcert -noprompt -alias host -file $t/host.cer -keystore $t/trust.p12 -storepass changeit \
        -storetype PKCS12 >/dev/null 2>&1
      openssl pkcs12 -in $t/server.p12 -passin pass:changeit -nodes -out $t/server.pem
    fi
    [ -f "$d/pid" ] && kill "$(cat "$d/pid")" 2>/dev/null && sleep 1
    mosquitto_passwd -c -b "$d/passwd" MQTT_USER_PLACEHOLDER MQTT_PASSWORD_PLACEHOLDER 2>/dev/null
    chmod 600 "$d/passwd"
    printf 'listener 41883 127.0.0.1\ncertfile %s\nkeyfile %s\nallow_anonymous false\npassword_file %s\npid_file %s\nuser root\n' \
      "$t/server.pem" "$t/server.pem" "$d/passwd" "$d/pid" > "$d/mosquitto.conf"
    mosquitto -c "$d/mosquitto.conf" -d
    for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/41883) 2>/dev/null && exit 0; sleep 0.1; done
    echo "broker did not start" >&2; exit 1 ;;
  stop)
    [ -f "$d/pid" ] && kill "$(cat "$d/pid")" 2>/dev/null; rm -f "$d/pid" ;;
esac
