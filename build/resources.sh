#!/usr/bin/env bash
# Run by the pom: unpacks the AARs that Maven resolved (target/aars.txt), puts their classes in
# target/classes, and compiles their res, Capacitor's and the app's own with aapt into one resource
# apk, with R classes for every library package. Robolectric finds the apk through test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/assets $t/generated-sources/r
mkdir -p $t/aar $t/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res -S $cap/res)
pkgs=com.getcapacitor.android
for a in $(tr ':' ' ' < $t/aars.txt); do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $t/classes; fi
  done
  if [ -d "$d/res" ]; then
    # This aapt takes neither of these two forms.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
cp -r src/main/assets/. $cap/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$pkgs" \
  -J $t/generated-sources/r -F $t/resources.apk
# The app keeps its own R.java.
rm $t/generated-sources/r/org/dorrito/app/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=org.dorrito.app\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
