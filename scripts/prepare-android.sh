#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class path (target/classes), links the app's and the AARs' resources with Debian's aapt into
# target/app.ap_ and R.java, and points Robolectric at them.
# Usage: prepare-android.sh <framework-res.apk> <app package>
set -e
FRAMEWORK=$1
APP_PACKAGE=$2
T=target
mkdir -p $T/classes $T/generated-sources/r
RES=""
PKGS="com.jrummyapps.android.res:com.jrummyapps.android.resources"
for a in $T/aar/*.aar; do
  d="${a%.aar}"
  rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$a")")
  if [ -f "$d/classes.jar" ]; then
    (cd $T/classes && jar xf "../aar/$(basename "$d")/classes.jar")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
rm -rf $T/classes/META-INF
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r \
  -M src/main/AndroidManifest.xml -S src/main/res $RES -I "$FRAMEWORK" \
  --extra-packages "$PKGS" -F $T/app.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' \
  "$PWD/$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" "$APP_PACKAGE" \
  > $T/test-classes/com/android/tools/test_config.properties
