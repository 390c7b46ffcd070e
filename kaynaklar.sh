#!/bin/bash
# Android kaynak adımı (Maven generate-sources): AAR'ları açar, Debian'ın aapt'ı ile
# R sınıflarını ve Robolectric'in okuduğu kaynak paketini yapar; güncelleme sunucusu
# yer tutucusunun sertifikasını ve updates.example -> 127.0.0.1 hosts dosyasını yazar.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
rm -rf x r && mkdir -p x r classes test-classes/com/android/tools
kaynak=() paketler=com.getcapacitor.android
for a in aar/*.aar; do
  d=x/$(basename $a .aar)
  unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d classes; done
  [ -d $d/res ] && kaynak+=(-S $d/res) && find $d/res -path '*/values*.xml' | xargs -r sed -i \
    -e 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' -e '/<attr name="android:lStar"/d'
  [ -s $d/R.txt ] && paketler+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -J r -F uygulama.ap_ -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res -S $cap/res "${kaynak[@]}" \
  -A ../src/main/assets -A $cap/assets --extra-packages $paketler
rm r/com/brarorel/teacher/R.java
sed -i 's/\(public static final int ColorStateListItem_\)\(lStar = [0-9]*;\)/&\1android_\2/' r/androidx/core/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.brarorel.teacher\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/uygulama.ap_" > test-classes/com/android/tools/test_config.properties
echo "127.0.0.1 updates.example localhost" > hosts
[ -f sunucu.p12 ] || keytool -genkeypair -keystore sunucu.p12 -storepass sunucu -alias sunucu -keyalg RSA \
  -dname CN=updates.example -ext san=dns:updates.example -validity 30
