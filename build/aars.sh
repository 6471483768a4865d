#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes.jar (and libs/*.jar) into the class
# output of its scope, keeping its res/ under target/aar/<name> for aapt.
set -e
t=$1
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  [ -f "$out/.aars-unpacked" ] && continue
  mkdir -p "$out"
  for a in "$t"/aars/$scope/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$a" classes.jar libs res)
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then (cd "$out" && jar xf "$j"); fi
    done
  done
  touch "$out/.aars-unpacked"
done
