#!/bin/sh
# Run by the build: puts the classes of every AAR that Maven copied into target/aars on the class
# path (target/classes), and links the app's resources with those of the AARs whose classes use
# their own R: aapt writes the R sources into target/r and the resource apk that Robolectric reads.
set -e
cd target
rm -rf aar r && mkdir -p aar r classes
for f in aars/*.aar; do
    n=aar/$(basename "$f" .aar)
    unzip -qo "$f" -d "$n"
    if [ -f "$n/classes.jar" ]; then unzip -qo "$n/classes.jar" -d classes; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
    -S aar/*appcompat-v7*/res -S aar/*support-compat*/res -S aar/*coordinatorlayout*/res \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout
