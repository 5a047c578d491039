#!/bin/bash
# Unpacks each AAR, builds the database asset from its SQL file, links the app's and the AARs'
# resources with aapt (R classes and the resource package Robolectric loads), and puts each AAR's
# classes.jar into target/classes.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/generated-sources/r $T/classes $T/assets
args=(); pkgs=(com.garlano.mytuner.dataprovider)
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; unzip -qo "$a" -d "$d"
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -d "$d/res" ] && pkgs+=("$p")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -x 'META-INF/*' -d $T/classes || true
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -x 'META-INF/*' -d $T/classes || true; done
done
cp -r src/main/assets/. $T/assets/
if [ -f src/main/sql/ituner.sql ]; then rm -f $T/assets/ituner.sqlite; sqlite3 $T/assets/ituner.sqlite < src/main/sql/ituner.sql; fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A $T/assets "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --custom-package com.garlano.itunerlib --extra-packages "$extra" \
  -J $T/generated-sources/r -F $T/resources.ap_
