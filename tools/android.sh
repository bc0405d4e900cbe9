#!/usr/bin/env bash
# The part of an Android build that Maven has no plugin for: it unpacks the AARs that Maven copied
# (target/aars/main, target/aars/test) into the class folders, makes R and the resource apk with
# Debian's aapt (the app's res first, then each AAR's) and writes the config Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/assets"

res=()
pkgs=()
for kind in main test; do
  out="$T/classes"
  [ "$kind" = test ] && out="$T/test-classes"
  [ -d "$T/aars/$kind" ] || continue
  for f in $(find "$T/aars/$kind" -name '*.aar' | sort); do
    d="$T/aar/$(basename "$f" .aar)"
    mkdir -p "$d"
    unzip -qo "$f" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    if [ "$kind" = main ] && [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      if [ -d "$d/res" ]; then
        # aapt 1 knows neither <id name=".."/> in values nor the newer android:lStar attribute
        find "$d/res" -name '*.xml' -exec sed -i \
          -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
          -e 's/android:lStar/lStar/g' {} +
        res+=(-S "$d/res")
      fi
    fi
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
# Debian's framework-res predates foregroundServiceType="specialUse": aapt gets a copy without it
sed 's/android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$T/AndroidManifest.xml" -I "$FW" -S src/main/res "${res[@]}" \
  --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

# Robolectric's binary resources mode reads this from the test class path
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.garsatro.vpn
EOF

