#!/bin/bash
# Android part of the Maven build (run by maven-antrun in generate-sources): unpacks the AARs
# that maven-dependency copied to target/aar, puts their classes in target/classes, rewrites their
# aapt 2 values for Debian's aapt 1, links all resources into the R classes and a resource apk,
# and writes Robolectric's test_config.properties.
set -euo pipefail
BASE="$1"
T="$BASE/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-unpacked" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=()
PKGS=()
for aar in "$T"/aar/*.aar; do
    dir="$T/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        if [ -f "$dir/classes.jar" ]; then
            unzip -q -o "$dir/classes.jar" -d "$T/classes" -x 'META-INF/*'
        fi
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
                -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
                -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' {} +
            find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
        fi
    fi
    if [ -d "$dir/res" ]; then
        RES+=(-S "$dir/res")
    fi
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    if [ "$pkg" != "androidx.cardview" ]; then
        PKGS+=("$pkg")
    fi
done
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.apk" \
    --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=net.oblaria.android.taquilla
PROPS
