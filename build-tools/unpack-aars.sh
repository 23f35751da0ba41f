#!/usr/bin/env bash
# Unpacks AARs for a plain Maven build: each AAR's classes.jar (and libs/*.jar) into a class
# folder, and its res/, R.txt and AndroidManifest.xml into a folder of its own for aapt.
# Usage: unpack-aars.sh <folder of .aar files> <classes folder> <resources folder>
set -euo pipefail
aars=$1 classes=$2 res=$3
mkdir -p "$classes" "$res"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
for aar in "$aars"/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  rm -rf "$tmp"/* "$res/$name"
  unzip -q -o "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    if [ -e "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  mkdir -p "$res/$name"
  if [ -d "$tmp/res" ]; then cp -r "$tmp/res" "$res/$name/res"; fi
  for f in R.txt AndroidManifest.xml; do if [ -e "$tmp/$f" ]; then cp "$tmp/$f" "$res/$name/"; fi; done
  # Debian's aapt (v1, Android 10 framework) reads neither API 31's android:lStar nor aapt2's
  # <id name="x"/>.
  if [ -d "$res/$name/res" ]; then
    find "$res/$name/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<attr name="android:lStar"/>##g' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
rm -f "$classes/module-info.class"
