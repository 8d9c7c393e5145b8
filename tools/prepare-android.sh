#!/usr/bin/env bash
# Android's part of the build, run by Maven in generate-sources: unpacks the AARs' classes onto the
# class paths, merges the app's and the libraries' resources with Debian's aapt (each library's R
# class and the resource package that Robolectric loads), and writes BuildConfig.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/android
rm -rf "$T/aar/unpacked" "$GEN"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/unpacked" "$GEN/com/renlania/gateway"

res_args=()
packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/unpacked/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  # Main AARs go onto the main class path, test-only ones onto the test class path only.
  out=$T/test-classes
  [ -f "$T/aar/main/$name.aar" ] && out=$T/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither attributes newer than its framework (API 29) nor aapt2's short id form.
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
      -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$GEN" --extra-packages "$extra"

# The app's R.java is checked in, with the ids that res/values/public.xml pins.
rm -f "$GEN/com/renlania/gateway/R.java"
# The lStar attribute removed above is still read by androidx.core through its own index.
core_r=$GEN/androidx/core/R.java
if [ -f "$core_r" ] && ! grep -q 'ColorStateListItem_android_lStar' "$core_r"; then
  sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' "$core_r"
fi

cat > "$GEN/com/renlania/gateway/BuildConfig.java" <<'JAVA'
package com.renlania.gateway;

public final class BuildConfig {
  public static final boolean DEBUG = true;
  public static final String APPLICATION_ID = "com.renlania.gateway";
  public static final String BUILD_TYPE = "debug";
}
JAVA

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.renlania.gateway
PROPS
