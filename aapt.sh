#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to <target>/aar, gathers their classes in <target>/aar-classes
# (javac and surefire take that folder) and has Debian's aapt make R for the app and for each
# library with resources, and the resources file Robolectric reads.
set -eu
target=$1
rm -rf "$target/aar-classes" "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-classes" "$target/aar-unpacked" "$target/generated-sources/r"
res=()
packages=()
for aar in "$target"/aar/*.aar; do
    dir="$target/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/aar-classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
