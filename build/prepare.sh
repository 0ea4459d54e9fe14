#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the AARs that copy-dependencies left in target/aar,
# put their classes on the class path, make R with aapt and write Robolectric's config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=() packages=()
for scope in compile test; do
  [ -d "$target/aar/$scope" ] || continue
  [ "$scope" = compile ] && out="$target/classes" || out="$target/test-classes"
  for aar in "$target/aar/$scope"/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -o "$jar" -d "$out"
    done
    [ "$scope" = compile ] || continue
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && res_args+=(-A "$dir/assets")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  "${res_args[@]}" -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/app.ap_
PROPS
