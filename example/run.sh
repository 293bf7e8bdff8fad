#!/usr/bin/env bash
# Runs a host script against the stand-in backend:
#   bash example/run.sh [script] [strategyFolder] [--no-tcp]
# It builds the project, starts stubs/server on this machine (port 443, so as root), runs
# example/ExampleHost under Robolectric on the script, and stops the server again.
set -euo pipefail
cd "$(dirname "$0")/.."
script=${1:-example/sample.script}
folder=${2:-example/strategies}
tcp=${3:-}

mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp "target/classes:$(cat target/classpath.txt)" server.BackendServer "$folder" $tcp > target/server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true; wait $server 2>/dev/null || true; echo "--- the stand-in backend printed:"; cat target/server.log' EXIT
for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break; sleep 0.2; done

mvn -q -B test -Dtest=ExampleHost -Dexample.script="$script" -DtrimStackTrace=false
