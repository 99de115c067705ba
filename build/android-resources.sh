#!/usr/bin/env bash
# Puts the AndroidX AARs' classes on the class paths (app AARs into target/classes, test-only ones
# into target/test-classes), builds R and the resource apk with Debian's aapt, and writes the
# config through which Robolectric finds the app.
set -e
cd "$(dirname "$0")/.."
T=$PWD/target
res=(); pkgs=()
mkdir -p "$T/aar/x" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
for a in "$T"/aar/all/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/x/$n
  if [ ! -d "$d" ]; then
    unzip -qo "$a" -d "$d"
    out=$T/test-classes; [ -f "$T/aar/main/$n.aar" ] && out=$T/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    # aapt 10 reads neither the aapt2 form of ids nor the API 31 attribute lStar.
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"\/>/d' {} +
  fi
  if [ -d "$d/res" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  --custom-package cc.dorriro.slurp --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.apk"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cc.dorriro.slurp\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.apk" > "$T/test-classes/com/android/tools/test_config.properties"
