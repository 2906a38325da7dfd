#!/bin/bash
# AAR classes -> target/classes; aapt -> R classes + resource apk; Robolectric config.
set -e
T=$PWD/target; C=$T/classes; FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $C/com/android/tools $T/r $T/native
gcc -shared -o $T/native/libsqlcipher.so stubs/libsqlcipher.c
S=(); P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; (cd $d && jar xf $a)
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then (cd $C && jar xf $j); fi; done
  if [ -s $d/R.txt ]; then P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
  if [ -d $d/res ]; then sed -i -e "/android:lStar/d" -e "s/<id name=/<item type=\"id\" name=/" -e "s/@android:color\/system_[a-z0-9_]*/#ff808080/" $d/res/values*/*.xml 2>/dev/null || true; S+=(-S $d/res); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -I $FW -J $T/r -F $T/app.ap_ --extra-packages $(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)
# API 29 framework-res lacks android:lStar and @android:color/system_* (API 31+): the loop above drops lStar attrs and
# turns material3 1.5 values-v31/v34 system_* colour refs into a grey literal; alias androidx.core's field to the app-namespace lStar
sed -i 's/\(int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' $(find $T/r -name R.java)
javac -nowarn -d $C $(find $T/r -name R.java)
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=io.ellelio.notifvault\n' \
  $T/app.ap_ $PWD/src/main/AndroidManifest.xml > $C/com/android/tools/test_config.properties
