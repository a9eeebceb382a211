#!/usr/bin/env bash
# Unpacks the androidx AARs that Maven copied (pom.xml, initialize phase) and makes what Gradle's
# Android plugin would: each AAR's classes on the class path (main AARs into classes/, test-only ones
# into test-classes/), the libraries' R classes and the app's resource table (Debian's aapt, linked
# against framework-res.apk), the manifest Robolectric reads, and com/android/tools/test_config.properties.
set -euo pipefail
base=$1; out=$2
stamp=$out/aar/.done
[ -f "$stamp" ] && [ "$stamp" -nt "$base/pom.xml" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" -newer "$stamp" 2>/dev/null)" ] && exit 0
rm -rf "$out/aar" "$out/generated-sources/r"; mkdir -p "$out/aar" "$out/classes" "$out/test-classes/com/android/tools" "$out/generated-sources/r"
fw=/usr/share/android-framework-res/framework-res.apk
pkgs=(); resdirs=()
for f in "$out"/aars/all/*.aar; do
  n=$(basename "$f" .aar); d=$out/aar/$n
  mkdir -p "$d"; unzip -qo "$f" -d "$d"
  dest=$out/test-classes; [ -f "$out/aars/main/$n.aar" ] && dest=$out/classes
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d "$dest" -x 'META-INF/MANIFEST.MF' >/dev/null || [ $? = 11 ]; }
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && { unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF' >/dev/null || [ $? = 11 ]; }; done
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -d "$d/res" ] && [ -n "$p" ]; then
    # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    pkgs+=("$p"); resdirs+=(-S "$d/res")
  fi
done
app=com.zenrelix.remote.netbar
# The manifest with the placeholders Gradle fills and class names made absolute.
sed -e 's|\${applicationId}|'$app'|g' -e 's|android:name="\.|android:name="com.zenrelix.remote.|g' \
    -e 's|package="com.zenrelix.remote"|package="'$app'"|' "$base/src/main/AndroidManifest.xml" > "$out/aar/AndroidManifest.xml"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --non-constant-id --auto-add-overlay -J "$out/generated-sources/r" -M "$out/aar/AndroidManifest.xml" \
  -I "$fw" -S "$base/src/main/res" "${resdirs[@]}" --extra-packages "$extra" --min-sdk-version 26 --target-sdk-version 34
# The app's own R stays the hand-written src/main/java/com/zenrelix/remote/R.java (public.xml keeps its ids).
rm -rf "$out/generated-sources/r/com/zenrelix/remote"
aapt package -f --auto-add-overlay -M "$out/aar/AndroidManifest.xml" -I "$fw" -S "$base/src/main/res" "${resdirs[@]}" \
  --min-sdk-version 26 --target-sdk-version 34 -F "$out/aar/app.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$out/aar/AndroidManifest.xml
android_resource_apk=$out/aar/app.ap_
android_custom_package=com.zenrelix.remote
P
touch "$stamp"
