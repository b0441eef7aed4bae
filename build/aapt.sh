#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/<scope>/: their classes go to
# target/classes (target/test-classes for test scope); Debian's aapt 1 then compiles src/main/res with
# the libraries' res into target/app.ap_ and R.java for the app and every library package.
set -e
A=target/aar G=target/generated-sources/r
rm -rf $A/x $G && mkdir -p $A/x $G target/classes target/test-classes
res= pkgs=
for aar in $A/*/*.aar; do
  scope=$(basename "$(dirname "$aar")") d=$A/x/$(basename "$aar" .aar) out=target/classes
  [ "$scope" = test ] && out=target/test-classes
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ "$scope" = test ] || [ ! -d "$d/res" ] && continue
  # aapt 1 knows neither <id name=> in values nor android:lStar (API 31).
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e '/<attr name="android:lStar"/d' -e 's/android:lStar="[^"]*"//g' {} +
  res="$res -S $d/res" pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --custom-package com.telvovex.MiniBrowser --extra-packages "${pkgs#:}" -J $G -F target/app.ap_
# androidx.core reads R.styleable.ColorStateListItem_android_lStar: alias it to its own lStar.
sed -i 's/\( *\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' $G/androidx/core/R.java
# The next build copies the AARs anew, so a changed dependency list leaves no stale ones.
rm -f $A/*/*.aar
