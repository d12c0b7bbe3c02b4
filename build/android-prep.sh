#!/usr/bin/env bash
# Unpacks the AARs onto the class paths, compiles the resources with Debian's aapt into
# target/resources.ap_ (+ R.java for the app and every library package) and tells Robolectric where they are.
# Usage: android-prep.sh <basedir> <target dir> <app package>
set -euo pipefail
base=$1; target=$2; pkg=$3
res_dir=$target/aar-res; cls_dir=$target/aar-classes
mkdir -p "$res_dir" "$cls_dir" "$target/generated-sources/aapt" "$target/generated-test-resources/com/android/tools"

unz() { unzip -qo "$1" -d "$2" 2>/dev/null || python3 -m zipfile -e "$1" "$2"; }

while read -r aar; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar")
  [ -d "$cls_dir/$name" ] && continue
  src=$aar
  if grep -qx "${name%.aar}" "$base/build/jetify.list"; then
    src=$target/jetified/$name; mkdir -p "$target/jetified"
    java -cp "$target/jetifier/*" "$base/build/Jetify.java" "$aar" "$src" >/dev/null
  fi
  tmp=$res_dir/$name; rm -rf "$tmp"; mkdir -p "$tmp"
  unz "$src" "$tmp"
  mkdir -p "$cls_dir/$name"
  for jar in "$tmp/classes.jar" "$tmp"/libs/*.jar; do [ -f "$jar" ] && unz "$jar" "$cls_dir/$name"; done
  [ -d "$tmp/res" ] && python3 "$base/build/aar-res-fix.py" "$tmp/res"
done < <(tr ':' '\n' < "$target/aar/test.list")

args=(-S "$base/src/main/res"); extra=()
while read -r aar; do
  [ -n "$aar" ] || continue
  d=$res_dir/$(basename "$aar")
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && extra+=("$p")
done < <(tr ':' '\n' < "$target/aar/main.list")
[ -d "$base/src/main/assets" ] && args+=(-A "$base/src/main/assets")

stamp=$target/aapt.stamp
if [ ! -f "$stamp" ] || [ -n "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" $( [ -d "$base/src/main/assets" ] && echo "$base/src/main/assets") -newer "$stamp" 2>/dev/null | head -1)" ]; then
  rm -rf "$target/generated-sources/aapt"; mkdir -p "$target/generated-sources/aapt"
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/aapt" \
    --extra-packages "$(IFS=:; echo "${extra[*]}")" -F "$target/resources.ap_"
  touch "$stamp"
fi

cat > "$target/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
PROPS
