#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, merges assets and runs Debian's aapt once: every R class (app, Capacitor,
# each library package, com.caltenex.ble) and the resources file that Robolectric loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
cap=$base/node_modules/@capacitor/android/capacitor/src/main
android=$target/android
mkdir -p "$android" "$target/classes" "$target/test-classes"

stamp=$android/aars.stamp
list=$(ls "$target/aar/all" | sort)
if [ "$(cat "$stamp" 2>/dev/null)" != "$list" ]; then
    rm -rf "$android/aar" && mkdir -p "$android/aar"
    for aar in "$target"/aar/all/*.aar; do
        name=$(basename "$aar" .aar)
        dir=$android/aar/$name
        mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        # test-only AARs (androidx.test:monitor ...) go on the test classpath
        out=$target/classes
        [ -f "$target/aar/main/$name.aar" ] || out=$target/test-classes
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 links against Android 10's framework-res: drop qualifiers newer than API 29
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
            python3 "$base/build/aapt1_compat.py" "$dir/res"
        fi
    done
    echo "$list" > "$stamp"
fi

res_args=(-S "$base/src/main/res" -S "$cap/res")
packages=com.getcapacitor.android:com.caltenex.ble
rm -rf "$android/assets" && mkdir -p "$android/assets"
for dir in "$android"/aar/*/; do
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$android/assets/"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages=$packages:$pkg
done
cp -r "$cap/assets/." "$android/assets/"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$android/assets/"

rm -rf "$target/generated-sources/android-r" && mkdir -p "$target/generated-sources/android-r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -A "$android/assets" \
    -J "$target/generated-sources/android-r" -F "$android/resources.ap_" \
    --extra-packages "$packages"
