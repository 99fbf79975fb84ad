#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied to
# target/aars (their classes go into target/classes, androidx.test:monitor into target/test-classes),
# takes react-native-device-info's Java sources from npm, and links src/main/res with the AARs'
# resources through Debian's aapt: R.java for the app and each library, target/resources.ap_, and the
# test_config.properties that tells Robolectric where the manifest and resources are.
set -euo pipefail
t=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res=() pkgs=()
for f in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  out=$t/classes
  [[ $d == */monitor-* ]] && out=$t/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && { unzip -qo "$j" -d "$out" || [ $? -eq 1 ]; }  # 1: a warning, such as an empty jar
  done
  if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    # aapt v1 knows neither <id name="x"/> nor android:lStar (src/main/res/values/attrs.xml keeps
    # the styleable field that androidx.core reads).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\s*\/>/d' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

if [ ! -d "$t/package" ]; then
  (cd "$t" && npm pack --silent react-native-device-info@15.0.2 >/dev/null && tar xzf react-native-device-info-15.0.2.tgz)
fi

extra=$(IFS=:; echo "${pkgs[*]}")
# Android 10's framework-res has no systemExempted service type: aapt links the manifest without it,
# while Robolectric reads src/main/AndroidManifest.xml itself.
sed '/android:foregroundServiceType=/d' src/main/AndroidManifest.xml > "$t/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$t/AndroidManifest.xml" -S src/main/res "${res[@]}" \
  -I "$framework" --extra-packages "$extra" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --ignore-assets '!.svn:!.git:.*:<dir>_*:!CVS:!thumbs.db:!picasa.ini:!*.scc:*~:<dir>values-v31'

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.milaria.accel.app
EOF
