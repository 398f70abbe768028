#!/usr/bin/env bash
# Unpacks every AAR that Maven copied: its classes.jar goes into the class output (so it is on the
# compile and test class paths), its res/ to aapt. aapt compiles src/main/res with those into the R
# classes and the resource APK that Robolectric loads (named in com/android/tools/test_config.properties).
# Usage: aapt.sh BASEDIR TARGETDIR FRAMEWORK_RES_APK CLASSES_DIR
set -euo pipefail
base=$1 target=$2 framework=$3 classes=$4
aars="$target/aars"
gen="$target/generated-sources/r"
config="$target/robolectric-config/com/android/tools"
mkdir -p "$gen" "$config" "$classes" "$base/src/main/assets"
args=(-S "$base/src/main/res")
packages=()
for file in "$aars"/*.aar; do
    dir="${file%.aar}"
    rm -rf "$dir" && unzip -q -o "$file" -d "$dir"
    [ -f "$dir/classes.jar" ] && { unzip -q -o "$dir/classes.jar" -d "$classes" || [ $? -eq 11 ]; }
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx AARs (brought by Play services) repeat the support library's resources under the
    # same names: their R classes are generated from the support library's res/.
    [ -d "$dir/res" ] && [[ "$package" != androidx.* ]] && args+=(-S "$dir/res")
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -A "$base/src/main/assets" -I "$framework" \
    ${extra:+--extra-packages "$extra"} "${args[@]}" \
    -J "$gen" -F "$target/resources.ap_"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.lanravo
PROPS
