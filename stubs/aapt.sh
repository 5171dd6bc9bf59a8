#!/usr/bin/env bash
# Build step (called by the pom): Debian's aapt compiles the app's res/, assets/ and manifest with
# the support libraries' res/, generates R for the app and for each library package, and packages
# the resource apk that Robolectric loads. Args: <unpacked AARs> <framework-res.apk> <target dir>
set -euo pipefail
aars=$1 framework=$2 target=$3
main=src/main
args=() packages=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  args+=(-S "$d/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M $main/AndroidManifest.xml -S $main/res "${args[@]}" -A $main/assets \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/resources.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$main/AndroidManifest.xml
android_merged_resources=$PWD/$main/res
android_merged_assets=$PWD/$main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.obvoto.magicporting
PROPS
