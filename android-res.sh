#!/bin/bash
# Run by exec-maven-plugin (generate-sources) after maven-dependency-plugin has copied
# every AAR to target/aar. Needs Debian's aapt and android-framework-res.
set -euo pipefail
cd "$(dirname "$0")"
T=${1:-$PWD/target}
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
S=() P=() A=()
[ -d src/main/assets ] && A+=(-A src/main/assets)
for aar in "$T"/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -qo "$aar" -d "$d"
  # classes.jar and libs/*.jar go straight into target/classes (on the compile and test class path)
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax in AAR resources -> aapt v1: <id name=x/>, format= on android: attrs, forward @id refs
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's/<id name=("[^"]*")\s*\/>/<item type="id" name=$1\/>/g; s/(<attr )format="[^"]*" (name="android:)/$1$2/g; s/(<attr name="android:[^"]*") format="[^"]*"/$1/g' {} +
    find "$d/res" ! -path '*/values*' -name '*.xml' -exec perl -pi -e 's/="\@id\//="\@+id\//g' {} +
    S+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && A+=(-A "$d/assets")
  # every library with symbols gets its own R class (aapt v1 writes the full table into each)
  [ -s "$d/R.txt" ] && P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/classes/META-INF"   # the jars' manifests and module metadata are not wanted
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${S[@]}" "${A[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
# tells Robolectric where the binary resources and the manifest are
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOT
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
EOT
