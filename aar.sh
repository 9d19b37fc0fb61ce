#!/bin/sh
# Unpacks the AndroidX AARs and jars that Maven copied to target/aar: their classes go to the class
# folders, their res/ (rewritten for Debian's aapt) and the app's res/ go to one resource apk with
# the libraries' R classes, and Robolectric is pointed at that apk and the manifest.
set -e
T=$PWD/target; S=""; P=""
for a in $T/aar/main/* $T/aar/test/*; do
  d=$T/x/$(basename $a); rm -rf $d; mkdir -p $d; unzip -qo $a -d $d
  case $a in */main/*) c=$T/classes;; *) c=$T/test-classes;; esac
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $c; else cp -r $d/. $c; fi
  [ -d $d/res ] || continue
  find $d/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/"android:lStar"/d' -e 's/ android:lStar="[^"]*"//' {} +
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
mkdir -p $T/r $T/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res $S -F $T/resources.ap_ -J $T/r --extra-packages ${P#:}
rm $T/r/tv/dorvolio/player/R.java
javac -nowarn -d $T/classes $(find $T/r -name R.java)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $T/resources.ap_ > $T/test-classes/com/android/tools/test_config.properties
