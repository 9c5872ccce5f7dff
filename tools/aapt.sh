#!/usr/bin/env bash
# Compiles the app's manifest and resources, with those of the AARs it runs with (unpacked by
# tools/install-deps.sh into .deps/res), into one resource APK, and generates R for com.ralrabex
# and for each AAR's package. Writes the test_config.properties that Robolectric reads.
# Usage: tools/aapt.sh TARGET_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=$(mkdir -p "$1" && cd "$1" && pwd)
ROOT=$(pwd)
GEN="$OUT/generated-sources/r"
rm -rf "$GEN" && mkdir -p "$GEN" "$OUT/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for d in .deps/res/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$GEN" -F "$OUT/resources.ap_" --extra-packages "$extra"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_resources=$ROOT/src/main/res
android_merged_assets=$ROOT/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=com.ralrabex
PROPS
