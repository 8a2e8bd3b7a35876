#!/usr/bin/env bash
# Unpacks the support library's AARs (classes onto the class path, resources for aapt) and links
# the app's resources with theirs, writing R for the app and each library package.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
aars="$target/aars"
unpacked="$target/aar-unpacked"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  dir="$unpacked/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
  fi
  for lib in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$lib" ] && (cd "$target/classes" && jar xf "$lib")
  done
  rm -rf "$target/classes/META-INF"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" \
  -A "$base/src/main/assets" \
  -S "$base/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_"
