#!/usr/bin/env bash
# Unpacks the support AARs that Maven copied to target/aars and target/test-aars, puts their classes
# on the class paths, and has Debian's aapt make R.java (for the app and every AAR package) and the
# resource apk target/app.ap_ that Robolectric reads. Called by Maven in generate-sources.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/test-aar-classes" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r"
res=()
packages=()
for aar in $(find "$t/aars" -name '*.aar' | sort); do
  dir="$t/aar/${aar#$t/aars/}"
  dir="${dir%.aar}"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes"
  done
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
done
for aar in $(find "$t/test-aars" -name '*.aar' | sort); do
  unzip -qo -p "$aar" classes.jar > "$t/test-aar-classes.jar"
  unzip -qo "$t/test-aar-classes.jar" -d "$t/test-aar-classes"
  rm "$t/test-aar-classes.jar"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I "$framework" -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$t/app.ap_"
