#!/usr/bin/env bash
# Links the library's manifest with the resources media3-session needs (its notification loads
# androidx.media3.session.R), and the tests' own bundled asset, into the resource APK and R classes
# Robolectric reads.
set -e
t=$1
r=$t/robolectric
mkdir -p "$r" "$t/generated-test-sources/r" "$t/test-classes/com/android/tools"
sed 's#<application#<uses-sdk android:minSdkVersion="21" android:targetSdkVersion="35"/>\n  <application#' "$2" > "$r/AndroidManifest.xml"
# Debian's framework-res is Android 10, which has no lStar attribute.
sed -i '/android:lStar/d' "$t"/aar/core-1.*/res/values*/*.xml
aapt package -f -m --auto-add-overlay -M "$r/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$(dirname "$2")/../test/res" -S "$t"/aar/media3-session-*/res -S "$t"/aar/media-1.*/res -S "$t"/aar/core-1.*/res \
  --extra-packages androidx.media3.session:androidx.media:androidx.core \
  -J "$t/generated-test-sources/r" -F "$r/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.norrivo.trackplayer\n' \
  "$r/AndroidManifest.xml" "$r/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
