#!/bin/bash
# Developer aid: compiles the given files (and what they reference through the source paths) into a
# temporary folder, against the class path that `mvn dependency:build-classpath` wrote to target/cp.txt.
cd "$(dirname "$0")/.."
out=$(mktemp -d)
javac -nowarn -Xmaxerrs 400 -proc:none -encoding UTF-8 -d "$out" -cp "target/classes:$(cat target/cp.txt)" \
  -sourcepath "src/main/java:stubs:target/generated-sources/r" "$@" 2>&1 | grep -v '^Note:'
rm -rf "$out"
