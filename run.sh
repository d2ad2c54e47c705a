#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's Swing window, a 240x320 device.
# Usage: ./run.sh [--wap]   (--wap: with target/game-wap.jad, i.e. WAP-LINK: localhost/games)
# Keys: arrows, Enter = select/fire, F1/F2 = left/right soft key, 0-9 (if keys do nothing, click the screen).
# Closing the window, or the MIDlet exiting, ends it. RecordStore: ~/.microemulator/suite-null/.
set -euo pipefail
cd "$(dirname "$0")"
jad=target/game.jad
if [ "${1:-}" = --wap ]; then jad=target/game-wap.jad; fi
mvn -B -q -DskipTests package
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
  -DincludeScope=runtime -Dmdep.outputFile=target/emulator.classpath
# The MIDlet class starts at once (a JAD alone opens MicroEmulator's launcher list first);
# its getAppProperty values come from the JAD, its classes and resources from game.jar.
exec java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main --resizableDevice 240 320 \
  --quit --appclasspath target/game.jar GameMidlet --propertiesjad "$jad"
