#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
# target/classes, their assets to target/assets, and aapt links the app's resources with theirs
# into target/resources.ap_ and the R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
rm -rf "$out/aar" "$out/assets" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/assets" "$out/classes" "$out/generated-sources/r"
res=() packages=()
for aar in "$out"/aars/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$out/assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A "$out/assets" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" ${extra:+--extra-packages "$extra"} -F "$out/resources.ap_"
