#!/bin/bash
# Android part of the Maven build (generate-sources). Maven puts no AAR on a class path, so the
# classes of the AARs it copied to target/libs are unpacked into target/classes, where javac and
# surefire see them. Debian's aapt links the app's resources with those of the libraries, writes R
# for the app and for each library whose code reads its own R, and the test configuration tells
# Robolectric where the linked resources, manifest and assets are.
set -e
cd "$(dirname "$0")"
root=$PWD
target=$root/target
gen=$target/generated-sources/aapt
rm -rf "$target/aar" "$gen"
mkdir -p "$target/aar" "$gen" "$target/classes/com/android/tools"

resources=(-S src/main/res)
for library in "$target"/libs/*.aar; do
    dir=$target/aar/$(basename "$library" .aar)
    unzip -qo "$library" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        resources+=(-S "$dir/res")
    fi
done

# ViewPagerIndicator comes as sources and res/; the app uses only these two of its classes.
indicator=$target/aar/viewpagerindicator
unzip -qo "$target"/libs/com.viewpagerindicator.library-*.apklib -d "$indicator"
mkdir -p "$gen/com/viewpagerindicator"
cp "$indicator"/src/com/viewpagerindicator/{PageIndicator,CirclePageIndicator}.java "$gen/com/viewpagerindicator/"
resources+=(-S "$indicator/res")

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" -A src/main/assets \
    --extra-packages nl.dordator.assembla.pluto:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat:com.google.android.gms.base:com.google.android.gms.common:com.viewpagerindicator \
    -J "$gen" -F "$target/resources.ap_"

# The app keeps its own Manifest.java.
rm -f "$gen/nl/caltarex/bevingmeter/Manifest.java"

cat > "$target/classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=nl.caltarex.bevingmeter
EOF
