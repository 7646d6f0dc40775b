#!/bin/bash
# Starts the game in MicroEmulator's window: large device, 240x320 screen.
# Usage: ./run.sh [extra emulator options]     MIDlet class: $MIDLET (default AppMain)
# Needs an X display (e.g. Xvfb :99 & DISPLAY=:99 ./run.sh). Same as: mvn -q compile exec:exec
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/run.classpath
exec java -cp "target/classes:$(cat target/run.classpath)" org.microemu.app.Main \
    --device org/microemu/device/large/device.xml --appclassloader system --quit "$@" "${MIDLET:-AppMain}"
