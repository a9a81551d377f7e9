#!/usr/bin/env bash
# Called by Maven (generate-sources) with Capacitor's src/main folder. Unzips the AARs that Maven
# copied to target/aar, puts the classes of each one's classes.jar into target/classes, mends the
# two things in their resources that Debian's aapt (API 29) refuses, then packages the manifest,
# the app's res, Capacitor's res and assets and every AAR's res into target/resources.ap_, with R
# for Capacitor and each AAR.
set -euo pipefail
capacitor=$1
cd "$(dirname "$0")"
rm -rf target/aar-unzipped target/generated-sources/r
mkdir -p target/classes target/generated-sources/r
res=() packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-unzipped/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d target/classes -x 'META-INF/*'; fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$dir/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${res[@]}" -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
    -J target/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
