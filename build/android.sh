#!/bin/sh
# Run by Maven before compiling: unpacks the AARs that it copied to target/aar (their classes.jar
# and libs/*.jar into target/classes), then links the app's resources with Capacitor's and the
# AARs' through Debian's aapt into the R classes (target/generated-sources/r) and the resource apk
# that Robolectric reads (target/resources.apk, assets stored inside it).
set -e
cd "$(dirname "$0")/.."
T=target
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-res $T/assets $T/generated-sources/r
mkdir -p $T/classes $T/aar-res $T/assets $T/generated-sources/r
RES="-S src/main/res -S $CAPACITOR/res"
PACKAGES=com.getcapacitor.android
for aar in $T/aar/*.aar; do
    dir=$T/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt 10 reads neither <id name="x"/> nor the framework attribute android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        RES="$RES -S $dir/res"
    fi
    PACKAGES=$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
done
cp -r $CAPACITOR/assets/. $T/assets/
cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk $RES -A $T/assets -0 wav \
    -J $T/generated-sources/r -F $T/resources.apk --extra-packages $PACKAGES
