#!/usr/bin/env bash
# Appele par Maven (generate-sources) : Capacitor depuis npm, les classes des AAR sur le class path,
# toutes les ressources liees par aapt en un fichier que Robolectric lit.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=$T/capacitor/package/capacitor/src/main

if [ ! -d "$CAP" ]; then
  mkdir -p $T/capacitor
  (cd $T/capacitor && npm pack --silent @capacitor/android@6.2.1 >/dev/null && tar xzf capacitor-android-6.2.1.tgz)
fi

rm -rf $T/aar/x $T/generated-sources/r $T/assets
mkdir -p $T/aar/x $T/generated-sources/r $T/assets $T/classes $T/test-classes/com/android/tools
RES=(-S src/main/res -S $CAP/res)
PAQUETS=com.getcapacitor.android
for aar in $T/aar/test/*.aar; do
  nom=$(basename "$aar" .aar); dir=$T/aar/x/$nom
  unzip -qqo "$aar" -d "$dir"
  # les AAR de test seulement (androidx.test) vont dans test-classes
  dest=$T/classes; [ -f "$T/aar/main/$nom.aar" ] || dest=$T/test-classes
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d $dest -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qqo "$jar" -d $dest -x 'META-INF/*'; done
  [ "$dest" = $T/classes ] || continue
  if [ -d "$dir/res" ]; then
    # aapt 10 ne lit ni <id name=...> ni l'attribut android:lStar (API 31)
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
    RES+=(-S "$dir/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ "$p" != androidx.viewpager ] && PAQUETS=$PAQUETS:$p
done

cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A $T/assets \
  -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$PAQUETS"
# les R.java du premier commit restent les seuls
rm -f $T/generated-sources/r/be/rallalix/app/R.java $T/generated-sources/r/androidx/viewpager/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=be.rallalix.app
EOF
