#!/usr/bin/env bash
# The start: builds the app and its stand-ins, starts the DNS server (Debian's dnsmasq with
# stubs/dnsmasq.conf on 127.0.0.1:5353) and runs launcher.AppHost, the stand-in for the phone,
# on standard input. dnsmasq stops when the app ends.
set -e
cd "$(dirname "$0")/.."
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
dnsmasq --conf-file=stubs/dnsmasq.conf --keep-in-foreground &
dnsmasq=$!
trap 'kill $dnsmasq' EXIT
java -Drobolectric.usePreinstrumentedJars=false \
    --add-opens java.base/java.io=ALL-UNNAMED --add-opens java.base/sun.nio.ch=ALL-UNNAMED \
    -cp "target/test-classes:target/classes:target/androidx-test-monitor/classes.jar:$(cat target/classpath.txt)" \
    launcher.AppHost
