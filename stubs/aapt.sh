#!/usr/bin/env bash
# Build step (called by the pom): Debian's aapt compiles the app's res/, assets/ and manifest with
# the support libraries' res/, generates R for the app and for each library package, and packages
# the resource apk that Robolectric loads. Each AAR is unpacked first and its classes join the app's.
# The test-scope AARs (in <folder of AARs>/test) only add their classes to the test classes.
# Args: <folder of AARs> <framework-res.apk> <target dir> <classes dir> <test classes dir>
set -euo pipefail
aars=$1 framework=$2 target=$3 classes=$4 testclasses=$5
main=src/main
unpack() { # <aar> <classes dir>
  local d=${1%.aar}
  [ -d "$d" ] && return
  mkdir -p "$d" "$2"
  (cd "$d" && jar xf "$1")
  [ ! -f "$d/classes.jar" ] || (cd "$2" && jar xf "$d/classes.jar")
}
for aar in "$aars"/*.aar; do unpack "$aar" "$classes"; done
for aar in "$aars"/test/*.aar; do unpack "$aar" "$testclasses"; done
args=() packages=()
for d in "$aars"/*/; do
  [ "$d" != "$aars/test/" ] || continue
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
