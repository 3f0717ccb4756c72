#!/bin/bash
# Run by the pom before compiling: puts the classes of the AARs copied to target/aar on the
# class paths, compiles and links the resources with aapt2 (R.java for the app and every AAR
# package), and points Robolectric at the linked resources and the manifest.
set -euo pipefail
T=$PWD/target
mkdir -p $T/aar/x $T/compiled $T/src $T/classes $T/test-classes/com/android/tools
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = main ] || out=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    n=$(basename $aar .aar); d=$T/aar/x/$n
    unzip -qo $aar -d $d
    # in name order, first copy wins: androidx over com.android.support for the classes both hold
    for jar in $d/classes.jar $d/libs/*.jar; do if [ -f $jar ]; then unzip -qn $jar -d $out; fi; done
    if [ $scope = test ]; then continue; fi
    # an R class for each AAR whose classes use one (its R.txt lists symbols)
    if [ -s $d/R.txt ]; then pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)); fi
    # androidx declares the resources of com.android.support again: link only androidx's
    case $n in com.android.support.*) continue;; esac
    if [ -d $d/res ]; then aapt2 compile --dir $d/res -o $T/compiled/$n.zip; res+=(-R $T/compiled/$n.zip); fi
  done
done
aapt2 compile --dir src/main/res -o $T/compiled/app.zip
aapt2 link -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml \
  "${res[@]}" -R $T/compiled/app.zip --auto-add-overlay --warn-manifest-validation -A src/main/assets -o $T/resources.ap_ \
  --java $T/src --extra-packages $(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $PWD/src/main/AndroidManifest.xml $T/resources.ap_ \
  > $T/test-classes/com/android/tools/test_config.properties
