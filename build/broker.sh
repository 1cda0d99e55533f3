#!/usr/bin/env bash
# Starts (start) or stops (stop) the MQTT broker that build/hosts points mqtt.staging.example and
# mqtt.production.example at: Debian's mosquitto on 127.0.0.1:41883, taking the user name and password that
# MqttService sends. Run from the project's root.
set -euo pipefail
d=$PWD/target/broker
case "${1:-start}" in
  start)
    mkdir -p "$d"
    [ -f "$d/pid" ] && kill "$(cat "$d/pid")" 2>/dev/null && sleep 1
    mosquitto_passwd -c -b "$d/passwd" MQTT_USER_PLACEHOLDER MQTT_PASSWORD_PLACEHOLDER 2>/dev/null
    chmod 600 "$d/passwd"
    printf 'listener 41883 127.0.0.1\nallow_anonymous false\npassword_file %s\npid_file %s\nuser root\n' \
      "$d/passwd" "$d/pid" > "$d/mosquitto.conf"
    mosquitto -c "$d/mosquitto.conf" -d
    for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/41883) 2>/dev/null && exit 0; sleep 0.1; done
    echo "broker did not start" >&2; exit 1 ;;
  stop)
    [ -f "$d/pid" ] && kill "$(cat "$d/pid")" 2>/dev/null; rm -f "$d/pid" ;;
esac
