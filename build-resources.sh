#!/usr/bin/env bash
# Run by Maven before compiling: links src/main/res and the AARs' resources with Debian's aapt2
# into target/resources.ap_ and R, puts each AAR's classes into target/classes, and tells
# Robolectric where the app's manifest, assets and resources are.
set -euo pipefail
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
t=target
mkdir -p $t/aars $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
# The framework's resource table, from android-all 13, to link against.
unzip -qo -d $t/framework $t/framework.jar AndroidManifest.xml resources.arsc
(cd $t/framework && zip -q ../framework.apk AndroidManifest.xml resources.arsc)
res=() packages=()
for aar in $t/aar/*.aar; do
  dir=$t/aars/$(basename "$aar" .aar)
  unzip -qo -d "$dir" "$aar"
  if [ -f "$dir/classes.jar" ]; then unzip -qo -d $t/classes "$dir/classes.jar" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then
    $aapt2 compile --dir "$dir/res" -o "$dir/res.zip"
    res+=(-R "$dir/res.zip")
  fi
  if [ -s "$dir/R.txt" ]; then packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"); fi
done
$aapt2 compile --dir src/main/res -o $t/res.zip
$aapt2 link --auto-add-overlay --non-final-ids -I $t/framework.apk \
  --manifest src/main/AndroidManifest.xml "${res[@]}" -R $t/res.zip -A src/main/assets \
  --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" -o $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=id.ixdaria.app
END
