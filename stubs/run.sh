#!/usr/bin/env bash
# Runs a class of the build (standin.Runner, standin.Bank or a component's main) with the build's
# classpath, making the keys first when they are missing.
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
bash "$root/stubs/keys.sh"
mvn -q -B -f "$root/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt" >&2
exec java -Dspdb.keys="${SPDB_KEYS:-$root/keys}" -cp "$root/target/classes:$(cat "$root/target/classpath.txt")" "$@"
