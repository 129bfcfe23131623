#!/bin/sh
# Starts the stand-in server (stubs/) and the MIDlet in MicroEmulator's window.
cd "$(dirname "$0")"
[ -f target/mpfiaOR.jar ] || mvn -B -q package -DskipTests || exit 1
java stubs/StandInServer.java &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
sleep 3
if [ -z "$DISPLAY" ]; then RUN="xvfb-run -a"; fi
$RUN java -jar target/microemulator.jar target/mpfiaOR.jar
