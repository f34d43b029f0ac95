#!/usr/bin/env bash
# Runs the example as the log server would: builds the library, starts Derby's
# network server on 127.0.0.1:1527 (the server that configuration/cogstartup.xml
# names), runs the example from the install's bin folder with the native
# libraries on java.library.path, and stops the server again.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT="$PWD"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/example.classpath
CP="$ROOT/target/classes:$ROOT/target/test-classes:$(cat target/example.classpath)"
derby() { java -cp "$CP" -Dderby.system.home="$ROOT/derby" org.apache.derby.drda.NetworkServerControl "$@" -h 127.0.0.1 -p 1527; }
mkdir -p bin logs derby
derby start > derby/server.log 2>&1 &
trap 'derby shutdown > /dev/null 2>&1 || true' EXIT
for i in $(seq 60); do derby ping > /dev/null 2>&1 && break; sleep 0.5; done
cd bin
java -cp "$CP" -Djava.library.path="$ROOT/target/native" com.norbevia.example.LogServerExample
