#!/bin/bash
# Compiles the stand-ins into $1 (default /tmp/stubout) with javac, for the tools here.
"$(dirname "$0")/classpath.sh"
out=$(realpath -m "${1:-/tmp/stubout}"); rm -rf "$out"; mkdir -p "$out"
J=$(ls -d /usr/lib/jvm/temurin-* | sort -V | tail -1)/bin/javac
cd "$(dirname "$0")/../stubs" && $J -nowarn -Xmaxerrs 2000 -proc:none --release 21 -d $out -cp "$(cat /tmp/modcp.txt)" $(find src/main/java -name '*.java') 2>&1
