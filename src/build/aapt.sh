#!/bin/sh
# Build step run by pom.xml after the AndroidX AARs and jars are copied to target/aar/{main,test}:
# puts their classes on the class paths (target/classes, target/test-classes), then compiles the
# app's and the libraries' resources with Debian's aapt (framework-res is API 29, so the newer
# library resources are adjusted first) into target/resources.ap_ and the libraries' R classes.
set -e
cd target
for scope in main test; do
  out=classes; [ $scope = test ] && out=test-classes
  for lib in aar/$scope/*; do
    case $lib in
      *.aar) dir=${lib%.aar}; rm -rf $dir; unzip -qo $lib -d $dir
             for jar in $dir/classes.jar $dir/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $out; done ;;
      *.jar) unzip -qo $lib -d $out ;;
    esac
  done
done
rm -rf aar/main/*/res/*-v3[1-5]
for values in aar/main/*/res/values/values.xml; do
  sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' $values
done
rm -rf generated-sources/r; mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  $(for res in aar/main/*/res; do echo -S $res; done) \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J generated-sources/r \
  --extra-packages androidx.activity:androidx.compose.foundation:androidx.compose.ui:androidx.compose.ui.graphics:androidx.compose.material3:androidx.core:androidx.core.splashscreen:androidx.customview.poolingcontainer:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
# The app's own R is the hand-written src/main/java/.../R.java.
rm generated-sources/r/com/ralmelin/imagecompressor/R.java
sed -i 's/^\( *public static final int ColorStateListItem_\)lStar\(.*\)$/&\n\1android_lStar\2/' generated-sources/r/androidx/core/R.java
