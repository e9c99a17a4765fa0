#!/usr/bin/env bash
# Build step for the Android parts that Maven lacks: unpacks every AAR, puts its classes into the app's classes,
# and runs Debian's aapt to make the R classes (the app's and each AAR package's with resources) and the
# resources apk that Robolectric reads.
# Arguments: <folder of .aar files> <unpack folder> <classes folder> <R sources folder> <resources apk> <framework-res.apk>
set -euo pipefail
aars=$1 unpacked=$2 classes=$3 rdir=$4 apk=$5 framework=$6
res=() pkgs=()
mkdir -p "$classes" "$rdir"
for f in "$aars"/*.aar; do
    d=$unpacked/$(basename "$f" .aar)
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$classes" && jar xf "$j")
    done
    if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
rm -rf "$classes/META-INF/MANIFEST.MF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I "$framework" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$rdir" -F "$apk"
