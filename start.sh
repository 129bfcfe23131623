#!/bin/sh
# Builds the MIDlet, starts the stand-in server (stubs/) and opens the MIDlet in MicroEmulator's
# window. Pick the MIDlet in the emulator's list with its Start soft key.
cd "$(dirname "$0")"
mvn -B -q package -DskipTests || exit 1
java -cp target/test-classes StandInServer &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
sleep 2
if [ -z "$DISPLAY" ]; then RUN="xvfb-run -a"; fi
$RUN java -jar target/microemulator.jar target/mpfiaOR.jar
