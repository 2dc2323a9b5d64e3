#!/bin/sh -e
# Unpacks the AARs that Maven copied to target/aar/<scope>: their classes go to target/classes
# (test-classes for test-only AARs); aapt links their resources into R classes for every library
# that has resources and into target/app.ap_, the resource apk that Robolectric loads.
cd target
mkdir -p r
S= P=
for a in aar/*/*.aar; do
  d=${a%.aar} c=classes
  case $a in aar/test/*) c=test-classes; esac
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d $c; done
  [ -d $d/res ] && S="$S -S $d/res"
  [ -s $d/R.txt ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
# aapt v1 (API 29) knows neither aapt2's <id name=x/> nor android:lStar (API 31); the local attr
# android_lStar keeps R.styleable.ColorStateListItem_android_lStar, which androidx.core reads.
sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|' \
  -e 's|name="android:lStar"|format="float" name="android_lStar"|' aar/*/*/res/values/values.xml
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $S -A ../src/main/assets \
  -J r --extra-packages ${P#:} -F app.ap_
