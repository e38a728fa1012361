#!/usr/bin/env bash
# The Android build steps Maven has no plugin for: unpacks the support library AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path, makes R for the app
# and for every library package with Debian's aapt, and tells Robolectric where the resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/assets" "$t/test-classes/com/android/tools"
res=() packages=()
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$t/classes" -x 'META-INF/*'
  done
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$t/resources.ap_
android_merged_assets=$top/$t/assets
EOF
