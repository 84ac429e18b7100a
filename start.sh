#!/usr/bin/env bash
# Opens the game in MicroEmulator's window. The stand-in photo server starts first on a free
# loopback port and serves as the emulator's HTTP proxy; it stops when the window closes.
set -eu
cd "$(dirname "$0")"
mvn -q package -DskipTests
[ -f target/microemulator-2.0.4.jar ] ||
  mvn -q dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
coproc SERVER { exec java -cp target/dravazo-1.0-stubs.jar photo.PhotoServer 0; }
trap 'kill $SERVER_PID' EXIT
read -r port <&"${SERVER[0]}"
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -jar target/microemulator-2.0.4.jar \
  --classpath target/dravazo-1.0-stubs.jar --appclassloader relaxed target/dravazo-1.0.jar
