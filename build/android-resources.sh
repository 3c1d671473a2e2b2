#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR dependencies' classes onto the
# class paths and makes R and the resource package (.ap_) with Debian's aapt, then tells
# Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r $T/test-libs
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-libs/com/android/tools

unpack() { # aar, destination of its classes
  local x=$T/aar-x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' '*/R.class' '*/R$*.class' -d "$2" 2>&1 | { grep -v "^caution" || true; }
  done
  if [ -s "$x/R.txt" ] || [ -d "$x/res" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$x/res" ] && res+=(-S "$x/res")
  return 0
}

packages=() res=()
for aar in $T/aars/*.aar; do unpack "$aar" $T/classes; done
main_packages=("${packages[@]}") main_res=("${res[@]}")
for aar in $T/test-aars/*.aar; do
  [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" $T/test-libs
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${main_res[@]}" \
  --extra-packages "$(IFS=:; echo "${main_packages[*]}")" \
  -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-libs/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.braravo
PROPS
