#!/bin/bash
# Unpacks the AAR dependencies that maven-dependency-plugin copied into target/aar: their classes
# go on the class path (target/classes, or target/test-classes for the test-only androidx ones),
# and aapt builds R and the resource apk from src/main/res and the AARs' resources.
set -e
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/test-classes $T/generated-sources/r
RES=()
for aar in $T/aar/*.aar; do
    dir="${aar%.aar}"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    case "$(basename "$aar")" in androidx.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        # support-v4's classes.jar is empty: unzip exits 11 there.
        unzip -q -o "$jar" -x 'META-INF/*' -d $out || [ $? -eq 11 ]
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES+=(-S "$dir/res")
    fi
done
PKGS=android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview
PKGS=$PKGS:android.support.coordinatorlayout:android.support.compat:android.support.mediacompat
PKGS=$PKGS:android.support.transition:android.support.v7.cardview:com.google.android.gms
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages $PKGS \
    -J $T/generated-sources/r -F $T/resources.ap_
