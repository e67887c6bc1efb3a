#!/usr/bin/env bash
# The part of Gradle's Android build that Maven lacks, run by the pom in generate-sources: unpacks
# the AARs that maven-dependency-plugin copied, links every resource through Debian's aapt into
# target/resources.ap_ with an R class per library package, puts the AARs' classes on the class
# path and tells Robolectric where the manifest and resources are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"
T=$PWD/target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$T/aar" "$T/generated-sources/aapt"
mkdir -p "$T/aar" "$T/test-aar" "$T/generated-sources/aapt" "$T/classes" "$T/test-classes/com/android/tools"
for aar in "$T"/aars/*.aar; do unzip -qo "$aar" -d "$T/aar/$(basename "$aar" .aar)"; done
for aar in "$T"/test-aars/*.aar; do unzip -qo "$aar" -d "$T/test-aar/$(basename "$aar" .aar)"; done

# aapt v1 links against framework-res of API 29, which has no android:lStar, and does not know <id/>.
sed -i 's#<attr name="android:lStar"/>##' "$T/aar/core/res/values/values.xml"
find "$T/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( /|/)>#<item type="id" name="\1"/>#g' {} +

args=() packages=com.getcapacitor.android:com.capacitorjs.plugins.pushnotifications
for dir in "$T"/aar/*/; do
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res -S "$CAP/res" "${args[@]}" -A "$CAP/assets" \
  --extra-packages "$packages" -J "$T/generated-sources/aapt" -F "$T/resources.ap_"

# core's bytecode reads ColorStateListItem_android_lStar, which only exists when linked against API 31+.
sed -i -E 's/(public static (final )?int ColorStateListItem_lStar *= *([0-9]+);)/\1 public static \2int ColorStateListItem_android_lStar = \3;/' \
  "$T/generated-sources/aapt/androidx/core/R.java"
# The committed R.java holds the app's own ids.
rm "$T/generated-sources/aapt/com/rennelia/solorecall/R.java"

for jar in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do unzip -qo "$jar" -d "$T/classes"; done
for jar in "$T"/test-aar/*/classes.jar; do unzip -qo "$jar" -d "$T/test-classes"; done
printf '%s\n' "android_merged_manifest=$PWD/src/main/AndroidManifest.xml" \
  "android_resource_apk=$T/resources.ap_" "android_custom_package=com.rennelia.solorecall" \
  > "$T/test-classes/com/android/tools/test_config.properties"
