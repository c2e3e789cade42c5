#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unzips each copied AAR into its own folder
# and its classes.jar into target/classes, then has Debian's aapt make R for this package and for
# every AAR with resources, and the resource package that Robolectric loads through
# com/android/tools/test_config.properties.
# Usage: android-resources.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
T="$1"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
res=(-S src/main/res)
pkgs=()
for aar in "$T"/aar/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qo "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
  fi
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I "$2" \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
  "$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" \
  > "$T/test-classes/com/android/tools/test_config.properties"
