#!/bin/bash
# Called by pom.xml (generate-sources): puts each unpacked AAR's classes on the class path, compiles
# the app's, Capacitor's and the AARs' resources with Debian's aapt into target/app.apk, writes the
# libraries' R classes to target/gen and tells Robolectric where the compiled app lies.
# $1: Capacitor's src/main folder from node_modules.
set -e
C=$1; T=$PWD/target; S=(); P=com.getcapacitor.android
mkdir -p "$T/classes" "$T/gen" "$T/assets" "$T/test-classes/com/android/tools"
for f in "$T"/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
  if [ -d "$d/res" ]; then
    # aapt 1 reads ids only as <item type="id"/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's#<id name=#<item type="id" name=#; s#</id>#</item>#' {} +
    S+=(-S "$d/res")
    P+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  fi
done
cp -r src/main/assets/. "$C/assets/native-bridge.js" "$T/assets/"
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res -S "$C/res" "${S[@]}" -A "$T/assets" \
  --extra-packages "$P" -J "$T/gen" -F "$T/app.apk"
# The app's own R.java is committed with its ids (pinned by res/values/public.xml).
rm "$T/gen/eco/divan/app/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/app.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_custom_package=eco.divan.app
PROPS
