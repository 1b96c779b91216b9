#!/bin/bash
# Unpack the AARs that maven-dependency-plugin copied to TARGET/aar/{main,test}, put their classes into
# TARGET/classes and TARGET/test-classes (on kotlinc's and surefire's class path), then
# compile the app's and every AAR's resources with Debian's aapt (Android 10) into one
# resource APK, generate R.java for the app and for every library package, compile those R classes
# into target/classes, and point Robolectric at the result (test_config.properties).
# usage: android-prep.sh TARGET_DIR APP_MANIFEST APP_RES_DIR FRAMEWORK_RES_APK APP_PACKAGE
set -euo pipefail
T=$1 MANIFEST=$2 APP_RES=$3 FW=$4 PKG=$5
OUT=$T/aapt
mkdir -p "$T/classes" "$T/test-classes"
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for f in "$T"/aar/$scope/*.aar; do
    [ -e "$f" ] || continue
    d=${f%.aar}
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -e "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
      done
    fi
  done
done
rm -rf "$OUT"; mkdir -p "$OUT/lib-res" "$OUT/gen" "$OUT/assets"
cp "$MANIFEST" "$OUT/AndroidManifest.xml"

res_args=(-S "$APP_RES")
pkgs=()
for aar in "$T"/aar/main/*/ "$T"/aar/test/*/; do
  aar=${aar%/}
  [ -d "$aar/res" ] || continue
  [ -n "$(ls -A "$aar/res")" ] || continue
  name=$(basename "$aar")
  cp -r "$aar/res" "$OUT/lib-res/$name"
  res_args+=(-S "$OUT/lib-res/$name")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != "$PKG" ] && pkgs+=("$p")
done
# aapt (v1, Android 10) can't take some of what newer AARs hold: see tools/aapt-compat.py
python3 "$(dirname "$0")/aapt-compat.py" "$FW" "$OUT/AndroidManifest.xml" "$OUT"/lib-res/* 2> "$OUT/aapt-compat.log"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FW" "${res_args[@]}" \
  -A "$(dirname "$APP_RES")/assets" -J "$OUT/gen" --extra-packages "$extra" --output-text-symbols "$OUT" \
  -F "$OUT/resources.ap_"

mkdir -p "$T/classes"
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$OUT/gen" -name R.java)

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
echo "android-prep: $(( ${#res_args[@]} / 2 )) res dirs, $(echo "$extra" | tr : '\n' | wc -l) library R packages"
