#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes into target/classes,
# rewrites the <id/> entries that Debian's aapt 1 rejects, and runs aapt to make R (one per package)
# and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "installing aapt" >&2; apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null; }
mkdir -p "$T/classes" "$T/generated-sources/r"
res_args=() ; packages=()
for file in "$T"/aars/*.aar; do
  aar="${file%.aar}"
  [ "$file" -nt "$aar" ] && { rm -rf "$aar"; unzip -qo "$file" -d "$aar"; }
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true
  for lib in "$aar"/libs/*.jar; do [ -f "$lib" ] && unzip -qo "$lib" -d "$T/classes" -x "META-INF/*" 2>/dev/null || true; done
  if [ -d "$aar/res" ]; then
    find "$aar/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$aar/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets --extra-packages "$extra" -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_"
