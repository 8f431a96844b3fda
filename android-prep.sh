#!/bin/sh
# What the Android Gradle plugin would do, for Maven: puts the AARs' classes on the class path,
# runs aapt (R.java for the app and every AAR package, plus the resource APK), and writes
# Robolectric's test_config.properties. Run by exec-maven-plugin in generate-sources.
set -eu
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f $FW ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
T=$PWD/target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
S= P=
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar)
  mkdir -p $d && (cd $d && jar xf $a)
  [ -f $d/classes.jar ] && (cd $T/classes && jar xf $d/classes.jar)
  if [ -d $d/res ]; then  # aapt 1 knows <item type="id">, not aapt2's <id> shorthand
    find $d/res -name '*.xml' -path '*/values*' -exec sed -i -e 's/<id /<item type="id" /g' -e 's/<\/id>/<\/item>/g' {} +
    S="$S -S $d/res"
  fi
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${P#:}" -M src/main/AndroidManifest.xml \
  -S src/main/res $S -I $FW -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
P
