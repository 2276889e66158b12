#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that dependency:copy-dependencies put in
# target/aars, then lets Debian's aapt make R.java and the resource apk that Robolectric reads.
# Usage: prepare-android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1
framework=$2
root=$(cd "$(dirname "$0")/.." && pwd)
main="$root/src/main"

mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Robolectric's own AARs serve the tests only; the support library is part of the app.
    case "$name" in
        androidx.*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
done
# Only these read their own R; each res/ goes in as an overlay.
for name in appcompat-v7 support-compat coordinatorlayout; do
    res_args+=(-S "$target/aar/com.android.support.$name-28.0.0/res")
done

aapt package -f -m --auto-add-overlay \
    -M "$main/AndroidManifest.xml" -I "$framework" \
    -S "$main/res" "${res_args[@]}" -A "$main/assets" \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=net.ralrevo.gemecoinstall
PROPS
