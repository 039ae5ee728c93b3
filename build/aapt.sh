#!/usr/bin/env bash
# Makes the library's R (and each AAR's) with Debian's aapt, plus the resource apk Robolectric reads.
# Called by the Maven build at generate-sources with the target directory; the AARs are copied
# by then to target/aar/<artifactId>.aar.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$1
main=$top/src/main
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=()
for f in "$t"/aar/*.aar; do
  a=${f%.aar}
  rm -rf "$a" && mkdir -p "$a" && (cd "$a" && unzip -qo "$f")
  [ -f "$a/classes.jar" ] && (cd "$t/classes" && unzip -qo "$a/classes.jar")
  [ -d "$a/res" ] || continue
  # Debian's aapt rejects <id name="..."/> in values files; the same resource as an item it takes.
  find "$a/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' {} +
  res+=(-S "$a/res")
  pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$a/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$t/generated-sources/r" -M "$main/AndroidManifest.xml" -S "$main/res" "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_resource_apk=$t/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.evrozo.android.cameraview
P
