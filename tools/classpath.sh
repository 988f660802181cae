#!/bin/bash
# Writes the mod's compile class path (the served libraries, no stand-ins) to /tmp/modcp.txt once.
cd "$(dirname "$0")/.."
[ -s /tmp/modcp.txt ] && exit 0
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -1)
mvn -B -ntp -q -N install >/dev/null && mvn -B -ntp -q -pl stubs install -DskipTests >/dev/null \
  && mvn -B -ntp -q -pl mod dependency:build-classpath -Dmdep.outputFile=/tmp/modcp.txt >/dev/null \
  && mvn -B -ntp -q dependency:get -Dartifact=org.junit.platform:junit-platform-console-standalone:1.11.3 >/dev/null
