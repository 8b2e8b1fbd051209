#!/usr/bin/env bash
# Maven puts no AAR on a class path. This unpacks the AARs that maven-dependency-plugin copied to
# target/aars/<scope>: their classes go to target/classes (test scope: target/test-classes), and
# their resources are linked with the app's by aapt into R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
res=()
packages=()
for aar in target/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=target/unpacked-aars/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -q "$aar" -d "$dir"
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  mkdir -p "$classes"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
  -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
