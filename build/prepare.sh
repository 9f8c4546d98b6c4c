#!/usr/bin/env bash
# Puts the Android libraries (AARs) into the build and makes R with aapt.
# Maven resolves AARs but puts none on a class path: their classes.jar (and libs/*.jar) are unzipped
# into target/classes (main) or target/test-classes (test-only), their res/ is fed to aapt, and
# Robolectric is told where the linked resources are.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
export LC_ALL=C

unpack() { # aar, destination for classes
  local aar=$1 dest=$2 name work
  name=$(basename "$aar" .aar)
  work=$target/aar-unpacked/$name
  if [ ! -d "$work" ] || [ "$aar" -nt "$work" ]; then
    rm -rf "$work"; mkdir -p "$work"
    unzip -q -o "$aar" -d "$work"
    # aapt v1 rejects <id name="x"/> in values files
    if [ -d "$work/res" ]; then
      find "$work/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    fi
  fi
  mkdir -p "$dest"
  for jar in "$work/classes.jar" "$work"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
  done
  true
}

mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=() packages=()
for aar in $(ls "$target"/aars/main/*.aar 2>/dev/null | sort); do
  unpack "$aar" "$target/classes"
  work=$target/aar-unpacked/$(basename "$aar" .aar)
  if [ -d "$work/res" ]; then res_args+=(-S "$work/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
for aar in $(ls "$target"/aars/all/*.aar 2>/dev/null | sort); do
  [ -f "$target/aars/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
# The cascades FaceDetectionActivity writes out from its assets: the face and eye cascades from
# Debian's opencv-data, the mouth and nose stand-ins from stubs/cascade.
mkdir -p "$target/cascade-assets/cascade"
cp /usr/share/opencv4/haarcascades/haarcascade_{frontalface_alt,eye,eye_tree_eyeglasses}.xml \
  "$root"/stubs/cascade/*.xml "$target/cascade-assets/cascade"
assets=(-A "$target/cascade-assets")
[ -d "$root/src/main/assets" ] && assets+=(-A "$root/src/main/assets")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$framework" ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/imageprocessing.ap_"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/imageprocessing.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.fenmevia.imageprocessing
PROPS
