#!/usr/bin/env bash
# Run by Maven in generate-sources, after maven-dependency-plugin has copied the AARs to target/aar/<scope>/.
# Maven puts no AAR on a class path, so this unpacks each one: its jars' classes go to target/classes
# (test-scope AARs to target/test-classes), and Debian's aapt compiles the app's resources together with
# the AARs' into the R classes of each package and the resource apk that Robolectric reads.
set -euo pipefail
t=target
res=() packages=()
for aar in $t/aar/*/*.aar; do
  dir=$t/aar-unpacked/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
  out=$t/classes
  [[ $aar == $t/aar/test/* ]] && out=$t/test-classes
  mkdir -p "$out"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] && unzip -q -o "$jar" -d "$out"
  done
  [[ $out == $t/test-classes ]] && continue
  [[ -d $dir/res ]] && res+=(-S "$dir/res")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -J $t/generated-sources/r -F $t/pulsar.apk
# Robolectric finds the app's resources, assets and manifest through this file on the test class path.
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/pulsar.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.bralenix.pulsar
END
