#!/bin/sh
# Builds the MIDlet, starts the stand-in server (stubs/) and starts the MIDlet in MicroEmulator's
# window (by its class, so that startApp does not run on the window's event thread and the wait
# form shows during the first storage download). PORT picks the server's port (18080), SERIAL the
# storage serial it serves; further arguments go to MicroEmulator (--rms memory: a clean start).
cd "$(dirname "$0")"
PORT=${PORT:-18080}
mvn -B -q package -DskipTests -Dstub.port=$PORT || exit 1
java -Dport=$PORT ${SERIAL:+-Dserial=$SERIAL} -cp target/test-classes StandInServer &
SERVER=$!
trap 'kill $SERVER' EXIT INT TERM
sleep 2
if [ -z "$DISPLAY" ]; then RUN="xvfb-run -a"; fi
# target/test-classes holds the phone's GPS stand-in (stubs/javax/microedition/location)
$RUN java -cp target/microemulator.jar:target/test-classes org.microemu.app.Main "$@" --appclasspath target/mpfiaOR.jar mpfiaOR
