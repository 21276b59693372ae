#!/usr/bin/env bash
# Called by pom.xml before compiling: unpacks the AARs' classes, links every resource with Debian's
# aapt into R.java and a resource apk, merges the assets, tells Robolectric where they are, and
# builds the librns stand-in and its relay (stubs/rns) with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/native
rm -rf $t/libres $t/assets && mkdir -p $t/libres $t/assets

res=() pkgs=(com.getcapacitor.android)
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar) dir=$t/libres/$name
  unzip -q -o "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' -d $t/classes
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^>]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

cp -r src/main/assets/. $cap/assets/. $t/assets/
mkdir -p $t/assets/passkey
cp /usr/share/publicsuffix/public_suffix_list.dat $t/assets/passkey/

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S $cap/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -A $t/assets -J $t/generated-sources/r -F $t/peelr-res.apk

here=$(pwd)
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$here/$t/peelr-res.apk
android_merged_manifest=$here/src/main/AndroidManifest.xml
android_merged_assets=$here/$t/assets
android_custom_package=lol.peelr.browser
PROPS

gcc -shared -fPIC -O2 -o $t/native/librns.so stubs/rns/rns.c -lpthread
gcc -O2 -o $t/native/relay stubs/rns/relay.c -lpthread
