#!/usr/bin/env bash
# Unpacks the AARs' classes and resources, compiles src/main/res with Debian's aapt (R classes of the
# libraries into generated-sources/r; the app's own R.java stays hand-written), writes Robolectric's
# test_config.properties, and makes the stand-in hosts' hosts file and certificate.
set -euo pipefail
target=$1; base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars; unpacked=$target/aar; gen=$target/generated-sources/r
mkdir -p "$target/classes" "$unpacked" "$gen" "$target/test-classes/com/android/tools"
resargs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' -e '/<attr name="android:lStar"\/>/d' {} +
    fi
  fi
  [ -d "$dir/res" ] && resargs+=(-S "$dir/res")
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resargs[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.fragment:androidx.activity:androidx.core:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.startup:androidx.savedstate:androidx.core.ktx:androidx.loader:androidx.viewpager:androidx.customview \
  -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/br/com/velrotia/player/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=br.com.velrotia.player
CONF
standin=$target/standin; mkdir -p "$standin"
names="player-backend.example api.tvmaze.com static.tvmaze.com image.tmdb.org"
echo "127.0.0.1 localhost $names" > "$standin/hosts"
if [ ! -f "$standin/standin.p12" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=player-backend.example \
    -ext "SAN=$(printf 'dns:%s,' $names | sed 's/,$//')" -storetype PKCS12 \
    -keystore "$standin/standin.p12" -storepass standin -keypass standin >/dev/null 2>&1
fi
