#!/usr/bin/env bash
# AAR-ları açır (siniflər target/classes-a), R-i Debian-ın aapt-i ilə yaradır
# və Robolectric-in oxuduğu resurs paketini (target/app.apk) yığır. $1: android-all jar-ı.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x/res/values" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
S=() P=()
for a in "$T"/aar/main/*.aar "$T"/aar/test/*.aar; do
  d=$T/aar/x/$(basename "$a" .aar); mkdir -p "$d"
  unzip -qo "$a" classes.jar 'libs/*.jar' AndroidManifest.xml 'res/*' -d "$d" 2>/dev/null || true
  out=$T/classes; [[ $a == "$T"/aar/test/* ]] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$out" 2>/dev/null; fi; done
  if [[ $a == "$T"/aar/main/* && -d $d/res ]]; then
    # aapt v1 aapt2-nin <id name="x"/> yazısını tanımır
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g'
    S+=(-S "$d/res"); P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# framework-res.apk (API 29) sonrakı android.R.attr-ları əsl id-ləri ilə əlavə paketdə
last=$(aapt d resources $FW 2>/dev/null | grep -o 'resource 0x0101[0-9a-f]* android:attr' | sort | tail -1 | cut -d' ' -f2)
{ echo '<resources>'
  javap -constants -cp "$1" 'android.R$attr' | awk -v l=$((last)) '$7+0 > l { n=$5; v=$7+0;
    printf "<attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", n, n, v }'
  echo '</resources>'; } > "$T/aar/x/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/aar/x/AndroidManifest.xml"
aapt package -f -x -M "$T/aar/x/AndroidManifest.xml" -S "$T/aar/x/res" -F "$T/aar/x/android.apk"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  --extra-packages "$(IFS=:; echo "${P[*]}")" -I $FW -I "$T/aar/x/android.apk" \
  -J "$T/generated-sources/r" -F "$T/app.apk" 2>&1 | grep -v -e 'entry count' -e 'Package not found' -e 'ResourceType W' || true
[ -f "$T/generated-sources/r/az/yaxinkuryer/app/R.java" ] || { echo "aapt R yaratmadı" >&2; exit 1; }
mkdir -p src/main/assets
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$T/app.apk
android_custom_package=az.yaxinkuryer.app
P
