#!/usr/bin/env bash
# Developer aid: compiles every Java file of src/main/java (in the build or not) against stubs/,
# the served libraries and R, and writes javac's errors to <build>/check-all.txt, so that one can
# see what each missing class or member blocks. Run `mvn compile` once first. Usage:
#   tools/check_all.sh [build-dir] [file-filter-regex]
set -u
cd "$(dirname "$0")/.."
BUILD=${1:-target}
FILTER=${2:-.}
mvn -B -ntp -q dependency:build-classpath -Dmdep.outputFile="$BUILD/cp.txt" -Dmdep.includeScope=compile >/dev/null
CP="$BUILD/classes:$(tr ':' '\n' < "$BUILD/cp.txt" | grep -v '\.aar$' | paste -sd:)"
find src/main/java -name '*.java' | grep -E "$FILTER" > "$BUILD/check-all-files.txt"
rm -rf "$BUILD/check-all"; mkdir -p "$BUILD/check-all"
javac -nowarn -Xmaxerrs 200000 -XDshould-stop.ifError=FLOW -XDshould-stop.at=FLOW -encoding UTF-8 -proc:none -implicit:none -d "$BUILD/check-all" -cp "$CP" \
  -sourcepath "stubs:src/main/java:$BUILD/generated-sources/r" @"$BUILD/check-all-files.txt" > "$BUILD/check-all.txt" 2>&1
grep -c 'error:' "$BUILD/check-all.txt"
